package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galneno.controls.objects.SocketClient;
import com.galneno.controls.objects.TelnetClient;
import com.galneno.controls.objects.TelnetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketsTest {

    // Events that a caller receives, as [name, args], in a queue
    static <T> T events(Class<T> type, BlockingQueue<Object[]> q) {
        // Records each call as {method name, args} and returns null, which suits event methods
        // that return void.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> { q.add(new Object[]{m.getName(), a}); return null; }));
    }

    /**
     * Up to 100 rounds of 50 ms, about 5 s. Each round runs the main looper, where events may be
     * posted. Events with other names are taken off the queue and lost, so an event can't be
     * awaited after a later one.
     */
    static Object[] await(BlockingQueue<Object[]> q, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] e = q.poll(50, TimeUnit.MILLISECONDS);
            if (e != null && e[0].equals(name)) return (Object[]) e[1];
        }
        throw new AssertionError("no " + name);
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed again so the code under
        // test can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    public void telnetServerAndClientExchangeLines() throws Exception {
        int port = freePort();
        BlockingQueue<Object[]> server_events = new LinkedBlockingQueue<>(), client_events = new LinkedBlockingQueue<>();
        TelnetServer server = new TelnetServer(port).SetEvents(events(TelnetServer.Events.class, server_events));
        // Start blocks while listening, so it gets its own thread.
        Thread listening = new Thread(server::Start);
        listening.start();
        // ListeningStarted's first argument is the bound port.
        assertEquals(port, await(server_events, "ListeningStarted")[0]);

        // a client that resets its connection ends only itself: the server keeps its listening socket
        Socket reset = new Socket("127.0.0.1", port);
        await(server_events, "IncomingConnection");
        // A zero linger makes close send a reset instead of a normal close.
        reset.setSoLinger(true, 0);
        reset.close();
        await(server_events, "ListeningError");
        // Leaves time for a restart to show up, if there were one, before the queue is checked.
        Thread.sleep(300);
        assertFalse("no restart", server_events.stream().anyMatch(e -> e[0].equals("ListeningStarted")));

        TelnetClient client = new TelnetClient("127.0.0.1", port).SetEvents(events(TelnetClient.Events.class, client_events));
        client.Connect();
        await(client_events, "ConnectedToServer");
        // The first argument of IncomingConnection is the id that server.Send uses.
        String client_id = (String) await(server_events, "IncomingConnection")[0];
        assertTrue(client.Send("hello"));
        // The third argument of IncomingData is the line without its line ending.
        assertEquals("hello", await(server_events, "IncomingData")[2]);
        // The "\r\n" is sent but left out of the line the client reports.
        assertTrue(server.Send(client_id, "1234567\r\n"));
        assertEquals("1234567", await(client_events, "IncomingData")[2]);

        // a second client is served while the first stays connected
        try (Socket second = new Socket("127.0.0.1", port)) {
            // A plain socket works as a client as long as the line ends in "\n".
            second.getOutputStream().write("second\n".getBytes());
            assertEquals("second", await(server_events, "IncomingData")[2]);
        }

        client.Disconnect();
        Thread.sleep(300);
        assertFalse("Disconnect is no listening error", client_events.stream().anyMatch(e -> e[0].equals("ListeningError")));
        // After Disconnect, Send returns false and also raises SendDataError.
        assertFalse(client.Send("gone"));
        await(client_events, "SendDataError");
        server.Stop();
        listening.join(5000);
        assertFalse("Stop ends listening", listening.isAlive());
        // A client id is of no use once the server has stopped.
        assertFalse(server.Send(client_id, "gone"));
    }

    @Test
    public void telnetErrorsReachTheCaller() throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // Start is called on this thread, so with port 0 it must report the error and return, not
        // listen.
        new TelnetServer(0).SetEvents(events(TelnetServer.Events.class, q)).Start();
        assertTrue(((String) await(q, "ListeningError")[0]).contains("Invalid port"));
        // freePort's socket is already closed, so nothing listens there and the connect fails.
        new TelnetClient("127.0.0.1", freePort()).SetEvents(events(TelnetClient.Events.class, q)).Connect();
        await(q, "ConnectionError");
    }

    @Test
    public void telnetClientSeesTheServerClose() throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // This peer answers one line and closes, which the client has to see as
        // DisconnectedFromServer.
        TelnetClient client = new TelnetClient("127.0.0.1", echoPeer(1)).SetEvents(events(TelnetClient.Events.class, q));
        client.Connect();
        await(q, "ConnectedToServer");
        assertTrue(client.Send("four"));
        await(q, "DisconnectedFromServer");
        assertFalse(client.Send("gone"));
    }

    // A peer that answers each connection's first line with "echo:" + line, then closes
    static int echoPeer(int connections) throws Exception {
        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = peer) {
                // Connections are served one after another. Each gets one line and one answer, and
                // closing the socket ends it.
                for (int i = 0; i < connections; i++) try (Socket c = s.accept()) {
                    String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                    c.getOutputStream().write(("echo:" + line + "\n").getBytes());
                }
            } catch (Exception ignored) { }
        }).start();
        return peer.getLocalPort();
    }

    // A peer that sends the lines 1 to 10 a little apart, then closes
    static int countingPeer() throws Exception {
        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = peer; Socket c = s.accept()) {
                // The 20 ms gaps make the lines arrive in separate reads.
                for (int i = 1; i <= 10; i++) { c.getOutputStream().write((i + "\n").getBytes()); Thread.sleep(20); }
            } catch (Exception ignored) { }
        }).start();
        return peer.getLocalPort();
    }

    @Test
    public void socketClientAsksAndGetsAnswers() throws Exception {
        // Two connections, since the peer closes after every answer and each exchange has to
        // connect again.
        SocketClient client = new SocketClient("127.0.0.1", echoPeer(2));
        assertEquals("echo:one", client.SendDataToServer("one\n").GetDataFromServer().trim());
        assertEquals("echo:two", client.SendDataToServer("two\n").GetDataFromServer().trim());
        // The peer's close leaves the client disconnected.
        assertFalse(client.IsConnected());
    }

    @Test
    public void socketClientDeliversIncomingDataToEvents() throws Exception {
        // one listener reads the stream: the lines come whole and in order
        BlockingQueue<Object[]> lines = new LinkedBlockingQueue<>();
        SocketClient counting = new SocketClient("127.0.0.1", countingPeer(), 5000, false, events(SocketClient.Events.class, lines));
        counting.Connect();
        // One event carries all ten lines, each preceded by "\n", the last with no newline after
        // it.
        assertEquals("\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10", await(lines, "IncomingData")[0]);
        counting.SetEvents(null);

        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        SocketClient client = new SocketClient("127.0.0.1", echoPeer(2), 5000, false, events(SocketClient.Events.class, q));
        client.SendDataToServer("three\n");
        assertTrue(((String) await(q, "IncomingData")[0]).contains("echo:three"));
        // the server has closed: a new exchange connects and listens again
        client.SendDataToServer("four\n");
        assertTrue(((String) await(q, "IncomingData")[0]).contains("echo:four"));
        client.SetEvents(null);

        // Disconnect ends listening: at most the interrupted read is reported
        BlockingQueue<Object[]> closed = new LinkedBlockingQueue<>();
        // This peer never writes, so the client's read blocks until Disconnect.
        try (ServerSocket open_peer = new ServerSocket(0)) {
            SocketClient listening = new SocketClient("127.0.0.1", open_peer.getLocalPort(), 5000, false, events(SocketClient.Events.class, closed));
            listening.Connect();
            Thread.sleep(200);
            long started = System.currentTimeMillis();
            listening.Disconnect();
            // the listener's read doesn't hold Disconnect up
            assertTrue(System.currentTimeMillis() - started < 1000);
            Thread.sleep(300);
            listening.SetEvents(null);
        }
        // Everything reported after Disconnect comes to at most one event.
        assertTrue(closed.size() <= 1);
    }
}
