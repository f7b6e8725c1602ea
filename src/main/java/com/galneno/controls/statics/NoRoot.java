package com.galneno.controls.statics;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored"})
public class NoRoot {
    public enum LOG_LEVEL { VERBOSE, DEBUG, INFO, WARNING, ERROR }

    public static String Shell(String cmd) {
        return Shell(new String[] {cmd});
    }
    public static String Shell(String cmd, boolean silent) {
        return Shell(new String[] {cmd}, silent);
    }
    public static String Shell(String[] cmds) {
        return Shell(cmds, false);
    }
    public static String Shell(String[] cmds, boolean silent) {
        return Shell(cmds, silent, 0);
    }
    public static String Shell(String[] cmds, int delay) {
        return Shell(cmds, false, delay);
    }
    public static String Shell(String[] cmds, boolean silent, int delay) {
        String result;
        BufferedReader reader = null;
        BufferedReader readere = null;
        String cmdLine;
        File f = new File(LocalFiles.CacheDirectory + "exec.sh");

        Runtime run = Runtime.getRuntime();
        StringBuilder builder = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        for (String cmd : cmds) {
            sb.append(cmd);
            sb.append("\n");
        }
        cmdLine = sb.toString();
        if (silent) Log.e("SHELL", "Executing commands: " + cmdLine);

        // A first command starting with a shebang is run as a script file
        boolean useBashFile = cmds != null && cmds.length >= 1 && (cmds[0].startsWith("#!/bin/sh") || cmds[0].startsWith("#!/system/bin/sh"));

        try {
            Process process;
            if (useBashFile) {
                LocalFiles.WriteStringToFile(f, cmds[0] + (cmds[0].endsWith("\n") ? "" : "\n" ));
                run.exec("chmod 755 " + f);
                process = run.exec("sh " + f.toString());
            } else process = run.exec(new String[] { "sh", "-c", cmdLine });
            reader = new BufferedReader(new InputStreamReader( process.getInputStream()));
            readere = new BufferedReader(new InputStreamReader( process.getErrorStream()));
            String line;
            final BufferedReader errorReader = readere;
            StringBuilder errors = new StringBuilder();
            Thread errorThread = new Thread(() -> {
                try { String error; while ((error = errorReader.readLine()) != null) errors.append(error).append("\n"); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
            });
            errorThread.start();

            while ( (line = reader.readLine()) != null ){
                builder.append(line);
                builder.append("\n");
            }
            errorThread.join();
            builder.append(errors);
            process.waitFor();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        } finally {
            if (reader != null) try { reader.close();} catch (Exception ex) {  }
            if (readere != null) try { readere.close();} catch (Exception ex) {  }
        }
        f.delete();

        result = builder.toString();
        if (silent) Log.e("SHELL", "Execution result: " + result);
        try { Thread.sleep(delay); } catch (Exception ex) { }
        return result;
    }

    public static String GetLogCat() {
        return GetLogCat(true, LOG_LEVEL.ERROR, 300000);
    }

    public static String GetLogCat(boolean pid, LOG_LEVEL level, long fromTime) {
        String logMessages = "";
        try {
            Log.e("ROOT", "GetLogCat started.");
            int PID = android.os.Process.myPid();
            String dateTime;
            String levelString = "";
            switch (level) {
                                case DEBUG: levelString = "*:D"; break;
                                case INFO: levelString = "*:I"; break;
                                case WARNING: levelString = "*:W"; break;
                                case ERROR: levelString = "*:E"; break;
            }
            if (!Strings.isEmptyOrNull(levelString)) Log.e("ROOT", "GetLogCat with level " + levelString);

            if (fromTime > 0) dateTime = "-t " + "'" + Dates.MillisecondsToString(System.currentTimeMillis() - fromTime).substring(5) + ".000'";
            else dateTime = "-d";
            Log.e("ROOT", "GetLogCat from time " + dateTime);

            logMessages = NoRoot.Shell("logcat " + dateTime + " -v time " + levelString + (pid ? " --pid=" + PID : "" ));
            if (!Strings.isEmptyOrNull(logMessages)) Log.e("ROOT", "GetLogCat result size " + logMessages.length());
        } catch (Exception e) { ErrorHandler.PrintError(e); }
        return logMessages;

    }

    public static boolean RemoveDirectory(String directory) {
        return DeleteDirectory(directory);
    }
    // A value as one single-quoted shell word, so that the shell takes it as it is
    public static String Quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static boolean DeleteDirectory(String directory) {
        try {
            Shell("rm -rf " + Quote(directory.endsWith("/") ? directory.substring(0,  directory.length() - 1) : directory));
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static boolean EmptyDirectory(String directory) {
        return DeleteDirectoryContents(directory);
    }

    public static boolean DeleteDirectoryContents(String directory) {
        try {
            if (Strings.isEmptyOrNull(directory)) return false;
            Shell("rm -rf " + Quote(directory + (directory.endsWith("/") ? "" : "/")) + "*");
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static boolean SetDateTime(String dateTimeString) {
        String command;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTimeString);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                command = "date -s " + Strings.formatNumberWithLeadingZeros(c.get(Calendar.YEAR), 4) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.MONTH) + 1, 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.DAY_OF_MONTH), 2) + "." + Strings.formatNumberWithLeadingZeros(c.get(Calendar.HOUR_OF_DAY), 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.MINUTE), 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.SECOND), 2);
            } else {
                command = "date " + Strings.formatNumberWithLeadingZeros(c.get(Calendar.MONTH) + 1, 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.DAY_OF_MONTH), 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.HOUR_OF_DAY), 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.MINUTE), 2) + Strings.formatNumberWithLeadingZeros(c.get(Calendar.YEAR), 4) + "." + Strings.formatNumberWithLeadingZeros(c.get(Calendar.SECOND), 2);
            }
            Log.e("TIME", "Setting time: " + command);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); return false; }

        try {
            Shell(new String[]{
                    "settings put global auto_time 0",
                    command,
                    "am broadcast -a android.intent.action.TIME_SET",
            }, 0);
        } catch (Exception ex) { }

        return true;
    }

    public static boolean RestartADB() {
        try {
            Shell(new String[]{"adb kill-server && adb start-server"}, 0);
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    /* Copies the given asset to the ADB keys file when that file is missing or empty */
    public static void SetAuthorizedDevices(String assetName) {
        boolean update = false;
        try {
            String res = Shell(new String[]{"[[ -s /data/misc/adb/adb_keys ]] && echo \"1\" || echo \"0\""}, 0);
            update = res.trim().equals("0");
        } catch (Exception ex) { }

        if (update) {
            try {
                String authorizedDevices = LocalFiles.ReadAssetFile(assetName);
                if (!Strings.isEmptyOrNull(authorizedDevices)) {
                    File f = new File(LocalFiles.FilesDirectory + "adb_keys");
                    LocalFiles.WriteStringToFile(f, authorizedDevices);
                    try {
                        Shell(new String[] { "cp " + f.toString() + " /data/misc/adb/adb_keys"}, 0);
                    } catch (Exception ex) { }
                    f.delete();
                }
            } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        }
    }

    public static android.graphics.Bitmap GetScreenshotBitmap() {
        try {
            File f = GetScreenshot();
            if (f != null) {
                android.graphics.Bitmap bmp = Bitmaps.getBitmapFromFile(f);
                f.delete();
                return bmp;
            }
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }

    public static File GetScreenshot() {
        return GetScreenshot(new File(LocalFiles.CacheDirectory + "img.png.tmp"));
    }

    public static File GetScreenshot(File file) {
        try {
            String res = Shell(new String[]{"/system/bin/screencap -p '" + file.toString() + "' && if [ -f '" + file.toString() + "' ]; then chmod 755 '" + file.toString() + "'; echo 'OK'; else echo 'Screenshot failed'; fi"});
            return (!Strings.NullToEmpty(res).trim().equals("OK")) ? null : file;
        } catch (Exception ex) { ErrorHandler.PrintError(ex);}
        return null;
    }

    public static boolean Shutdown() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Shell(new String[]{"svc power shutdown"}, 200);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Shell(new String[]{"am start -a android.intent.action.ACTION_REQUEST_SHUTDOWN --ez KEY_CONFIRM true --activity-clear-task"}, 200);
            else Shell(new String[]{"reboot -p"}, 200);
            return true;
        } catch (Exception ex) { return false; }
    }

    public static boolean Reboot() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Shell(new String[] {"svc power reboot"}, 200);
            else Shell(new String[] {"reboot"}, 200);
            return true;
        } catch (Exception ex) { return false; }
    }

    public static boolean Reboot_ForceShell() {
        try {
            Shell(new String[] {"reboot"}, 200);
            return true;
        } catch (Exception ex) { return false; }
    }

    public static void DisableScreenPinningMessages() {
        try { Shell("appops set android TOAST_WINDOW deny"); } catch (Exception ex) { }
    }

    public static void RegisterAsDeviceOwner() {
        try {
            Shell("dpm set-device-owner " +  Application.context.getPackageName() + "/com.galneno.controls.receivers.AdminReceiver");
        } catch (Exception ex) { }
    }

    public static void InputText(String text) {
        if (Strings.isEmptyOrNull(text)) return;

        try {
            text = text.replaceAll("\\[\\{LF\\}\\]", "\n").replaceAll("\\[\\{CR\\}\\]", "\r").replaceAll("\\[\\{CRLF\\}\\]", "\r\n");
            StringBuilder script_sb = new StringBuilder();

            for (String line : text.split("\n")) {
                boolean hasEnter = line.contains("[{ENTER}]");
                String[] textWithEnter = line.split("\\[\\{ENTER\\}\\]", -1);

                for (int ie = 0; ie < textWithEnter.length; ie++) {
                    String lineWithEnter = textWithEnter[ie];
                    boolean hasTab = lineWithEnter.contains("[{TAB}]");
                    String[] allTexts = lineWithEnter.split("\\[\\{TAB\\}\\]", -1);
                    for (int i = 0; i < allTexts.length; i++) {
                        String ln = allTexts[i];
                        if (ln.length() > 0) script_sb.append("input text " + Quote(ln) + "\n");
                        script_sb.append((hasTab && i < allTexts.length - 1) ? "input keyevent 61\n" : ""); // KEYCODE_TAB == 61
                    }
                    if (hasEnter && ie < textWithEnter.length - 1) script_sb.append("\ninput keyevent 66\n"); // KEYCODE_ENTER == 66
                }

            }
            String script = script_sb.toString();
            while (script.contains("\n\n"))
                script = script.replaceAll("\n\n", "\n");

            Shell(script);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

}
