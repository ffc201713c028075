/*
 * Stand-in of the watch's system library com.google.android.wearable (a device part, not served): the watch's
 * hardware buttons that androidx.wear.input reads. This watch has two stem buttons on its right side.
 */
package com.google.android.wearable.input;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class WearableInputDevice {
    public static int[] getAvailableButtonKeyCodes(Context context) {
        return new int[]{KeyEvent.KEYCODE_STEM_1, KeyEvent.KEYCODE_STEM_2};
    }

    /** Where the button sits, in pixels of the screen: upper and lower right edge. */
    public static Bundle getButtonInfo(Context context, int keycode) {
        Bundle info = new Bundle();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        info.putFloat("x_key", width);
        info.putFloat("y_key", keycode == KeyEvent.KEYCODE_STEM_1 ? height / 3f : height * 2 / 3f);
        return info;
    }
}
