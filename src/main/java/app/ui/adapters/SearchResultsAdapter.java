/*
 * Lists ItemInfo search results with a title-cased title and an optional description. A tap either
 * subscribes on the watch, writing the result as an Episode through PodcastQueries and showing a
 * toast, or, in the ordinary mode, starts DirectoryActivity with the search_podcasts_ai action,
 * the result's title as the query and the playlists as extras. The mode is fixed at construction:
 * only the two-argument constructor turns watchResults on.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.Activities.DirectoryActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.util.TextHelper;
import data.PodcastQueries;
import q8.Episode;
import app.media.util.WearCastsUtils;

public final class SearchResultsAdapter extends RecyclerView.Adapter {

    static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout rowView;

        final TextView titleView;

        final TextView subtitleView;

        SearchResultViewHolder(View view) {
            super(view);

            rowView = view.findViewById(R.id.row_view);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.subtitle);
        }
    }

    final Context context;

    public final List podcasts;

    final List playlists;

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the rows.
     */
    public SearchResultsAdapter(Context context, List playlists, List items) {
        this.context = context;
        podcasts = new ArrayList<ItemInfo>(items.size());
        podcasts.addAll(items);
        this.playlists = new ArrayList<>(playlists.size());
        this.playlists.addAll(playlists);
    }

    /** Results of the watch's directory search: a tap subscribes the watch, not a new search. */
    private boolean watchResults;

    /**
     * The watch's directory search results (SearchDirectoryActivity): the list after its header row.
     */
    public SearchResultsAdapter(Activity activity, List results) {
        // Skips the first entry: four results give three rows from index 1, and one result or none
        // gives an empty list.
        this(activity, new ArrayList<>(), results.size() > 1 ? results.subList(1, results.size()) : new ArrayList<>());
        // Set after delegation because this(...) must come first; the other constructor leaves it
        // false.
        watchResults = true;
    }

    public void bindSearchResult(SearchResultViewHolder viewHolder, int index) {
        ItemInfo searchResult = (ItemInfo)podcasts.get(index);
        viewHolder.titleView.setText(TextHelper.toTitleCase(searchResult.getCallback().getTitle()));
        // Visibility is set in both branches because a recycled holder may still carry the other
        // state.
        if (!TextUtils.isEmpty(searchResult.getCallback().getDescription())) {
            viewHolder.subtitleView.setText(searchResult.getCallback().getDescription());
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = WearCastsUtils.inflateViewInGroup(parent, R.layout.content_search_result_row);
        SearchResultViewHolder viewHolder = new SearchResultViewHolder(view);
        // The listener reads the position at tap time, so a recycled holder acts on its current
        // result.
        viewHolder.rowView.setOnClickListener(v -> onSearchClick(viewHolder, v));
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindSearchResult((SearchResultViewHolder)holder, index);
    }

    private void onSearchClick(SearchResultViewHolder viewHolder, View view) {
        int index = viewHolder.getAdapterPosition();
        // Watch mode wins when the position is valid; a position of -1 falls through to the error
        // snackbar.
        if (watchResults && index > -1) {
            subscribeOnWatch((ItemInfo) podcasts.get(index));
            return;
        }
        if (index > -1) {
            // Extras: query holds the result's title and playlists holds the copied list, both
            // passed to WearCastsUtils.createIntentWithActionExtras.
            HashMap extras = new HashMap<String, Object>(2);
            extras.put("query", ((ItemInfo)podcasts.get(index)).getCallback().getTitle());
            extras.put("playlists", playlists);
            context.startActivity(WearCastsUtils.createIntentWithActionExtras(context, DirectoryActivity.class, "search_podcasts_ai", extras));
        } else {
            WearCastsUtils.showSnackbar(view, context.getString(R.string.error_occurred));
        }
    }

    /** Adds the result's podcast to the watch's podcasts (its feed is fetched with the others). */
    private void subscribeOnWatch(ItemInfo result) {
        // The result's callback becomes the Episode's channel, inserted as a one-element list.
        Episode podcast = new Episode();
        podcast.setChannel(result.getCallback());
        PodcastQueries.insertPodcasts(context, Collections.singletonList(podcast));
        WearCastsUtils.showToast(context, context.getString(R.string.watch_podcast_added, result.getCallback().getTitle()));
    }
}
