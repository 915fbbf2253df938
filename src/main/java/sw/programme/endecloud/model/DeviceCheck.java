/*
 * Immutable record of a device check: serial number, model, time in milliseconds and a checksum.
 * The first three match the arguments of getDeviceCheckChecksum, and the checksum is stored with
 * them as given, never computed or verified here.
 */
package sw.programme.endecloud.model;

public class DeviceCheck {
    private final String serialNumber;
    private final String model;
    private final long timeMillis;
    private final String checksum;

    public DeviceCheck(String serialNumber,
                       String model,
                       long timeMillis,
                       String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }
}
