/*
 * Immutable pair of a data version number and a device alias, both stored as given.
 */
package sw.programme.endecloud.model;

public class DeviceGeneralInfo {
    private final int dataVersion;
    private final String deviceAlias;

    public DeviceGeneralInfo(int dataVersion, String deviceAlias) {
        this.dataVersion = dataVersion;
        this.deviceAlias = deviceAlias;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }
}
