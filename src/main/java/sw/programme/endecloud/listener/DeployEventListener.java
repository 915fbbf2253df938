/*
 * Callbacks that follow a profile deployment: preparation, start with the profile, progress,
 * status from the ADC client, completion or error, and profile change. A finish event carries an
 * id, a state string and an Intent.
 */
package sw.programme.endecloud.listener;

import android.content.Intent;

import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.type.ADCDeployStatus;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.type.ErrorCode;

/**
 * @hide
 */
public interface DeployEventListener {

    void onDeploymentPreparingStarted();

    /**
     * The progress is a percentage, or -1 when the ADC client gives none.
     */
    void onDeploymentProgress(DeploymentStatus status, int progress);

    void onDeploymentStarted(ProfileInfo profileInfo);

    void onDeploymentStatusReceived(ADCDeployStatus status);

    void onDeploymentCompleted(boolean isSuccess);

    void onProfileChanged(int changedProfileId);

    void onDeploymentError(ErrorCode errorCode);

    void onDeploymentFinished(String finishId, String state, Intent intent);
}
