/*
 * Tests EpisodeListActivity with two sources of episodes: a podcast held on the watch, whose
 * episodes arrive as data items in answer to the activity's requests, and a podcast subscribed on
 * the phone, whose episodes are read from a served feed. ImportService is disabled, toWatch
 * records every item under a "/phone_" path, and answer plays the watch's replies under
 * "/watch/episodes_" paths. request waits for a message carrying a flag, returns the newest and
 * clears sent, so each step only sees its own requests. setUp binds the player service, so the
 * activity's media connection can complete; runUntil interleaves main looper idling with short
 * sleeps.
 */
package com.eldetor.wearcasts.Activities;

import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.util.WearCastsUtils;

/** The phone's episode list of one podcast, opened as the podcasts page opens it; the test plays the watch. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<DataMap> sent = new ArrayList<>();
    /**
     * Only items under "/phone_" paths are recorded, so the replies made in answer are never taken
     * for requests.
     */
    private final DataClient.OnDataChangedListener toWatch = buffer -> buffer.forEach(e -> {
        if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
    });
    /**
     * Numbers the replies so each goes to its own path and one answer never replaces the previous
     * item on the data layer.
     */
    private int replies;

    @Before
    public void setUp() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        Wearable.getDataClient(context).addListener(toWatch);
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void tearDown() {
        Wearable.getDataClient(context).removeListener(toWatch);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of idling and a 10 ms sleep, about 3 seconds, then one last idle so
        // work posted during the final round also runs before the check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The last request sent to the watch holding this flag. */
    private DataMap request(String flag) throws InterruptedException {
        runUntil(() -> sent.stream().anyMatch(m -> m.containsKey(flag)));
        DataMap found = null;
        // The loop keeps overwriting found, so the last matching map wins.
        for (DataMap map : sent) if (map.containsKey(flag)) found = map;
        // Clearing means a later call cannot match a message from an earlier step.
        sent.clear();
        return found;
    }

    /** The watch's answer to an episode request: episodes first..first+count-1 of podcast 3. */
    private void answer(int first, int count, boolean paging, String... titles) throws InterruptedException {
        PutDataMapRequest reply = PutDataMapRequest.create("/watch/episodes_" + (++replies));
        DataMap map = reply.getDataMap();
        map.putBoolean("_sendsubscriptionepisodes", true);
        map.putInt("podcastid", 3);
        // Every answer names podcast 3, the id openFromPodcastsPage sets, with sort order 1 and
        // the paging flag telling a next page from a fresh list.
        map.putInt("sort_order", 1);
        map.putBoolean("paging_request", paging);
        ArrayList<Integer> ids = new ArrayList<>(), podcasts = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>(), media = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids are 100 plus the episode number, so answer(1, 3, ...) gives ids 101, 102 and 103
            // with media ep1.mp3 to ep3.mp3.
            ids.add(100 + first + i);
            podcasts.add(3);
            // Titles given fill the first slots and the rest are named "Episode n", so answer(40,
            // 2, ...) with two titles uses only those titles.
            names.add(titles.length > i ? titles[i] : "Episode " + (first + i));
            media.add("http://localhost:8765/ep" + (first + i) + ".mp3");
        }
        map.putIntegerArrayList("episodes_ids", ids);
        map.putIntegerArrayList("podcast_ids", podcasts);
        map.putStringArrayList("episodes_titles", names);
        map.putStringArrayList("episodes_mediaurls", media);
        Wearable.getDataClient(context).putDataItem(reply.asPutDataRequest());
        // Idling delivers the data change to the activity before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The podcasts page's tap on a podcast the watch holds (SubscriptionsFragment's item, SubscriptionsAdapter's extras). */
    private ActivityController<EpisodeListActivity> openFromPodcastsPage(List<Category> playlists) {
        ItemInfo item = new ItemInfo();
        item.setPodcastId(3);
        // The podcast claims 40 episodes, more than the first page of 25, so the list can page
        // further.
        item.setEpisodeCount(40);
        Feed feed = new Feed();
        feed.setTitle("Garden Hour");
        feed.setRssUrl("http://localhost:8765/garden.xml");
        feed.setSiteUrl("http://localhost:8765/garden");
        item.setFeed(feed);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("podcast", item);
        extras.put("playlists", new ArrayList<>(playlists));
        // The playlist id comes from the R.integer.playlists_podcastid resource, which the
        // podcasts page passes with the podcast.
        extras.put("playlistid", context.getResources().getInteger(R.integer.playlists_podcastid));
        return Robolectric.buildActivity(EpisodeListActivity.class, WearCastsUtils.createIntentWithExtras(context, EpisodeListActivity.class, extras));
    }

    private static MenuItem menuItem(EpisodeListActivity activity, int id) {
        // AppCompat builds the options menu into the support action bar's toolbar, so the shadow keeps none
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Falls back to the toolbar's own menu when the shadow holds no options menu.
        if (menu == null) menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.recycler_list_toolbar)).getMenu();
        return menu.findItem(id);
    }

    private static int shown(EpisodeListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_list_recycler_view);
        // Zero while no adapter is attached, so it is also the count before the first answer.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void watchHeldPodcastSearchSortHidePlayedPagingRefresh() throws Exception {
        // Opened with no playlists, so the playlist picker is never needed here.
        EpisodeListActivity activity = openFromPodcastsPage(List.of()).setup().get();
        DataMap first = request("_getsubscriptionepisodes");
        assertEquals(3, first.getInt("podcastid"));
        // The first request names podcast 3 and playlist -1, asks for no update and carries no
        // query.
        assertEquals(-1, first.getInt("playlistid"));
        assertFalse(first.getBoolean("update_episodes"));
        assertFalse(first.containsKey("query"));

        answer(1, 25, false);
        // 25 episodes arrive yet 26 rows show, so the list holds one row more than its episodes.
        assertEquals(26, shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_list_recycler_view).getVisibility());

        // paging: showing the last row of a full page asks for the next one, which is appended
        RecyclerView list = activity.findViewById(R.id.recycler_list_recycler_view);
        // Position 25 is the last of the 26 rows; bringing it on screen makes the activity ask for
        // the next page.
        list.scrollToPosition(25);
        shadowOf(Looper.getMainLooper()).idle();
        DataMap page = request("paging");
        assertEquals(3, page.getInt("podcastid"));
        // start is 26, one past the 25 episodes already held.
        assertEquals(26, page.getInt("start"));
        answer(26, 5, true);
        // The 5 paged episodes are appended: 26 + 5 = 31 rows.
        assertEquals(31, shown(activity));

        // search: a submitted query goes to the watch, and its answer replaces the list
        SearchView search = (SearchView) menuItem(activity, R.id.menu_search).getActionView();
        // The query is trimmed before sending, so "  rose " goes out as "rose".
        search.setQuery("  rose ", true);
        DataMap searched = request("_getsubscriptionepisodes");
        assertEquals("rose", searched.getString("query"));
        answer(40, 2, false, "Roses", "Rose hips");
        // The answer replaces the list: 2 results plus the extra row give 3, and the earlier 31
        // rows are gone.
        assertEquals(3, shown(activity));

        // sort: the chosen entry's value goes to the watch with the search
        MenuItem oldest = null;
        Menu sorts = menuItem(activity, R.id.menu_sort_by).getSubMenu();
        // Picks the sort submenu entry whose order is 1, the value expected in
        // episodes_sort_order.
        for (int i = 0; i < sorts.size(); i++) if (sorts.getItem(i).getOrder() == 1) oldest = sorts.getItem(i);
        activity.onOptionsItemSelected(oldest);
        DataMap sort = request("episodes_sort_order");
        assertTrue(sort.getBoolean("_settings_phone"));
        assertEquals(1, sort.getInt("episodes_sort_order"));
        assertEquals(3, sort.getInt("podcastid"));
        // The active query travels with the sort setting so the watch sorts the searched list.
        assertEquals("rose", sort.getString("query"));

        // hide played: the toggle is saved and sent
        MenuItem hide = menuItem(activity, R.id.menu_toggle_hide_played);
        // Hide played starts unchecked, so selecting it turns it on.
        assertFalse(hide.isChecked());
        activity.onOptionsItemSelected(hide);
        DataMap hidden = request("hide_played_episodes");
        assertTrue(hidden.getBoolean("hide_played_episodes"));
        assertTrue(PrefsHelper.getBoolean2(activity, "pref_episodes_hide_played"));

        // refresh: pulling the list drops the search and asks the watch for fresh episodes
        SwipeRefreshLayout refresh = activity.findViewById(R.id.recycler_list_swipe_refresh);
        // SwipeRefreshLayout offers no public call to fire its listener, so reflection reads the
        // private mListener field and calls onRefresh as a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so the later assertion shows the activity turned the spinner
        // off.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        DataMap refreshed = request("_getsubscriptionepisodes");
        // A refresh asks for updated episodes and drops the earlier search query.
        assertTrue(refreshed.getBoolean("update_episodes"));
        assertFalse(refreshed.containsKey("query"));
        assertFalse(refresh.isRefreshing());
        answer(1, 25, false);
        // The refreshed first page brings the list back to 26 rows.
        assertEquals(26, shown(activity));
    }

    private static Category playlist(int id, String name) {
        Category category = new Category();
        category.setSortOrder(id);
        category.setName(name);
        return category;
    }

    /** Long-presses the row at this position, as the user starts and grows a selection. */
    private static void longPress(EpisodeListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_list_recycler_view);
        // Only rows that are laid out have a holder, and the assertion names the row that is
        // missing.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        // Each long press on the row's item_layout adds that row to the selection.
        holder.itemView.findViewById(R.id.item_layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // The latest dialog is cast to the AppCompat AlertDialog to reach its positive button, and
        // idling afterwards lets the confirmed action run.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPodcastWithoutAnIdShowsItsPlaceholderOnceThePlayerConnects() throws Exception {
        // A podcast with a feed but no id and no playlist extras, so nothing is asked of the
        // watch; once the media controller exists the placeholder icon is shown and the list stays
        // empty.
        ItemInfo item = new ItemInfo();
        Feed feed = new Feed();
        feed.setTitle("Garden Hour");
        feed.setRssUrl("http://localhost:8765/garden.xml");
        item.setFeed(feed);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("podcast", item);
        EpisodeListActivity activity = Robolectric.buildActivity(EpisodeListActivity.class, WearCastsUtils.createIntentWithExtras(context, EpisodeListActivity.class, extras)).setup().get();
        runUntil(() -> activity.mediaController != null);
        assertEquals(View.VISIBLE, activity.binding.secondIcon.getVisibility());
        assertEquals(0, shown(activity));
    }

    @Test
    public void selectedEpisodesAreMarkedPlayedAddedToAPlaylistDownloadedAndShared() throws Exception {
        // Two playlists: "Morning" with id 4 and "Drive" with id 7.
        EpisodeListActivity activity = openFromPodcastsPage(List.of(playlist(4, "Morning"), playlist(7, "Drive"))).setup().get();
        request("_getsubscriptionepisodes");
        answer(1, 3, false, "Roses", "Tulips", "Frost care");
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.recycler_list_toolbar);

        longPress(activity, 1);
        longPress(activity, 2);
        // After two long presses the toolbar title shows the selection count, "X 2", and search
        // leaves the menu while selecting.
        assertEquals("X 2", String.valueOf(toolbar.getTitle()));
        assertNull(menuItem(activity, R.id.menu_search));

        // mark played: the selected ids go to the watch
        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_mark_played));
        runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        confirm();
        DataMap played = request("_markallplayed_phone");
        // Rows 1 and 2 are the episodes with ids 101 and 102.
        assertEquals(List.of(101, 102), played.getIntegerArrayList("episodeids"));
        assertEquals(3, played.getInt("podcastid"));
        assertTrue(played.getBoolean("played"));

        // add to a playlist: the picker lists the watch's playlists; the chosen one gets the selection
        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_episode_playlist));
        runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.playlistList) != null);
        android.widget.ListView choices = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.playlistList);
        assertEquals(2, choices.getAdapter().getCount());
        // Item 1 in the picker is "Drive", whose id 7 is expected in the request.
        shadowOf(choices).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        DataMap added = request("_addtoplaylist");
        assertEquals(7, added.getInt("playlistid"));
        assertEquals(List.of(101, 102), added.getIntegerArrayList("episodeids"));
        // Adding to a playlist ends the selection, so search is back in the menu.
        assertNotNull(menuItem(activity, R.id.menu_search));

        // download: the selected episode is queued on the phone's download manager
        longPress(activity, 3);
        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_podcast_download_episode));
        confirm();
        android.app.DownloadManager downloads = (android.app.DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        android.database.Cursor queued = downloads.query(new android.app.DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals("Frost care", queued.getString(1));
        // The queued request carries the episode's title and its media URL.
        assertEquals("http://localhost:8765/ep3.mp3", shadowOf(shadowOf(downloads).getRequest(queued.getLong(0))).getUri().toString());
        queued.close();
        assertNotNull(menuItem(activity, R.id.menu_search));

        // share: the selected episodes' titles and links go to a share chooser
        longPress(activity, 1);
        longPress(activity, 3);
        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_episode_share));
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Each selected episode adds its title, a newline, its media URL and a blank line, in row
        // order: rows 1 and 3 here.
        assertEquals("Roses\nhttp://localhost:8765/ep1.mp3\n\nFrost care\nhttp://localhost:8765/ep3.mp3\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing ends the selection, and the toolbar shows the podcast title again.
        assertEquals("Garden Hour", String.valueOf(toolbar.getTitle()));
    }

    /**
     * Reads the stored title for a feed URL straight from the database, giving null when no row
     * exists, which the removal check relies on.
     */
    private static String titleOf(android.content.Context context, String url) {
        try (android.database.Cursor row = app.database.DatabaseHelper.open(context).getDatabase()
                .rawQuery("SELECT title FROM tbl_podcasts WHERE url = ?", new String[]{url})) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void feedReadPodcastIsSearchedRenamedAndRemoved() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("feeds");
        StringBuilder items = new StringBuilder();
        // Three items, two of whose titles ("Roses" and "Rose hips") contain "rose" in some letter
        // case.
        for (String title : new String[]{"Roses", "Tulips", "Rose hips"}) {
            items.append("<item><title>").append(title).append("</title><pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"http://localhost:8765/").append(title.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        java.nio.file.Files.writeString(dir.resolve("garden.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Garden Hour</title><link>http://localhost:8765/garden</link>" + items + "</channel></rss>");
        try (stubs.LocalServer server = new stubs.LocalServer(dir, stubs.LocalServer.APP_PORT)) {
            ItemInfo podcast = new ItemInfo();
            Feed feed = new Feed();
            feed.setTitle("Garden Hour");
            feed.setFeedUrl(server.url("garden.xml"));
            feed.setLink("http://localhost:8765/garden");
            podcast.setFeed(feed);
            // Subscribes on the phone, then reads the id tbl_podcasts assigned so the activity
            // opens the stored podcast.
            app.download.SubscriptionStore.subscribe(context, podcast);
            try (android.database.Cursor row = app.database.DatabaseHelper.open(context).getDatabase()
                    .rawQuery("SELECT id FROM tbl_podcasts WHERE url = ?", new String[]{server.url("garden.xml")})) {
                assertTrue(row.moveToFirst());
                podcast.setPodcastId(row.getInt(0));
            }
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("podcast", podcast);
            extras.put("playlists", new ArrayList<>());
            extras.put("media_urls", new ArrayList<>());
            extras.put("playlistid", context.getResources().getInteger(R.integer.playlists_watchlistid));
            EpisodeListActivity activity = Robolectric.buildActivity(EpisodeListActivity.class,
                    WearCastsUtils.createIntentWithExtras(context, EpisodeListActivity.class, extras)).setup().get();
            // Three episodes plus the extra row make 4, and no "_getsubscriptionepisodes" request
            // went out, so the episodes came from the feed.
            runUntil(() -> shown(activity) == 4);
            assertTrue(sent.stream().noneMatch(m -> m.containsKey("_getsubscriptionepisodes")));

            SearchView search = (SearchView) menuItem(activity, R.id.menu_search).getActionView();
            search.setQuery("rose", true);
            // "Roses" and "Rose hips" match: 2 episodes plus the extra row give 3.
            runUntil(() -> shown(activity) == 3);
            search = (SearchView) menuItem(activity, R.id.menu_search).getActionView();
            search.setQuery("lilies", true);
            // With no match the list is hidden and the placeholder icon shown.
            runUntil(() -> activity.findViewById(R.id.recycler_list_recycler_view).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.second_icon).getVisibility());

            // rename: the new title is stored and shown
            activity.onOptionsItemSelected(menuItem(activity, R.id.menu_edit_title));
            android.app.Dialog rename = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) rename.findViewById(R.id.podcastTitle)).setText("  Garden Half-Hour ");
            rename.findViewById(R.id.dialogSubmit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Garden Half-Hour", titleOf(context, server.url("garden.xml")));
            assertFalse(rename.isShowing());

            // remove: the podcast leaves the phone's list and the screen closes
            activity.onOptionsItemSelected(menuItem(activity, R.id.menu_unsubscribe_delete_options));
            confirm();
            // Advancing the looper one second lets the removal finish and the screen close.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertNull(titleOf(context, server.url("garden.xml")));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void watchHeldPodcastWithoutEpisodesIsUnsubscribed() throws Exception {
        EpisodeListActivity activity = openFromPodcastsPage(List.of()).setup().get();
        request("_getsubscriptionepisodes");
        // An answer with no episodes at all.
        answer(1, 0, false);
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_list_recycler_view).getVisibility());
        android.widget.TextView none = activity.findViewById(R.id.second_label);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(activity.getString(R.string.episodes_none), none.getText().toString());
        // With no episodes the search item is left out of the menu.
        assertNull(menuItem(activity, R.id.menu_search));

        activity.onOptionsItemSelected(menuItem(activity, R.id.menu_unsubscribe));
        runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        confirm();
        // The unsubscribe request goes out with the "_getsubscriptions" flag and unsubscribe set
        // for podcast 3.
        DataMap unsubscribe = request("_getsubscriptions");
        assertTrue(unsubscribe.getBoolean("unsubscribe"));
        assertEquals(3, unsubscribe.getInt("podcastid"));
        // The activity stays open right after the request and is finishing only once 4 seconds of
        // looper time have passed.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
    }
}
