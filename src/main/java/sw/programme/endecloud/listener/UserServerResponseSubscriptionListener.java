/*
 * Turns each STOMP frame it is handed into ServerCommandListener calls. execute parses the frame
 * body into a ServerResponse and reports every parsed response through onServerResponse. It stops
 * there when the status is not HTTP 200. For a 200 response it switches on the command, decodes
 * the "data" payload with Gson into the matching model, and calls the one callback for that
 * command. Missing data ends processing quietly. Every exception, including ones thrown by the
 * listener, is logged and swallowed inside execute.
 */
package sw.programme.endecloud.listener;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import sw.programme.endecloud.model.DeployRecordInfo;
import sw.programme.endecloud.model.DeviceCheck;
import sw.programme.endecloud.model.DeviceGeneralInfo;
import sw.programme.endecloud.model.DeviceSettingsData;
import sw.programme.endecloud.model.FeatureCheck;
import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.model.RCInfo;
import sw.programme.endecloud.model.RemoteControlReportData;
import sw.programme.endecloud.model.ServerResponse;
import sw.programme.endecloud.model.ShowMessageData;
import sw.programme.endecloud.type.ServerCommand;
import sw.programme.endecloud.type.StompFrame;

/**
 * @hide
 * Dispatches server responses to the matching {@link ServerCommandListener} callbacks
 */
public class UserServerResponseSubscriptionListener implements SubscriptionListener {

    private final static String TAG = "EnDeCloudServerResponse";

    private final Context context;
    private final ServerCommandListener serverCommandListener;

    public UserServerResponseSubscriptionListener(Context context, ServerCommandListener serverCommandListener) {
        this.context = context;
        this.serverCommandListener = serverCommandListener;
    }

