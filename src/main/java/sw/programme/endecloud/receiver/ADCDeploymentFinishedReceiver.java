/*
 * Forwards a deployment-finished broadcast to a DeployEventListener. It acts only on the finish
 * action, and only when both the Finish_ID and Finish_State extras are present. Unlike the
 * progress receivers, it does not compare the ID with the stored deploying ID. It passes the whole
 * intent along so the listener can read further extras.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_FINISH;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sw.programme.endecloud.listener.DeployEventListener;

public class ADCDeploymentFinishedReceiver extends BroadcastReceiver {
    private static final String TAG = "EnDeCloudDeployFinish";

    private final DeployEventListener deployEventListener;

    public ADCDeploymentFinishedReceiver(DeployEventListener deployEventListener) {
        this.deployEventListener = deployEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(INTENT_ACTION_ADC_FINISH)) {
            return;
        }

        String finishId = intent.getStringExtra("Finish_ID");
        String finishState = intent.getStringExtra("Finish_State");

        if (finishId == null || finishState == null) {
            return;
        }

        if (deployEventListener != null) {
            deployEventListener.onDeploymentFinished(finishId, finishState, intent);
        }
    }
}
