/*
 * Shows the podcast subscriptions that arrive from the phone as DataClient data items in a
 * RecyclerView, and sends user requests and settings back with DownloadHelper.sendToPhone.
 * onResume registers this fragment as a DataClient listener and connects a MediaBrowserCompat to
 * MediaPlayerService. Once connected, browserCallback builds the controller and calls
 * reloadPodcasts, which starts a timeout timer and asks for subscriptions. onDataChanged then
 * fills the adapter, cancels the timer and rebuilds the options menu from the selection count. The
 * adapter field is shared state: setting it to null makes the next subscriptions message build a
 * new one with the current layout preferences. onPause undoes the listener, browser and timer
 * setup.
 */
package app.player;

import app.ui.adapters.SubscriptionsAdapter;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Activities.DirectoryActivity;
import com.eldetor.wearcasts.Activities.ImportActivity;
import com.eldetor.wearcasts.Activities.PodcastPreferencesActivity;
import com.eldetor.wearcasts.Activities.SearchActivity;
import com.eldetor.wearcasts.Activities.WatchlistActivity;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.ViewHolderAction;

import androidx.activity.result.contract.ActivityResultContracts;

import app.viewmodels.SubscriptionsViewModel;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;

import podcast.tasks.EpisodeActionTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import listeners.DragStartListener;
import app.ui.callbacks.EpisodeReorderCallback;

