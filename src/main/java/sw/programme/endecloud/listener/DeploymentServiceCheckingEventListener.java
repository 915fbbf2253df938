/*
 * Reports whether the deployment service can take work or is busy.
 */
package sw.programme.endecloud.listener;

/**
 * @hide
 */
public interface DeploymentServiceCheckingEventListener {

    void onDeploymentServiceReady();

    void onDeploymentServiceBusy();
}
