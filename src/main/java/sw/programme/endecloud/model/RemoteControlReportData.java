/*
 * Immutable pairing of a long time value with a DeviceCheck, set once and read through two
 * getters, with no validation.
 */
package sw.programme.endecloud.model;

public class RemoteControlReportData {
    private final long time;
    private final DeviceCheck deviceCheck;

    public RemoteControlReportData(long time, DeviceCheck deviceCheck) {
        this.time = time;
        this.deviceCheck = deviceCheck;
    }

    public long getTime() {
        return time;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
