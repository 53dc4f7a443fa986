package hardware.models;

/** A network device of this machine by its MAC address (upper-case hex, "-" separated). */
public class EthernetDevice {

    private final String macAddress;

    public EthernetDevice(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
