package sw.programme.endecloud.listener;

/**
 * @hide
 */
public interface IntentEnrollEventListener {

    /**
     * Carries only the enrollment data taken from the enroll intent.
     */
    void onEnrollIntentReceived(String enrollData);
}
