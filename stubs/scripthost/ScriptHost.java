// Stand-in for the online scripts host (https://www.script-host.example/scripts.php), which can't be had here.
// At each request it answers a JSON array built from the script files of a folder: title = file name,
// description = the file's first comment line, content = the file. The app reaches it as its HTTPS proxy
// (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>), so the URL in the app stays as it is: the proxy port
// takes the CONNECT and tunnels it to a TLS server that shows the certificate of www.script-host.example from
// the key store that the build makes (target/scripthost.p12, or -Dscripthost.keystore; password "scripthost").
// The tests' JVM trusts that store (javax.net.ssl.trustStore in the pom).
// Run alone: java -cp target/classes:<minimal-json jar> scripthost.ScriptHost <port> <folder>
package scripthost;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScriptHost {

    static final char[] PASSWORD = "scripthost".toCharArray();

    private final HttpsServer server;
    private final ServerSocket proxy;

    public ScriptHost(int port, File folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("scripthost.keystore", "target/scripthost.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/scripts.php", exchange -> {
            byte[] body = List(folder).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();

        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) try {
                Socket client = proxy.accept();
                new Thread(() -> Tunnel(client)).start();
            } catch (IOException e) { }
        });
        accept.setDaemon(true);
        accept.start();
    }

    // Answers a CONNECT and then copies the bytes both ways between the client and the TLS server
    private void Tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) head.append((char) b);
            if (!head.toString().startsWith("CONNECT ")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread up = new Thread(() -> {
                try { in.transferTo(s.getOutputStream()); s.shutdownOutput(); } catch (IOException e) { }
            });
            up.start();
            s.getInputStream().transferTo(c.getOutputStream());
            c.shutdownOutput();
            up.join();
        } catch (Exception e) { }
    }

    public int Port() { return proxy.getLocalPort(); }

    public void Stop() {
        try { proxy.close(); } catch (IOException e) { }
        server.stop(0);
    }

    // Points the JVM's HTTPS proxy at this host
    public ScriptHost UseAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(Port()));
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

    public static void main(String[] args) throws Exception {
        ScriptHost host = new ScriptHost(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Script host on 127.0.0.1:" + host.Port() + " serving " + args[1]);
    }
}
