/*
 * Exposes static native methods, backed by the edcag-dtm library, that encrypt and decrypt
 * strings, build checksums for device, enrollment, feature, remote-control and Agility messages,
 * validate tokens and confirmations, report feature support, and turn a provisioning string into a
 * WiFiProvisioning object. No method has a Java body; each one passes its arguments straight to
 * the native code, so the argument order and types must match the native side exactly. The private
 * constructor leaves the class as a holder of static calls, and the static block loads the library
 * before any method can run.
 */
package sw.programme.endecloud.manager;

import android.content.Context;

import java.util.Map;

import sw.programme.endecloud.model.WiFiProvisioning;

public class EnDeCloudAgentDataManager {
    static {
        // Runs once, when the class is first initialised; if the library cannot be found or
        // loaded, the Error it throws reaches the caller of whichever method was used first.
        System.loadLibrary("edcag-dtm");
    }

    private EnDeCloudAgentDataManager() {
        // required to hide constructor in order to not instantiated from outside
    }

    /**
     * Paired with decryptData: what encryptData returns is the form decryptData takes back.
     */
    public static native String encryptData(String data);

    public static native String decryptData(String encryptedData);

    /**
     * Takes each device status value as a separate argument, in a fixed order;
     * getDeviceStatusChecksumV2 takes the same kind of data as one key-value map.
     */
    public static native String getDeviceStatusChecksum(
            String serialNumber, String model, String osName,
            String osVersion, String customBuildVersion, String agentVersion,
            int batteryCapacity, int rssi, int profileId);

    public static native String getDeviceStatusChecksumV2(Map<String, String> deviceStatus);

    /**
     * The port is a String here, while Enrollment stores it as an int, so callers must convert it
     * before computing the barcode checksum.
     */
    public static native String getEnrollmentBarcodeChecksum(
            String host, String port, String code);

    public static native String getDeviceEnrollmentChecksum(
            String code, String serialNumber, String model,
            String osName, String osVersion, String customBuildVersion, String agentVersion);

    public static native String getDeviceTokenRequestingChecksum(
            String serialNumber, String model, int profileId);

    /**
     * The time is a long, as in DeviceCheck.timeMillis, whereas the Agility checksum methods
     * further down take their time as a String.
     */
    public static native String getDeviceCheckChecksum(
            String serialNumber, String model, long time);

    public static native String getFeatureCheckChecksum(
            String serialNumber, String model, int feature, long time);

    /**
     * Returns a long, not a boolean, so callers get whatever value the native side reports for the
     * features of this SDK version.
     */
    public static native long getFeatureSupport(int sdkVersion);

    /**
     * Returns an object built by native code from the raw provisioning string, such as the
     * wifi_provisioning value that Enrollment carries.
     */
    public static native WiFiProvisioning getWiFiProvisioning(
            String wifiProvisioningData);

    /**
     * Takes an Android Context in addition to the action values, as validateRCToken does.
     */
    public static native String getRCActionTypeChecksum(
            Context context, String rcActionType, int type, boolean on);

    public static native boolean validateRCToken(
            Context context, String rcToken, long time);

    /**
     * Takes serialNumber and model, then the AgilityData values, then the time, in this exact order.
     */
    public static native String getAgilityDataChecksum(
            String serialNumber, String model, String dataRequestId,
            int dataRequestMethod, String dataRequestDataType,
            String dataRequestData, String dataRequestTime, int environment, String time);

    /**
     * Each Agility get...Checksum method has a matching validate...Confirmation method that takes
     * the same time, plus the revision id where there is one, together with the checksum to check.
     */
    public static native String getAgilityEnDeCloudUnenrolledEventChecksum(
            String time);

    public static native boolean validateAgilityEnDeCloudUnenrolledEventConfirmation(
            String time, String checksum);

    public static native String getAgilitySettingsDeliveryChecksum(
            String settings, int profileRevisionId, String time);

    public static native boolean validateAgilitySettingsDeliveryConfirmation(
            int profileRevisionId, String time, String checksum);
}
