package sw.programme.endecloud.listener;

/**
 * @hide
 */
public interface IntentEnrollEventListener {

    /**
     * Carries only the device id taken from the enroll intent.
     */
    void onEnrollIntentReceived(String deviceId);
}
