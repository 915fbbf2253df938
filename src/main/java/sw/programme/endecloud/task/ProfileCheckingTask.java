/*
 * Decides on each run whether the device must apply a server profile, and if so sends one
 * broadcast to the ADC client package that uninstalls, installs, sets permissions, blocklists apps
 * and deploys a zip. run compares the profile with installed packages and with values kept by
 * PrefsUtil, filling the to-be sets and lists and the three flags. checkAgilitySettings may then
 * start its own repeating delivery of agility settings, and checkProfileDeployment calls
 * prepareToDeploy when there is work. When files must be downloaded, prepareToDeploy probes the
 * file server, and checkFileServiceStatus polls the water level on a scheduled executor until it
 * is ready or the time limit passes. Both paths end in onDeploymentServiceReady or
 * onDeploymentServiceBusy, which read the fields filled during run and report to the
 * DeployEventListener.
 */
package sw.programme.endecloud.task;

import static sw.programme.endecloud.GeneralDefine.AGILITY_SETTINGS_VALUE_NO;
import static sw.programme.endecloud.GeneralDefine.AGILITY_SETTINGS_VALUE_YES;
import static sw.programme.endecloud.GeneralDefine.FILE_SERVER_HEALTH_STATUS_URI;
import static sw.programme.endecloud.GeneralDefine.FILE_SERVICE_STATUS_URI;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_AGILITY_DATA;
import static sw.programme.endecloud.GeneralDefine.MIN_DATA_VERSION_FOR_FILE_SERVICE_WATER_LEVEL;
import static sw.programme.endecloud.GeneralDefine.PACKAGE_NAME_ADC_CLIENT;
import static sw.programme.endecloud.GeneralDefine.PACKAGE_NAME_AGILITY_INTELLIGENCE;
import static sw.programme.endecloud.GeneralDefine.REQUEST_URL_FORMAT;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.listener.DeploymentServiceCheckingEventListener;
import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.model.ADCAction;
import sw.programme.endecloud.model.ADCActionAppManagerBlockList;
import sw.programme.endecloud.model.ADCActionDeployFromZip;
import sw.programme.endecloud.model.ADCActionInstallApp;
import sw.programme.endecloud.model.ADCActionPermissionApp;
import sw.programme.endecloud.model.ADCActionUninstallApp;
import sw.programme.endecloud.model.ADCDeployFromOneAction;
import sw.programme.endecloud.model.ProfileAppInfo;
import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.model.ProfileSettingsAgility;
import sw.programme.endecloud.model.ResponseResult;
import sw.programme.endecloud.type.ADCCommand;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.type.FileType;
import sw.programme.endecloud.type.ServerRestResponse;
import sw.programme.endecloud.util.AppUtil;
import sw.programme.endecloud.util.EDCResourceUtil;
import sw.programme.endecloud.util.PrefsUtil;
import sw.programme.endecloud.util.RandomUtil;

/**
 * Runnable so it can be handed to an executor, and also its own
 * DeploymentServiceCheckingEventListener, because the file-service poll calls back into
 * onDeploymentServiceReady and onDeploymentServiceBusy on this same instance.
 */
public class ProfileCheckingTask implements Runnable, DeploymentServiceCheckingEventListener {

    private static final String TAG = "EnDeCloudProfileCheck";
    /**
     * The poll interval is 30 seconds. The limit is 5 minutes (300000 ms) without a ready answer
     * before the service counts as busy. Ready means a water level below 50.
     */
    private static final int FILE_SERVICE_CHECKING_INTERVAL_MILLIS = 30000;
    private static final int MAX_TIME_DIFF_CHECK_FILE_SERVICE_STATUS = 300000;
    private static final int WATER_LEVEL_THRESHOLD = 50;

    private final Context context;
    private final ProfileInfo profileInfo;
    private final DeployEventListener deployEventListener;
    private final OkHttpClient httpClient;
    /**
     * Host, port and data version are read once from PrefsUtil in the constructor, so a value
     * changed in preferences afterwards does not affect this instance.
     */
    private final String serverAddress;
    private final int serverPort;
    private final int dataVersion;
    /**
     * Chooses between the combined action broadcast and the zip-only broadcast; when false, app
     * and blocklist preparation is skipped and those fields stay null.
     */
    private final boolean deployFromOneActionSupported;

