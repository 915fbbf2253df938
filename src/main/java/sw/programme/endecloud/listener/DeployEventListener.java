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
     * The int accompanies the status; this interface does not fix its meaning.
     */
    void onDeploymentProgress(DeploymentStatus deploymentStatus, int updatedData);

    void onDeploymentStarted(ProfileInfo profileInfo);

    void onDeploymentStatusReceived(ADCDeployStatus status);

    void onDeploymentCompleted(boolean isSuccess);

    void onProfileChanged(int changedProfileId);

    void onDeploymentError(ErrorCode errorCode);

    /**
     * Extra details come as an Intent, not a Bundle.
     */
    void onDeploymentFinished(String deploymentId, String message, Intent extras);
}
