/*
 * Opens HTTP connections with fixed timeouts and optional headers, reads response bodies as
 * streams or text, follows redirect chains, and reports which network transports are active. The
 * connection helpers here build their connections through createConnection.
 * openStreamFollowingRedirects requests the URL and, on a 301 or 302, walks the Location chain
 * with resolveRedirects before calling itself again on the final URL. fetchText reads that stream
 * with TextHelper.readStream.
 */
package app.media.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public abstract class HttpUtils {

    public static HttpURLConnection openConnection2(String url) {
        // A timeout of 10 becomes 10000 ms for both connect and read.
        return createConnection(url, null, 10, null);
    }

    public static HttpURLConnection createConnectionWithHeaders(String source, HashMap headerOptions) {
        return createConnection(source, null, 10, headerOptions);
    }

    private static String getRedirectLocation(String urlString) {
        HttpURLConnection conn = openConnection2(urlString);

        // Automatic following is turned off so the 3xx response and its Location header stay
        // visible; the first getHeaderField call is what sends the request.
        conn.setInstanceFollowRedirects(false);

        String retVal = null;

        try {
            if (!TextUtils.isEmpty(conn.getHeaderField("Location"))) {
                retVal = conn.getHeaderField("Location");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        conn.disconnect();

        return retVal;
    }

    public static String fetchText(String urlString) {
        // openStream returns null on any error or non-200 final response, and that null is what
        // readStream then receives.
        return TextHelper.readStream(openStream(urlString));
    }

    public static InputStream openStream(String urlString) {
        return openStreamFollowingRedirects(urlString, null, null);
    }

    public static Boolean hasNetworkTransport(Context context, int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        Network network = cm.getActiveNetwork();
        NetworkCapabilities cap = cm.getNetworkCapabilities(network);
        return cap != null && cap.hasTransport(transport);
    }

    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        Network network = cm.getActiveNetwork();
        NetworkCapabilities cap = cm.getNetworkCapabilities(network);

        // Only Wi-Fi, cellular and Bluetooth count, so a device connected only through other
        // transports such as Ethernet reports no network.
        return cap != null && (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || cap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    public static Boolean isWifiConnected(Context context) {
        return hasNetworkTransport(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static HttpURLConnection createConnectionWithMethod(String source, String method, HashMap headerOptions) {
        return createConnection(source, method, 10, headerOptions);
    }

    public static String readRawResource(Context context, int resourceId) {
        return TextHelper.readStream(context.getResources().openRawResource(resourceId));
    }

    public static InputStream openStreamFollowingRedirects(String urlString, String method, String responseContains) {
        try {
            InputStream is = null;

            HttpURLConnection conn = openConnection2(urlString);

            // HttpURLConnection follows redirects only within the same protocol, so a 301 or 302
            // reaching the status check is usually a cross-protocol hop such as http to https,
            // handled by hand below.
            conn.setInstanceFollowRedirects(true);

            // Raises the connect timeout to 11 s; the read timeout stays at the 10 s set by
            // createConnection.
            conn.setConnectTimeout(11000);

            int status = conn.getResponseCode();

            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                // resolveRedirects opens its own connection per hop; if it ends on a different
                // non-empty URL, this connection is dropped and the method recurses on that URL.
                String location = resolveRedirects(urlString);

                if (!TextUtils.isEmpty(location) && !Objects.equals(location, urlString)) {
                    conn.disconnect();
                    return openStreamFollowingRedirects(location, method, responseContains);
                }
            }

            // A redirect that could not be resolved falls through here and, not being 200, is
            // disconnected with null returned. On 200 the connection stays open because the caller
            // reads its stream.
            if (status == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                conn.disconnect();
            }

            return is;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static HttpURLConnection createConnection(String source, String method, int timeoutSeconds, HashMap headerOptions) {
        try {
            URL url = new URL(source);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Zero or a negative value leaves the platform default timeouts in place.
            if (timeoutSeconds > 0) {
                int ms = timeoutSeconds * 1000;
                conn.setConnectTimeout(ms);
                conn.setReadTimeout(ms);
            }

            if (!TextUtils.isEmpty(method)) {
                conn.setRequestMethod(method);
            }

            // Each map value is cast to String, so any non-String value throws and is caught
            // below, returning null.
            if (headerOptions != null) {
                Iterator<String> keys = headerOptions.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, (String) headerOptions.get(key));
                }
            }

            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Follows Location headers until the URL no longer redirects
    public static String resolveRedirects(String urlString) {
        return followRedirectChain(urlString, new HashSet<String>());
    }

    private static String followRedirectChain(String urlString, Set<String> visited) {
        // Set.add returns false for a URL already seen, which ends a cycle: for A redirecting to B
        // and B back to A, the chain visits A and B, then returns A.
        if (!visited.add(urlString)) {
            return urlString;
        }

        final String redirectedUrl = HttpUtils.getRedirectLocation(urlString);

        // Recursion stops when there is no Location, it equals the current URL, or the URL was
        // already visited; each hop opens a new connection.
        return !TextUtils.isEmpty(redirectedUrl) && !Objects.equals(redirectedUrl, urlString) ? followRedirectChain(redirectedUrl, visited) : urlString;
    }

}
