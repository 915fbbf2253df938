/*
 * Stores the agent's persistent settings and state as single values in the app's default
 * SharedPreferences, with one getter and setter pair per key. Each call fetches the preferences
 * object again. Every setter commits with apply, which updates the in-memory copy at once and
 * writes to disk in the background, so a getter called right after a setter already sees the new
 * value. Missing keys read back as a fixed default: "" for strings, 0 for numbers and false for
 * the enrolled flag.
 */
package sw.programme.endecloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sw.programme.endecloud.type.DeploymentStatus;

public class PrefsUtil {

    /**
     * These key strings are the stored names. Renaming one orphans any value already saved under
     * the old name, and the getter then returns its default.
     */
    private static final String PREFS_KEY_SERVER_HOST = "serverHost";
    /**
     * The port is stored as an int. Reading a key that was written with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    private static final String PREFS_KEY_SERVER_PORT = "serverPort";
    private static final String PREFS_KEY_PROFILE_ID = "profileId";
    private static final String PREFS_KEY_PROFILE_NAME = "profileName";
    private static final String PREFS_KEY_PROFILE_VERSION = "profileVersion";
    private static final String PREFS_KEY_PROFILE_REVISION_ID = "profileRevisionId";
    private static final String PREFS_KEY_ADC_FILE_ID = "adcFileId";
    private static final String PREFS_KEY_ADC_FILE_REVISION_ID = "adcFileRevisionId";
    private static final String PREFS_KEY_ADC_FILE_NAME = "adcFileName";
    private static final String PREFS_KEY_PROFILE_DEPLOYING = "profileDeploying";
    private static final String PREFS_KEY_DEPLOYING_PROFILE_INFO = "deployingProfileInfo";
    private static final String PREFS_KEY_PROFILE_DEPLOYING_FINISH_ID = "profileDeployingFinishId";
    /**
     * An empty string from getAgentToken means no token has been saved, or it was cleared.
     */
    private static final String PREFS_KEY_AGENT_TOKEN = "agToken";
    private static final String PREFS_KEY_DEVICE_ENROLLED = "deviceEnrolled";
    /**
     * Stored as a long, and read as 0 before any value has been saved.
     */
    private static final String PREFS_KEY_LAST_DEPLOY_TIME = "lastDeployTime";
    private static final String PREFS_KEY_LAST_DEPLOYMENT_UPDATE = "lastDeploymentUpdate";
    private static final String PREFS_KEY_DATA_VERSION = "dataVersion";
    /**
     * Holds a DeploymentStatus id rather than the enum itself, because preferences store only
     * primitives and strings.
     */
    private static final String PREFS_KEY_FINISHED_DEPLOY_STATUS = "finishedDeploymentStatus";
    private static final String PREFS_KEY_AGILITY_DATA = "agilityData";
    private static final String PREFS_KEY_LAST_AGILITY_DATA_REQUEST_ID = "lastAgilityDataRequestId";
    private static final String PREFS_KEY_LAST_AGILITY_DATA_REQUEST_TIME = "lastAgilityDataRequestTime";
    /**
     * Holds the single profile revision id whose settings were confirmed, with 0 standing for
     * none.
     */
    private static final String PREFS_KEY_AGILITY_SETTINGS_CONFIRMED_PROFILE_REVISION_ID = "agilitySettingsConfirmedProfileRevId";
    private static final String PREFS_KEY_DEVICE_ALIAS = "deviceAlias";
    private static final String PREFS_KEY_APPS_DATA = "appsData";
    private static final String PREFS_KEY_APPS_PERMISSION_DATA = "appsPermissionData";
    private static final String PREFS_KEY_BLACKLISTED_PKGS_DATA = "blacklistedPkgsData";
    private PrefsUtil() {}

    public static String getServerHost(Context context) {
        // Each getter and setter looks up the default preferences again instead of keeping a
        // reference in a field.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no host has been saved, so callers cannot tell an unset host from one
        // saved as empty.
        return sharedPreferences.getString(PREFS_KEY_SERVER_HOST, "");
    }

