/*
 * Reads this machine's network hardware addresses. formatMac turns raw address bytes into
 * dash-separated upper-case hex. getAllMacAddresses wraps the formatted address of each interface
 * that has one in an EthernetDevice.
 */
package hardware.controller;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import hardware.models.EthernetDevice;

public class DeviceInfo {

    /** MAC address bytes as upper-case hex pairs joined by "-". */
    public static String formatMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // A Byte is formatted unsigned, so bytes 0x00, 0x1A, 0xAB give 00-1A-AB, with no dash
            // after the last.
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
        }
        return sb.toString();
    }

    /** The network devices of this machine that have a hardware address. */
    public ArrayList<EthernetDevice> getAllMacAddresses() {
        ArrayList<EthernetDevice> devices = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a hardware address, as loopback usually is, are skipped.
                if (mac != null && mac.length > 0) {
                    devices.add(new EthernetDevice(formatMac(mac)));
                }
            }
        } catch (SocketException e) {
            // An error here returns the devices found so far, possibly none.
            System.err.println("Can't read network devices: " + e.getMessage());
        }
        return devices;
    }
}
