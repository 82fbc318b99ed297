/*
 * Reports connectivity as one small int, derived from the active network reported by
 * ConnectivityManager.
 */
package com.evbedor.category.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * @return 0 无连接，否则为 ConnectivityManager 的网络类型加 1
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The shift keeps 0 free for offline; for example TYPE_MOBILE 0 becomes 1 and TYPE_WIFI 1
        // becomes 2.
        return info == null || !info.isConnected() ? 0 : info.getType() + 1;
    }
}
