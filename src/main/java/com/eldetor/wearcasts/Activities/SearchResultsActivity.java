/*
 * Shows podcast search results for a query that arrives in an ACTION_SEARCH intent, either at
 * creation or when a new intent comes in. The intent handler records the query, shows a progress
 * message and starts two background tasks in a chain. The podcast search hands its list to a
 * device-connection check, and that check's Boolean is then passed with the list to the adapter
 * setup. The options menu's SearchView is filled in with the stored query and is pointed back at
 * this activity for further searches.
 */
package com.eldetor.wearcasts.Activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import shared.common.app.adapters.SearchResultsAdapter;
import shared.common.library.tasks.SearchPodcastsTask;
import shared.common.library.tasks.CheckDeviceConnectedTask;
import shared.common.library.Utilities;

import com.eldetor.wearcasts.R;

import java.util.List;

public class SearchResultsActivity extends AppCompatActivity {
    private RecyclerView resultsList;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Holds the last query taken from an ACTION_SEARCH intent. It stays null if no such intent has
     * arrived, and it is reused to fill in the SearchView and to set the window title.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultsList = findViewById(R.id.search_results_list);
        progressBar = findViewById(R.id.search_results_progress_bar);
        progressText = findViewById(R.id.search_results_progress_text);

        resultsList = findViewById(R.id.search_results_list);

        // A launch with a search intent starts fetching right away, through the same path that
        // onNewIntent uses.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.menu_search_results, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search_results).getActionView();

        // Passing false only fills in the text and does not submit it, so filling in the view does
        // not start another search.
        searchView.setQuery(query, false);
        // The searchable info is looked up for this activity, so a search submitted from this view
        // is sent back to it as an ACTION_SEARCH intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), SearchResultsActivity.class)));

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the search now being shown.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    private void handleIntent(Intent intent) {
        // Intents with any other action are ignored, and the query and screen stay unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            progressText.setText(getString(R.string.retrieving_search_results));
            // Earlier results are hidden, with their space kept, until showResults decides whether
            // to show the new list.
            resultsList.setVisibility(View.INVISIBLE);

            runSearch();

            setTitle(query);
        }
    }

    private void runSearch() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);

        // The task's result list goes to fetchPremiumStatus, which starts the second task, so
        // showResults runs only after both tasks have finished.
        Utilities.runAsyncTask(new SearchPodcastsTask(this, query), this::fetchPremiumStatus);
    }

    private void fetchPremiumStatus(List results) {
        // The Boolean from the device-connection task is passed unchanged as useAlternateSubButton
        // to the adapter.
        Utilities.runAsyncTask(new CheckDeviceConnectedTask(getApplicationContext()), premiumStatus -> showResults(results, premiumStatus));
    }

    // The first entry of the results is skipped
    private void showResults(List newResults, Boolean useAlternateSubButton) {
        resultsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Because the first entry is dropped, at least two entries are needed to show anything. A
        // list of 4 gives subList(1, 4), which is three rows, while a list of 1 or an empty list
        // shows the no-results text.
        if(newResults.size() > 1) {
            resultsList.setAdapter(new SearchResultsAdapter(this, newResults.subList(1, newResults.size()), useAlternateSubButton));
            progressText.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
        } else {
            progressText.setText(getString(R.string.text_no_search_results));
            progressText.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden in both branches, and the list stays invisible when nothing was
        // found.
        progressBar.setVisibility(View.GONE);
    }

}
