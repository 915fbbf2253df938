/*
 * Immutable pairing of a message string with a DeviceCheck, set once in the constructor and read
 * through two getters.
 */
package sw.programme.endecloud.model;

public class ShowMessageData {
    private final String message;
    private final DeviceCheck deviceCheck;

    public ShowMessageData(String message, DeviceCheck deviceCheck) {
        this.message = message;
        this.deviceCheck = deviceCheck;
    }

    public String getMessage() {
        return message;
    }

    public DeviceCheck getDeviceCheck() {
        return deviceCheck;
    }
}
