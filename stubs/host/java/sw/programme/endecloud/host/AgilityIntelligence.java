/*
 * Stand-in for the Agility Intelligence app (package sw.programme.agilityintelligence), another
 * app on the device. It sends its data requests to the agent and takes the answers, and it takes
 * the settings and the unenrolled event the agent delivers, checks their checksums and confirms
 * them by the native library's rules. The host installs it.
 */
package sw.programme.endecloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sw.programme.endecloud.GeneralDefine;

public final class AgilityIntelligence extends BroadcastReceiver {
    private static final String ACTION_REQUEST_DATA = "sw.programme.endecloud.CAI_ON_PREMISES_REQUEST_DATA";
    private static final String ACTION_RESPONSE = "sw.programme.endecloud.CAI_ON_PREMISES_RESPONSE";

    /** The agent's answers to its data requests: {status, dataRequestId}. */
    public final List<JSONObject> responses = new CopyOnWriteArrayList<>();
    /** The settings it took, and the unenrolled events, each confirmed. */
    public final List<String> settings = new CopyOnWriteArrayList<>();
    public final List<String> unenrolledEvents = new CopyOnWriteArrayList<>();

    private Context context;

    public static AgilityIntelligence install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = GeneralDefine.PACKAGE_NAME_AGILITY_INTELLIGENCE;
        packageInfo.versionName = "1.0";
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        AgilityIntelligence app = new AgilityIntelligence();
        app.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESPONSE);
        filter.addAction(GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY);
        filter.addAction(GeneralDefine.INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT);
        context.registerReceiver(app, filter);
        return app;
    }

    /** Asks the agent for the data of this device. */
    public void requestData(long requestId, long requestTime, String serialNumber, String model) throws JSONException {
        JSONObject request = new JSONObject().put("model", model).put("deviceSerialNumber", serialNumber);
        sendRequest(new JSONObject()
                .put("dataRequestId", String.valueOf(requestId))
                .put("dataRequestMethod", 1)
                .put("dataRequestDataType", "DEVICE_INFO")
                .put("dataRequestData", request.toString())
                .put("dataRequestTime", String.valueOf(requestTime))
                .put("environment", 1).toString());
    }

    public void sendRequest(String data) {
        context.sendBroadcast(new Intent(ACTION_REQUEST_DATA).putExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_DATA, data));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (ACTION_RESPONSE.equals(intent.getAction())) {
                responses.add(new JSONObject(intent.getStringExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESULT)));
                return;
            }
            JSONObject data = new JSONObject(intent.getStringExtra(GeneralDefine.INTENT_EXTRA_KEY_AGILITY_DATA));
            String time = data.getString("time");
            if (GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY.equals(intent.getAction())) {
                int profileRevisionId = data.getInt("profilerevid");
                String delivered = data.getString("settings");
                if (!AgentRules.checksum("agility-settings", delivered, profileRevisionId, time).equals(data.getString("checksum"))) {
                    return;
                }
                settings.add(delivered);
                confirm(GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION, new JSONObject()
                        .put("profilerevid", profileRevisionId).put("time", time)
                        .put("checksum", AgentRules.checksum("agility-settings-confirm", profileRevisionId, time)));
            } else {
                if (!AgentRules.checksum("agility-unenrolled", time).equals(data.getString("checksum"))) return;
                unenrolledEvents.add(time);
                confirm(GeneralDefine.INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION, new JSONObject()
                        .put("time", time).put("checksum", AgentRules.checksum("agility-unenrolled-confirm", time)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void confirm(String action, JSONObject data) {
        context.sendBroadcast(new Intent(action).putExtra(GeneralDefine.INTENT_EXTRA_KEY_AGILITY_DATA, data.toString()));
    }
}
