/*
 * Holds the constants shared across the app: intent actions and extra keys, the names of
 * cooperating packages, scheduling delays and intervals, notification ids, URL and topic formats,
 * and data-version thresholds. Every member is a public static final value, and the private
 * constructor stops the class from being created.
 */
package sw.programme.endecloud;

import java.text.SimpleDateFormat;

public class GeneralDefine {
    /**
     * These extra keys live in the app's own package namespace, so they do not clash with keys
     * used by other apps.
     */
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_RESPONSE_TYPE =
            "sw.programme.endecloud.RESPONSE_TYPE";
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_ACCEPTED =
            "sw.programme.endecloud.ACCEPTED";
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_DATA =
            "sw.programme.endecloud.DATA";
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA =
            "sw.programme.endecloud.ENROLL_DATA";
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_RESULT =
            "sw.programme.endecloud.RESULT";
    public static final String INTENT_EXTRA_KEY_ENDECLOUD_ERROR =
            "sw.programme.endecloud.ERROR";
    /**
     * This is the extra key that EnrollmentActivity reads from the reader activity's result
     * intent.
     */
    public static final String INTENT_EXTRA_KEY_ENROLLMENT = "enrollment";
    /**
     * A scanned JSON payload counts as enrollment data only when it has this key at its top level.
     */
    public static final String JSON_KEY_ENROLLMENT_FOR_QRCODE = "EnDeCloudEnrollment";

    public static final String INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE =
            "sw.programme.endecloud.ENROLL_DEVICE";
    public static final String INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE =
            "sw.programme.endecloud.ENROLL_DEVICE_RESPONSE";
    public static final String INTENT_ACTION_ENDECLOUD_ENROLL_RESULT =
            "sw.programme.endecloud.ENROLL_RESULT";

    /**
     * These actions and their data key use the namespace of the agility package named further
     * down.
     */
    public static final String INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT =
            "sw.programme.agilityintelligence.ENDECLOUD_UNENROLLED_EVENT";
    public static final String INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION =
            "sw.programme.agilityintelligence.ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION";
    public static final String INTENT_ACTION_AGILITY_SETTINGS_DELIVERY =
            "sw.programme.agilityintelligence.SETTINGS_DELIVERY";
    public static final String INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION =
            "sw.programme.agilityintelligence.SETTINGS_DELIVERY_CONFIRMATION";
    public static final String INTENT_EXTRA_KEY_AGILITY_DATA =
            "sw.programme.agilityintelligence.DATA";
    public static final String INTENT_ACTION_DISABLE_ACCESSIBILITY =
            "sw.programme.endecloud.DISABLE_ACCESSIBILITY";

    /**
     * The component is written as package, a slash, then the class. The delimiter separates
     * entries in the colon-joined list of enabled accessibility services held in the system
     * settings.
     */
    public static final String ACCESSIBILITY_ENABLE_SERVICE_CLASS =
            "sw.programme.endecloud/sw.programme.endecloud.CLRCAccessibilityService";
    public static final String ACCESSIBILITY_SETTINGS_VALUE_DELIMITER = ":";

    public static final String INTENT_ACTION_ASSISTANT_SERVICE_SHOWDIALOG =
            "sw.programme.assistantservice.action.message.DIALOG";
    public static final String INTENT_ACTION_ASSISTANT_SERVICE_RINGTONE =
            "sw.programme.assistantservice.action.ringtone.START";
    public static final String INTENT_PACKAGE_NAME_ASSISTANCE =
            "sw.programme.assistantservice";

