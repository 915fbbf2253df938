/*
 * Service-level callbacks for connecting to and disconnecting from a service, and for each
 * deployment phase from preparing through completion or error.
 */
package sw.programme.endecloud.listener;

import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.type.ErrorCode;

/**
 * @hide
 */
public interface ServiceEventListener {

    void onConnected();

    void onDisconnected();

    void onDeployPreparing();

    void onDeployStarted();

    /**
     * Mirrors DeployEventListener.onDeploymentProgress, with the same status and progress.
     */
    void onDeployProgress(DeploymentStatus deploymentStatus, int percentage);

    void onDeployCompleted(boolean success);

    void onDeployError(ErrorCode errorCode);

}
