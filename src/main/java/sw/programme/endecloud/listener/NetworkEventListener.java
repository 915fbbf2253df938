/*
 * Connectivity callbacks; CustomNetworkCallback may fire the same one repeatedly.
 */
package sw.programme.endecloud.listener;

/**
 * @hide
 */
public interface NetworkEventListener {

    void onNetworkAvailable();

    void onNetworkLost();
}