    /**
     * These are the action names for status and progress broadcasts exchanged with the ADC client
     * package.
     */
    public static final String INTENT_ACTION_ADC_RESPONSE_FEATURE =
            "sw.programme.adcclient.ResponseFeature";
    public static final String INTENT_ACTION_ADC_DEPLOY_STATUS =
            "sw.programme.adcclient.DeployStatus";
    public static final String INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT =
            "sw.programme.adcclient.DeployReport";
    public static final String INTENT_ACTION_ADC_DOWNLOAD_PROGRESS =
            "sw.programme.adcclient.DLProgressBar";
    public static final String INTENT_ACTION_ADC_FINISH =
            "sw.programme.adcclient.ADCClient_FINISH";
    public static final String INTENT_ACTION_ADB_OVER_WIFI_ENABLE =
            "com.cipherlab.adboverwifi.enable";
    public static final String INTENT_ACTION_ADB_OVER_WIFI_RESPONSE =
            "com.cipherlab.adboverwifi.response";
    public static final String INTENT_EXTRA_KEY_ADB_OVER_WIFI_ENABLE =
            "Enable";
    /**
     * These are the deploy state strings, compared as exact text.
     */
    public static final String ADC_DEPLOY_STATE_SUCCESS = "SUCCESS";
    public static final String ADC_DEPLOY_STATE_FAIL = "FAIL";

    /**
     * The value 1 equals Activity.RESULT_FIRST_USER. It is distinct from RESULT_OK, which is -1,
     * so a reader activity that returned RESULT_OK would be ignored by EnrollmentActivity.
     */
    public static final int QRCODE_READER_RESULT_CODE = 1;
    /**
     * EnrollmentActivity compares this with the Decoder_CodeType extra of each reader broadcast.
     */
    public static final int READER_QRCODE_CODE_TYPE = 0x6F;

    public static final String USER_SERVER_RESPONSE_SUBSCRIPTION_PATH = "/user/queue/server/response";

    public static final String URL_ENCODE_CHARSET = "UTF-8";

    public static final String ANDROID_OS_NAME = "Android";

    public static final String PACKAGE_NAME_ADC_CLIENT = "sw.application.adcclient";
    public static final String PACKAGE_NAME_AGILITY_INTELLIGENCE = "sw.programme.agilityintelligence";
    public static final String AGILITY_INTELLIGENCE_PACKAGE_NAME = "sw.programme.agilityintelligence";
    public static final String AGILITY_INTELLIGENCE_SERVICE_CLASS_NAME = AGILITY_INTELLIGENCE_PACKAGE_NAME + ".DataAnalysisService";
    public static final int AGILITY_SETTINGS_VALUE_NO = 0;
    public static final int AGILITY_SETTINGS_VALUE_YES = 1;

    /**
     * The four notification ids, 1001 to 1004, are distinct so that each notification can be
     * posted or updated without replacing another.
     */
    public static final String NOTIFICATION_CHANNEL_ID =
            "sw.programme.endecloud.notification.channel_id";
    public static final String NOTIFICATION_CHANNEL_NAME = "EnDeCloud Notification";
    public static final String NOTIFICATION_CHANNEL_DESC = "Notification for current state";
    public static final int NOTIFICATION_ID = 1001;
    public static final int NOTIFICATION_ID_MESSAGE = 1002;
    public static final int NOTIFICATION_ID_ENROLLMENT = 1003;
    public static final int NOTIFICATION_ID_RC = 1004;

    /**
     * All timing values are in milliseconds. Profile checking starts after 10 s and then repeats
     * every 60000 ms, which is one minute.
     */
    public static final int PROFILE_CHECKING_INITIAL_DELAY_MILLIS = 10000;
    public static final int PROFILE_CHECKING_INTERVAL_MILLIS = 1000 * 60;

    public static final int PROFILE_JOBS_EXECUTE_INTERVAL_MILLIS = 1000 * 10;

    /**
     * Connection checks start after 20 s and repeat every 20 s.
     */
    public static final int CHECK_CONNECTION_INITIAL_DELAY_MILLIS = 1000 * 20;
    public static final int CHECK_CONNECTION_INTERVAL_MILLIS = 1000 * 20;

