/*
 * Reports whether the device has a usable network by asking ConnectivityManager, in one of two
 * ways depending on the platform version.
 */
package sw.programme.endecloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

public class NetworkUtil {

    private NetworkUtil() {}

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // Android 10 and later check only the active network for the internet capability. This
        // reflects what the network declares, not a verified connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Null capabilities, as when there is no active network, count as unavailable.
            if (networkCapabilities == null) {
                return false;
            }

            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            // Older versions scan every network and return true on the first one that reports
            // connected. Entries without info are skipped.
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo == null) {
                    continue;
                }

                if (networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }
}
