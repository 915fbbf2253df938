/*
 * Immutable pair of a device alias and the DeviceCheck sent with it; neither value is checked for
 * null.
 */
package sw.programme.endecloud.model;

public class DeviceSettingsData {
    private final String deviceAlias;
    private final DeviceCheck deviceCheck;

    public DeviceSettingsData(String deviceAlias, DeviceCheck deviceCheck) {
        this.deviceAlias = deviceAlias;
        this.deviceCheck = deviceCheck;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
