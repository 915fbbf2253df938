/*
 * Stand-in for the ADC client (package sw.application.adcclient), another app on the device that
 * deploys what the agent asks for. It takes the agent's broadcasts and answers with the broadcasts
 * the agent's receivers handle: it downloads each file a deployment names over HTTP, removes the
 * packages an UninstallApp names and installs each InstallApp's file into the device's package
 * manager (Robolectric's), reports the download and deployment progress and the result, answers
 * deploy status queries from its own record, and holds the device name. The host registers it.
 * An app's file is a real APK: Robolectric's package manager reads its package name, version name
 * and version code from the file itself.
 */
package sw.programme.endecloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sw.programme.endecloud.GeneralDefine;
import sw.programme.endecloud.type.ADCCommand;

public final class AdcClient extends BroadcastReceiver {
    private final OkHttpClient httpClient = new OkHttpClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, String> deployStates = new ConcurrentHashMap<>();

    /** Whether it supports DeployFromOneAction, as its feature answer says. */
    public volatile boolean oneActionSupported = true;
    public volatile String deviceName = "";
    /** The Configure JSON of each DeployFromOneAction, the ZipPath of each DeployFromZip. */
    public final List<String> deployments = new CopyOnWriteArrayList<>();
    public final List<String> wifiSettings = new CopyOnWriteArrayList<>();
    public volatile int reboots;

    /** Installs the stand-in on the device: it receives the agent's ADC broadcasts. */
    public static AdcClient install(Context context) {
        AdcClient adcClient = new AdcClient();
        IntentFilter filter = new IntentFilter();
        for (ADCCommand command : ADCCommand.values()) {
            if (command != ADCCommand.UNKNOWN) filter.addAction(command.getIntentAction());
        }
        context.registerReceiver(adcClient, filter);
        return adcClient;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String finishId = intent.getStringExtra("Finish_ID");
        switch (commandOf(intent.getAction())) {
            case QUERY_FEATURE:
                context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_RESPONSE_FEATURE)
                        .putExtra("Finish_ID", finishId).putExtra("DeployFromOneAction", oneActionSupported));
                break;
            case DEPLOY_FROM_ONE_ACTION:
                String configure = intent.getStringExtra("Configure");
                deployments.add(configure);
                List<String> appUrls = new ArrayList<>();
                List<String> removedPackages = new ArrayList<>();
                List<String> files = fileUrls(configure, appUrls, removedPackages);
                worker.execute(() -> deploy(context, finishId, files, appUrls, removedPackages));
                break;
            case DEPLOY_FROM_ZIP:
                String zipPath = intent.getStringExtra("ZipPath");
                deployments.add(zipPath);
                List<String> urls = new ArrayList<>();
                urls.add(zipPath);
                worker.execute(() -> deploy(context, finishId, urls, Collections.emptyList(), Collections.emptyList()));
                break;
            case QUERY_DEPLOY_STATUS:
                context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT)
                        .putExtra("Finish_ID", finishId)
                        .putExtra("CurrentState", deployStates.getOrDefault(finishId, "No_Record")));
                break;
            case SET_DEVICE_NAME:
                deviceName = intent.getStringExtra("DeviceName");
                finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_SUCCESS, null);
                break;
            case GET_DEVICE_NAME:
                finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_SUCCESS, deviceName);
                break;
            case SET_SETTING_WIFI:
                wifiSettings.add(intent.getStringExtra("Configure"));
                finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_SUCCESS, null);
                break;
            case SET_REBOOT:
                reboots++;
                break;
            default:
                break;
        }
    }

    private static ADCCommand commandOf(String action) {
        for (ADCCommand command : ADCCommand.values()) {
            if (command.getIntentAction().equals(action)) return command;
        }
        return ADCCommand.UNKNOWN;
    }

    /**
     * The files a DeployFromOneAction names: its apps to install, also put in appUrls, and its ADC
     * zip. The packages it uninstalls go to removedPackages.
     */
    private static List<String> fileUrls(String configure, List<String> appUrls, List<String> removedPackages) {
        List<String> urls = new ArrayList<>();
        try {
            JSONArray actions = new JSONObject(configure).getJSONArray("Actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                JSONArray uninstall = action.optJSONArray("UninstallApp");
                for (int j = 0; uninstall != null && j < uninstall.length(); j++) removedPackages.add(uninstall.getString(j));
                if (action.has("InstallApp")) {
                    String filePath = action.getJSONObject("InstallApp").getString("FilePath");
                    appUrls.add(filePath);
                    urls.add(filePath);
                }
                if (action.has("DeployFromZip")) urls.add(action.getJSONObject("DeployFromZip").getString("FilePath"));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return urls;
    }

    private void deploy(Context context, String finishId, List<String> urls, List<String> appUrls, List<String> removedPackages) {
        deployStates.put(finishId, "Downloading_ADC_Project");
        List<byte[]> apps = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            try (Response response = httpClient.newCall(new Request.Builder().url(urls.get(i)).build()).execute()) {
                if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
                byte[] file = response.body().bytes();
                if (appUrls.contains(urls.get(i))) apps.add(file);
            } catch (Exception e) {
                deployStates.put(finishId, "Download_Fail_ADC_Project");
                finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_FAIL, null);
                return;
            }
            context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_DOWNLOAD_PROGRESS)
                    .putExtra("Finish_ID", finishId).putExtra("DL_Percentage", 100.0 * (i + 1) / urls.size()));
        }
        deployStates.put(finishId, "Deploying_ADC_Project");
        try {
            for (String packageName : removedPackages) shadowOf(context.getPackageManager()).removePackage(packageName);
            for (byte[] app : apps) install(context, app);
        } catch (Exception e) {
            deployStates.put(finishId, "Deploy_Fail_ADC_Project");
            finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_FAIL, null);
            return;
        }
        context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS)
                .putExtra("Finish_ID", finishId).putExtra("Percentage", 100.0));
        deployStates.put(finishId, "Deploy_Finish_ADC_Project");
        finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_SUCCESS, null);
    }

    /** Installs an APK under the package name and versions it carries. */
    private static void install(Context context, byte[] apk) throws Exception {
        File file = File.createTempFile("app", ".apk");
        try {
            Files.write(file.toPath(), apk);
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getPath(), 0);
            if (packageInfo == null) throw new IllegalArgumentException("Not an APK");
            shadowOf(packageManager).installPackage(packageInfo);
        } finally {
            file.delete();
        }
    }

    private static void finish(Context context, String finishId, String state, String deviceName) {
        Intent intent = new Intent(GeneralDefine.INTENT_ACTION_ADC_FINISH)
                .putExtra("Finish_ID", finishId).putExtra("Finish_State", state);
        if (deviceName != null) intent.putExtra("DeviceName", deviceName);
        context.sendBroadcast(intent);
    }
}
