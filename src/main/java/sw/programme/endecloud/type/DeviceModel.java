package sw.programme.endecloud.type;

import android.os.Build;

/**
 * The enum type to store the device model name.
 */
public enum DeviceModel {

    /**
     * Device model type
     */
    UNKNOWN,
    RK25,
    RK95,
    RS51,
    RS35,
    RS36,
    RK26,
    RS38;


    /**
     * Method to get the device model by checking the device name string.
     * @return The device model matched with the device name.
     */
    public static DeviceModel getDeviceModel(){
        // Matching is by substring on the lowercased device name, so the checks run in order and
        // the first hit wins.
        String deviceName = Build.DEVICE.toLowerCase();

        if (deviceName.contains("rk25")) {
            return RK25;
        } else if (deviceName.contains("rk95")) {
            return RK95;
        } else if (deviceName.contains("rs51_hs") || deviceName.contains("rs51") || deviceName.contains("hera51")) {
            return RS51;
        } else if (deviceName.contains("rs35")) {
            return RS35;
        } else if (deviceName.contains("rs36")) {
            return RS36;
        } else if (deviceName.contains("rk26")) {
            return RK26;
        } else if (deviceName.contains("rs38")) {
            return RS38;
        } else {
            // Any device name not listed above is UNKNOWN.
            return UNKNOWN;
        }
    }
}
