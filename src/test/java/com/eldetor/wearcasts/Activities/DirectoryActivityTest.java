/*
 * Drives DirectoryActivity under Robolectric against a local HTTP server that serves two RSS feeds
 * and a directory.json of two categories, while the test takes the watch's part. ImportService is
 * disabled and a data layer listener records every item under a "/phone_" path into sent, so each
 * test asserts on what the activity sent to the watch. The watch's replies go back through
 * WearCastsUtils.sendDataItem under "/watch/" paths. Loading and searching finish off the main
 * thread, so waitFor alternates idling the main looper with real sleeps. The listener, the
 * activity controller and the server are all released after each test.
 */
package com.eldetor.wearcasts.Activities;

import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

import app.media.util.WearCastsUtils;
import app.ui.adapters.EpisodeListAdapter2;
import app.ui.adapters.PodcastListAdapter;
import stubs.LocalServer;

/** The podcast directory: categories from the served directory.json, both search engines, episode search, and sending to the watch. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every DataMap the activity sent under a "/phone_" path, in arrival order; lastSent searches
     * it from the end.
     */
    private final List<DataMap> sent = new ArrayList<>();
    /**
     * The path filter keeps the test's own replies, sent under "/watch/", out of sent.
     */
    private final DataClient.OnDataChangedListener watch = buffer -> buffer.forEach(event -> {
        if (event.getDataItem().getUri().getPath().startsWith("/phone_")) sent.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
    });
    private LocalServer server;
    private Path folder;
    private ActivityController<DirectoryActivity> controller;

    private static String feed(String title, String about, String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            // Each item's 20:00 duration is what later arrives as 1200000 in episodes_durations.
            items.append("<item><title>").append(episode).append("</title><description>").append(episode).append(" notes</description>")
                    .append("<pubDate>Mon, 02 Jun 2025 08:00:00 GMT</pubDate><itunes:duration>20:00</itunes:duration>")
                    .append("<enclosure url=\"http://localhost:8765/").append(episode.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>" + title
                + "</title><link>http://localhost:8765/" + title.replace(' ', '_') + "</link><description>" + about + "</description>" + items + "</channel></rss>";
    }

    @Before
    public void serve() throws Exception {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        folder = Files.createTempDirectory("directory");
        Files.writeString(folder.resolve("garden.xml"), feed("Garden Hour", "All about gardens", "Roses in June", "Compost basics"));
        Files.writeString(folder.resolve("laugh.xml"), feed("Laugh Track", "Comedy talk", "Stand up tonight"));
        // Home lists Garden Hour with a description and link, and Comedy lists Laugh Track with
        // only a title and URL, so each category page has one row.
        Files.writeString(folder.resolve("directory.json"), "[{\"name\":\"Home\",\"podcasts\":[{\"title\":\"Garden Hour\",\"url\":\"http://localhost:8765/garden.xml\","
                + "\"description\":\"All about gardens\",\"link\":\"http://localhost:8765/Garden_Hour\"}]},"
                + "{\"name\":\"Comedy\",\"podcasts\":[{\"title\":\"Laugh Track\",\"url\":\"http://localhost:8765/laugh.xml\"}]}]");
        server = new LocalServer(folder, LocalServer.APP_PORT);
        PrefsHelper.putValue(context, "add_podcasts_alert_shown", true);
        // playlists is static and outlives each activity, so it is cleared to keep one test's
        // playlists out of the next.
        DirectoryActivity.playlists.clear();
        Wearable.getDataClient(context).addListener(watch);
        // the episode rows' player connection, bound as Android binds it
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                Robolectric.buildService(MediaPlayerService.class).create().get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stop() {
        Wearable.getDataClient(context).removeListener(watch);
        // controller is null when a test failed before starting the activity. Otherwise the
        // activity goes through pause, stop and destroy before the server closes.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Runs up to 400 rounds of advancing the main looper by 50 ms and sleeping 25 ms for
     * background threads, about 10 seconds of real time, then fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Started as the podcasts page's browse button starts it, with the watch's playlists (or none). */
    private DirectoryActivity start(List<Category> playlists) {
        HashMap<String, Object> extras = new HashMap<>();
        // A null list leaves the extra out entirely, the case in which the activity has to ask the
        // watch for its playlists.
        if (playlists != null) extras.put("playlists", new ArrayList<>(playlists));
        Intent intent = WearCastsUtils.createIntent(context, DirectoryActivity.class, extras);
        controller = Robolectric.buildActivity(DirectoryActivity.class, intent).setup();
        return controller.get();
    }

    private static Category playlist(int id, String name) {
        Category category = new Category();
        category.setSortOrder(id);
        category.setName(name);
        return category;
    }

    private static RecyclerView page(DirectoryActivity activity) {
        // The ViewPager2's inner RecyclerView holds one view per category page. Position 0 is the
        // first tab's page, whose first child is that page's RecyclerView of podcast rows; null is
        // returned until the page is laid out.
        View holder = ((RecyclerView) activity.viewPager.getChildAt(0)).getLayoutManager().findViewByPosition(0);
        return holder == null ? null : (RecyclerView) ((android.view.ViewGroup) holder).getChildAt(0);
    }

    private DataMap lastSent(String flag) {
        // Scans from the newest entry, so when a flag was sent more than once the latest map is
        // returned.
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).containsKey(flag)) return sent.get(i);
        throw new AssertionError("nothing sent with " + flag);
    }

    @Test
    public void categoriesLoadOnceTheWatchAnswersWithItsPlaylists() throws Exception {
        DirectoryActivity activity = start(null);
        // With no playlists in the intent the activity first sends "_getplaylists" and shows no
        // tabs until the watch answers.
        waitFor(() -> sent.stream().anyMatch(item -> item.containsKey("_getplaylists")));
        assertEquals(0, activity.tabLayout.getTabCount());

        HashMap<String, Object> reply = new HashMap<>();
        reply.put("_sendplaylists", true);
        // Two playlists with ids 0 and 4; only "Drive" is kept below, so the one with id 0 is
        // dropped.
        reply.put("playlist_ids", new ArrayList<>(List.of(0, 4)));
        reply.put("playlist_names", new ArrayList<>(List.of("Watchlist", "Drive")));
        WearCastsUtils.sendDataItem(context, "/watch/1", reply);
        // The wait needs both tabs built and the first page showing its single Garden Hour row.
        waitFor(() -> activity.tabLayout.getTabCount() == 2 && page(activity) != null && page(activity).getChildCount() == 1);

        assertEquals("Home", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Comedy", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, activity.viewPager.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals("Garden Hour", ((TextView) page(activity).getChildAt(0).findViewById(R.id.podcast_row_title)).getText().toString());
        assertEquals(1, DirectoryActivity.playlists.size());
        assertEquals("Drive", ((Category) DirectoryActivity.playlists.get(0)).getName());
    }

    @Test
    public void subscribingFromACategorySendsThePodcastToTheWatch() throws Exception {
        // The playlist with sort order -1 is dropped, leaving only "Drive".
        DirectoryActivity activity = start(List.of(playlist(4, "Drive"), playlist(-1, "Hidden")));
        waitFor(() -> page(activity) != null && page(activity).getChildCount() == 1);
        assertEquals(1, DirectoryActivity.playlists.size());

        page(activity).getChildAt(0).findViewById(R.id.podcast_row_subscribe).performClick();
        waitFor(() -> sent.stream().anyMatch(item -> item.containsKey("_podcastimport")));

        DataMap podcast = lastSent("_podcastimport");
        assertEquals(List.of("Garden Hour"), podcast.getStringArrayList("titles"));
        assertEquals(List.of("http://localhost:8765/garden.xml"), podcast.getStringArrayList("rss_urls"));
        assertEquals(List.of("http://localhost:8765/Garden_Hour"), podcast.getStringArrayList("site_urls"));
        // Garden Hour has no thumbnail in directory.json, so an empty string takes its slot and
        // the lists stay the same length.
        assertEquals(List.of(""), podcast.getStringArrayList("thumbnail_urls"));
        assertFalse(podcast.getBoolean("opml_import"));
        // Subscribing also raises the stored podcast count to 1.
        assertEquals(1, PrefsHelper.getInt2(context, "podcast_count"));
    }

    @Test
    public void podcastSearchFindsServedFeedsWithEachEngine() throws Exception {
        DirectoryActivity activity = start(List.of(playlist(4, "Drive")));
        SearchView search = (SearchView) activity.optionsMenu.findItem(R.id.action_search_podcast).getActionView();

        // "comedy" appears only in Laugh Track's description ("Comedy talk"), not in any title.
        search.setQuery("comedy", true);
        waitFor(() -> activity.recyclerView.getAdapter() instanceof PodcastListAdapter);
        PodcastListAdapter novel = (PodcastListAdapter) activity.recyclerView.getAdapter();
        assertEquals(1, novel.getItemCount());
        assertEquals("Laugh Track", ((ItemInfo) novel.items.get(0)).getCallback().getTitle());
        assertEquals("http://localhost:8765/laugh.xml", ((ItemInfo) novel.items.get(0)).getCallback().getFeedUrl().toString());

        // Choosing the other engine stores its name and runs the current search again, so a new
        // adapter replaces the first one.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.submenu_search_mega));
        assertEquals(context.getString(R.string.search_engine_mega), PrefsHelper.getString2(context, "podcast_search_engine"));
        // The comparison with novel makes the wait end on the rerun's results, not on the earlier
        // list.
        waitFor(() -> activity.recyclerView.getAdapter() != novel && activity.recyclerView.getAdapter() instanceof PodcastListAdapter);
        PodcastListAdapter mega = (PodcastListAdapter) activity.recyclerView.getAdapter();
        assertEquals(1, mega.getItemCount());
        assertEquals("Comedy talk", ((ItemInfo) mega.items.get(0)).getCallback().getDescription());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        // Search results are shown in recyclerView, and the category pager is hidden.
        assertEquals(View.GONE, activity.viewPager.getVisibility());
    }

    @Test
    public void episodeSearchResultsAreAddedToThePlaylist() throws Exception {
        DirectoryActivity activity = start(List.of(playlist(4, "Drive")));
        SearchView search = (SearchView) activity.optionsMenu.findItem(R.id.action_search_episodes).getActionView();

        search.setQuery("roses", true);
        // An episode search fills the list with an EpisodeListAdapter2 instead of a podcast
        // adapter.
        waitFor(() -> activity.recyclerView.getAdapter() instanceof EpisodeListAdapter2);
        EpisodeListAdapter2 episodes = (EpisodeListAdapter2) activity.recyclerView.getAdapter();
        assertEquals(1, episodes.episodes.size());
        assertEquals("Roses in June", ((ItemInfo) episodes.episodes.get(0)).getTitle());

        // With a single playlist the add action opens a confirm dialog, and its positive button
        // sends the episode to that playlist.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_playlist);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> sent.stream().anyMatch(item -> item.containsKey("_episodesimport")));

        DataMap added = lastSent("_episodesimport");
        assertEquals(4, added.getInt("playlistid"));
        assertFalse(added.getBoolean("auto_download"));
        assertEquals(List.of("Roses in June"), added.getStringArrayList("episodes_titles"));
        assertEquals(List.of("Garden Hour"), added.getStringArrayList("episodes_podcast_titles"));
        assertEquals(List.of("http://localhost:8765/Roses_in_June.mp3"), added.getStringArrayList("episodes_mediaurls"));
        assertEquals(List.of("http://localhost:8765/garden.xml"), added.getStringArrayList("episodes_rss_urls"));
        // The feed's 20:00 becomes 20 × 60 × 1000 = 1200000 milliseconds.
        assertEquals(List.of(1200000), added.getIntegerArrayList("episodes_durations"));
    }

    @Test
    public void podcastDialogShowsTheFeedsEpisodesAndSubscribes() throws Exception {
        DirectoryActivity activity = start(List.of(playlist(4, "Drive")));
        waitFor(() -> page(activity) != null && page(activity).getChildCount() == 1);

        // Tapping the row's layout, not its subscribe button, opens the PodcastDialog under the
        // tag "external_podcast".
        page(activity).getChildAt(0).findViewById(R.id.podcast_row_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.melvatra.PodcastDialog dialog = (app.melvatra.PodcastDialog) activity.getSupportFragmentManager().findFragmentByTag("external_podcast");
        View view = dialog.requireView();
        RecyclerView list = view.findViewById(R.id.recycler_view_episodes);
        TextView title = view.findViewById(R.id.text_view_title);
        // The dialog loads the feed over HTTP, so the wait lasts until both episodes and the
        // feed's title have arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && "Garden Hour".contentEquals(title.getText()));
        assertEquals("All about gardens", ((TextView) view.findViewById(R.id.text_view_description)).getText().toString());

        view.findViewById(R.id.button_add_podcast).performClick();
        waitFor(() -> sent.stream().anyMatch(item -> item.containsKey("_podcastimport")));
        assertEquals(List.of("http://localhost:8765/garden.xml"), lastSent("_podcastimport").getStringArrayList("rss_urls"));

        // closing the dialog lets the list's player connection go
        app.ui.adapters.EpisodeListAdapter2 adapter = (app.ui.adapters.EpisodeListAdapter2) list.getAdapter();
        // The episode list's adapter connects its media browser to the MediaPlayerService bound in
        // setup, and dismissing the dialog must disconnect it.
        waitFor(() -> adapter.mediaBrowser != null && adapter.mediaBrowser.isConnected());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.mediaBrowser.isConnected());
    }
    @Test
    public void aSearchOpenedFromAnotherScreenRunsAtOnceWithoutCategoriesAndNoMatchSaysSo() throws Exception {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("query", "gardens");
        extras.put("playlists", new ArrayList<>(List.of(playlist(4, "Drive"))));
        controller = Robolectric.buildActivity(DirectoryActivity.class,
                WearCastsUtils.createIntentWithActionExtras(context, DirectoryActivity.class, "search_podcasts_ai", extras)).setup();
        DirectoryActivity activity = controller.get();
        waitFor(() -> activity.recyclerView.getAdapter() instanceof PodcastListAdapter);
        assertEquals("Garden Hour", ((ItemInfo) ((PodcastListAdapter) activity.recyclerView.getAdapter()).items.get(0)).getCallback().getTitle());
        assertEquals(0, activity.tabLayout.getTabCount());

        ((SearchView) activity.optionsMenu.findItem(R.id.action_search_podcast).getActionView()).setQuery("knitting", true);
        // "knitting" matches no served feed, so the empty text appears and the progress bar is
        // hidden.
        waitFor(() -> activity.emptyText.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.text_no_podcast), activity.emptyText.getText().toString());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void withSeveralPlaylistsThePickedOneGetsTheEpisodes() throws Exception {
        DirectoryActivity activity = start(List.of(playlist(4, "Drive"), playlist(7, "Evening")));
        ((SearchView) activity.optionsMenu.findItem(R.id.action_search_episodes).getActionView()).setQuery("compost", true);
        waitFor(() -> activity.recyclerView.getAdapter() instanceof EpisodeListAdapter2);

        shadowOf(activity).clickMenuItem(R.id.action_add_to_playlist);
        // With two playlists a list of choices replaces the confirm dialog; position 1 is
        // "Evening", whose id 7 is expected in the request.
        android.widget.ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(2, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        waitFor(() -> sent.stream().anyMatch(item -> item.containsKey("_episodesimport")));

        DataMap added = lastSent("_episodesimport");
        assertEquals(7, added.getInt("playlistid"));
        assertEquals(List.of("Compost basics"), added.getStringArrayList("episodes_titles"));
    }

    @Test
    public void thePodcastDialogOfAFeedWithoutEpisodesClosesWithANotice() throws Exception {
        DirectoryActivity activity = start(List.of(playlist(4, "Drive")));
        // A feed with no items, written into the served folder after the activity has started.
        Files.writeString(folder.resolve("empty.xml"), feed("Quiet Show", "Nothing yet"));
        ItemInfo podcast = new ItemInfo();
        podcast.setCallback(new com.eldetor.wearcastslibrary.Feed());
        podcast.getCallback().setTitle("Quiet Show");
        podcast.getCallback().setFeedUrl("http://localhost:8765/empty.xml");
        // The dialog is shown directly with the activity's current playlists instead of being
        // opened from a row.
        app.melvatra.PodcastDialog.newInstance(podcast, new ArrayList<>(DirectoryActivity.playlists)).show(activity.getSupportFragmentManager(), "external_podcast");
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.message_no_episodes), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After the toast the dialog removes itself, so no fragment remains under its tag.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("external_podcast"));
    }
}
