/*
 * Mutable holder for one terminal's IP, host name, MAC and firmware strings. It is filled either
 * through the four-argument constructor or field by field through the setters.
 */
package bririria.Models;

public class UdpBroadcastMessage {

    private String mTerminalIp;
    private String mTerminalHostName;
    private String mTerminalMAC;
    private String mTerminalFirmware;


    /**
     * Leaves all four fields null until the setters are called.
     */
    public UdpBroadcastMessage() {

    }

    public UdpBroadcastMessage(String ip, String hostname, String mac, String fw){
        mTerminalIp = ip;
        mTerminalHostName = hostname;
        mTerminalMAC = mac;
        mTerminalFirmware = fw;
    }

    public String getTerminalHostName() {
        return mTerminalHostName;
    }
    public String getTerminalMAC() {
        return mTerminalMAC;
    }
    public String getTerminalIp() {
        return mTerminalIp;
    }
    public String getTerminalFirmware() {
        return mTerminalFirmware;
    }

    /**
     * Setter and getter names drop the m prefix of the fields they read or write, so the JSON-free
     * accessors and the field names differ.
     */
    public void setTerminalFirmware(String mTerminalFirmware) {
        this.mTerminalFirmware = mTerminalFirmware;
    }
    public void setTerminalHostName(String mTerminalHostName) {
        this.mTerminalHostName = mTerminalHostName;
    }
    public void setTerminalIp(String mTerminalIp) {
        this.mTerminalIp = mTerminalIp;
    }
    public void setTerminalMAC(String mTerminalMAC) {
        this.mTerminalMAC = mTerminalMAC;
    }


}
