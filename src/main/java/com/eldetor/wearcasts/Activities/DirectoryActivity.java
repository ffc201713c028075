/*
 * Hosts podcast discovery on the phone: a tabbed pager of category episode lists, plus podcast and
 * episode searches that swap the pager for a RecyclerView of results. Playlists come from the
 * launch intent or from the watch through the Wearable data layer, and they are held in a static
 * list that the pager fragments and list adapters share. Once a background load finishes, the
 * categories arrive from a view model, and showCategories() fills the static category list before
 * the pager adapter reads it. Each search starts a countdown that shows a no-connection screen
 * unless a result callback cancels it first. The toolbar menu then acts on the episode adapter's
 * selection, or on all of its episodes when nothing is selected.
 */
package com.eldetor.wearcasts.Activities;

import base.BaseActivity;

import callbacks.SwipeCallback;

import listeners.DragStartListener;

import app.download.DownloadHelper;

import app.media.util.AppFiles;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import app.player.EpisodeListFragment;

import app.task.BackgroundTask;
import app.task.SearchPodcastsTask;
import app.task.SearchPodcastsTask2;

import app.ui.adapters.ChoiceListAdapter;
import app.ui.adapters.EpisodeListAdapter2;
import app.ui.adapters.PodcastListAdapter;

import viewmodels.PlaylistsViewModel;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.FeedGroup;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public final class DirectoryActivity extends BaseActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener, DragStartListener {
    /**
     * Builds one EpisodeListFragment per category and reads the activity's static categories and
     * playlists on every call, so categories must be assigned before this adapter is attached to
     * the pager.
     */
    static class TabPagerAdapter extends FragmentStateAdapter {

        TabPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position maps directly to an index in categories; each entry is cast to FeedGroup
            // and its items become the fragment's episode list.
            List categories = DirectoryActivity.categories;
            List playlists = DirectoryActivity.playlists;
            return EpisodeListFragment.newInstance(((FeedGroup)categories.get(position)).getItems(), playlists);
        }

        @Override
        public int getItemCount() {
            return DirectoryActivity.categories.size();
        }
    }

    ViewPager2 viewPager;
    ProgressBar progressBar;
    /**
     * Started by searchEpisodes() and searchPodcasts(), and cancelled by showEpisodes() and
     * showPodcastResults(); if it finishes first, its onFinish() replaces the results area with
     * the no-connection message.
     */
    CountDownTimer searchTimeout;
    TextView emptyText;
    ImageView emptyImage;
    RecyclerView recyclerView;
    /**
     * Assigned in onCreateOptionsMenu(); showEpisodes() adds action items to it, so it has to
     * exist before an episode search result arrives.
     */
    Menu optionsMenu;
    Resources resources;
    /**
     * Set only by showEpisodes(); the reset, playlist and share menu actions check it for null and
     * show a snackbar instead of acting when no episode search has produced results.
     */
    EpisodeListAdapter2 adapter;
    ItemTouchHelper itemTouchHelper;
    /**
     * Holds the playlist picker so the picker's cancel button and its list clicks can dismiss the
     * dialog that alertBuilder.show() returned.
     */
    AlertDialog dialog = null;
    MaterialToolbar toolbar;
    int themeColor;
    LinearLayout emptyLayout;
    LinearLayout contentLayout;
    AppBarLayout appBarLayout;
    TabLayout tabLayout;
    /**
     * Alias for this, used wherever a Context or Activity is passed from lambdas and anonymous
     * classes.
     */
    final Activity activity = this;
    /**
     * Trimmed text of the last submitted podcast search; cleared when that search view closes,
     * restored into the view when the menu is rebuilt, and checked to decide whether a search
     * engine change reruns the podcast search.
     */
    String podcastQuery;
    String episodeQuery;
    /**
     * Static and final, so one list is shared by every instance and by TabPagerAdapter; it is
     * cleared and refilled in place rather than replaced.
     */
    static final List playlists = new ArrayList();
    /**
     * Replaced wholesale by showCategories(); stays null until the first category result arrives.
     */
    static List categories;

    private void showEpisodes(List episodeList) {
        // Stops the no-connection countdown, because a result has arrived.
        if (searchTimeout != null) {
            searchTimeout.cancel();
        }

        if (!episodeList.isEmpty()) {
            String lastPlayedUrl = PrefsHelper.getString2(activity, "last_played_url");
            boolean isPlaying = PrefsHelper.getBoolean2(activity, "audio_playing");

            // Mark the episode that is currently playing
            for (Object episodeInfo : episodeList) {
                ItemInfo episode = (ItemInfo)episodeInfo;
                if (isPlaying && episode.getImageUrl() != null && Objects.equals(episode.getImageUrl().toString(), lastPlayedUrl)) {
                    episode.setActive(true);
                    break;
                }
            }

            // A new adapter is built for each result set, so any previous selection is discarded;
            // this activity is passed as the listener that receives onSelectionChanged().
            adapter = new EpisodeListAdapter2(activity, episodeList, playlists, null, resources.getInteger(R.integer.podcast_episode_view), WearCastsUtils.inflateView(activity, R.layout.info_row_group), 0, this);
            recyclerView.setAdapter(adapter);

            //swipe support
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
                itemTouchHelper = null;
            }
            // Swipe handling is attached only when the stored swipe action is nonzero; the
            // swipe_none resource is only the default for an unset preference.
            if (PrefsHelper.getIntWithDefault(activity, "pref_episodes_swipe_action", resources.getInteger(R.integer.swipe_none)) != 0) {
                itemTouchHelper = new ItemTouchHelper(new SwipeCallback(activity, resources.getInteger(R.integer.podcast_episode_view), adapter, null));
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }

            emptyImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);

            ColorStateList tintList = DownloadHelper.getHeaderColorStateList(activity);

            // Each menu item is added only when it is missing, so repeated searches do not stack
            // duplicates; the playlist action appears only when at least one playlist is known.
            if (optionsMenu.findItem(R.id.action_reset_selected) == null) {
                optionsMenu.add(0, R.id.action_reset_selected, 1, getString(R.string.menu_select_none)).setIcon(R.drawable.ic_action_done).setIconTintList(tintList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if (!playlists.isEmpty() && optionsMenu.findItem(R.id.action_add_to_playlist) == null) {
                optionsMenu.add(0, R.id.action_add_to_playlist, 2, getString(R.string.menu_playlist_add)).setIcon(R.drawable.ic_playlist_add).setIconTintList(tintList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            if (optionsMenu.findItem(R.id.action_share) == null) {
                optionsMenu.add(0, R.id.action_share, 3, getString(R.string.menu_Share)).setIcon(R.drawable.ic_action_open_in_new).setIconTintList(tintList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

        } else {
            emptyImage.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.icon_question));
            emptyImage.setContentDescription(activity.getString(R.string.text_no_podcast_episodes));
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        progressBar.setVisibility(View.GONE);
    }

    private void showPodcastResults(List podcastList) {
        if (searchTimeout != null) {
            searchTimeout.cancel();
        }

        // Results go into the same RecyclerView that episode searches use, replacing whichever
        // adapter was there.
        if (podcastList.size() > 0) {
            recyclerView.setAdapter(new PodcastListAdapter(this.activity, podcastList, playlists, false));
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            // The search engine notice is shown for 6000 ms once; the stored flag keeps it from
            // appearing on later searches.
            if (!PrefsHelper.getBoolean2(activity,"search_engine_alert_shown")) {
                WearCastsUtils.showSnackbarForDuration(contentLayout, getString(R.string.alert_search), 6000);
                PrefsHelper.putValue(activity, "search_engine_alert_shown", true);
            }
        } else {
            emptyImage.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.icon_question));
            emptyImage.setContentDescription(activity.getString(R.string.text_no_podcast_episodes));
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.text_no_podcast));
        }

        progressBar.setVisibility(View.GONE);
    }

    private static void setTabTitle(List groups, TabLayout.Tab tab, int position) {
        tab.setText(((FeedGroup)groups.get(position)).getGroupName());
    }

    /**
     * Copies the groups into a fresh static list before creating TabPagerAdapter, because the
     * adapter's getItemCount() and createFragment() read that field.
     */
    private void showCategories(List groupList) {
        categories = new ArrayList(groupList.size());
        categories.addAll(groupList);
        viewPager.setAdapter(new TabPagerAdapter(this));
        (new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            setTabTitle(groupList, tab, position);
        })).attach();
        int tabCount = tabLayout.getTabCount();

        // The tab layout's first child is the strip of tab views; each tab view's layout params
        // are cast to margin params and given the four dimension-resource margins.
        for(int i = 0; i < tabCount; ++i) {
            ViewGroup.LayoutParams layoutParams = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(i).getLayoutParams();
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)layoutParams;
            marginParams.setMargins(this.resources.getDimensionPixelSize(R.dimen.tab_margin_left), this.resources.getDimensionPixelSize(R.dimen.tab_margin_top), this.resources.getDimensionPixelSize(R.dimen.tab_margin_right), this.resources.getDimensionPixelSize(R.dimen.tab_margin_bottom));
        }

        this.appBarLayout.setVisibility(View.VISIBLE);
        this.viewPager.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Negative sort order marks a playlist that is dropped from the list passed in through the
     * launch intent.
     */
    private static boolean isInvalidPlaylist(Category category) {
        return category.getSortOrder() < 0;
    }

    /**
     * A true result with no known playlists requests them, and they arrive later through onDataChanged().
     * Otherwise, including a true result when playlists are already present, the categories load
     * unless the activity was opened with search_podcasts_ai.
     */
    private void onLoadingChanged(Boolean result) {
        if (result && this.playlists.isEmpty()) {
            DownloadHelper.requestPlaylists(activity);
        } else if (!Objects.equals(getIntent().getAction(), "search_podcasts_ai")) {
            this.loadPlaylists();
        }

    }

    /**
     * Positive-button handler for the first-run add-podcasts notice.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Negative-button handler of that notice: opens TutorialActivity with the faq action, then
     * closes the dialog.
     */
    private void openFaqTutorial(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.setAction("faq");
        startActivity(intent);

        dialogInterface.dismiss();
    }

    private void onPodcastSearchOpened(SearchView episodeSearchView, Menu menu, SearchView podcastSearchView, View clickedView) {
        // Clears and collapses the episode search so only one search view is open at a time.
        episodeSearchView.setQuery((CharSequence)null, false);
        MenuItem episodesItem = menu.findItem(R.id.action_search_episodes);
        episodesItem.collapseActionView();
        episodeSearchView.setIconified(true);
        ImageView image = this.emptyImage;
        // 8 is the value of View.GONE, so both the empty image and the empty text are hidden.
        byte visibility = 8;
        image.setVisibility(visibility);
        this.emptyText.setVisibility(visibility);
        WearCastsUtils.focusAndShowKeyboard(this.activity, podcastSearchView);
        // The search options submenu is removed before it is added again, so reopening the search
        // never duplicates it.
        menu.removeItem(R.id.submenu_search_options);
        SubMenu searchOptions = menu.addSubMenu(11, R.id.submenu_search_options, 100, this.activity.getString(R.string.menu_search_options));
        MenuItem novelItem = searchOptions.add(1, R.id.submenu_search_novel, 10, this.getString(R.string.menu_search_novel));
        String novelEngine = this.getString(R.string.search_engine_novel);
        // The novel entry is checked when the stored engine equals the novel value, and an unset
        // preference defaults to novel; the mega entry compares against the stored value without a
        // default.
        String selectedEngine = PrefsHelper.getStringWithDefault(this.activity, "podcast_search_engine", this.getString(R.string.search_engine_novel));
        novelItem.setChecked(Objects.equals(novelEngine, selectedEngine));
        searchOptions.add(1, R.id.submenu_search_mega, 20, this.getString(R.string.menu_search_mega)).setChecked(Objects.equals(this.getString(R.string.search_engine_mega), PrefsHelper.getString2(this.activity, "podcast_search_engine")));
        // Group 1 is made exclusive-checkable, so the two engine entries behave as radio choices.
        searchOptions.setGroupCheckable(1, true, true);
        // Episode selection actions are removed because a podcast search shows podcasts, not
        // episodes.
        menu.removeItem(R.id.action_reset_selected);
        menu.removeItem(R.id.action_add_to_playlist);
        menu.removeItem(R.id.action_share);
    }

    private void onEpisodeSearchOpened(SearchView podcastSearchView, Menu menu, SearchView episodeSearchView, View clickedView) {
        podcastSearchView.setQuery((CharSequence)null, false);
        MenuItem podcastItem = menu.findItem(R.id.action_search_podcast);
        podcastItem.collapseActionView();
        podcastSearchView.setIconified(true);
        ImageView image = this.emptyImage;
        byte visibility = 8;
        image.setVisibility(visibility);
        this.emptyText.setVisibility(visibility);
        // The engine options submenu belongs only to the podcast search, so it is removed here
        // while the episode actions stay.
        menu.removeItem(R.id.submenu_search_options);
        WearCastsUtils.focusAndShowKeyboard(this.activity, episodeSearchView);
    }

    /**
     * Clears the stored query and brings back the category pager; returning false lets the
     * SearchView go on with its default close behaviour.
     */
    private boolean onPodcastSearchClosed() {
        podcastQuery = null;
        this.viewPager.setVisibility(View.VISIBLE);
        this.appBarLayout.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this.emptyImage.setVisibility(View.GONE);
        this.emptyText.setVisibility(View.GONE);
        return false;
    }

    /**
     * Same as onPodcastSearchClosed() for the episode search, clearing episodeQuery instead.
     */
    private boolean onEpisodeSearchClosed() {
        episodeQuery = null;
        this.viewPager.setVisibility(View.VISIBLE);
        this.appBarLayout.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this.emptyImage.setVisibility(View.GONE);
        this.emptyText.setVisibility(View.GONE);
        return false;
    }

    private void resetSelectedEpisodes(DialogInterface dialogInterface, int which) {
        // With no selection the action applies to every episode in the adapter.
        List adapterList =  this.adapter.selectedEpisodes.isEmpty() ? this.adapter.episodes : this.adapter.selectedEpisodes;

        // The list is dispatched before its entries are changed and before the selection is
        // cleared, since adapterList may be the selection list itself.
        DownloadHelper.dispatchEpisodesWithFlag(activity, adapterList, 0, true);
        Iterator iterator = adapterList.iterator();

        while(iterator.hasNext()) {
            Object episode = iterator.next();
            ((ItemInfo)episode).setOwned(false);
            ((ItemInfo)episode).setPrice(1);
        }

        this.adapter.selectedEpisodes.clear();
        this.adapter.refreshSelection();
        WearCastsUtils.showSnackbar(this.contentLayout, this.getString(R.string.alert_selected_episodes_removed));
    }

    private static void dismissOptions(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void dismissPlaylistPicker(View clickedView) {
        dialog.dismiss();
    }

    /**
     * The picked row's item is cast to Category; the episodes are the selection, or all adapter
     * episodes if nothing is selected.
     */
    private void onPlaylistPicked(ListView listView, AdapterView adapterView, View itemView, int position, long id) {
        List episodes = this.adapter.selectedEpisodes.isEmpty() ? this.adapter.episodes : this.adapter.selectedEpisodes;
        Category playlist = (Category)listView.getItemAtPosition(position);
        this.addEpisodesToPlaylist(episodes, playlist);
        this.dialog.dismiss();
    }

    /**
     * OK handler of the single-playlist prompt, which appears only when nothing is selected, so it
     * sends all adapter episodes to the first playlist.
     */
    private void addToFirstPlaylist(DialogInterface dialogInterface, int which) {
        this.addEpisodesToPlaylist(this.adapter.episodes, (Category)this.playlists.get(0));
    }

    private static void dismissPlaylistPrompt(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * A true result hides the empty layout and a false result shows it.
     */
    private void setEmptyLayoutVisible(Boolean visible) {
        this.emptyLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends at most max_downloads episodes to the playlist identified by its sort order. For
     * example, with a limit of 5 and 8 episodes, subList(0, 5) is dispatched and the max-downloads
     * snackbar appears; with 3 episodes all 3 are sent and the plural message names 3 and the
     * playlist.
     */
    void addEpisodesToPlaylist(List episodes, Category playlist) {
        List toAdd;
        int maxDownloads = this.resources.getInteger(R.integer.max_downloads);
        if (episodes.size() > maxDownloads) {
            toAdd = episodes.subList(0, maxDownloads);
        } else {
            toAdd = episodes;
        }

        // Dispatch happens before selectedEpisodes is cleared below, because toAdd may be that
        // list or a subList view of it.
        DownloadHelper.dispatchEpisodesWithFlag(activity, toAdd, playlist.getSortOrder(), false);
        if (episodes.size() > maxDownloads) {
            WearCastsUtils.showSnackbarForDuration(contentLayout, getString(R.string.alert_max_downloads, maxDownloads), 3500);
        } else {
            WearCastsUtils.showSnackbarForDuration(contentLayout, resources.getQuantityString(R.plurals.alert_episodes_playlist, toAdd.size(), toAdd.size(), playlist.getName()), 2000);
        }

        this.adapter.selectedEpisodes.clear();
        this.adapter.refreshSelection();
    }

    /**
     * A non-empty getNodes() result hides the empty layout, and an empty one shows it and vibrates.
     */
    @Override
    public void onCapabilityChanged(com.google.android.gms.wearable.CapabilityInfo capabilityInfo) {
        if (!capabilityInfo.getNodes().isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            WearCastsUtils.vibrate(this);
        }
    }

    @Override
    public void onSelectionChanged() {
        // With no adapter or an empty selection the title is blank in the normal style; otherwise
        // it shows "X " and the selection count in the contextual style.
        if (adapter == null || adapter.selectedEpisodes.isEmpty()) {
            toolbar.setTitle(null);
            toolbar.setTitleTextAppearance(activity, R.style.ThemeOverlay_ToolbarStyle);
        } else {
            toolbar.setTitle("X "+adapter.selectedEpisodes.size());
            toolbar.setTitleTextAppearance(activity, R.style.ToolbarContextualTheme);
        }
    }

    @Override
    public void onDataChanged(com.google.android.gms.wearable.DataEventBuffer dataEventBuffer) {
        for (com.google.android.gms.wearable.DataEvent dataEvent : dataEventBuffer) {
            // Only data items whose path contains /watch are read, and among those only maps
            // carrying the _sendplaylists key update playlists.
            if (dataEvent.getDataItem().getUri().getPath().contains("/watch")) {
                DataMap watchPrefs = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();

                if (watchPrefs.containsKey("_sendplaylists")) {
                    // Playlists are replaced in place, so the fragments and adapters holding this
                    // static list see the new contents.
                    this.playlists.clear();
                    this.playlists.addAll(DownloadHelper.readPlaylistsFiltered(watchPrefs, false));
                    // An AI podcast search launch skips loading categories here, in the same way
                    // as onLoadingChanged().
                    if (!Objects.equals(getIntent().getAction(), "search_podcasts_ai")) {
                        this.loadPlaylists();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Edge-to-edge drawing is enabled before super.onCreate() and before any content view is
        // set.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        resources = getResources();
        setContentView(R.layout.activity_directory);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        themeColor = ThemeColors.getHeaderColor(activity);
        setTitle(null);
        DownloadHelper.applyToolbarTheme(activity, toolbar, getWindow(), themeColor);
        DownloadHelper.restartDownloads(activity);
        
        // Playlists passed in the launch intent replace the shared list, and entries with a
        // negative sort order are then removed.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("playlists") != null) {
            playlists.clear();
            playlists.addAll((List<Category>)getIntent().getExtras().getSerializable("playlists"));
            playlists.removeIf((Predicate<Category>) DirectoryActivity::isInvalidPlaylist);
        }

        viewPager = findViewById(R.id.pager);
        // Keeps one page on each side of the current tab alive in the pager.
        viewPager.setOffscreenPageLimit(1);
        
        progressBar = findViewById(R.id.loadingProgrssBar);
        ThemeColors.tintDrawable(progressBar.getIndeterminateDrawable(), ThemeColors.getHeaderContrastColor(activity));

        findViewById(R.id.toolbar_layout).setBackgroundColor(themeColor);
        // The light or dark tab layout is picked from the header theme, and only that one is made
        // visible.
        tabLayout = (TabLayout)(ThemeColors.isLightHeader(activity) ? findViewById(R.id.light_tab) : findViewById(R.id.dark_tab));
        tabLayout.setVisibility(View.VISIBLE);
        contentLayout = findViewById(R.id.content_layout);

        appBarLayout = findViewById(R.id.appbar);
        emptyText = findViewById(R.id.empty_text);
        emptyImage = findViewById(R.id.empty_image);

        emptyLayout = findViewById(R.id.empty_layout);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingInsets(emptyLayout);

        // Runs for download_timeout milliseconds with one-second ticks that do nothing; only
        // onFinish() has an effect.
        searchTimeout = new CountDownTimer(resources.getInteger(R.integer.download_timeout), 1000) {
            public void onTick(long millisUntilFinished) {
            }
            // Replaces every content view with the no-connection icon and text, hides the spinner
            // and vibrates.
            public void onFinish() {
                emptyText.setText(getString(R.string.text_error_no_connection));
                emptyImage.setContentDescription(activity.getString(R.string.text_error_no_connection));
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setImageBitmap(BitmapFactory.decodeResource(resources, R.raw.icon_question));
                emptyImage.setVisibility(View.VISIBLE);

                viewPager.setVisibility(View.GONE);
                appBarLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                WearCastsUtils.vibrate(activity);
            }
        };

        recyclerView = findViewById(R.id.episodeList);

        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The spinner stays up until showCategories() or a search result hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The background task's Boolean result goes to onLoadingChanged(), which either requests
        // playlists from the watch or loads categories.
        WearCastsUtils.runAsync(new BackgroundTask(activity), result -> onLoadingChanged((Boolean)result));
        tabLayout.setBackgroundColor(ThemeColors.getHeaderColor(activity));
        tabLayout.setTabTextColors(DownloadHelper.getHeaderTextColor(activity), DownloadHelper.getThemedHeaderTextColor(activity, true));

        // Shown once, and only after more than 3 visits while a watch is connected or premium is
        // selected; the stored flag suppresses it afterwards.
        if ((WearCastsUtils.isWatchConnected(this) || WearCastsUtils.isPremiumSelected(activity)) && !PrefsHelper.getBoolean2(activity, "watchlist_alert_shown") && PrefsHelper.getVisits(activity) > 3) {
            WearCastsUtils.showSnackbarForDuration(contentLayout, getString(R.string.alert_wearos_selections), 4000);
            PrefsHelper.putValue(this, "watchlist_alert_shown", true);
        }

        File artDir = new File(AppFiles.getArtDirPath(activity));

        // Makes sure the artwork directory exists, creating any missing parent directories.
        if (!artDir.exists()) {
            artDir.mkdirs();
        }

        // The first-run notice is shown once, with a button to dismiss it and a button to open the
        // FAQ tutorial.
        if (!PrefsHelper.getBoolean2(activity, "add_podcasts_alert_shown")) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder alertBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
            alertBuilder.setMessage(this.getString(R.string.alert_add_podcasts));
            alertBuilder.setPositiveButton(this.getString(R.string.action_got_it), (dialogInterface, which) -> dismissDialog(dialogInterface, which));
            alertBuilder.setNegativeButton(this.getString(R.string.menu_wearcasts_faq), (dialogInterface, which) -> this.openFaqTutorial(dialogInterface, which)).show();
            PrefsHelper.putValue(this.activity, "add_podcasts_alert_shown", true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu before inflating and keeps a reference to it, so items added by
        // showEpisodes() start fresh on every rebuild.
        menu.clear();
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_episodes, menu);
        SearchManager sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchPodcastButton = menu.findItem(R.id.action_search_podcast);
        SearchView podcastSearchView = (SearchView)searchPodcastButton.getActionView();
        // The last submitted queries are put back into the rebuilt search views.
        podcastSearchView.setQuery(podcastQuery, false);
        podcastSearchView.setSearchableInfo(sm.getSearchableInfo(new ComponentName(getApplicationContext(), DirectoryActivity.class)));
        // The hint is wrapped in a font tag colored to contrast with the header color.
        podcastSearchView.setQueryHint(Html.fromHtml("<font color=\"" + ThemeColors.getContrastHexColor(themeColor) + "\">" + getString(R.string.text_search_podcast) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        podcastSearchView.setContentDescription(getString(R.string.text_search_podcast));
        podcastSearchView.setMaxWidth(resources.getInteger(R.integer.search_view_width));

        MenuItem searchEpisodeButton  = menu.findItem(R.id.action_search_episodes);
        SearchView episodeSearchView = (SearchView)searchEpisodeButton.getActionView();
        episodeSearchView.setQuery(episodeQuery, false);
        episodeSearchView.setSearchableInfo(sm.getSearchableInfo(new ComponentName(getApplicationContext(), DirectoryActivity.class)));
        episodeSearchView.setQueryHint(Html.fromHtml("<font color=\"" + ThemeColors.getContrastHexColor(themeColor) + "\">" + getString(R.string.text_search_episodes) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        episodeSearchView.setContentDescription(getString(R.string.text_search_episodes));
        episodeSearchView.setMaxWidth(resources.getInteger(R.integer.search_view_width));

        podcastSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                podcastSearchView.clearFocus();
                // The query is stored trimmed before the search runs, because searchPodcasts()
                // reads podcastQuery.
                podcastQuery = query.trim();
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                searchPodcasts();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        episodeSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                episodeSearchView.clearFocus();
                episodeQuery = query.trim();
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                searchEpisodes();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Opening either search closes the other, through the two onSearchOpened handlers.
        podcastSearchView.setOnSearchClickListener(view -> onPodcastSearchOpened(episodeSearchView, menu, podcastSearchView, view));
        episodeSearchView.setOnSearchClickListener(view -> onEpisodeSearchOpened(podcastSearchView, menu, episodeSearchView, view));
        podcastSearchView.setOnCloseListener(this::onPodcastSearchClosed);
        episodeSearchView.setOnCloseListener(this::onEpisodeSearchClosed);

        Intent intent = getIntent();

        if (!TextUtils.isEmpty(intent.getAction())) {
            // The podcast view is expanded for the search_podcasts and search_podcasts_ai actions
            // and the episode view for search_episodes; setIconified(false) means expanded.
            podcastSearchView.setIconified(!Objects.equals(intent.getAction(), "search_podcasts") && !Objects.equals(intent.getAction(), "search_podcasts_ai"));
            episodeSearchView.setIconified(!Objects.equals(intent.getAction(), "search_episodes"));

            if (Objects.equals(intent.getAction(), "search_podcasts") || Objects.equals(intent.getAction(), "search_podcasts_ai")) {
                // Only the podcast actions read a query extra, which starts a podcast search at
                // once.
                if (intent.getExtras() != null && intent.getExtras().containsKey("query")) {
                    podcastSearchView.setQuery(intent.getExtras().getString("query"), false);
                    podcastSearchView.clearFocus();
                    podcastQuery = intent.getExtras().getString("query");
                    searchPodcasts();
                }
            }
        } else {
            // With no intent action the podcast search view is expanded but left without focus.
            podcastSearchView.setIconified(false);
            podcastSearchView.clearFocus();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_reset_selected) {
            if (adapter != null) {
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                // The confirmation text depends on whether a selection exists, matching the list
                // that resetSelectedEpisodes() will use.
                alertBuilder.setMessage(getString(!adapter.selectedEpisodes.isEmpty() ? R.string.text_remove_episodes : R.string.text_remove_all_episodes));
                alertBuilder.setPositiveButton(getString(R.string.action_ok), (dialog, which) -> resetSelectedEpisodes(dialog, which));
                alertBuilder.setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> dismissOptions(dialog, which));
                alertBuilder.show();
            } else {
                WearCastsUtils.showSnackbar(contentLayout, getString(R.string.alert_us_dls));
            }
        } else if (item.getItemId() == R.id.submenu_search_novel || item.getItemId() == R.id.submenu_search_mega || item.getItemId() == R.id.submenu_search_options) {
            if (item.getItemId() == R.id.submenu_search_novel) {
                PrefsHelper.putValue(activity, "podcast_search_engine", getString(R.string.search_engine_novel));
                if (!TextUtils.isEmpty(podcastQuery)) {
                    searchPodcasts();
                } else if (!TextUtils.isEmpty(episodeQuery)) {
                    searchEpisodes();
                }
            } else if (item.getItemId() == R.id.submenu_search_mega) {
                PrefsHelper.putValue(activity, "podcast_search_engine", getString(R.string.search_engine_mega));
                if (!TextUtils.isEmpty(podcastQuery)) {
                    searchPodcasts();
                } else if (!TextUtils.isEmpty(episodeQuery)) {
                    searchEpisodes();
                }
            }
            item.setChecked(true);
        } else if (item.getItemId() == R.id.action_add_to_playlist) {
            if (adapter != null) {
                // More than one playlist opens a picker dialog; exactly one playlist prompts
                // before adding all episodes when nothing is selected, or adds the selection at
                // once; none shows a snackbar.
                if (playlists.size() > 1) {
                    View row = WearCastsUtils.inflateView(activity, R.layout.choice_row);
                    com.google.android.material.dialog.MaterialAlertDialogBuilder alertBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                    alertBuilder.setView(row);
                    row.findViewById(R.id.cancel_button).setOnClickListener(clickedView -> dismissPlaylistPicker(clickedView));
                    final ListView listView = row.findViewById(R.id.listView);

                    final TextView titleView = row.findViewById(R.id.title);

                    titleView.setText(getString(R.string.text_choose_playlist));

                    final List lists = playlists;
                    final ChoiceListAdapter adapter1 = new ChoiceListAdapter(activity, lists);

                    listView.setAdapter(adapter1);
                    listView.setOnItemClickListener((adapterView, view, index, id) -> onPlaylistPicked(listView, adapterView, view, index, id));
                    dialog = alertBuilder.show();
                } else if (!playlists.isEmpty()) {
                    if (adapter.selectedEpisodes.isEmpty()) {
                        com.google.android.material.dialog.MaterialAlertDialogBuilder alertBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                        alertBuilder.setMessage(activity.getString(R.string.alert_add_to_playlist, ((Category)playlists.get(0)).getName()));
                        alertBuilder.setPositiveButton(activity.getString(R.string.action_ok), (dialog, which) -> addToFirstPlaylist(dialog, which));
                        alertBuilder.setNegativeButton(activity.getString(R.string.action_cancel), (dialog, which) -> dismissPlaylistPrompt(dialog, which));
                        alertBuilder.show();
                    } else {
                        addEpisodesToPlaylist(adapter.selectedEpisodes, (Category)playlists.get(0));
                    }
                } else {
                    WearCastsUtils.showSnackbar(contentLayout, getString(R.string.alert_playlists_empty));
                }
            } else {
                WearCastsUtils.showSnackbar(contentLayout, getString(R.string.alert_us_dls));
            }
        } else if (item.getItemId() == R.id.action_share) {
            if (adapter != null) {
                // When nothing is selected a copy of the adapter's episode list is shared instead
                // of the list itself.
                List episodes = adapter.selectedEpisodes.isEmpty() ? new ArrayList<>(adapter.episodes) : adapter.selectedEpisodes;
                DownloadHelper.shareEpisodes(activity, episodes);
                adapter.refreshSelection();
            } else {
                WearCastsUtils.showSnackbar(contentLayout, getString(R.string.alert_us_dls));
            }
        }

        // Every branch still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both listeners registered in onResume(), so data and capability callbacks stop
        // while the activity is paused.
        Wearable.getDataClient(activity).removeListener(this);
        Wearable.getCapabilityClient(activity).removeListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int headerColor = DownloadHelper.getHeaderColor(activity);
        try {
            // Finds the SearchView's internal button by the framework id android:id/search_button,
            // swaps its icon and tints it; any failure is ignored, so the menu is still prepared.
            SearchView searchView1 = (SearchView) menu.findItem(R.id.action_search_episodes).getActionView();
            ImageView searchButton1 = ((ImageView)searchView1.findViewById(resources.getIdentifier("android:id/search_button", null, null)));
            searchButton1.setImageResource(R.drawable.ic_action_search_episodes);
            ThemeColors.tintImageView(searchButton1, headerColor);

            SearchView searchView2 = (SearchView) menu.findItem(R.id.action_search_podcast).getActionView();
            ImageView searchButton2 = ((ImageView)searchView2.findViewById(resources.getIdentifier("android:id/search_button", null, null)));
            searchButton2.setImageResource(R.drawable.ic_action_search_podcast);
            ThemeColors.tintImageView(searchButton2, headerColor);
        } catch (Exception ignored){}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reruns the background task, and its result decides whether the empty layout
        // shows.
        WearCastsUtils.runAsync(new BackgroundTask(this), result -> setEmptyLayoutVisible((Boolean)result));
        Wearable.getDataClient(activity).addListener(this);
        // listen to data items under wear:// by prefix
        Wearable.getCapabilityClient(activity).addListener(this, Uri.parse("wear://"), 1);
    }

    /**
     * Hides the pager, app bar and list, shows the spinner and starts the timeout; with an empty
     * query no task runs, so only the timer's onFinish() ends the spinner.
     */
    void searchEpisodes() {
        viewPager.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        searchTimeout.start();

        if (!TextUtils.isEmpty(episodeQuery)) {
            // Results go to showEpisodes(), which cancels the timeout.
            WearCastsUtils.runAsync(new SearchPodcastsTask(this.activity, episodeQuery.trim()), result -> showEpisodes((List)result));
        }
    }

    /**
     * Same sequence as searchEpisodes() for podcasts, with results going to showPodcastResults().
     */
    void searchPodcasts() {
        viewPager.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        searchTimeout.start();

        if (!TextUtils.isEmpty(podcastQuery)) {
            WearCastsUtils.runAsync(new SearchPodcastsTask2(activity, podcastQuery.trim()), result -> showPodcastResults((List)result));
        }
    }

    /**
     * The view model is scoped to this activity; each value its getPlaylists() source emits while
     * the activity is active is passed to showCategories(), which rebuilds the tabs.
     */
    void loadPlaylists() {
        PlaylistsViewModel playlistsViewModel = new ViewModelProvider(this).get(PlaylistsViewModel.class);
        playlistsViewModel.getPlaylists().observe(this, result -> showCategories((List)result));
    }
}
