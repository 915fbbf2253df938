/*
 * Listens for the ADB-over-Wi-Fi response broadcast and turns a successful result into a listener
 * callback. A caller first records the requested action through setRemoteControlAction, and until
 * then every response is ignored. On status 0 the stored action selects the enable or disable
 * callback; any other status, including a missing extra read as -1, is only logged.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_RESPONSE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sw.programme.endecloud.listener.RemoteControlEventListener;
import sw.programme.endecloud.type.RemoteControlAction;

public class ADBOverWifiResponseReceiver extends BroadcastReceiver {

    private static final String TAG = "EnDeCloudADBOverWifi";
    private RemoteControlAction remoteControlAction = RemoteControlAction.UNKNOWN;
    /**
     * May be null, in which case responses are still checked and logged but no callback is made.
     */
    private final RemoteControlEventListener remoteControlEventListener;

    public ADBOverWifiResponseReceiver(RemoteControlEventListener remoteControlEventListener) {
        this.remoteControlEventListener = remoteControlEventListener;
    }


    public void setRemoteControlAction(RemoteControlAction remoteControlAction) {
        this.remoteControlAction = remoteControlAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(INTENT_ACTION_ADB_OVER_WIFI_RESPONSE)) return;

        if (remoteControlAction == RemoteControlAction.UNKNOWN) return;

        // Status 0 means the requested enable/disable succeeded
        int result = intent.getIntExtra("Status", -1);
        if (result != 0) {
            // For example, action STOP with status 2 logs "Fail to stop ADB over wifi (result:
            // 2)".
            Log.e(TAG, "Fail to " + remoteControlAction.name().toLowerCase() + " ADB over wifi (result: " + result + ")");
            return;
        }

        if (remoteControlEventListener != null) {
            // Actions other than START and STOP produce no callback, even on success.
            if (remoteControlAction == RemoteControlAction.START) {
                Log.d(TAG, "ADB over wifi enabled successfully");
                remoteControlEventListener.onRemoteControlEnabled();
            }

            else if (remoteControlAction == RemoteControlAction.STOP) {
                Log.d(TAG, "ADB over wifi disabled successfully");
                remoteControlEventListener.onRemoteControlDisabled();
            }
        }
    }
}
