package sw.programme.endecloud.listener;

import sw.programme.endecloud.type.ErrorCode;

/**
 * @hide
 */
public interface AgentEnrollEventListener {

    void onEnrollStarted();

    /**
     * Reports an enrollment failure with its ErrorCode; onEnrolled is the success path.
     */
    void onEnrollFailed(ErrorCode errorCode);

    /**
     * called when the enrollment process is completed successfully
     */
    void onEnrolled();

    void onUnenrolled();

    void onWifiProvisioningStarted();

    void onWifiProvisioningFinished();
}
