/*
 * Searches a podcast directory from a typed or spoken query, with a radio group choosing the
 * engine stored under "podcast_search_engine". runSearch hides the form, shows progress and hands
 * a DirectorySearchTask to AppUtils.executeAsync with showResults as the callback. showResults
 * then fills a RecyclerView or shows a no-results message. An intent with action "search_podcasts"
 * and a "query" extra skips the form and searches at once; the drawer's search item brings the
 * form back.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.eldetor.wearcasts.R;

import base.BaseActivity;

import app.ui.adapters.SearchResultsAdapter;

import java.util.List;

import o8.AppActions;

import q8.Prefs;

import r8.DirectorySearchTask;

import utils.AppUtils;

public final class SearchDirectoryActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener
{

    /**
     * The activity itself, passed to Prefs, alerts and the results adapter.
     */
    private final Activity activity = this;
    private EditText queryInput;
    private View voiceImage;
    private WearableActionDrawerView drawer;
    private CircularProgressIndicator progressIndicator;
    private RadioGroup engineGroup;
    private TextView statusText;
    private Button searchButton;
    private ActivityResultLauncher<Intent> speechLauncher;

    /**
     * Maps the checked radio id to an engine id and stores it. Any other id stores nothing but
     * still gives feedback and redraws the form.
     */
    private void onEngineChanged(RadioGroup group, int id)
    {
        if (id == R.id.activity_search_engine_itunes)
        {
            Prefs.putString(activity, "podcast_search_engine", getString(R.string.podcast_search_engine_id_itunes));
        }
        else if (id == R.id.activity_search_podcastindex)
        {
            Prefs.putString(activity, "podcast_search_engine", getString(R.string.podcast_search_engine_id_podcastindex));
        }

        AppUtils.performFeedback(activity);
        showSearchForm();
    }

    /**
     * Results come back through speechLauncher to onSpeechResult, not onActivityResult.
     */
    private void startVoiceSearch(View v)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        speechLauncher.launch(intent);
    }

    /**
     * The Done key only closes the keyboard; the search itself needs the button. Returning true
     * consumes the action.
     */
    private boolean onQueryEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            AppUtils.hideKeyboard(this);
            AppUtils.performFeedback(activity);
            return true; // consume.
        }

        return false;
    }

    private void onSearchClicked(View view)
    {
        String query = queryInput.getText().toString().trim();

        // The query is trimmed first, so a query of only spaces fails this check.
        if (TextUtils.isEmpty(query))
        {
            AppActions.showAlert(activity, getString(R.string.alert_search_empty));
        }
        else
        {
            AppUtils.hideKeyboard(activity);
            AppUtils.performFeedback(activity);

            query = query.trim();
            runSearch(query);
        }
    }

    /**
     * The first recognized alternative becomes the query, and the search starts at once.
     */
    private void onSpeechResult(ActivityResult result)
    {
        if (result.getResultCode() == RESULT_OK)
        {
            List<String> results = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = results.get(0);
            runSearch(query);
        }
    }

    /**
     * A no-results answer leaves the form hidden from runSearch and peeks the drawer so its search
     * item can bring the form back.
     */
    private void showResults(List results)
    {
        // fewer than two entries means nothing was found
        if (results.size() < 2)
        {
            statusText.setText(getString(R.string.text_no_search_results));
            statusText.setVisibility(View.VISIBLE);

            progressIndicator.setVisibility(View.GONE);
            (drawer.getController()).peekDrawer();
        }
        else
        {
            statusText.setVisibility(View.GONE);

            RecyclerView recyclerView = findViewById(R.id.activity_search_results);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setAdapter(new SearchResultsAdapter(activity, results));
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.requestFocus();

            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every form control and the status text before the task starts, so only the progress
     * indicator shows until showResults runs.
     */
    private void runSearch(String query)
    {
        progressIndicator.setVisibility(View.VISIBLE);
        queryInput.setVisibility(View.GONE);
        voiceImage.setVisibility(View.GONE);
        engineGroup.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        AppActions.hideDrawer(drawer);
        AppUtils.executeAsync(new DirectorySearchTask(this, query), this::showResults);
    }

    /**
     * When no engine is stored, checking the podcastindex button fires onEngineChanged once. That
     * call saves the podcastindex id and comes back here, finds the button already checked, and
     * stops, so the default is saved on first view.
     */
    private void showSearchForm()
    {
        queryInput.setVisibility(View.VISIBLE);
        voiceImage.setVisibility(View.VISIBLE);
        engineGroup.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        findViewById(R.id.activity_search_results).setVisibility(View.GONE);

        AppActions.hideDrawer(drawer);

        if (!Prefs.contains(activity, "podcast_search_engine") || Prefs.getString(activity, "podcast_search_engine").equals(getString(R.string.podcast_search_engine_id_podcastindex)))
        {
            RadioButton pi = findViewById(R.id.activity_search_podcastindex);
            pi.setChecked(true);
        }
        // The empty default keeps the comparison from running on a missing value when no engine is
        // stored.
        if (Prefs.getStringOrDefault(activity, "podcast_search_engine", "").equals(getString(R.string.podcast_search_engine_id_itunes)))
        {
            RadioButton it = findViewById(R.id.activity_search_engine_itunes);
            it.setChecked(true);
        }
    }

    /**
     * Handles results sent with request code 1; voice input started by startVoiceSearch returns
     * through speechLauncher instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = results.get(0);

            runSearch(query);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listeners are attached before showSearchForm runs, so the first radio check already reaches
     * onEngineChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        progressIndicator = findViewById(R.id.activity_search_progress);
        queryInput = findViewById(R.id.activity_search_query);
        voiceImage = findViewById(R.id.activity_search_voice_image);
        drawer = findViewById(R.id.drawer_nav_search);
        engineGroup = findViewById(R.id.activity_search_engines);
        statusText = findViewById(R.id.activity_search_text);
        searchButton = findViewById(R.id.activity_search_button);

        engineGroup.setOnCheckedChangeListener(this::onEngineChanged);
        drawer.setOnMenuItemClickListener(this);

        voiceImage.setOnClickListener(this::startVoiceSearch);
        queryInput.setOnEditorActionListener(this::onQueryEditorAction);
        searchButton.setOnClickListener(this::onSearchClicked);

        // Any non-null action skips showSearchForm. Only "search_podcasts" with a "query" extra
        // searches; other actions leave the layout as inflated.
        if (getIntent().getAction() != null)
        {
            if (getIntent().getAction().equals("search_podcasts"))
            {
                if (getIntent().getExtras() != null && getIntent().getExtras().getString("query") != null)
                {
                    runSearch(getIntent().getExtras().getString("query"));
                }
            }
        }
        else
        {
            showSearchForm();
        }

        // Registered during onCreate, as activity result launchers must be before the activity
        // starts.
        speechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSpeechResult
        );
    }

    /**
     * Only the drawer's search item reacts, by restoring the form; false is returned for every
     * item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.menu_drawer_directory_search)
        {
            showSearchForm();
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