    /**
     * An initial delay of 0 sends the first device status at once, and later ones follow every 10
     * s.
     */
    public static final int DEVICE_STATUS_SENDING_INITIAL_DELAY_MILLIS = 0;
    public static final int DEVICE_STATUS_SENDING_INTERVAL_MILLIS = 1000 * 10;

    /**
     * The first deploy-record check runs after 60 s, and later ones run every 120 s.
     */
    public static final int DEPLOY_RECORD_CHECKING_INITIAL_DELAY_MILLIS = 1000 * 60;
    public static final int DEPLOY_RECORD_CHECKING_INTERVAL_MILLIS = 1000 * 120;

    /**
     * With a 30 s timeout and a 2 s interval, about 15 readiness checks fit before the timeout.
     */
    public static final int CHECK_RC_START_TIMEOUT = 1000 * 30;
    public static final int CHECKING_RC_READY_INTERVAL_MILLIS = 1000 * 2;

    /**
     * This is the pause in onEnrolled between the success callback and closing the enrollment
     * screen.
     */
    public static final int DEVICE_ENROLLED_DELAY_MILLIS = 1500;
    /**
     * The value 1000 is the standard WebSocket status code for a normal closure. The connection
     * timeout is 10000 ms.
     */
    public static final int WEBSOCKET_CLOSE_STATUS_CODE_NORMAL = 1000;
    public static final int WEBSOCKET_CONNECTION_TIMEOUT_MILLIS = 10 * 1000;

    /**
     * The pattern gives year, month and day separated by slashes, followed by the time on a
     * 24-hour clock.
     */
    public static final SimpleDateFormat GENERAL_DATE_FORMAT = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");

    /**
     * 1000 × 60 × 30 is 1800000 ms, which is 30 minutes and fits easily in an int.
     */
    public static final int DEPLOYING_MAX_DIFF_MILLIS = (1000 * 60 * 30);
    public static final int DEPLOYMENT_UPDATE_MAX_DIFF_MILLIS = (1000 * 60);
    public static final int DEPLOY_STATUS_QUERY_MAX_DIFF_MILLIS = (1000 * 10);
    /**
     * These are long fields, but the product is worked out in int arithmetic first. That is
     * harmless here, since 60000 fits either way.
     */
    public static final long LAST_REMOTE_CONTROL_REPORT_MAX_DIFF_MILLIS = (1000 * 60);
    public static final long LAST_GETTING_DEVICE_NAME_MAX_DIFF_MILLIS = (1000 * 60);
    public static final long LAST_SERVER_RESPONSE_MAX_DIFF_MILLIS = (1000 * 60);
    /**
     * Agility data processing starts after 10 s and then repeats every 30 s.
     */
    public static final int AGILITY_DATA_PROCESSING_INITIAL_DELAY_MILLIS =  (1000 * 10);
    public static final int AGILITY_DATA_PROCESSING_INTERVAL_MILLIS =  (1000 * 30);

    public static final String REQUEST_URL_FORMAT = "http://%s:%d%s";

    public static final String FILE_SERVICE_STATUS_URI = "/file/service/status";
    public static final String FILE_SERVER_HEALTH_STATUS_URI = "/health/status";

    /**
     * The %d placeholder takes an integer, so only a numeric profile id can be formatted in.
     */
    public static final String TOPIC_PROFILE_FORMAT = "/topic/profile/%d";

    /**
     * These are data-version thresholds, one for each named feature, rising from 2 to 4.
     */
    public static final int MIN_DATA_VERSION_FOR_V2_UPDATE_DEVICE_STATUS = 2;
    public static final int MIN_DATA_VERSION_FOR_FILE_SERVICE_WATER_LEVEL = 3;
    public static final int MIN_DATA_VERSION_FOR_V2_GET_PROFILE_INFO = 4;

    /**
     * A private constructor, so no instance of this constants holder can be made.
     */
    private GeneralDefine() {
    }
}
