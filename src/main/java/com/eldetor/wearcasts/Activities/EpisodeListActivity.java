/*
 * Shows one podcast's episodes on a watch and lets the user select rows to delete, download, mark
 * played, share or add to playlists. onCreate themes the screen from the podcast logo, adds the
 * player fragment and builds the timers. onStart connects a MediaBrowserCompat, and its callback
 * creates the controller and calls loadEpisodes. loadEpisodes either sends a request to the phone,
 * answered later in onDataChanged, or in watchlist mode filters locally and passes the result to
 * showEpisodes. Both paths put the podcast itself at index 0 of the adapter list and push the list
 * to the player service. Several menu actions run BackgroundTask first and act only when its
 * Boolean result is true.
 */
package com.eldetor.wearcasts.Activities;

import app.ui.adapters.ChoiceListAdapter;
import app.ui.adapters.EpisodeListAdapter2;
import app.ui.binding.RecyclerListBinding;
import app.player.PlayerFragment;
import app.download.DownloadHelper;
import app.download.SubscriptionStore;
import podcast.tasks.AutoDownloadTask;
import models.LoadState;
import app.task.BackgroundTask;
import app.task.DownloadImageTask;
import app.task.FilterListTask;
import app.task.LoadStationTask;
import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.PlaybackStates;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.viewmodel.PlaybackViewModel;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.CenterSmoothScroller;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedListCache;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Episode list for one podcast. In watchlist mode it filters episodes locally; otherwise it
 * requests them from the phone and receives them in onDataChanged(). Rows after the podcast header are
 * selectable, and the selection count drives the menu.
 */
public final class EpisodeListActivity extends androidx.appcompat.app.AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener, listeners.DragStartListener {
    /**
     * True when the "playlistid" extra equals R.integer.playlist_watchlist. It switches loading
     * from a phone request to FilterListTask, the logo source to SubscriptionStore.getLogoPath and
     * the whole set of menu items.
     */
    boolean watchlistMode;
    /**
     * Alias of this, used as the Context inside lambdas and anonymous callbacks where this would
     * refer to the inner object.
     */
    final Activity activity = this;
    /**
     * Read from the "playlistid" extra and left at 0 when the intent carries no extras. It goes to
     * the adapter, the SwipeCallback and "update_playlist"; requests to the phone send
     * R.integer.playlist_global instead.
     */
    int playlistId;
    Resources resources;
    /**
     * Playlists from the "playlists" extra, minus entries with a negative getSortOrder(). Each
     * entry's getSortOrder() is the value dispatchEpisodesWithFlag receives. An empty list hides
     * the add-to-playlist item.
     */
    List<Category> playlists = new ArrayList<>();
    /**
     * Header item shown at index 0 of the adapter list. Its getPages() value is sent as
     * "podcastid" and compared with the id in incoming payloads.
     */
    ItemInfo podcast;
    /**
     * accentColor and textColor come from the logo palette in onCreate. sortOrder holds the last
     * "sort_order" received from the phone and decides which sort submenu item is checked.
     */
    int accentColor, textColor, sortOrder;
    /**
     * Assigned only when onDataChanged creates the adapter and attaches the swipe helper. Later
     * payloads copy the current searchQuery into it. The showEpisodes path builds its own
     * SwipeCallback and does not store it.
     */
    callbacks.SwipeCallback swipeCallback;
    /**
     * Holds the most recent custom dialog so click handlers can dismiss it; each stored
     * builder.show() result overwrites the previous one.
     */
    androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * All three are created in onCreate only when podcast.getPages() is not 0, so every other use
     * must allow for null. loadingTimer and retryTimer form a retry loop: loadEpisodes restarts
     * loadingTimer, its onFinish starts retryTimer, and that timer's onFinish calls loadEpisodes
     * again, until a "/watch" data event cancels both.
     */
    CountDownTimer loadingTimer, timeoutTimer, retryTimer;
    RecyclerListBinding binding;
    EpisodeListAdapter2 episodeAdapter;
    PlaybackViewModel viewModel;
    /**
     * Filled from the "media_urls" extra. Only the adapter built in showEpisodes receives it; the
     * adapter built in onDataChanged gets null.
     */
    public ArrayList mediaUrls = new ArrayList<>();
    MediaBrowserCompat mediaBrowser;
    MediaControllerCompat mediaController;
    /**
     * Null or the trimmed submitted text. Every check uses TextUtils.isEmpty, so an empty string
     * counts as no search. It is sent to the phone as "query".
     */
    String searchQuery;

