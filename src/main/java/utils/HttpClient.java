package utils;

import android.content.Context;
import android.net.NetworkCapabilities;

import app.media.util.HttpUtils;
import app.media.util.TextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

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

    public static boolean isNetworkConnected(Context context) {
        return HttpUtils.isNetworkAvailable(context);
    }

    public static boolean hasHighBandwidth(Context context) {
        return isHighBandwidthConnected(context);
    }

    /** A download may start now: some network (Wi-Fi, cellular or the phone's Bluetooth proxy) is up. */
    public static boolean canDownload(Context context) {
        return HttpUtils.isNetworkAvailable(context);
    }

    /** The body of the URL's answer, or null when it cannot be read. */
    public static String get(String url) {
        return HttpUtils.fetchText(url);
    }

    /** Posts the body with the headers; the answer's body (an error answer's too), or null when there is none. */
    public static String post(String url, String body, HashMap<String, String> headers) {
        HttpURLConnection connection = HttpUtils.createConnectionWithMethod(url, "POST", headers);
        if (connection == null)
            return null;
        try {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write((body != null ? body : "").getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? null : TextHelper.readStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isWifiConnected(Context context) {
        return HttpUtils.isWifiConnected(context);
    }

    public static boolean isHighBandwidth(Context context) {
        return isHighBandwidthConnected(context);
    }

    public static boolean hasHighBandwidthNetwork(Context context) {
        return isHighBandwidthConnected(context);
    }
}
