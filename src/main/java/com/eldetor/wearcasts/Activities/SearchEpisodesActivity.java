/*
 * Reuses the search layout as a query picker: it hides the engine choice and search button, makes
 * the keyboard's action key a search, and accepts typed or spoken text. Either path ends in
 * finishWithQuery, which returns the text as the result Intent's data with RESULT_OK and closes
 * the activity. A "query" extra pre-fills the field.
 */
package com.eldetor.wearcasts.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.eldetor.wearcasts.R;

import e8.ThemedActivity;

import java.util.List;

import o8.AppActions;

import utils.AppUtils;

public final class SearchEpisodesActivity extends ThemedActivity
{
    private ActivityResultLauncher<Intent> speechLauncher;

    private void startVoiceSearch(View v)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        speechLauncher.launch(intent);
    }

    /**
     * The input view comes from the onCreate lambda because the class keeps no field for it. Any
     * action other than search returns false so the keyboard handles it.
     */
    private boolean onQueryEditorAction(EditText queryInput, TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            String query = queryInput.getText().toString().trim();

            // An empty query keeps the activity open. Whitespace-only text is trimmed first, so it
            // counts as empty.
            if (TextUtils.isEmpty(query))
            {
                AppActions.showAlert(this, getString(R.string.alert_search_empty));
                return true;
            }
            else
            {
                AppUtils.hideKeyboard(this);
                AppUtils.performFeedback(this);

                query = query.trim();
                finishWithQuery(query);
                return true;
            }
        }

        return false;
    }

    /**
     * A cancelled or failed recognition leaves the activity open; a success returns the first
     * alternative at once.
     */
    private void onSpeechResult(ActivityResult result)
    {
        if (result.getResultCode() == RESULT_OK)
        {
            List<String> results = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = results.get(0);
            finishWithQuery(query);
        }
    }

    /**
     * Uri.parse keeps the raw text without validation, so the caller can read the query back from
     * the data as a string.
     */
    private void finishWithQuery(String query)
    {
        Intent resultIntent = new Intent();
        resultIntent.setData(Uri.parse(query));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        EditText queryInput = findViewById(R.id.activity_search_query);
        // Hiding the engine radios and search button leaves the keyboard's search key and voice
        // input as the only ways to submit.
        findViewById(R.id.activity_search_engines).setVisibility(View.GONE);
        findViewById(R.id.activity_search_button).setVisibility(View.GONE);
        // This makes the keyboard's action key send IME_ACTION_SEARCH, the only action
        // onQueryEditorAction submits on.
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The layout (shared with the phone's search) starts the watch's form gone, as SearchDirectoryActivity shows it.
        queryInput.setVisibility(View.VISIBLE);
        findViewById(R.id.activity_search_voice_image).setVisibility(View.VISIBLE);

        // Pre-fills the field from the "query" extra; the view found here is the same one as
        // queryInput.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("query") != null)
        {
            TextView tv = findViewById(R.id.activity_search_query);
            tv.setText(getIntent().getExtras().getString("query"));
        }

        findViewById(R.id.activity_search_voice_image).setOnClickListener(this::startVoiceSearch);
        // A lambda is used so the local queryInput reaches the handler along with the listener's
        // arguments.
        queryInput.setOnEditorActionListener((v, actionId, event) -> onQueryEditorAction(queryInput, v, actionId, event));

        speechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSpeechResult);
    }
}
