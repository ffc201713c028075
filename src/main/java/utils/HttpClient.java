package utils;

import android.content.Context;
import android.net.NetworkCapabilities;

import app.media.util.HttpUtils;

/**
 * The watch's network checks: hands on to HttpUtils.
 */
public abstract class HttpClient {
    public static boolean isConnected(Context context) {
        return HttpUtils.isNetworkAvailable(context);
    }

    /** Wi-Fi (or cellular) rather than the phone's Bluetooth proxy. */
    public static boolean isHighBandwidthConnected(Context context) {
        return HttpUtils.hasNetworkTransport(context, NetworkCapabilities.TRANSPORT_WIFI)
                || HttpUtils.hasNetworkTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
