/*
 * Handles three agility broadcasts. A data request is checked against the device model and the
 * serial number given at construction, then screened for replays and for a still-pending earlier
 * request. An accepted request is stored in preferences and answered with an HTTP-style status
 * broadcast. Settings-delivery and unenrolled-event confirmations are parsed from a JSON extra,
 * validated by EnDeCloudAgentDataManager, and reported to an AgilityProcessingEventListener. An
 * exception escaping any branch is logged rather than thrown.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION;
import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_AGILITY_DATA;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_DATA;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESPONSE_TYPE;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESULT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import sw.programme.endecloud.listener.AgilityProcessingEventListener;
import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.model.AgilityData;
import sw.programme.endecloud.type.ResponseType;
import sw.programme.endecloud.util.PrefsUtil;

public class AgilityIntelligenceReceiver extends BroadcastReceiver {
    private static final String TAG = "EnDeCloudAgility";

    /**
     * Serial number that a data request's deviceSerialNumber must equal exactly; if this is null,
     * every data request fails verification.
     */
    private final String serialNumber;

    private final AgilityProcessingEventListener agilityProcessingEventListener;

    public AgilityIntelligenceReceiver(String serialNumber, AgilityProcessingEventListener agilityProcessingEventListener) {
        this.serialNumber = serialNumber;
        this.agilityProcessingEventListener = agilityProcessingEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "sw.programme.endecloud.CAI_ON_PREMISES_REQUEST_DATA":
                    // Starts at 0, so every response sent before the id is parsed, including the
                    // internal-error one in the catch, reports id 0.
                    long dataRequestId = 0;
                    try {
                        // A device that is not enrolled gets no response at all, unlike the
                        // invalid cases below, which answer 400.
                        if (!PrefsUtil.isDeviceEnrolled(context)) {
                            return;
                        }

                        // Null covers a missing extra, bad JSON, and a model or serial number that
                        // does not match this device.
                        AgilityData agilityData = getAgilityData(intent);
                        if (agilityData == null) {
                            sendCAIOnPremisesResponse(context, 0, HttpURLConnection.HTTP_BAD_REQUEST);
                            return;
                        }

                        long dataRequestTime;
                        // If the id fails to parse, it stays 0. If only the time fails, the id
                        // keeps its parsed value and the time becomes 0. Either way the check
                        // below answers 400, carrying whatever id was parsed.
                        try {
                            dataRequestId = Long.parseLong(agilityData.getDataRequestId());
                            dataRequestTime = Long.parseLong(agilityData.getDataRequestTime());
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            e.printStackTrace();

                            dataRequestTime = 0;
                        }

                        if (dataRequestId <= 0 || dataRequestTime <= 0) {
                            sendCAIOnPremisesResponse(context, dataRequestId, HttpURLConnection.HTTP_BAD_REQUEST);
                            return;
                        }

                        // The id and time last accepted, written at the end of this branch, are
                        // the baseline for the replay check.
                        long savedDataRequestId = PrefsUtil.getLastAgilityDataRequestId(context);
                        long savedDataRequestTime = PrefsUtil.getLastAgilityDataRequestTime(context);

                        // Reject requests that are not newer than the last accepted one
                        if (dataRequestId <= savedDataRequestId && dataRequestTime <= savedDataRequestTime) {
                            // Reached only when both values are no greater than the saved ones, so
                            // a request newer in either value passes. Example: with saved id 5 and
                            // time 1000, id 5 with time 2000 is accepted, but id 4 with time 900
                            // is rejected.
                            Log.w(TAG, "The agility data has been processed before (data request id: " + dataRequestId +
                                    ", data request time: " + dataRequestTime + ")");

                            sendCAIOnPremisesResponse(context, dataRequestId, HttpURLConnection.HTTP_BAD_REQUEST);
                            return;
                        }

                        // Non-empty stored data means an earlier accepted request has not been
                        // processed yet. A new request is refused with 503 rather than overwriting
                        // it.
                        String savedAgilityData = PrefsUtil.getAgilityData(context);
                        if (!savedAgilityData.isEmpty()) {
                            Log.w(TAG, "The saved CAI data has not been processed. Send service unavailable response.");

                            sendCAIOnPremisesResponse(context, dataRequestId, HttpURLConnection.HTTP_UNAVAILABLE);
                            return;
                        }

                        Log.d(TAG, "Agility data request received (id: " + dataRequestId + ", data type: " + agilityData.getDataRequestDataType() + ", environment: " + agilityData.getEnvironment() + ")");

                        // Data, id and time are stored before the 200 reply, so a repeat of the
                        // same request afterwards is caught by the replay or pending check.
                        PrefsUtil.setAgilityData(context, new Gson().toJson(agilityData));
                        PrefsUtil.setLastAgilityDataRequestId(context, dataRequestId);
                        PrefsUtil.setLastAgilityDataRequestTime(context, dataRequestTime);

                        sendCAIOnPremisesResponse(context, dataRequestId, HttpURLConnection.HTTP_OK);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();

                        // A failure after the id is parsed reports that id with 500, while an
                        // earlier failure reports 0.
                        sendCAIOnPremisesResponse(context, dataRequestId, HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                    break;
                case INTENT_ACTION_AGILITY_SETTINGS_DELIVERY_CONFIRMATION:
                    // Settings confirmations are ignored while the device is not enrolled; the
                    // unenrolled-event branch below has no such check.
                    if (!PrefsUtil.isDeviceEnrolled(context)) {
                        return;
                    }

                    String data = intent.getStringExtra(INTENT_EXTRA_KEY_AGILITY_DATA);
                    if (data == null) {
                        return;
                    }

                    // Malformed JSON or a profilerevid that is not a number throws here or below
                    // and ends in the outer catch, which only logs it.
                    JSONObject dataObject = new JSONObject(data);
                    if (!dataObject.has("profilerevid") ||
                        !dataObject.has("time") ||
                        !dataObject.has("checksum")) {
                        return;
                    }

                    // Zero or negative revision ids are dropped silently, as are empty time or
                    // checksum strings.
                    int profileRevId = dataObject.getInt("profilerevid");
                    if (profileRevId <= 0) {
                        return;
                    }

                    String time = dataObject.getString("time");
                    String checksum = dataObject.getString("checksum");
                    if (time.isEmpty() || checksum.isEmpty()) {
                        return;
                    }

                    // The time and checksum must pass EnDeCloudAgentDataManager's check for this
                    // revision before the listener is told. A failed check returns without any
                    // reply.
                    if (!EnDeCloudAgentDataManager.validateAgilitySettingsDeliveryConfirmation(profileRevId, time, checksum)) {
                        return;
                    }

                    if (agilityProcessingEventListener != null) {
                        agilityProcessingEventListener.onAgilitySettingsDeliveryConfirmed(profileRevId);
                    }
                    break;
                case INTENT_ACTION_AGILITY_ENDECLOUD_UNENROLLED_EVENT_CONFIRMATION:
                    String intentData = intent.getStringExtra(INTENT_EXTRA_KEY_AGILITY_DATA);
                    if (intentData == null) {
                        return;
                    }

                    // Same shape as the settings confirmation but without profilerevid: time and
                    // checksum must both be present, non-empty and accepted by
                    // EnDeCloudAgentDataManager before the listener is told.
                    JSONObject intentJson = new JSONObject(intentData);
                    if (!intentJson.has("time") ||
                        !intentJson.has("checksum")) {
                        return;
                    }

                    String unenrolledEventTime = intentJson.getString("time");
                    String unenrolledEventChecksum = intentJson.getString("checksum");

                    if (unenrolledEventTime.isEmpty() || unenrolledEventChecksum.isEmpty()) {
                        return;
                    }

                    if (!EnDeCloudAgentDataManager.validateAgilityEnDeCloudUnenrolledEventConfirmation(unenrolledEventTime, unenrolledEventChecksum)) {
                        return;
                    }

                    if (agilityProcessingEventListener != null) {
                        agilityProcessingEventListener.onAgilityEnDeCloudUnenrolledEventConfirmed();
                    }
                    break;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed request only when its dataRequestData JSON names this device: model must
     * equal Build.DEVICE and deviceSerialNumber must equal the serial number given at
     * construction. Each failure throws internally, so a single catch logs it and returns null.
     */
    private AgilityData getAgilityData(Intent intent) {
        try {
            String data = intent.getStringExtra(INTENT_EXTRA_KEY_ENDECLOUD_DATA);
            if (data == null) {
                throw new Exception("Invalid data");
            }

            AgilityData agilityData = new Gson().fromJson(data, AgilityData.class);
            if (agilityData == null) {
                throw new Exception("Invalid agility data");
            }

            // dataRequestData is a JSON string nested inside the request, so it is parsed a second
            // time here.
            JSONObject dataRequestDataObject = new JSONObject(agilityData.getDataRequestData());
            if (!dataRequestDataObject.has("model") || !dataRequestDataObject.has("deviceSerialNumber")) {
                throw new Exception("Invalid data request (model or sn not found)");
            }

            String model = dataRequestDataObject.getString("model");
            String sn = dataRequestDataObject.getString("deviceSerialNumber");
            if (!model.equals(Build.DEVICE) || !sn.equals(serialNumber)) {
                throw new Exception("Invalid data request (data model: " + model + ", data sn: " + sn +
                        ", device model: " + Build.DEVICE + ", device sn: " + serialNumber + ")");
            }

            Log.d(TAG, "Agility Data verified");

            return agilityData;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replies by broadcast with a result JSON holding the status code and the id as a string, such
     * as status 400 with dataRequestId "0". Send failures are logged and dropped.
     */
    private void sendCAIOnPremisesResponse(Context context, long dataRequestId, int status) {
        try {
            JSONObject resultObject = new JSONObject();
            resultObject.put("status", status);
            resultObject.put("dataRequestId", String.valueOf(dataRequestId));

            Intent intent = new Intent();
            intent.setAction("sw.programme.endecloud.CAI_ON_PREMISES_RESPONSE");
            // Marks the result as answering a data request, using that response type's id.
            intent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_RESPONSE_TYPE, ResponseType.CAI_ON_PREMISES_REQUEST_DATA.getId());
            intent.putExtra(INTENT_EXTRA_KEY_ENDECLOUD_RESULT, resultObject.toString());

            context.sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }
}
