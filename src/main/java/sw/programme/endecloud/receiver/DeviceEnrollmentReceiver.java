package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE;
import static sw.programme.endecloud.GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sw.programme.endecloud.listener.IntentEnrollEventListener;

/**
 * The BroadcastReceiver helper to monitor the device enrollment intent.
 */
public class DeviceEnrollmentReceiver extends BroadcastReceiver {

    /**
     * LOG prefix
     */
    private static final String TAG = "DeviceEnrollmentReceiver";


    /**
     * The listener object for the enrollment intent receiving event.
     */
    private final IntentEnrollEventListener intentEnrollEventListener;


    /**
     * Constructor
     * @param intentEnrollEventListener The listener object for the enrollment intent receiving event.
     */
    public DeviceEnrollmentReceiver(IntentEnrollEventListener intentEnrollEventListener) {
        this.intentEnrollEventListener = intentEnrollEventListener;
    }


    /**
     * Broadcast receiving callback
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed, so a malformed broadcast or a failing listener
        // never propagates out of onReceive.
        try {
            String action = intent.getAction();

            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }

            if (action.equals(INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE)) {
                // If the extra is absent, null is passed on to the listener.
                String intentData = intent.getStringExtra(INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA);

                // With no listener set, the enrollment data is dropped.
                if (null != intentEnrollEventListener) {
                    intentEnrollEventListener.onEnrollIntentReceived(intentData);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
        }
    }
}
