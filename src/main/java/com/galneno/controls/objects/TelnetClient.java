/*
 * Keeps one line-based TCP connection to a remote host and reports its life cycle through an
 * optional Events callback. Connect runs the connect task on a background thread when called from
 * the main thread, otherwise inline; on success the task starts a background listener that reads
 * lines and posts each one to the UI thread. Send writes a CR LF terminated line over the same
 * socket. The socket and its two streams are shared fields, cleared together under the object's
 * lock, and the listener compares its captured socket with the current one to tell a server close
 * from a local Disconnect or a newer connection.
 */
package com.galneno.controls.objects;

import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class TelnetClient {

    // class constants
    public static final String TAG = "TELNET_CLIENT";

    // connection fields
    private String remote_address;
    private int port;
    /**
     * Null whenever no connection is open; the listener loop, Send and the listener's ownership
     * checks all depend on this field.
     */
    private Socket socket;
    private DataOutputStream output_stream;
    private BufferedReader input_stream_buffer;

    /**
     * Only stores the target; nothing is opened until Connect.
     */
    public TelnetClient(String remote_address, int port) {
        this.remote_address = remote_address;
        this.port = port;
    }

    /**
     * IncomingData is the only callback posted to the UI thread; the others run on whichever
     * thread is connecting, listening, sending or disconnecting.
     */
    public interface Events {
        void ConnectedToServer(String remote_address, int port);
        void DisconnectedFromServer(String remote_address, int port);
        void IncomingData(String remote_address, int port, String data);
        void ListeningError(String error, Exception ex);
        void ConnectionError(String error, Exception ex);
        void SendDataError(String error, Exception ex);
        void SendDataCompleted(String remote_address, int port);
    }
    private Events events;

    /**
     * Returns this so the call can be chained with Connect.
     */
    public TelnetClient SetEvents(Events events) {
         this.events = events;
         return this;
    }

    private final transient Runnable run_connect = new Runnable() {
        @Override
        public void run() {
            // Validates before opening: an empty address or a port outside 1 to 65535, such as 0
            // or 70000, reports a ConnectionError and clears any earlier connection data.
            try {
                if (Strings.isEmptyOrNull(remote_address)) {
                    String err = "ERROR: Remote address is not set.";
                    Log.e(TAG, err);
                    if (events != null)
                        events.ConnectionError(err, new Exception(err));
                    ClearConnectionData();
                }
                else if (port <= 0 || port > 65535) {
                    String err = "ERROR: Invalid port number. Must be 1-65535.";
                    Log.e(TAG, err);
                    if (events != null)
                        events.ConnectionError(err, new Exception(err));
                    ClearConnectionData();
                }
                else {

                    // try to connect
                    socket = new Socket(remote_address, port);
                    output_stream = new DataOutputStream(socket.getOutputStream());
                    input_stream_buffer = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // ConnectedToServer returns before the listener is started, so it comes before
                    // any IncomingData for this connection.
                    if (events != null)
                        events.ConnectedToServer(remote_address, port);

                    // start listening
                    Threads.RunOnBackground(run_listen);
                }
            }
            catch (final Exception ex) {
                String err = "ERROR: Cannot connect to " + remote_address + ":" + port + ". ";
                Log.e(TAG, err + ErrorHandler.PrintError(ex));
                // The callback gets a new exception holding only the message; the original
                // exception only goes to the log.
                if (events != null)
                    events.ConnectionError(err, new Exception(err));
                ClearConnectionData();
            }
        }
    };

    public void Connect() {

        // check looper
        Threads.PrepareLooper();

        // Off the main thread the connection is opened synchronously, so the caller blocks until
        // it succeeds or fails; the listener runs on a background thread in both cases.
        if (Threads.isMainThread()) {

            // connect asynchronous
            Threads.RunOnBackground(run_connect);
        }
        else {

            // connect synchronous
            run_connect.run();
        }
    }

    private final transient Runnable run_listen = new Runnable() {
        @Override
        public void run() {
            // the connection this listener reads; Disconnect or a new Connect replaces it
            final Socket listen_socket = socket;
            try {

                // Ends when the fields are cleared or readLine returns null at end of stream; a
                // socket closed from another thread makes a blocked readLine throw, which lands in
                // the catch below.
                while (socket != null && input_stream_buffer != null) {
                    final String data = input_stream_buffer.readLine();
                    // end of stream reached
                    if (data == null)
                        break;
                    if (!Strings.isEmptyOrNull(data)) {
                        Log.d(TAG, "Incoming data " + data.length() + " bytes");
                        if (events != null) {
                            // data is final so the posted runnable delivers this line's value;
                            // exceptions from the handler are discarded on the UI thread.
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        events.IncomingData(remote_address, port, data);
                                    }
                                    catch (Exception ignored) { }
                                }
                            });
                        }
                    }
                }

                // the server has closed the connection
                synchronized (TelnetClient.this) {
                    // Disconnects only if no newer Connect has replaced the socket meanwhile, so a
                    // stale listener never tears down a fresh connection; this lock is the same
                    // monitor ClearConnectionData holds.
                    if (socket == listen_socket)
                        Disconnect();
                }
            }
            catch (Exception ex) {
                synchronized (TelnetClient.this) {
                    // closed by Disconnect or replaced by a new connection: no listening error
                    if (socket != listen_socket)
                        return;
                    // A read failure on the current connection is reported as a ListeningError and
                    // the data cleared, without a DisconnectedFromServer event.
                    String err = "ERROR: Error listening from " + remote_address + ":" + port + ". ";
                    Log.e(TAG, err + ErrorHandler.PrintError(ex));
                    if (events != null)
                        events.ListeningError(err, new Exception(err));
                    ClearConnectionData();
                }
            }
        }
    };

    public void Disconnect() {

        // Runs whether or not a connection is open, and DisconnectedFromServer fires in either
        // case.
        ClearConnectionData();
        if (events != null)
            events.DisconnectedFromServer(remote_address, port);
    }

    /**
     * Synchronized on this, the monitor the listener also uses, so an ownership check never sees a
     * half-cleared connection. Each close is tried on its own so one failure does not skip the
     * others, and all fields are nulled afterwards.
     */
    private synchronized void ClearConnectionData() {
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) { }
        }
        if (input_stream_buffer != null) {
            try { input_stream_buffer.close(); } catch (Exception ignored) { }
        }
        if (output_stream != null) {
            try { output_stream.close(); } catch (Exception ignored) { }
        }
        input_stream_buffer = null;
        output_stream = null;
        socket = null;
    }

    /**
     * Returns true only when the bytes were written; empty input returns false without any
     * callback, and any error sets err, which makes the result false.
     */
    public boolean Send(String data) {

        if (Strings.isEmptyOrNull(data))
            return false;

        String err = null;
        try {

            // check socket
            if (socket == null) {
                err = "ERROR: No active connection found.";
                Log.e(TAG, err);
                if (events != null)
                    events.SendDataError(err, new Exception(err));
            }
            else if (output_stream == null) {
                err = "ERROR: No output stream found.";
                Log.e(TAG, err);
                if (events != null)
                    events.SendDataError(err, new Exception(err));
            }
            else {

                String cr = "\r";
                String lf = "\n";
                String cr_lf = cr + lf;

                // Appends CR LF unless the text already ends with it: "ls" becomes "ls" followed
                // by CR LF, while text already ending in CR LF is sent unchanged. getBytes uses
                // the platform default charset.
                data += (data.endsWith(cr_lf)) ? "" : cr_lf;
                output_stream.write(data.getBytes());
                if (events != null)
                    events.SendDataCompleted(remote_address, port);
            }
        }
        catch (Exception ex) {

            err = "ERROR: Cannot sent data to " + remote_address + ". ";
            Log.e(TAG, err + ErrorHandler.PrintError(ex));
            if (events != null)
                events.SendDataError(err, ex);
        }

        return Strings.isEmptyOrNull(err);
    }
}
