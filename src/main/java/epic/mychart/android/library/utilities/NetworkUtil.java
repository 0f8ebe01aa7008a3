package epic.mychart.android.library.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A library utility class for the device's network connection.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * @return the network the device uses now, or null if it has none.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * @return true if the device is connected to a network.
     */
    public static boolean isConnectedToNetwork(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }
}
