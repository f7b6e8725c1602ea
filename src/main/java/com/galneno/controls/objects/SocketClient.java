package com.galneno.controls.objects;

import android.os.Handler;
import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Connects to a server and exchanges plain strings with it.
 * When events are set, incoming data is delivered through {@link Events#IncomingData(String)}.
 */
public class SocketClient{

    public static final String  TAG = "SocketClient";
    public static final String  ERROR_TAG = "#SOCKET_ERROR#";
    public static final String  ERROR_TIMEOUT = "#SOCKET_TIMEOUT#";
    public static final String  DEFAULT_TRANSMITTION_END = "#TRANSMITTION_END#";
    /**
     * Static and mutable, so changing it affects every instance. It sets the size of each chunk
     * read in buffered mode.
     */
    public static int           BUFFER_SIZE = 2048; // default 2KB buffer

    // connection fields
    private Socket socket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private String HOST = null;
    private int PORT = 5655;
    private int TIMEOUT = 7000; // 7 seconds read timeout by default
    private boolean ALLOW_TIMEOUT = false; // if set to true, read timeouts are not treated as errors
    private String transmittion_end = DEFAULT_TRANSMITTION_END;

    // events
    private Events events;
    public interface Events {
        void IncomingData(String data);
    }

    /**
     * Creates a client for a server listening on HOST and PORT.
     * @param host Host to connect to
     * @param port Port to use
     */
    public SocketClient(String host, int port) {
        HOST = host;
        PORT = port;
    }

    /**
     * Creates a client for a server listening on HOST and PORT.
     * @param host Host to connect to
     * @param port Port to use
     * @param timeout Timeout for socket in milliseconds
     */
    public SocketClient(String host, int port, int timeout) {
        HOST = host;
        PORT = port;
        TIMEOUT = timeout;
    }

    /**
     * Creates a client for a server listening on HOST and PORT.
     * @param host Host to connect to
     * @param port Port to use
     * @param timeout Timeout for socket in milliseconds
     * @param allow_timeout If true, a read timeout is logged and not reported as an error.
     */
    public SocketClient(String host, int port, int timeout, boolean allow_timeout) {
        HOST = host;
        PORT = port;
        TIMEOUT = timeout;
        ALLOW_TIMEOUT = allow_timeout;
    }

    /**
     * Creates a client for a server listening on HOST and PORT.
     * @param host Host to connect to
     * @param port Port to use
     * @param timeout Timeout for socket in milliseconds
     * @param allow_timeout If true, a read timeout is logged and not reported as an error.
     * @param events Events to handle incoming data
     */
    public SocketClient(String host, int port, int timeout, boolean allow_timeout, Events events) {
        HOST = host;
        PORT = port;
        TIMEOUT = timeout;
        ALLOW_TIMEOUT = allow_timeout;
        this.events = events;
    }

    /**
     * Listens for incoming data sent by the server.
     * @param events Events to handle incoming data
     */
    public void SetEvents(Events events) {
        this.events = events;
    }

    /**
     * Sets the transmission end tag.
     * @param ending Ending tag to be used.
     */
    public void SetTransmittionEnd(String ending) {
        this.transmittion_end = ending;
    }

    /**
     * Thread to listen to input stream
     */
    private Handler handler_listen = Threads.handler_background;
    /**
     * Runs as a Runnable posted to handler_listen and never as a started thread. It re-posts
     * itself after each read instead of looping. Clearing the handler first drops every pending
     * callback on that handler, so only one read chain stays queued.
     */
    private Thread thread_listen = new Thread(new Runnable() {
        @Override
        public void run() {

            // With no events set, nothing is read and nothing is re-posted, so listening stops.
            if (events != null) {
                // stop listening
                handler_listen.removeCallbacksAndMessages(null);

                // get incoming data
                String data = GetDataFromServer();
                if (!Strings.isEmptyOrNull(data)) {
                    events.IncomingData(data);
                }

                // continue listening while connected
                if (IsConnected())
                    handler_listen.post(this);
            }
        }
    });

    /**
     * Same chain as thread_listen, but it reads raw chars in BUFFER_SIZE chunks, so data without
     * line breaks arrives exactly as sent.
     */
    private Thread thread_listen_buffered = new Thread(new Runnable() {
        @Override
        public void run() {

            if (events != null) {
                // stop listening
                handler_listen.removeCallbacksAndMessages(null);

                // get incoming data
                String data = GetDataFromServer(true);
                if (!Strings.isEmptyOrNull(data)) {
                    events.IncomingData(data);
                }

                // continue listening while connected
                if (IsConnected())
                    handler_listen.post(this);
            }
        }
    });

    /*
        Before GC process
    */
    @Override
    protected void finalize() throws Throwable {

        // stop listener thread
        try {
            if (thread_listen != null && thread_listen.isAlive())
                thread_listen.interrupt();
        }
        catch (Exception ignored) {}
        try {
            if (thread_listen_buffered != null && thread_listen_buffered.isAlive())
                thread_listen_buffered.interrupt();
        }
        catch (Exception ignored) {}

        // continue
        super.finalize();
    }

    /*
        Tells if the socket is connected
    */
    public boolean IsConnected() {
        // Socket.isConnected stays true after close, so isClosed must be checked as well.
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /*
        Tries to connect to HOST and PORT
    */
    public void Connect() {

        try {
            // try to open connection
            if (!IsConnected()) {

                socket = new Socket(HOST, PORT);
                // The timeout applies only to reads. The connect in the line above blocks without
                // one.
                socket.setSoTimeout(TIMEOUT);

                // No auto-flush is set, so every write must be followed by an explicit flush.
                out = new PrintWriter(socket.getOutputStream());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // start listening on the listener's handler, where it posts itself again
                handler_listen.post(thread_listen);
            }
            else {
                Log.d(TAG, "SOCKET IS ALREADY CONNECTED. SOCKET REUSED");
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "SOCKET NOT CONNECTED");
            ErrorHandler.PrintError(ex);
        }
    }

    /*
        Closes the connection
    */
    public void Disconnect() {

        if (IsConnected()) {

            // close socket first: a listener blocked in a read is released at once instead of holding the reader's lock until its timeout
            try {
                socket.close();
            }
            catch (Exception ignored) {}

            // close input stream
            try {
                in.close();
            }
            catch (Exception ignored) {}

            // close output stream
            try {
                out.close();
            }
            catch (Exception ignored) {}
        }
    }

    /*
        Tries to send data to the server. Exceptions are logged.
    */
    public SocketClient SendDataToServer(String data) {

        if (data == null) {
            return this;
        }

        try {
            // send data to server
            Connect();
            out.write(data);
            out.flush();
        }
        catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            Log.e(TAG, "CANNOT SEND DATA");
        }

        return this;
    }

    public String GetDataFromServer() {

        return GetDataFromServer(false);
    }

    /**
     * Blocks until the server ends the stream, a read fails or the read timeout expires. It
     * returns "" when nothing was read and ERROR_TAG on a real error.
     */
    public String GetDataFromServer(boolean buffered) {

        String      line = null;
        StringBuilder builder = new StringBuilder();

        try {
            // receive incoming data
            if (!buffered) {
                while ((line = in.readLine()) != null) {
                    // Each line is prefixed with "\n", so lines "a" and "b" give "\na\nb". The
                    // result always starts with a newline when any line arrived.
                    builder.append("\n").append(line);
                }
            }
            else {
                char[] buffer = new char[BUFFER_SIZE];
                int bytes_read = 0;
                while ((bytes_read = in.read(buffer)) != -1) {
                    // Only the first bytes_read chars are valid. The rest of the buffer may still
                    // hold chars from an earlier read.
                    builder.append(new String(buffer).substring(0, bytes_read));
                }
            }

            // the server has ended the stream: close this side too
            Disconnect();
        }
        catch(Exception ex) {

            // With ALLOW_TIMEOUT, whatever was read before the timeout is returned. Otherwise
            // partial data is discarded and ERROR_TAG is returned.
            if (ALLOW_TIMEOUT && ex instanceof SocketTimeoutException) {
                // just timeout occurred
                Log.d(TAG, "ALLOWED TIMEOUT OCCURRED");
            }
            else {
                // real exception occurred
                ErrorHandler.PrintError(ex);
                Log.e(TAG, "CANNOT RECEIVE DATA");
                builder = new StringBuilder(ERROR_TAG);
            }
        }

        // keep the connection open while listening through events
        if (events == null) {
            Disconnect();
        }

        return builder.toString();
    }
}
