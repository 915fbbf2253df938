/*
 * Stand-in for the ADC client (package sw.application.adcclient), another app on the device that
 * deploys what the agent asks for. It takes the agent's broadcasts and answers with the broadcasts
 * the agent's receivers handle: it downloads each file a deployment names over HTTP, reports the
 * download and deployment progress and the result, answers deploy status queries from its own
 * record, and holds the device name. The host registers it.
 */
package sw.programme.endecloud.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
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
                worker.execute(() -> deploy(context, finishId, fileUrls(configure)));
                break;
            case DEPLOY_FROM_ZIP:
                String zipPath = intent.getStringExtra("ZipPath");
                deployments.add(zipPath);
                List<String> urls = new ArrayList<>();
                urls.add(zipPath);
                worker.execute(() -> deploy(context, finishId, urls));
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

    /** The files a DeployFromOneAction names: its apps to install and its ADC zip. */
    private static List<String> fileUrls(String configure) {
        List<String> urls = new ArrayList<>();
        try {
            JSONArray actions = new JSONObject(configure).getJSONArray("Actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                if (action.has("InstallApp")) urls.add(action.getJSONObject("InstallApp").getString("FilePath"));
                if (action.has("DeployFromZip")) urls.add(action.getJSONObject("DeployFromZip").getString("FilePath"));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return urls;
    }

    private void deploy(Context context, String finishId, List<String> urls) {
        deployStates.put(finishId, "Downloading_ADC_Project");
        for (int i = 0; i < urls.size(); i++) {
            try (Response response = httpClient.newCall(new Request.Builder().url(urls.get(i)).build()).execute()) {
                if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
                response.body().bytes();
            } catch (Exception e) {
                deployStates.put(finishId, "Download_Fail_ADC_Project");
                finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_FAIL, null);
                return;
            }
            context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_DOWNLOAD_PROGRESS)
                    .putExtra("Finish_ID", finishId).putExtra("DL_Percentage", 100.0 * (i + 1) / urls.size()));
        }
        deployStates.put(finishId, "Deploying_ADC_Project");
        context.sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS)
                .putExtra("Finish_ID", finishId).putExtra("Percentage", 100.0));
        deployStates.put(finishId, "Deploy_Finish_ADC_Project");
        finish(context, finishId, GeneralDefine.ADC_DEPLOY_STATE_SUCCESS, null);
    }

    private static void finish(Context context, String finishId, String state, String deviceName) {
        Intent intent = new Intent(GeneralDefine.INTENT_ACTION_ADC_FINISH)
                .putExtra("Finish_ID", finishId).putExtra("Finish_State", state);
        if (deviceName != null) intent.putExtra("DeviceName", deviceName);
        context.sendBroadcast(intent);
    }
}
