package com.eldetor.wearcasts.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetor.wearcasts.R;

/**
 * The watchlist screen, opened by its launcher shortcut and by the watchlist notification.
 */
public class WatchlistActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);
        setTitle(R.string.title_watchlist);
    }
}
