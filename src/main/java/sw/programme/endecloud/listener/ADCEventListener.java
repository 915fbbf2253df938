/*
 * Single callback that hands over an Intent carrying a feature response.
 */
package sw.programme.endecloud.listener;

import android.content.Intent;

/**
 * @hide
 */
public interface ADCEventListener {

    void onFeatureResponseReceived(Intent intent);
}
