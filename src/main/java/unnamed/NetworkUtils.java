package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static int getNetworkType(Context context){
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1: WIFI; 2: MOBILE; 0: NOT_CONNECTED
        int netType = 0;
        NetworkInfo.State wifiState = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (wifiState == NetworkInfo.State.CONNECTED || //wifi在线
                wifiState == NetworkInfo.State.CONNECTING){//wifi连接中
            netType = 1;
        }
        else {
            NetworkInfo.State mobileState = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (mobileState == NetworkInfo.State.CONNECTED ||
                    mobileState == NetworkInfo.State.CONNECTING){
                netType = 2;
            }
        }
        return netType;
    }
}
