package sw.programme.endecloud.listener;

import sw.programme.endecloud.model.AgilityData;

/**
 * @hide
 */
public interface AgilityProcessingEventListener {

    void onAgilityDataProcessingStarted(AgilityData agilityData);

    /**
     * Receives the delivery result as a plain int code.
     */
    void onAgilitySettingsDeliveryConfirmed(int result);

    void onAgilityEnDeCloudUnenrolledEventConfirmed();
}
