package utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether this phone can show the player in the car: the system's car app is installed.
 */
public abstract class AndroidAutoUtils {
    public static boolean isAndroidAutoSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.projection.gearhead", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
