/*
 * Exercises DownloadHelper against the Robolectric data layer. It sends a request and checks the
 * path it lands on. It then publishes replies the way the watch publishes them, and checks that
 * each parallel list is read back into ItemInfo and Category objects. The listener collects every
 * data event, and reply clears that buffer and idles the main looper so that the first event is
 * always the reply just sent. A second test covers absent lists and how the playing episode is
 * marked.
 */
package app.download;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.util.WearCastsUtils;

/** The phone's messages to the watch and its reading of the watch's replies, through the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHelperMessagesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<DataEvent> events = new ArrayList<>();
    /**
     * This collects every changed data item in arrival order, and the assertions read from that
     * list.
     */
    private final DataClient.OnDataChangedListener listener = buffer -> buffer.forEach(events::add);

    @Before
    public void listen() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        Wearable.getDataClient(context).addListener(listener);
        // This starts each test with nothing playing, so no episode is marked active unless a test
        // turns playback on.
        PrefsHelper.putValue(context, "audio_playing", false);
    }

    @After
    public void stop() {
        Wearable.getDataClient(context).removeListener(listener);
    }

    /** The watch's reply, put on the data layer as the watch puts it, and read back as the phone gets it. */
    private DataMap reply(HashMap<String, Object> values) {
        // The buffer is cleared first so that events.get(0) below is this reply and not an earlier
        // item.
        events.clear();
        WearCastsUtils.sendDataItem(context, "/watch_reply", values);
        // Data changes reach the listener only once the main looper runs, so without idling,
        // events would be empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return DataMapItem.fromDataItem(events.get(0).getDataItem()).getDataMap();
    }

    /**
     * This copies into an ArrayList. List.of throws on a null element, so these lists never hold
     * nulls.
     */
    private static <T> ArrayList<T> list(T... values) {
        return new ArrayList<>(List.of(values));
    }

    @Test
    public void messagesGoToTheWatchAndItsEpisodeAndPlaylistRepliesAreRead() {
        HashMap<String, Object> request = new HashMap<>();
        request.put("_getplaylists", true);
        // The request is not read back through reply, so the looper is idled here directly.
        DownloadHelper.sendToPhone(context, request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        // The request lands on a path of /phone_ followed by a single digit from 1 to 4.
        assertTrue(events.get(0).getDataItem().getUri().getPath().matches("/phone_[1-4]"));
        assertTrue(DataMapItem.fromDataItem(events.get(0).getDataItem()).getDataMap().getBoolean("_getplaylists"));

        HashMap<String, Object> episodes = new HashMap<>();
        // Every list is parallel, with index 0 describing the first episode and index 1 the
        // second.
        episodes.put("episodes_ids", list(31, 32));
        episodes.put("podcast_ids", list(3, 4));
        episodes.put("episodes_positions", list(120, 0));
        episodes.put("episodes_start_positions", list(5, 0));
        episodes.put("episodes_durations", list(1800, 2400));
        episodes.put("episodes_finished", list(0, 1));
        episodes.put("episodes_expanded", list(1, 0));
        episodes.put("episodes_new", list(1, 0));
        // Speeds and played percentages are sent as float arrays rather than lists.
        episodes.put("episodes_playback_speeds", new float[]{1.25f, 1f});
        episodes.put("episodes_percentage_played", new float[]{0.5f, 1f});
        episodes.put("episodes_playlist_count", list(2, 0));
        episodes.put("episodes_download_status", list(8, 16));
        episodes.put("episodes_volume_levels", list(3, 0));
        episodes.put("episodes_descriptions", list("About roses", ""));
        episodes.put("episodes_dates", list("2025-06-10 08:00:00", "2025-06-03 08:00:00"));
        episodes.put("episodes_thumbs", list("http://localhost:8765/garden.png", ""));
        episodes.put("episodes_titles", list("Roses", "Tulips"));
        episodes.put("podcast_site_urls", list("http://localhost:8765/garden", ""));
        episodes.put("episodes_episode_urls", list("http://localhost:8765/garden/roses", ""));
        episodes.put("episodes_mediaurls", list("http://localhost:8765/roses.mp3", "http://localhost:8765/tulips.mp3"));
        episodes.put("episodes_playback_refresh_dates", list("2025-06-11 09:00:00", ""));
        episodes.put("episodes_rss_urls", list("http://localhost:8765/garden.xml", "http://localhost:8765/garden.xml"));
        episodes.put("podcast_titles", list("Garden Hour", "Garden Hour"));
        episodes.put("episodes_file_paths", list("/sdcard/roses.mp3", ""));
        episodes.put("episodes_display_titles", list("Garden Hour: Roses", ""));
        List<ItemInfo> read = DownloadHelper.episodesFromState(context, reply(episodes));

        assertEquals(2, read.size());
        ItemInfo roses = read.get(0);
        // Each list's value at index 0 comes back through the getter paired with it here. Id 31
        // comes back through getWidth, podcast id 3 through getPages, position 120 through
        // getHeight, start position 5 through getCount and playlist count 2 through getPrice.
        assertEquals(31, roses.getWidth());
        assertEquals(3, roses.getPages());
        assertEquals(120, roses.getHeight());
        assertEquals(5, roses.getCount());
        assertEquals(1800, roses.getDuration());
        assertEquals(2, roses.getPrice());
        // A finished flag of 0 gives getSelected false, while the second episode's 1 gives true.
        // Expanded 1 and new 1 come back through getLocked and getPurchased.
        assertFalse(roses.getSelected());
        assertTrue(roses.getLocked());
        assertTrue(roses.getPurchased());
        // The speed 1.25 comes back through getZoom and the percentage 0.5 through getSpeed. A
        // delta of 0 works because these values pass through unchanged.
        assertEquals(1.25f, roses.getZoom(), 0f);
        assertEquals(0.5f, roses.getSpeed(), 0f);
        // The volume level comes back through getBonus and the download status through getLimit.
        assertEquals(3, roses.getBonus());
        assertEquals(8, roses.getLimit());
        assertEquals("Roses", roses.getTitle());
        // The description comes back through getAuthor, the date text through getImageName and the
        // refresh date through getNotes.
        assertEquals("About roses", roses.getAuthor());
        assertEquals("2025-06-10 08:00:00", roses.getImageName());
        assertEquals("2025-06-11 09:00:00", roses.getNotes());
        // The media URL comes back through getImageUrl and the episode page URL through
        // getPageUrl. The file path comes back through getSummary and the display title through
        // getDescription.
        assertEquals("http://localhost:8765/roses.mp3", roses.getImageUrl().toString());
        assertEquals("http://localhost:8765/garden/roses", roses.getPageUrl().toString());
        assertEquals("/sdcard/roses.mp3", roses.getSummary());
        assertEquals("Garden Hour: Roses", roses.getDescription());
        // The podcast title, RSS URL, site URL and thumbnail are set on the Feed that hangs off
        // the item as its callback.
        assertEquals("Garden Hour", roses.getCallback().getTitle());
        assertEquals("http://localhost:8765/garden.xml", roses.getCallback().getFeedUrl().toString());
        assertEquals("http://localhost:8765/garden", roses.getCallback().getLink().toString());
        assertEquals("http://localhost:8765/garden.png", roses.getCallback().getImageUrl().toString());
        ItemInfo tulips = read.get(1);
        assertTrue(tulips.getSelected());
        assertEquals(16, tulips.getLimit());
        // The empty strings at index 1 for the description, file path and thumbnail come back as
        // null.
        assertNull(tulips.getAuthor());
        assertNull(tulips.getSummary());
        assertNull(tulips.getCallback().getImageUrl());

        HashMap<String, Object> playlists = new HashMap<>();
        playlists.put("playlist_ids", list(-2, 0, 7));
        playlists.put("playlist_names", list("Downloads", "Queue", "Garden"));
        DataMap playlistReply = reply(playlists);
        // Without filtering, all three ids are kept in order, and each id comes back through
        // getSortOrder.
        List<Category> all = DownloadHelper.readPlaylists(playlistReply);
        assertEquals(3, all.size());
        assertEquals(-2, all.get(0).getSortOrder());
        assertEquals("Garden", all.get(2).getName());
        // With false, the ids -2 and 0 are dropped here and only 7 remains, with its name still
        // paired correctly.
        List<Category> filtered = DownloadHelper.readPlaylistsFiltered(playlistReply, false);
        assertEquals(1, filtered.size());
        assertEquals(7, filtered.get(0).getSortOrder());
        assertEquals("Garden", filtered.get(0).getName());
    }

    @Test
    public void missingListsFallBackAndThePlayingEpisodeIsMarked() {
        PrefsHelper.putValue(context, "pref_playback_speed", 1.5f);
        PrefsHelper.putValue(context, "audio_playing", true);
        PrefsHelper.putValue(context, "last_played_episodeid", 42);
        HashMap<String, Object> episodes = new HashMap<>();
        episodes.put("episodes_ids", list(41, 42));
        // Only the id list is sent, so every other field falls back.
        List<ItemInfo> read = DownloadHelper.episodesFromState(context, reply(episodes));
        // With no data sent, the podcast id reads 0. The speed is taken from pref_playback_speed
        // (1.5), the limit from the default_limit_value resource, and the title is null.
        assertEquals(0, read.get(0).getPages());
        assertEquals(1.5f, read.get(0).getZoom(), 0f);
        assertEquals(context.getResources().getInteger(com.eldetor.wearcasts.R.integer.default_limit_value), read.get(0).getLimit());
        assertNull(read.get(0).getTitle());
        // With audio playing and last_played_episodeid set to 42, only the item with id 42 is
        // marked active.
        assertFalse(read.get(0).getActive());
        assertTrue(read.get(1).getActive());

        // a local file playing (the zero id) is found by its path
        PrefsHelper.putValue(context, "last_played_episodeid", context.getResources().getInteger(com.eldetor.wearcasts.R.integer.zero_id));
        // The id is set to zero_id and the path to b.mp3, so the match is made by file path. That
        // moves the active mark to index 1, whose path equals last_local_file_played.
        PrefsHelper.putValue(context, "last_local_file_played", "/sdcard/b.mp3");
        // The same map is reused, so ids 41 and 42 are still sent, now together with file paths.
        episodes.put("episodes_file_paths", list("/sdcard/a.mp3", "/sdcard/b.mp3"));
        read = DownloadHelper.episodesFromState(context, reply(episodes));
        assertFalse(read.get(0).getActive());
        assertTrue(read.get(1).getActive());

        HashMap<String, Object> none = new HashMap<>();
        none.put("playlist_ids", list(5));
        // When the names list is absent, the entry is still created and its name is null.
        assertNull(DownloadHelper.readPlaylists(reply(none)).get(0).getName());
    }
}
