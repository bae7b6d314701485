/*
 * Reports whether the device has an active Wi-Fi or cellular connection, using network
 * capabilities on API 23+ and the older NetworkInfo type below it.
 */
package app.base.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

public class NetworkChecker {
    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        // A null service gives false on both paths.
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // test for connection
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (cm == null) return false;

                Network currentNetwork = cm.getActiveNetwork();
                NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);

            // Only the transport is checked, not whether the network actually reaches the
            // internet. Other transports, such as Ethernet or Bluetooth, report offline.
            if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                return true;
            }
        } else {
            if (cm != null && cm.getActiveNetworkInfo() != null
                    && (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                    || cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)) {
                return true;
            }
        }

        return false;
    }


}
