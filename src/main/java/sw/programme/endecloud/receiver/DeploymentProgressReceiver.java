/*
 * Relays deploy progress of the current deployment to a DeployEventListener as a DEPLOYING status.
 * A broadcast counts only if its Finish_ID equals the deploying finish ID kept in PrefsUtil, so
 * progress reported for any other finish ID is ignored.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DEPLOY_STATUS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.util.PrefsUtil;

public class DeploymentProgressReceiver extends BroadcastReceiver {
    private static final String TAG = "EnDeCloudDeployProgress";

    private final DeployEventListener deployEventListener;

    public DeploymentProgressReceiver(DeployEventListener deployEventListener) {
        this.deployEventListener = deployEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(INTENT_ACTION_ADC_DEPLOY_STATUS)) {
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

        // This receiver reads the Percentage extra, not DL_Percentage. A missing value becomes -1
        // and is passed on as-is, and fractions are truncated, so 99.5 becomes 99.
        int percentage = (int) intent.getDoubleExtra("Percentage", -1);

        Log.d(TAG, "Deploy status (finish ID: " + finishId + ", percentage: " + percentage + "%)");

        if (deployEventListener != null) {
            deployEventListener.onDeploymentProgress(DeploymentStatus.DEPLOYING, percentage);
        }
    }
}
