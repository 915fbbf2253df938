/*
 * Callbacks fired by UserServerResponseSubscriptionListener for server messages, with
 * onProfileReceived also used by TopicProfileSubscriptionListener. onServerResponse comes first
 * for every parsed response. After it, only HTTP 200 responses lead to at most one
 * command-specific method, which receives the Gson-decoded payload.
 */
package sw.programme.endecloud.listener;

import org.json.JSONObject;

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

/**
 * @hide
 */
public interface ServerCommandListener {

    /**
     * Receives error responses too, along with the raw JSON body, before any command-specific
     * callback.
     */
    void onServerResponse(ServerResponse serverResponse, JSONObject body);

    void onProfileReceived(ProfileInfo profileInfo);

    /**
     * generalInfo is null when the DEVICE_STATUS response has no data object.
     */
    void onDeviceStatusSent(DeviceGeneralInfo generalInfo);

    void onMessageReceived(ShowMessageData messageData);

    void onRebootingStarted(DeviceCheck deviceCheck);

    void onDeviceFindingStarted(DeviceCheck deviceCheck);

    /**
     * updateId is the raw "data" string and is never empty.
     */
    void onDeploymentUpdated(String updateId);

    void onDeviceUnenrolled(DeviceCheck deviceCheck);

    void onRemoteControlStarted(FeatureCheck featureCheck, RCInfo rcInfo);

    void onRemoteControlStopped(DeviceCheck deviceCheck);

    void onRemoteControlReportReceived(RemoteControlReportData reportData);

    void onDeployRecordReceived(DeployRecordInfo deployRecordInfo);

    /**
     * requestId is the "data" field itself, not a nested object.
     */
    void onAgilityDataAccepted(int requestId);

    void onDeviceAliasUpdated(DeviceSettingsData settingsData);
}
