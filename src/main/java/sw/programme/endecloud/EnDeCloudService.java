/*
 * Runs as a foreground Android service that keeps a device enrolled with a management server and
 * talks to it through STOMP frames over an OkHttp WebSocket, while sending commands by broadcast
 * to an ADC client package and to companion apps. Enrollment posts an enroll code, fetches a
 * bearer token over HTTP, stores the token encrypted and calls connect(). The socket listener then
 * sends CONNECT, and the CONNECTED frame subscribes to server topics and starts the periodic
 * status, profile, deploy-record and agility jobs. Server messages come back through
 * SubscriptionManager listeners into the listener methods here, and ADC results arrive through
 * registered receivers that are matched by finish id. The flags enrolled, connected, connecting,
 * deploying and deployChecking are shared by socket callbacks, receivers and scheduled threads,
 * and state that must survive a restart is kept through PrefsUtil.
 */
package sw.programme.endecloud;

import static sw.programme.endecloud.GeneralDefine.ADC_DEPLOY_STATE_FAIL;
import static sw.programme.endecloud.GeneralDefine.ADC_DEPLOY_STATE_SUCCESS;
import static sw.programme.endecloud.GeneralDefine.AGILITY_DATA_PROCESSING_INITIAL_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.AGILITY_DATA_PROCESSING_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.ANDROID_OS_NAME;
import static sw.programme.endecloud.GeneralDefine.CHECK_CONNECTION_INITIAL_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.CHECK_CONNECTION_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEPLOYING_MAX_DIFF_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEPLOYMENT_UPDATE_MAX_DIFF_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEPLOY_RECORD_CHECKING_INITIAL_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEPLOY_RECORD_CHECKING_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEPLOY_STATUS_QUERY_MAX_DIFF_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEVICE_ENROLLED_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEVICE_STATUS_SENDING_INITIAL_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.DEVICE_STATUS_SENDING_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DOWNLOAD_PROGRESS;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_FINISH;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_RESPONSE_FEATURE;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_RINGTONE;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_SHOWDIALOG;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_RESULT;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_AGILITY_DATA;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ACCEPTED;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ERROR;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESULT;
import static sw.programme.endecloud.GeneralDefine.INTENT_PACKAGE_NAME_ASSISTANCE;
import static sw.programme.endecloud.GeneralDefine.LAST_GETTING_DEVICE_NAME_MAX_DIFF_MILLIS;
import static sw.programme.endecloud.GeneralDefine.LAST_SERVER_RESPONSE_MAX_DIFF_MILLIS;
import static sw.programme.endecloud.GeneralDefine.MIN_DATA_VERSION_FOR_V2_GET_PROFILE_INFO;
import static sw.programme.endecloud.GeneralDefine.MIN_DATA_VERSION_FOR_V2_UPDATE_DEVICE_STATUS;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_CHANNEL_DESC;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_CHANNEL_ID;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_CHANNEL_NAME;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_ID;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_ID_ENROLLMENT;
import static sw.programme.endecloud.GeneralDefine.NOTIFICATION_ID_MESSAGE;
import static sw.programme.endecloud.GeneralDefine.PACKAGE_NAME_ADC_CLIENT;
import static sw.programme.endecloud.GeneralDefine.PACKAGE_NAME_AGILITY_INTELLIGENCE;
import static sw.programme.endecloud.GeneralDefine.PROFILE_CHECKING_INITIAL_DELAY_MILLIS;
import static sw.programme.endecloud.GeneralDefine.PROFILE_CHECKING_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.PROFILE_JOBS_EXECUTE_INTERVAL_MILLIS;
import static sw.programme.endecloud.GeneralDefine.REQUEST_URL_FORMAT;
import static sw.programme.endecloud.GeneralDefine.TOPIC_PROFILE_FORMAT;
import static sw.programme.endecloud.GeneralDefine.USER_SERVER_RESPONSE_SUBSCRIPTION_PATH;
import static sw.programme.endecloud.GeneralDefine.WEBSOCKET_CLOSE_STATUS_CODE_NORMAL;
import static sw.programme.endecloud.GeneralDefine.WEBSOCKET_CONNECTION_TIMEOUT_MILLIS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

import sw.programme.endecloud.listener.ADCEventListener;
import sw.programme.endecloud.listener.AgentEnrollEventListener;
import sw.programme.endecloud.listener.AgilityProcessingEventListener;
import sw.programme.endecloud.listener.CustomNetworkCallback;
import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.listener.IntentEnrollEventListener;
import sw.programme.endecloud.listener.NetworkEventListener;
import sw.programme.endecloud.listener.RemoteControlEventListener;
import sw.programme.endecloud.listener.ServerCommandListener;
import sw.programme.endecloud.listener.ServiceEventListener;
import sw.programme.endecloud.listener.SubscriptionListener;
import sw.programme.endecloud.listener.TopicProfileSubscriptionListener;
import sw.programme.endecloud.listener.UserServerResponseSubscriptionListener;
import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.manager.SubscriptionManager;
import sw.programme.endecloud.model.ADCWiFiConfiguration;
import sw.programme.endecloud.model.AgilityData;
import sw.programme.endecloud.model.DeployRecordInfo;
import sw.programme.endecloud.model.DeploymentUpdate;
import sw.programme.endecloud.model.DeviceCheck;
import sw.programme.endecloud.model.DeviceGeneralInfo;
import sw.programme.endecloud.model.DeviceSettingsData;
import sw.programme.endecloud.model.EnrollInfo;
import sw.programme.endecloud.model.EnrollResponseResult;
import sw.programme.endecloud.model.EnrollResult;
import sw.programme.endecloud.model.Enrollment;
import sw.programme.endecloud.model.FeatureCheck;
import sw.programme.endecloud.model.NotificationStatus;
import sw.programme.endecloud.model.ProfileAppInfo;
import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.model.RCInfo;
import sw.programme.endecloud.model.RemoteControlReportData;
import sw.programme.endecloud.model.ResponseResult;
import sw.programme.endecloud.model.ServerResponse;
import sw.programme.endecloud.model.ShowMessageData;
import sw.programme.endecloud.model.TokenResponseResult;
import sw.programme.endecloud.model.WiFiProvisioning;
import sw.programme.endecloud.receiver.ADCDeploymentFinishedReceiver;
import sw.programme.endecloud.receiver.ADCQueryFeatureReceiver;
import sw.programme.endecloud.receiver.AgilityIntelligenceReceiver;
import sw.programme.endecloud.receiver.DeploymentDownloadReceiver;
import sw.programme.endecloud.receiver.DeploymentProgressReceiver;
import sw.programme.endecloud.receiver.DeploymentStatusReportReceiver;
import sw.programme.endecloud.receiver.DeviceEnrollmentReceiver;
import sw.programme.endecloud.task.AgilityDataProcessingTask;
import sw.programme.endecloud.task.ProfileCheckingTask;
import sw.programme.endecloud.type.ADCCommand;
import sw.programme.endecloud.type.ADCDeployStatus;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.type.DeviceEnrollmentResult;
import sw.programme.endecloud.type.EnrollException;
import sw.programme.endecloud.type.EnrollmentMethod;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.type.RemoteControlStatus;
import sw.programme.endecloud.type.ServerCommand;
import sw.programme.endecloud.type.StompCommand;
import sw.programme.endecloud.type.StompFrame;
import sw.programme.endecloud.type.WiFiSecurityType;
import sw.programme.endecloud.util.AppUtil;
import sw.programme.endecloud.util.DeviceUtil;
import sw.programme.endecloud.util.EnrollmentUtil;
import sw.programme.endecloud.util.NetworkUtil;
import sw.programme.endecloud.util.PrefsUtil;
import sw.programme.endecloud.util.RandomUtil;

/**
 * Implements seven listener interfaces itself, so the receivers, tasks and subscription listeners
 * built in onCreate and doJobsForEnrolledDevice are handed this instance and call straight back
 * into its methods. Events going outward are passed on to the three registered listener lists.
 */
