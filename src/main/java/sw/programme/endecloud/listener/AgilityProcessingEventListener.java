package sw.programme.endecloud.listener;

import sw.programme.endecloud.model.AgilityData;

/**
 * @hide
 */
public interface AgilityProcessingEventListener {

    void onAgilityDataProcessingStarted(AgilityData agilityData);

    /**
     * Receives the profile revision whose agility settings were confirmed.
     */
    void onAgilitySettingsDeliveryConfirmed(int profileRevisionId);

    void onAgilityEnDeCloudUnenrolledEventConfirmed();
}
