package com.eldetor.wearcasts.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetor.wearcasts.R;

/**
 * The phone's start, opened by the playback and new-episode notifications and by the widget.
 */
public class ListsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);
    }
}
