package ip_tester;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import hardware.controller.DeviceInfo;
import hardware.models.EthernetDevice;
import svt.PassPro.helpers.SettingsFile;

/**
 * Finds the address this server is reached at and the MAC address that names it: the interface
 * that holds the configured server IP when there is one, else the first IPv4 interface that is up.
 */
public class Ip_tester {

    public static String ipAddress;
    public static String macAddress;
    private static boolean isOK = false;

    public static void main(String[] args) throws IOException {
        String configured = SettingsFile.getServerIp();
        NetworkInterface chosen = null;
        InetAddress address = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (!(a instanceof Inet4Address)) {
                    continue;
                }
                if (a.getHostAddress().equals(configured)) {
                    chosen = ni;
                    address = a;
                    break;
                }
                if (chosen == null && !ni.isLoopback()) {
                    chosen = ni;
                    address = a;
                }
            }
            if (address != null && address.getHostAddress().equals(configured)) {
                break;
            }
        }
        isOK = address != null;
        ipAddress = isOK ? address.getHostAddress() : configured;
        byte[] mac = (chosen == null) ? null : chosen.getHardwareAddress();
        if (mac != null && mac.length > 0) {
            macAddress = DeviceInfo.formatMac(mac);
        } else {
            // Loopback has no hardware address: the machine's first device names the server.
            macAddress = new DeviceInfo().getAllMacAddresses().stream().map(EthernetDevice::getMacAddress)
                    .findFirst().orElse("00-00-00-00-00-00");
        }
        System.out.println("IP address: " + ipAddress + ", MAC address: " + macAddress);
    }

    public static boolean isIsOK() {
        return isOK;
    }

    /** Stores the found address as the server IP setting. */
    public static void saveIp() {
        SettingsFile.set("server_ip", ipAddress);
    }
}