    /**
     * The first episode load after the browser connects happens here, once the controller exists;
     * showEpisodes and onDataChanged() only push "update_playlist" when mediaController is set.
     */
    final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            // getSessionToken is read only while the browser reports a connection; the outer check
            // covers onStart setting the field to null after a failed connect.
            if (mediaBrowser != null) {
                if (mediaBrowser.isConnected()) {
                    mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                    loadEpisodes();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate so the window is configured before any
        // content is attached.
        androidx.activity.EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Every intent-derived value is read inside this block; without extras, playlistId stays 0
        // and watchlistMode is decided against that.
        if (getIntent().getExtras() != null) {
            podcast = (ItemInfo) getIntent().getExtras().getSerializable("podcast");
            if (podcast == null) podcast = data.PodcastQueries.getPodcast(this, getIntent().getExtras().getInt("podcastId")); // the watch's tile can only pass the id
            if (getIntent().getExtras().getSerializable("media_urls") != null) {
                // Cleared before adding so a repeated read replaces the list rather than appending
                // duplicates.
                mediaUrls.clear();
                mediaUrls.addAll((ArrayList) getIntent().getExtras().getSerializable("media_urls"));
            }
            podcast.setBundled(true);
            podcast.setActive(false);
            playlistId = getIntent().getExtras().getInt("playlistid");
        }
        // For example, a "playlistid" extra equal to R.integer.playlist_watchlist gives true, and
        // any other value, including a missing one read as 0, gives false unless that resource is
        // 0.
        watchlistMode = playlistId == resources.getInteger(R.integer.playlist_watchlist);
        // The logo is fetched only outside watchlist mode and only when no logo file exists yet;
        // the task result is discarded through noOp.
        if (!watchlistMode && !ArtworkLoader.hasLogoFile(activity, podcast)) {
            WearCastsUtils.runAsync(new DownloadImageTask(activity, podcast), (result) -> noOp((Void) result));
        }
        // The logo path depends on the mode, and the same bitmap feeds both palette colors and the
        // theme choice.
        Bitmap logo = ArtworkLoader.loadFileBitmap(activity, watchlistMode ? SubscriptionStore.getLogoPath(activity, podcast) : DownloadHelper.getThumbnailPath(activity, podcast));
        accentColor = ThemeColors.getPaletteColor(activity, logo);
        textColor = ThemeColors.getSecondaryPaletteColor(activity, logo);
        // The theme is set before RecyclerListBinding.inflate and setContentView, because Android
        // applies a theme only to views inflated after setTheme. A light accent selects
        // ActivityTheme and a dark one ActivityThemeDark.
        setTheme(ThemeColors.isLightColor(accentColor) ? R.style.ActivityTheme : R.style.ActivityThemeDark);
        binding = RecyclerListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(null);
        // Toolbar, status colors and inset padding are applied after setSupportActionBar so they
        // act on the toolbar already attached as the action bar.
        DownloadHelper.applyToolbarTheme(this, binding.toolbar, getWindow(), accentColor);
        DownloadHelper.applyTopInsets(binding.toolbar);
        DownloadHelper.applyBottomPaddingInsets(binding.fragmentContainer);
        DownloadHelper.applyBottomPaddingListener(binding.headerPanel);
        binding.emptyPanel.setBackgroundColor(accentColor);
        binding.loadingIndicator.setIndicatorColor(textColor);
        // The list background is the accent color passed through adjustColor with 0.9, so it stays
        // close to the accent.
        binding.coordinator.setBackgroundColor(ThemeColors.adjustColor(activity, accentColor, 0.9f));
        // The first scroll turns the scrollbar on; see onEpisodesScrolled.
        binding.recyclerView.setOnScrollChangeListener(this::onEpisodesScrolled);
        ((SimpleItemAnimator) binding.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The player fragment is added under the tag "media_player" only when the activity is not
        // already finishing, so no transaction is committed for a closing screen.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PlayerFragment(), "media_player").commit();
        }
        // The playlists extra is read here again through getExtras(), after the theme and layout
        // are set up.
        if (getIntent().getExtras().getSerializable("playlists") != null) {
            playlists.clear();
            playlists.addAll((List<Category>) getIntent().getExtras().getSerializable("playlists"));
            // Entries with a negative getSortOrder() are dropped, see isInvalidPlaylist.
            playlists.removeIf(EpisodeListActivity::isInvalidPlaylist);
        }
        binding.emptyIcon.bringToFront();
        // The empty-state icon is tinted from textColor with factor 0.2, the third icon background
        // with 0.8, giving two shades of the same palette color.
        ThemeColors.setBackgroundTint(binding.emptyIcon, ThemeColors.adjustColor(activity, textColor, 0.2f));
        // Accessibility services skip this icon.
        binding.emptyIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        binding.thirdIcon.setBackgroundColor(ThemeColors.adjustColor(activity, textColor, 0.8f));
        // The progress bar uses the dominant logo color for the indicator and a darkened variant
        // of it for the track.
        int playlistAccent = ThemeColors.getDominantColor(activity, logo);
        binding.progressBar.setIndicatorColor(new int[]{playlistAccent});
        binding.progressBar.setTrackColor(ThemeColors.getDarkenedColor(activity, playlistAccent));
        // Tapping the empty-state icon loads the feed and shows its description dialog, see
        // fetchPodcastInfo.
        binding.emptyIcon.setOnClickListener(this::fetchPodcastInfo);
        DownloadHelper.setGradientBackground(binding.thirdIcon, ThemeColors.adjustColor(activity, textColor, 0.4f), ThemeColors.adjustColor(activity, textColor, 0.8f));
        // Falls back to R.drawable.ic_podcast_white when no logo bitmap can be loaded from the
        // chosen path.
        binding.thirdIcon.setImageBitmap(
                ArtworkLoader.loadFileBitmapOrDefault(activity, watchlistMode ? SubscriptionStore.getLogoPath(activity, podcast) : DownloadHelper.getThumbnailPath(activity, podcast), R.drawable.ic_podcast_white)
                );
        binding.thirdIcon.setVisibility(View.VISIBLE);
        binding.emptyIcon.setVisibility(View.VISIBLE);
        // A podcast whose getPages() is 0 gets only the metadata placeholder and returns early. On
        // this path viewModel, the three timers and the refresh listener are never created, which
        // is why onPause and onDataChanged() check the timers for null. onCreateOptionsMenu stops early under
        // the same condition.
        if (podcast.getPages() == 0) {
            binding.progressBar.setVisibility(View.INVISIBLE);
            binding.recyclerView.setVisibility(View.GONE);
            binding.firstLabel.setVisibility(View.GONE);
            binding.secondLabel.setVisibility(View.GONE);
            binding.secondIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.ic_metadata));
            binding.secondIcon.setContentDescription(activity.getString(R.string.action_edit));
            binding.secondIcon.setVisibility(View.VISIBLE);
            binding.firstIcon.setVisibility(View.GONE);
            return;
        }
        // Status changes from PlaybackViewModel show or hide the player fragment container through
        // updateFabVisibility.
        viewModel = (PlaybackViewModel) new ViewModelProvider(this).get(PlaybackViewModel.class);
        viewModel.getStatus().observe(this, state -> updateFabVisibility((LoadState) state));
        // Counts down for R.integer.load_retry_duration milliseconds, updating the label each
        // second, then reloads.
        retryTimer = new CountDownTimer(resources.getInteger(R.integer.load_retry_duration), 1000) {
            @Override
            public void onTick(long l) {
                // The cast applies to l before the division, so with l = 4500 this gives 4500 /
                // 1000 = 4 and the label reads the 4-second plural. Any l below 1000 gives 0,
                // which is skipped so the label keeps its previous count.
                int seconds = (int)l / 1000;
                if (seconds > 0) {
                    binding.firstLabel.setText(resources.getQuantityString(R.plurals.playback_auto_retry, seconds, seconds));
                }
            }

            @Override
            public void onFinish() {
                // Starts another load, which in turn restarts loadingTimer.
                loadEpisodes();
            }
        };
        // Shown as "no connection" when the phone does not answer in time
        loadingTimer = new CountDownTimer(resources.getInteger(R.integer.episodes_load_timer), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // No answer arrived in time: the list is hidden and the no-connection icon and
                // label are shown in its place.
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.recyclerView.setVisibility(View.GONE);
                binding.firstLabel.setVisibility(View.VISIBLE);
                binding.firstIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.ic_no_connection));
                binding.firstIcon.setVisibility(View.VISIBLE);
                binding.secondIcon.setVisibility(View.GONE);
                binding.secondLabel.setVisibility(View.GONE);
                // The status is cleared before retryTimer starts, so the player status is reset
                // while the screen shows the countdown.
                viewModel.clearStatus();
                retryTimer.start();
                WearCastsUtils.vibrate(activity);
            }
        };
        // Fixed 20-second timer whose onFinish only hides the progress bar and shows a snackbar;
        // onDataChanged cancels it when a subscription payload arrives.
        timeoutTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                binding.progressBar.setVisibility(View.INVISIBLE);
                WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.onboard_no_podcasts));
            }
        };
        // A pull on the list runs onRefresh, which clears the search and reloads.
        binding.swipeRefresh.setOnRefreshListener(this::onRefresh);
        if (!watchlistMode) {
            // Stores this podcast's getPages() value while the screen is in use; onPause removes
            // the key again.
            PrefsHelper.putValue(activity, "last_viewed_podcast", podcast.getPages());
        }
    }

    /**
     * loadEpisodes runs before setRefreshing(false), so the swipeRefresh.isRefreshing() value it sends as
     * "update_episodes" is read before this reset.
     */
    private void onRefresh() {
        // Clearing the query makes the refresh reload the full episode list rather than the last
        // search.
        searchQuery = null;
        loadEpisodes();
        binding.swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same early exit as onCreate: the placeholder screen gets no menu items, and returning
        // true still shows the empty menu.
        if (podcast.getPages() == 0) {
            return true;
        }
        // The inflated menu provides R.id.menu_search; the other items are added in code below,
        // depending on mode, content and selection.
        WearCastsUtils.inflateMenu(getMenuInflater(), R.menu.menu_episode_list, menu);
        // Icon tint follows the accent: a light accent uses menu_icon_light, a dark one
        // menu_icon_dark.
        ColorStateList menuTint = androidx.core.content.ContextCompat.getColorStateList(activity, ThemeColors.isLightColor(accentColor)
                ? R.color.menu_icon_light : R.color.menu_icon_dark);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The current query is put back into the SearchView because invalidateOptionsMenu rebuilds
        // the whole menu; passing false avoids resubmitting it.
        searchView.setQuery(searchQuery, false);
        // Searchable info comes from the DirectoryActivity component rather than from this
        // activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), DirectoryActivity.class)));
        // The hint is wrapped in a font tag with the accent color as hex, so the hint text is
        // drawn in the accent color.
        searchView.setQueryHint(Html.fromHtml("<font color=\"" + ThemeColors.toHexString(accentColor) + "\">" + getString(R.string.action_search_episodes) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        searchView.setContentDescription(getString(R.string.action_search_episodes));
        searchView.setMaxWidth(600);
        // The view stays expanded while a query is active and collapses when there is none, so a
        // running search survives menu rebuilds.
        searchView.setIconified(TextUtils.isEmpty(searchQuery));
        searchView.clearFocus();
        searchView.setOnSearchClickListener(this::onSearchOpened);
        searchView.setOnCloseListener(() -> onSearchClosed(searchView));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The trimmed text is stored in the field and in "episode_search_query", the
                // empty-state views are hidden and the list reloads with the query. The menu
                // rebuild then removes the toolbar title.
                searchQuery = s.trim();
                PrefsHelper.putValue(activity, "episode_search_query", searchQuery);
                binding.secondLabel.setVisibility(View.GONE);
                binding.secondIcon.setVisibility(View.GONE);
                loadEpisodes();
                searchView.clearFocus();
                invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to SearchView's default handling; the list reloads
                // only on submit.
                return false;
            }
        });
        MenuCompat.setGroupDividerEnabled(menu, true);
        // While a search is active the title is cleared so the search field has room; otherwise
        // the podcast title is truncated to R.integer.podcast_title_truncate_length.
        binding.toolbar.setTitle(!TextUtils.isEmpty(searchQuery) ? null
                : TextHelper.truncate(podcast.getCallback().getTitle(), resources.getInteger(R.integer.podcast_title_truncate_length)));
        // Items below depend on the adapter holding rows. The adapter list includes the podcast
        // header at index 0, so this branch runs whenever the adapter has been filled.
        if (episodeAdapter != null && !episodeAdapter.episodes.isEmpty()) {
            // The selection count decides which items exist and whether they show as action icons:
            // with any selection they use SHOW_AS_ACTION_ALWAYS, otherwise they stay in the
            // overflow.
            int numSelected = episodeAdapter.selectedEpisodes.size();
            // Watchlist menu: delete, optional add-to-playlist and share, plus rename and removal
            // items when nothing is selected.
            if (watchlistMode) {
                menu.add(1, R.id.menu_episode_delete, 10, getString(R.string.action_delete))
                        .setIcon(R.drawable.ic_delete)
                        .setIconTintList(menuTint)
                        .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                if (!playlists.isEmpty()) {
                    menu.add(1, R.id.menu_episode_playlist, 20, getString(R.string.action_add_playlist))
                            .setIcon(R.drawable.ic_add_playlist)
                            .setIconTintList(menuTint)
                            .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                }
                if (podcast.getCallback().getLink() != null) {
                    menu.add(2, R.id.menu_episode_share, 30, getString(R.string.action_share))
                            .setIcon(R.drawable.ic_share)
                            .setIconTintList(menuTint)
                            .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                }
                // With a selection the search item is removed; without one the rename and two
                // removal items are added instead.
                if (numSelected > 0) {
                    menu.removeItem(R.id.menu_search);
                } else {
                    menu.add(3, R.id.menu_edit_title, 40, getString(R.string.action_rename_podcast))
                            .setIcon(R.drawable.ic_rename)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menu.add(4, R.id.menu_unsubscribe_and_delete, 50, getString(R.string.action_unsubscribe_delete))
                            .setIcon(R.drawable.ic_unsubscribe_delete)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menu.add(5, R.id.menu_unsubscribe_delete_options, 60, getString(R.string.action_remove_podcast))
                            .setIcon(R.drawable.ic_remove_podcast)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            } else {
                // Phone-backed menu. Mark played acts on the selection, or on the whole list
                // without the header when nothing is selected.
                menu.add(1, R.id.menu_mark_played, 20, getString(R.string.mark_played))
                        .setIcon(R.drawable.ic_mark_played)
                        .setIconTintList(menuTint)
                        .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                // Mark-all-played starts from one episode, and markAllPlayed reads
                // selectedEpisodes.get(0), so the item exists only with exactly one selection and
                // no active search.
                if (numSelected == 1 && TextUtils.isEmpty(searchQuery)) {
                    menu.add(1, R.id.menu_episode_mark_played, 20, getString(R.string.mark_all_played))
                            .setIcon(R.drawable.ic_skip_forward)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                menu.add(1, R.id.menu_episode_delete, 30, getString(R.string.action_delete))
                        .setIcon(R.drawable.ic_delete)
                        .setIconTintList(menuTint)
                        .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                if (!playlists.isEmpty()) {
                    menu.add(1, R.id.menu_episode_playlist, 50, getString(R.string.action_add_playlist))
                            .setIcon(R.drawable.ic_add_playlist)
                            .setIconTintList(menuTint)
                            .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                }
                // The download item is added unless "pref_hide_download_option" is set.
                if (!PrefsHelper.getBoolean2(activity, "pref_hide_download_option")) {
                    menu.add(22, R.id.menu_podcast_download_episode, 55, getString(R.string.action_download))
                            .setIcon(R.drawable.ic_download)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                menu.add(10, R.id.menu_toggle_hide_played, 60, getString(R.string.pref_episodes_hide_played_title))
                        .setCheckable(true)
                        .setChecked(PrefsHelper.getBoolean2(activity, "pref_episodes_hide_played"))
                        .setIcon(R.drawable.ic_hidden)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                // Go-to-playing is offered only with no selection, when "last_played_podcast_id"
                // matches this podcast's getPages() and the controller reports a media id above 0.
                if (numSelected == 0 && PrefsHelper.getInt2(activity, "last_played_podcast_id") == podcast.getPages() && PlaybackStates.getMediaId(mediaController) > 0) {
                    menu.add(21, R.id.menu_go_to_playing, 62, activity.getString(R.string.go_to_playing))
                            .setIcon(R.drawable.ic_music)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                SubMenu sortSubMenu = menu.addSubMenu(30, R.id.menu_sort_by, 63, activity.getString(R.string.pref_sort_by_episodes_sort_order_title));
                // Values and labels are parallel arrays read at the same index. For example, with
                // values {"0", "1"} this adds two items whose orders are 0 and 1, and the one
                // equal to sortOrder is checked.
                String[] menuOrder = resources.getStringArray(R.array.episodes_sort_entries_values);
                String[] menuLabels = resources.getStringArray(R.array.episodes_sort_entries);
                // orderLength is the last index, which is why the loop below uses <= and still
                // covers every entry.
                int orderLength = menuOrder.length - 1;
                // The item order carries the sort value that is sent to the phone
                for (int i = 0; i <= orderLength; i++) {
                    sortSubMenu.add(1, R.id.menu_episodes_sort_order, Integer.parseInt(menuOrder[i]), menuLabels[i])
                            .setChecked(sortOrder == Integer.parseInt(menuOrder[i]));
                }
                // Exclusive checkable group, so the sort items behave as radio buttons with
                // exactly the item matching sortOrder checked.
                sortSubMenu.setGroupCheckable(1, true, true);
                // Unsubscribe and settings apply to the podcast as a whole, so they are offered
                // only when nothing is selected.
                if (numSelected == 0) {
                    menu.add(75, R.id.menu_unsubscribe, 80, getString(R.string.action_unsubscribe))
                            .setIcon(R.drawable.ic_unsubscribe)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menu.add(80, R.id.menu_prefs_podcast, 80, getString(R.string.action_settings))
                            .setIcon(R.drawable.ic_settings)
                            .setIconTintList(menuTint)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                // Share is offered for a selection, or for the podcast itself when it has a link.
                if (numSelected > 0 || podcast.getCallback().getLink() != null) {
                    menu.add(70, R.id.menu_episode_share, 75, getString(R.string.action_share))
                            .setIcon(R.drawable.ic_share)
                            .setIconTintList(menuTint)
                            .setShowAsAction(numSelected > 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
            // With a selection, search, sort and hide-played are removed (removeItem does nothing
            // for ids not in the menu) and the title shows the count, e.g. "X 3" for three
            // selected rows.
            if (numSelected > 0) {
                menu.removeItem(R.id.menu_search);
                menu.removeItem(R.id.menu_sort_by);
                menu.removeItem(R.id.menu_toggle_hide_played);
                binding.toolbar.setTitle("X " + numSelected);
                binding.toolbar.setTitleTextAppearance(activity, R.style.ToolbarActionMode);
            } else {
                binding.toolbar.setTitleTextAppearance(activity, R.style.Toolbar);
            }
            // Title color follows the accent brightness in both selection states.
            binding.toolbar.setTitleTextColor(ThemeColors.getColor(activity, ThemeColors.isLightColor(accentColor) ? R.color.light : R.color.dark));
        } else {
            // No rows yet: search is removed unless a search is running, so a search that found
            // nothing can still be edited or closed.
            if (TextUtils.isEmpty(searchQuery)) {
                menu.removeItem(R.id.menu_search);
            }
            // Empty watchlist menu: share, unsubscribe-and-delete and remove.
            if (watchlistMode) {
                menu.add(2, R.id.menu_episode_share, 22, getString(R.string.action_share))
                    .setIcon(R.drawable.ic_share)
                    .setIconTintList(menuTint)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(5, R.id.menu_unsubscribe_and_delete, 27, getString(R.string.action_unsubscribe_delete))
                        .setIcon(R.drawable.ic_unsubscribe_delete)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(10, R.id.menu_unsubscribe_delete_options, 30, getString(R.string.action_remove_podcast))
                        .setIcon(R.drawable.ic_remove_podcast)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                // Empty phone-backed menu: hide-played toggle, share, unsubscribe and settings,
                // without sort or selection actions.
                menu.add(1, R.id.menu_toggle_hide_played, 10, getString(R.string.pref_episodes_hide_played_title))
                        .setCheckable(true)
                        .setChecked(PrefsHelper.getBoolean2(activity, "pref_episodes_hide_played"))
                        .setIcon(R.drawable.ic_hidden)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(3, R.id.menu_episode_share, 21, getString(R.string.action_share))
                        .setIcon(R.drawable.ic_share)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(10, R.id.menu_unsubscribe, 25, getString(R.string.action_unsubscribe))
                        .setIcon(R.drawable.ic_unsubscribe)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(5, R.id.menu_prefs_podcast, 30, getString(R.string.action_settings))
                        .setIcon(R.drawable.ic_settings)
                        .setIconTintList(menuTint)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        return true;
    }

    /**
     * Shows the loading indicator and loads the feed from the podcast's feed URL; showLinkDialog
     * hides the indicator again in both of its branches.
     */
    private void fetchPodcastInfo(View view) {
        binding.loadingIndicator.setVisibility(View.VISIBLE);
        WearCastsUtils.runAsync(new LoadStationTask(podcast.getCallback().getFeedUrl().toString()), (items) -> showLinkDialog((Feed) items));
    }

    /**
     * A hidden state removes the player container at once. Otherwise it slides in from the bottom
     * over 700 ms, and only when it is not already visible, so repeated status updates do not
     * replay the transition.
     */
    private void updateFabVisibility(LoadState state) {
        if (state.isHidden()) {
            binding.fragmentContainer.setVisibility(View.GONE);
        } else if (!WearCastsUtils.isVisible(binding.fragmentContainer)) {
            androidx.transition.Transition fabVisibility = new Slide(Gravity.BOTTOM);
            fabVisibility.setDuration(700);
            fabVisibility.addTarget(binding.fragmentContainer);
            TransitionManager.beginDelayedTransition(binding.coordinator, fabVisibility);
            binding.fragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the feed description in a dialog, or a snackbar when the description is empty. The
     * click handlers read the dialog field when clicked, which is set by the show call at the end
     * of the branch.
     */
    private void showLinkDialog(Feed station) {
        if (!TextUtils.isEmpty(station.getDescription())) {
            View inflated = WearCastsUtils.inflateView(activity, R.layout.dialog_link);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setView(inflated);
            inflated.findViewById(R.id.linkHeader).setBackgroundColor(ThemeColors.adjustColor(activity, textColor, 0.7f));
            ((TextView) inflated.findViewById(R.id.linkText)).setText(station.getDescription());
            TextView dontShowOption = inflated.findViewById(R.id.linkClose);
            TextView shareLink = inflated.findViewById(R.id.linkShare);
            // The open-link action exists only when the feed has a link; otherwise that view is
            // hidden.
            if (station.getLink() != null) {
                shareLink.setOnClickListener((v) -> {
                    WearCastsUtils.openUrl(activity, station.getLink().toString());
                    dialog.dismiss();
                });
                shareLink.setTextColor(textColor);
            } else {
                shareLink.setVisibility(View.GONE);
            }
            dontShowOption.setTextColor(textColor);
            dontShowOption.setOnClickListener((v) -> {
                dialog.dismiss();
            });
            dialog = builder.show();
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.no_link_available));
        }
        binding.loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * The title is cleared when search opens so the expanding field has the toolbar width.
     */
    private void onSearchOpened(View view) {
        binding.toolbar.setTitle(null);
    }

    /**
     * Closing search drops the query, reloads the full list, removes the stored query and rebuilds
     * the menu. Returning false lets SearchView carry out its normal collapse.
     */
    private boolean onSearchClosed(SearchView searchView) {
        searchQuery = null;
        loadEpisodes();
        searchView.clearFocus();
        PrefsHelper.remove(activity, "episode_search_query");
        invalidateOptionsMenu();
        return false;
    }

    /**
     * item.getOrder() carries the sort value (see the sort submenu), and the reordered list
     * arrives later through onDataChanged(). The one-time alert is flagged as shown right after it is
     * displayed.
     */
    private void changeSortOrder(MenuItem item, Boolean isPremium) {
        // The Boolean from BackgroundTask is unboxed here; only a true result sends the sort
        // request, false shows a snackbar.
        if (isPremium) {
            HashMap<String, Object> extras = new HashMap<>(5);
            extras.put("_settings_phone", true);
            extras.put("episodes_sort_order", item.getOrder());
            extras.put("podcastid", podcast.getPages());
            // The request names the global playlist id, not playlistId.
            extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
            extras.put("query", searchQuery);
            DownloadHelper.sendToPhone(activity, extras);
            binding.progressBar.setVisibility(View.VISIBLE);
            // The sort hint is shown at most once: its flag is stored right after the first
            // display.
            if (!PrefsHelper.getBoolean2(activity, "sort_by_episode_alert_shown")) {
                WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, activity.getString(R.string.sort_by_episode_alert));
                PrefsHelper.putValue(activity, "sort_by_episode_alert_shown", true);
            }
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Enables the vertical scrollbar on the first scroll event; the check skips the setter on
     * every later event.
     */
    private void onEpisodesScrolled(View view, int x, int y, int oldX, int oldY) {
        if (!binding.recyclerView.isVerticalScrollBarEnabled()) {
            binding.recyclerView.setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * Hides the recycler view, not a progress indicator, when BackgroundTask returns false or no
     * adapter exists yet. onStart calls it on every start.
     */
    private void hideLoadingIndicator(Boolean isPremium) {
        if (!isPremium || episodeAdapter == null) {
            binding.recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows progress and hides the no-connection views before either load path runs.
     */
    void loadEpisodes() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.firstLabel.setVisibility(View.GONE);
        binding.firstIcon.setVisibility(View.GONE);
        if (!watchlistMode) {
            // Episodes come back from the phone via the data listener
            if (loadingTimer != null) {
                loadingTimer.cancel();
                loadingTimer.start();
            }
            // Capacity 5 leaves room for the optional "query" entry, 4 without it.
            HashMap<String, Object> extras = new HashMap<>(!TextUtils.isEmpty(searchQuery) ? 5 : 4);
            extras.put("_getsubscriptionepisodes", true);
            extras.put("podcastid", podcast.getPages());
            // Carries whether a pull-to-refresh is in progress; onRefresh resets that state only
            // after this call.
            extras.put("update_episodes", binding.swipeRefresh.isRefreshing());
            extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
            if (!TextUtils.isEmpty(searchQuery)) {
                extras.put("query", searchQuery);
            }
            DownloadHelper.sendToPhone(activity, extras);
        } else {
            // Local filtering in watchlist mode. The limit comes from
            // "pref_watchlist_episode_limit", and pref_watchlist_limit_default is parsed as an int
            // when the preference is absent.
            WearCastsUtils.runAsync(new FilterListTask(podcast,
                    PrefsHelper.getIntLenient(activity, "pref_watchlist_episode_limit", Integer.parseInt(resources.getString(R.string.pref_watchlist_limit_default))), searchQuery), (items) -> showEpisodes((List<ItemInfo>) items));
        }
    }

    /**
     * Fills or refreshes the adapter from a locally filtered list and hands it to the player
     * service; an empty list shows the search-style empty view.
     */
    private void showEpisodes(List<ItemInfo> episodes) {
        if (!episodes.isEmpty()) {
            binding.thirdIcon.setVisibility(View.GONE);
            binding.emptyIcon.setVisibility(View.GONE);
            // Marks as active the first episode whose getImageUrl() string equals
            // "last_played_url", and only while "audio_playing" is true; the break leaves any
            // later match untouched.
            boolean isPlaying = PrefsHelper.getBoolean2(activity, "audio_playing");
            String playingUrl = PrefsHelper.getString2(activity, "last_played_url");
            for (ItemInfo episodeInfo : episodes) {
                if (isPlaying && Objects.equals(playingUrl, episodeInfo.getImageUrl().toString())) {
                    episodeInfo.setActive(true);
                    break;
                }
            }
            // Inserts the header into the caller's list, so everything below, including the size
            // checks, counts the header row.
            episodes.add(0, podcast);
            // The first result creates the adapter and attaches the swipe helper; later results
            // replace the adapter's list in place, so only one helper is ever attached on this
            // path.
            if (episodeAdapter == null) {
                episodeAdapter = new EpisodeListAdapter2(activity, podcast.getPages(), episodes, playlists, playlistId, mediaUrls, binding.recyclerView, viewModel, textColor, this);
                binding.recyclerView.setAdapter(episodeAdapter);
                // Swipe handling is always attached outside watchlist mode; in watchlist mode it
                // is attached only when "pref_episodes_swipe_action" is not 0.
                if (!watchlistMode || PrefsHelper.getIntWithDefault(activity, "pref_episodes_swipe_action", resources.getInteger(R.integer.pref_episodes_swipe_action_default)) != 0) {
                    new androidx.recyclerview.widget.ItemTouchHelper(new callbacks.SwipeCallback(activity, playlistId, episodeAdapter, searchQuery, binding.fragmentContainer)).attachToRecyclerView(binding.recyclerView);
                }
            } else {
                episodeAdapter.episodes.clear();
                episodeAdapter.episodes.addAll(episodes);
                episodeAdapter.refresh();
            }
            // Skipped until the controller exists; mediaBrowserCallback calls loadEpisodes once it
            // does, so the service receives the list after connecting.
            if (mediaController != null) {
                // Large lists go through the shared cache instead of the bundle
                HashMap<String, Object> extras = new HashMap<>(episodes.size() > resources.getInteger(R.integer.episodes_cache_limit) ? 1 : 2);
                if (episodes.size() > resources.getInteger(R.integer.episodes_cache_limit)) {
                    FeedListCache.getInstance().setCachedItems(episodes);
                } else {
                    extras.put("episodes", episodes);
                }
                extras.put("playlistid", playlistId);
                mediaController.getTransportControls().sendCustomAction("update_playlist", WearCastsUtils.toBundle(extras));
            }
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.secondIcon.setVisibility(View.GONE);
        } else {
            // An empty result shows the logo, the empty icon and the search icon in place of the
            // list.
            binding.thirdIcon.setVisibility(View.VISIBLE);
            binding.emptyIcon.setVisibility(View.VISIBLE);
            binding.recyclerView.setVisibility(View.GONE);
            binding.secondIcon.setVisibility(View.VISIBLE);
            binding.secondIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.ic_search));
        }
        // Runs on both branches, so the secondary label and progress bar are always cleared and
        // the menu is rebuilt for the new content.
        binding.secondLabel.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.INVISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With nothing selected, actions fall back to a copy of the adapter list without the
        // podcast header row at index 0. When a selection exists, this is the adapter's
        // selectedEpisodes list itself, not a copy, so it empties whenever that selection is
        // cleared.
        List<ItemInfo> selectedEpisodes = episodeAdapter != null ? (!episodeAdapter.selectedEpisodes.isEmpty() ? episodeAdapter.selectedEpisodes : withoutHeader(episodeAdapter.episodes)) : new ArrayList<>();
        // The count is read once, when the item is tapped, and the async callbacks and dialogs
        // below use that value.
        int selectedCount = episodeAdapter != null ? episodeAdapter.selectedEpisodes.size() : 0;
        if (item.getItemId() == R.id.menu_episode_delete) {
            // Delete, sort, unsubscribe, mark-played, hide-played and playlist actions first run
            // BackgroundTask and receive its Boolean result.
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> confirmDeleteEpisodes(selectedCount, selectedEpisodes, (Boolean) isPremium));
        } else if (item.getItemId() == R.id.menu_episodes_sort_order) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (result) -> changeSortOrder(item, (Boolean) result));
        } else if (item.getItemId() == R.id.menu_prefs_podcast) {
            // Passes podcast id, title, playlists and, when present, the feed and image URLs to
            // the preferences screen.
            HashMap<String, Object> passedData = new HashMap<>(5);
            passedData.put("podcastid", podcast.getPages());
            passedData.put("podcast_title", podcast.getCallback().getTitle());
            passedData.put("playlists", playlists);
            if (podcast.getCallback().getFeedUrl() != null) {
                passedData.put("podcast_url", podcast.getCallback().getFeedUrl().toString());
            }
            if (podcast.getCallback().getImageUrl() != null) {
                passedData.put("podcast_thumb_url", podcast.getCallback().getImageUrl().toString());
            }
            startActivity(WearCastsUtils.createIntentWithExtras(activity, PodcastPreferencesActivity.class, passedData));
        } else if (item.getItemId() == R.id.menu_unsubscribe) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> showResultDialog((Boolean) isPremium));
        } else if (item.getItemId() == R.id.menu_edit_title) {
            // Rename dialog. The length filter stops typing at R.integer.podcast_title_limit, and
            // renamePodcast checks the length again.
            View inflated = WearCastsUtils.inflateView(activity, R.layout.dialog_rename_podcast);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setView(inflated);
            TextInputLayout textLayout = inflated.findViewById(R.id.podcastTitleLayout);
            textLayout.setHint(activity.getString(R.string.edit_podcast_title));
            TextInputEditText podcastTitle = inflated.findViewById(R.id.podcastTitle);
            podcastTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(resources.getInteger(R.integer.podcast_title_limit))});
            podcastTitle.setText(podcast.getCallback().getTitle());
            // The rename input is focused and the keyboard opened before the dialog is shown.
            WearCastsUtils.focusAndShowKeyboard(activity, inflated);
            inflated.findViewById(R.id.dialogCancel).setOnClickListener(this::cancelRename);
            inflated.findViewById(R.id.dialogSubmit).setOnClickListener((view) -> submitRename(podcastTitle, view));
            podcastTitle.setOnEditorActionListener((field, id, event) -> onRenameEditorAction(podcastTitle, field, id, event));
            // Stored so cancelRename and renamePodcast can dismiss it.
            dialog = builder.show();
        } else if (item.getItemId() == R.id.menu_unsubscribe_and_delete) {
            // Confirmation for unsubscribe-and-delete; confirming runs unsubscribeFromPodcast.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(resources.getQuantityString(R.plurals.confirm_remove_episodes, 1, 1));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), this::unsubscribeFromPodcast);
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelRemoval);
            builder.show();
        } else if (item.getItemId() == R.id.menu_unsubscribe_delete_options) {
            // Confirmation for removing the podcast; confirming runs unsubscribeAndFinish.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(activity.getString(R.string.confirm_unsubscribe));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), this::unsubscribeAndFinish);
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelUnsubscribe);
            builder.show();
        } else if (item.getItemId() == R.id.menu_go_to_playing) {
            // Checks WearCastsUtils.isPremium first, then still runs BackgroundTask and passes its
            // result to startPlayback.
            if (WearCastsUtils.isPremium(activity)) {
                WearCastsUtils.runAsync(new BackgroundTask(activity), (result) -> startPlayback((Boolean) result));
            } else {
                WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, activity.getString(R.string.feature_unavailable));
            }
        } else if (item.getItemId() == R.id.menu_episode_share) {
            // Shares the selection and then refreshes rows and menu; with no selection the podcast
            // itself is shared.
            if (selectedCount > 0) {
                DownloadHelper.shareEpisodes(activity, episodeAdapter.selectedEpisodes);
                episodeAdapter.refresh();
                invalidateOptionsMenu();
            } else {
                DownloadHelper.shareEpisode(activity, podcast);
            }
        } else if (item.getItemId() == R.id.menu_podcast_download_episode) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            // The message says whether the selection or the whole list will be downloaded;
            // confirming runs downloadEpisodes with the list chosen above.
            builder.setMessage(getString(selectedCount > 0 ? R.string.confirm_download_selected_episodes : R.string.confirm_download_all));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), (dialog, which) -> downloadEpisodes(selectedEpisodes, dialog, which));
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelDownload);
            builder.show();
        } else if (item.getItemId() == R.id.menu_episode_mark_played) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> confirmMarkAllPlayed(selectedCount, (Boolean) isPremium));
        } else if (item.getItemId() == R.id.menu_mark_played) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> confirmMarkSelectedPlayed(selectedCount, selectedEpisodes, (Boolean) isPremium));
        } else if (item.getItemId() == R.id.menu_toggle_hide_played) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> toggleHidePlayed(item, (Boolean) isPremium));
        } else if (item.getItemId() == R.id.menu_episode_playlist) {
            WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> showPlaylistPicker(selectedCount, selectedEpisodes, (Boolean) isPremium));
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item, handled or not, falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks a playlist based on how many exist. With none a snackbar is shown. With one, a
     * selection is added at once while the whole list asks for confirmation first. With two or
     * more a chooser dialog opens.
     */
    private void showPlaylistPicker(int selectedCount, List<ItemInfo> selectedEpisodes, Boolean isPremium) {
        if (isPremium) {
            if (playlists.isEmpty()) {
                WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.no_playlists_alert));
            } else if (playlists.size() == 1) {
                Category singlePlaylist = playlists.get(0);
                if (selectedCount > 0) {
                    DownloadHelper.dispatchEpisodesWithFlag(activity, selectedEpisodes, singlePlaylist.getSortOrder(), false);
                    // The plural message takes the episode count twice, once to pick the plural
                    // form and once as an argument, followed by the playlist name.
                    WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, resources.getQuantityString(R.plurals.episodes_added_to_playlist, selectedEpisodes.size(), selectedEpisodes.size(), playlists.get(0).getName()), 2000);
                    episodeAdapter.refresh();
                    // Selection is cleared after refresh and before the menu rebuild, so the
                    // rebuilt menu shows no selection.
                    episodeAdapter.selectedEpisodes.clear();
                    invalidateOptionsMenu();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(activity.getString(R.string.confirm_add_to_playlist, singlePlaylist.getName()));
                    builder.setPositiveButton(activity.getString(R.string.action_confirm), (dialog, which) -> addEpisodesToPlaylist(selectedEpisodes, singlePlaylist, dialog, which));
                    builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelAddToPlaylist);
                    builder.show();
                }
            } else {
                // Chooser for two or more playlists; the close view and a tapped entry both
                // dismiss the dialog stored in the dialog field.
                View inflated = WearCastsUtils.inflateView(activity, R.layout.dialog_playlist_choice);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setView(inflated);
                inflated.findViewById(R.id.playlistClose).setOnClickListener(this::dismissPlaylistPicker);
                ListView playlistListView = inflated.findViewById(R.id.playlistList);
                ((TextView) inflated.findViewById(R.id.playlistTitle)).setText(getString(R.string.select_playlist));
                playlistListView.setAdapter(new ChoiceListAdapter(activity, playlists));
                playlistListView.setOnItemClickListener((parent, view, position, id) -> onPlaylistPicked(playlistListView, selectedEpisodes, parent, view, position, id));
                dialog = builder.show();
            }
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Dismisses the playlist chooser held in the dialog field.
     */
    private void dismissPlaylistPicker(View view) {
        dialog.dismiss();
    }

    /**
     * Adds the episodes to the tapped playlist. The snackbar shows a count when a selection is
     * still active and a plain added message otherwise, then the selection is cleared and the
     * chooser closed.
     */
    private void onPlaylistPicked(ListView playlistListView, List<ItemInfo> selectedEpisodes, AdapterView adapterView, View view, int position, long id) {
        Category chosenPlaylist = (Category)playlistListView.getItemAtPosition(position);
        DownloadHelper.dispatchEpisodesWithFlag(activity, selectedEpisodes, chosenPlaylist.getSortOrder(), false);
        WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, !episodeAdapter.selectedEpisodes.isEmpty()
                ? resources.getQuantityString(R.plurals.episodes_added_to_playlist, selectedEpisodes.size(), selectedEpisodes.size(), chosenPlaylist.getName())
                : getString(R.string.added_to_playlist, chosenPlaylist.getName()), 2000);
        episodeAdapter.refresh();
        episodeAdapter.selectedEpisodes.clear();
        invalidateOptionsMenu();
        dialog.dismiss();
    }

    private static void cancelAddToPlaylist(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Confirmed from the single-playlist branch when nothing was selected, so the plain
     * added_to_playlist message is shown unless a selection appeared while the dialog was open.
     */
    private void addEpisodesToPlaylist(List<ItemInfo> selectedEpisodes, Category singlePlaylist, DialogInterface dialog, int which) {
        DownloadHelper.dispatchEpisodesWithFlag(activity, selectedEpisodes, singlePlaylist.getSortOrder(), false);
        WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, !episodeAdapter.selectedEpisodes.isEmpty()
                ? resources.getQuantityString(R.plurals.episodes_added_to_playlist, selectedEpisodes.size(), selectedEpisodes.size(), singlePlaylist.getName())
                : getString(R.string.added_to_playlist, singlePlaylist.getName()), 2000);
        episodeAdapter.refresh();
        episodeAdapter.selectedEpisodes.clear();
        invalidateOptionsMenu();
        dialog.dismiss();
    }

    /**
     * Flips the checkmark and preference locally: the preference is removed rather than set to
     * false. The new list comes back from the phone through onDataChanged().
     */
    private void toggleHidePlayed(MenuItem item, Boolean isPremium) {
        if (isPremium) {
            binding.progressBar.setVisibility(View.VISIBLE);
            HashMap<String, Object> extras = new HashMap<>(5);
            extras.put("_settings_phone", true);
            extras.put("query", searchQuery);
            extras.put("podcastid", podcast.getPages());
            extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
            // The checkmark is read before it is flipped. Turning it off removes the preference,
            // and turning it on stores true; the phone gets the matching "hide_played_episodes"
            // value.
            if (item.isChecked()) {
                item.setChecked(false);
                PrefsHelper.remove(activity, "pref_episodes_hide_played");
                extras.put("hide_played_episodes", false);
            } else {
                item.setChecked(true);
                PrefsHelper.putValue(activity, "pref_episodes_hide_played", true);
                extras.put("hide_played_episodes", true);
            }
            DownloadHelper.sendToPhone(activity, extras);
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Before the first delete, "initial_download" defaults to true and an explanation dialog is
     * shown instead. The flag is written false right after showing, so that dialog appears only
     * once even if dismissed.
     */
    private void confirmDeleteEpisodes(int selectedCount, List<ItemInfo> selectedEpisodes, Boolean isPremium) {
        if (isPremium) {
            if (PrefsHelper.getBooleanWithDefault(activity, "initial_download", true)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(getString(R.string.confirm_onboard_download));
                // "Download only" continues into confirmDeleteDownloads; the other button opens
                // the FAQ.
                builder.setPositiveButton(getString(R.string.download_only), (dialog, which) -> confirmDeleteDownloads(selectedCount, selectedEpisodes, dialog, which));
                builder.setNegativeButton(getString(R.string.action_learn_more), (dialog, which) -> openFaq(dialog, which)).show();
                PrefsHelper.putValue(activity, "initial_download", false);
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                // The message names the selection or all episodes depending on the count captured
                // when the item was tapped.
                builder.setMessage(getString(selectedCount > 0 ? R.string.confirm_remove_selected_episodes : R.string.confirm_remove_episodes));
                builder.setPositiveButton(getString(R.string.action_confirm), (dialog, which) -> deleteEpisodesFromDialog(selectedEpisodes, dialog, which));
                builder.setNegativeButton(getString(R.string.action_cancel), EpisodeListActivity::cancelDeleteEpisodes);
                builder.show();
            }
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Opens TutorialActivity with the action "faq" and closes the prompt.
     */
    private void openFaq(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.setAction("faq");
        activity.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * With no selection the list is every episode, so a second confirmation is required before
     * deleting; with a selection it deletes at once. The first dialog is dismissed in both cases.
     */
    private void confirmDeleteDownloads(int selectedCount, List<ItemInfo> selectedEpisodes, DialogInterface dialog, int which) {
        if (selectedCount == 0) {
            MaterialAlertDialogBuilder builderDownloads = new MaterialAlertDialogBuilder(activity);
            builderDownloads.setMessage(getString(R.string.confirm_remove_episodes));
            builderDownloads.setPositiveButton(getString(R.string.action_confirm), (dialog2, which2) -> deleteSelectedEpisodes(selectedEpisodes, dialog2, which2));
            builderDownloads.setNegativeButton(getString(R.string.action_cancel), EpisodeListActivity::cancelDelete);
            builderDownloads.show();
        } else {
            deleteEpisodes(selectedEpisodes);
        }
        dialog.dismiss();
    }

    /**
     * Deletes after confirmation and closes the dialog.
     */
    private void deleteEpisodesFromDialog(List<ItemInfo> selectedEpisodes, DialogInterface dialogInterface, int which) {
        deleteEpisodes(selectedEpisodes);
        dialogInterface.dismiss();
    }

    private static void cancelDownload(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Starts a download for each episode without a local file, checked by
     * AppFiles.episodeFileExists with getWidth(). For example, 5 episodes with 2 already stored
     * start 3 downloads and report 3; when every file exists it reports download_fail.
     */
    private void downloadEpisodes(List<ItemInfo> selectedEpisodes, DialogInterface dialog, int which) {
        int episodeCount = 0;
        for (ItemInfo episodeInfo : selectedEpisodes) {
            if (!AppFiles.episodeFileExists(activity, episodeInfo.getWidth())) {
                DownloadHelper.playEpisode(activity, episodeInfo);
                episodeCount++;
            }
        }
        if (episodeCount > 0) {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, resources.getQuantityString(R.plurals.download_starting_selected_episodes, episodeCount, episodeCount), 2000);
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.download_fail));
        }
        // The adapter is refreshed and the selection cleared whatever the count, so rows and menu
        // leave selection mode.
        episodeAdapter.refresh();
        episodeAdapter.selectedEpisodes.clear();
        invalidateOptionsMenu();
        dialog.dismiss();
    }

    /**
     * Asks the phone to start the last played podcast at the stored "current_position", then shows
     * that position formatted as a duration.
     */
    private void startPlayback(Boolean isPremium) {
        if (isPremium) {
            int playingPosition = PrefsHelper.getInt2(activity, "current_position");
            HashMap<String, Object> extras = new HashMap<>(6);
            extras.put("_settings_phone", true);
            extras.put("start_time", true);
            extras.put("position", playingPosition);
            extras.put("podcastid", PrefsHelper.getInt2(activity, "last_played_podcast_id"));
            extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
            extras.put("query", searchQuery);
            DownloadHelper.sendToPhone(activity, extras);
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, activity.getString(R.string.playback_start_time, DateUtils.formatDuration(playingPosition)));
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Unsubscribes locally and closes after 500 ms only when DownloadHelper.addPodcast returns
     * true. Otherwise it shows the offline snackbar and vibrates, and the screen stays open.
     */
    private void unsubscribeFromPodcast(DialogInterface dialog, int which) {
        if (DownloadHelper.addPodcast(activity, podcast)) {
            SubscriptionStore.unsubscribe(activity, podcast);
            WearCastsUtils.getMainHandler().postDelayed(this::finish, 500L);
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.offline));
            WearCastsUtils.vibrate(activity);
        }
    }

    private static void cancelRemoval(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Unsubscribes locally without any other check and finishes after 500 ms.
     */
    private void unsubscribeAndFinish(DialogInterface dialogInterface, int which) {
        SubscriptionStore.unsubscribe(activity, podcast);
        WearCastsUtils.getMainHandler().postDelayed(this::finish, 500L);
        dialogInterface.dismiss();
    }

    private static void cancelUnsubscribe(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Only the Done action renames and consumes the event; returning false for other actions
     * leaves them to the editor's default handling.
     */
    private boolean onRenameEditorAction(TextInputEditText podcastTitle, TextView field, int id, KeyEvent event) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            renamePodcast(podcastTitle.getText().toString().trim());
            return true;
        }
        return false;
    }

    /**
     * Submit button path; it shares renamePodcast with the keyboard Done action.
     */
    private void submitRename(TextInputEditText podcastTitle, View view) {
        renamePodcast(podcastTitle.getText().toString().trim());
    }

    /**
     * Closes the rename dialog without saving.
     */
    private void cancelRename(View view) {
        dialog.dismiss();
    }

    /**
     * Validates the title before saving. An empty title or one longer than the limit shows a toast
     * and leaves the dialog open; e.g. with a limit of 40, a 41-character title is rejected. A
     * valid title updates the store, the in-memory podcast, the toolbar and closes the dialog.
     */
    void renamePodcast(String title) {
        if (TextUtils.isEmpty(title)) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.remove_episodes_empty_error));
        } else if (title.length() > resources.getInteger(R.integer.podcast_title_limit)) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.episodes_title_length_error, resources.getInteger(R.integer.podcast_title_limit)));
        } else {
            // The title is written to SubscriptionStore and to the in-memory podcast, so menu
            // rebuilds and later screens see the new value.
            SubscriptionStore.updateField(activity, podcast.getPages(), "title", title);
            podcast.getCallback().setTitle(title);
            binding.toolbar.setTitle(TextHelper.truncate(title, resources.getInteger(R.integer.podcast_title_truncate_length)));
            WearCastsUtils.hideKeyboard(activity);
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.action_saved));
            dialog.dismiss();
        }
    }

    /**
     * A reachable node restarts loading. With no node the list is replaced by the no-connection
     * view and the retry countdown restarts.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        if (!capabilityInfo.getNodes().isEmpty()) {
            loadEpisodes();
        } else {
            binding.recyclerView.setVisibility(View.GONE);
            binding.firstLabel.setVisibility(View.VISIBLE);
            binding.secondLabel.setVisibility(View.GONE);
            binding.secondIcon.setVisibility(View.GONE);
            binding.firstIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.ic_no_connection));
            binding.firstIcon.setVisibility(View.VISIBLE);
            binding.secondIcon.setVisibility(View.GONE);
            binding.thirdIcon.setVisibility(View.GONE);
            binding.emptyIcon.setVisibility(View.GONE);
            // viewModel and retryTimer are null on the placeholder path from onCreate, hence the
            // checks.
            if (viewModel != null) {
                viewModel.clearStatus();
            }
            if (retryTimer != null) {
                // Cancel before start restarts the countdown from its full length.
                retryTimer.cancel();
                retryTimer.start();
            }
            WearCastsUtils.vibrate(activity);
        }
    }

    @Override
    public void onSelectionChanged() {
        invalidateOptionsMenu();
    }

    /**
     * Handles data events from the phone; only events with getType() equal to 1 and a path containing
     * "/watch" are read. Any such event cancels the loading and retry timers, including plain
     * messages. Episode payloads for a different podcast id are ignored, but the menu is still
     * rebuilt.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent dataEvent : dataEventBuffer) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED && dataEvent.getDataItem().getUri().getPath().contains("/watch")) {
                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                if (loadingTimer != null) {
                    loadingTimer.cancel();
                }
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                // A "loading" message keeps the progress bar up; any other event from the phone
                // hides it.
                if (!Objects.equals(dataMap.getString("message"), getString(R.string.loading))) {
                    binding.progressBar.setVisibility(View.INVISIBLE);
                }
                // Episode payload. The timeout is cancelled, and the payload is used only when its
                // "podcastid" equals this podcast's getPages().
                if (dataMap.containsKey("_sendsubscriptionepisodes")) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    if (dataMap.getInt("podcastid") == podcast.getPages()) {
                        ArrayList episodeIds = dataMap.getIntegerArrayList("episodes_ids");
                        // A non-empty "episodes_ids" list means rows to show; a null or empty list
                        // leads to the empty or end-of-paging handling below.
                        if (episodeIds != null && !episodeIds.isEmpty()) {
                            binding.thirdIcon.setVisibility(View.GONE);
                            binding.emptyIcon.setVisibility(View.GONE);
                            sortOrder = dataMap.getInt("sort_order");
                            // Copied into a new ArrayList so the header can be inserted at index
                            // 0.
                            List<ItemInfo> episodes = new ArrayList<>(DownloadHelper.episodesFromState(activity, dataMap));
                            // The first payload creates the adapter with the header row and
                            // attaches the swipe helper, storing the callback in swipeCallback.
                            if (episodeAdapter == null) {
                                episodes.add(0, podcast);
                                episodeAdapter = new EpisodeListAdapter2(activity, podcast.getPages(), episodes, playlists, playlistId, null, binding.recyclerView, viewModel, textColor, this);
                                binding.recyclerView.setAdapter(episodeAdapter);
                                if (!watchlistMode || PrefsHelper.getIntWithDefault(activity, "pref_episodes_swipe_action", resources.getInteger(R.integer.pref_episodes_swipe_action_default)) != 0) {
                                    new androidx.recyclerview.widget.ItemTouchHelper(swipeCallback = new callbacks.SwipeCallback(activity, playlistId, episodeAdapter, searchQuery, binding.fragmentContainer)).attachToRecyclerView(binding.recyclerView);
                                }
                                // AutoDownloadTask runs on the new list, and the ids it returns
                                // are removed from the adapter by removeEpisodeIds.
                                WearCastsUtils.runAsync(new AutoDownloadTask(activity, episodes), (nothing) -> removeEpisodeIds((List<Integer>) nothing));
                            } else {
                                swipeCallback.searchQuery = searchQuery;
                                // Paged results are appended, a fresh result replaces the list
                                if (!dataMap.getBoolean("paging_request")) {
                                    episodeAdapter.episodes.clear();
                                    episodes.add(0, podcast);
                                    episodeAdapter.episodes.addAll(episodes);
                                } else {
                                    episodeAdapter.episodes.addAll(episodes);
                                }
                                // Any payload for an existing adapter drops the current selection.
                                episodeAdapter.selectedEpisodes.clear();
                                episodeAdapter.refresh();
                            }
                            // On a paging payload this list holds only the newly received page,
                            // without the header row. The cache limit rule is the same as in
                            // showEpisodes.
                            if (mediaController != null) {
                                HashMap<String, Object> extras = new HashMap<>(episodes.size() > resources.getInteger(R.integer.episodes_cache_limit) ? 1 : 2);
                                if (episodes.size() > resources.getInteger(R.integer.episodes_cache_limit)) {
                                    FeedListCache.getInstance().setCachedItems(episodes);
                                } else {
                                    extras.put("episodes", episodes);
                                }
                                extras.put("playlistid", playlistId);
                                mediaController.getTransportControls().sendCustomAction("update_playlist", WearCastsUtils.toBundle(extras));
                            }
                            binding.recyclerView.setVisibility(View.VISIBLE);
                            binding.firstLabel.setVisibility(View.GONE);
                            binding.secondLabel.setVisibility(View.GONE);
                            binding.firstIcon.setVisibility(View.GONE);
                            binding.secondIcon.setVisibility(View.GONE);
                            // A list on screen needs a 300-pixel pull to refresh; the empty state
                            // uses 200.
                            binding.swipeRefresh.setDistanceToTriggerSync(300);
                            // The long-press hint is shown once, and only during the first 10
                            // visits.
                            if (PrefsHelper.getVisits(activity) < 10 && !PrefsHelper.getBoolean2(activity, "long_press_episodes_alert_shown")) {
                                WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.long_press_episodes_alert), 5000);
                                PrefsHelper.putValue(activity, "long_press_episodes_alert_shown", true);
                            }
                            // Only on a fresh load, with "pref_playlist_center_playing" set and
                            // PlaybackStates.hasPendingDownload true, does the list scroll toward
                            // an in-progress episode.
                            if (!dataMap.getBoolean("paging_request") && PrefsHelper.getBoolean2(activity, "pref_playlist_center_playing") && PlaybackStates.hasPendingDownload(episodeAdapter.episodes)) {
                                int i = 0;
                                CenterSmoothScroller smoothScroller = new CenterSmoothScroller(activity);
                                for (ItemInfo episodeInfo : episodeAdapter.episodes) {
                                    // Picks the first unfinished, in-progress row at an index
                                    // above 3, which leaves the header and nearby rows alone. For
                                    // example, such an episode at index 2 causes no scroll, and
                                    // one at index 7 scrolls there after 500 ms.
                                    if (!episodeInfo.isFinished() && episodeInfo.isInProgress() && i > 3) {
                                        smoothScroller.setTargetPosition(i);
                                        WearCastsUtils.getMainHandler().postDelayed(() -> scrollToPosition(smoothScroller), 500);
                                        break;
                                    }
                                    i++;
                                }
                            }
                        } else {
                            // Empty payload. A fresh result shows the empty view and clears the
                            // adapter, including its header; a paging result marks the last row
                            // instead.
                            binding.swipeRefresh.setDistanceToTriggerSync(200);
                            if (!dataMap.getBoolean("paging_request")) {
                                binding.thirdIcon.setVisibility(View.VISIBLE);
                                binding.emptyIcon.setVisibility(View.VISIBLE);
                                binding.firstIcon.setVisibility(View.GONE);
                                binding.firstLabel.setVisibility(View.GONE);
                                // The "no episodes" text is set only without a search; with a
                                // search the label keeps whatever text it already had.
                                if (TextUtils.isEmpty(searchQuery)) {
                                    binding.secondLabel.setText(getString(R.string.episodes_none));
                                }
                                binding.secondLabel.setVisibility(View.VISIBLE);
                                binding.secondIcon.setVisibility(View.VISIBLE);
                                // The icon shows search for an empty search result and metadata
                                // for an empty podcast.
                                binding.secondIcon.setImageBitmap(BitmapFactory.decodeResource(resources, !TextUtils.isEmpty(searchQuery) ? R.raw.ic_search : R.raw.ic_metadata));
                                binding.secondIcon.setContentDescription(activity.getString(R.string.action_edit));
                                binding.recyclerView.setVisibility(View.GONE);
                                if (episodeAdapter != null && !episodeAdapter.episodes.isEmpty()) {
                                    episodeAdapter.episodes.clear();
                                    episodeAdapter.refresh();
                                }
                            } else {
                                // No further page arrived: the last row is flagged with
                                // setLoadingMore(true) and rebound.
                                episodeAdapter.episodes.get(episodeAdapter.episodes.size() - 1).setLoadingMore(true);
                                episodeAdapter.refresh();
                            }
                        }
                    }
                    // Runs for every episode payload, including ones for another podcast.
                    invalidateOptionsMenu();
                } else if (dataMap.containsKey("_message")) {
                    // Plain messages from the phone become snackbars and vibrate unless "silent"
                    // is true.
                    WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, dataMap.getString("message"));
                    if (!dataMap.getBoolean("silent")) {
                        WearCastsUtils.vibrate(activity);
                    }
                }
            }
        }
    }

    /**
     * Runs posted from onDataChanged, giving the list time to lay out before the smooth scroll
     * starts.
     */
    private void scrollToPosition(RecyclerView.SmoothScroller smoothScroller) {
        binding.recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
    }

    /**
     * Removes each id returned by AutoDownloadTask from the adapter; an empty result changes
     * nothing.
     */
    private void removeEpisodeIds(List<Integer> nothing) {
        if (!nothing.isEmpty()) {
            for (Integer episodeId : nothing) {
                episodeAdapter.removeEpisode(episodeId);
            }
        }
    }

    /**
     * Hands the list to DownloadHelper.downloadEpisodes, then refreshes rows, clears the selection
     * and rebuilds the menu. Without an adapter it shows the mark_all_played_error message
     * instead.
     */
    void deleteEpisodes(List<ItemInfo> selectedEpisodes) {
        if (episodeAdapter != null) {
            DownloadHelper.downloadEpisodes(activity, selectedEpisodes);
            episodeAdapter.refresh();
            episodeAdapter.selectedEpisodes.clear();
            invalidateOptionsMenu();
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.episodes_deleted_success));
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.mark_all_played_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Negative-button handlers that only close their dialog.
     */
    private static void cancelSetup(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void cancelDelete(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void cancelDeleteEpisodes(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void deleteSelectedEpisodes(List<ItemInfo> selectedEpisodes, DialogInterface dialogInterface, int which) {
        deleteEpisodes(selectedEpisodes);
        dialogInterface.dismiss();
    }

    private static void cancelMarkAllPlayed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Asks for confirmation with a message for either the selection or the whole list; confirming
     * runs markEpisodesPlayed.
     */
    private void confirmMarkSelectedPlayed(int selectedCount, List<ItemInfo> selectedEpisodes, Boolean isPremium) {
        if (isPremium) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(activity.getString(selectedCount > 0 ? R.string.confirm_mark_selected_played : R.string.confirm_mark_played));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), (dialog, which) -> markEpisodesPlayed(selectedEpisodes, selectedCount, dialog, which));
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelMarkAllPlayed);
            builder.show();
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    private void markEpisodesPlayed(List<ItemInfo> selectedEpisodes, int selectedCount, DialogInterface dialog, int which) {
        binding.progressBar.setVisibility(View.VISIBLE);
        // Stop playback first when the playing episode is among those marked
        int mediaId = PlaybackStates.getMediaId(mediaController);
        if (mediaId > 0) {
            for (ItemInfo episodeInfo : selectedEpisodes) {
                if (mediaId == episodeInfo.getWidth()) {
                    mediaController.getTransportControls().sendCustomAction("clear", null);
                    break;
                }
            }
        }
        // The ids sent as "episodeids" come from the adapter's current selection, not from the
        // selectedEpisodes argument.
        HashMap<String, Object> extras = new HashMap<>(6);
        extras.put("_markallplayed_phone", true);
        extras.put("podcastid", podcast.getPages());
        extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
        extras.put("played", true);
        extras.put("query", searchQuery);
        extras.put("episodeids", WearCastsUtils.toIdList(episodeAdapter.selectedEpisodes));
        DownloadHelper.sendToPhone(activity, extras);
        // Marking the whole list when it holds more rows than R.integer.download_limit also shows
        // a limit alert.
        if (selectedCount == 0 && episodeAdapter.episodes.size() > resources.getInteger(R.integer.download_limit)) {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.mark_played_limit_alert), 2000);
        }
        // The updated list comes back through onDataChanged, and loadingTimer shows the
        // no-connection view if it does not arrive in time.
        loadingTimer.start();
        dialog.dismiss();
    }

    private static void cancelMarkPlayed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Asks for confirmation before marking played from the selected episode onward; confirming
     * runs markAllPlayed.
     */
    private void confirmMarkAllPlayed(int selectedCount, Boolean isPremium) {
        if (isPremium) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(activity.getString(R.string.confirm_mark_all_played));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), (dialog, which) -> markAllPlayed(selectedCount, dialog, which));
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelMarkPlayed);
            builder.show();
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Requires exactly one selected episode; any other count shows an error and hides the progress
     * bar again.
     */
    private void markAllPlayed(int selectedCount, DialogInterface dialog, int which) {
        binding.progressBar.setVisibility(View.VISIBLE);
        if (selectedCount == 1) {
            int mediaId = PlaybackStates.getMediaId(mediaController);
            if (mediaId > 0) {
                // Searches the whole adapter list, not only the selection, for the playing media
                // id; a match clears playback before the request is sent.
                for (ItemInfo episodeInfo : episodeAdapter.episodes) {
                    if (mediaId == episodeInfo.getWidth()) {
                        mediaController.getTransportControls().sendCustomAction("clear", null);
                        break;
                    }
                }
            }
            HashMap<String, Object> extras = new HashMap<>(6);
            extras.put("_markallplayed_phone", true);
            extras.put("podcastid", podcast.getPages());
            extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
            extras.put("played", true);
            extras.put("query", searchQuery);
            // The single selected episode's getWidth() value is sent as the starting point.
            extras.put("from_episode_id", episodeAdapter.selectedEpisodes.get(0).getWidth());
            DownloadHelper.sendToPhone(activity, extras);
            loadingTimer.start();
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.mark_all_played_error));
            binding.progressBar.setVisibility(View.INVISIBLE);
        }
        dialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the browser only when isConnected() reports true; onStart reconnects it.
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start, BackgroundTask's result goes to hideLoadingIndicator.
        WearCastsUtils.runAsync(new BackgroundTask(activity), (isPremium) -> hideLoadingIndicator((Boolean) isPremium));
        try {
            // Four cases: no browser creates and connects one, and its callback then loads
            // episodes. A disconnected browser reconnects. A connected browser with a controller
            // reloads directly, since onConnected will not fire again. A connected browser without
            // a controller is released, and the next onStart creates a new one.
            if (mediaBrowser == null) {
                mediaBrowser = new MediaBrowserCompat(activity.getApplicationContext(), new ComponentName(activity, MediaPlayerService.class), mediaBrowserCallback, null);
                mediaBrowser.connect();
            } else {
                if (!this.mediaBrowser.isConnected()) {
                    mediaBrowser.connect();
                } else if (mediaController != null) {
                    loadEpisodes();
                } else {
                    if (this.mediaBrowser.isConnected()) {
                        mediaBrowser.disconnect();
                    }
                    mediaBrowser = null;
                }
            }
        } catch (Exception e) {
            // Any failure while connecting drops the browser, so the next onStart builds a fresh
            // one.
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
            mediaBrowser = null;
        }
    }

    /**
     * Callback that ignores the logo download result.
     */
    private static void noOp(Void nothing) {

    }

    /**
     * Copies the list without index 0, the podcast header; an empty list gives a new empty list.
     * For example, [podcast, e1, e2] becomes [e1, e2].
     */
    private static List<ItemInfo> withoutHeader(List<ItemInfo> episodes) {
        return episodes.isEmpty() ? new ArrayList<>() : new ArrayList<>(episodes.subList(1, episodes.size()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Capability and data listeners exist only while the activity is resumed; onPause removes
        // both.
        Wearable.getCapabilityClient(activity).addListener(this, Uri.parse("wear://"), 1);
        Wearable.getDataClient(activity).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timers are null on the placeholder path, hence the checks; cancelling stops
        // countdowns that would otherwise touch the UI while paused.
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        // Both keys live only while the screen is in the foreground; searchQuery in memory is
        // kept.
        PrefsHelper.remove(activity, "last_viewed_podcast");
        PrefsHelper.remove(activity, "episode_search_query");
        Wearable.getCapabilityClient(activity).removeListener(this);
        Wearable.getDataClient(activity).removeListener(this);
    }

    /**
     * Shows the unsubscribe confirmation only when BackgroundTask returned true, otherwise a
     * snackbar.
     */
    private void showResultDialog(Boolean isPremium) {
        if (isPremium) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(resources.getQuantityString(R.plurals.confirm_unsubscribe, 1, 1));
            builder.setPositiveButton(activity.getString(R.string.action_confirm), this::confirmUnsubscribe);
            builder.setNegativeButton(activity.getString(R.string.action_cancel), EpisodeListActivity::cancelSetup);
            builder.show();
        } else {
            WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, getString(R.string.free_version_disabled));
        }
    }

    /**
     * Sends the unsubscribe request with "no_refresh" to the phone and finishes after 3500 ms,
     * long enough for the snackbar to be seen.
     */
    private void confirmUnsubscribe(DialogInterface dialogInterface, int which) {
        HashMap<String, Object> extras = new HashMap<>(5);
        extras.put("_getsubscriptions", true);
        extras.put("podcastid", podcast.getPages());
        extras.put("playlistid", resources.getInteger(R.integer.playlist_global));
        extras.put("unsubscribe", true);
        extras.put("no_refresh", true);
        DownloadHelper.sendToPhone(activity, extras);
        WearCastsUtils.showSnackbar(binding.coordinator, binding.fragmentContainer, activity.getString(R.string.action_unsubscribe_alert));
        WearCastsUtils.getMainHandler().postDelayed(EpisodeListActivity.this::finish, 3500);
        dialogInterface.dismiss();
    }

    /**
     * A playlist with a negative getSortOrder() is dropped from the list in onCreate.
     */
    private static boolean isInvalidPlaylist(Category category) {
        return category.getSortOrder() < 0;
    }
}
