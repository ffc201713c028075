/*
 * Builds its whole screen as a single TextView holding the app name followed by the package's
 * versionName.
 */
package com.eldetor.wearcasts.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;

import com.eldetor.wearcasts.R;

/**
 * The phone settings' About row: the app's name and version.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        about.setText(getString(R.string.app_name) + (version == null ? "" : " " + version));
        setContentView(about);
    }
}