public class EnDeCloudService extends Service implements
        ServerCommandListener, NetworkEventListener, DeployEventListener, RemoteControlEventListener,
        IntentEnrollEventListener, AgilityProcessingEventListener, ADCEventListener {
    private static final String TAG = "EnDeCloudService";
    /**
     * Filled in by connect() with the host string and integer port stored at enrollment; only the
     * host and port change from one server to another.
     */
    private static final String WS_URL_FORMAT = "ws://%s:%d/cipherlab-endecloud/websocket";

    /**
     * Returned to every client by onBind; EnDeCloudBinder.getService gives a bound component this
     * running instance, so it can register listeners or call enroll and connect directly.
     */
    private final IBinder binder = new EnDeCloudBinder();
    /**
     * Used for the notification channel and for the message and enrollment-failure notifications;
     * the ongoing status notification is reposted through NotificationManagerCompat instead.
     */
    private NotificationManager notificationManager;

    /**
     * Read once in onCreate; it goes into most outgoing payloads and must equal the serial number
     * carried by each DeviceCheck and FeatureCheck before a server command is obeyed.
     */
    private String serialNumber;

    private PowerManager powerManager;
    /**
     * Held from screen-off until user-present by ScreenReceiver, and released in onDestroy if
     * still held; null means no lock is held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * One client shared by the enroll request, the token request, the WebSocket and
     * ProfileCheckingTask, so WEBSOCKET_CONNECTION_TIMEOUT_MILLIS is the connect timeout for all
     * of them.
     */
    private OkHttpClient httpClient;

    /**
     * One listener serves every socket that connect() opens; its callbacks compare their socket
     * argument with ws to ignore events from a socket that has already been replaced.
     */
    private WSEventListener wsEventListener;
    /**
     * Current socket, or null when there is none; set by connect() right after newWebSocket
     * returns and cleared by closeWebsocket and onNetworkLost. The senders below return early
     * while it is null, which is how outgoing frames are dropped while offline.
     */
    private WebSocket ws;

    /**
     * The first four executors below run the per-connection jobs whose futures are stored further
     * down; the connection and settings checks are scheduled once in onCreate and run for the
     * whole life of the service. Each executor has one thread, so a slow run delays only the next
     * run of its own job.
     */
    private final ScheduledExecutorService sendDeviceStatusExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService checkProfileExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService checkConnectionRelatedExecutorService =
            Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService checkDeployRecordExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService processAgilityDataExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService checkDeviceSettingsExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handles for the per-connection jobs started in doJobsForEnrolledDevice;
     * cancelScheduledFutures cancels and clears them so that a new connection can schedule fresh
     * copies without two copies running.
     */
    private ScheduledFuture<?> sendStatusScheduledFuture;
    private ScheduledFuture<?> checkProfileScheduledFuture;
    private ScheduledFuture<?> checkDeployRecordScheduledFuture;
    private ScheduledFuture<?> processAgilityDataScheduledFuture;

    /**
     * Watches for networks with internet over Wi-Fi or cellular and reads the active network's
     * addresses for the status report; the callback is kept so onDestroy can unregister it.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private DeviceEnrollmentReceiver deviceEnrollmentReceiver;
    /**
     * Registered in onCreate after the device check and unregistered in onDestroy only when
     * non-null, because onCreate can return before registering anything.
     */
    private ScreenReceiver screenReceiver;

    /**
     * Random 16-digit id set by disconnect(); a RECEIPT frame carrying this id, after a DISCONNECT
     * was sent, is what closes the socket.
     */
    private String receiptId;
    /**
     * Set by setOnConnected when the server's CONNECTED frame arrives and cleared by
     * closeWebsocket and setOnDisconnected; it is not set merely because the socket opened.
     */
    private boolean connected;
    /**
     * Loaded from preferences in onCreate, set true by enrollDevice once the token is stored, and
     * cleared by resetEnrollmentVariables on unenrollment.
     */
    private boolean enrolled;
    /**
     * Blocks a second enroll() until the first ends; cleared by setOnEnrollFailed, setOnEnrolled,
     * the CONNECTED handler and resetEnrollmentVariables.
     */
    private boolean enrollingStarted;
    /**
     * Chooses how enrollment progress is reported: AGENT calls agentEnrollEventListeners, INTENT
     * sends result broadcasts and a failure notification; it goes back to UNKNOWN when enrollment
     * ends either way.
     */
    private EnrollmentMethod enrollmentMethod = EnrollmentMethod.UNKNOWN;
    /**
     * Keeps connect() from starting a second socket while one is being set up; cleared on
     * CONNECTED, on closing, on failure, on network loss and when connect() itself throws.
     */
    private boolean connecting;
    /**
     * Set once a DISCONNECT frame has been sent and reset in onOpen, so a RECEIPT frame closes the
     * socket only after this service asked to disconnect.
     */
    private boolean disconnectStompSent;
    /**
     * Refreshed on CONNECTED and on every server response; checkConnectionRelated reconnects when
     * it is too old. Reset to 0 on unenrollment, so after a later enrollment the first check finds
     * it stale.
     */
    private long lastServerResponseTimeMillis;
    /**
     * The enrolled and connected pair last shown in the status notification; updateNotification
     * compares against it to skip reposting an unchanged notification.
     */
    private NotificationStatus lastNotificationStatus;

    /**
     * Process-wide singleton that maps STOMP destinations to listeners; onMessage looks up the
     * listener by a frame's destination header, and onProfileChanged moves one listener to a new
     * topic.
     */
    private final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
    /**
     * Cached pool for fire-and-forget work such as status sends, profile checks and enrollment;
     * jobs may overlap one another.
     */
    private final ExecutorService multiJobsExecutorService = Executors.newCachedThreadPool();
    /**
     * Runs the blocking enroll and token HTTP calls one at a time, while the enrollment job waits
     * on the returned Future.
     */
    private final ExecutorService singleJobExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Copy-on-write lists let dispatch loops iterate over a snapshot while listeners are added or
     * removed from other threads; the dispatch loops also skip null entries.
     */
    private final List<ServiceEventListener> serviceEventListeners = new CopyOnWriteArrayList<>();
    private final List<AgentEnrollEventListener> agentEnrollEventListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkEventListener> networkEventListeners = new CopyOnWriteArrayList<>();

    /**
     * True from onDeploymentStarted until executeDeploymentFinishedJobs or an error resets it;
     * while true, profile fetches and server deploy records are ignored and
     * checkProfileAndDeployment watches for a timeout.
     */
    private boolean deploying;
    /**
     * True between onDeploymentPreparingStarted and onDeploymentStarted, so profiles and deploy
     * records received while a deployment is being prepared do not start a second check.
     */
    private boolean deployChecking;
    /**
     * Time the deployment started; checkProfileAndDeployment sends a status query to the ADC
     * client once more than DEPLOYING_MAX_DIFF_MILLIS has passed.
     */
    private long deployStartTimeMillis;
    /**
     * Time the last deploy-status query was sent; 0 means no query is outstanding, which keeps the
     * query-timeout branch in checkProfileAndDeployment inactive.
     */
    private long deployStatusQueryStartTimeMillis;
    /**
     * Throttles getProfileInfo to once per PROFILE_CHECKING_INTERVAL_MILLIS; reset to 0 by
     * resetDeploymentVariables, so the next check after a deployment fetches the profile at once.
     */
    private long lastProfileCheckingTimeMillis;
    /**
     * Profile being deployed; its ids, version, app list and blacklist are written to preferences
     * by executeDeploymentFinishedJobs, and null means no deployment status can be reported.
     */
    private ProfileInfo deployingProfileInfo;
    /**
     * SUCCESS or FAIL as reported by onDeploymentCompleted; a FAIL is not final until the ADC
     * status query answers or times out.
     */
    private DeploymentStatus currentDeploymentStatus;
    /**
     * Each ADC receiver is built with this service as its listener and filters one ADC action;
     * deployment progress, finish and status reports reach this class through them.
     */
    private ADCDeploymentFinishedReceiver adcDeploymentFinishedReceiver;
    private DeploymentProgressReceiver deploymentProgressReceiver;
    private DeploymentDownloadReceiver deploymentDownloadReceiver;
    private DeploymentStatusReportReceiver deploymentStatusReportReceiver;
    /**
     * Outcome of the last finished deployment, persisted across restarts; UNKNOWN turns off
     * deploy-record polling and syncing, since there is nothing to compare with the server's
     * record.
     */
    private DeploymentStatus finishedDeploymentStatus;

    /**
     * Set from the ADC client's reply to the feature query and passed to each ProfileCheckingTask;
     * it also stops the single retry of the feature query from onCreate.
     */
    private boolean deployFromOneActionSupported;
    /**
     * Receives the ADC client's feature reply, which ends up in onFeatureResponseReceived.
     */
    private ADCQueryFeatureReceiver adcQueryFeatureReceiver;

    /**
     * Device name last confirmed by the ADC client, persisted in preferences; it changes only
     * after a set-name or get-name command reports success.
     */
    private String deviceAlias;

    /**
     * Keyed by ADCCommand id; each inner map holds the pending finish id under MAP_KEY_FINISH_ID,
     * or "" when nothing is pending, plus extra data such as the requested alias. Only commands
     * marked by isFinishIdMapInit get an entry.
     */
    private final Map<Integer, Map<String, String>> adcCommandDataMap = new HashMap<>();
    /**
     * Last deployment status sent, persisted until the server acknowledges its updateId through
     * onDeploymentUpdated; onProfileReceived resends it when it stays unacknowledged too long.
     */
    private DeploymentUpdate lastDeploymentUpdate;

    /**
     * Parsed enrollment data kept so that setOnWifiProvisioningFinished can go on to enrollDevice
     * with the same host, port and code once Wi-Fi provisioning ends.
     */
    private Enrollment enrollment;

    /**
     * Time carried by the latest validated remote-control report; onRemoteControlDisabled sets it
     * back to 0.
     */
    private long lastRemoteControlReportTimeMillis;

    /**
     * Time the last get-name command was sent; checkDeviceSettings sends another only when this is
     * older than LAST_GETTING_DEVICE_NAME_MAX_DIFF_MILLIS.
     */
    private long lastGettingDeviceNameTimeMillis;

    private PackageManager packageManager;

    /**
     * Handles the agility request and confirmation actions registered in onCreate.
     */
    private AgilityIntelligenceReceiver agilityIntelligenceReceiver;

    /**
     * Set when the unenrolled event is confirmed, and read by the retry job in
     * sendUnenrolledEventToAgility to stop sending.
     */
    private boolean agilityEnDeCloudUnenrolledEventConfirmed;
    /**
     * Number of runs of the unenrolled-event retry job; the job shuts itself down once it exceeds
     * 10.
     */
    private int agilityEnDeCloudUnenrolledEventConfirmedCheckCount;

    /**
     * Holds only the finish id of the latest QUERY_FEATURE broadcast, kept apart from
     * adcCommandDataMap; it is not cleared on a match, so a repeated reply with the same id is
     * applied again.
     */
    private final Map<Integer, String> adcFinishIdMap = new HashMap<>();

    public class EnDeCloudBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service instance from the
         * binder.
         */
        EnDeCloudService getService() {
            return EnDeCloudService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs in a fixed order: receivers and the network callback, then restored state, then the two
     * life-long checks, the foreground notification and, when enrolled and online, the first
     * connect(). The ADC command map and the feature query come after connect() has started the
     * socket.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // On a device that fails the DeviceUtil check the service stops itself before registering
        // anything, and the null checks in onDestroy then skip the unregistering.
        if (!DeviceUtil.isCipherLabDevice()) {
            stopSelf();
            return;
        }

        serialNumber = DeviceUtil.getSerialNumber(this);

        // The connect timeout set here also bounds the WebSocket handshake started by connect().
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(WEBSOCKET_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();

        wsEventListener = new WSEventListener();

        // Each receiver is registered for one ADC action and calls back into the matching
        // deployment method of this service.
        adcDeploymentFinishedReceiver = new ADCDeploymentFinishedReceiver(this);
        registerReceiver(adcDeploymentFinishedReceiver, new IntentFilter(INTENT_ACTION_ADC_FINISH));
        deploymentProgressReceiver = new DeploymentProgressReceiver(this);
        registerReceiver(deploymentProgressReceiver, new IntentFilter(INTENT_ACTION_ADC_DEPLOY_STATUS));
        deploymentDownloadReceiver = new DeploymentDownloadReceiver(this);
        registerReceiver(deploymentDownloadReceiver, new IntentFilter(INTENT_ACTION_ADC_DOWNLOAD_PROGRESS));
        deploymentStatusReportReceiver = new DeploymentStatusReportReceiver(this);
        registerReceiver(deploymentStatusReportReceiver, new IntentFilter(INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT));
        adcQueryFeatureReceiver = new ADCQueryFeatureReceiver(this);
        registerReceiver(adcQueryFeatureReceiver, new IntentFilter(INTENT_ACTION_ADC_RESPONSE_FEATURE));

        deviceEnrollmentReceiver = new DeviceEnrollmentReceiver(this);
        registerReceiver(deviceEnrollmentReceiver, new IntentFilter(INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE));

        // The agility receiver also gets the serial number; its filter combines one literal
        // request action with two confirmation action constants.
        agilityIntelligenceReceiver = new AgilityIntelligenceReceiver(serialNumber, this);
        IntentFilter agilityIntentFilter = new IntentFilter();
        agilityIntentFilter.addAction("sw.programme.endecloud.CAI_ON_PREMISES_REQUEST_DATA");
        agilityIntentFilter.addAction(INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION);
        agilityIntentFilter.addAction(INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION);
        registerReceiver(agilityIntelligenceReceiver, agilityIntentFilter);

        // ACTION_SCREEN_ON is in the filter, but ScreenReceiver.onReceive acts only on screen-off
        // and user-present.
        screenReceiver = new ScreenReceiver();
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenIntentFilter);

        notificationManager = getSystemService(NotificationManager.class);

        packageManager = getPackageManager();
        connectivityManager = getSystemService(ConnectivityManager.class);
        // CustomNetworkCallback is given this service twice, so network changes come back to
        // onNetworkAvailable and onNetworkLost; the request asks for the internet capability over
        // Wi-Fi or cellular transport.
        networkCallback = new CustomNetworkCallback(this, this);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // enrolled is restored from preferences while the deploy flags start cleared: a deployment
        // that was running before a restart is not resumed, and clearing the stored finish id
        // means a late ADC finish broadcast for it no longer matches in onDeploymentFinished.
        enrolled = PrefsUtil.isDeviceEnrolled(this);
        deploying = false;
        deployStartTimeMillis = 0;
        PrefsUtil.setProfileDeployingFinishId(this, "");
        // Restores the last unacknowledged deployment update so that onProfileReceived can resend
        // it; it is kept when it matches the stored profile and revision, or when no positive
        // profile and revision are stored yet.
        String lastDeploymentUpdateData = PrefsUtil.getLastDeploymentUpdate(this);
        if (lastDeploymentUpdateData != null && !lastDeploymentUpdateData.isEmpty()) {
            try {
                lastDeploymentUpdate = new Gson().fromJson(lastDeploymentUpdateData, DeploymentUpdate.class);
                if (lastDeploymentUpdate != null) {
                    int localProfileId = PrefsUtil.getProfileId(this);
                    int localProfileRevisionId = PrefsUtil.getProfileRevisionId(this);
                    // Drop a stored update that belongs to a different profile revision
                    if (localProfileId > 0 && localProfileRevisionId > 0) {
                        if (lastDeploymentUpdate.getProfileId() != localProfileId ||
                                lastDeploymentUpdate.getProfileRevisionId() != localProfileRevisionId) {
                            lastDeploymentUpdate = null;
                            PrefsUtil.setLastDeploymentUpdate(this, "");
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Malformed stored JSON is swallowed above and leaves the field null; this fallback gives
        // later code a non-null empty update, so its getters can be called without null checks.
        if (lastDeploymentUpdate == null) lastDeploymentUpdate = new DeploymentUpdate();
        // Restores the outcome of the last finished deployment, which getLatestDeployRecord and
        // onDeployRecordReceived compare with the server's record.
        finishedDeploymentStatus = PrefsUtil.getFinishedDeploymentStatus(this);

        // Runs checkConnectionRelated for the whole life of the service; it does nothing while
        // unenrolled and otherwise reconnects when the server has been silent longer than
        // LAST_SERVER_RESPONSE_MAX_DIFF_MILLIS.
        checkConnectionRelatedExecutorService.scheduleWithFixedDelay(
                this::checkConnectionRelated, CHECK_CONNECTION_INITIAL_DELAY_MILLIS, CHECK_CONNECTION_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);

        // Polls device settings every 10 seconds after a first delay of 10 seconds;
        // checkDeviceSettings itself limits how often the name query is sent.
        checkDeviceSettingsExecutorService.scheduleWithFixedDelay(
                this::checkDeviceSettings, 10000, 10000, TimeUnit.MILLISECONDS);

        int notificationId;
        int notificationIcon;
        // Notification channels exist from Android O onward; on older releases NotificationCompat
        // ignores the channel id given to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_DESC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // connected is still false here because nothing has connected yet, so an enrolled device
        // starts with the offline text and icon, and updateNotification switches it once CONNECTED
        // arrives.
        if (enrolled) {
            if (connected) {
                notificationId = R.string.device_is_online;
                notificationIcon = R.drawable.ic_notify;
            } else {
                notificationId = R.string.device_is_offline;
                notificationIcon = R.drawable.ic_notify_offline;
            }
        } else {
            notificationId = R.string.device_is_not_enrolled;
            notificationIcon = R.drawable.ic_notify_offline;
        }
        // Makes the service a foreground service with the status notification under
        // NOTIFICATION_ID, the same id that updateNotification reposts later.
        startForeground(NOTIFICATION_ID, createNotification(notificationIcon, notificationId));
        // Records the state just shown, so updateNotification reposts nothing until enrolled or
        // connected differs from it.
        lastNotificationStatus = new NotificationStatus(enrolled, connected);

        // The first connection is tried only when enrolled with a network available; otherwise
        // onNetworkAvailable or the periodic connection check starts it later.
        if (enrolled && NetworkUtil.isNetworkAvailable(this)) {
            connect();
        }

        // Creates an empty finish-id slot for each ADC command that asks for one; the senders and
        // onDeploymentFinished look commands up here, so a command without a slot is neither sent
        // nor matched.
        for (ADCCommand adcCommand : ADCCommand.values()) {
            if (adcCommand.isFinishIdMapInit()) {
                Map<String, String> finishIdDataMap = new HashMap<>();
                finishIdDataMap.put(ADCCommand.MAP_KEY_FINISH_ID, "");
                adcCommandDataMap.put(adcCommand.getId(), finishIdDataMap);
            }
        }
        deviceAlias = PrefsUtil.getDeviceAlias(this);
        // Asks the ADC client which features it has; a Timer fires once after 10 seconds and
        // repeats the query on the cached pool only if no matching reply has set
        // deployFromOneActionSupported. The repeat stores a new finish id, so a late reply to the
        // first query is then ignored.
        sendADCQueryFeatureIntent();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                multiJobsExecutorService.execute(() -> {
                    if (!deployFromOneActionSupported) {
                        sendADCQueryFeatureIntent();
                    }
                });
            }
        }, 10000);
    }

    /**
     * Cancels the per-connection futures, shuts down every executor with interrupts, unregisters
     * receivers and the network callback, drops STOMP subscriptions, closes the socket and
     * releases a held wake lock. shutdownNow interrupts running jobs, so an enrollment or status
     * send in flight may stop partway.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelScheduledFutures();
        if (sendDeviceStatusExecutorService != null) sendDeviceStatusExecutorService.shutdownNow();
        if (checkProfileExecutorService != null) checkProfileExecutorService.shutdownNow();
        if (checkConnectionRelatedExecutorService != null) checkConnectionRelatedExecutorService.shutdownNow();
        if (checkDeployRecordExecutorService != null) checkDeployRecordExecutorService.shutdownNow();
        if (processAgilityDataExecutorService != null) processAgilityDataExecutorService.shutdownNow();
        if (checkDeviceSettingsExecutorService != null) checkDeviceSettingsExecutorService.shutdownNow();
        if (multiJobsExecutorService != null) multiJobsExecutorService.shutdownNow();
        if (singleJobExecutorService != null) singleJobExecutorService.shutdownNow();

        if (adcDeploymentFinishedReceiver != null) unregisterReceiver(adcDeploymentFinishedReceiver);
        if (deploymentProgressReceiver != null) unregisterReceiver(deploymentProgressReceiver);
        if (deploymentDownloadReceiver != null) unregisterReceiver(deploymentDownloadReceiver);
        if (deploymentStatusReportReceiver != null) unregisterReceiver(deploymentStatusReportReceiver);
        if (adcQueryFeatureReceiver != null) unregisterReceiver(adcQueryFeatureReceiver);
        if (deviceEnrollmentReceiver != null) unregisterReceiver(deviceEnrollmentReceiver);
        if (agilityIntelligenceReceiver != null) unregisterReceiver(agilityIntelligenceReceiver);
        if (screenReceiver != null) unregisterReceiver(screenReceiver);

        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        subscriptionManager.destroy();
        closeWebsocket();

        if (wakeLock != null) wakeLock.release();
    }

    @Override
    public void onFeatureResponseReceived(Intent intent) {
        // A reply counts only if its Finish_ID equals the id stored by the latest
        // sendADCQueryFeatureIntent; a missing DeployFromOneAction extra reads as false.
        if (intent == null) return;
        try {
            String finishId = intent.getStringExtra("Finish_ID");
            if (finishId == null) return;

            String originalFinishId = adcFinishIdMap.get(ADCCommand.QUERY_FEATURE.getId());
            if (originalFinishId == null) return;

            if (!finishId.equals(originalFinishId)) return;

            deployFromOneActionSupported = intent.getBooleanExtra("DeployFromOneAction", false);
            Log.i(TAG, "Deploy from one action supported: " + deployFromOneActionSupported);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceUnenrolled(DeviceCheck deviceCheck) {
        try {
            if (!isValidDeviceCheck(deviceCheck)) return;

            disconnect();
            setOnUnenrolled();
            updateNotification();
            Log.i(TAG, "Device unenrolled");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceStatusSent(DeviceGeneralInfo deviceGeneralInfo) {
        Log.d(TAG, "Send device status successfully");
        if (deviceGeneralInfo != null) {
            // The returned data version chooses between the v1 and v2 formats in sendDeviceStatus
            // and getProfileInfo, and is written only when it changed. Example: stored 1, server
            // reports 2, and if 2 is at least MIN_DATA_VERSION_FOR_V2_UPDATE_DEVICE_STATUS the
            // next status send goes to /app/v2/update/device.
            int newDataVersion = deviceGeneralInfo.getDataVersion();
            if (newDataVersion != PrefsUtil.getDataVersion(this)) {
                PrefsUtil.setDataVersion(this, newDataVersion);
                Log.d(TAG, "Set data version to " + newDataVersion);
            }

            // When the ADC client supports device names and the server's alias differs from the
            // local one, a set-name command is sent; deviceAlias itself changes only after the ADC
            // client reports success. Example: server alias "Line-2", local null, so the broadcast
            // goes out and a success makes deviceAlias "Line-2".
            if (ADCCommand.isDeviceNameSupported()) {
                if (deviceGeneralInfo.getDeviceAlias() != null && !deviceGeneralInfo.getDeviceAlias().equals(deviceAlias)) {
                    sendSettingDeviceNameBroadcast(deviceGeneralInfo.getDeviceAlias());
                }
            }
        }
    }

    @Override
    public synchronized void onProfileReceived(ProfileInfo profileInfo) {
        if (deployChecking || deploying) return;

        Log.d(TAG, "Profile info received");
        if (deployChecking || deploying) return;
        // Resends the last deployment update only when it is for this profile's id and latest
        // revision, has not been acknowledged, and is older than
        // DEPLOYMENT_UPDATE_MAX_DIFF_MILLIS. An empty update has no positive ids and skips this
        // check.
        if (lastDeploymentUpdate.getProfileId() > 0 && lastDeploymentUpdate.getProfileRevisionId() > 0) {
            if (lastDeploymentUpdate.getProfileId() == profileInfo.getId() &&
                    lastDeploymentUpdate.getProfileRevisionId() == profileInfo.getLatestRevisionId() &&
                    !lastDeploymentUpdate.isSynced()) {
                long timeDiff = System.currentTimeMillis() - lastDeploymentUpdate.getTimeMillis();
                if (timeDiff > DEPLOYMENT_UPDATE_MAX_DIFF_MILLIS) {
                    Log.i(TAG, "Syncing deployment update...");
                    sendDeploymentStatus(lastDeploymentUpdate.getProfileId(), lastDeploymentUpdate.getProfileRevisionId(),
                            lastDeploymentUpdate.getStatus(), lastDeploymentUpdate.getProgress());
                }
            }
        }

        // The task gets this service as both context and listener, so its results come back
        // through onProfileChanged and the deployment callbacks below.
        multiJobsExecutorService.execute(new ProfileCheckingTask(this, profileInfo, this, httpClient,
               deployFromOneActionSupported));
    }

    @Override
    public void onMessageReceived(ShowMessageData showMessageData) {
        try {
            // A message needs a non-empty text and a DeviceCheck that passes isValidDeviceCheck;
            // otherwise nothing is shown.
            if (showMessageData == null ||
                    showMessageData.getDeviceCheck() == null ||
                    showMessageData.getMessage() == null || showMessageData.getMessage().isEmpty()) return;

            if (!isValidDeviceCheck(showMessageData.getDeviceCheck())) return;

            Notification notification = new NotificationCompat.Builder(this,
                    NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(getString(R.string.message))
                    .setContentText(showMessageData.getMessage())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            // The message appears twice: as a high-priority notification under
            // NOTIFICATION_ID_MESSAGE, which replaces an earlier message, and as a dialog request
            // sent to the assistance package with the app name as title.
            notificationManager.notify(NOTIFICATION_ID_MESSAGE, notification);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", getString(R.string.app_name));
            jsonObject.put("text", showMessageData.getMessage());
            Intent intent = new Intent(INTENT_ACTION_ASSISTANT_SERVICE_SHOWDIALOG);
            intent.setPackage(INTENT_PACKAGE_NAME_ASSISTANCE);
            intent.putExtra("content", jsonObject.toString());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onServerResponse(ServerResponse serverResponse, JSONObject data) {
        try {
            int dataRequestId;

            lastServerResponseTimeMillis = System.currentTimeMillis();

            ServerCommand command = serverResponse.getCommand();
            int responseCode = serverResponse.getStatus();

            if (command == ServerCommand.DEVICE_STATUS) {
                // A 404 for a status report means the server no longer knows the device, so it is
                // unenrolled locally just as for a server-ordered unenrollment.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    disconnect();
                    setOnUnenrolled();
                    updateNotification();
                    Log.i(TAG, "Device unenrolled");
                }
            } else if (command == ServerCommand.AGILITY_DATA) {
                // A 400 for agility data clears the stored data whether or not the request id
                // matches; the id is compared only for logging.
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    dataRequestId = 0;
                    if (data.has("data")) {
                        try {
                            // The cast throws for a value that is not an Integer, such as a
                            // string, and the id then stays 0.
                            dataRequestId = (Integer) data.get("data");
                        } catch (Exception ignored) {
                        }
                    }
                    Log.e(TAG, "The agility data is invalid or has been processed by server (data request id: " +
                            dataRequestId + ")");
                    if (dataRequestId == PrefsUtil.getLastAgilityDataRequestId(this)) {
                        Log.i(TAG, "Agility data request id is matched.");
                    } else {
                        Log.e(TAG, "Agility data request id is not matched.");
                    }
                    Log.i(TAG, "Clear agility data");
                    PrefsUtil.setAgilityData(this, "");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onRebootingStarted(DeviceCheck deviceCheck) {
        try {
            if (!isValidDeviceCheck(deviceCheck)) return;

            Log.i(TAG, "Rebooting device...");
            disconnect();
            Intent intent = new Intent(ADCCommand.SET_REBOOT.getIntentAction());
            intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceFindingStarted(DeviceCheck deviceCheck) {
        try {
            if (!isValidDeviceCheck(deviceCheck)) return;

            Log.i(TAG, "Starting ringing...");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("duration", 0);
            jsonObject.put("interval", 1);
            jsonObject.put("volumeMax", true);
            Intent intent = new Intent(INTENT_ACTION_ASSISTANT_SERVICE_RINGTONE);
            intent.setPackage(INTENT_PACKAGE_NAME_ASSISTANCE);
            intent.putExtra("content", jsonObject.toString());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeploymentUpdated(String updateId) {
        try {
            if (!lastDeploymentUpdate.getUpdateId().equals(updateId)) return;

            // Marking it synced and clearing the persisted copy stops both onProfileReceived and a
            // restart from sending it again.
            lastDeploymentUpdate.setSynced(true);
            PrefsUtil.setLastDeploymentUpdate(this, "");
            Log.d(TAG, "Deployment updated (profile rev id: " + lastDeploymentUpdate.getProfileRevisionId() +
                    ", status: " + lastDeploymentUpdate.getStatus().name() +
                    ", progress: " + lastDeploymentUpdate.getProgress() + ")");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteControlStarted(FeatureCheck featureCheck, RCInfo rcInfo) {
        try {
            if (!isValidFeatureCheck(featureCheck)) {
                Log.d(TAG, "Invalid feature check for rc");
                return;
            }
            if (rcInfo == null ||
                    rcInfo.getToken() == null || rcInfo.getToken().isEmpty() ||
                    rcInfo.getHost() == null || rcInfo.getHost().isEmpty() ||
                    rcInfo.getPort() <= 0 ||
                    rcInfo.getUri() == null || rcInfo.getUri().isEmpty() ||
                    rcInfo.getTime() == null || rcInfo.getTime().isEmpty()) {
                Log.d(TAG, "Invalid rc info");
                return;
            }
            // A time that is missing, not numeric or not positive stops here; for example "abc"
            // throws, falls back to 0 and is rejected.
            long time;
            try {
                time = Long.parseLong(rcInfo.getTime());
            } catch (Exception ignored) {
                time = 0;
            }
            if (time <= 0) {
                Log.d(TAG, "Invalid time for rc (time: " + rcInfo.getTime() + ")");
                return;
            }
            if (!EnDeCloudAgentDataManager.validateRCToken(this, rcInfo.getToken(), time)) {
                Log.d(TAG, "Invalid token for rc");
                return;
            }

            Log.i(TAG, "Initializing remote control...");
            // The whole RCInfo is handed to CLRCService as JSON in the rcInfo extra; startService
            // on a running service delivers the new intent to it.
            Intent intent = new Intent(this, CLRCService.class);
            intent.putExtra("rcInfo", new Gson().toJson(rcInfo));
            startService(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteControlStopped(DeviceCheck deviceCheck) {
        try {
            if (!isValidDeviceCheck(deviceCheck)) return;

            stopService(new Intent(this, CLRCService.class));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteControlReportReceived(RemoteControlReportData remoteControlReportData) {
        if (remoteControlReportData == null) return;

        try {
            if (!isValidDeviceCheck(remoteControlReportData.getDeviceCheck())) return;

            Log.d(TAG, "Remote control report received");
            // Stores the time given in the report, not the local receive time.
            lastRemoteControlReportTimeMillis = remoteControlReportData.getTime();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeployRecordReceived(DeployRecordInfo deployRecordInfo) {
        try {
            if (deployChecking || deploying) return;
            if (finishedDeploymentStatus == DeploymentStatus.UNKNOWN) return;
            DeploymentStatus deploymentStatus = DeploymentStatus.valueOf(deployRecordInfo.getStatus());
            Log.d(TAG, "Deploy record received (profile revision id: " + deployRecordInfo.getProfileRevisionId() +
                    ", status: " + deploymentStatus.name() +
                    ", progress: " + deployRecordInfo.getProgress() + ")");
            boolean needToSend = false;
            int latestProfileRevisionId = deployRecordInfo.getProfileRevisionId();
            int localProfileRevisionId = PrefsUtil.getProfileRevisionId(this);
            // Resends when the server's revision is older than the local one, or the same but with
            // another status. Example: server rev 7 with local rev 8 resends; server rev 8 FAIL
            // with local rev 8 SUCCESS resends; server rev 9 with local rev 8 does not.
            if (latestProfileRevisionId < localProfileRevisionId ||
                    (latestProfileRevisionId == localProfileRevisionId &&
                            deploymentStatus != finishedDeploymentStatus)) {
                needToSend = true;
            }
            if (needToSend) {
                Log.d(TAG, "Syncing deploy status...");
                int profileId = PrefsUtil.getProfileId(this);
                // Progress -1 is used by the callers of sendDeploymentStatus for reports that
                // carry no progress value.
                multiJobsExecutorService.execute(() -> sendDeploymentStatus(profileId, localProfileRevisionId,
                        finishedDeploymentStatus, -1));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onAgilityDataAccepted(int requestId) {
        // Clears the stored agility data only when the accepted id equals the last request id in
        // preferences; a mismatched acceptance leaves the stored data in place.
        try {
            Log.i(TAG, "Agility data is accepted (data request id: " + requestId + ")");
            if (requestId == PrefsUtil.getLastAgilityDataRequestId(this)) {
                Log.i(TAG, "Agility data request id is matched. Clear data.");
                PrefsUtil.setAgilityData(this, "");
            } else {
                Log.e(TAG, "Agility data request id is not matched.");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceAliasUpdated(DeviceSettingsData deviceSettingsData) {
        try {
            // Skipped entirely unless the ADC client supports device names; the alias must be
            // non-empty and its DeviceCheck valid.
            if (!ADCCommand.isDeviceNameSupported()) return;

            if (deviceSettingsData == null ||
                    deviceSettingsData.getDeviceCheck() == null ||
                    deviceSettingsData.getDeviceAlias() == null || deviceSettingsData.getDeviceAlias().isEmpty()) return;

            if (!isValidDeviceCheck(deviceSettingsData.getDeviceCheck())) return;

            sendSettingDeviceNameBroadcast(deviceSettingsData.getDeviceAlias());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkAvailable() {
        Log.d(TAG, "Network is available");
        if (enrolled && !connected && ws == null) connect();

        for (NetworkEventListener networkEventListener : networkEventListeners) {
            if (networkEventListener != null) networkEventListener.onNetworkAvailable();
        }
    }

    @Override
    public void onNetworkLost() {
        Log.d(TAG, "Network is lost");
        connecting = false;
        if (ws != null) {
            ws.close(WEBSOCKET_CLOSE_STATUS_CODE_NORMAL, "");
            ws = null;
        }
        setOnDisconnected();
        for (NetworkEventListener networkEventListener : networkEventListeners) {
            if (networkEventListener != null) networkEventListener.onNetworkLost();
        }
    }

    @Override
    public void onDeploymentPreparingStarted() {
        deployChecking = true;
        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) eventListener.onDeployPreparing();
        }
    }

    @Override
    public void onDeploymentStarted(ProfileInfo profileInfo) {
        if (profileInfo == null) return;

        deployChecking = false;
        deploying = true;
        deployStartTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "Deployment started");

        // Stored for later reports; onDeploymentProgress and executeDeploymentFinishedJobs read
        // their ids from it.
        this.deployingProfileInfo = profileInfo;

        multiJobsExecutorService.execute(() -> {
            sendDeploymentStatus(profileInfo.getId(), profileInfo.getLatestRevisionId(),
                    DeploymentStatus.DEPLOYING, -1);
        });

        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) eventListener.onDeployStarted();
        }
    }

    @Override
    public void onDeploymentProgress(DeploymentStatus status, int progress) {
        // Copied into a local so the queued send still has a profile if a reset clears the field
        // before the job runs; with no deployment in progress nothing is sent.
        ProfileInfo profileInfo = deployingProfileInfo;
        if (profileInfo == null) return;

        Log.d(TAG, "Deployment progress (status: " + status.name() + ", progress: " + progress + ")");
        multiJobsExecutorService.execute(() -> {
            sendDeploymentStatus(profileInfo.getId(), profileInfo.getLatestRevisionId(),
                    status, progress);
        });
        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) {
                eventListener.onDeployProgress(status, progress);
            }
        }
    }

    @Override
    public void onDeploymentCompleted(boolean success) {
        if (success) {
            currentDeploymentStatus = DeploymentStatus.SUCCESS;
            executeDeploymentFinishedJobs(DeploymentStatus.SUCCESS);
        } else {
            currentDeploymentStatus = DeploymentStatus.FAIL;
            sendQueryDeployStatusBroadcast();
        }
    }

    @Override
    public void onDeploymentError(ErrorCode errorCode) {
        Log.i(TAG, "Deployment error (name: " + errorCode.name() + ", code: " + errorCode.getCode() + ")");
        resetDeploymentVariables();
        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) eventListener.onDeployError(errorCode);
        }
    }

    @Override
    public void onDeploymentFinished(String finishId, String state, Intent receivedIntent) {
        if (finishId == null || state == null) return;

        try {
            Log.d(TAG, "Deploy finished (finish ID: " + finishId + ", state: " + state + ")");

            boolean isAdcCommand = false;

            // At most one command is handled per broadcast, because the loop breaks after the
            // first slot whose pending finish id matches.
            for (Map.Entry<Integer, Map<String, String>> entry : adcCommandDataMap.entrySet()) {
                ADCCommand command = ADCCommand.valueOf(entry.getKey());
                Map<String, String> finishIdDataMap = entry.getValue();
                if (command == ADCCommand.UNKNOWN || finishIdDataMap == null) continue;

                String originalFinishId = finishIdDataMap.get(ADCCommand.MAP_KEY_FINISH_ID);
                if (originalFinishId == null || !finishId.equals(originalFinishId)) continue;

                isAdcCommand = true;
                // Clearing the slot before acting means a repeated broadcast with the same finish
                // id no longer matches.
                finishIdDataMap.put(ADCCommand.MAP_KEY_FINISH_ID, "");
                switch (command) {
                    case SET_SETTING_WIFI:
                        Log.i(TAG, "WiFi provisioning completed (result: " + state + ")");
                        // After a successful Wi-Fi change the calling thread waits 15 seconds
                        // before enrollment continues; on any other state enrollDevice starts at
                        // once.
                        if (state.equals(ADC_DEPLOY_STATE_SUCCESS)) {
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException ignored) {}
                        }
                        setOnWifiProvisioningFinished();
                        break;
                    case SET_DEVICE_NAME:
                        Log.i(TAG, "Setting device name completed (result: " + state + ")");
                        // Applies the alias saved with the finish id only on success; a failure
                        // leaves the previous name in place.
                        if (state.equals(ADC_DEPLOY_STATE_SUCCESS)) {
                            deviceAlias = finishIdDataMap.get(ADCCommand.MAP_KEY_DEVICE_ALIAS);
                            PrefsUtil.setDeviceAlias(this, deviceAlias);
                        }
                        break;
                    case GET_DEVICE_NAME:
                        Log.i(TAG, "Getting device name completed (result: " + state + ")");
                        if (state.equals(ADC_DEPLOY_STATE_SUCCESS)) {
                            String latestDeviceName = receivedIntent.getStringExtra("DeviceName");
                            // The ADC client's reported name replaces the local one only when it
                            // differs, and the new value is persisted.
                            if (!latestDeviceName.equals(deviceAlias)) {
                                Log.i(TAG, "Device name is different (previous: " + deviceAlias +
                                        ", current: " + latestDeviceName + ")");
                                deviceAlias = latestDeviceName;
                                PrefsUtil.setDeviceAlias(this, deviceAlias);
                            } else {
                                Log.i(TAG, "Device name is same (" + latestDeviceName + ")");
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            if (!isAdcCommand) {
                // For a deployment, a success or fail state completes it and any other state is
                // treated as the ADC client being busy.
                String profileDeployingFinishId = PrefsUtil.getProfileDeployingFinishId(this);
                if (finishId.equals(profileDeployingFinishId)) {
                    if (state.equals(ADC_DEPLOY_STATE_SUCCESS) || state.equals(ADC_DEPLOY_STATE_FAIL)) {
                        onDeploymentCompleted(state.equals(ADC_DEPLOY_STATE_SUCCESS));
                    } else {
                        onDeploymentError(ErrorCode.DEPLOY_BUSY);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeploymentStatusReceived(ADCDeployStatus adcDeployStatus) {
        if (adcDeployStatus == ADCDeployStatus.No_Record) {
            onDeploymentError(ErrorCode.DEPLOY_QUERY_NOT_FOUND);
        } else if (adcDeployStatus == ADCDeployStatus.Download_Fail_ADC_Project) {
            onDeploymentError(ErrorCode.DEPLOY_DOWNLOAD_FAIL);
        } else {
            // Only a deployment already marked FAIL by onDeploymentCompleted is finished here;
            // with any other current status the reply changes nothing.
            if (currentDeploymentStatus ==  DeploymentStatus.FAIL) {
                executeDeploymentFinishedJobs(DeploymentStatus.FAIL);
            }
        }
    }

    @Override
    public void onProfileChanged(int newProfileId) {
        if (newProfileId <= 0) return;

        int originalProfileId = PrefsUtil.getProfileId(this);
        if (originalProfileId > 0 && originalProfileId != newProfileId) {
            Log.i(TAG, "Profile has been changed (new profile id: " + newProfileId + ")");
            multiJobsExecutorService.execute(() -> {
                try {
                    String originalTopic = String.format(TOPIC_PROFILE_FORMAT, originalProfileId);
                    SubscriptionListener subscriptionListener = subscriptionManager.getListener(originalTopic);
                    subscriptionManager.unsubscribe(ws, originalTopic);
                    // Waits one second between the unsubscribe and subscribe frames; the stored
                    // profile id itself is updated later by executeDeploymentFinishedJobs.
                    Thread.sleep(1000);
                    String newTopic = String.format(TOPIC_PROFILE_FORMAT, newProfileId);
                    subscriptionManager.subscribe(ws, newTopic, subscriptionListener);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onRemoteControlEnabled() {
        new Handler().postDelayed(() -> sendRemoteControlStatus(RemoteControlStatus.ENABLED), 2000);
    }

    @Override
    public void onRemoteControlDisabled() {
        lastRemoteControlReportTimeMillis = 0;
    }

    @Override
    public void onEnrollIntentReceived(String enrollCode) {
        try {
            boolean accepted = !enrolled && !enrollingStarted;
            Intent deviceResponseIntent = new Intent(INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE);
            deviceResponseIntent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_ACCEPTED, accepted);
            sendBroadcast(deviceResponseIntent);
            if (enrolled || enrollingStarted) return;

            enroll(enrollCode, EnrollmentMethod.INTENT);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            e.printStackTrace();
            setOnEnrollFailed(ErrorCode.SYSTEM_ERROR);
        }
    }

    @Override
    public void onAgilityDataProcessingStarted(AgilityData agilityData) {
        if (agilityData == null) return;

        try {
            Log.d(TAG, "Starting to process agility data (data request id: " +
                    agilityData.getDataRequestId() + ")");
            long dataRequestId = 0;
            try {
                dataRequestId = Long.parseLong(agilityData.getDataRequestId());
            } catch (Exception ignored) {}
            if (dataRequestId <= 0) throw new Exception("Invalid agility data request id: " +
                    agilityData.getDataRequestId());

            long dataRequestTime = 0;
            try {
                dataRequestTime = Long.parseLong(agilityData.getDataRequestTime());
            } catch (Exception ignored) {}
            if (dataRequestTime <= 0) throw new Exception("Invalid agility data request time: " +
                    agilityData.getDataRequestTime());

            // Sending can still end without a frame when the socket is null; in that case the
            // stored data is kept.
            sendAgilityData(agilityData);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            PrefsUtil.setAgilityData(this, "");
        }
    }

    @Override
    public void onAgilitySettingsDeliveryConfirmed(int profileRevisionId) {
        try {
            PrefsUtil.setAgilitySettingsConfirmedProfileRevId(this, profileRevisionId);
            Log.i(TAG, "Agility settings delivery has been confirmed");
            Log.d(TAG, "Agility settings delivery confirmed (profile revision id: " + profileRevisionId + ")");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onAgilityEnDeCloudUnenrolledEventConfirmed() {
        try {
            agilityEnDeCloudUnenrolledEventConfirmed = true;
            Log.i(TAG, "Agility endecloud unenrolled event has been confirmed");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Adding a listener already in the list does nothing, so one listener gets one callback per
     * event; removing an absent listener also does nothing. The same holds for the other two
     * listener pairs below.
     */
    public void addServiceEventListener(ServiceEventListener serviceEventListener) {
        if (!serviceEventListeners.contains(serviceEventListener)) {
            serviceEventListeners.add(serviceEventListener);
        }
    }

    public void removeServiceEventListener(ServiceEventListener serviceEventListener) {
        serviceEventListeners.remove(serviceEventListener);
    }

    public void addAgentEnrollEventListener(AgentEnrollEventListener agentEnrollEventListener) {
        if (!agentEnrollEventListeners.contains(agentEnrollEventListener)) {
            agentEnrollEventListeners.add(agentEnrollEventListener);
        }
    }

    public void removeAgentEnrollEventListener(AgentEnrollEventListener agentEnrollEventListener) {
        agentEnrollEventListeners.remove(agentEnrollEventListener);
    }

    public void addNetworkEventListener(NetworkEventListener networkEventListener) {
        if (!networkEventListeners.contains(networkEventListener)) {
            networkEventListeners.add(networkEventListener);
        }
    }

    public void removeNetworkEventListener(NetworkEventListener networkEventListener) {
        networkEventListeners.remove(networkEventListener);
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Synchronized, and guarded by connecting so overlapping calls start one socket. It needs a
     * stored host, a non-zero port and a token, closes any old socket and cancels old jobs first,
     * then opens the socket asynchronously; the result arrives in WSEventListener.
     */
    public synchronized void connect() {
        try {
            if (connecting) return;

            connecting = true;
            Log.d(TAG, "Start connecting...");

            String serverHost = PrefsUtil.getServerHost(EnDeCloudService.this);
            int serverPort = PrefsUtil.getServerPort(EnDeCloudService.this);
            String encryptedToken = PrefsUtil.getAgentToken(EnDeCloudService.this);
            // A missing host, a port of 0 or an empty token aborts before any socket is touched,
            // and the catch below clears connecting.
            if (serverHost == null || serverHost.isEmpty() || serverPort == 0 || encryptedToken.isEmpty()) {
                throw new Exception("Host, port or token is empty");
            }

            // The old socket is closed and its jobs cancelled before the new socket is stored, so
            // the listener's stale-socket guard can tell the two apart.
            closeWebsocket();
            cancelScheduledFutures();

            String wsUrl = String.format(WS_URL_FORMAT, serverHost, serverPort);
            // The token is kept encrypted in preferences and decrypted only here, for the
            // Authorization header.
            String token = EnDeCloudAgentDataManager.decryptData(encryptedToken);
            if (token == null) {
                throw new Exception("Unable to decrypt data");
            }
            Request request = new Request.Builder()
                    .url(wsUrl)
                    .header("Authorization", String.format("Bearer %s", token))
                    .build();
            // newWebSocket returns at once; CONNECT is sent from onOpen, and connected becomes
            // true only on the server's CONNECTED frame.
            ws = httpClient.newWebSocket(request, wsEventListener);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // Any failure above clears connecting so the next connect() or reconnect check can try
            // again.
            connecting = false;
            closeWebsocket();
        }
    }

    public void disconnect() {
        // Does not close the socket itself: it sends a STOMP DISCONNECT with a receipt header, and
        // onMessage closes the socket when a RECEIPT with the same id comes back.
        try {
            if (ws == null) return;

            Log.i(TAG, "Disconnecting...");
            receiptId = RandomUtil.getRandomNumericString(16);
            // A STOMP frame is a command line, header lines, an empty line, the body and a
            // terminating NUL character; this one has no body.
            String message = "DISCONNECT\n" +
                    "receipt:" + receiptId + "\n" +
                    "\n" +
                    "\0";
            ws.send(message);
            disconnectStompSent = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public synchronized void enroll(String enrollData, EnrollmentMethod method) {
        // Synchronized and guarded by enrolled and enrollingStarted, so a second enroll is ignored
        // until the first has ended. Parses the data and either provisions Wi-Fi first or enrolls
        // at once.
        try {
            if (enrolled || enrollingStarted) return;

            enrollingStarted = true;
            enrollmentMethod = method;
            enrollment = EnrollmentUtil.parseEnrollmentData(enrollData);
            String host = enrollment.getHost();
            int port = enrollment.getPort();
            String code = enrollment.getCode();
            String wifiProvisioningData = enrollment.getWifiProvisioningData();
            if (wifiProvisioningData == null) wifiProvisioningData = "";

            Log.i(TAG, "Enrollment host: " + host + ", port: " + port + ", code: " + code +
                    ", wifi provisioning data: " + (wifiProvisioningData.isEmpty() ? "none" : "present"));

            WiFiProvisioning wiFiProvisioning = null;
            // Bad Wi-Fi provisioning data is only logged and leaves wiFiProvisioning null, so
            // enrollment goes ahead on the current network.
            if (!wifiProvisioningData.isEmpty()) {
                try {
                    wiFiProvisioning = EnDeCloudAgentDataManager.getWiFiProvisioning(wifiProvisioningData);
                    if (wiFiProvisioning == null) {
                        Log.e(TAG, "Unable to get wifi provisioning");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }

            if (wiFiProvisioning != null) {
                executeWiFiProvisioning(wiFiProvisioning);
            } else {
                enrollDevice(host, port, code);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            ErrorCode errorCode = ErrorCode.SYSTEM_ERROR;
            // An EnrollException carries a server error code that is mapped to its ErrorCode; any
            // other exception is reported as SYSTEM_ERROR.
            if (e instanceof EnrollException) {
                EnrollException ee = (EnrollException) e;
                errorCode = ErrorCode.valueOf(ee.getErrorCode());
            }
            setOnEnrollFailed(errorCode);
        }
    }

    public void sendRemoteControlStatusEnabled() {
        sendRemoteControlStatus(RemoteControlStatus.ENABLED);
    }

    private void executeWiFiProvisioning(WiFiProvisioning wiFiProvisioning) {
        // Sends the Wi-Fi settings to the ADC client and returns; enrollment continues when the
        // finish broadcast reaches onDeploymentFinished, which calls setOnWifiProvisioningFinished
        // and then enrollDevice.
        try {
            setOnWifiProvisioningStarted();
            // SSID, security type and password must all be non-empty; otherwise the catch below
            // skips provisioning and goes straight on to enrollDevice.
            if (wiFiProvisioning == null ||
                    wiFiProvisioning.getWifiSSID() == null || wiFiProvisioning.getWifiSSID().isEmpty() ||
                    wiFiProvisioning.getWifiSecurityType() == null || wiFiProvisioning.getWifiSecurityType().isEmpty() ||
                    wiFiProvisioning.getWifiPassword() == null || wiFiProvisioning.getWifiPassword().isEmpty()) {
                throw new Exception("Invalid wifi provisioning info");
            }
            // A security type name that WiFiSecurityType does not know maps to UNKNOWN and is
            // rejected the same way.
            WiFiSecurityType securityType = WiFiSecurityType.getByName(wiFiProvisioning.getWifiSecurityType());
            if(securityType == WiFiSecurityType.UNKNOWN) {
                throw new Exception("Invalid wifi security type: " + wiFiProvisioning.getWifiSecurityType());
            }
            multiJobsExecutorService.execute(() -> {
                ADCWiFiConfiguration.ADCWiFiNetwork adcWiFiNetwork = new ADCWiFiConfiguration.ADCWiFiNetwork(
                        wiFiProvisioning.getWifiSSID(), securityType.getId(), wiFiProvisioning.getWifiPassword());
                ADCWiFiConfiguration adcWiFiConfiguration = new ADCWiFiConfiguration();
                adcWiFiConfiguration.addADCWiFiNetwork(adcWiFiNetwork);
                String wifiConfig = new Gson().toJson(adcWiFiConfiguration);

                // The new finish id is stored in the command's slot before the broadcast, so a
                // fast finish broadcast can already match it.
                String finishId = ADCCommand.generateFinishId();
                Map<String, String> finishIdDataMap = adcCommandDataMap.get(ADCCommand.SET_SETTING_WIFI.getId());
                if (finishIdDataMap != null) {
                    finishIdDataMap.put(ADCCommand.MAP_KEY_FINISH_ID, finishId);
                    Intent intent = new Intent(ADCCommand.SET_SETTING_WIFI.getIntentAction());
                    intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
                    intent.putExtra("Configure", wifiConfig);
                    intent.putExtra("Finish_ID", finishId);
                    sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            setOnWifiProvisioningFinished();
        }
    }

    private void enrollDevice(String host, int port, String code) {
        // Runs the whole enrollment on the cached pool: saves host and port, enrolls, fetches and
        // encrypts the token, marks the device enrolled and connects. Success is reported later,
        // when CONNECTED arrives while enrollingStarted is still true.
        setOnEnrollStarted();
        multiJobsExecutorService.execute(() -> {
            try {
                // Host and port are saved first because connect() reads them from preferences.
                PrefsUtil.setServerHost(EnDeCloudService.this, host);
                PrefsUtil.setServerPort(EnDeCloudService.this, port);

                EnrollResult enrollResult = sendRequestForEnrollingDevice(host, port, code);
                if (enrollResult == null) {
                    throw new Exception("Unable to enroll device (enroll code: " + code + ")");
                }
                // A positive error code from the server becomes an EnrollException, so the catch
                // below can report the exact ErrorCode.
                if (enrollResult.getErrorCode() > 0) {
                    throw new EnrollException(
                            "Unable to enroll device (enroll code: " + code +
                                    ", error code: " + enrollResult.getErrorCode() +
                                    ")", enrollResult.getErrorCode());
                }
                if (enrollResult.getEnrollInfo() == null) {
                    throw new Exception("Unable to enroll device (enroll code: " + code + ")");
                }
                EnrollInfo enrollInfo = enrollResult.getEnrollInfo();
                Log.i(TAG, "data version: " + enrollInfo.getDataVersion());
                // The profile id is stored before the token request because the token is requested
                // for that profile, and the data version is stored only when positive.
                PrefsUtil.setProfileId(EnDeCloudService.this, enrollInfo.getProfileId());
                PrefsUtil.setProfileName(EnDeCloudService.this, enrollInfo.getProfileName());
                int dataVersion = enrollInfo.getDataVersion();
                if (dataVersion > 0) PrefsUtil.setDataVersion(this, dataVersion);
                Log.i(TAG, "Register to server successfully (profile: " +
                        enrollInfo.getProfileName() + ")");

                // The token request runs only after a successful enroll; without a token nothing
                // is marked enrolled.
                String token = getAccessToken(host, port, enrollInfo.getProfileId());
                if (token == null) {
                    throw new Exception("Unable to get token (enroll code: " + code + ")");
                }
                Log.i(TAG, "Get token successfully");
                String encryptedToken = EnDeCloudAgentDataManager.encryptData(token);
                if (encryptedToken == null) {
                    throw new Exception("Unable to encrypt data");
                }
                PrefsUtil.setAgentToken(EnDeCloudService.this, encryptedToken);

                // The enrolled flag is written to preferences and memory only after the encrypted
                // token is stored, so a restart never finds enrolled set without a token saved by
                // this flow.
                PrefsUtil.setDeviceEnrolled(EnDeCloudService.this, true);
                enrolled = true;

                connect();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                ErrorCode errorCode = ErrorCode.SYSTEM_ERROR;
                if (e instanceof EnrollException) {
                    EnrollException ee = (EnrollException) e;
                    errorCode = ErrorCode.valueOf(ee.getErrorCode());
                }
                setOnEnrollFailed(errorCode);
            }
        });
    }

    /**
     * Posts the enroll request on the single-job executor and blocks the caller until it finishes.
     * Failures inside come back as an EnrollResult with an error code; null is returned only when
     * waiting for the Future fails.
     */
    private EnrollResult sendRequestForEnrollingDevice(String host, int port, String code) {
        Future<EnrollResult> f = singleJobExecutorService.submit(() -> {
            try {
                String customBuildVersion = DeviceUtil.getCustomBuildVersion();
                String agentVersion = getAgentVersion();
                // The checksum covers the same values placed in the body below, in the order
                // passed here.
                String deviceEnrollmentChecksum = EnDeCloudAgentDataManager.getDeviceEnrollmentChecksum(code,
                        serialNumber, Build.DEVICE, ANDROID_OS_NAME, Build.VERSION.RELEASE,
                        customBuildVersion, agentVersion);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cod", code);
                jsonObject.put("sn", serialNumber);
                jsonObject.put("mod", Build.DEVICE);
                jsonObject.put("osnm", ANDROID_OS_NAME);
                jsonObject.put("osver", Build.VERSION.RELEASE);
                jsonObject.put("oscb", customBuildVersion);
                jsonObject.put("agver", agentVersion);
                jsonObject.put("cksum", deviceEnrollmentChecksum);

                RequestBody requestBody = RequestBody.create(jsonObject.toString(),
                        MediaType.parse("application/json"));
                Request request = new Request.Builder()
                        .url(String.format(REQUEST_URL_FORMAT, host, port, "/device/enroll"))
                        .post(requestBody)
                        .build();
                Response response = httpClient.newCall(request).execute();
                ResponseBody responseBody = response.body();
                int statusCode = response.code();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // A 403 body can name the device limit or an expired license, and a 406 body a
                    // device that is already enrolled; each becomes an EnrollResult with that
                    // code.
                    if (statusCode == HttpURLConnection.HTTP_FORBIDDEN &&
                            responseBody != null) {
                        JSONObject responseBodyObject = new JSONObject(responseBody.string());
                        if (responseBodyObject.has("error")) {
                            String errorCode = responseBodyObject.getString("error");
                            if (errorCode.equals(String.valueOf(ErrorCode.MAX_DEVICE_ALLOWED_LIMIT.getCode()))) {
                                return new EnrollResult(null, ErrorCode.MAX_DEVICE_ALLOWED_LIMIT.getCode());
                            } else if (errorCode.equals(String.valueOf(ErrorCode.LICENSE_EXPIRED.getCode()))) {
                                return new EnrollResult(null, ErrorCode.LICENSE_EXPIRED.getCode());
                            }
                        }
                    } else if (statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE &&
                            responseBody != null) {
                        // Only the DEVICE_ALREADY_ENROLLED code is recognised for a 406; any other
                        // code falls through to the generic failure.
                        JSONObject responseBodyObject = new JSONObject(responseBody.string());
                        if (responseBodyObject.has("error")) {
                            String errorCode = responseBodyObject.getString("error");
                            if (errorCode.equals(String.valueOf(ErrorCode.DEVICE_ALREADY_ENROLLED.getCode()))) {
                                return new EnrollResult(null, ErrorCode.DEVICE_ALREADY_ENROLLED.getCode());
                            }
                        }
                    }

                    String responseBodyString = "";
                    if (responseBody != null) {
                        responseBodyString = responseBody.string();
                    }
                    // Every other status, or an error code not recognised above, ends in this
                    // exception, which the catch turns into SYSTEM_ERROR.
                    throw new Exception("Unable to enroll device (status code: " +
                            statusCode + ", response body: " + responseBodyString + ")");
                }

                if (responseBody == null) {
                    throw new Exception("Unable to obtain profile info (body null)");
                }
                EnrollResponseResult enrollResponseResult = new Gson().fromJson(
                        responseBody.string(), EnrollResponseResult.class);
                if (enrollResponseResult == null) {
                    throw new Exception("Unable to enroll device (enroll code: " + code + ")");
                }
                EnrollInfo enrollInfo = enrollResponseResult.getEnrollInfo();
                if (enrollInfo == null) {
                    throw new Exception("Unable to get profile (enroll code: " + code + ")");
                }
                // A reply is accepted only with a positive profile id and a non-empty profile
                // name.
                if (enrollInfo.getProfileId() <= 0 ||
                        enrollInfo.getProfileName() == null || enrollInfo.getProfileName().isEmpty()) {
                    throw new Exception("Invalid profile info (enroll code: " + code + ")");
                }
                return new EnrollResult(enrollInfo, 0);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
                ErrorCode errorCode = ErrorCode.SYSTEM_ERROR;
                // Connection refused and socket timeouts map to CONNECT_ERROR, so the enrollment
                // notification can show a connection message; any other failure is SYSTEM_ERROR.
                if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    errorCode = ErrorCode.CONNECT_ERROR;
                }
                return new EnrollResult(null, errorCode.getCode());
            }
        });
        try {
            return f.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getAccessToken(String host, int port, int profileId) {
        // Requests a bearer token for the given profile on the single-job executor and blocks
        // until it finishes; any failure, including a reply without token data, yields null.
        Future<String> f = singleJobExecutorService.submit(() -> {
            try {
                // The request checksum covers the serial number, device model and profile id sent
                // in the body.
                String deviceTokenRequestingChecksum = EnDeCloudAgentDataManager.getDeviceTokenRequestingChecksum(
                        serialNumber, Build.DEVICE, profileId);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mod", Build.DEVICE);
                jsonObject.put("sn", serialNumber);
                jsonObject.put("pfid", profileId);
                jsonObject.put("cksum", deviceTokenRequestingChecksum);

                RequestBody requestBody = RequestBody.create(jsonObject.toString(),
                        MediaType.parse("application/json"));
                Request request = new Request.Builder()
                        .url(String.format(REQUEST_URL_FORMAT, host, port, "/device/token"))
                        .post(requestBody)
                        .build();
                Response response = httpClient.newCall(request).execute();
                // Any status other than 200 ends the attempt; the response is closed first because
                // its body is not read.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    throw new Exception("Unable to get obtain token (status code: " +
                            response.code() + ")");
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    throw new Exception("Unable to get obtain token (body null)");
                }
                // The body can only be read once
                String body = responseBody.string();
                TokenResponseResult tokenResponseResult = new Gson().fromJson(
                        body, TokenResponseResult.class);
                if (tokenResponseResult == null) {
                    throw new Exception("Unable to get token (body: " + body + ")");
                }
                return tokenResponseResult.getTokenData().getAccessToken();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
            return null;
        });
        try {
            return f.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reached on the CONNECTED frame: sets connected, clears connecting, refreshes the status
     * notification and tells service listeners.
     */
    private void setOnConnected() {
        connected = true;
        connecting = false;
        updateNotification();

        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) eventListener.onConnected();
        }
    }

    /**
     * Clears connected and refreshes the notification; it does not touch ws, so callers that need
     * the socket gone close it themselves.
     */
    private void setOnDisconnected() {
        connected = false;
        updateNotification();

        for (ServiceEventListener eventListener : serviceEventListeners) {
            if (eventListener != null) eventListener.onDisconnected();
        }
    }

    private void setOnEnrollStarted() {
        // Only agent-driven enrollment reports a start; intent-driven enrollment reports only its
        // final result.
        if (enrollmentMethod == EnrollmentMethod.AGENT) {
            for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
                if (agentEnrollEventListener != null) agentEnrollEventListener.onEnrollStarted();
            }
        }
    }

    /**
     * Reports a failed enrollment and resets the enrollment flags so a new attempt is accepted.
     * PrefsUtil.clearAll runs before anything is reported.
     */
    private void setOnEnrollFailed(ErrorCode errorCode) {
        PrefsUtil.clearAll(this);
        if (enrollmentMethod == EnrollmentMethod.AGENT) {
            for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
                if (agentEnrollEventListener != null) {
                    agentEnrollEventListener.onEnrollFailed(errorCode);
                }
            }
        } else if (enrollmentMethod == EnrollmentMethod.INTENT) {
            Log.i(TAG, "sending enroll failure result broadcast...");
            Intent intent = new Intent(INTENT_ACTION_ENDECLOUD_ENROLL_RESULT);
            intent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_RESULT, DeviceEnrollmentResult.FAIL.name());
            intent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_ERROR, errorCode.name());
            sendBroadcast(intent);
            Log.i(TAG, "Enroll failure result broadcast sent");

            // The notification text follows the error: the four recognised codes get their own
            // messages and every other code gets the generic try-again text.
            String notificationContent;
            if (errorCode == ErrorCode.MAX_DEVICE_ALLOWED_LIMIT) {
                notificationContent = getString(R.string.unable_enroll_reach_max_allowed_device_number);
            } else if (errorCode == ErrorCode.DEVICE_ALREADY_ENROLLED) {
                notificationContent = getString(R.string.unable_enroll_device_already_enrolled);
            } else if (errorCode == ErrorCode.LICENSE_EXPIRED) {
                notificationContent = getString(R.string.unable_enroll_device_license_expired);
            } else if (errorCode == ErrorCode.CONNECT_ERROR) {
                notificationContent = getString(R.string.unable_enroll_device_connect_error);
            } else {
                notificationContent = getString(R.string.error_occurred_try_again);
            }
            Notification notification = new NotificationCompat.Builder(this,
                    NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notify_offline)
                    .setContentTitle(getString(R.string.fail_to_enroll))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
                    .setContentText(notificationContent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            notificationManager.notify(NOTIFICATION_ID_ENROLLMENT, notification);
        }
        // Clearing these two fields is what lets enroll() and onEnrollIntentReceived accept the
        // next attempt.
        enrollingStarted = false;
        enrollmentMethod = EnrollmentMethod.UNKNOWN;
    }

    /**
     * Reports a successful enrollment once the first CONNECTED frame after enrolling arrives, then
     * resets the enrollment flags.
     */
    private void setOnEnrolled() {
        if (enrollmentMethod == EnrollmentMethod.AGENT) {
            for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
                if (agentEnrollEventListener != null) agentEnrollEventListener.onEnrolled();
            }
        } else if (enrollmentMethod == EnrollmentMethod.INTENT) {
            try {
                // Blocks the calling thread for DEVICE_ENROLLED_DELAY_MILLIS before the success
                // broadcast.
                Thread.sleep(DEVICE_ENROLLED_DELAY_MILLIS);
            } catch (InterruptedException ignored) {}
            Log.i(TAG, "sending enroll success result broadcast...");
            Intent intent = new Intent(INTENT_ACTION_ENDECLOUD_ENROLL_RESULT);
            intent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_RESULT, DeviceEnrollmentResult.SUCCESS.name());
            sendBroadcast(intent);
            Log.i(TAG, "Enroll success result broadcast sent");
        }
        enrollingStarted = false;
        enrollmentMethod = EnrollmentMethod.UNKNOWN;
    }

    /**
     * Wipes enrollment and deployment state, clears preferences, tells the agility app and then
     * the agent enroll listeners; the socket is handled by the callers, which send DISCONNECT
     * first.
     */
    private void setOnUnenrolled() {
        resetEnrollmentVariables();
        resetDeploymentVariables();
        PrefsUtil.clearAll(this);
        // Runs before the listeners are told; the event itself is sent later by its own retry job.
        sendUnenrolledEventToAgility();

        for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
            if (agentEnrollEventListener != null) agentEnrollEventListener.onUnenrolled();
        }
    }

    private void setOnWifiProvisioningStarted() {
        // Like setOnEnrollStarted, only agent-driven enrollment reports Wi-Fi provisioning
        // progress.
        if (enrollmentMethod == EnrollmentMethod.AGENT) {
            for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
                if (agentEnrollEventListener != null) agentEnrollEventListener.onWifiProvisioningStarted();
            }
        }
    }

    /**
     * Both the success and the failure paths of provisioning lead here, so enrollment always
     * continues with the stored host, port and code.
     */
    private void setOnWifiProvisioningFinished() {
        if (enrollmentMethod == EnrollmentMethod.AGENT) {
            for (AgentEnrollEventListener agentEnrollEventListener : agentEnrollEventListeners) {
                if (agentEnrollEventListener != null) agentEnrollEventListener.onWifiProvisioningFinished();
            }
        }
        enrollDevice(enrollment.getHost(), enrollment.getPort(), enrollment.getCode());
    }

    /**
     * Periodic status report as a STOMP SEND frame; skipped with no socket or no stored profile.
     * The stored data version chooses the v2 body with a timestamp and a checksum over named
     * columns, or the older v1 body.
     */
    private void sendDeviceStatus() {
        try {
            if (ws == null) return;

            int profileId = PrefsUtil.getProfileId(this);
            if (profileId == 0) return;

            Log.d(TAG, "Sending device status...");

            BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            int batteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // RSSI is read from WifiManager's current connection info, whatever the active
            // transport is.
            int rssi = wifiManager.getConnectionInfo().getRssi();
            String agentVersion = getAgentVersion();
            String customBuildVersion = DeviceUtil.getCustomBuildVersion();

            // Keeps the last IPv4 address of the active network; with no link properties or no
            // IPv4 address the field is sent as an empty string.
            String connectedIP = "";
            Network activeNetwork = connectivityManager.getActiveNetwork();
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            if (linkProperties != null) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    if (inetAddress instanceof Inet4Address) {
                        connectedIP = inetAddress.getHostAddress();
                    }
                }
            }

            int dataVersion = PrefsUtil.getDataVersion(this);
            String body;
            String path;
            // LinkedHashMap keeps insertion order, so the JSON body, the cols list and the
            // checksum input all follow the order of the puts below.
            if (dataVersion >= MIN_DATA_VERSION_FOR_V2_UPDATE_DEVICE_STATUS) {
                Map<String, String> jsonMap = new LinkedHashMap<>();
                jsonMap.put("sn", serialNumber);
                jsonMap.put("mod", Build.DEVICE);
                jsonMap.put("osnm", ANDROID_OS_NAME);
                jsonMap.put("osver", Build.VERSION.RELEASE);
                jsonMap.put("oscb", customBuildVersion);
                jsonMap.put("agver", agentVersion);
                jsonMap.put("btcap", String.valueOf(batteryCapacity));
                jsonMap.put("wfsig", String.valueOf(rssi));
                jsonMap.put("pfid", String.valueOf(profileId));
                jsonMap.put("ip", connectedIP);
                jsonMap.put("ftsp", String.valueOf(EnDeCloudAgentDataManager.getFeatureSupport(Build.VERSION.SDK_INT)));
                jsonMap.put("ts", String.valueOf(System.currentTimeMillis()));

                // "cols" lists the field names in the order the checksum covers them
                StringBuilder keys = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                    // Puts a comma before each key except the first, giving
                    // "sn,mod,osnm,osver,oscb,agver,btcap,wfsig,pfid,ip,ftsp,ts".
                    if (!keys.toString().isEmpty()) keys.append(",");
                    keys.append(entry.getKey());
                    values.append(entry.getValue());
                }
                // cols is added before the checksum is computed and cksum only after, so the
                // checksum function sees every field except cksum.
                jsonMap.put("cols", keys.toString());
                String deviceStatusChecksum = EnDeCloudAgentDataManager.getDeviceStatusChecksumV2(jsonMap);
                if (deviceStatusChecksum == null || deviceStatusChecksum.isEmpty()) {
                    throw new Exception("Unable to generate checksum");
                }
                jsonMap.put("cksum", deviceStatusChecksum);

                body = new Gson().toJson(jsonMap);
                path = "/app/v2/update/device";
            } else {
                // In the v1 format the checksum is computed from the raw values, with battery,
                // RSSI and profile id sent as JSON numbers instead of strings.
                String deviceStatusChecksum = EnDeCloudAgentDataManager.getDeviceStatusChecksum(serialNumber,
                        Build.DEVICE, ANDROID_OS_NAME, Build.VERSION.RELEASE, customBuildVersion, agentVersion,
                        batteryCapacity, rssi, profileId);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sn", serialNumber);
                jsonObject.put("mod", Build.DEVICE);
                jsonObject.put("osnm", ANDROID_OS_NAME);
                jsonObject.put("osver", Build.VERSION.RELEASE);
                jsonObject.put("oscb", customBuildVersion);
                jsonObject.put("agver", agentVersion);
                jsonObject.put("btcap", batteryCapacity);
                jsonObject.put("wfsig", rssi);
                jsonObject.put("pfid", profileId);
                jsonObject.put("cksum", deviceStatusChecksum);

                body = jsonObject.toString();
                path = "/app/update/device";
            }

            // The frame's content-length header is the body's String.length().
            String message = "SEND\n" +
                    "destination:" + path + "\n" +
                    "content-length:" + body.length() + "\n" +
                    "\n" +
                    body +
                    "\0";

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs every PROFILE_JOBS_EXECUTE_INTERVAL_MILLIS while connected. During a deployment it
     * watches two timeouts; otherwise, unless a deployment is being prepared, it fetches the
     * profile at most once per PROFILE_CHECKING_INTERVAL_MILLIS.
     */
    private void checkProfileAndDeployment() {
        try {
            Log.d(TAG, "Checking profile and deployment...");
            long currentTimeMillis = System.currentTimeMillis();
            if (deploying) {
                long deployingTimeMillis = currentTimeMillis - deployStartTimeMillis;
                // Once the deployment has run past DEPLOYING_MAX_DIFF_MILLIS, each run sends
                // another status query and restarts the query clock.
                if (deployingTimeMillis > DEPLOYING_MAX_DIFF_MILLIS) {
                    sendQueryDeployStatusBroadcast();
                } else if (deployStatusQueryStartTimeMillis > 0) {
                    long queryWaitingTimeMillis = currentTimeMillis - deployStatusQueryStartTimeMillis;
                    if (queryWaitingTimeMillis > DEPLOY_STATUS_QUERY_MAX_DIFF_MILLIS &&
                            currentDeploymentStatus == DeploymentStatus.FAIL) {
                        executeDeploymentFinishedJobs(DeploymentStatus.FAIL);
                    }
                }
            } else if (!deployChecking) {
                // Example: with lastProfileCheckingTimeMillis reset to 0, the first run passes
                // this test at once and records the current time, so the next fetch waits a full
                // interval.
                if (currentTimeMillis - lastProfileCheckingTimeMillis >= PROFILE_CHECKING_INTERVAL_MILLIS) {
                    lastProfileCheckingTimeMillis = currentTimeMillis;
                    getProfileInfo();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs for both SUCCESS and FAIL, so the profile's ids, app list and blacklist are stored
     * either way and finishedDeploymentStatus tells the outcomes apart. It then reports the
     * outcome, resets the deploy state and tells service listeners.
     */
    private void executeDeploymentFinishedJobs(DeploymentStatus status) {
        try {
            if (deployingProfileInfo == null) return;

            Log.i(TAG, "Deployment completed (" + status.name() + ")");
            PrefsUtil.setProfileId(this, deployingProfileInfo.getId());
            PrefsUtil.setProfileName(this, deployingProfileInfo.getName());
            PrefsUtil.setProfileVersion(this, deployingProfileInfo.getLatestVersion());
            PrefsUtil.setProfileRevisionId(this, deployingProfileInfo.getLatestRevisionId());
            PrefsUtil.setADCFileId(this, deployingProfileInfo.getAdcFileId());
            PrefsUtil.setADCFileRevisionId(this, deployingProfileInfo.getAdcFileRevisionId());

            // Only apps with a non-empty package name are stored; the TreeMap keeps the permission
            // map sorted by package name.
            List<String> appPkgNameList = new ArrayList<>();
            Map<String, Boolean> appPermissionMap = new TreeMap<>();
            List<ProfileAppInfo> profileApps = deployingProfileInfo.getApps();
            if (profileApps != null && !profileApps.isEmpty()) {
                for (ProfileAppInfo profileAppInfo : profileApps) {
                    String appPkgName = profileAppInfo.getPackageName();
                    if (appPkgName != null && !appPkgName.isEmpty()) {
                        appPkgNameList.add(appPkgName);
                        appPermissionMap.put(appPkgName, profileAppInfo.isPermissionsGranted());
                    }
                }
            }
            String appsData = new Gson().toJson(appPkgNameList);
            String appsPermissionData = new Gson().toJson(appPermissionMap);
            PrefsUtil.setAppsData(this, appsData);
            PrefsUtil.setAppsPermissionData(this, appsPermissionData);

            List<String> blacklistedPkgList = new ArrayList<>();
            List<String> profileBlacklistedPkgs = deployingProfileInfo.getBlacklistPkgs();
            if (profileBlacklistedPkgs != null && !profileBlacklistedPkgs.isEmpty()) {
                for (String pkgName : profileBlacklistedPkgs) {
                    if (pkgName != null && !pkgName.isEmpty()) {
                        blacklistedPkgList.add(pkgName);
                    }
                }
            }
            String blacklistedPkgsData = new Gson().toJson(blacklistedPkgList);
            PrefsUtil.setBlacklistedPkgsData(this, blacklistedPkgsData);

            // Clearing the finish id stops a repeated finish broadcast from completing this
            // deployment a second time.
            PrefsUtil.setProfileDeployingFinishId(this, "");
            PrefsUtil.setLastDeployTime(this, System.currentTimeMillis());

            finishedDeploymentStatus = status;
            PrefsUtil.setFinishedDeploymentStatus(this, status);

            // Ids are copied into locals because resetDeploymentVariables below clears
            // deployingProfileInfo; the final status is sent 1.5 seconds later on the cached pool.
            int profileId = deployingProfileInfo.getId();
            int profileRevisionId = deployingProfileInfo.getLatestRevisionId();
            multiJobsExecutorService.execute(() -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendDeploymentStatus(profileId, profileRevisionId, status, -1);
            });
            resetDeploymentVariables();

            boolean deploySuccess = status == DeploymentStatus.SUCCESS;
            for (ServiceEventListener eventListener : serviceEventListeners) {
                if (eventListener != null) eventListener.onDeployCompleted(deploySuccess);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Asks the ADC client for the state of the current deployment; with no stored finish id
     * nothing is sent and the query clock is left unchanged.
     */
    private void sendQueryDeployStatusBroadcast() {
        try {
            String finishId = PrefsUtil.getProfileDeployingFinishId(this);
            if (finishId == null || finishId.isEmpty()) return;

            Log.d(TAG, "Checking deployment status...");
            deployStatusQueryStartTimeMillis = System.currentTimeMillis();
            Intent intent = new Intent(ADCCommand.QUERY_DEPLOY_STATUS.getIntentAction());
            intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
            intent.putExtra("Finish_ID", finishId);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The new finish id replaces the previous one, so only a reply to the latest query is
     * accepted.
     */
    private void sendADCQueryFeatureIntent() {
        String finishId = ADCCommand.generateFinishId();
        adcFinishIdMap.put(ADCCommand.QUERY_FEATURE.getId(), finishId);
        Intent intent = new Intent(ADCCommand.QUERY_FEATURE.getIntentAction());
        intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
        intent.putExtra("Finish_ID", finishId);
        sendBroadcast(intent);
    }

    /**
     * Requests a name change from the ADC client; the alias is stored with the finish id and
     * becomes deviceAlias only when the finish broadcast reports success.
     */
    private void sendSettingDeviceNameBroadcast(String deviceAlias) {
        try {
            String finishId = ADCCommand.generateFinishId();
            Map<String, String> finishIdDataMap = adcCommandDataMap.get(ADCCommand.SET_DEVICE_NAME.getId());
            if (finishIdDataMap != null) {
                Log.i(TAG, "Trying to set device name (alias: " + deviceAlias + ") ...");
                finishIdDataMap.put(ADCCommand.MAP_KEY_FINISH_ID, finishId);
                finishIdDataMap.put(ADCCommand.MAP_KEY_DEVICE_ALIAS, deviceAlias);
                Intent intent = new Intent(ADCCommand.SET_DEVICE_NAME.getIntentAction());
                intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
                intent.putExtra("DeviceName", deviceAlias);
                intent.putExtra("Finish_ID", finishId);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Requests the current name from the ADC client; onDeploymentFinished reads the DeviceName
     * extra of a successful finish broadcast.
     */
    private void sendGettingDeviceNameBroadcast() {
        try {
            String finishId = ADCCommand.generateFinishId();
            Map<String, String> finishIdDataMap = adcCommandDataMap.get(ADCCommand.GET_DEVICE_NAME.getId());
            if (finishIdDataMap != null) {
                Log.i(TAG, "Trying to get device name...");
                finishIdDataMap.put(ADCCommand.MAP_KEY_FINISH_ID, finishId);
                Intent intent = new Intent(ADCCommand.GET_DEVICE_NAME.getIntentAction());
                intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
                intent.putExtra("Finish_ID", finishId);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Resetting lastServerResponseTimeMillis to 0 makes the next connection check find the server
     * silent if the device is enrolled again.
     */
    private void resetEnrollmentVariables() {
        enrolled = false;
        enrollingStarted = false;
        enrollmentMethod = EnrollmentMethod.UNKNOWN;
        lastServerResponseTimeMillis = 0;
    }

    /**
     * Returns every deployment field to idle, including a fresh empty lastDeploymentUpdate, so a
     * pending unsynced update is dropped from memory.
     */
    private void resetDeploymentVariables() {
        deployChecking = false;
        deploying = false;
        deployStartTimeMillis = 0;
        deployingProfileInfo = null;
        currentDeploymentStatus = DeploymentStatus.UNKNOWN;
        deployStatusQueryStartTimeMillis = 0;
        lastDeploymentUpdate = new DeploymentUpdate();
        lastProfileCheckingTimeMillis = 0;
    }

    /**
     * Asks the server for the assigned profile over STOMP; the reply arrives through the
     * subscription listeners and leads to onProfileReceived.
     */
    private void getProfileInfo() {
        try {
            if (ws == null) return;

            Log.d(TAG, "Getting profile information...");
            String message;
            int dataVersion = PrefsUtil.getDataVersion(this);
            // From the v2 data version the request names the device by serial number and model;
            // before it, the stored profile id is put in the destination and the body is empty.
            if (dataVersion >= MIN_DATA_VERSION_FOR_V2_GET_PROFILE_INFO) {
                Map<String, String> jsonMap = new LinkedHashMap<>();
                jsonMap.put("sn", serialNumber);
                jsonMap.put("mod", Build.DEVICE);
                String body = new Gson().toJson(jsonMap);
                message = "SEND\n" +
                        "destination:/app/v2/get/profile\n" +
                        "content-length:" + body.length() + "\n" +
                        "\n" +
                        body +
                        "\0";
            } else {
                message = "SEND\n" +
                        "destination:/app/get/profile/" + PrefsUtil.getProfileId(this) + "\n" +
                        "content-length:0\n" +
                        "\n" +
                        "\0";
            }

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Records the update before sending it, so an update made while offline is persisted and can
     * be resent by onProfileReceived. Zero ids send and record nothing.
     */
    private void sendDeploymentStatus(int profileId, int profileRevisionId, DeploymentStatus status, int progress) {
        if (profileId == 0 || profileRevisionId == 0) return;
        try {
            // A fresh update id for each send; the server echoes it in onDeploymentUpdated, which
            // marks only the latest update synced.
            String updateId = RandomUtil.getRandomAlphabetNumericString(16);
            lastDeploymentUpdate.setUpdateId(updateId);
            lastDeploymentUpdate.setProfileId(profileId);
            lastDeploymentUpdate.setProfileRevisionId(profileRevisionId);
            lastDeploymentUpdate.setStatus(status);
            lastDeploymentUpdate.setProgress(progress);
            lastDeploymentUpdate.setSynced(false);
            lastDeploymentUpdate.setTimeMillis(System.currentTimeMillis());
            PrefsUtil.setLastDeploymentUpdate(this, new Gson().toJson(lastDeploymentUpdate));

            if (ws == null) return;

            Log.d(TAG, "Sending deployment status (profile rev id: " + profileRevisionId +
                    ", status: " + status.name() + ", progress: " + progress + ")");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sn", serialNumber);
            jsonObject.put("mod", Build.DEVICE);
            jsonObject.put("pfid", profileId);
            jsonObject.put("Pfrid", profileRevisionId);
            jsonObject.put("stat", status.getId());
            jsonObject.put("pgs", progress);
            jsonObject.put("upid", updateId);

            String body = jsonObject.toString();
            String message = "SEND\n" +
                    "destination:/app/update/deployment\n" +
                    "content-length:" + body.length() + "\n" +
                    "\n" +
                    body +
                    "\0";

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reports the remote-control state by STOMP; with no socket the report is dropped and not
     * retried.
     */
    private void sendRemoteControlStatus(RemoteControlStatus status) {
        try {
            if (ws == null) return;

            Log.d(TAG, "Sending remote control status (" + status.name() + ")...");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sn", serialNumber);
            jsonObject.put("mod", Build.DEVICE);
            jsonObject.put("rcst", status.getId());

            String body = jsonObject.toString();
            String message = "SEND\n" +
                    "destination:/app/update/remote/control/status\n" +
                    "content-length:" + body.length() + "\n" +
                    "\n" +
                    body +
                    "\0";

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Run periodically while connected to fetch the server's record of the latest deployment; the
     * reply is handled in onDeployRecordReceived.
     */
    public void getLatestDeployRecord() {
        try {
            if (finishedDeploymentStatus == DeploymentStatus.UNKNOWN) return;

            if (ws == null) return;

            Log.d(TAG, "Getting latest deploy record...");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sn", serialNumber);
            jsonObject.put("mod", Build.DEVICE);
            String body = jsonObject.toString();
            String message = "SEND\n" +
                    "destination:/app/get/latest/deployment/record\n" +
                    "content-length:" + body.length() + "\n" +
                    "\n" +
                    body +
                    "\0";

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends stored agility data over STOMP with a checksum over its fields plus a fresh timestamp;
     * the stored copy is cleared later when the server accepts or rejects the request id.
     */
    private void sendAgilityData(AgilityData agilityData) {
        if (agilityData == null) return;

        try {
            if (ws == null) return;

            Log.d(TAG, "Sending agility data (data request id: " + agilityData.getDataRequestId() + ")...");

            String data = new Gson().toJson(agilityData);
            if (data == null || data.isEmpty()) {
                Log.e(TAG, "Invalid agility data. Clear agility data.");
                PrefsUtil.setAgilityData(this, "");
                return;
            }
            // The same timestamp string goes into both the checksum and the ts field, so the
            // server can recompute the checksum from the body.
            String ts = String.valueOf(System.currentTimeMillis());
            String agilityDataChecksum = EnDeCloudAgentDataManager.getAgilityDataChecksum(serialNumber, Build.DEVICE,
                    agilityData.getDataRequestId(), agilityData.getDataRequestMethod(),
                    agilityData.getDataRequestDataType(), agilityData.getDataRequestData(),
                    agilityData.getDataRequestTime(), agilityData.getEnvironment(), ts);
            if (agilityDataChecksum == null) {
                throw new Exception("Unable to get agility data checksum");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sn", serialNumber);
            jsonObject.put("mod", Build.DEVICE);
            jsonObject.put("dtrqid", agilityData.getDataRequestId());
            jsonObject.put("dtrqmt", agilityData.getDataRequestMethod());
            jsonObject.put("dtrqdttp", agilityData.getDataRequestDataType());
            jsonObject.put("dtrqdt", agilityData.getDataRequestData());
            jsonObject.put("dtrqts", agilityData.getDataRequestTime());
            jsonObject.put("env", agilityData.getEnvironment());
            jsonObject.put("ts", ts);
            jsonObject.put("chsum", agilityDataChecksum);

            String body = jsonObject.toString();
            String message = "SEND\n" +
                    "destination:/app/add/agility/data\n" +
                    "content-length:" + body.length() + "\n" +
                    "\n" +
                    body +
                    "\0";

            ws.send(message);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * cancel(true) also interrupts a job that is running, and each field is nulled so that
     * doJobsForEnrolledDevice can store new handles.
     */
    private void cancelScheduledFutures() {
        if (sendStatusScheduledFuture != null && !sendStatusScheduledFuture.isCancelled()) {
            sendStatusScheduledFuture.cancel(true);
            sendStatusScheduledFuture = null;
        }
        if (checkProfileScheduledFuture != null && !checkProfileScheduledFuture.isCancelled()) {
            checkProfileScheduledFuture.cancel(true);
            checkProfileScheduledFuture = null;
        }
        if (checkDeployRecordScheduledFuture != null && !checkDeployRecordScheduledFuture.isCancelled()) {
            checkDeployRecordScheduledFuture.cancel(true);
            checkDeployRecordScheduledFuture = null;
        }
        if (processAgilityDataScheduledFuture != null && !processAgilityDataScheduledFuture.isCancelled()) {
            processAgilityDataScheduledFuture.cancel(true);
            processAgilityDataScheduledFuture = null;
        }
    }

    /**
     * Called on each CONNECTED frame for an enrolled device: subscribes to the profile topic and
     * starts the four per-connection jobs. connect() and the socket close callbacks cancel the
     * previous jobs, so copies do not pile up across reconnects.
     */
    private void doJobsForEnrolledDevice() {
        int profileId = PrefsUtil.getProfileId(this);
        subscriptionManager.subscribe(ws, String.format(TOPIC_PROFILE_FORMAT, profileId),
                new TopicProfileSubscriptionListener(this, this));
        sendStatusScheduledFuture = sendDeviceStatusExecutorService.scheduleWithFixedDelay(
                this::sendDeviceStatus,
                DEVICE_STATUS_SENDING_INITIAL_DELAY_MILLIS, DEVICE_STATUS_SENDING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        checkProfileScheduledFuture = checkProfileExecutorService.scheduleWithFixedDelay(
                this::checkProfileAndDeployment,
                PROFILE_CHECKING_INITIAL_DELAY_MILLIS, PROFILE_JOBS_EXECUTE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        checkDeployRecordScheduledFuture = checkDeployRecordExecutorService.scheduleWithFixedDelay(
                this::getLatestDeployRecord, DEPLOY_RECORD_CHECKING_INITIAL_DELAY_MILLIS, DEPLOY_RECORD_CHECKING_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);
        processAgilityDataScheduledFuture = processAgilityDataExecutorService.scheduleWithFixedDelay(
                new AgilityDataProcessingTask(this, this),
                AGILITY_DATA_PROCESSING_INITIAL_DELAY_MILLIS, AGILITY_DATA_PROCESSING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Reconnects when no server response has arrived within LAST_SERVER_RESPONSE_MAX_DIFF_MILLIS.
     * Example: with a 60-second limit and a last response 70 seconds ago, the socket is closed and
     * connect() called; at 50 seconds nothing happens.
     */
    private void checkConnectionRelated() {
        if (!enrolled) return;

        if (System.currentTimeMillis() - lastServerResponseTimeMillis > LAST_SERVER_RESPONSE_MAX_DIFF_MILLIS) {
            Log.i(TAG, "Trying to reconnect...");
            closeWebsocket();
            connect();
        }
    }

    /**
     * Asks the ADC client for the device name when names are supported and the last query is older
     * than LAST_GETTING_DEVICE_NAME_MAX_DIFF_MILLIS.
     */
    private void checkDeviceSettings() {
        if (!enrolled) return;

        long currentTimeMillis = System.currentTimeMillis();
        if (ADCCommand.isDeviceNameSupported()) {
            if (currentTimeMillis - lastGettingDeviceNameTimeMillis > LAST_GETTING_DEVICE_NAME_MAX_DIFF_MILLIS) {
                lastGettingDeviceNameTimeMillis = currentTimeMillis;
                sendGettingDeviceNameBroadcast();
            }
        }
    }

    /**
     * Closes the current socket with the normal close code and forgets it; connected is cleared
     * without refreshing the notification, which the close callbacks do through setOnDisconnected.
     */
    private void closeWebsocket() {
        if (ws != null) {
            ws.close(WEBSOCKET_CLOSE_STATUS_CODE_NORMAL, "");
            ws = null;
        }
        connected = false;
    }

    /**
     * Returns the versionName of this app's own package, or "unknown" if the package lookup fails.
     */
    private String getAgentVersion() {
        String version = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return version;
    }

    /**
     * Builds the ongoing status notification; setOngoing keeps the user from swiping it away.
     */
    private Notification createNotification(int icon, int message) {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(message))
                .setOngoing(true)
                .build();
    }

    /**
     * Reposts the status notification under NOTIFICATION_ID only when enrolled or connected
     * differs from what is shown: online when enrolled and connected, offline when only enrolled,
     * not enrolled otherwise.
     */
    private void updateNotification() {
        if (lastNotificationStatus.isEnrolled() == enrolled && lastNotificationStatus.isConnected() == connected) return;
        int message;
        int icon;
        if (enrolled) {
            if (connected) {
                message = R.string.device_is_online;
                icon = R.drawable.ic_notify;
            } else {
                message = R.string.device_is_offline;
                icon = R.drawable.ic_notify_offline;
            }
        } else {
            message = R.string.device_is_not_enrolled;
            icon = R.drawable.ic_notify_offline;
        }
        Notification notification = createNotification(icon, message);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        lastNotificationStatus.setEnrolled(enrolled);
        lastNotificationStatus.setConnected(connected);
    }

    /**
     * A DeviceCheck passes only when every field is present, its time is non-zero, its serial
     * number and model equal this device's, and its checksum equals one recomputed from serial
     * number, model and time.
     */
    private boolean isValidDeviceCheck(DeviceCheck deviceCheck) {
        if (deviceCheck == null ||
                deviceCheck.getSerialNumber() == null || deviceCheck.getSerialNumber().isEmpty() ||
                deviceCheck.getModel() == null || deviceCheck.getModel().isEmpty() ||
                deviceCheck.getTimeMillis() == 0 ||
                deviceCheck.getChecksum() == null || deviceCheck.getChecksum().isEmpty() ||
                !deviceCheck.getSerialNumber().equals(serialNumber) ||
                !deviceCheck.getModel().equals(Build.DEVICE)) return false;

        String checksum = EnDeCloudAgentDataManager.getDeviceCheckChecksum(serialNumber, Build.DEVICE,
                deviceCheck.getTimeMillis());
        return checksum.equals(deviceCheck.getChecksum());
    }

    /**
     * The same test as isValidDeviceCheck, with a non-zero feature number that is also covered by
     * the recomputed checksum.
     */
    private boolean isValidFeatureCheck(FeatureCheck featureCheck) {
        if (featureCheck == null ||
                featureCheck.getSerialNumber() == null || featureCheck.getSerialNumber().isEmpty() ||
                featureCheck.getModel() == null || featureCheck.getModel().isEmpty() ||
                featureCheck.getFeature() == 0 ||
                featureCheck.getTimeMillis() == 0 ||
                featureCheck.getChecksum() == null || featureCheck.getChecksum().isEmpty() ||
                !featureCheck.getSerialNumber().equals(serialNumber) ||
                !featureCheck.getModel().equals(Build.DEVICE)) return false;

        String checksum = EnDeCloudAgentDataManager.getFeatureCheckChecksum(serialNumber, Build.DEVICE,
                featureCheck.getFeature(), featureCheck.getTimeMillis());
        return checksum.equals(featureCheck.getChecksum());
    }

    /**
     * Tells the app named by PACKAGE_NAME_AGILITY_INTELLIGENCE that the device was unenrolled, if
     * that app is installed. A private scheduled executor sends the event every 5 seconds until it
     * is confirmed, the device is enrolled again or the count passes 10.
     */
    private void sendUnenrolledEventToAgility() {
        try {
            PackageInfo packageInfo = AppUtil.getAppPackageInfo(this, PACKAGE_NAME_AGILITY_INTELLIGENCE);
            if (packageInfo == null) {
                Log.d(TAG, "Agility Intelligence not installed");
                return;
            }
            Log.d(TAG, "Agility Intelligence installed (version: " + packageInfo.versionName + ")");

            // Resetting both fields here starts a new round of attempts for every unenrollment.
            agilityEnDeCloudUnenrolledEventConfirmed = false;
            agilityEnDeCloudUnenrolledEventConfirmedCheckCount = 0;
            // Retry until the agility service confirms, the device re-enrolls or attempts run out
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    agilityEnDeCloudUnenrolledEventConfirmedCheckCount++;
                    // The count is raised before this test, so events are sent on counts 1 to 10,
                    // which is ten broadcasts at most, and the eleventh run shuts the executor
                    // down.
                    if (enrolled || agilityEnDeCloudUnenrolledEventConfirmed ||
                            agilityEnDeCloudUnenrolledEventConfirmedCheckCount > 10) {
                        scheduledExecutorService.shutdownNow();
                        return;
                    }

                    Log.i(TAG, "Trying to send unenrolled event to agility service...");
                    // From the second attempt on, the agility service is started first and the job
                    // waits 3 seconds before broadcasting.
                    if (agilityEnDeCloudUnenrolledEventConfirmedCheckCount > 1) {
                        Log.i(TAG, "Trying to start agility service...");
                        AppUtil.startAgilityService(this);
                        Thread.sleep(3000);
                    }

                    // The event carries a timestamp and a checksum computed from that timestamp.
                    String ts = String.valueOf(System.currentTimeMillis());
                    String agilityEnDeCloudUnenrolledEventChecksum = EnDeCloudAgentDataManager.getAgilityEnDeCloudUnenrolledEventChecksum(ts);
                    if (agilityEnDeCloudUnenrolledEventChecksum == null) {
                        throw new Exception("Unable to get agility endecloud unenrolled event checksum");
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("time", ts);
                    jsonObject.put("checksum", agilityEnDeCloudUnenrolledEventChecksum);

                    Intent intent = new Intent();
                    intent.setAction(INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT);
                    intent.putExtra(INTENT_EXTRA_KEY_AGILITY_DATA, jsonObject.toString());
                    sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }, 0, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Keeps the CPU awake while the screen is off by holding a partial wake lock from screen-off
     * until the user unlocks; screen-on is ignored.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        public ScreenReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    boolean justAcquireWakeLock = true;
                    // When DeviceUtil.isRS51() is true and airplane mode is on, no new wake lock
                    // is taken on screen-off, and a lock already held stays held.
                    if (DeviceUtil.isRS51() && DeviceUtil.isAirplaneModeOn(EnDeCloudService.this)) {
                        justAcquireWakeLock = false;
                    }
                    if (justAcquireWakeLock) {
                        // Releases any lock still held before taking a new one, so at most one
                        // lock is held.
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }

                        // The lock is acquired with no timeout, so it stays held until
                        // user-present or onDestroy releases it.
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EnDeCloudService.class.getName());
                        wakeLock.acquire();
                    }
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    // Unlocking the device releases the lock.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles socket events for every socket connect() opens; the close and failure callbacks skip
     * sockets that have been replaced by a newer ws.
     */
    private class WSEventListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A new socket starts with no DISCONNECT pending, so a stray RECEIPT on it does not
            // close it.
            disconnectStompSent = false;
            // connect() may not have stored the socket yet, so CONNECT goes on the one that opened
            if (ws == null || webSocket == ws) {
                // STOMP CONNECT asking for protocol version 1.2; authentication was already done
                // by the Authorization header of the handshake.
                String connectMessage = "CONNECT\n" +
                        "accept-version:1.2\n" +
                        "\n" +
                        "\0";
                webSocket.send(connectMessage);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // A lone newline is a STOMP heart-beat and carries nothing to parse.
                if (text.equals("\n")) return;

                StompFrame stompFrame = StompFrame.parse(text);
                if (stompFrame == null) return;

                StompCommand command = stompFrame.getStompCommand();
                // The server accepted the session: mark connected, refresh the response clock and
                // subscribe to server responses before anything else.
                if (command == StompCommand.CONNECTED) {
                    setOnConnected();
                    lastServerResponseTimeMillis = System.currentTimeMillis();
                    Log.i(TAG, "Connection established");
                    // This subscription is made even for a device that is not enrolled, just
                    // before the DISCONNECT below.
                    subscriptionManager.subscribe(ws, USER_SERVER_RESPONSE_SUBSCRIPTION_PATH,
                            new UserServerResponseSubscriptionListener(EnDeCloudService.this, EnDeCloudService.this));
                    if (enrolled) {
                        doJobsForEnrolledDevice();
                        // enrollingStarted still true means this connection completes a new
                        // enrollment, so the result is reported now.
                        if (enrollingStarted) {
                            enrollingStarted = false;
                            updateNotification();
                            setOnEnrolled();
                        }
                    } else {
                        // A session for a device that is not enrolled is ended at once.
                        disconnect();
                    }
                } else if (command == StompCommand.RECEIPT) {
                    if (disconnectStompSent) {
                        Map<String, String> headers = stompFrame.getHeaders();
                        if (headers.containsKey("receipt-id")) {
                            String receiptId = headers.get("receipt-id");
                            // Only the receipt for the DISCONNECT this service sent closes the
                            // socket; other receipts are ignored.
                            if (receiptId != null && receiptId.equals(EnDeCloudService.this.receiptId)) {
                                Log.d(TAG, "Receipt id matched. Closing websocket...");
                                closeWebsocket();
                            }
                        }
                    }
                } else if (command == StompCommand.MESSAGE) {
                    // MESSAGE frames are handed to the listener subscribed to their destination;
                    // frames for a destination with no listener are dropped.
                    String dest = stompFrame.getHeaders().get("destination");
                    if (dest != null) {
                        SubscriptionListener subscriptionListener = subscriptionManager.getListener(dest);
                        if (subscriptionListener != null) {
                            subscriptionListener.execute(stompFrame);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "STOMP message error (payload: " + text + ") " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged.
            Log.d(TAG, "websocket message received (bytes: " + bytes.toString() + ")");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The server or the peer started closing: mark disconnected and stop the
            // per-connection jobs without waiting for onClosed.
            if (ws != null && webSocket != ws) return;
            Log.i(TAG, "websocket closing (code: " + code + ", reason: " + reason + ")");
            connecting = false;
            setOnDisconnected();
            cancelScheduledFutures();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Runs the same teardown again; setOnDisconnected repeats its listener calls, while
            // updateNotification skips an unchanged state.
            if (ws != null && webSocket != ws) return;
            Log.d(TAG, "websocket closed (code: " + code + ", reason: " + reason + ")");
            setOnDisconnected();
            cancelScheduledFutures();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failed handshake or a broken socket; connecting is cleared so that reconnection
            // can be tried again.
            if (ws != null && webSocket != ws) return;
            connecting = false;
            Log.e(TAG, "websocket failure (error: " + t.toString() + ")");

            // A 403 whose body carries the DEVICE_NOT_FOUND status means the server no longer
            // knows this device, so it is unenrolled locally.
            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        String responseData = responseBody.string();
                        Log.e(TAG, "websocket failure (response: " + responseData + ")");
                        ResponseResult responseResult = new Gson().fromJson(
                                responseData, ResponseResult.class);
                        if (responseResult != null) {
                            if (responseResult.getStatus() == ErrorCode.DEVICE_NOT_FOUND.getCode()) {
                                Log.i(TAG, "Device is not enrolled. Unenrolling device...");
                                disconnect();
                                setOnUnenrolled();
                                updateNotification();
                                Log.i(TAG, "Device unenrolled");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Every failure of the current socket ends by marking disconnected, dropping the
            // socket and cancelling its jobs; the periodic connection check or network callbacks
            // reconnect later.
            setOnDisconnected();
            closeWebsocket();
            cancelScheduledFutures();
        }
    }
}