    /**
     * Set by checkProfileDeployment; true sends prepareToDeploy through the file server probe and
     * water level poll, rather than straight to onDeploymentServiceReady.
     */
    private boolean fileDownloadNeeded;
    /**
     * Result of isFileServerAvailable, passed to every EDCResourceUtil.getFileUrl call so all URLs
     * in one deployment use the same server choice.
     */
    private boolean fileServerAvailable;
    /**
     * True only when the profile names a nonzero ADC file id and revision that is new to this
     * device; it makes onDeploymentServiceReady build a zip path.
     */
    private boolean adcZipFileDeploymentNeeded;

    /**
     * Null until prepareToBeInstalledAndRemovedApps runs, which happens only with one-action
     * support; every reader checks for null before use.
     */
    private HashSet<String> toBeRemovedAppPackageNameSet;
    private List<ProfileAppInfo> toBeInstalledAppInfoList;
    private List<ProfileAppInfo> toBePerformedPermissionAppInfoList;
    /**
     * Null means the blocklist is unchanged and no block list action is sent; an empty set means
     * the profile's list changed to empty, and a block list action with no packages is still sent.
     */
    private HashSet<String> toBeBlacklistedPackageNameSet;

    /**
     * Single-thread scheduler for the water level poll; it is shut down on a ready reading, on the
     * time limit, or at once when the data version is too old for polling.
     */
    private final ScheduledExecutorService checkFileServiceStatusExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set when polling starts; each poll measures the elapsed time from it against the five-minute
     * limit.
     */
    private long fileServiceCheckingStartTime;
    /**
     * Reset to zero before scheduling and then updated only from the agility delivery scheduler's
     * single thread, counting its ticks.
     */
    private int agilitySettingsCheckingCount;

    public ProfileCheckingTask(Context context, ProfileInfo profileInfo, DeployEventListener deployEventListener,
                               OkHttpClient httpClient, boolean deployFromOneActionSupported) {
        this.context = context;
        this.profileInfo = profileInfo;
        this.deployEventListener = deployEventListener;
        this.httpClient = httpClient;
        this.deployFromOneActionSupported = deployFromOneActionSupported;
        this.serverAddress = PrefsUtil.getServerHost(context);
        this.serverPort = PrefsUtil.getServerPort(context);
        this.dataVersion = PrefsUtil.getDataVersion(context);
    }

