package com.galneno.controls.statics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Network {

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) Application.context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager == null) return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidIp(String ip) {
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    public static String GetIPAddress() {
        return GetIPAddress(null);
    }

    public static String GetIPAddress(String networkInterface) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface != null && !intf.getName().equalsIgnoreCase(networkInterface)) continue;

                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        // Skip IPv6 addresses
                        if (sAddr.indexOf(':')<0)
                            return sAddr;
                    }
                }
            }
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return "";
    }

    public static boolean SetDynamicIp(String networkInterface) {
        try {
            String result = Root.Shell(new String[] {
                    "netcfg " + NoRoot.Quote(networkInterface) + " dhcp",
                    "netcfg " + NoRoot.Quote(networkInterface) + " down",
                    "netcfg " + NoRoot.Quote(networkInterface) + " up",
            });

            Log.e("Network", result);
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static boolean DisableIPv6() {
        return DisableIPv6("wlan0");
    }

    public static boolean DisableIPv6(String networkInterface) {
        try {
            String[] command = new String[]{
                "echo 0 > /proc/sys/net/ipv6/conf/default/accept_ra",
                "echo 1 > /proc/sys/net/ipv6/conf/default/disable_ipv6",
                "echo 0 > /proc/sys/net/ipv6/conf/all/accept_ra",
                "echo 1 > /proc/sys/net/ipv6/conf/all/disable_ipv6",
                "echo 0 > /proc/sys/net/ipv6/conf/" + NoRoot.Quote(networkInterface) + "/accept_ra",
                "echo 1 > /proc/sys/net/ipv6/conf/" + NoRoot.Quote(networkInterface) + "/disable_ipv6",
            };
            Log.e("Network", Root.Shell(command));
            Root.Shell("sleep 3");
            Log.e("Network", Root.Shell(command));
            System.setProperty("java.net.preferIPv4Stack" , "true");
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static boolean EnableIPv6() {
        return EnableIPv6("wlan0");
    }

    public static boolean EnableIPv6(String networkInterface) {
        try {
            String[] command = new String[]{
                    "echo 1 > /proc/sys/net/ipv6/conf/" + NoRoot.Quote(networkInterface) + "/accept_ra",
                    "echo 0 > /proc/sys/net/ipv6/conf/all/disable_ipv6",
            };
            Log.e("Network", Root.Shell(command));
            System.setProperty("java.net.preferIPv4Stack" , "false");
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static boolean SetStaticIp(String networkInterface, String IPAddress, int prefixLength, String gateway) {
        return SetStaticIp(networkInterface, IPAddress, prefixLength, gateway, null, null);
    }

    public static boolean SetStaticIp(String networkInterface, String IPAddress, int prefixLength, String gateway, String dns1, String dns2) {
        return SetStaticIp(networkInterface, IPAddress, prefixLength, gateway, dns1, dns2, false);
    }

    public static boolean SetStaticIp(String networkInterface, String IPAddress, int prefixLength, String gateway, String dns1, String dns2, boolean resetInterface) {
        try {
            DisableDHCP();

            String oldIP = GetIPAddress(networkInterface);
            String result = Root.Shell(((resetInterface ? "netcfg " + NoRoot.Quote(networkInterface) + " down\n" : "") +
                    "netcfg " + NoRoot.Quote(networkInterface) + " up\n" +
                   (Strings.isEmptyOrNull(oldIP) ? "" : "ip addr del " + NoRoot.Quote(oldIP) + " dev " + NoRoot.Quote(networkInterface) + "\n") +
                    "ip addr add " + NoRoot.Quote(IPAddress) + "/" + prefixLength + " dev " + NoRoot.Quote(networkInterface) + "\n" +
                    "ip route del default\n" +
                    "ip route add default gw " + NoRoot.Quote(gateway) + " dev " + NoRoot.Quote(networkInterface) + "\n" +
                    "route add default gw " + NoRoot.Quote(gateway) + " dev " + NoRoot.Quote(networkInterface) + "\n" +
                   (Strings.isEmptyOrNull(dns1) ? "" : "setprop net." + NoRoot.Quote(networkInterface) + ".dns1 " + NoRoot.Quote(dns1) + "\nsetprop net.dns1 " + NoRoot.Quote(dns1) + "\n") +
                   (Strings.isEmptyOrNull(dns2) ? "" : "setprop net." + NoRoot.Quote(networkInterface) + ".dns2 " + NoRoot.Quote(dns2) + "\nsetprop net.dns2 " + NoRoot.Quote(dns2) + "\n")).split("\n"),
                    0L
            );

            Log.e("Network", result);
            return true;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    public static String DisableDHCP() {
        try { return Root.Shell("var=\"$(ps | grep dhcp)\" ; kill ${var:10:6}"); }
        catch (Exception ex) { return ErrorHandler.PrintError(ex); }
    }

    public static String DisableDHCP_PS() {
        String note = "";
        try {
            String[] psStrings = Root.Shell("ps").split("\n");
            boolean found = false;
            boolean validPID = false;
            for(String line : psStrings) {
                if (!line.toLowerCase().contains("/dhcpcd")) continue;
                found = true;

                for(String s : line.split(" ")) {
                    try {
                        int PID = Integer.parseInt(s);

                        if (PID <= 0) continue;
                        validPID = true;

                        try {
                            Root.Shell("kill " + PID);
                            break;
                        } catch (Exception exkill) { }
                    } catch (Exception ex) { }
                }
            }
            if (!found) note = "ERROR: DHCP service is not found in running processes.";
            else
            if (!validPID) note = "ERROR: DHCP service is found in running processes with invalid process id.";
            else note = "DHCP service killed.";
        } catch (Exception ex) { note = "ERROR: Error while searching for DHCP service process. " + ErrorHandler.PrintError(ex); }
        Log.e("DisableDHCP", note);
        return note;
    }

    public static String GetMACAddress(String networkInterface) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                if (networkInterface != null && !intf.getName().equalsIgnoreCase(networkInterface)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));

                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { /* ignore it */ }
        return "";
    }

    public static boolean Ping(String hostnameOrIP) {
        return Ping(hostnameOrIP, 2000);
    }

    public static boolean Ping(String hostnameOrIP, int timeout) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostnameOrIP);
            return inetAddress.isReachable(timeout);
        } catch (Exception ex) { return false; }
    }

    public static boolean isPortOpen(String ipAddress, int port, int timeout) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, port), timeout);
            socket.close();

            return true;
        } catch (Exception ex) { return false; }
    }


    public static String GetConnectedSSID() {
        String result = null;
        WifiManager wifiManager = (WifiManager) Application.context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return null;

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                    result = wifiInfo.getSSID();
            }
        }
        return result;
    }

    public static void AllowNetworkOnMainThread() {
        try { Class.forName("android.os.AsyncTask"); } catch (Exception ex) { }
        try { if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.GINGERBREAD) StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());  } catch (Exception ex) { }
        try { Looper.prepare();  } catch (Exception ex) { }
    }

}
