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
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> { q.add(new Object[]{m.getName(), a}); return null; }));
    }

    static Object[] await(BlockingQueue<Object[]> q, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] e = q.poll(50, TimeUnit.MILLISECONDS);
            if (e != null && e[0].equals(name)) return (Object[]) e[1];
        }
        throw new AssertionError("no " + name);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    public void telnetServerAndClientExchangeLines() throws Exception {
        int port = freePort();
        BlockingQueue<Object[]> server_events = new LinkedBlockingQueue<>(), client_events = new LinkedBlockingQueue<>();
        TelnetServer server = new TelnetServer(port).SetEvents(events(TelnetServer.Events.class, server_events));
        Thread listening = new Thread(server::Start);
        listening.start();
        assertEquals(port, await(server_events, "ListeningStarted")[0]);

        TelnetClient client = new TelnetClient("127.0.0.1", port).SetEvents(events(TelnetClient.Events.class, client_events));
        client.Connect();
        await(client_events, "ConnectedToServer");
        String client_id = (String) await(server_events, "IncomingConnection")[0];
        assertTrue(client.Send("hello"));
        assertEquals("hello", await(server_events, "IncomingData")[2]);
        assertTrue(server.Send(client_id, "1234567\r\n"));
        assertEquals("1234567", await(client_events, "IncomingData")[2]);

        client.Disconnect();
        assertFalse(client.Send("gone"));
        await(client_events, "SendDataError");
        server.Stop();
        listening.join(5000);
        assertFalse("Stop ends listening", listening.isAlive());
        assertFalse(server.Send(client_id, "gone"));
    }

    @Test
    public void telnetErrorsReachTheCaller() throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        new TelnetServer(0).SetEvents(events(TelnetServer.Events.class, q)).Start();
        assertTrue(((String) await(q, "ListeningError")[0]).contains("Invalid port"));
        new TelnetClient("127.0.0.1", freePort()).SetEvents(events(TelnetClient.Events.class, q)).Connect();
        await(q, "ConnectionError");
    }

    // A peer that answers each connection's first line with "echo:" + line, then closes
    static int echoPeer(int connections) throws Exception {
        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = peer) {
                for (int i = 0; i < connections; i++) try (Socket c = s.accept()) {
                    String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                    c.getOutputStream().write(("echo:" + line + "\n").getBytes());
                }
            } catch (Exception ignored) { }
        }).start();
        return peer.getLocalPort();
    }

    @Test
    public void socketClientAsksAndGetsAnswers() throws Exception {
        SocketClient client = new SocketClient("127.0.0.1", echoPeer(2));
        assertEquals("echo:one", client.SendDataToServer("one\n").GetDataFromServer().trim());
        assertEquals("echo:two", client.SendDataToServer("two\n").GetDataFromServer().trim());
        assertFalse(client.IsConnected());
    }

    @Test
    public void socketClientDeliversIncomingDataToEvents() throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        SocketClient client = new SocketClient("127.0.0.1", echoPeer(1), 5000, false, events(SocketClient.Events.class, q));
        client.SendDataToServer("three\n");
        assertTrue(((String) await(q, "IncomingData")[0]).contains("echo:three"));
        client.SetEvents(null);
    }
}