    public static void setServerHost(Context context, String serverHost) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply returns before the write reaches disk, and no disk error is reported back to the
        // caller.
        sharedPreferences.edit().putString(PREFS_KEY_SERVER_HOST, serverHost).apply();
    }

    public static int getServerPort(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no port has been saved.
        return sharedPreferences.getInt(PREFS_KEY_SERVER_PORT, 0);
    }

    public static void setServerPort(Context context, int serverPort) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_SERVER_PORT, serverPort).apply();
    }

    public static int getProfileId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Profile ids, revision ids and file ids all read as 0 until they are first set.
        return sharedPreferences.getInt(PREFS_KEY_PROFILE_ID, 0);
    }

    public static void setProfileId(Context context, int profileId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Values are written one key at a time, so saving several profile fields takes several
        // separate applies rather than one atomic edit.
        sharedPreferences.edit().putInt(PREFS_KEY_PROFILE_ID, profileId).apply();
    }

    public static String getProfileName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_PROFILE_NAME, "");
    }

    public static void setProfileName(Context context, String profileName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_PROFILE_NAME, profileName).apply();
    }

    public static String getProfileVersion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_PROFILE_VERSION, "");
    }

    public static void setProfileVersion(Context context, String profileVersion) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_PROFILE_VERSION, profileVersion).apply();
    }

    public static int getProfileRevisionId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(PREFS_KEY_PROFILE_REVISION_ID, 0);
    }

    public static void setProfileRevisionId(Context context, int profileRevisionId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_PROFILE_REVISION_ID, profileRevisionId).apply();
    }

    public static int getADCFileId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(PREFS_KEY_ADC_FILE_ID, 0);
    }

    public static void setADCFileId(Context context, int adcFileId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_ADC_FILE_ID, adcFileId).apply();
    }

    public static int getADCFileRevisionId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(PREFS_KEY_ADC_FILE_REVISION_ID, 0);
    }

    public static void setADCFileRevisionId(Context context, int adcFileRevisionId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_ADC_FILE_REVISION_ID, adcFileRevisionId).apply();
    }

    public static String getProfileDeployingFinishId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept as a string rather than an int, so an id in any format round-trips unchanged.
        return sharedPreferences.getString(PREFS_KEY_PROFILE_DEPLOYING_FINISH_ID, "");
    }

    public static void setProfileDeployingFinishId(Context context, String finishId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_PROFILE_DEPLOYING_FINISH_ID, finishId).apply();
    }

    public static String getAgentToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_AGENT_TOKEN, "");
    }

    public static void setAgentToken(Context context, String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null to putString acts as a remove, and the getter then returns "".
        sharedPreferences.edit().putString(PREFS_KEY_AGENT_TOKEN, token).apply();
    }

    public static boolean isDeviceEnrolled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setDeviceEnrolled(true) runs, and false again after clearAll.
        return sharedPreferences.getBoolean(PREFS_KEY_DEVICE_ENROLLED, false);
    }

    public static void setDeviceEnrolled(Context context, boolean deviceEnrolled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Writing false keeps the key present; only clearAll removes it.
        sharedPreferences.edit().putBoolean(PREFS_KEY_DEVICE_ENROLLED, deviceEnrolled).apply();
    }

    public static long getLastDeployTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(PREFS_KEY_LAST_DEPLOY_TIME, 0);
    }

    public static void setLastDeployTime(Context context, long lastDeployTime) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(PREFS_KEY_LAST_DEPLOY_TIME, lastDeployTime).apply();
    }

    public static String getLastDeploymentUpdate(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_LAST_DEPLOYMENT_UPDATE, "");
    }

    public static void setLastDeploymentUpdate(Context context, String lastDeployment) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_LAST_DEPLOYMENT_UPDATE, lastDeployment).apply();
    }

    public static int getDataVersion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads 0 when unset, so a caller comparing against a minimum version treats an unset
        // value as the oldest.
        return sharedPreferences.getInt(PREFS_KEY_DATA_VERSION, 0);
    }

    public static void setDataVersion(Context context, int dataVersion) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(PREFS_KEY_DATA_VERSION, dataVersion).apply();
    }

    public static DeploymentStatus getFinishedDeploymentStatus(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no status has been saved, the UNKNOWN id is used instead. Both paths go through
        // DeploymentStatus.valueOf to turn the int back into an enum constant.
        int status = sharedPreferences.getInt(PREFS_KEY_FINISHED_DEPLOY_STATUS, DeploymentStatus.UNKNOWN.getId());
        return DeploymentStatus.valueOf(status);
    }

    public static void setFinishedDeploymentStatus(Context context, DeploymentStatus finishedDeploymentStatus) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // finishedDeploymentStatus must not be null, since getId is called on it before anything
        // is written.
        sharedPreferences.edit().putInt(PREFS_KEY_FINISHED_DEPLOY_STATUS, finishedDeploymentStatus.getId()).apply();
    }

    public static String getAgilityData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The whole agility payload is kept as one string, with "" meaning no data. Parsing it is
        // left to the callers.
        return sharedPreferences.getString(PREFS_KEY_AGILITY_DATA, "");
    }

    public static void setAgilityData(Context context, String agilityDataJson) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_AGILITY_DATA, agilityDataJson).apply();
    }

    public static long getLastAgilityDataRequestId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The request id and the request time are separate keys written by separate calls. Each
        // apply is independent, so a reader on another thread may see one updated before the
        // other.
        return sharedPreferences.getLong(PREFS_KEY_LAST_AGILITY_DATA_REQUEST_ID, 0);
    }

    public static void setLastAgilityDataRequestId(Context context, long lastDataRequestId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(PREFS_KEY_LAST_AGILITY_DATA_REQUEST_ID, lastDataRequestId).apply();
    }

    public static long getLastAgilityDataRequestTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(PREFS_KEY_LAST_AGILITY_DATA_REQUEST_TIME, 0);
    }

    public static void setLastAgilityDataRequestTime(Context context, long lastDataRequestTime) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(PREFS_KEY_LAST_AGILITY_DATA_REQUEST_TIME, lastDataRequestTime).apply();
    }
    public static boolean isAgilitySettingsConfirmed(Context context, int profileRevisionId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int confirmedProfileRevisionId = sharedPreferences.getInt(PREFS_KEY_AGILITY_SETTINGS_CONFIRMED_PROFILE_REVISION_ID, 0);

        // 0 means nothing has been confirmed, so revision 0 is never confirmed. Stored 12 and
        // asked 12 gives true, stored 12 and asked 13 gives false, and stored 0 and asked 0 gives
        // false.
        if (confirmedProfileRevisionId == 0) {
            return false;
        } else {
            return confirmedProfileRevisionId == profileRevisionId;
        }
    }

    public static void setAgilitySettingsConfirmedProfileRevId(Context context, int profileRevisionId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only one revision id is remembered. Confirming a new revision replaces the old one,
        // which then reads as unconfirmed.
        sharedPreferences.edit().putInt(PREFS_KEY_AGILITY_SETTINGS_CONFIRMED_PROFILE_REVISION_ID, profileRevisionId)
                .apply();
    }

    public static String getDeviceAlias(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_DEVICE_ALIAS, "");
    }

    public static void setDeviceAlias(Context context, String deviceAlias) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_DEVICE_ALIAS, deviceAlias).apply();
    }

    public static String getAppsData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Apps data, permission data and blacklisted package data are each kept as one opaque
        // string, and this class neither parses nor validates them.
        return sharedPreferences.getString(PREFS_KEY_APPS_DATA, "");
    }

    public static void setAppsData(Context context, String appsData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_APPS_DATA, appsData).apply();
    }

    public static String getAppsPermissionData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREFS_KEY_APPS_PERMISSION_DATA, "");
    }

    public static void setAppsPermissionData(Context context, String appsPermissionData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_APPS_PERMISSION_DATA, appsPermissionData)
                .apply();
    }

    public static String getBlacklistedPkgsData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no blacklist data has been saved.
        return sharedPreferences.getString(PREFS_KEY_BLACKLISTED_PKGS_DATA, "");
    }

    public static void setBlacklistedPkgsData(Context context, String blacklistedPkgsData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(PREFS_KEY_BLACKLISTED_PKGS_DATA, blacklistedPkgsData)
                .apply();
    }

    public static void clearAll(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // clear removes every key in the default preferences file, including any stored there by
        // other code, not just the keys listed above.
        sharedPreferences.edit().clear().apply();
    }
}
