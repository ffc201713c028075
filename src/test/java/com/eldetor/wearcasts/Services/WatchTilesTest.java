/*
 * Drives the watch's media tile and episodes tile through TileService.requestTile with a
 * last-clicked id, which is how the system reports a tap, and checks the layout that comes back.
 * setUp creates a real MediaPlayerService and binds it, so the tile's media browser reaches that
 * instance; it also empties the tables and the tile update log that each test fills. The helpers
 * insert podcasts and episodes, wait on the main looper, and flatten a layout into "text:",
 * "image:" and "click:" strings for the tests to compare. A tap then shows up as playback state,
 * player position, stream volume, a preference value or a data item bound for the phone.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.Activities.WatchEpisodeTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.LayoutElementBuilders;
import androidx.wear.tiles.ModifiersBuilders;
import androidx.wear.tiles.RequestBuilders;
import androidx.wear.tiles.StateBuilders;
import androidx.wear.tiles.TileService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.BillingPurchaseChecker;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.media.util.AppFiles;
import data.PlaylistStore;
import database.DatabaseHelper;
import q8.Prefs;
import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;
import utils.AppUtils;

/**
 * The watch's tiles, requested as the system requests them: the media tile shows the episode and its buttons act
 * on MediaPlayerService, the audio volume and the phone; the episodes tile lists rows that open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchTilesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // Kept so tearDown can destroy the service that setUp created.
    private org.robolectric.android.controller.ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() {
        // The test WorkManager is set up first, so any work enqueued during a test has a manager
        // to receive it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Clearing the preferences stops premium, last-played ids and tile screen choices from one
        // test leaking into the next.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // create() runs only onCreate; the service is never started by an intent.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        // Registering this binder makes a bindService call for MediaPlayerService reach this
        // instance, so the tile and the test share one session and player.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The test's own controller reads the session's playback state for state().
        controller = new MediaControllerCompat(context, service.getSessionToken());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // A delete with a null where clause removes every row, so each test starts with empty
        // podcast, episode and playlist tables.
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref"})
            db.delete(table, null, null);
        // Clears the record that getRequestedUpdates reads back, so the later assertion only sees
        // requests made by this test.
        TileService.clearRequestedUpdates();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Resets the test purchases so premium bought in one test is not reported in the next.
        BillingClient.setTestPurchases(List.of());
        // The real sleeps give other threads time to finish, because idling the main looper only
        // runs what is already queued on it; the service is then destroyed, which ends its session
        // and player.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        started.destroy();
        Thread.sleep(300);
    }

    // Polls the condition, advancing the main looper's clock 5 ms and sleeping 2 ms of real time
    // on each round. It throws AssertionError once ms of wall-clock time has passed. A condition
    // that is already true returns at once, without idling. With 5_000 the test gets about 5 s of
    // real time, and in that span the looper clock can move further than 5 s.
    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A session that has not yet published a state reads as STATE_NONE, so callers can compare
        // ints without a null check.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    long position() {
        // Read straight from the player rather than from the session's published state.
        return service.player.getCurrentPosition();
    }

    /** Premium as the app learns it: the store reports the one-time purchase to BillingPurchaseChecker. */
    void buyPremium() throws InterruptedException {
        // The purchase carries the premium product id from resources; the checker is run directly,
        // and runUntil waits until AppUtils.isPremium reports the result.
        BillingClient.setTestPurchases(List.of(new Purchase(BillingClient.ProductType.INAPP, context.getString(R.string.productId_premium_onetime), "t1")));
        new BillingPurchaseChecker(context).call();
        runUntil(() -> AppUtils.isPremium(context), 5_000);
    }

    static int podcast(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // The feed URL comes from the title's hash, so two different titles normally get different
        // URLs.
        values.put("url", "http://localhost:8765/" + title.hashCode() + ".rss");
        // Returns the new row id narrowed to int.
        return (int) DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().insert("tbl_podcasts", null, values);
    }

    static int episode(int podcastId, String title, int downloadStatus) {
        ContentValues values = new ContentValues();
        values.put("pid", podcastId);
        values.put("title", title);
        values.put("mediaurl", "http://localhost:8765/" + title.hashCode() + ".mp3");
        // download_status is stored exactly as the caller passes it.
        values.put("download_status", downloadStatus);
        // Goes through DatabaseHelper.insert, not the raw table insert used for podcasts.
        return (int) DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert(values);
    }

    static LayoutElementBuilders.LayoutElement request(TileService tile, String clicked) throws Exception {
        // An empty clicked id stands for a plain refresh; any other id reaches the tile as the
        // button just tapped.
        RequestBuilders.TileRequest request = new RequestBuilders.TileRequest.Builder()
                .setState(new StateBuilders.State.Builder().setLastClickableId(clicked).build()).build();
        // Blocks on the future and returns the root of the first timeline entry only.
        return tile.requestTile(request).get().getTimeline().getTimelineEntries().get(0).getLayout().getRoot();
    }

    /** The layout read as the renderer draws it: "text:..", "image:..", "click:id" (with the LaunchAction, if any, in launches). */
    static List<String> describe(LayoutElementBuilders.LayoutElement element, List<ActionBuilders.AndroidActivity> launches) {
        // Walks the tree depth first: an element's own text or image comes first, then its click
        // id, then its children in order. Only Column, Row, Text and Image are read; any other
        // element adds nothing, and its children are not visited. For example, a clickable Text
        // "Pruning roses" with id tile_episode gives ["text:Pruning roses", "click:tile_episode"],
        // which is the pair the tests slice out.
        List<String> out = new ArrayList<>();
        ModifiersBuilders.Modifiers modifiers = null;
        List<LayoutElementBuilders.LayoutElement> children = List.of();
        if (element instanceof LayoutElementBuilders.Column) {
            modifiers = ((LayoutElementBuilders.Column) element).getModifiers();
            children = ((LayoutElementBuilders.Column) element).getContents();
        } else if (element instanceof LayoutElementBuilders.Row) {
            modifiers = ((LayoutElementBuilders.Row) element).getModifiers();
            children = ((LayoutElementBuilders.Row) element).getContents();
        } else if (element instanceof LayoutElementBuilders.Text) {
            modifiers = ((LayoutElementBuilders.Text) element).getModifiers();
            out.add("text:" + ((LayoutElementBuilders.Text) element).getText());
        } else if (element instanceof LayoutElementBuilders.Image) {
            modifiers = ((LayoutElementBuilders.Image) element).getModifiers();
            out.add("image:" + ((LayoutElementBuilders.Image) element).getResourceId());
        }
        if (modifiers != null && modifiers.getClickable() != null) {
            out.add("click:" + modifiers.getClickable().getId());
            // Launches are collected in the same depth-first order, one for each clickable whose
            // action is a LaunchAction. So launches.get(i) is the i-th launching element, not the
            // i-th click.
            if (modifiers.getClickable().getOnClick() instanceof ActionBuilders.LaunchAction && launches != null)
                launches.add(((ActionBuilders.LaunchAction) modifiers.getClickable().getOnClick()).getAndroidActivity());
        }
        for (LayoutElementBuilders.LayoutElement child : children) out.addAll(describe(child, launches));
        return out;
    }

    static List<String> describe(LayoutElementBuilders.LayoutElement element) {
        // For tests that do not need the launch targets.
        return describe(element, null);
    }

    @Test
    public void mediaTileShowsTheEpisodeAndItsButtonsAct() throws Exception {
        int episodeId = episode(podcast("Garden Hour"), "Seeds in winter", 8);
        WatchEpisodeTest.audio(AppFiles.getEpisodeFileById(context, episodeId), 240);          // the downloaded episode
        // Together these two preferences name the episode the tile shows: the episodes playlist
        // and the row just inserted.
        Prefs.put(context, "last_playlist_played", context.getResources().getInteger(R.integer.playlist_episodes));
        Prefs.put(context, "last_episode_played", episodeId);
        MediaTileService tile = Robolectric.buildService(MediaTileService.class).create().get();

        // Before premium, the whole tile is the locked message and nothing else.
        assertEquals(List.of("text:" + context.getString(R.string.premium_locked_tile)), describe(request(tile, "")));
        buyPremium();

        List<String> shown = describe(request(tile, ""));
        // containsAll ignores order and extra entries; on failure the message prints the full
        // list.
        assertTrue(shown.toString(), shown.containsAll(List.of("text:Seeds in winter", "click:tile_media", "click:rewind",
                "image:ic_action_tile_media_rewind", "click:tile_play", "image:ic_action_tile_media_play", "click:fast_forward",
                "image:ic_action_tile_media_fast_forward", "click:volume_down", "click:volume_up", "click:play_phone")));
        shadowOf(Looper.getMainLooper()).idle();                             // the tile's browser connects

        // play: the stopped session gets "start_playback" with the tile's episode
        assertTrue(describe(request(tile, "tile_play")).contains("image:ic_action_tile_media_pause"));
        // A position past 300 ms shows the audio is really advancing, not only that the state
        // changed.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && position() > 300, 10_000);
        // The playing episode must be the tile's episode; its id is read through getWidth().
        assertEquals(episodeId, service.currentEpisode.getWidth());
        // Fast forward must carry the position past 30 s, and rewind must bring it back below 20
        // s; each jump is checked by waiting on the player's position.
        request(tile, "fast_forward");
        runUntil(() -> position() >= 30_000, 5_000);
        request(tile, "rewind");
        runUntil(() -> position() < 20_000, 5_000);
        request(tile, "skip_next");                                           // the session's skip next: 30 s on
        runUntil(() -> position() >= 30_000, 5_000);
        request(tile, "skip_back");                                           // the session's previous: back to the start
        runUntil(() -> position() < 20_000, 5_000);
        // At least one of the taps asked the system to redraw the media tile.
        assertTrue(TileService.getRequestedUpdates().contains(MediaTileService.class));

        // Waiting here keeps the pause from racing with the last skip.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && service.player.isPlaying(), 10_000);   // the skip has settled
        assertTrue(describe(request(tile, "tile_pause")).contains("image:ic_action_tile_media_play"));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 10_000);
        // The audio_playing preference follows pause and then play.
        assertFalse(Prefs.getBoolean(context, "audio_playing"));
        request(tile, "tile_play");
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 5_000);
        assertTrue(Prefs.getBoolean(context, "audio_playing"));

        AudioManager audio = context.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting two steps below the maximum leaves room for one step up without hitting the
        // cap. Each tap moves the stream by one: max-2 goes to max-1, and two taps down give
        // max-3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 2, 0);
        request(tile, "volume_up");
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        request(tile, "volume_down");
        request(tile, "volume_down");
        assertEquals(max - 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // play on phone: the episode goes to the phone's player as a data item
        List<DataMap> toPhone = new ArrayList<>();
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            // Only data items whose path starts with /watch are collected.
            if (e.getDataItem().getUri().getPath().startsWith("/watch")) toPhone.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        request(tile, "play_phone");
        // Delivers the data event to the listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The first collected item must carry the sync flag and the episode's title, id and
        // podcast title.
        DataMap sent = toPhone.get(0);
        assertTrue(sent.getBoolean("_syncepisode_to_phone"));
        assertEquals("Seeds in winter", sent.getString("title"));
        assertEquals(episodeId, sent.getInt("episodeid"));
        assertEquals("Garden Hour", sent.getString("podcast_title"));
    }

    @Test
    public void mediaTileFindsTheLastLocalFileElseShowsThePlaceholder() throws Exception {
        // Premium comes first, so the tile is not locked.
        buyPremium();
        // A short wav in the cover directory serves as the local file.
        File local = WatchEpisodeTest.audio(new File(AppFiles.getCoverDirPath(context), "birdsong.wav"), 5);
        // The local episode id marks the last played item as a file, whose path then comes from
        // last_local_file_played.
        Prefs.put(context, "last_episode_played", context.getResources().getInteger(R.integer.local_episode_id));
        Prefs.put(context, "last_local_file_played", local.getPath());
        MediaTileService tile = Robolectric.buildService(MediaTileService.class).create().get();
        List<ActionBuilders.AndroidActivity> launches = new ArrayList<>();
        // subList skips the first described entry; the label is the file name, and the first
        // launch carries the full path under local_file.
        assertEquals(List.of("text:birdsong.wav", "click:tile_media"), describe(request(tile, ""), launches).subList(1, 3));
        assertEquals(local.getPath(), launches.get(0).getExtras().get("local_file"));

        // the radio, or an episode no longer there: "Play Something" and the logo
        Prefs.put(context, "last_playlist_played", context.getResources().getInteger(R.integer.playlist_radio));
        assertTrue(describe(request(tile, "")).containsAll(List.of("text:Play Something", "image:logo")));
        Prefs.put(context, "last_playlist_played", context.getResources().getInteger(R.integer.playlist_episodes));
        // After setUp's wipe no episode row has id 99, so the tile treats the episode as gone.
        Prefs.put(context, "last_episode_played", 99);
        assertTrue(describe(request(tile, "")).containsAll(List.of("text:Play Something", "image:logo")));
    }

    /** Starts the activity a row's LaunchAction names, with its extras and the clicked id the renderer adds. */
    static <T extends android.app.Activity> T open(Class<T> activity, ActionBuilders.AndroidActivity launch, String clickableId) {
        // Fails early if the row launches a different activity than the one the test means to
        // open.
        assertEquals(activity.getName(), launch.getClassName());
        // The clicked id is added here by hand, as the renderer would add it.
        Intent intent = new Intent().setClassName(launch.getPackageName(), launch.getClassName()).putExtra(TileService.EXTRA_CLICKABLE_ID, clickableId);
        for (Map.Entry<String, Object> e : launch.getExtras().entrySet()) {
            // Only Integer, Boolean and String extras are copied; any other type fails the String
            // cast with a ClassCastException.
            if (e.getValue() instanceof Integer) intent.putExtra(e.getKey(), (Integer) e.getValue());
            else if (e.getValue() instanceof Boolean) intent.putExtra(e.getKey(), (Boolean) e.getValue());
            else intent.putExtra(e.getKey(), (String) e.getValue());
        }
        // setup() takes the activity through create, start and resume; the idle then runs anything
        // it posted.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void episodesTileListsPodcastsFilesAndPlaylistEpisodesAndOpensThem() throws Exception {
        int garden = podcast("Garden Hour");
        podcast("Astronomy Tonight");
        // "Pruning roses" is stored with download_status 0 and then added to the Morning playlist.
        int pruning = episode(garden, "Pruning roses", 0);
        int playlist = PlaylistStore.add(context, "Morning");
        PlaylistStore.addEpisode(context, playlist, pruning);
        // This wav in the cover directory is what the local-files screen lists.
        File local = WatchEpisodeTest.audio(new File(AppFiles.getCoverDirPath(context), "birdsong.wav"), 5);
        buyPremium();
        EpisodesTileService tile = Robolectric.buildService(EpisodesTileService.class).create().get();

        // podcasts (the default screen), by title
        List<ActionBuilders.AndroidActivity> launches = new ArrayList<>();
        List<String> shown = describe(request(tile, ""), launches);
        // Rows are sorted by title, so Astronomy Tonight comes first although it was inserted
        // second; that makes launches.get(1) the row for Garden Hour.
        assertEquals(List.of("text:Astronomy Tonight", "click:tile_podcast", "text:Garden Hour", "click:tile_podcast"), shown.subList(1, 5));
        assertEquals(EpisodeListActivity.class.getName(), launches.get(1).getClassName());
        assertEquals(garden, launches.get(1).getExtras().get("podcastId"));
        EpisodeListActivity list = open(EpisodeListActivity.class, launches.get(1), "tile_podcast");
        // The toolbar title shows that the podcastId extra opened the right podcast.
        assertEquals("Garden Hour", ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.recycler_list_toolbar)).getTitle().toString());

        // a playlist's episodes
        Prefs.put(context, "pref_display_tile_screen", playlist);
        launches.clear();
        assertEquals(List.of("text:Pruning roses", "click:tile_episode"), describe(request(tile, ""), launches).subList(1, 3));
        EpisodeActivity opened = open(EpisodeActivity.class, launches.get(0), "tile_episode");
        assertEquals("Pruning roses", ((TextView) opened.findViewById(R.id.episode_title)).getText().toString());

        // the local files
        Prefs.put(context, "pref_display_tile_screen", context.getResources().getInteger(R.integer.playlist_local));
        launches.clear();
        assertEquals(List.of("text:birdsong.wav", "click:tile_local"), describe(request(tile, ""), launches).subList(1, 3));
        assertEquals(local.getAbsolutePath(), launches.get(0).getExtras().get("local"));
        opened = open(EpisodeActivity.class, launches.get(0), "tile_local");
        assertEquals("birdsong.wav", ((TextView) opened.findViewById(R.id.episode_title)).getText().toString());
    }
}
