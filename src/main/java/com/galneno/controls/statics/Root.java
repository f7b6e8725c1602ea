package com.galneno.controls.statics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

// As NoRoot, but the commands are written to a "su" shell
public class Root {

    public static String Shell(String cmd) {
        return Shell(new String[] {cmd});
    }

    public static String Shell(String[] cmds) {
        return Shell(cmds, 0);
    }

    /**
     * Each command runs as its own line in one su shell; returns stdout then stderr, or whatever
     * was read before a failure.
     */
    public static String Shell(String[] cmds, long delay) {
        StringBuilder builder = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Commands that already end in a newline get no second one, which would add an empty
            // line to the shell.
            for (String cmd : cmds) os.writeBytes(cmd + (cmd.endsWith("\n") ? "" : "\n"));
            // Without "exit" the shell waits for more input, so stdout never ends and the read
            // loop below blocks.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader readere = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            StringBuilder errors = new StringBuilder();
            // Stderr is drained on its own thread so a full error pipe cannot stall the shell
            // while stdout is read.
            Thread errorThread = new Thread(() -> {
                try { String error; while ((error = readere.readLine()) != null) errors.append(error).append("\n"); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
            });
            errorThread.start();
            while ((line = reader.readLine()) != null) builder.append(line).append("\n");
            errorThread.join();
            builder.append(errors);
            process.waitFor();
            reader.close();
            readere.close();
        } catch (Exception ex) {
            // an interrupted call stops its shell and keeps the thread marked as interrupted
            if (process != null) process.destroy();
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            ErrorHandler.PrintError(ex);
        }
        // The delay runs even after a failure; a delay of 0 returns at once.
        try { Thread.sleep(delay); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        return builder.toString();
    }

    public static void DisableScreenPinningMessages() {
        try { Shell("appops set android TOAST_WINDOW deny"); } catch (Exception ex) { }
    }
}
