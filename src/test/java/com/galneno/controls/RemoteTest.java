package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.galneno.controls.objects.CookieJarPlus;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.ResponseCookiesInterceptor;
import com.galneno.controls.statics.Network;
import com.galneno.controls.views.nvkWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// Remote (GET/POST, async callbacks, downloads, multipart upload, cookies) and Network, against a local server
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * i*7 wraps modulo 256 (index 40 gives 280, stored as 24), so the content varies and any bytes
     * out of place fail the array comparison.
     */
    static final byte[] DATA = new byte[3000];
    static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 7); }

    HttpServer server;
    String base;
    volatile String answer;

    // A server on 127.0.0.1 (a free port) whose one handler answers every path
    static HttpServer Serve(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        // Port 0 lets the OS choose a free port. A backlog of 0 means the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        return s;
    }

    static void Reply(HttpExchange x, byte[] body) throws IOException {
        // HttpServer takes -1 as "no body". A length of 0 would mean chunked.
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    // Runs the main looper until done, as the app's UI thread would
    static void Await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 × 20 ms, about 10 s. Idling the main looper runs the callbacks that
        // async calls post there.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws IOException {
        server = Serve(x -> {
            // The whole request body is read before any reply.
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = x.getRequestURI().getPath();
            if (path.equals("/file")) Reply(x, DATA);
            else if (path.equals("/missing")) { x.sendResponseHeaders(404, 9); try (OutputStream o = x.getResponseBody()) { o.write("not found".getBytes(StandardCharsets.UTF_8)); } }
            else if (path.equals("/raw")) Reply(x, (x.getRequestHeaders().getFirst("Content-Type") + "\n" + body).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/cookie")) {
                // Sets sid and echoes the request's Cookie header, which is empty when none was
                // sent.
                x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                Reply(x, Objects.toString(x.getRequestHeaders().getFirst("Cookie"), "").getBytes(StandardCharsets.UTF_8));
            } else // echo: method and the decoded query or form
                Reply(x, (x.getRequestMethod() + " " + URLDecoder.decode(Objects.toString(x.getRequestURI().getRawQuery(), "") + body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        // The port is only known after the server has bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() { server.stop(0); }

    /**
     * Public because async calls look it up by name and call it.
     */
    public void Answer(String response) { answer = response; }

    /**
     * Once the socket closes, connections to that port are refused.
     */
    static int ClosedPort() throws IOException { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    static String Unreachable() throws IOException { return "http://127.0.0.1:" + ClosedPort() + "/"; }

    @Test
    public void postAndGetReturnTheBody() throws Exception {
        // The value holds +, & and =, so encoding mistakes change the echo.
        Map<String, String> params = Collections.singletonMap("q", "1+1 & a=b");
        // Without the flag the request is a POST.
        assertEquals("POST q=1+1 & a=b", Remote.GetRemoteData(base + "/echo", params));
        // The trailing true makes it a GET, with the params in the query.
        assertEquals("GET q=1+1 & a=b", Remote.GetRemoteData(base + "/echo", params, null, null, true));
        assertEquals("POST q=1+1 & a=b", new Remote().GetServerResponse_Sync(base + "/echo", "POST", params));
        // The params go in the query and the JSON is the body. The echo prints both, one after the
        // other.
        assertEquals("POST q=1+1 & a=b{\"n\":1}", Remote.GetRemoteData_PostJsonBody(base + "/echo", "{\"n\":1}", params, null, null));
        // A failed connection returns ERROR_TAG instead of throwing.
        assertEquals(Remote.ERROR_TAG, Remote.GetRemoteData(Unreachable(), params));
        // ExtraGetParams is static and joins every request, so it is cleared in finally.
        Remote.ExtraGetParams.put("lang", "he");
        try { assertEquals("POST lang=he", new Remote().GetServerResponse_Sync(base + "/echo")); } finally { Remote.ExtraGetParams.clear(); }
    }

    @Test
    public void asyncCallbacksGetTheResponse() throws Exception {
        Remote remote = new Remote();
        Object[][] got = new Object[1][];
        // msg.obj is {response, the Remote that made the call}.
        remote.GetServerResponse_Async(base + "/echo", Collections.singletonMap("k", "v"), msg -> { got[0] = (Object[]) msg.obj; return true; });
        Await(() -> got[0] != null);
        assertEquals("POST k=v", got[0][0]);
        assertSame(remote, got[0][1]);

        new Remote().GetServerResponse_Async(base + "/echo", this, "Answer");
        Await(() -> answer != null);
        assertEquals("POST ", answer);

        got[0] = null;
        // Zero retries, so the failure is reported without any retry.
        new Remote().SetMaxRetriesForThisSession(0).GetServerResponse_Async(Unreachable(), null, msg -> { got[0] = (Object[]) msg.obj; return true; });
        Await(() -> got[0] != null);
        assertEquals(Remote.ERROR_TAG, got[0][0]);
    }

    @Test
    public void downloadsToFile() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File a = new File(cache, "a.bin"), b = new File(cache, "b.bin"), c = new File(cache, "c.bin"), d = new File(cache, "d.bin");
        assertTrue(Remote.DownloadFile(base + "/file", a));
        assertTrue(Remote.DownloadFile_Simple(base + "/file", b));
        assertEquals(c.getPath(), new Remote().DownloadFile_Sync(c.getPath(), base + "/file"));
        new Remote().DownloadFile_Async(d.getPath(), base + "/file", this, "Answer");
        Await(() -> answer != null);
        assertEquals(d.getPath(), answer);
        for (File f : new File[]{a, b, c, d}) assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        // A failed download leaves no file, even where an earlier run wrote one.
        assertFalse(Remote.DownloadFile_Simple(Unreachable(), b));
        assertFalse(b.exists());
        // MAX_RETRIES is static, so finally restores it for the other tests.
        Remote.MAX_RETRIES = 0;
        try {
            // A 404 counts as a failure and leaves no file.
            assertEquals(Remote.ERROR_TAG, new Remote().DownloadFile_Sync(c.getPath(), base + "/missing"));
            assertFalse(c.exists());
            assertFalse(Remote.DownloadFile(base + "/missing", a));
        } finally { Remote.MAX_RETRIES = Remote.DEFAULT_MAX_RETRIES; }
    }

    @Test
    public void uploadsMultipart() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        // Receives the upload progress in percent and ends at 100.
        int[] progress = {0};
        String echo = Remote.UploadFile(base + "/raw", Collections.singletonMap("note", "hi"), "doc", file, null, 5000, progress, () -> {});
        assertTrue(echo, echo.startsWith("multipart/form-data; boundary="));
        assertTrue(echo, echo.contains("name=\"doc\"; filename=\"notes.txt\""));
        assertTrue(echo, echo.contains("file body"));
        // Multipart puts CRLF around each field value.
        assertTrue(echo, echo.contains("name=\"note\"") && echo.contains("\r\nhi\r\n"));
        assertEquals(100, progress[0]);
    }

    @Test
    public void keepsSessionCookies() throws Exception {
        // The cookie store is static, so it is cleared first.
        Remote.GetAllCookies().clear();
        ShadowLog.clear();
        assertEquals("", Remote.GetRemoteData(base + "/cookie"));
        // A cookie with Path=/ applies to every path on the host.
        Cookie sid = Remote.GetCookies(HttpUrl.get(base + "/any")).get(0);
        assertEquals("sid=42", sid.name() + "=" + sid.value());
        assertEquals(1, Remote.GetAllCookies().size());
        assertEquals("sid=42", Remote.GetRemoteData(base + "/cookie"));
        // With the last flag false, the stored cookie is not sent.
        assertEquals("", Remote.GetRemoteData(base + "/cookie", null, null, null, false, false));

        new OkHttpClient.Builder().addInterceptor(new ResponseCookiesInterceptor()).build()
                .newCall(new Request.Builder().url(base + "/cookie").build()).execute().close();
        // The interceptor logs each Set-Cookie under "REMOTE" with a "--> " prefix.
        assertTrue(ShadowLog.getLogsForTag("REMOTE").stream().anyMatch(l -> l.msg.contains("--> sid=42; Path=/")));

        CookieJarPlus jar = new CookieJarPlus();
        jar.SaveCookie("a", "1", Long.MAX_VALUE, "example.com", "/", false, false);
        jar.SaveCookie("a", "2", Long.MAX_VALUE, "example.com", "/", true, true);
        jar.SaveCookie("old", "3", 1, "example.com", "/", false, false);
        // Three saves leave two stored entries, yet a request gets a single cookie: the later "a".
        assertEquals(2, jar.GetCookieStore().size());
        assertEquals(0, jar.loadForRequest(HttpUrl.get("https://other.org/")).size());
        // A cookie for example.com also matches its subdomains.
        Cookie a = jar.loadForRequest(HttpUrl.get("https://www.example.com/x")).get(0);
        assertEquals("2", a.value());
        assertTrue(a.secure() && a.httpOnly());
        assertEquals(1, jar.loadForRequest(HttpUrl.get("https://example.com/")).size());

        // one call saves its response cookies while another loads them for its request
        HttpUrl site = HttpUrl.get("https://example.com/");
        // Loads run while another thread saves, and no load may see an empty list.
        Thread saver = new Thread(() -> { for (int i = 0; i < 1000; i++) jar.saveFromResponse(site, Collections.singletonList(Cookie.parse(site, "c" + i + "=1"))); });
        saver.start();
        boolean loaded = true;
        while (saver.isAlive()) loaded &= !jar.loadForRequest(site).isEmpty();
        saver.join();
        assertTrue(loaded);

        new nvkWebView(RuntimeEnvironment.getApplication()).SetCookies(Collections.singletonList(a));
        // The secure cookie is not given to plain http.
        assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
        assertEquals("a=2", CookieManager.getInstance().getCookie("https://example.com/"));
    }

    @Test
    public void networkHelpers() throws Exception {
        assertTrue(Network.isValidIp("192.168.1.20"));
        // Any octet above 255 is rejected.
        assertFalse(Network.isValidIp("300.1.1.1"));
        assertTrue(Network.isPortOpen("127.0.0.1", server.getAddress().getPort(), 1000));
        assertFalse(Network.isPortOpen("127.0.0.1", ClosedPort(), 1000));
        String ip = Network.GetIPAddress();
        // The result may be empty when there is no non-loopback interface.
        assertTrue(ip, ip.isEmpty() || (Network.isValidIp(ip) && !ip.startsWith("127.")));
        assertEquals("", Network.GetIPAddress("no-such-interface"));
        assertEquals("", Network.GetMACAddress("no-such-interface"));
        assertTrue(Network.Ping("127.0.0.1"));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The SSID comes back in quotes.
        assertEquals("\"home\"", Network.GetConnectedSSID());
        wifi.setWifiEnabled(false);
        // With wifi off there is no SSID, so the result is null.
        assertNull(Network.GetConnectedSSID());

        assertTrue(Network.isNetworkAvailable());
        assertTrue(Remote.isNetworkAvailable());
        // With no active network, both helpers return false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Network.isNetworkAvailable());
        assertFalse(Remote.isNetworkAvailable());
    }
}