    @Override
    public void run() {
        try {
            // A saved id of zero or less means no profile was recorded yet, so a first profile
            // raises no onProfileChanged; with saved 3 and server 5, onProfileChanged(5) is
            // called.
            int savedProfileId = PrefsUtil.getProfileId(context);
            if (savedProfileId > 0 && profileInfo.getId() != savedProfileId && deployEventListener != null) {
                deployEventListener.onProfileChanged(profileInfo.getId());
            }

            // Preparation must come before both checks below: checkAgilitySettings reads the
            // removal set, and checkProfileDeployment decides from all four collections.
            if (deployFromOneActionSupported) {
                prepareToBeInstalledAndRemovedApps();
                prepareToBeBlacklistedPackageNames();
            }
            checkAgilitySettings();
            checkProfileDeployment();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reached from prepareToDeploy on the calling thread when no download is needed, or from the
     * poll thread; it reads the flags and collections filled during run, so it must not be called
     * before them.
     */
    @Override
    public void onDeploymentServiceReady() {
        try {
            Log.i(TAG, "Deployment service is ready. Prepare to deploy configurations.");
            if (deployEventListener != null) {
                deployEventListener.onDeploymentStarted(profileInfo);
            }

            // The same finish id is stored in preferences and put in the Finish_ID extra, so the
            // saved value and the broadcast carry one id.
            String finishId = ADCCommand.generateFinishId();
            PrefsUtil.setProfileDeployingFinishId(context, finishId);

            String zipFilePath = null;
            // The zip URL is built once here and used by either branch below; null means no zip
            // action and no zip broadcast.
            if (adcZipFileDeploymentNeeded) {
                zipFilePath = EDCResourceUtil.getFileUrl(serverAddress, serverPort, profileInfo.getFileServerPort(),
                        fileServerAvailable, dataVersion, FileType.ADC, profileInfo.getAdcFileId(), profileInfo.getAdcFileRevisionId(),
                        profileInfo.getAdcFileName());
            }

            Intent intent = null;
            if (deployFromOneActionSupported) {
                // Actions are added in a fixed order: uninstalls, installs, permissions, block
                // list, zip. A downgrade relies on this order, because its package is uninstalled
                // before the older APK is installed.
                List<ADCAction> actions = new ArrayList<>();
                if (toBeRemovedAppPackageNameSet != null && !toBeRemovedAppPackageNameSet.isEmpty()) {
                    // All removals go into a single uninstall action, while each install and each
                    // permission change below gets an action of its own.
                    ADCActionUninstallApp.Builder uninstallAppActionBuilder = new ADCActionUninstallApp.Builder();
                    for (String packageName : toBeRemovedAppPackageNameSet) {
                        Log.i(TAG, "Prepare to uninstall app (package name: " + packageName + ")");
                        uninstallAppActionBuilder.addPackageName(packageName);
                    }
                    actions.add(uninstallAppActionBuilder.build());
                }
                if (toBeInstalledAppInfoList != null && !toBeInstalledAppInfoList.isEmpty()) {
                    for (ProfileAppInfo appInfo : toBeInstalledAppInfoList) {
                        String filePath = EDCResourceUtil.getFileUrl(serverAddress, serverPort, profileInfo.getFileServerPort(),
                                fileServerAvailable, dataVersion, FileType.APK, appInfo.getFileId(), appInfo.getFileRevisionId(),
                                appInfo.getFileName());
                        Log.i(TAG, "Prepare to install app (package name: " + appInfo.getPackageName() + ", permission granted: "
                                + appInfo.isPermissionsGranted() + ", file url: " + filePath + ")");
                        // The local path is given the same server URL as the file path.
                        ADCActionInstallApp installAppAction = new ADCActionInstallApp.Builder()
                                .fileName(appInfo.getFileName())
                                .filePath(filePath)
                                .localPath(filePath)
                                .build();
                        actions.add(installAppAction);
                    }
                }
                if (toBePerformedPermissionAppInfoList != null && !toBePerformedPermissionAppInfoList.isEmpty()) {
                    for (ProfileAppInfo appInfo : toBePerformedPermissionAppInfoList) {
                        Log.i(TAG, "Prepare to perform app permission (package name: " + appInfo.getPackageName() + ", grant permission: "
                                + appInfo.isPermissionsGranted() + ")");
                        ADCActionPermissionApp permissionAppAction = new ADCActionPermissionApp.Builder()
                                .name(appInfo.getFileName())
                                .packageName(appInfo.getPackageName())
                                .allPermissions(appInfo.isPermissionsGranted())
                                .build();
                        actions.add(permissionAppAction);
                    }
                }
                // Checked for null, not for emptiness, so a profile that clears its blocklist
                // still sends an empty block list action.
                if (toBeBlacklistedPackageNameSet != null) {
                    ADCActionAppManagerBlockList.Builder appManagerBlockListActionBuilder = new ADCActionAppManagerBlockList.Builder();
                    StringBuilder sb = new StringBuilder();
                    for (String packageName : toBeBlacklistedPackageNameSet) {
                        appManagerBlockListActionBuilder.addPackageName(packageName);
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(packageName);
                    }
                    // Logs the word empty instead of a blank list when the set holds no packages.
                    Log.i(TAG, "Prepare to blacklist apps (" + (sb.length() > 0 ? sb.toString() : "empty") + ")");
                    actions.add(appManagerBlockListActionBuilder.build());
                }
                if (zipFilePath != null) {
                    Log.i(TAG, "Prepare to deploy ADC file (file url: " + zipFilePath + ")");
                    ADCActionDeployFromZip zipFileAction = new ADCActionDeployFromZip.Builder().filePath(zipFilePath).build();
                    actions.add(zipFileAction);
                }
                // The first argument is the action count as a string; two grouped uninstalls plus
                // one install make a list of 2 actions and a count of "2".
                ADCDeployFromOneAction deployFromOneAction = new ADCDeployFromOneAction(String.valueOf(actions.size()), actions);
                // disableHtmlEscaping keeps characters such as = and & in file URLs literal
                // instead of turning them into Gson's default unicode escapes.
                String adcCommandDataJson = new GsonBuilder().disableHtmlEscaping().create().toJson(deployFromOneAction);
                intent = new Intent(ADCCommand.DEPLOY_FROM_ONE_ACTION.getIntentAction());
                intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
                intent.putExtra("Configure", adcCommandDataJson);
                intent.putExtra("Finish_ID", finishId);
            } else {
                // Without one-action support only the zip can be deployed; with no zip, no intent
                // is built.
                if (zipFilePath != null) {
                    Log.i(TAG, "Prepare to deploy ADC file (file url: " + zipFilePath + ")");
                    intent = new Intent(ADCCommand.DEPLOY_FROM_ZIP.getIntentAction());
                    intent.setPackage(PACKAGE_NAME_ADC_CLIENT);
                    intent.putExtra("ZipPath", zipFilePath);
                    intent.putExtra("Finish_ID", finishId);
                }
            }
            // The intent is null only on the zip-only path with no zip; then nothing is broadcast,
            // and this method makes no further listener call after onDeploymentStarted.
            if (intent != null) {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // A failure while building or sending the broadcast is reported as SYSTEM_ERROR, after
            // onDeploymentStarted may already have been called.
            if (deployEventListener != null) {
                deployEventListener.onDeploymentError(ErrorCode.SYSTEM_ERROR);
            }
        }
    }

    /**
     * This is called when the file service gives no reading below the threshold within the time
     * limit.
     */
    @Override
    public void onDeploymentServiceBusy() {
        Log.e(TAG, "File service is busy");
        if (deployEventListener != null) {
            deployEventListener.onDeploymentError(ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Decides whether anything must be deployed, sets the download and zip flags read later, and
     * starts preparation. The ADC zip rules are the same in both branches; only the one-action
     * branch also counts app and blocklist work.
     */
    private void checkProfileDeployment() {
        try {
            boolean deployNeeded = false;
            int savedProfileId = PrefsUtil.getProfileId(context);
            int savedProfileRevisionId = PrefsUtil.getProfileRevisionId(context);
            int savedAdcFileId = PrefsUtil.getADCFileId(context);
            int savedAdcFileRevisionId = PrefsUtil.getADCFileRevisionId(context);

            if (deployFromOneActionSupported) {
                // A new profile id needs the zip whenever the profile names an ADC file; a zero
                // file id or zero revision means it has none, so nothing zip-related is deployed.
                if (savedProfileId != profileInfo.getId()) {
                    if (profileInfo.getAdcFileId() != 0 && profileInfo.getAdcFileRevisionId() != 0) {
                        adcZipFileDeploymentNeeded = true;
                        fileDownloadNeeded = true;
                        deployNeeded = true;
                    }
                } else if (savedProfileRevisionId != profileInfo.getLatestRevisionId()) {
                    if (profileInfo.getAdcFileId() != 0 && profileInfo.getAdcFileRevisionId() != 0) {
                        if (savedAdcFileId != profileInfo.getAdcFileId() || savedAdcFileRevisionId != profileInfo.getAdcFileRevisionId()) {
                            adcZipFileDeploymentNeeded = true;
                            fileDownloadNeeded = true;
                            deployNeeded = true;
                        }
                    }
                }

                // Only installs need a download; removals or permission changes alone still
                // deploy, but they skip the file server checks.
                if ((toBeInstalledAppInfoList != null && !toBeInstalledAppInfoList.isEmpty())
                        || (toBeRemovedAppPackageNameSet != null && !toBeRemovedAppPackageNameSet.isEmpty())
                        || (toBePerformedPermissionAppInfoList != null && !toBePerformedPermissionAppInfoList.isEmpty())) {
                    if (toBeInstalledAppInfoList != null && !toBeInstalledAppInfoList.isEmpty()) {
                        fileDownloadNeeded = true;
                    }
                    deployNeeded = true;
                }

                // A non-null blocklist set always means the blocklist changed, so it forces
                // deployment even when nothing else needs doing.
                if (toBeBlacklistedPackageNameSet != null) {
                    deployNeeded = true;
                }
            } else {
                if (savedProfileId != profileInfo.getId()) {
                    if (profileInfo.getAdcFileId() != 0 && profileInfo.getAdcFileRevisionId() != 0) {
                        adcZipFileDeploymentNeeded = true;
                        fileDownloadNeeded = true;
                        deployNeeded = true;
                    }
                } else if (savedProfileRevisionId != profileInfo.getLatestRevisionId()) {
                    if (profileInfo.getAdcFileId() != 0 && profileInfo.getAdcFileRevisionId() != 0) {
                        if (savedAdcFileId != profileInfo.getAdcFileId() || savedAdcFileRevisionId != profileInfo.getAdcFileRevisionId()) {
                            adcZipFileDeploymentNeeded = true;
                            fileDownloadNeeded = true;
                            deployNeeded = true;
                        }
                    }
                }
            }

            if (deployNeeded) {
                prepareToDeploy();
            }

            // When the profile id or revision changed but nothing needed deploying, the listener
            // still gets onDeploymentStarted and then onDeploymentCompleted(true), 1.5 seconds
            // apart, so a change with no actions is reported as a finished deployment.
            if (savedProfileId != profileInfo.getId() || savedProfileRevisionId != profileInfo.getLatestRevisionId()) {
                if (!deployNeeded && deployEventListener != null) {
                    deployEventListener.onDeploymentStarted(profileInfo);
                    Thread.sleep(1500);
                    deployEventListener.onDeploymentCompleted(true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Delivers the profile's agility settings by broadcast only when settings exist, the current
     * revision is not confirmed, and the agility package is installed and not being removed.
     */
    private void checkAgilitySettings() {
        try {
            // Skips delivery when this deployment uninstalls the agility package; without
            // one-action support the set is null, so this check never returns early.
            if (toBeRemovedAppPackageNameSet != null && toBeRemovedAppPackageNameSet.contains(PACKAGE_NAME_AGILITY_INTELLIGENCE)) {
                return;
            }

            ProfileSettingsAgility settings = profileInfo.getAgilitySettings();
            if (settings == null) {
                return;
            }

            // Confirmation is looked up per profile revision, so a new revision sends the settings
            // again even if an older revision was confirmed.
            boolean settingsConfirmed = PrefsUtil.isAgilitySettingsConfirmed(context, profileInfo.getLatestRevisionId());
            if (settingsConfirmed) {
                return;
            }

            PackageInfo agiQssPackageInfo = AppUtil.getAppPackageInfo(context, PACKAGE_NAME_AGILITY_INTELLIGENCE);
            if (agiQssPackageInfo == null) {
                Log.d(TAG, "Agility Intelligence not installed");
                return;
            } else {
                Log.d(TAG, "Agility Intelligence installed (version: " + agiQssPackageInfo.versionName + ")");
            }
            agilitySettingsCheckingCount = 0;

            // Deliver the settings until confirmed, giving up after the second attempt
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            // Runs at once and then 5 seconds after each run ends: tick 1 sends; tick 2 starts the
            // agility service, waits 3 seconds and sends again; tick 3, or any tick that finds
            // confirmation, shuts the executor down.
            executorService.scheduleWithFixedDelay(() -> {
                try {
                    agilitySettingsCheckingCount += 1;
                    boolean settingConfirmed = PrefsUtil.isAgilitySettingsConfirmed(context, profileInfo.getLatestRevisionId());
                    if (settingConfirmed || agilitySettingsCheckingCount > 2) {
                        executorService.shutdownNow();
                        return;
                    }

                    if (agilitySettingsCheckingCount > 1) {
                        Log.i(TAG, "Trying to start agility service...");
                        AppUtil.startAgilityService(context);
                        Thread.sleep(3000);
                    }

                    // Both flags map booleans onto the shared YES and NO constants that are
                    // written into the settings JSON.
                    int activated = AGILITY_SETTINGS_VALUE_NO;
                    if (settings.isActivated()) {
                        Log.i(TAG, "Trying to activate agility service...");
                        activated = AGILITY_SETTINGS_VALUE_YES;
                    } else {
                        Log.i(TAG, "Trying to deactivate agility service...");
                    }

                    int proxyEnabled = AGILITY_SETTINGS_VALUE_NO;
                    if (settings.isProxyEnabled()) {
                        Log.i(TAG, "Trying to enable Agility EnDeCloud Proxy...");
                        proxyEnabled = AGILITY_SETTINGS_VALUE_YES;
                    } else {
                        Log.i(TAG, "Trying to disable Agility EnDeCloud Proxy...");
                    }

                    JSONObject settingsJsonObject = new JSONObject();
                    settingsJsonObject.put("activated", activated);
                    settingsJsonObject.put("proxyenabled", proxyEnabled);
                    String settingsJsonStr = settingsJsonObject.toString();
                    // One time string is passed to the checksum and also put in the payload, so
                    // the two always carry the same value.
                    String time = String.valueOf(System.currentTimeMillis());
                    String checksum = EnDeCloudAgentDataManager.getAgilitySettingsDeliveryChecksum(settingsJsonStr, profileInfo.getLatestRevisionId(), time);
                    // A null checksum means nothing is broadcast on this tick, but the tick still
                    // counts toward the limit of two sends.
                    if (checksum != null) {
                        JSONObject dataJsonObject = new JSONObject();
                        dataJsonObject.put("settings", settingsJsonStr);
                        dataJsonObject.put("profilerevid", profileInfo.getLatestRevisionId());
                        dataJsonObject.put("time", time);
                        dataJsonObject.put("checksum", checksum);

                        Intent intent = new Intent();
                        intent.setAction(INTENT_ACTION_AGILITY_SETTINGS_DELIVERY);
                        intent.putExtra(INTENT_EXTRA_KEY_AGILITY_DATA, dataJsonObject.toString());
                        context.sendBroadcast(intent);
                    } else {
                        Log.e(TAG, "Unable to perform actions for agility service");
                    }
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
     * Both paths call onDeploymentPreparingStarted before readiness is decided. With downloads,
     * readiness comes later through checkFileServiceStatus; without them, it comes on this thread
     * after a one-second pause.
     */
    private void prepareToDeploy() {
        try {
            Log.i(TAG, "Preparing to deploy new configuration...");

            if (fileDownloadNeeded) {
                // Sets the field before polling, so URLs built in onDeploymentServiceReady use the
                // file server only when its health check passed.
                fileServerAvailable = isFileServerAvailable();
                // Polling goes to the file server port when it answered and to the main server
                // port otherwise; a healthy file port 8090 gives 8090, an unhealthy one gives the
                // saved server port.
                int port = fileServerAvailable ? profileInfo.getFileServerPort() : serverPort;
                if (deployEventListener != null) {
                    deployEventListener.onDeploymentPreparingStarted();
                }
                checkFileServiceStatus(serverAddress, port);
            } else {
                if (deployEventListener != null) {
                    deployEventListener.onDeploymentPreparingStarted();
                }
                Thread.sleep(1000);
                onDeploymentServiceReady();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            if (deployEventListener != null) {
                deployEventListener.onDeploymentError(ErrorCode.SYSTEM_ERROR);
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a body whose parsed status is also 200; a port of zero
     * or less, any other status, a missing or unparsable body, or a network error all give false
     * after logging.
     */
    private boolean isFileServerAvailable() {
        try {
            int port = profileInfo.getFileServerPort();
            if (port <= 0) {
                return false;
            }
            String url = String.format(REQUEST_URL_FORMAT, serverAddress, port, FILE_SERVER_HEALTH_STATUS_URI);
            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();
            int httpStatus = response.code();
            // The response is closed on this error path before throwing; on the success path,
            // body.string() below reads the body to its end and closes it.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                response.close();
                throw new Exception("Fail to get file server health status (http status: " + httpStatus + ")");
            }
            ResponseBody body = response.body();
            if (body != null) {
                String bodyString = body.string();
                // The JSON status is checked separately from the HTTP code, so an HTTP 200 whose
                // body has a non-200 status still counts as not ready.
                ResponseResult result = new Gson().fromJson(bodyString, ResponseResult.class);
                if (result != null) {
                    if (result.getStatus() == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        throw new Exception("File server is not ready (".concat(url).concat(")"));
                    }
                } else {
                    throw new Exception("Unable to parse response content (".concat(url).concat(")"));
                }
            } else {
                throw new Exception("Response body is null (".concat(url).concat(")"));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The parameters shadow the fields: serverPort here is the port chosen in prepareToDeploy,
     * which may be the file server port rather than the saved server port.
     */
    private void checkFileServiceStatus(final String serverAddress, final int serverPort) {
        // Older data versions skip the water level poll and go straight to
        // onDeploymentServiceReady on the calling thread.
        if (dataVersion >= MIN_DATA_VERSION_FOR_FILE_SERVICE_WATER_LEVEL) {
            fileServiceCheckingStartTime = System.currentTimeMillis();
            // A random start delay staggers the first poll: a value of 7 gives 7000 ms, so polls
            // come at about 7 s and then about 30 s after each poll ends.
            int initDelay = RandomUtil.getRandomNumber(3, 15) * 1000;
            // Readiness and busy callbacks are made from this poll thread, so the deployment
            // broadcast is built and sent there, not on the thread that called run.
            checkFileServiceStatusExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    String url = String.format(REQUEST_URL_FORMAT, serverAddress, serverPort, FILE_SERVICE_STATUS_URI);
                    Request request = new Request.Builder().url(url).build();
                    Response response = httpClient.newCall(request).execute();
                    int httpStatus = response.code();
                    if (httpStatus != HttpURLConnection.HTTP_OK) {
                        response.close();
                        throw new Exception("Fail to get file service status (http status: " + httpStatus + ")");
                    }
                    ResponseBody body = response.body();
                    if (body != null) {
                        String bodyString = body.string();
                        // The body is parsed twice: once into ServerRestResponse to check its
                        // status, then as a raw JSONObject to read data.wl.
                        ServerRestResponse result = new Gson().fromJson(bodyString, ServerRestResponse.class);
                        if (result != null) {
                            if (result.getStatus() != HttpURLConnection.HTTP_OK) {
                                throw new Exception("Invalid status for file service status (status: " + result.getStatus() + ")");
                            }
                        } else {
                            throw new Exception("Invalid file service status");
                        }
                        JSONObject bodyJsonObject = new JSONObject(bodyString);
                        if (bodyJsonObject.has("data")) {
                            JSONObject dataJsonObject = bodyJsonObject.getJSONObject("data");
                            if (dataJsonObject.has("wl")) {
                                // getInt throws for a non-numeric wl; that, like a missing data or
                                // wl key, becomes a logged failed poll.
                                int waterLevel = dataJsonObject.getInt("wl");
                                Log.i(TAG, "File service status (water level: " + waterLevel + ")");
                                // A reading of 42 is ready and stops polling; 50 or 73 falls
                                // through to the time check and is polled again.
                                if (waterLevel < WATER_LEVEL_THRESHOLD) {
                                    onDeploymentServiceReady();
                                    // shutdown stops further scheduled polls, and the return skips
                                    // the time check, so busy is never also reported on a ready
                                    // tick.
                                    checkFileServiceStatusExecutorService.shutdown();
                                    return;
                                }
                            } else {
                                throw new Exception("Invalid body (wl not exist)");
                            }
                        } else {
                            throw new Exception("Invalid status for file service status (data is null)");
                        }
                    } else {
                        throw new Exception("Response body is null (".concat(url).concat(")"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                // A reading at or above the threshold and a poll that fails both count toward the
                // five-minute limit. Polling goes on at the next interval until it is reached.
                if (System.currentTimeMillis() - fileServiceCheckingStartTime > MAX_TIME_DIFF_CHECK_FILE_SERVICE_STATUS) {
                    // With polling started at T, a failed or high reading at T+277 s polls again,
                    // while one at T+307 s exceeds 300000 ms, reports busy once, and the shutdown
                    // cancels later polls.
                    onDeploymentServiceBusy();
                    checkFileServiceStatusExecutorService.shutdown();
                }
            }, initDelay, FILE_SERVICE_CHECKING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            // On this path the executor was never given a task; it is shut down here as well.
            onDeploymentServiceReady();
            checkFileServiceStatusExecutorService.shutdown();
        }
    }

    /**
     * Compares each profile app with the installed package and with the package and permission
     * records kept in preferences, filling the removal set, install list and permission list. A
     * profile with no app list leaves all three null, which later code treats as no app work.
     */
    private void prepareToBeInstalledAndRemovedApps() {
        List<ProfileAppInfo> appInfoList = profileInfo.getApps();
        if (appInfoList == null) {
            return;
        }

        String appsJsonString = PrefsUtil.getAppsData(context);
        List<String> lastPkgList;
        // An empty stored string means there is no earlier app list; otherwise it is read as a
        // JSON array of package names.
        if (appsJsonString.isEmpty()) {
            lastPkgList = new ArrayList<>();
        } else {
            Type lastPkgListType = new TypeToken<List<String>>(){}.getType();
            lastPkgList = new Gson().fromJson(appsJsonString, lastPkgListType);
        }

        String appsPermissionJsonString = PrefsUtil.getAppsPermissionData(context);
        Map<String, Boolean> lastAppsPermissions;
        if (appsPermissionJsonString.isEmpty()) {
            lastAppsPermissions = new TreeMap<>();
        } else {
            Type appsPermissionsListType = new TypeToken<TreeMap<String, Boolean>>(){}.getType();
            lastAppsPermissions = new Gson().fromJson(appsPermissionJsonString, appsPermissionsListType);
        }

        final int appMatchingFlags = PackageManager.GET_PERMISSIONS;
        // Recreated on every call, so the results reflect only the current profile.
        toBeRemovedAppPackageNameSet = new HashSet<>();
        toBeInstalledAppInfoList = new ArrayList<>();
        toBePerformedPermissionAppInfoList = new ArrayList<>();

        HashSet<String> currentPkgSet = new HashSet<>();
        HashSet<String> toBeInstalledOrUpdatedPackageNameSet = new HashSet<>();
        for (ProfileAppInfo appInfo : appInfoList) {
            String packageName = appInfo.getPackageName();
            // Apps without a package name are skipped entirely and never enter currentPkgSet, so
            // they cannot shield a previous package from removal.
            if (packageName == null || packageName.isEmpty()) {
                continue;
            }
            currentPkgSet.add(packageName);

            PackageInfo currentPackageInfo = AppUtil.getAppPackageInfo(context, packageName, appMatchingFlags);
            // A package that is not installed is queued for installation and for applying its
            // permission setting.
            if (currentPackageInfo == null) {
                toBeInstalledAppInfoList.add(appInfo);
                toBePerformedPermissionAppInfoList.add(appInfo);
                toBeInstalledOrUpdatedPackageNameSet.add(packageName);
                continue;
            }
            String version = appInfo.getVersion();
            // An installed app with no version in the profile is left alone, including its
            // permissions.
            if (version == null || version.isEmpty()) {
                continue;
            }
            // Versions are compared by name first, and only a differing name looks at version
            // codes: profile 2.0 code 20 over installed code 15 is an update; profile code 10 over
            // installed code 15 is also queued for removal so it can be reinstalled older.
            if (!version.equals(currentPackageInfo.versionName)) {
                int versionCode = appInfo.getVersionCode();
                // A negative profile version code skips the app, even though its version name
                // differs.
                if (versionCode < 0) {
                    continue;
                }
                int currentVersionCode;
                // getLongVersionCode exists from API 28; earlier releases read the int versionCode
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentVersionCode = (int) currentPackageInfo.getLongVersionCode();
                } else {
                    currentVersionCode = currentPackageInfo.versionCode;
                }
                // A downgrade needs the installed app removed first
                if (versionCode < currentVersionCode) {
                    toBeRemovedAppPackageNameSet.add(packageName);
                }
                toBeInstalledAppInfoList.add(appInfo);
                toBePerformedPermissionAppInfoList.add(appInfo);
                toBeInstalledOrUpdatedPackageNameSet.add(packageName);
            } else {
                // With the same version, only the permission choice is compared with the stored
                // one; a package with no stored value or a null value counts as not granted, so a
                // profile that grants it permissions triggers a permission action.
                boolean lastGranted = false;
                if (lastAppsPermissions.containsKey(packageName)) {
                    Boolean grantedVal = lastAppsPermissions.get(packageName);
                    if (grantedVal != null) {
                        lastGranted = grantedVal;
                    }
                }
                if (lastGranted != appInfo.isPermissionsGranted()) {
                    toBePerformedPermissionAppInfoList.add(appInfo);
                }
            }
        }

        // Packages from the previous app list that are absent from this profile are uninstalled; a
        // last list of [a, b] against a profile of [b, c] adds a to the removal set.
        for (String lastPackageName : lastPkgList) {
            if (currentPkgSet.contains(lastPackageName)) {
                continue;
            }
            if (toBeRemovedAppPackageNameSet.contains(lastPackageName)) {
                continue;
            }
            if (toBeInstalledOrUpdatedPackageNameSet.contains(lastPackageName)) {
                continue;
            }
            toBeRemovedAppPackageNameSet.add(lastPackageName);
        }
    }

    /**
     * Leaves the blocklist set null unless the profile's list differs from the stored one; a null
     * profile list also leaves it null.
     */
    private void prepareToBeBlacklistedPackageNames() {
        List<String> blacklistPkgList = profileInfo.getBlacklistPkgs();
        if (blacklistPkgList == null) {
            return;
        }

        String blacklistPkgsJsonString = PrefsUtil.getBlacklistedPkgsData(context);
        List<String> lastBlacklistPkgs;
        if (blacklistPkgsJsonString.isEmpty()) {
            lastBlacklistPkgs = new ArrayList<>();
        } else {
            Type blacklistPkgsListType = new TypeToken<List<String>>(){}.getType();
            lastBlacklistPkgs = new Gson().fromJson(blacklistPkgsJsonString, blacklistPkgsListType);
        }

        boolean changedBlacklistPkgs = false;
        // A size change alone marks a change. With equal sizes, every profile entry must appear in
        // the stored list, so [x, y] against [y, x] is unchanged, while [x, y] against [x, z] is
        // changed.
        if (blacklistPkgList.size() != lastBlacklistPkgs.size()) {
            changedBlacklistPkgs = true;
        } else {
            if (!blacklistPkgList.isEmpty()) {
                for (String pkg : blacklistPkgList) {
                    if (!lastBlacklistPkgs.contains(pkg)) {
                        changedBlacklistPkgs = true;
                        break;
                    }
                }
            }
        }
        if (changedBlacklistPkgs) {
            // Building a set drops repeated package names from the profile's list.
            toBeBlacklistedPackageNameSet = new HashSet<>();
            for (String pkg : blacklistPkgList) {
                if (!toBeBlacklistedPackageNameSet.contains(pkg)) {
                    toBeBlacklistedPackageNameSet.add(pkg);
                }
            }
        }
    }

}
