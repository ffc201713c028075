/*
 * Runs phone screens and watch-side storage, workers and notifications together in one Robolectric
 * process and checks that an action on one side shows up on the other. Each test seeds state
 * first, either by writing RSS files that LocalServer serves or by inserting rows straight into
 * the watch's database. It then drives the phone UI through activity controllers and polls with
 * runUntil until the effect appears. Data items the watch publishes under "/watch_" paths are
 * gathered in toPhone, so assertions can read what crossed over. setUp resets the database
 * singleton, both preference stores and WorkManager before every test.
 */
package com.eldetor.wearcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.Activities.ListsActivity;
import com.eldetor.wearcasts.Activities.UserAddActivity;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.navigation.NavigationView;

import data.EpisodeDao;
import data.PodcastQueries;
import database.DatabaseHelper;
import o8.WorkCanceller;
import q8.Episode;
import q8.Prefs;
import stubs.LocalServer;
import stubs.MediaSessionRouter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Phone and watch together in one run: the phone's screens and SyncService on one side, the watch's ImportService and
 * SyncWorker on the other, joined only by the data-layer stand-in (both sides enabled).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class, MediaSessionRouter.ControllerShadow.class})
public class PhoneAndWatchTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the watch sent the phone ("/watch_N"). */
    private final List<DataMap> toPhone = new ArrayList<>();
    // Temporary directory that the server serves; feed() writes RSS files here and tests drop
    // media files (such as Seeds.mp3) here.
    private Path dir;
    // Its url() builds every URL that goes into feeds and watch rows, so a media URL stored on the
    // watch matches what the server answers for.
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Nulls the cached DatabaseHelper singleton so the next getInstance call builds a new
        // helper instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Two separate stores are cleared, PrefsHelper's and Prefs', because the assertions read
        // keys from both (refresh_vp, sort orders) and expect defaults at the start.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        Prefs.getPreferences(context).edit().clear().commit();
        // The notification tests need this permission granted before the app posts anything.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With SynchronousExecutor, a worker runs on the calling thread as soon as the test driver
        // releases it, so no extra waiting is needed after setAllConstraintsMet and
        // setInitialDelayMet.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Keeps only items whose path begins with "/watch_", appending each one's DataMap in
        // arrival order; toPhone(key) relies on that order to pick the newest.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/watch_")) toPhone.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        // The service's binder is registered for bindService so that activities binding to
        // MediaPlayerService get this running instance.
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        dir = Files.createTempDirectory("feeds");
        server = new LocalServer(dir, 0); // every URL is in data the test makes
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closes the server, waits briefly for background threads, then runs whatever they left
        // queued on the main looper before the next test starts.
        server.close();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Builds an RSS 2.0 channel with one item per episode, all with the same pubDate, writes it to
    // dir/name and returns its served URL. Each enclosure URL comes from the episode title with
    // spaces turned into underscores, so "Frost care" becomes server.url("Frost_care.mp3"), the
    // same mapping watchHolds uses for mediaurl. With no episodes the channel has no items, and
    // only rows inserted directly exist.
    private String feed(String name, String title, String... episodes) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes)
            items.append("<item><title>").append(episode).append("</title><pubDate>Mon, 16 Jun 2025 08:00:00 GMT</pubDate><enclosure url=\"")
                    .append(server.url(episode.replace(' ', '_') + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>" + server.url("site") + "</link><description>About " + title + "</description>" + items + "</channel></rss>");
        return server.url(name);
    }

    /** A podcast and its episodes already on the watch (rows of the watch's database); gives the podcast's id. */
    private int watchHolds(String title, String rss, String... episodes) {
        Episode podcast = new Episode();
        com.eldetor.wearcastslibrary.Feed feed = new com.eldetor.wearcastslibrary.Feed();
        feed.setTitle(title);
        feed.setRssUrl(rss);
        podcast.setChannel(feed);
        // Stores the podcast row, whose channel carries only title and RSS URL, then reads its
        // generated id back for the episode rows.
        PodcastQueries.insertPodcasts(context, List.of(podcast));
        int id = PodcastQueries.getPodcasts(context).get(0).getPodcastId();
        for (String episode : episodes) {
            ContentValues values = new ContentValues();
            // pid ties the episode to the podcast, and mediaurl follows feed()'s naming, so
            // EpisodeDao.getByMediaUrl and served files line up with these rows.
            values.put("pid", id);
            values.put("title", episode);
            values.put("mediaurl", server.url(episode.replace(' ', '_') + ".mp3"));
            // Inserted through DatabaseHelper directly, without parsing the feed, so the watch
            // holds exactly these episodes whatever the feed lists.
            DatabaseHelper.getInstance(context).insert(values);
        }
        return id;
    }

    // Scans every collected map and keeps the last one that has the key, so the newest message of
    // that kind wins; returns null until one arrives, which is what runUntil conditions wait on.
    private DataMap toPhone(String key) {
        DataMap found = null;
        for (DataMap map : toPhone) if (map.containsKey(key)) found = map;
        return found;
    }

    // Polls up to 600 times, sleeping 10 ms and then idling the main looper each round, so it
    // waits roughly six seconds plus idle time. Idling lets main-thread callbacks posted by
    // background work run. The final assert checks once more, so a condition that turns true on
    // the last round still passes.
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static RecyclerView podcastsPage(ListsActivity activity) {
        return activity.findViewById(R.id.list);
    }

    /** What a podcast's tile on the page (a grid, by default) says of itself. */
    private static String tile(RecyclerView list, int position) {
        // The holder must already be laid out: findViewHolderForAdapterPosition returns null for
        // unbound positions, so callers idle the looper first. String.valueOf turns a missing
        // description into "null".
        return String.valueOf(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.artwork).getContentDescription());
    }

    // Full subscribe path: the lists page opens, the watch answers the subscriptions request, the
    // add screen takes the feed URL, the watch stores the podcast and both episodes, and the page
    // then shows one tile.
    @Test
    public void phoneAddsAPodcastByUrlTheWatchSubscribesThePodcastsPageListsIt() throws Exception {
        String url = feed("garden.xml", "Garden Hour", "Frost care", "Seeds");
        ActivityController<ListsActivity> lists = Robolectric.buildActivity(ListsActivity.class).setup();
        runUntil(() -> toPhone("_sendsubscriptions") != null);         // the watch answers: nothing yet

        // the drawer's "add a podcast" opens the add screen; the feed's link is typed there
        ((NavigationView) lists.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_add_podcast, 0);
        // The drawer action only records the started intent, so the add screen is built from it by
        // hand.
        Intent add = shadowOf(lists.get()).getNextStartedActivity();
        // Stopping the lists page here and restarting it at the end makes it ask again, picking up
        // the new subscription.
        lists.pause().stop();
        UserAddActivity screen = Robolectric.buildActivity(UserAddActivity.class, add).setup().get();
        // The import button is enabled only once the screen is ready, so clicking earlier could do
        // nothing.
        runUntil(() -> screen.findViewById(R.id.btn_import_podcast).isEnabled());
        ((EditText) screen.findViewById(R.id.tv_import_podcast_link)).setText(url.replace("localhost", "127.0.0.1"));
        screen.findViewById(R.id.btn_import_podcast).performClick();

        // the watch subscribes and reads the feed's episodes
        runUntil(() -> PodcastQueries.getPodcasts(context).size() == 1);
        Episode podcast = PodcastQueries.getPodcasts(context).get(0);
        assertEquals("Garden Hour", podcast.getChannel().getTitle());
        // Both feed items ("Frost care", "Seeds") must be stored before the test goes back to the
        // page.
        runUntil(() -> EpisodeDao.getPodcastEpisodes(context, podcast.getPodcastId()).size() == 2);

        // back on the podcasts page, the watch's list shows it
        screen.finish();
        lists.start().resume();
        runUntil(() -> podcastsPage(lists.get()).getAdapter() != null && podcastsPage(lists.get()).getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The tile's description is select_item formatted with the podcast title.
        assertEquals(context.getString(R.string.select_item, "Garden Hour"), tile(podcastsPage(lists.get()), 0));
    }

    // The episode list shows three adapter items for two episodes, and the title search starts at
    // position 1, so position 0 is not an episode row.
    @Test
    public void phoneSendsAnEpisodeToTheWatchWhichDownloadsIt() throws Exception {
        // The feed has no items, so the only episodes are the two rows inserted here.
        watchHolds("Garden Hour", feed("garden.xml", "Garden Hour"), "Frost care", "Seeds");
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        runUntil(() -> podcastsPage(lists).getAdapter() != null && podcastsPage(lists).getAdapter().getItemCount() == 1);

        // a tap on the podcast opens its episodes, which the watch sends
        shadowOf(Looper.getMainLooper()).idle();
        podcastsPage(lists).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap only records the intent; the test checks its target and then builds that
        // activity itself.
        Intent open = shadowOf(lists).getNextStartedActivity();
        assertEquals(EpisodeListActivity.class.getName(), open.getComponent().getClassName());
        EpisodeListActivity episodes = Robolectric.buildActivity(EpisodeListActivity.class, open).setup().get();
        RecyclerView list = episodes.findViewById(R.id.recycler_list_recycler_view);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        // the row's download button, then the first-download explanation's OK
        shadowOf(Looper.getMainLooper()).idle();
        // Resolved by media URL because the id is generated on insert.
        int seeds = EpisodeDao.getByMediaUrl(context, server.url("Seeds.mp3")).getEpisodeId();
        // The order of the two episode rows is not fixed here, so the row is found by title, with
        // 1 as the default.
        int row = 1;
        for (int i = 1; i < 3; i++)
            if (((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title)).getText().toString().equals("Seeds")) row = i;
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.artwork_thumbnail).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the watch waits for a network, then queues the episode on its download manager
        runUntil(() -> !shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Iterates over a copy because a callback may unregister itself inside onAvailable while
        // the shadow's list is being walked.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(cm.getActiveNetwork());
        // STATUS_PENDING in the row means the episode was handed to DownloadManager.
        runUntil(() -> EpisodeDao.getColumnInt(context, seeds, "download_status") == DownloadManager.STATUS_PENDING);
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // download_id is stored as an int column and widened to long for the shadow lookup.
        long id = EpisodeDao.getColumnInt(context, seeds, "download_id");
        assertEquals(server.url("Seeds.mp3"), shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
        // Exactly one request: the network callback must not queue the episode twice.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    // The feed lists three episodes but the watch already holds "Stored", so the sync finds two
    // new ones, and that count drives "2 new episodes" below.
    @Test
    public void watchFindsNewEpisodesAndThePhoneShowsItsNotification() throws Exception {
        watchHolds("Garden Hour", feed("garden.xml", "Garden Hour", "Frost care", "Seeds", "Stored"), "Stored");

        // the watch's periodic sync, as its update settings schedule it, run by WorkManager's test driver
        WorkCanceller.schedulePodcastSync(context);
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync_podcasts").get().get(0);
        // Releasing both the constraints and the initial delay lets the worker run at once on the
        // synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        // The watch publishes a map containing "_new_episodes_notification" once the sync has
        // stored the new episodes.
        runUntil(() -> toPhone("_new_episodes_notification") != null);

        // the phone's SyncService posts it: the count, the titles, the mark-read action
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(context.getResources().getInteger(R.integer.new_episodes_notification_id));
        assertNotNull(posted);
        assertEquals("2 new episodes", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(2, posted.number);
        List<String> lines = new ArrayList<>();
        for (CharSequence line : posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) lines.add(line.toString());
        // The lines list Seeds before Frost care, the reverse of the feed's order; both items
        // carry the same pubDate.
        assertEquals(List.of("Seeds", "Frost care"), lines);
        assertEquals(context.getString(R.string.mark_read), String.valueOf(posted.actions[0].title));
        // Posting the notification also sets refresh_vp in the PrefsHelper store.
        assertTrue(PrefsHelper.getBoolean2(context, "refresh_vp"));

        // mark read: the notification goes and the watch's episodes are read
        posted.actions[0].actionIntent.send();
        // Sending the mark-read action must clear the watch's new-episode list and cancel the
        // notification with the same id.
        runUntil(() -> EpisodeDao.getNewEpisodes(context).isEmpty());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(context.getResources().getInteger(R.integer.new_episodes_notification_id)));
    }

    /** Picks the entry of this value in the sort menu of the page shown. */
    private static void sortBy(ListsActivity lists, int value) {
        // Rebuilding the menu and idling makes the sort submenu belong to the page now shown, not
        // to the one shown when the menu was first made.
        lists.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu sorts = shadowOf(lists).getOptionsMenu().findItem(R.id.menu_sort).getSubMenu();
        // Entries are matched by their order value, not by position, and each entry with that
        // order is selected through onMenuItemSelected.
        for (int i = 0; i < sorts.size(); i++) if (sorts.getItem(i).getOrder() == value) lists.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, sorts.getItem(i));
    }

    // The default order puts "Apple Grower" first; sort value 2 must reverse titles both in the
    // watch's stored listing and on the phone page.
    @Test
    public void phoneSortsThePodcastsZToAAndTheWatchAndThePhoneListThemSo() throws Exception {
        for (String title : List.of("Zebra Facts", "Brook Notes", "Apple Grower"))
            watchHolds(title, feed(title.replace(' ', '_') + ".xml", title));
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        runUntil(() -> podcastsPage(lists).getAdapter() != null && podcastsPage(lists).getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.select_item, "Apple Grower"), tile(podcastsPage(lists), 0));

        sortBy(lists, 2);   // Title (Z to A)
        runUntil(() -> Prefs.getInt(context, "pref_display_podcasts_sort_order", 0) == 2);
        List<String> watch = new ArrayList<>();
        // getListedPodcasts reads the watch's order after the preference changed, which must be Z
        // to A before the page is checked.
        for (Episode podcast : PodcastQueries.getListedPodcasts(context)) watch.add(podcast.getTitle());
        assertEquals(List.of("Zebra Facts", "Brook Notes", "Apple Grower"), watch);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // the page reloads
        runUntil(() -> context.getString(R.string.select_item, "Zebra Facts").equals(tile(podcastsPage(lists), 0)));
        assertEquals(context.getString(R.string.select_item, "Apple Grower"), tile(podcastsPage(lists), 2));
    }

    @Test
    public void phoneSortsAPlaylistOldestFirstAndTheWatchAndThePhoneListItSo() throws Exception {
        // Episode titles encode their dates, and the loop below turns each into a pubDate.
        int brook = watchHolds("Brook Notes", feed("brook.xml", "Brook Notes"), "Feb 3", "Jan 27", "Jan 20");
        for (Episode episode : EpisodeDao.getPodcastEpisodes(context, brook)) {
            ContentValues values = new ContentValues();
            // "Feb 3" becomes "2026-02-03"; any other title uses the characters after index 4, so
            // "Jan 27" becomes "2026-01-27" and "Jan 20" becomes "2026-01-20".
            values.put("pubDate", "2026-" + (episode.getTitle().startsWith("Feb") ? "02-03" : "01-" + episode.getTitle().substring(4)) + " 08:00:00");
            EpisodeDao.update(context, episode, values);
        }
        // add returns the new playlist's id, which is then filled with the brook episodes.
        int morning = data.PlaylistStore.add(context, "Morning");
        data.PlaylistStore.addEpisodes(context, morning, EpisodeDao.getPodcastEpisodes(context, brook));   // Feb 3 first
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        // Eight tabs means the tab for the new playlist exists, one more than the seven the tabs
        // test sees without it.
        runUntil(() -> ((com.google.android.material.tabs.TabLayout) lists.findViewById(R.id.primary_tabs)).getTabCount() == 8);
        ((androidx.viewpager2.widget.ViewPager2) lists.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Waits until the view with this id exists on page 1 and its adapter holds all three
        // playlist episodes.
        runUntil(() -> lists.findViewById(2131362404) != null && ((RecyclerView) lists.findViewById(2131362404)).getAdapter() != null
                && ((RecyclerView) lists.findViewById(2131362404)).getAdapter().getItemCount() == 3);
        RecyclerView page = lists.findViewById(2131362404);

        sortBy(lists, 2);   // Oldest first
        // Oldest first is stored as 2 under pref_playlist_custom_sort_order, and the watch's store
        // must already return Jan 20 first.
        runUntil(() -> Prefs.getInt(context, "pref_playlist_custom_sort_order", 0) == 2);
        assertEquals("Jan 20", data.PlaylistStore.getEpisodes(context, morning, false).get(0).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the page asks again
        // Idles on every poll so rows rebind after the reload; passes once the first row shows
        // "Jan 20".
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder first = page.findViewHolderForAdapterPosition(0);
            return first != null && "Jan 20".contentEquals(((TextView) first.itemView.findViewById(R.id.episode_title)).getText());
        });
    }

    /** The rows the phone's tab of this list shows. */
    private static List<String> tabRows(ListsActivity lists, int playlistId) {
        // Returns the titles of bound rows only; positions without a holder are skipped, and a
        // missing tab or view gives an empty list.
        List<String> rows = new ArrayList<>();
        // FragmentStateAdapter tags each page fragment "f" plus its item id, so this lookup finds
        // a tab by its playlist id.
        androidx.fragment.app.Fragment tab = lists.getSupportFragmentManager().findFragmentByTag("f" + playlistId);
        RecyclerView list = tab == null || tab.getView() == null ? null : tab.getView().findViewById(2131362404);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) rows.add(((TextView) row.itemView.findViewById(R.id.episode_title)).getText().toString());
        }
        return rows;
    }

    private static List<String> tabNames(ListsActivity lists) {
        com.google.android.material.tabs.TabLayout tabs = lists.findViewById(R.id.primary_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        return names;
    }

    // Seven tabs in a fixed order, with Local files at index 3 and In progress at index 4; the
    // test uses these indexes below.
    @Test
    public void phoneTabsShowTheWatchsOwnListsSortItsLocalFilesAndHideOneOnBothSides() throws Exception {
        java.io.File local = new java.io.File(utils.PrefKeys.getLocalDirectory(context));
        local.mkdirs();
        // Two 64-byte files are enough for the watch to list them by name; alphabetical order
        // gives alpha before zulu.
        for (String name : List.of("alpha.mp3", "zulu.mp3")) Files.write(new java.io.File(local, name).toPath(), new byte[64]);
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
        runUntil(() -> tabNames(lists).size() == 7);
        assertEquals(List.of("Podcasts", "New episodes", "Latest episodes", "Local files", "In progress", "Downloads", "Radio"), tabNames(lists));

        // the local-files tab lists the watch's files, and its sort menu orders them on the watch
        int localId = context.getResources().getInteger(R.integer.playlist_local);
        ((androidx.viewpager2.widget.ViewPager2) lists.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        runUntil(() -> tabRows(lists, localId).equals(List.of("alpha.mp3", "zulu.mp3")));
        // Value 2 is Z to A on this tab too, so the rows flip to zulu, alpha after the tab asks
        // again.
        sortBy(lists, 2);   // Title Z to A
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the tab asks again
        runUntil(() -> tabRows(lists, localId).equals(List.of("zulu.mp3", "alpha.mp3")));

        // "Hide playlist" on In progress: the watch's pages leave it out, and so do the phone's tabs when it starts again
        ((androidx.viewpager2.widget.ViewPager2) lists.findViewById(R.id.view_pager)).setCurrentItem(4, false);
        // The menu is rebuilt for the In progress page before its item is selected by id.
        lists.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        lists.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(lists).getOptionsMenu().findItem(2131362268));
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // refresh_vp in Prefs turns true once the hide has been applied.
        runUntil(() -> Prefs.getBoolean(context, "refresh_vp"));
        List<String> pages = new ArrayList<>();
        // The watch's page list now leaves out In progress; Podcasts is not among these pages
        // either way.
        for (q8.Playlist page : new g8.PlaylistDao(context).call()) pages.add(page.getName());
        assertEquals(List.of("New episodes", "Latest episodes", "Local files", "Downloads", "Radio"), pages);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The activity restarts itself after the hide, so the recorded intent is used to build the
        // new instance, which must show six tabs.
        Intent again = shadowOf(context).getNextStartedActivity();
        ListsActivity restarted = Robolectric.buildActivity(ListsActivity.class, again).setup().get();
        runUntil(() -> tabNames(restarted).size() == 6);
        assertEquals(List.of("Podcasts", "New episodes", "Latest episodes", "Local files", "Downloads", "Radio"), tabNames(restarted));
    }

    // Only Seeds.mp3 is served, so of the two downloads one succeeds and one fails, and both sides
    // must report that split.
    @Test
    public void aBatchOfDownloadsEndsAndTheWatchAndThePhoneTellWhatCameOfIt() throws Exception {
        int garden = watchHolds("Garden Hour", feed("garden.xml", "Garden Hour"), "Frost care", "Seeds");
        // With no Frost_care.mp3 in dir, that URL has nothing to serve.
        Files.write(dir.resolve("Seeds.mp3"), new byte[1024]);   // Frost care is not served
        for (Episode episode : EpisodeDao.getPodcastEpisodes(context, garden)) new tasks.StartDownloadTask(context, episode).call();
        stubs.DownloadRowsShadow.finish(context);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Two ids: the watch's own download notification and the phone's download-complete
        // notification.
        int watchId = context.getResources().getInteger(R.integer.notification_download), phoneId = context.getResources().getInteger(R.integer.download_complete_notification_id);
        Notification watch = shadowOf(notifications).getNotification(watchId);
        assertEquals("Downloads finished", String.valueOf(watch.extras.getCharSequence(Notification.EXTRA_TITLE)));
        List<String> lines = new ArrayList<>();
        for (CharSequence line : watch.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) lines.add(line.toString());
        // Successes come first and failures follow with " (failed)" appended.
        assertEquals(List.of("Seeds", "Frost care (failed)"), lines);
        // Tapping the watch's notification opens MainActivity with downloads_finished set.
        Intent tap = shadowOf(watch.contentIntent).getSavedIntent();
        assertEquals(com.eldetor.wearcasts.Activities.MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("downloads_finished", false));

        runUntil(() -> shadowOf(notifications).getNotification(phoneId) != null);
        Notification phone = shadowOf(notifications).getNotification(phoneId);
        assertEquals("Downloads finished", String.valueOf(phone.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The "_download_status" message carries the succeeded and failed titles as separate
        // lists.
        assertEquals(List.of("Seeds"), toPhone("_download_status").getStringArrayList("downloads_succeeded_titles"));
        assertEquals(List.of("Frost care"), toPhone("_download_status").getStringArrayList("downloads_failed_titles"));
        // swiping the phone's away takes the watch's too
        phone.deleteIntent.send();
        // Sending the phone notification's delete intent must cancel the watch's notification as
        // well.
        runUntil(() -> shadowOf(notifications).getNotification(watchId) == null);

        // "Notify when done" off: the next batch shows neither
        Prefs.put(context, "pref_downloads_complete_notification", false);
        // Clears the first batch's notifications and messages so leftovers cannot satisfy the
        // checks below.
        notifications.cancelAll();
        toPhone.clear();
        new tasks.StartDownloadTask(context, EpisodeDao.getPodcastEpisodes(context, garden).get(0)).call();
        stubs.DownloadRowsShadow.finish(context);
        // A fixed sleep plus idle is used because the checks are for absence, so there is nothing
        // for runUntil to wait on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // With notifications turned off, no download status is sent to the phone either.
        assertNull(toPhone("_download_status"));
    }
}
