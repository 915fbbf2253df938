/*
 * Passes the deployment state reported for the current deployment to a DeployEventListener. Like
 * the progress receivers, it drops broadcasts whose Finish_ID differs from the deploying finish ID
 * in PrefsUtil. The whole handler sits in a try, so a null action or a failure while mapping the
 * state is logged instead of thrown.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.type.ADCDeployStatus;
import sw.programme.endecloud.util.PrefsUtil;

public class DeploymentStatusReportReceiver extends BroadcastReceiver {
    private static final String TAG = "EnDeCloudDeployReport";

    private final DeployEventListener deployEventListener;

    public DeploymentStatusReportReceiver(DeployEventListener deployEventListener) {
        this.deployEventListener = deployEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!intent.getAction().equals(INTENT_ACTION_ADC_DEPLOY_STATUS_REPORT)) {
                return;
            }

            String finishId = intent.getStringExtra("Finish_ID");
            if (finishId == null) {
                return;
            }

            String profileFinishId = PrefsUtil.getProfileDeployingFinishId(context);

            if (!finishId.equals(profileFinishId)) {
                return;
            }

            // The received CurrentState string is logged before ADCDeployStatus.getByName maps it,
            // so it appears in the log even if that mapping throws.
            String currentState = intent.getStringExtra("CurrentState");
            Log.i(TAG, "deployment current status: " + currentState);

            ADCDeployStatus deployStatus = ADCDeployStatus.getByName(currentState);

            if (deployEventListener != null) {
                deployEventListener.onDeploymentStatusReceived(deployStatus);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }
}
