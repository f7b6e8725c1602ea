// Stand-in for the online scripts host (http://www.script-host.example/scripts.php), which can't be had here.
// At each request it answers a JSON array built from the script files of a folder: title = file name,
// description = the file's first comment line, content = the file. The app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the URL in the app stays as it is.
// Run alone: java -cp target/classes:<minimal-json jar> scripthost.ScriptHost <port> <folder>
package scripthost;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ScriptHost {

    private final HttpServer server;

    public ScriptHost(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scripts.php", exchange -> {
            byte[] body = List(folder).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
    }

    public int Port() { return server.getAddress().getPort(); }

    public void Stop() { server.stop(0); }

    // Points the JVM's HTTP proxy at this host
    public ScriptHost UseAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Port()));
        return this;
    }

    static JsonArray List(File folder) throws IOException {
        JsonArray array = new JsonArray();
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return array;
        Arrays.sort(files);
        for (File file : files) {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String description = "";
            for (String line : content.split("\n")) if (line.startsWith("#") && !line.startsWith("#!")) { description = line.replaceFirst("^#+\\s*", ""); break; }
            array.add(new JsonObject()
                .add("id", (long) file.getName().hashCode() & 0xffffffffL)
                .add("title", file.getName())
                .add("description", description)
                .add("content", content)
                .add("trigger", 0).add("priority", 0)
                .add("as_root", false).add("show_notification", false)
                .add("show_result", true).add("show_toast_result", false)
                .add("result_in_file", false).add("result_file_path", ""));
        }
        return array;
    }

    public static void main(String[] args) throws IOException {
        ScriptHost host = new ScriptHost(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Script host on 127.0.0.1:" + host.Port() + " serving " + args[1]);
    }
}