import app.media.util.NotificationHelper;
import app.media.util.PlaybackStates;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.download.DownloadHelper;
import app.task.BackgroundTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class SubscriptionsFragment extends Fragment implements DataClient.OnDataChangedListener, DragStartListener, ViewHolderAction {

    /**
     * Set in onCreate and used by almost every method for preferences, resources and phone
     * messages, so nothing here may run before onCreate.
     */
    Activity activity;
    /**
     * Obtained in onViewCreated from the activity's ViewModelProvider, so it is the same instance
     * that other users of this activity see; it receives the episode total and refresh timeouts.
     */
    SubscriptionsViewModel viewModel;
    Resources resources;
    ConstraintLayout rootLayout;
    LinearProgressIndicator progressIndicator;
    RecyclerView recyclerView;
    /**
     * Null until the first subscriptions message arrives, and set back to null by the column and
     * grid menu actions so that onDataChanged builds a fresh adapter and layout manager. Its
     * podcasts and selectedItems lists are read and changed directly from this class.
     */
    SubscriptionsAdapter adapter;
    MaterialButton browseButton, importButton;
    /**
     * Built together with a new adapter in onDataChanged; apply() calls startDrag on it, so a drag
     * can only start after that build.
     */
    ItemTouchHelper itemTouchHelper;
    SearchView searchView;
    /**
     * At most one timeout is live: every reload cancels the old timer before making a new one, and
     * a subscriptions message or onPause cancels it. If it is never cancelled, its onFinish
     * reports a timeout to the view model and hides the progress bar.
     */
    CountDownTimer refreshTimer;
    FragmentContainerView fragmentContainer;
    /**
     * Final, so onCreate clears it before refilling it from the arguments; without the clear, a
     * second onCreate on the same instance would add every playlist twice. The same list object is
     * handed to the adapter, DirectoryActivity and PodcastPreferencesActivity.
     */
    final List playlists = new ArrayList();
    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * fragment is started. It opens the podcast preferences screen, and its result handler reloads
     * the list. onDestroy sets it to null.
     */
    androidx.activity.result.ActivityResultLauncher activityResultLauncher;

    // dialog
    androidx.appcompat.app.AlertDialog dialog = null;

    /**
     * Created lazily in onResume and disconnected in onPause or when the session is destroyed;
     * onResume also drops it when it is connected but no controller exists.
     */
    MediaBrowserCompat mediaBrowser;
    MediaControllerCompat mediaController;

    public SubscriptionsFragment() { }

    /**
     * Puts the playlists under the key "playlists" with WearCastsUtils.toBundle. onCreate reads
     * that key back with getSerializable and casts the result to List, so the value stored there
     * must come back in that form.
     */
    public static SubscriptionsFragment newInstance(List playlists) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();

        HashMap<String, Object> args = new HashMap<>(1);
        args.put("playlists", playlists);
        fragment.setArguments(WearCastsUtils.toBundle(args));
        return fragment;
    }

    /**
     * Restores the playlists from the arguments and registers the activity-result launcher;
     * onCreateView and later callbacks depend on the activity and resources fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        if (getArguments() != null) {
            playlists.clear();
            playlists.addAll((List) getArguments().getSerializable("playlists"));
            // Playlists with a negative id are dropped; for example, ids 3, -1 and 7 leave 3 and
            // 7.
            playlists.removeIf((Predicate<Category>) category -> SubscriptionsFragment.isInvalidPlaylist(category));
        }
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.handleActivityResult((androidx.activity.result.ActivityResult) result));
    }

    /**
     * Runs again on every invalidateOptionsMenu call (selection changes, new data), so the menu is
     * cleared first to avoid duplicate items. With podcasts present, the items depend on the
     * selection count. With no adapter or an empty list, only the downloaded-episodes toggle can
     * appear, and only when the stored podcast count is above 2.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        // The selection size decides the title and which actions appear; with 2 podcasts selected
        // the action bar title becomes "X 2", and with none the title is set to null.
        int selectedItems = 0;
        if (adapter != null) {
            selectedItems = adapter.selectedItems.size();
        }
        MenuCompat.setGroupDividerEnabled(menu, true);

        final ColorStateList colorStateList = DownloadHelper.getHeaderColorStateList(activity);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(selectedItems > 0 ? "X " + selectedItems : null);

        if (adapter != null && !adapter.podcasts.isEmpty()) {
            menu.add(10, 2131362293, 10, activity.getString(2131952096)).setIcon(2131231065).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(20, 2131362262, 20, activity.getString(2131952080)).setIcon(2131231051).setIconTintList(colorStateList).setShowAsAction(selectedItems > 0 ? 2 : MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(20, 2131362264, 30, activity.getString(2131952082)).setIcon(2131231052).setIconTintList(colorStateList).setShowAsAction(selectedItems > 0 ? 2 : MenuItem.SHOW_AS_ACTION_NEVER);
            // The unsubscribe item gets order 40 when exactly one podcast is selected, which
            // places it beside the single-selection preferences item (order 50). Otherwise it gets
            // 120 and sorts to the end.
            menu.add(200, 2131362292, (selectedItems == 1 ? 40 : 120), activity.getString(2131952094)).setIcon(2131231071).setIconTintList(colorStateList).setShowAsAction(selectedItems > 0 ? 2 : MenuItem.SHOW_AS_ACTION_NEVER);
            if (selectedItems == 1) {
                menu.add(20, 2131362272, 50, activity.getString(2131952086)).setIcon(2131231068).setIconTintList(colorStateList).setShowAsAction(2);
            } else {
                menu.removeItem(2131362272);
            }

            // View options (grid toggle, columns, downloaded toggle, sort, add, organise, home
            // screen) appear only while nothing is selected.
            if (selectedItems == 0) {
                menu.add(30, 2131362253, 60, activity.getString(2131952077)).setIcon(2131231049).setCheckable(true).setChecked(PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true)).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                if (WearCastsUtils.isPhoneConnected(activity) && PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true)) {
                    // The column submenu needs both a connected phone and grid mode; in list mode
                    // the column count has no effect.
                    SubMenu columnsMenu = menu.addSubMenu(30, 2131362109, 65, activity.getString(2131952330));
                    String[] columnValues = resources.getStringArray(2130903047);
                    String[] columnDescriptions = resources.getStringArray(2130903046);
                    int selectedColumnCount = PrefsHelper.getIntOrDefault(activity, "pref_subscriptions_gridview_columns", resources.getInteger(2131427356));
                    // Each submenu item's order is set to the integer parsed from the values
                    // array, and onOptionsItemSelected later stores item.getOrder() as the column
                    // count. For example, an entry that parses to 3 gets order 3 and sets the
                    // preference to 3. The descriptions array is read at the same index, so both
                    // arrays must be the same length, and every value must parse as an int.
                    for (int i = 0; i <= columnValues.length - 1; i++) {
                        columnsMenu.add(1, 2131362110, Integer.parseInt(columnValues[i]), columnDescriptions[i]).setChecked(selectedColumnCount == Integer.parseInt(columnValues[i]));
                    }
                    // Exclusive checkable group, so only the entry that equals the stored column
                    // count shows as checked.
                    columnsMenu.setGroupCheckable(1, true, true);
                }

                menu.add(40, 2131362290, 70, activity.getString(2131952069)).
                        setIcon(2131231062).setCheckable(true).setChecked(PrefsHelper.getBoolean(activity, "pref_display_show_downloaded_episodes")).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                // The same order-as-value pattern as the column submenu; the chosen order is
                // stored as pref_podcasts_sort_order and sent to the phone.
                SubMenu podSortMenu = menu.addSubMenu(60, 2131362621, 75, activity.getString(2131952329));
                String[] gridColumnValues = resources.getStringArray(2130903071);
                String[] gridColumnDescriptions = resources.getStringArray(2130903070);
                int selectedPlaylistColumnCount = PrefsHelper.getIntOrDefault(activity, "pref_podcasts_sort_order", resources.getInteger(2131427354));
                for (int j = 0; j <= gridColumnValues.length - 1; j++) {
                    podSortMenu.add(1, 2131362622, Integer.parseInt(gridColumnValues[j]), gridColumnDescriptions[j]).setChecked(selectedPlaylistColumnCount == Integer.parseInt(gridColumnValues[j]));
                }
                podSortMenu.setGroupCheckable(1, true, true);

                if (WearCastsUtils.isPhoneConnected(activity)) {
                    menu.add(50, 2131362215, 80, activity.getString(2131952063)).setIcon(2131231040).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                menu.add(50, 2131362267, 90, activity.getString(2131952083)).setIcon(2131231059).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(70, 2131362284, 110, activity.getString(2131952091)).setIcon(2131231061).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                // While a selection exists, the update-all item added at order 10 is taken out
                // again.
                menu.removeItem(2131362293);
            }

            // The search item comes from the inflated menu resource, so these lines run after the
            // added items and look it up by R.id.menu_search.
            WearCastsUtils.inflateMenu(inflater, 2131689477, menu);
            MenuItem searchMenu = menu.findItem(R.id.menu_search);
            searchView = (SearchView) searchMenu.getActionView();
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(new ComponentName(activity, SearchActivity.class));
            searchView.setSearchableInfo(searchableInfo);
            final String hintColor = ThemeColors.toHexString(ThemeColors.getHintColor(activity));
            // The hint is wrapped in an HTML font tag that carries the theme's hint colour as a
            // hex string, and Html.fromHtml turns it into a styled hint.
            final String searchHint = "<font color=\"" + hintColor + "\">" + activity.getString(2131952031) + "</font>";
            searchView.setQueryHint(Html.fromHtml(searchHint, Html.FROM_HTML_MODE_LEGACY));
            searchView.setMaxWidth(resources.getInteger(2131427466));
            searchView.setForegroundTintList(ColorStateList.valueOf(ThemeColors.getColor(activity, 2131099714)));
            searchView.setIconified(true);
            searchView.clearFocus();
            // Tapping the search icon shows a one-time explanatory alert before the search field
            // opens.
            searchView.setOnSearchClickListener(this::showSearchAlert);

            // Search is removed while podcasts are selected or when fewer than 3 podcasts are
            // stored; for example, with 2 podcasts the search item is never visible.
            if (selectedItems > 0 || PrefsHelper.getPodcastCount(activity) < 3) {
                menu.removeItem(R.id.menu_search);
            }

        } else if (PrefsHelper.getPodcastCount(activity) > 2) {
            // Reached when the adapter is missing or empty but the stored count is above 2; only
            // the downloaded-episodes toggle is offered, at order 1.
            menu.add(10, 2131362290, 1, activity.getString(2131952069)).setIcon(2131231062).setCheckable(true).setChecked(PrefsHelper.getBoolean(activity, "pref_display_show_downloaded_episodes")).setIconTintList(colorStateList).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * A negative id marks a playlist to drop in onCreate.
     */
    private static boolean isInvalidPlaylist(Category playlist) {
        return playlist.getId() < 0;
    }

    /**
     * Both RESULT_OK and RESULT_CANCELED reload the list, so the list reloads whether the
     * preferences screen reports a change or not; any other result code leaves the list untouched.
     */
    private void handleActivityResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
            reloadPodcasts();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The flag is written right after show(), so the alert appears on the first search tap only,
     * however the dialog is closed.
     */
    private void showSearchAlert(View view) {
        if (!PrefsHelper.getBoolean(activity, "subscription_search_alert_shown")) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(activity.getString(2131951790));
            builder.setPositiveButton(activity.getString(2131952203), (dialog, which) -> SubscriptionsFragment.dismissDialog(dialog, which));
            builder.show();
            PrefsHelper.putValue(activity, "subscription_search_alert_shown", true);
        }
    }

    /**
     * Passes the current playlist list so the directory screen receives the same filtered
     * playlists.
     */
    private void openDirectory(View view) {
        HashMap<String, Object> args = new HashMap<>(1);
        args.put("playlists", playlists);
        startActivity(WearCastsUtils.createIntent(activity, DirectoryActivity.class, args));
    }

    private void openImport(View view) {
        startActivity(new Intent(activity, ImportActivity.class));
    }

    /**
     * Called by the adapter when the selection changes; rebuilding the menu updates the "X n"
     * title and the selection actions.
     */
    @Override
    public void onSelectionChanged() {
        activity.invalidateOptionsMenu();
    }

    // handles the data items sent from the phone
    @Override
    public void onDataChanged(DataEventBuffer dataE) {
        // Only data items whose path contains "/watch" are handled. Within one DataMap the keys
        // are tested in order, so "_sendsubscriptions" takes precedence over "_syncing_podcast",
        // and both over "_message".
        for (DataEvent event : dataE) {
            if (event.getDataItem().getUri().getPath().contains("/watch")) {
                final DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if (dataMap.containsKey("_sendsubscriptions")) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }

                    // A null or empty id list means there are no subscriptions, and the else
                    // branch shows the empty state with the browse and import buttons.
                    final ArrayList<Integer> ids = dataMap.getIntegerArrayList("podcasts_ids");
                    int sumTotal;

                    if (ids != null && !ids.isEmpty()) {
                        // These lists run in parallel with ids and are read at the same index i. A
                        // missing list leaves the field null (or the count 0), but any list that
                        // is present needs at least as many entries as ids.
                        final ArrayList<String> titles = dataMap.getStringArrayList("podcasts_titles");
                        final ArrayList<String> thumbs = dataMap.getStringArrayList("podcasts_thumbs");
                        final ArrayList<String> urls = dataMap.getStringArrayList("podcasts_rss_urls");
                        final ArrayList<String> urls2 = dataMap.getStringArrayList("podcasts_site_urls");
                        final ArrayList<Integer> counts = dataMap.getIntegerArrayList("podcasts_counts");

                        final int podcastCount = ids.size();

                        final List<ItemInfo> items = new ArrayList<>(podcastCount);

                        // A podcast is marked active only while audio is playing and its id equals
                        // the stored last-played id; for example, with audio playing and a
                        // last-played id of 12, only the item with id 12 is active.
                        int currentPodcast = PrefsHelper.getInt(activity, "last_played_podcast_id");
                        boolean audioPlaying = PrefsHelper.getBoolean(activity, "audio_playing");
                        sumTotal = 0;

                        for (int i = 0; i <= podcastCount - 1; i++) {
                            ItemInfo item = new ItemInfo();
                            item.setPodcastId(ids.get(i));
                            item.setEpisodeCount(counts != null ? counts.get(i) : 0);
                            final boolean isPodcastPlaying = audioPlaying && currentPodcast == item.getPodcastId();
                            item.setActive(isPodcastPlaying);

                            Feed feed = new Feed();
                            // Empty strings are stored as null, so later code such as the
                            // preferences action only has to check for null.
                            feed.setTitle(titles != null && !TextUtils.isEmpty(titles.get(i)) ? titles.get(i) : null);
                            feed.setRssUrl(urls != null && !TextUtils.isEmpty(urls.get(i)) ? urls.get(i) : null);
                            feed.setThumbnailUrl(thumbs != null && !TextUtils.isEmpty(thumbs.get(i)) ? thumbs.get(i) : null);
                            feed.setSiteUrl(urls2 != null && !TextUtils.isEmpty(urls2.get(i)) ? urls2.get(i) : null);
                            item.setFeed(feed);

                            items.add(item);
                            // sumTotal adds up whatever getCount reports for each item; the total
                            // goes to the view model and, when it is 0, triggers the notification
                            // cancel below.
                            sumTotal += item.getCount();
                        }

                        // First build, or a rebuild after the adapter was nulled: padding and
                        // layout manager follow the grid preference, using the stored column count
                        // or the integer resource default.
                        if (adapter == null) {
                            if (PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true)) {
                                recyclerView.setPadding(0, resources.getDimensionPixelSize(2131166036), 0, resources.getDimensionPixelSize(2131165365));
                                recyclerView.setLayoutManager(new GridLayoutManager(activity, PrefsHelper.getIntOrDefault(activity, "pref_subscriptions_gridview_columns", resources.getInteger(2131427356))));
                            } else {
                                recyclerView.setPadding(resources.getDimensionPixelSize(2131165366), resources.getDimensionPixelSize(2131165367), resources.getDimensionPixelSize(2131165366), resources.getDimensionPixelSize(2131165365));
                                recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                            }

                            adapter = new SubscriptionsAdapter(activity, items, playlists, this, this);
                            recyclerView.setAdapter(adapter);
                            // The reorder callback receives the grid flag only at construction,
                            // which is why a grid toggle nulls the adapter instead of just setting
                            // gridMode.
                            itemTouchHelper = new ItemTouchHelper(new EpisodeReorderCallback(adapter, PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true)));
                            itemTouchHelper.attachToRecyclerView(recyclerView);

                        } else {
                            // When the adapter is reused, its lists are refilled in place and the
                            // selection is cleared, so a menu built for the old selection is out
                            // of date until the invalidate below. reorderMode becomes true only
                            // when the stored sort order equals the compared integer resource.
                            adapter.podcasts.clear();
                            adapter.podcasts.addAll(items);
                            adapter.selectedItems.clear();
                            adapter.reorderMode = PrefsHelper.getIntOrDefault(activity, "pref_podcasts_sort_order", resources.getInteger(2131427354)) == resources.getInteger(2131427476);
                            adapter.gridMode = PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true);
                            adapter.notifyDataSetChanged();
                        }

                        // The menu depends on adapter.podcasts being non-empty, so it is rebuilt
                        // after every list change.
                        activity.invalidateOptionsMenu();
                        recyclerView.setVisibility(View.VISIBLE);
                        importButton.setVisibility(View.GONE);
                        browseButton.setVisibility(View.GONE);

                        // EpisodeActionTask returns a list of adapter positions, and those rows
                        // are refreshed after a delay. The adapter is checked again inside the
                        // posted runnable because a menu action may have nulled it in the
                        // meantime.
                        WearCastsUtils.runAsync(new EpisodeActionTask(activity, items), items1 -> {
                            final List<Integer> positions = (List<Integer>) items1;
                            if (!positions.isEmpty() && adapter != null) {
                                final Handler updateHandler = WearCastsUtils.getMainHandler();
                                // The delay grows with the number of positions: 5 positions wait 5
                                // × 1000 = 5000 ms, while 10 positions use the lower rate, 10 ×
                                // 700 = 7000 ms. Just above the threshold, 8 positions wait 5600
                                // ms, less than the 7000 ms for 7.
                                updateHandler.postDelayed(() -> {
                                    if (adapter == null) {
                                        return;
                                    }
                                    for (Integer i : positions) {
                                        adapter.notifyItemChanged(i);
                                    }
                                }, positions.size() > 7 ? 700L * positions.size() : 1000L * positions.size());
                            }
                        });

                        // The long-press tip is shown once, when more than one podcast is stored,
                        // and the flag stops it from appearing again.
                        if (PrefsHelper.getPodcastCount(activity) > 1 && !PrefsHelper.getBoolean(activity, "long_press_tip_shown")) {
                            WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131951775));
                            PrefsHelper.putValue(activity, "long_press_tip_shown", true);
                        }

                        if (dataMap.containsKey("confirmation_message")) {
                            WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, dataMap.getString("confirmation_message"));
                        }

                        // Stores the number of received ids; the empty branch removes the key
                        // instead of storing 0.
                        PrefsHelper.putValue(activity, "podcast_count", ids.size());

                    } else {
                        // With no subscriptions, the list is hidden and any existing adapter's
                        // lists are emptied. The adapter is not notified here, and sumTotal is
                        // forced to 0.
                        PrefsHelper.remove(activity, "podcast_count");
                        recyclerView.setVisibility(View.GONE);
                        importButton.setVisibility(View.VISIBLE);
                        browseButton.setVisibility(View.VISIBLE);

                        if (adapter != null) {
                            adapter.podcasts.clear();
                            adapter.selectedItems.clear();
                        }
                        sumTotal = 0;
                    }

                    viewModel.setTotalCount(sumTotal);

                    progressIndicator.setVisibility(View.GONE);

                    // With no episodes left, the local notification with the resource id is
                    // cancelled at once, and cancelNotification asks the phone to cancel the same
                    // id one second later.
                    if (sumTotal == 0) {
                        NotificationHelper.cancel(activity, resources.getInteger(2131427437));
                        WearCastsUtils.getMainHandler().postDelayed(this::cancelNotification, 1000);
                    }
                } else if (dataMap.containsKey("_syncing_podcast")) {
                    // Only the feed whose id matches podcastid is flagged as syncing, and every
                    // other feed is cleared. Each row is notified one by one, by its index in
                    // adapter.podcasts.
                    if (adapter != null) {
                        int podcastid = dataMap.getInt("podcastid");
                        int i = 0;
                        for (ItemInfo anAdapter : adapter.podcasts) {
                            anAdapter.getFeed().setSyncing(podcastid == anAdapter.getPodcastId());
                            adapter.notifyItemChanged(i++);
                        }
                    }
                } else if (dataMap.containsKey("_message")) {
                    // The text is shown for 2000 ms, and the watch vibrates unless the map's
                    // "silent" flag is true.
                    WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, dataMap.getString("message"), 2000);
                    if (!dataMap.getBoolean("silent")) {
                        WearCastsUtils.vibrate(activity);
                    }
                }
            }
        }
    }

    /**
     * Asks the phone to cancel the notification with the same integer id that onDataChanged
     * cancels locally.
     */
    private void cancelNotification() {
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("_cancel_notification", true);
        map.put("id", resources.getInteger(2131427437));
        DownloadHelper.sendToPhone(activity, map);
    }

    /**
     * Sends the subscriptions request only when the background task's result is true. Otherwise
     * nothing is sent, and the refresh timer started in reloadPodcasts runs out.
     */
    private void requestSubscriptions(Boolean bool) {
        if (bool) {
            HashMap<String, Object> map = new HashMap<>(1);
            map.put("_getsubscriptions", true);
            DownloadHelper.sendToPhone(activity, map);
        }
    }

    /**
     * Called from browserCallback, onResume, the activity result and several menu actions. It
     * shows progress, replaces the timeout timer, and sends the request asynchronously; the answer
     * comes back later through onDataChanged, which cancels the timer. When the activity is
     * finishing, it only stops the timer and hides progress.
     */
    public void reloadPodcasts() {
        if (!activity.isFinishing()) {
            progressIndicator.setVisibility(View.VISIBLE);

            if (refreshTimer != null) {
                refreshTimer.cancel();
            }

            importButton.setVisibility(View.GONE);
            browseButton.setVisibility(View.GONE);

            // The timer lasts for an integer resource's value in milliseconds. onTick does
            // nothing, so only onFinish matters: it reports the timeout to the view model and
            // hides progress.
            refreshTimer = new CountDownTimer(resources.getInteger(2131427337), 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }
                @Override
                public void onFinish() {
                    viewModel.onRefreshTimeout();
                    progressIndicator.setVisibility(View.GONE);
                }
            };
            refreshTimer.start();

            WearCastsUtils.runAsync(new BackgroundTask(activity), bool -> this.requestSubscriptions((Boolean) bool));
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * While paused, the DataClient listener is removed, so data items sent during that time do not
     * reach onDataChanged; the list is brought up to date by the reload paths in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        // These calls undo what onResume set up. The timer is cancelled so that onFinish cannot
        // touch the view model or views after the pause. The same listener passed to addListener in onResume
        // is passed to removeListener here.
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }

        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        progressIndicator.setVisibility(View.GONE);

        com.google.android.gms.wearable.Wearable.getDataClient(activity).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // connect to the playback service
        try {
            // With no browser, one is built and connect() is called; browserCallback then creates the
            // controller and reloads. A browser for which isConnected() is false gets connect() again. When isConnected() is
            // true and a controller exists, the callback is passed to registerCallback again and the list reloads
            // here, because browserCallback is not involved. Without a controller, the browser is
            // dropped, so the next resume builds a new one.
            if (mediaBrowser == null){
                mediaBrowser = new MediaBrowserCompat(activity.getApplicationContext(), new ComponentName(activity, MediaPlayerService.class), browserCallback, null);
                mediaBrowser.connect();
            } else if (!mediaBrowser.isConnected()) {
                mediaBrowser.connect();
            } else {
                if (mediaController != null) {
                    mediaController.registerCallback(controllerCallback);
                    reloadPodcasts();
                } else {
                    if (mediaBrowser.isConnected()) {
                        mediaBrowser.disconnect();
                    }
                    mediaBrowser = null;
                }
            }
        } catch (Exception e) {
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
            mediaBrowser = null;
        }

        // Records this screen as the last viewed one 2 seconds after every resume.
        WearCastsUtils.getMainHandler().postDelayed(this::saveLastViewedPlaylist, 2000);

        // Collapses and empties the search view, for example after returning from the search
        // screen. Any exception from this reset is ignored, so it cannot stop the DataClient
        // listener from being added below.
        try {
            if (searchView != null) {
                searchView.clearFocus();
                searchView.setIconified(true);
                searchView.setQuery(null, false);
                searchView.onActionViewCollapsed();
                rootLayout.requestFocus();
            }
        } catch (Exception e) { }

        // Paired with removeListener in onPause; onDataChanged receives data items only between
        // these two calls.
        com.google.android.gms.wearable.Wearable.getDataClient(activity).addListener(this);
    }

    /**
     * Stores an integer resource as the last viewed screen; the home-screen menu action sends the
     * same resource to the phone.
     */
    private void saveLastViewedPlaylist() {
        PrefsHelper.putValue(activity, "last_viewed_playlist", resources.getInteger(2131427447));
    }

    /**
     * Dispatches menu actions inside an asynchronous callback and always returns false, before the
     * action has actually run.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items of ActionMenuItem type are not handled here and return false at once.
        if (item instanceof androidx.appcompat.view.menu.ActionMenuItem) {
            return false;
        }

        int selectedPodcasts = 0;
        if (adapter != null) {
            selectedPodcasts = adapter.selectedItems.size();
        }
        // The selection count is captured before the asynchronous step, so dialog texts and the
        // single-selection check use the count at the moment of the tap.
        final int finalSelectedPodcasts = selectedPodcasts;

        // Every action runs only when the task's Boolean result is true; a false result shows a
        // snackbar instead.
        WearCastsUtils.runAsync(new BackgroundTask(activity), result -> {
            final Boolean hasConnectedPhone = (Boolean) result;
            if (hasConnectedPhone) {
                int itemid = item.getItemId();

                // The submenu header ids do nothing themselves; only the child ids (the column
                // entry or the sort entry) change settings.
                if (itemid == 2131362109 || itemid == 2131362110) {
                    if (itemid == 2131362110) {
                        // update the column count
                        PrefsHelper.putValue(activity, "pref_subscriptions_gridview_columns", item.getOrder());
                        // Nulling the adapter makes the reload build a new GridLayoutManager with
                        // the column count that was just saved.
                        adapter = null;
                        progressIndicator.setVisibility(View.VISIBLE);
                        reloadPodcasts();
                    }
                } else if (itemid == 2131362621 || itemid == 2131362622) {
                    if (itemid == 2131362622) {
                        int sortSelection = item.getOrder();
                        // The sort order is stored locally and sent to the phone, and the reload
                        // is posted 2 seconds later. The grid-mode snackbar appears only when the
                        // chosen order equals the compared integer resource.
                        PrefsHelper.putValue(activity, "pref_podcasts_sort_order", sortSelection);
                        HashMap<String, Object> prefsMap = new HashMap<>(2);
                        prefsMap.put("_settings_phone", true);
                        prefsMap.put("sort_order_podcasts", sortSelection);
                        DownloadHelper.sendToPhone(activity, prefsMap);
                        progressIndicator.setVisibility(View.VISIBLE);
                        WearCastsUtils.getMainHandler().postDelayed(this::reloadPodcasts, 2000);
                        if (sortSelection == resources.getInteger(2131427476)) {
                            if (PrefsHelper.getBooleanOrDefault(activity, "pref_subscriptions_grid", true)) {
                                WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951735), 7000);
                                WearCastsUtils.vibrate(activity);
                            }
                        }
                    }
                } else if (itemid == 2131362293) {
                    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this.activity);
                    // The first update shows a single confirm button and clears the flag. Later
                    // updates offer confirm and cancel, and both confirm handlers send the same
                    // "_updatepodcasts" request.
                    boolean isFirstUpdate = PrefsHelper.getBooleanOrDefault(activity, "initial_subs_update", true);
                    if (isFirstUpdate) {
                        alertBuilder.setMessage(activity.getString(2131951738));
                        alertBuilder.setPositiveButton(activity.getString(2131952203), (dialog, which) -> {
                            confirmUpdateAll(dialog, which);
                        });
                        PrefsHelper.putValue(activity, "initial_subs_update", false);
                    } else {
                        alertBuilder.setMessage(activity.getString(2131951764));
                        alertBuilder.setPositiveButton(activity.getString(2131952203), (dialog, which) -> {
                            confirmUpdatePodcasts(dialog, which);
                        });
                        alertBuilder.setNegativeButton(activity.getString(2131951850), (dialog, which) -> {
                            dismissDialogAction(dialog, which);
                        });
                    }
                    alertBuilder.show();

                } else if (itemid == 2131362272) {
                    // Needs a selection. The first selected item supplies the id and title, the
                    // feed and thumbnail URLs are added only when they are non-null, and the
                    // playlists are passed along.
                    if (finalSelectedPodcasts > 0 && adapter != null && !adapter.selectedItems.isEmpty()) {
                        final ItemInfo selectedPodcast = (ItemInfo) adapter.selectedItems.get(0);
                        if (selectedPodcast != null) {
                            HashMap<String, Object> podcastArgs = new HashMap<>(5);
                            podcastArgs.put("podcastid", selectedPodcast.getPodcastId());
                            podcastArgs.put("podcast_title", selectedPodcast.getFeed().getTitle());
                            if (selectedPodcast.getFeed().getRssUrl() != null) {
                                podcastArgs.put("podcast_url", selectedPodcast.getFeed().getRssUrl().toString());
                            }
                            if (selectedPodcast.getFeed().getThumbnailUrl() != null) {
                                podcastArgs.put("podcast_thumb_url", selectedPodcast.getFeed().getThumbnailUrl().toString());
                            }
                            podcastArgs.put("playlists", playlists);
                            // Launched through the result launcher, so returning from the
                            // preferences screen triggers handleActivityResult and a reload.
                            activityResultLauncher.launch(WearCastsUtils.createIntent(activity, PodcastPreferencesActivity.class, podcastArgs));
                        } else {
                            WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951977), 2000);
                        }
                    } else {
                        WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951977), 2000);
                    }

                } else if (itemid == 2131362253) {
                    // The list stays hidden until the rebuilt adapter makes it visible in onDataChanged. The
                    // sort snackbar is shown once, only when switching to grid while the sort
                    // equals the compared resource value.
                    recyclerView.setVisibility(View.GONE);
                    // Flips the menu check and the stored grid preference together. Switching to
                    // grid while the sort matches the compared resource shows the snackbar once,
                    // guarded by gridview_sort_alert_shown.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PrefsHelper.putValue(activity, "pref_subscriptions_grid", false);
                    } else {
                        item.setChecked(true);
                        PrefsHelper.putValue(activity, "pref_subscriptions_grid", true);
                        if (!PrefsHelper.getBoolean(activity, "gridview_sort_alert_shown")) {
                            final int sortOrder = PrefsHelper.getIntOrDefault(activity, "pref_podcasts_sort_order", resources.getInteger(2131427354));
                            if (sortOrder == resources.getInteger(2131427476)) {
                                WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951735), 7000);
                                WearCastsUtils.vibrate(activity);
                                PrefsHelper.putValue(activity, "gridview_sort_alert_shown", true);
                            }
                        }
                    }

                    // Nulling the adapter makes the reload 500 ms later rebuild the layout,
                    // padding and reorder callback for the new mode.
                    adapter = null;
                    WearCastsUtils.getMainHandler().postDelayed(this::reloadPodcasts, 500);

                } else if (itemid == 2131362290) {
                    // Shows progress, flips the toggle, and sends show_downloads_only to the
                    // phone. When the toggle is turned off, the preference key is removed rather
                    // than stored as false.
                    progressIndicator.setVisibility(View.VISIBLE);
                    HashMap<String, Object> settings = new HashMap<>(2);
                    settings.put("_settings_phone", true);
                    if (item.isChecked()) {
                        item.setChecked(false);
                        settings.put("show_downloads_only", false);
                        PrefsHelper.remove(activity, "pref_display_show_downloaded_episodes");
                    } else {
                        item.setChecked(true);
                        settings.put("show_downloads_only", true);
                        PrefsHelper.putValue(activity, "pref_display_show_downloaded_episodes", true);
                    }
                    DownloadHelper.sendToPhone(activity, settings);

                } else if (itemid == 2131362266) {
                    if (isAdded()) {
                        startActivity(new Intent(activity, WatchlistActivity.class));
                    } else {
                        WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131951977));
                    }

                } else if (itemid == 2131362278) {
                    // Toggles reordering directly on the adapter and redraws every row; this
                    // branch dereferences the adapter without a null check.
                    adapter.reorderMode = !adapter.reorderMode;
                    adapter.notifyDataSetChanged();

                } else {
                    List<ItemInfo> selectedList;
                    if (adapter != null) {
                        selectedList = adapter.selectedItems;
                    } else {
                        selectedList = new ArrayList<>();
                    }

                    // Actions apply to the selected podcasts if any are selected, otherwise to
                    // every podcast. For example, 2 selected out of 10 gives 2 items, and none
                    // selected gives all 10.
                    final List<ItemInfo> items = !selectedList.isEmpty() ? selectedList : (adapter != null ? adapter.podcasts : new ArrayList<ItemInfo>());
                    if (itemid == 2131362267) {
                        // Runs a second BackgroundTask and passes its result to openSettings,
                        // which either asks the phone to open its playlist settings or shows a
                        // snackbar.
                        WearCastsUtils.runAsync(new BackgroundTask(activity), confirmed -> this.openSettings((Boolean) confirmed));
                    } else if (itemid == 2131362284) {
                        if (WearCastsUtils.isPhoneConnected(activity)) {
                            HashMap<String, Object> config = new HashMap<>(2);
                            config.put("_settings_phone", true);
                            // Sends the integer resource as the phone's home screen and stores a
                            // different integer resource as the local home-screen preference;
                            // without a connected phone, only a snackbar is shown.
                            config.put("home_screen", resources.getInteger(2131427447));
                            DownloadHelper.sendToPhone(activity, config);
                            PrefsHelper.putValue(activity, "pref_display_home_screen", resources.getInteger(2131427342));
                            WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131952263), 2000);
                        } else {
                            WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131952252));
                        }

                    } else if (itemid == 2131362292) {
                        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this.activity);
                        // With a selection, a plural resource is chosen by the selection size and
                        // formatted with it; with no selection, a fixed string is shown instead.
                        alertBuilder.setMessage(!selectedList.isEmpty() ? resources.getQuantityString(2131820559, selectedList.size(), selectedList.size()) : activity.getString(2131951894));

                        alertBuilder.setPositiveButton(activity.getString(2131951921), (dialog, which) -> {
                            unsubscribeSelected(items, selectedList, dialog, which);

                        });
                        alertBuilder.setNegativeButton(activity.getString(2131951904), (dialog, which) -> {
                            dismissUnsubscribe(dialog, which);

                        });
                        alertBuilder.show();

                    } else if (itemid == 2131362264) {
                        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this.activity);
                        alertBuilder.setMessage(activity.getString(finalSelectedPodcasts > 0 ? 2131951754 : 2131951751));

                        alertBuilder.setPositiveButton(activity.getString(2131951921), (dialog, which) -> {
                            markAllRead(items, finalSelectedPodcasts, selectedList, dialog, which);

                        });
                        alertBuilder.setNegativeButton(activity.getString(2131951904), (dialog, which) -> {
                            dismissMarkAllRead(dialog, which);
                        });
                        alertBuilder.show();

                    } else if (itemid == 2131362262) {
                        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this.activity);
                        alertBuilder.setMessage(activity.getString(finalSelectedPodcasts > 0 ? 2131951753 : 2131951750));

                        alertBuilder.setPositiveButton(activity.getString(2131951921), (dialog, which) -> {
                            markAllPlayed(finalSelectedPodcasts, items, selectedList, dialog, which);

                        });
                        alertBuilder.setNegativeButton(activity.getString(2131951904), (dialog, which) -> {
                            dismissMarkAllPlayed(dialog, which);
                        });
                        alertBuilder.show();
                    } else if (itemid == 2131362215) {
                        // the add view
                        final View addView = WearCastsUtils.inflate(activity, 2131558459);
                        // The text field is capped by the same integer resource that
                        // createPlaylist checks, the keyboard opens at once, and the Save button
                        // and the IME Done action both lead to createPlaylist.
                        final MaterialAlertDialogBuilder addBuilder = new MaterialAlertDialogBuilder(activity);
                        addBuilder.setView(addView);
                        final TextInputLayout tilUrl = addView.findViewById(R.id.tilInput);
                        tilUrl.setHint(activity.getString(2131952231));
                        final TextInputEditText teUrl = addView.findViewById(R.id.teInput);
                        InputFilter lengthFilter = new InputFilter.LengthFilter(resources.getInteger(2131427453));
                        teUrl.setFilters(new InputFilter[]{lengthFilter});
                        WearCastsUtils.showKeyboard(activity, teUrl);

                        final View btnCancelAdd = addView.findViewById(R.id.btnCancel);
                        btnCancelAdd.setOnClickListener(view -> dismissAddDialog(view));

                        final View btnAddSave = addView.findViewById(R.id.btnSave);
                        btnAddSave.setOnClickListener(view -> onAddPlaylistClicked(teUrl, view));

                        teUrl.setOnEditorActionListener((view, actionId, event) -> onPlaylistNameEntered(teUrl, view, actionId, event));
                        // The shown dialog is kept in the dialog field so that Cancel and
                        // createPlaylist can dismiss it.
                        dialog = addBuilder.show();
                    }
                }
            } else {
                WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131952422));
            }
        });

        return false;
    }

    /**
     * Sends the update request to the phone, shows a snackbar, and closes the dialog.
     */
    private void confirmUpdatePodcasts(DialogInterface dialog, int which) {
        HashMap<String, Object> map = new HashMap<>(1);
        map.put("_updatepodcasts", true);
        DownloadHelper.sendToPhone(activity, map);
        WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131951777));
        dialog.dismiss();
    }

    /**
     * Handler for the first-time update dialog; it sends the same request, shows the same snackbar
     * and dismisses the dialog.
     */
    private void confirmUpdateAll(DialogInterface dialog, int which) {
        HashMap<String, Object> map = new HashMap<>(1);
        map.put("_updatepodcasts", true);
        DownloadHelper.sendToPhone(activity, map);
        WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131951777));
        dialog.dismiss();
    }

    private static void dismissDialogAction(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The drag starts through itemTouchHelper, which exists only after the first adapter build in
     * onDataChanged.
     */
    @Override
    public void apply(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Enables the options menu and inflates the layout through WearCastsUtils instead of the given
     * inflater and container. The fragment container comes from the activity's view, not from this
     * layout, and is used as the snackbar anchor.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View view = WearCastsUtils.inflate(this.activity, 2131558469);
        progressIndicator = view.findViewById(R.id.list_progress);
        recyclerView = view.findViewById(R.id.list);
        rootLayout = view.findViewById(R.id.list_parent);
        browseButton = view.findViewById(R.id.btnAdd);
        importButton = view.findViewById(R.id.btnImport);
        fragmentContainer = activity.findViewById(R.id.bottomFragmentContainer);

        ThemeColors.tintDrawable(progressIndicator.getIndeterminateDrawable(), ThemeColors.getAccentColor(activity));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        browseButton.setOnClickListener(view1 -> openDirectory(view1));
        importButton.setOnClickListener(view1 -> openImport(view1));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Activity-scoped, so the total and timeout events reach whatever else observes this
        // activity's SubscriptionsViewModel.
        viewModel = (SubscriptionsViewModel) new ViewModelProvider(requireActivity()).get(SubscriptionsViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The launcher is set to null after destruction; the preferences action reads this field
        // when it launches.
        activityResultLauncher = null;
    }

    /**
     * The body reads controllerCallback, which is declared below, but only when onConnected runs,
     * by which time all field initialisers have finished. On connection it builds the controller
     * from the session token, registers the callback and reloads the list.
     */
    final MediaBrowserCompat.ConnectionCallback browserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();

            if (mediaBrowser != null && mediaBrowser.isConnected()) {
                mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                mediaController.registerCallback(controllerCallback);
                reloadPodcasts();
            }
        }
    };

    /**
     * Keeps the rows' playing and paused markers in step with the player, and tears down the
     * connection when the session ends.
     */
    final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            // The controller callback is passed to unregisterCallback and the browser gets disconnect(), the same pair of
            // calls made in onPause.
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            if (mediaBrowser != null && mediaBrowser.isConnected()) {
                mediaBrowser.disconnect();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            // A row is active only while playing and featured only while paused, in both cases
            // only when its id matches the stored last-played id; each row is then notified by its
            // index.
            if (adapter != null) {
                int currentPodcast = PrefsHelper.getInt(activity, "last_played_podcast_id");
                boolean isPlaying = PlaybackStates.isControllerPlaying(mediaController);
                boolean isPausing = PlaybackStates.isControllerPaused(mediaController);
                int i = 0;

                for (ItemInfo item : adapter.podcasts) {
                    item.setActive(isPlaying && currentPodcast == item.getPodcastId());
                    item.setFeatured(isPausing && currentPodcast == item.getPodcastId());

                    adapter.notifyItemChanged(i++);
                }
            }
        }
    };

    // region dialog
    void createPlaylist(String name) {
        // An empty name shows one toast, and a name longer than the integer resource shows a toast
        // that includes the limit. Otherwise the playlist request (with refresh true) is sent, the
        // keyboard is hidden, and the dialog held in the dialog field is dismissed.
        if (TextUtils.isEmpty(name)) {
            WearCastsUtils.showToast(activity, activity.getString(2131952440));
        } else if (name.length() > resources.getInteger(2131427453)) {
            WearCastsUtils.showToast(activity, activity.getString(2131952439, resources.getInteger(2131427453)));
        } else {
            HashMap<String, Object> map = new HashMap<>(3);
            map.put("_addnewplaylist", true);
            map.put("name", name);
            map.put("refresh", true);
            DownloadHelper.sendToPhone(activity, map);
            WearCastsUtils.hideKeyboard(activity);
            dialog.dismiss();
        }
    }

    private void dismissAddDialog(View view) {
        dialog.dismiss();
    }

    /**
     * The input is trimmed first, so a name made only of spaces counts as empty.
     */
    private void onAddPlaylistClicked(TextInputEditText teInput, View view) {
        createPlaylist(teInput.getText().toString().trim());
    }

    /**
     * Returns true only for IME_ACTION_DONE, so other editor actions keep their default handling.
     */
    private boolean onPlaylistNameEntered(TextInputEditText teInput, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            createPlaylist(teInput.getText().toString().trim());
            return true;
        }
        return false;
    }
    // endregion

    private void openSettings(Boolean bool) {
        // A true result sends the open-settings request for playlist organising and confirms it
        // with a snackbar; false shows the same snackbar as a failed menu action.
        if (bool) {
            HashMap<String, Object> maps = new HashMap<>(2);
            maps.put("_open_settings", true);
            maps.put("organize_playlists", true);
            DownloadHelper.sendToPhone(activity, maps);
            WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131951761));
        } else {
            WearCastsUtils.showSnackbar(rootLayout, fragmentContainer, activity.getString(2131952422));
        }
    }


    /**
     * Each podcast is marked unsubscribed, removed locally through DownloadHelper.removePodcast,
     * and its id collected, then one message carries all the ids. The snackbar appears when the
     * whole list was targeted (empty selection) or more than 5 were selected; for example, 3
     * selected shows none, while 6 selected or none selected shows it.
     */
    private void unsubscribeSelected(List items, final List selectedItems, DialogInterface dialog, int which) {
        List podcastsToDelete = new ArrayList(items.size());
        for (Object anItem : items) {
            ItemInfo selectedItem = (ItemInfo) anItem;
            selectedItem.setSubscribed(false);
            podcastsToDelete.add(selectedItem.getPodcastId());
            DownloadHelper.removePodcast(activity, selectedItem.getPodcastId());
        }

        // notify when many podcasts are affected
        if (selectedItems.isEmpty() || selectedItems.size() > 5) {
            WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951795), 2000);
        }

        HashMap<String, Object> map = new HashMap<>(3);
        map.put("_getsubscriptions", true);
        map.put("podcastids", podcastsToDelete);
        map.put("unsubscribe", true);
        DownloadHelper.sendToPhone(activity, map);
    }

    private static void dismissUnsubscribe(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sends every target id together with the same message text the dialog used, restarts the
     * existing refresh timer so its timeout runs again, and sets refresh_vp. Clearing
     * selectedItems empties the adapter's selection when one existed; the ids were already copied,
     * so clearing the same list that items points to is harmless here.
     */
    private void markAllRead(List items, final int finalSelectedPodcasts, final List selectedItems, DialogInterface dialog, int which) {
        List podcastsToMarkAllPlayed;
        int podcastCount = items.size();
        podcastsToMarkAllPlayed = new ArrayList(podcastCount);
        for (Object anItem : items) {
            ItemInfo item = (ItemInfo) anItem;
            podcastsToMarkAllPlayed.add(item.getPodcastId());
        }
        HashMap<String, Object> messageMap = new HashMap<>(3);
        messageMap.put("_markallread_phone", true);
        messageMap.put("podcastids", podcastsToMarkAllPlayed);
        messageMap.put("message", activity.getString(finalSelectedPodcasts > 0 ? 2131951754 : 2131951751));
        DownloadHelper.sendToPhone(activity, messageMap);

        if (refreshTimer != null) {
            refreshTimer.start();
        }

        PrefsHelper.putValue(activity, "refresh_vp", true);
        selectedItems.clear();
    }

    private static void dismissMarkAllRead(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The snackbar appears when the adapter holds more than 5 podcasts or more than 5 were
     * selected. The message sends the ids with played set to true, then restarts the timer, sets
     * refresh_vp and clears the selection, as in markAllRead.
     */
    private void markAllPlayed(final int finalSelectedPodcasts, List items, final List selectedItems, DialogInterface dialog, int which) {
        if (adapter.podcasts.size() > 5 || finalSelectedPodcasts > 5) {
            WearCastsUtils.showTimedSnackbar(rootLayout, fragmentContainer, activity.getString(2131951799), 2000);
        }
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("_markallplayed_phone", true);
        List podCastIds = new ArrayList(items.size());
        for (Object item1 : items) {
            ItemInfo item = (ItemInfo) item1;
            podCastIds.add(item.getPodcastId());
        }
        map.put("podcastids", podCastIds);
        map.put("message", activity.getString(finalSelectedPodcasts > 0 ? 2131951928 : 2131951925));
        map.put("played", true);
        DownloadHelper.sendToPhone(activity, map);

        if (refreshTimer != null) {
            refreshTimer.start();
        }

        PrefsHelper.putValue(activity, "refresh_vp", true);
        selectedItems.clear();
    }

    private static void dismissMarkAllPlayed(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
