/*
 * Reports the current connection kind as an int code. It checks the Wi-Fi network first and looks
 * at the mobile network only when Wi-Fi is neither connected nor connecting.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static int getNetworkType(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1: WIFI; 2: MOBILE; 0: NOT_CONNECTED
        int netType = 0;
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        // CONNECTING counts as online. Because Wi-Fi is checked first, a device with both links up
        // reports 1. A null NetworkInfo leaves the state null, which matches neither branch.
        if (wifiState == NetworkInfo.State.CONNECTED || //wifi在线
                wifiState == NetworkInfo.State.CONNECTING){//wifi连接中
            netType = 1;
        }
        else {
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
            if (mobileState == NetworkInfo.State.CONNECTED ||
                    mobileState == NetworkInfo.State.CONNECTING){
                netType = 2;
            }
        }
        return netType;
    }
}
