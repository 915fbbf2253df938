/*
 * Forwards each broadcast carrying the feature-response action to an ADCEventListener, handing
 * over the intent untouched so the listener reads the extras itself. A null listener makes the
 * receiver a no-op, and nothing is parsed or validated here.
 */
package sw.programme.endecloud.receiver;

import static sw.programme.endecloud.GeneralDefine.INTENT_ACTION_ADC_RESPONSE_FEATURE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sw.programme.endecloud.listener.ADCEventListener;

public class ADCQueryFeatureReceiver extends BroadcastReceiver {
    private final ADCEventListener adcEventListener;

    public ADCQueryFeatureReceiver(ADCEventListener adcEventListener) {
        this.adcEventListener = adcEventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(INTENT_ACTION_ADC_RESPONSE_FEATURE)) {
            return;
        }

        if (adcEventListener != null) {
            adcEventListener.onFeatureResponseReceived(intent);
        }
    }
}
