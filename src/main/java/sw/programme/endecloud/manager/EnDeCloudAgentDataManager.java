package sw.programme.endecloud.manager;

import android.content.Context;

import java.util.Map;

import sw.programme.endecloud.model.WiFiProvisioning;

/**
 * Checksum, encryption and validation logic is native; this class only declares the entry points
 * and cannot be instantiated.
 */
public class EnDeCloudAgentDataManager {
    static {
        // Runs once on first use of the class; if the library is missing, class initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("edcag-dtm");
    }

    private EnDeCloudAgentDataManager() {
        // required to hide constructor in order to not instantiated from outside
    }

    /**
     * Each native method's name, package and parameter types must match the native library, or the
     * call fails with UnsatisfiedLinkError.
     */
    public static native String encryptData(String data);

    public static native String decryptData(String encryptedData);

    public static native String getDeviceStatusChecksum(
            String serialNumber, String model, String version,
            String deviceAlias, String timeZoneId, String locale,
            int dataVersion, int enrollment, int permit);

    public static native String getDeviceStatusChecksumV2(Map<String, String> deviceStatus);

    public static native String getEnrollmentBarcodeChecksum(
            String serialNumber, String model, String version);

    public static native String getDeviceEnrollmentChecksum(
            String serialNumber, String model, String version,
            String host, String port, String code, String wifiProvisioning);

    public static native String getDeviceTokenRequestingChecksum(
            String serialNumber, String model, int permit);

    public static native String getDeviceCheckChecksum(
            String serialNumber, String model, long time);

    public static native String getFeatureCheckChecksum(
            String serialNumber, String model, int feature, long time);

    /**
     * Returns a long, not a boolean, so callers get whatever value the native side reports for the
     * feature.
     */
    public static native long getFeatureSupport(int feature);

    public static native WiFiProvisioning getWiFiProvisioning(
            String decryptedWiFiProvisioning);

    public static native String getRCActionTypeChecksum(
            Context context, String rcActionType, int type, boolean on);

    public static native boolean validateRCToken(
            Context context, String rcToken, long time);

    /**
     * Takes the AgilityData values plus serialNumber, model and requesterId, in this exact order.
     */
    public static native String getAgilityDataChecksum(
            String dataRequestId, String serialNumber, String model,
            int dataRequestMethod, String dataRequestDataType,
            String dataRequestData, String dataRequestTime, int environment, String requesterId);

    public static native String getAgilityEnDeCloudUnenrolledEventChecksum(
            String encryptedData);

    public static native boolean validateAgilityEnDeCloudUnenrolledEventConfirmation(
            String deviceStatusChecksum, String checksum);

    public static native String getAgilitySettingsDeliveryChecksum(
            String dataRequestId, int count, String resultStatus);

    public static native boolean validateAgilitySettingsDeliveryConfirmation(
            int count, String dataRequestId, String checksum);
}
