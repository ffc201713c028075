/*
 * One shared instance looks up the ConnectivityManager from whatever Context the caller passes. It
 * holds no Context itself.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The system services the watch's network code asks for.
 */
public final class SystemServices {
    private static final SystemServices INSTANCE = new SystemServices();

    /**
     * Private, so getInstance is the only way in.
     */
    private SystemServices() {
    }

    public static SystemServices getInstance() {
        return INSTANCE;
    }

    public ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
