/*
 * Runs a line-based TCP server on all local interfaces and passes each new connection, each
 * received text line and each failure to an Events listener. Start binds the port, then blocks its
 * calling thread in an accept loop and starts one reader thread per accepted client. Each client's
 * socket, reader and writer are kept together in connection_data under a key made from the
 * socket's toString. Send writes to one client through its stored writer, ClearConnectionData
 * closes and forgets one client, and Stop closes the listening socket and every client. When
 * accept fails while the server socket is still set, Start closes it and calls itself again, but a
 * prior Stop turns that into a plain exit.
 */
package com.galneno.controls.objects;

import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TelnetServer {

    public static final String TAG = "TELNET_SERVER";

    /**
     * Optional listener; every callback site checks it for null, so the server runs without one
     * and only logs.
     */
    private Events events;
    /**
     * Set only while Start holds an open listener, and Start refuses to run while it is set. Stop
     * clears it before closing, which lets Start tell a stop from a failure.
     */
    private ServerSocket socket_server;
    /**
     * Per client, index 0 holds the Socket, 1 the BufferedReader and 2 the DataOutputStream. The
     * map is concurrent because the accept loop, each reader thread, and callers of Send and Stop
     * all reach it from different threads.
     */
    private final Map<String, Object[]> connection_data = new ConcurrentHashMap<String, Object[]>();

    /**
     * Start accepts only 1 to 65535; zero or a negative value makes it report an error and return
     * without binding.
     */
    private int listen_port = 0;

    public TelnetServer (int listen_port) {

        this.listen_port = listen_port;

        Initialize();

    }

    private static void Initialize () {
    }

    //REM: Events
    public TelnetServer SetEvents (Events events) {

        this.events = events;

        // Returning this lets the call be chained, as in new TelnetServer(23).SetEvents(listener).
        return this;

    }

    /**
     * Gives the text of the stored socket's remote address. It returns an empty string when the
     * client is unknown, for example already cleared, or when its socket slot is null, so log
     * lines and callbacks never get null from here.
     */
    private String GetRemoteIp(String client_id) {

        Object[] client_data = connection_data.get(client_id);
        if (client_data == null) {
            return "";
        }

        if (client_data[0] != null) {
            return Strings.NullToEmpty(((Socket)client_data[0]).getRemoteSocketAddress().toString());
        } else {
            return "";
        }

    }

    //REM: Listening
    public void Start () {

        // A second Start while one is already listening is reported as a listening error and
        // returns. Because Start blocks, such a call can only come from another thread.
        if (socket_server != null) {
            String error = "ERROR: Server is already listening in port " + listen_port + ".";
            Log.e(TAG, error);
            if (events != null) {
                events.ListeningError(error, new Exception(error));
            }
            return;
        }

        if (listen_port <= 0 || listen_port > 65535) {

            Log.e(TAG, "ERROR: Invalid port number. Must be 1-65535.");

            if (events != null) {
                events.ListeningError("ERROR: Invalid port number. Must be 1-65535.", new Exception("ERROR: Invalid port number. Must be 1-65535."));
            }

            return;
        }

        String error = null;

        try {

            socket_server = new ServerSocket(listen_port, 50, InetAddress.getByName("0.0.0.0"));
            Log.d(TAG, "Listening started in port " + listen_port);

            if (events != null) {
                events.ListeningStarted(listen_port);
            }

            // Loops until the thread is interrupted or an accept failure sets error. Each pass
            // blocks in accept until a client arrives, so an interrupt is only noticed after the
            // next accept returns.
            while(!Thread.currentThread().isInterrupted() && Strings.isEmptyOrNull(error)) {

                try {

                    Socket socket = socket_server.accept();
                    // The socket's toString becomes the client key, which callers of Send must
                    // pass back to reach this client.
                    String client_id = socket.toString();

                    //REM: Get Streams
                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());

                    //REM: Store references
                    ClearConnectionData(client_id);

                    // Any earlier entry under the same key is closed and dropped first, so a
                    // repeated key never leaves an older socket and streams open.
                    connection_data.put(client_id, new Object[] { socket, input, output });
                    Log.d(TAG, "Client connected from " + GetRemoteIp(client_id));
                    if (events != null) {
                        events.IncomingConnection(client_id, GetRemoteIp(client_id));
                    }

                    //REM: Listen to client on its own thread, so that other clients are served meanwhile
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Reads until end of stream, an I/O failure or an interrupt. Each line
                            // reaches IncomingData without its line terminator, because readLine
                            // strips it.
                            while(true) {

                                if (Thread.currentThread().isInterrupted()) {
                                    break;
                                }

                                try {

                                    String line = input.readLine();

                                    // End of stream: the client has disconnected
                                    if (line == null) {
                                        break;
                                    }

                                    if (events != null) {
                                        events.IncomingData(client_id, GetRemoteIp(client_id), line);
                                    }

                                } catch (Exception ex) {

                                    // Closing the socket through Stop or ClearConnectionData also
                                    // makes readLine fail, so a local disconnect is reported here
                                    // as a listening error as well.
                                    String client_error = "ERROR: Listening error on port " + listen_port + ". ";
                                    Log.e(TAG, client_error + ErrorHandler.PrintError(ex));

                                    if (events != null) {
                                        events.ListeningError(client_error, ex);
                                    }

                                    ClearConnectionData(client_id);

                                    break;

                                }

                            }

                            // Runs on every exit from the loop. After the catch branch has already
                            // cleared the client, this second call finds no entry and returns at
                            // once.
                            ClearConnectionData(client_id);

                            System.gc();

                        }
                    }).start();

                } catch (Exception ex) {

                    // Setting error ends the accept loop. Unless Stop has already cleared
                    // socket_server, it also makes the finally block restart.
                    error = "ERROR: Listening error on port " + listen_port + ". ";
                    Log.e(TAG, error + ErrorHandler.PrintError(ex));

                    if (events != null) {
                        events.ListeningError(error, ex);
                    }

                    break;

                }

            }

            // If socket_server is still set, the accept failure did not come from Stop, so the
            // listener is closed and nulled and error stays set for the restart. If it is null,
            // Stop has already closed it: Stop closes the socket, accept throws, and the else
            // branch clears error, so Start just returns.
            if (socket_server != null) {

                try {
                    socket_server.close();
                } catch (Exception ex) {
                    //Suppress
                }

                socket_server = null;

            } else {
                error = null; // Stopped: no restart
            }

        } catch (Exception ex) {

            // Opening failures are reported but do not trigger a restart
            String open_error = "ERROR: Listening error on port " + listen_port + ". " + ErrorHandler.PrintError(ex);
            Log.e(TAG, open_error);

            if (events != null) {
                events.ListeningError("Failed to open port " + listen_port + " for listening.", ex);
            }

        } finally {

            // The restart is a recursive call on the same thread, so each accept failure adds a
            // stack frame and the caller stays blocked while the new listener runs.
            if (!Strings.isEmptyOrNull(error)) {
                Start();
            }

        }

    }

    //REM: Connections
    private void ClearConnectionData (String client_id) {

        // Closes the socket, the reader and the writer each in its own try, so one failing close
        // does not stop the others, and then removes the entry. An unknown client_id returns
        // without doing anything.
        try {

            Object[] client_datas = connection_data.get(client_id);
            if (client_datas == null) {
                return;
            }

            Socket socket;
            BufferedReader input;
            DataOutputStream output;

            try {
                socket = (Socket)client_datas[0];
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ex) {
                //Suppress
            }

            try {
                input = (BufferedReader)client_datas[1];
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                //Suppress
            }

            try {
                output = (DataOutputStream)client_datas[2];
                if (output != null) {
                    output.close();
                }
            } catch (Exception ex) {
                //Suppress
            }

            // Removal comes last, so the entry stays visible to Send and GetRemoteIp while its
            // parts are being closed.
            connection_data.remove(client_id);

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

    }

    public void Stop () {

        if (socket_server != null) {

            ServerSocket socket_server_stopped = socket_server;
            socket_server = null; // Before closing, so that Start sees a stop and not an error

            try {
                socket_server_stopped.close();
            } catch (Exception ex) {
                //Suppress
            }
        }

        // Walks a snapshot of the map while ClearConnectionData removes entries from the live one.
        Map<String, Object[]> connection_data_copy = new HashMap<String, Object[]>();
        connection_data_copy.putAll(connection_data);

        Iterator<Map.Entry<String, Object[]>> it = connection_data_copy.entrySet().iterator();
        while(it.hasNext()) {

            Map.Entry<String, Object[]> entry = it.next();
            if (entry.getKey() != null && entry.getValue() != null) {
                ClearConnectionData(entry.getKey());
                it.remove();
            }

        }

        connection_data_copy.clear();

        connection_data.clear();

    }

    //REM: Send data
    public boolean Send (String client_id, String data) {

        // A null or empty key, or null or empty data, returns false at once, with no log and no
        // SendDataError callback.
        if (Strings.isEmptyOrNull(client_id) || Strings.isEmptyOrNull(data)) {
            return false;
        }

        Object[] client_data = connection_data.get(client_id);

        String error = null;

        if (client_data == null || client_data[0] == null) {

            error = "ERROR: Active socket not found. Cannot send data.";
            Log.e(TAG, "ERROR: Active socket not found. Cannot send data.");
            if (events != null) {
                events.SendDataError(client_id, "ERROR: Active socket not found. Cannot send data.", new Exception("ERROR: Active socket not found. Cannot send data."));
            }

        } else {

            if (client_data[2] == null) {

                error = "ERROR: Active output stream not found. Cannot send data to " + GetRemoteIp(client_id) + ".";

                Log.e(TAG, error);
                if (events != null) {
                    events.SendDataError(client_id, error, new Exception(error));
                }

            } else {

                try {

                    DataOutputStream output = (DataOutputStream) client_data[2];
                    // Writes the bytes of data in the platform default charset exactly as given.
                    // No line ending is added, so a client that reads by lines needs data to carry
                    // its own.
                    output.write(data.getBytes());

                    if (events != null) {
                        events.SendDataCompleted(client_id, GetRemoteIp(client_id));
                    }

                } catch (Exception ex) {

                    error = "ERROR: Cannot send data to " + GetRemoteIp(client_id) + ". ";
                    Log.e(TAG, error + ErrorHandler.PrintError(ex));

                    if (events != null) {
                        events.SendDataError(client_id, error, ex);
                    }

                }

            }

        }

        // True only when no branch set error, meaning the bytes were written without an exception.
        return Strings.isEmptyOrNull(error);

    }

    //REM: Events
    public interface Events {

        /**
         * IncomingConnection runs on Start's thread, while IncomingData and per-client
         * ListeningError run on each client's reader thread. Any UI work in these callbacks
         * therefore has to be posted to the main thread.
         */
        void IncomingConnection (String client_id, String remote_ip);
        void IncomingData (String client_id, String remote_ip, String data);
        void ListeningError (String error, Exception exception);
        void ListeningStarted (int listen_port);

        void SendDataCompleted (String client_id, String remote_ip);
        void SendDataError (String client_id, String error, Exception exception);

    }

}
