package hardware.models;

/** A network device of this machine and its MAC address (upper-case hex, "-" separated). */
public class EthernetDevice {

    private final String name;
    private final String macAddress;

    public EthernetDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
