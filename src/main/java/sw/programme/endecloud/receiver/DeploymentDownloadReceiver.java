/*
 * Relays download progress of the current deployment to a DeployEventListener as a DOWNLOADING
 * status. A broadcast counts only if its Finish_ID equals the deploying finish ID kept in
 * PrefsUtil, so progress reported for any other finish ID is ignored.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_DOWNLOAD_PROGRESS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.util.PrefsUtil;

public class DeploymentDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "EnDeCloudDeployDownload";

    private final DeployEventListener deployEventListener;

    public DeploymentDownloadReceiver(DeployEventListener deployEventListener) {
        this.deployEventListener = deployEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(INTENT_ACTION_ADC_DOWNLOAD_PROGRESS)) {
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

        // A missing DL_Percentage reads as -1, which is passed on unchanged. Fractions are
        // truncated toward zero, so 42.9 becomes 42.
        int percentage = (int) intent.getDoubleExtra("DL_Percentage", -1);

        Log.d(TAG, "Download progress (finish ID: " + finishId + ", percentage: " + percentage + "%)");

        if (deployEventListener != null) {
            deployEventListener.onDeploymentProgress(DeploymentStatus.DOWNLOADING, percentage);
        }
    }
}