    @Override
    public void execute(StompFrame stompFrame) {
        try {
            // get the server response from the message body
            JSONObject bodyObject = stompFrame.getBody();
            // A null result discards the frame before any callback, including onServerResponse.
            ServerResponse serverResponse = ServerResponse.getServerResponse(bodyObject);
            if(serverResponse == null) return;

            if (serverCommandListener != null) {
                // Runs before the status check, so the listener also sees failed responses and the
                // raw body.
                serverCommandListener.onServerResponse(serverResponse, bodyObject);
            }

            // if there was an error
            if (serverResponse.getStatus() != HttpURLConnection.HTTP_OK) {
                // Example: a status of 404 has already reached onServerResponse above. It is
                // logged here and gets no command-specific callback.
                Log.e(TAG, "server response (status: "+ serverResponse.getStatus() +", message: "+ serverResponse.getMessage() +", command: "+ serverResponse.getCommand() +")");
                return;
            }

            ServerCommand serverCommand = serverResponse.getCommand();
            // A response without a command gets only the onServerResponse call. Commands with no
            // case below pass through the switch the same way.
            if (serverCommand == null) return;
            switch (serverCommand) {
                case PROFILE_INFO:
                    // dataObject is declared in this case but is in scope for the whole switch.
                    // That is why later cases assign it afresh instead of redeclaring it.
                    JSONObject dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    ProfileInfo profileInfo = new Gson().fromJson(dataObject.toString(), ProfileInfo.class);
                    if (profileInfo == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onProfileReceived(profileInfo);
                    }
                    break;
                case DEVICE_STATUS:
                    // Unlike the other cases, a missing data object still produces a callback,
                    // with null as the argument.
                    DeviceGeneralInfo deviceGeneralInfo = null;
                    JSONObject deviceStatusDataObject = ServerResponse.getData(bodyObject);
                    if(deviceStatusDataObject != null) {
                        deviceGeneralInfo = new Gson().fromJson(deviceStatusDataObject.toString(), DeviceGeneralInfo.class);
                    }
                    if (serverCommandListener != null) {
                        serverCommandListener.onDeviceStatusSent(deviceGeneralInfo);
                    }
                    break;
                case SHOW_MESSAGE:
                    JSONObject messageObject = ServerResponse.getData(bodyObject);
                    if (messageObject == null) return;
                    // The Gson result is not null-checked here, so onMessageReceived gets whatever
                    // fromJson returns.
                    ShowMessageData showMessageData = new Gson().fromJson(messageObject.toString(), ShowMessageData.class);
                    if (serverCommandListener != null) {
                        serverCommandListener.onMessageReceived(showMessageData);
                    }
                    break;
                case REBOOT_DEVICE:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    DeviceCheck dCheck = new Gson().fromJson(dataObject.toString(), DeviceCheck.class);
                    if (dCheck == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onRebootingStarted(dCheck);
                    }
                    break;
                case FIND_DEVICE:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    DeviceCheck deviceCheckFindingStarted = new Gson().fromJson(dataObject.toString(), DeviceCheck.class);
                    if (deviceCheckFindingStarted == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onDeviceFindingStarted(deviceCheckFindingStarted);
                    }
                    break;
                case UPDATE_DEPLOYMENT:
                    if (!bodyObject.has("data")) return;
                    // The data field is read directly, not through getData. The cast throws
                    // ClassCastException when the value is not a string, for example a number like
                    // 42, and that ends in the catch block.
                    String updateId = (String) bodyObject.get("data");
                    // An empty update id is dropped without a callback.
                    if (updateId.isEmpty()) return;
                    if (serverCommandListener != null)
                        serverCommandListener.onDeploymentUpdated(updateId);
                    break;
                case UNENROLL_DEVICE:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    DeviceCheck deviceCheckUnenrolled = new Gson().fromJson(dataObject.toString(), DeviceCheck.class);
                    if (deviceCheckUnenrolled == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onDeviceUnenrolled(deviceCheckUnenrolled);
                    }
                    break;
                case START_REMOTE_CONTROL:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    RCInfo rcInfo = null;
                    FeatureCheck featureCheck = null;
                    // Both nested objects, "fc" and "rci", must be present. Each is turned back
                    // into JSON text and decoded separately, and either one decoding to null
                    // cancels the callback.
                    if (!dataObject.has("rci") || !dataObject.has("fc")) return;
                    featureCheck = new Gson().fromJson(dataObject.get("fc").toString(), FeatureCheck.class);
                    if (featureCheck == null) return;
                    rcInfo = new Gson().fromJson(dataObject.get("rci").toString(), RCInfo.class);
                    if (rcInfo == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onRemoteControlStarted(featureCheck, rcInfo);
                    }
                    break;
                case STOP_REMOTE_CONTROL:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    DeviceCheck deviceCheckRemoteControlStopped = new Gson().fromJson(dataObject.toString(), DeviceCheck.class);
                    if (deviceCheckRemoteControlStopped == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onRemoteControlStopped(deviceCheckRemoteControlStopped);
                    }
                    break;
                case REMOTE_CONTROL_REPORT:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    RemoteControlReportData remoteControlReportData = new Gson().fromJson(dataObject.toString(), RemoteControlReportData.class);
                    if (remoteControlReportData == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onRemoteControlReportReceived(remoteControlReportData);
                    }
                    break;
                case LATEST_DEPLOY_RECORD:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    DeployRecordInfo deployRecordInfo = new Gson().fromJson(dataObject.toString(), DeployRecordInfo.class);
                    if (deployRecordInfo == null) return;
                    if (serverCommandListener != null) {
                        serverCommandListener.onDeployRecordReceived(deployRecordInfo);
                    }
                    break;
                case AGILITY_DATA:
                    if (!bodyObject.has("data")) return;
                    // The cast succeeds only when org.json parsed the value as an Integer. A
                    // string or a JSON null throws ClassCastException, which the catch below logs.
                    Integer dataRequestId = (Integer) bodyObject.get("data");
                    if (serverCommandListener != null) {
                        serverCommandListener.onAgilityDataAccepted(dataRequestId);
                    }
                    break;
                case SET_DEVICE_ALIAS:
                    dataObject = ServerResponse.getData(bodyObject);
                    if (dataObject == null) return;
                    // As with SHOW_MESSAGE, the decoded settings are passed on without a null
                    // check.
                    DeviceSettingsData deviceSettingsData = new Gson().fromJson(dataObject.toString(), DeviceSettingsData.class);
                    if (serverCommandListener != null) {
                        serverCommandListener.onDeviceAliasUpdated(deviceSettingsData);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception from parsing, casting or the listener callbacks themselves is logged
            // here and not rethrown. As a result, execute does not throw even though the interface
            // allows it.
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void onDestroy() {

    }
}
