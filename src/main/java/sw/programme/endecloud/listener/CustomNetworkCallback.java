/*
 * Adapts Android ConnectivityManager network callbacks to the two-method NetworkEventListener.
 * Each system callback first runs the superclass handler, then forwards to the listener if one was
 * given. A null listener turns every event into a no-op.
 */
package sw.programme.endecloud.listener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import sw.programme.endecloud.util.NetworkUtil;

/**
 * @hide
 */
public class CustomNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final static String TAG = "EnDeCloudNetwork";

    /**
     * Needed only so NetworkUtil can be queried when capabilities change.
     */
    private final Context context;

    private final NetworkEventListener networkEventListener;

    public CustomNetworkCallback(Context context, NetworkEventListener networkEventListener) {
        super();
        this.context = context;
        this.networkEventListener = networkEventListener;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        if(networkEventListener != null) {
            networkEventListener.onNetworkAvailable();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        if(networkEventListener != null) {
            networkEventListener.onNetworkLost();
        }
    }

    /**
     * Ignores the capabilities passed in and re-checks connectivity through NetworkUtil. One
     * capability change can therefore report either available or lost, and a network already
     * reported by onAvailable may be reported available again.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        if(networkEventListener != null) {
            if(NetworkUtil.isNetworkAvailable(context)) {
                networkEventListener.onNetworkAvailable();
            } else {
                networkEventListener.onNetworkLost();
            }
        }
    }
}
