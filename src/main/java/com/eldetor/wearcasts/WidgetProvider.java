package com.eldetor.wearcasts;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.eldetor.wearcastslibrary.PrefsHelper;

/**
 * The home-screen player widget (layout widget_player). MediaPlayerService fills it while "widget_added" is set.
 */
public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        PrefsHelper.putValue(context, "widget_added", true);
    }

    @Override
    public void onDisabled(Context context) {
        PrefsHelper.putValue(context, "widget_added", false);
    }
}
