/*
 * Runs the watch's listen-rewards, podcast directory, directory search and episode search screens
 * under Robolectric against a local HTTP server. The server serves two RSS feeds, a directory JSON
 * with two categories, a rewards configuration and a token. setUp empties the podcast table and
 * preferences, installs a WorkManager with a synchronous executor, and registers a listener
 * recording every item on a "/watch_" path, that is, what the watch sends to the phone. Tests
 * trigger clicks and drawer menu items, drain the main looper or poll with waitFor, and check
 * views, dialogs, toasts, preferences, subscribed podcasts and recorded items. tearDown removes
 * the listener and closes the server before the next test opens it on the same port again.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.wear.widget.drawer.WearableActionDrawerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import data.PodcastQueries;
import database.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import q8.Episode;
import stubs.LocalServer;

/** The watch's listen-rewards screen and its podcast directory (browse, search, subscribe), on the local servers. */
@RunWith(RobolectricTestRunner.class)
public class WatchDirectoryRewardsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A fresh temp folder per test holds the served files; one test deletes directory.json in it
     * and writes it back.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Opened in setUp on the fixed app port and closed in tearDown, because the served JSON and
     * feeds refer to each other by fixed localhost:8765 URLs.
     */
    private LocalServer server;
    /**
     * A copy-on-write list, so an add from the listener cannot break a test that is streaming over
     * the list at the same time.
     */
    private final List<DataMap> toPhone = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that tearDown removes the same instance; otherwise each test would leave
     * a listener behind on the shared data client.
     */
    private final DataClient.OnDataChangedListener phone = events -> events.forEach(e -> {
        if (e.getDataItem().getUri().getPath().startsWith("/watch_")) toPhone.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
    });

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getInstance(context).getDatabase().delete("tbl_podcasts", null, null);   // the open database outlives each test
        PrefsHelper.getPrefs(context).edit().clear().commit();
        // The synchronous executor makes enqueued work run on the calling thread, so the payout
        // run has finished by the time the confirming click returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        File served = folder.newFolder("served");
        feed(served, "garden.xml", "Garden Hour", "Roses and compost");
        feed(served, "birds.xml", "Bird Notes", "Owls at night");
        // Two categories, Nature with two podcasts and News with one, give the pager two pages and
        // the first page two rows; the brief.xml feed named in News is not written here.
        Files.writeString(new File(served, "directory.json").toPath(), "[{\"name\": \"Nature\", \"podcasts\": ["
                + "{\"title\": \"Garden Hour\", \"url\": \"http://localhost:8765/garden.xml\", \"description\": \"Roses\"},"
                + "{\"title\": \"Bird Notes\", \"url\": \"http://localhost:8765/birds.xml\"}]},"
                + "{\"name\": \"News\", \"podcasts\": [{\"title\": \"Morning Brief\", \"url\": \"http://localhost:8765/brief.xml\"}]}]");
        new File(served, "listen_rewards").mkdirs();   // the rewards configuration and the token; payouts are refused
        Files.writeString(new File(served, "listen_rewards/3VLpu5F").toPath(), "{\"limit_minutes\": 10000, \"clientid\": \"c\", \"secret\": \"s\","
                + " \"paypal_token_url\": \"http://localhost:8765/token.json\", \"paypal_payout_url\": \"http://localhost:8765/v1/payments/payouts\","
                + " \"paypal_payout_subject\": \"Paid\", \"paypal_payout_body\": \"You got %s\", \"price\": \"0.01\", \"disable\": false,"
                + " \"minimum_payout\": \"1\", \"payout_days\": \"14\"}");
        Files.writeString(new File(served, "token.json").toPath(), "{\"access_token\": \"t0k3n\"}");
        server = new LocalServer(served.toPath(), LocalServer.APP_PORT);
        Wearable.getDataClient(context).addListener(phone);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));   // the payout sound
    }

    @After
    public void tearDown() {
        Wearable.getDataClient(context).removeListener(phone);
        server.close();
    }

    /**
     * Writes a one-episode RSS feed whose site and enclosure links point at the local server; the
     * description is the only part the search tests vary.
     */
    private static void feed(File dir, String name, String title, String description) throws Exception {
        Files.writeString(new File(dir, name).toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://localhost:8765/</link><description>" + description + "</description><item><title>One</title>"
                + "<enclosure url=\"http://localhost:8765/one.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>");
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds, draining the main looper before
     * each sleep. It drains once more at the end so that results posted during the last sleep run
     * before the final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Calls the activity's menu-item listener directly with the drawer menu's item instead of
     * opening the drawer, so the cast fails for an activity that does not implement the listener.
     * The looper is drained so that dialogs or started activities exist before the caller checks
     * them.
     */
    private static void clickMenu(Activity activity, int drawerId, int itemId) {
        WearableActionDrawerView drawer = activity.findViewById(drawerId);
        ((MenuItem.OnMenuItemClickListener) activity).onMenuItemClick(drawer.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a text view from the most recently shown dialog; the view id selects which dialog
     * layout's title is read.
     */
    private static String dialogText(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    private List<String> podcastTitles() {
        return PodcastQueries.getPodcasts(context).stream().map(Episode::getTitle).toList();
    }

    /**
     * Sets up an account that may ask for a payout: an email, a price of 0.01 per minute, a
     * minimum of 1, a 14-day period and premium plus. Only the monthly seconds vary between tests.
     */
    private void rewardsPrefs(int monthlySeconds) {
        PrefsHelper.putValue(context, "listen_rewards_email_address", "me@example.org");
        PrefsHelper.putValue(context, "listen_time_current_price", 0.01f);
        PrefsHelper.putValue(context, "listen_time_monthly_seconds", monthlySeconds);   // an int, as the rewards run stores it
        PrefsHelper.putValue(context, "listen_time_minimum_payout", 1f);
        PrefsHelper.putValue(context, "listen_time_payout_days", 14);
        PrefsHelper.putValue(context, "premium_plus", true);
    }

    @Test
    public void rewardsShowStatsAndDialogsAndThePayoutIsRefused() throws Exception {
        rewardsPrefs(9000);   // 150 minutes at 0.01 a minute: 1.50 earned
        ListenRewardsActivity activity = Robolectric.buildActivity(ListenRewardsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String stats = ((TextView) activity.findViewById(R.id.listen_rewards_stats)).getText().toString();
        // The stats text is expected to hold the earnings, the time as hours and minutes, and the
        // payout period, all derived from the preferences above.
        assertTrue(stats, stats.contains("1.50 earned") && stats.contains("2:30 h") && stats.contains("every 14 days"));
        Menu menu = ((WearableActionDrawerView) activity.findViewById(R.id.listen_rewards_drawer)).getMenu();
        // With an email set, the drawer has three items and the payout request comes first.
        assertEquals(3, menu.size());
        assertEquals(R.id.menu_listen_rewards_request_payout, menu.getItem(0).getItemId());

        // The monthly figure the dialogs show is the price per minute times 60 minutes times the
        // days in the current month, rounded; for a 30-day month, 0.01 * 60 * 30 = 18.
        int monthly = (int) Math.round(0.01 * 60 * java.time.LocalDate.now().lengthOfMonth());
        clickMenu(activity, R.id.listen_rewards_drawer, R.id.menu_listen_rewards_pay_rate);
        assertTrue(dialogText(R.id.alert_dialog_ok_title).contains(String.valueOf(monthly)));
        clickMenu(activity, R.id.listen_rewards_drawer, R.id.menu_listen_rewards_instructions);
        String instructions = dialogText(R.id.alert_dialog_ok_title);
        assertTrue(instructions, instructions.contains("14") && instructions.contains(String.valueOf(monthly)));

        // Requesting a payout opens a confirmation dialog; its yes button closes the dialog and
        // enqueues the unique work "listen_rewards_payout".
        clickMenu(activity, R.id.listen_rewards_drawer, R.id.menu_listen_rewards_request_payout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.alert_dialog_yes).performClick();   // the rewards run asks the payout service, which refuses
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // The run is reported as succeeded even though the payout is refused. The refusal is kept
        // as "payout_error" both in preferences and in an item sent to the phone.
        List<WorkInfo> runs = WorkManager.getInstance(context).getWorkInfosForUniqueWork("listen_rewards_payout").get();
        assertEquals(WorkInfo.State.SUCCEEDED, runs.get(0).getState());
        assertEquals("payout_error", PrefsHelper.getStringWithDefault(context, "listen_rewards_payout_status", ""));
        assertTrue(toPhone.stream().anyMatch(m -> "payout_error".equals(m.getString("payout_status"))));
        assertEquals(9000, q8.Prefs.getInt(context, "listen_time_monthly_seconds"));   // nothing paid, so nothing reset
    }

    @Test
    public void rewardsWithoutEmailOrUnderTheMinimum() throws Exception {
        // no email address: no payout item, the hint opens the phone
        ActivityController<ListenRewardsActivity> controller = Robolectric.buildActivity(ListenRewardsActivity.class).setup();
        ListenRewardsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView stats = activity.findViewById(R.id.listen_rewards_stats);
        // Without the email preference, the stats view shows a hint instead of figures, and the
        // drawer has two items, none of them the payout request.
        assertEquals(activity.getString(R.string.text_listen_rewards_no_email_notification2), stats.getText().toString());
        Menu menu = ((WearableActionDrawerView) activity.findViewById(R.id.listen_rewards_drawer)).getMenu();
        assertEquals(2, menu.size());
        assertNull(menu.findItem(R.id.menu_listen_rewards_request_payout));
        // Tapping the hint sends the phone an item with both _open_activity and listen_rewards
        // set.
        stats.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toPhone.stream().anyMatch(m -> m.getBoolean("_open_activity") && m.getBoolean("listen_rewards")));
        // The first screen is taken through to destroy before the preferences change, so the
        // second screen starts with the new values.
        controller.pause().stop().destroy();

        // under 1 earned: a toast with the minimum, no confirmation and no rewards run
        rewardsPrefs(5000);   // 0.83 earned
        activity = Robolectric.buildActivity(ListenRewardsActivity.class).setup().get();
        // The latest dialog is kept before the click so the test can show, by identity, that no
        // confirmation dialog was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        clickMenu(activity, R.id.listen_rewards_drawer, R.id.menu_listen_rewards_request_payout);
        // The toast carries the minimum, shown as "1" for the stored 1f.
        assertEquals(activity.getString(R.string.alert_listen_rewards_request_under_min, "1"), ShadowToast.getTextOfLatestToast());
        assertTrue(before == ShadowDialog.getLatestDialog());
        // No unique work under that name exists, so the rewards run was never enqueued.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("listen_rewards_payout").get().isEmpty());
    }

    @Test
    public void directoryBrowsesCategoriesAndSubscribes() throws Exception {
        // visible() attaches the window so the pager and lists lay out and create view holders.
        WearDirectoryActivity activity = Robolectric.buildActivity(WearDirectoryActivity.class).setup().visible().get();
        assertEquals(context.getString(R.string.alert_directory_swipe), ShadowToast.getTextOfLatestToast());   // shown once
        // This stored flag is what keeps the swipe toast from showing on later visits.
        assertTrue(PrefsHelper.getBoolean2(context, "directory_swipe_alert_shown"));
        ViewPager2 pager = activity.findViewById(R.id.wear_directory_pager);
        // Categories load in the background; the pager turns visible and the progress bar goes
        // away once they arrive.
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.wear_directory_progress_bar).getVisibility());
        // The first fragment's view is the Nature list; its second row, Bird Notes, is clicked to
        // subscribe.
        RecyclerView page = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        waitFor(() -> page.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, page.getAdapter().getItemCount());
        page.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_view).performClick();
        // The subscription is in the database right after the click, so the check needs no wait.
        assertEquals(List.of("Bird Notes"), podcastTitles());

        // the drawer's search item opens the directory search
        clickMenu(activity, R.id.drawer_nav_directory, R.id.menu_drawer_directory_search);
        assertEquals(SearchDirectoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directoryWithoutCategoriesClosesAndOfflineAsksForWifi() throws Exception {
        // the directory cannot be read: the screen closes
        File directory = new File(folder.getRoot(), "served/directory.json");
        // The directory's content is kept and written back after the first screen, because the
        // offline part below needs the categories.
        String categories = Files.readString(directory.toPath());
        directory.delete();
        WearDirectoryActivity failed = Robolectric.buildActivity(WearDirectoryActivity.class).setup().visible().get();
        // With the directory missing, the screen finishes and the pager stays gone.
        waitFor(failed::isFinishing);
        assertEquals(View.GONE, failed.findViewById(R.id.wear_directory_pager).getVisibility());
        Files.writeString(directory.toPath(), categories);

        // offline: the Wi-Fi prompt; "no" closes, "yes" opens the Wi-Fi settings and their OK loads the categories
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the screen treat the watch as offline and show the
        // yes/no Wi-Fi prompt on start.
        shadowOf(cm).setActiveNetworkInfo(null);
        WearDirectoryActivity declined = Robolectric.buildActivity(WearDirectoryActivity.class).setup().visible().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_no).performClick();
        assertTrue(declined.isFinishing());
        WearDirectoryActivity activity = Robolectric.buildActivity(WearDirectoryActivity.class).setup().visible().get();
        assertEquals(context.getString(R.string.alert_episode_network_notfound), dialogText(R.id.alert_dialog_yesno_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yes).performClick();
        // Yes starts the watch's add-network settings for a result; an OK result then loads the
        // categories even though the network is still cleared.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS", settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ViewPager2 pager = activity.findViewById(R.id.wear_directory_pager);
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
        assertEquals(2, pager.getAdapter().getItemCount());
    }

    @Test
    public void directorySearchFindsAndSubscribes() throws Exception {
        SearchDirectoryActivity activity = Robolectric.buildActivity(SearchDirectoryActivity.class).setup().visible().get();
        ((EditText) activity.findViewById(R.id.activity_search_query)).setText("owls");
        activity.findViewById(R.id.activity_search_button).performClick();
        RecyclerView results = activity.findViewById(R.id.activity_search_results);
        // Both visibility and a bound first row are needed before the row can be clicked.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, results.getAdapter().getItemCount());   // the header row is not shown
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_view).performClick();
        assertEquals(List.of("Bird Notes"), podcastTitles());
    }

    @Test
    public void directorySearchEnginesEmptyQueryAndNoResults() throws Exception {
        // the assistant's query runs on start, with the engine chosen earlier (iTunes here)
        PrefsHelper.putValue(context, "podcast_search_engine", context.getString(R.string.podcast_search_engine_id_itunes));
        // The "search_podcasts" action with a "query" extra starts the search as the screen opens;
        // "roses" matches one podcast.
        Intent intent = new Intent(context, SearchDirectoryActivity.class).setAction("search_podcasts").putExtra("query", "roses");
        SearchDirectoryActivity activity = Robolectric.buildActivity(SearchDirectoryActivity.class, intent).setup().visible().get();
        RecyclerView results = activity.findViewById(R.id.activity_search_results);
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(1, results.getAdapter().getItemCount());

        // the form: an empty query is refused, a query without matches says so; the radio buttons store the engine
        clickMenu(activity, R.id.drawer_nav_search, R.id.menu_drawer_directory_search);
        assertTrue(((RadioButton) activity.findViewById(R.id.activity_search_engine_itunes)).isChecked());
        ((RadioButton) activity.findViewById(R.id.activity_search_podcastindex)).performClick();
        assertEquals(context.getString(R.string.podcast_search_engine_id_podcastindex), PrefsHelper.getStringWithDefault(context, "podcast_search_engine", ""));
        // With the query field still empty, the click is refused and the search button stays
        // visible.
        activity.findViewById(R.id.activity_search_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_search_button).getVisibility());
        ((EditText) activity.findViewById(R.id.activity_search_query)).setText("volcanoes");
        // "volcanoes" matches neither feed, so the status text turns visible with the no-results
        // message.
        activity.findViewById(R.id.activity_search_button).performClick();
        TextView status = activity.findViewById(R.id.activity_search_text);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.text_no_search_results), status.getText().toString());
    }

    @Test
    public void episodeSearchReturnsTheTypedQuery() {
        // The query extra has surrounding spaces, which the result is expected to drop.
        Intent intent = new Intent(context, SearchEpisodesActivity.class).putExtra("query", "  owls at night ");
        ActivityController<SearchEpisodesActivity> controller = Robolectric.buildActivity(SearchEpisodesActivity.class, intent).setup();
        SearchEpisodesActivity activity = controller.get();
        EditText query = activity.findViewById(R.id.activity_search_query);
        assertEquals(View.VISIBLE, query.getVisibility());   // the form the shared layout starts gone
        assertEquals(View.GONE, activity.findViewById(R.id.activity_search_button).getVisibility());
        // The IME search action on the field finishes the screen with RESULT_OK and the trimmed
        // query as the result intent's data URI.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("owls at night", shadowOf(activity).getResultIntent().getData().toString());

        // an empty query keeps the screen open
        SearchEpisodesActivity empty = Robolectric.buildActivity(SearchEpisodesActivity.class).setup().get();
        ((EditText) empty.findViewById(R.id.activity_search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Started without a query extra, the field is empty, and the search action leaves the
        // screen open.
        assertFalse(empty.isFinishing());
    }
}
