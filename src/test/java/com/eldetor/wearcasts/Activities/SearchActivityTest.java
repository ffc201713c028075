/*
 * Plays the watch for SearchActivity: open builds it from an ACTION_SEARCH intent and waits for
 * its "_main_search" request, and fromWatch puts "/watch_" replies built by results and playlists
 * back through the data client. The listener from setUp keeps every "/phone_" map in toWatch, and
 * sent returns the newest map carrying a flag, so assertions after repeated actions see the latest
 * request. Rows are read after the RecyclerView is measured and laid out by hand, and menus and
 * dialogs are read after idling the main looper. waitFor sleeps in real time because some sends
 * complete off the main looper.
 */
package com.eldetor.wearcasts.Activities;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.graphics.Paint;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The phone's episode search: the query goes to the watch, the watch's reply is listed and acted on. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the phone put for the watch ("/phone_N" items). */
    private final List<DataMap> toWatch = new ArrayList<>();
    /**
     * Set by open and read by every helper below.
     */
    private SearchActivity activity;

    @Before
    public void setUp() {
        // ImportService is disabled here too, since replies come only from fromWatch.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        PrefsHelper.getPrefs(context).edit().clear().commit();
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) toWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
    }

    /** As the podcasts page's search view submits: ACTION_SEARCH with the query, to SearchActivity. */
    private void open(String query) {
        // The query is passed untrimmed; the first test checks the screen trims it.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class).putExtra(SearchManager.QUERY, query);
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitFor(() -> sent("_main_search") != null);
    }

    private DataMap sent(String flag) {
        // Searching from the end gives the newest match; a map without the flag reads false and is
        // skipped.
        for (int i = toWatch.size() - 1; i >= 0; i--) if (toWatch.get(i).getBoolean(flag)) return toWatch.get(i);
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // A 10 s deadline, then one more idle and an assertion, so a condition that never holds
        // fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The watch answers: a data item under a "/watch" path. */
    private void fromWatch(PutDataMapRequest reply) {
        Wearable.getDataClient(context).putDataItem(reply.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The five lists are parallel, index i belonging to ids[i]: results(11, 12) gives "Garden talk
     * 11" with ep11.mp3 and ep11.html, then the same for 12.
     */
    private static PutDataMapRequest results(int... ids) {
        PutDataMapRequest request = PutDataMapRequest.create("/watch_1");
        DataMap map = request.getDataMap();
        map.putBoolean("_sendsubscriptionepisodes", true);
        ArrayList<Integer> idList = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>(), media = new ArrayList<>(), pages = new ArrayList<>(), podcasts = new ArrayList<>();
        for (int id : ids) {
            idList.add(id);
            titles.add("Garden talk " + id);
            media.add("http://localhost:8765/ep" + id + ".mp3");
            pages.add("http://localhost:8765/ep" + id + ".html");
            podcasts.add("Garden Hour");
        }
        map.putIntegerArrayList("episodes_ids", idList);
        map.putStringArrayList("episodes_titles", titles);
        map.putStringArrayList("episodes_mediaurls", media);
        map.putStringArrayList("episodes_episode_urls", pages);
        map.putStringArrayList("podcast_titles", podcasts);
        return request;
    }

    /**
     * Ids and names pair by index: {4, 7} with "Morning", "Drive" makes "Drive" playlist 7.
     */
    private static PutDataMapRequest playlists(int[] ids, String... names) {
        PutDataMapRequest request = PutDataMapRequest.create("/watch_2");
        DataMap map = request.getDataMap();
        map.putBoolean("_sendplaylists", true);
        ArrayList<Integer> idList = new ArrayList<>();
        for (int id : ids) idList.add(id);
        map.putIntegerArrayList("playlist_ids", idList);
        map.putStringArrayList("playlist_names", new ArrayList<>(List.of(names)));
        return request;
    }

    private Menu menu() {
        // Idling first lets pending menu updates reach the toolbar before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.toolbar.getMenu();
    }

    private void menuAction(int id) {
        // Asserting the item first makes a missing action fail here, not in a silent
        // performIdentifierAction.
        assertNotNull(menu().findItem(id));
        menu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = activity.recyclerView;
        // A fixed 1080 by 1920 layout makes the list bind its rows, so holders exist for the
        // positions asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.episode_row_title)).getText().toString();
    }

    @Test
    public void queryGoesToWatchRepliesAreListedAndDownloadedSharedAddedToPlaylist() {
        open("  garden ");
        // The padded "  garden " arrives at the watch as "garden".
        assertEquals("garden", sent("_main_search").getString("query"));
        // One second later the screen asks the watch for its playlists; the watch answers them and the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> sent("_getplaylists") != null);
        fromWatch(playlists(new int[]{4, 7}, "Morning", "Drive"));
        fromWatch(results(11, 12));
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        assertEquals(View.GONE, activity.progressIndicator.getVisibility());
        assertEquals("Garden talk 11", text(row(0)));
        assertEquals("Garden talk 12", text(row(1)));

        // Download (nothing selected: all results, after the question).
        menuAction(R.id.menu_download);
        // With nothing selected, the question's positive button downloads every result.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sent("download") != null);
        assertTrue(sent("download").getBoolean("_phone_menu_action"));
        // The download goes as "_phone_menu_action" with the ids of all listed episodes.
        assertEquals(List.of(11, 12), sent("download").getIntegerArrayList("episodeids"));

        // Long press selects a row; add to playlist offers the watch's two playlists; "Drive" is chosen.
        assertTrue(row(1).itemView.findViewById(R.id.episode_row_container).performLongClick());
        menu();
        assertEquals("X 1", String.valueOf(activity.toolbar.getTitle()));
        menuAction(R.id.menu_add_to_playlist);
        ListView chooser = latestDialog().findViewById(R.id.listview);
        assertEquals(2, chooser.getAdapter().getCount());
        // Position 1 is "Drive", so playlist id 7 is sent with only the selected episode 12.
        chooser.performItemClick(null, 1, 1);
        waitFor(() -> sent("_addtoplaylist") != null);
        assertEquals(7, sent("_addtoplaylist").getInt("playlistid"));
        assertEquals(List.of(12), sent("_addtoplaylist").getIntegerArrayList("episodeids"));

        // Share (nothing selected again: all results); the results stay listed afterwards.
        menuAction(R.id.menu_share);
        // Share starts a chooser wrapping an ACTION_SEND intent.
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
        Intent share = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        // Each episode appears as its title, a newline and its page URL.
        assertTrue(body, body.contains("Garden talk 11\nhttp://localhost:8765/ep11.html") && body.contains("Garden talk 12"));
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        assertNotNull(menu().findItem(R.id.menu_share));

        // A second search's results take the list and its one swipe handler; the rows keep smooth text.
        ((SearchView) menu().findItem(R.id.search).getActionView()).setQuery("roses", true);
        fromWatch(results(13));
        assertEquals("Garden talk 13", text(row(0)));
        // Exactly one item decoration means the swipe handler was not added a second time.
        assertEquals(1, activity.recyclerView.getItemDecorationCount());
        TextView subtitle = row(0).itemView.findViewById(R.id.episode_row_subtitle);
        // The anti-alias paint flag is what gives the rows smooth text.
        assertTrue((subtitle.getPaintFlags() & Paint.ANTI_ALIAS_FLAG) != 0);
    }

    @Test
    public void noReplyTimesOutAndAnEmptyReplyClearsTheListAndItsActions() {
        open("garden");
        // No answer within the timeout: the placeholder replaces the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(context.getResources().getInteger(R.integer.default_timeout)));
        assertEquals(View.VISIBLE, activity.placeholderLayout.getVisibility());
        assertEquals(View.GONE, activity.progressIndicator.getVisibility());
        // A new query typed into the screen's search view is sent and waits again.
        SearchView searchView = (SearchView) menu().findItem(R.id.search).getActionView();
        // The leading space is trimmed to "river", and the screen goes back to waiting.
        searchView.setQuery(" river", true);
        waitFor(() -> "river".equals(sent("_main_search").getString("query")));
        assertEquals(View.GONE, activity.placeholderLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.progressIndicator.getVisibility());
        fromWatch(results(11));
        assertNotNull(menu().findItem(R.id.menu_share));
        // The watch finds nothing for the next query: the empty picture, no list, no list actions.
        searchView = (SearchView) menu().findItem(R.id.search).getActionView();
        searchView.setQuery("nothing", true);
        // An empty id list is the watch finding nothing.
        PutDataMapRequest empty = PutDataMapRequest.create("/watch_1");
        empty.getDataMap().putBoolean("_sendsubscriptionepisodes", true);
        empty.getDataMap().putIntegerArrayList("episodes_ids", new ArrayList<>());
        fromWatch(empty);
        assertEquals(View.VISIBLE, activity.emptyImageView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals(View.GONE, activity.progressIndicator.getVisibility());
        // With no results the download, share and playlist actions are all removed.
        assertNull(menu().findItem(R.id.menu_download));
        assertNull(menu().findItem(R.id.menu_share));
        assertNull(menu().findItem(R.id.menu_add_to_playlist));
        // The cancelled timeout does not bring the placeholder back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, activity.placeholderLayout.getVisibility());
    }

    @Test
    public void aRowAddsToTheWatchsPlaylistEvenWhenPlaylistsArriveBeforeTheResults() {
        open("garden");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> sent("_getplaylists") != null);
        // The watch answers the playlists first (ids of 0 and below are no playlists), then the results.
        fromWatch(playlists(new int[]{0, 5}, "All", "Evening"));
        fromWatch(results(21));
        // The row's play button sends the episode to playlist 5 even though the playlists came
        // before the results.
        row(0).itemView.findViewById(R.id.episode_row_play).performClick();
        waitFor(() -> sent("_addtoplaylist") != null);
        assertEquals(5, sent("_addtoplaylist").getInt("playlistid"));
        assertEquals(List.of(21), sent("_addtoplaylist").getIntegerArrayList("episodeids"));
    }
}
