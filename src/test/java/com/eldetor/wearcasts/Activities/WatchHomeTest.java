/*
 * Exercises the watch's start screen, MainActivity, against a fixed data set. setUp empties the
 * shared tables and preferences and starts MediaPlayerService with its binder registered. It then
 * inserts two podcasts, five episodes and two playlists: Morning holds Owls and Roses, and Drive
 * holds Compost. Tests start the activity, wait until the current page's fragment shows a list
 * with an adapter, then move between pages and read row titles after a manual measure and layout.
 * Taps are checked through the intents the activity starts, and playback through the service's
 * private player and currentEpisode fields.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.wearable.compat.WearableActivityController;

import data.EpisodeDao;
import data.PlaylistStore;
import database.DatabaseHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import q8.Episode;
import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;

/** The watch's start screen: its pages (home, one per playlist, the watch's own lists), the start-page setting, ambient mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchHomeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // A per-test folder for the WAV written by the ambient test.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    // Row ids assigned in setUp; the Morning and Drive ids are what the start-page preferences
    // hold.
    private int garden, birds, morning, drive;
    // Episode ids in insertion order: 0 Roses, 1 Seeds in winter, 2 Compost, 3 Owls, 4 Swifts.
    private final List<Integer> episodes = new ArrayList<>();

    @Before
    public void setUp() {
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref"})
            DatabaseHelper.getInstance(context).getDatabase().delete(table, null, null);   // the open database outlives each test's application
        PrefsHelper.getPrefs(context).edit().clear().commit();   // and so do the preferences PrefsHelper keeps
        // A synchronous executor runs enqueued WorkManager jobs on the calling thread, so work
        // started by the screens completes in line.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Created and then bound, the same way as in WatchEpisodeTest, so the screens' connections
        // reach this instance.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // two podcasts with episodes, two user playlists holding some of them
        garden = podcast("Garden Hour");
        birds = podcast("Bird Notes");
        for (String title : new String[]{"Roses", "Seeds in winter", "Compost"}) episodes.add(episode(garden, title));
        for (String title : new String[]{"Owls", "Swifts"}) episodes.add(episode(birds, title));
        morning = PlaylistStore.add(context, "Morning");
        drive = PlaylistStore.add(context, "Drive");
        // Owls is added to Morning before Roses, and the Morning page later lists Owls first.
        PlaylistStore.addEpisode(context, morning, episodes.get(3));
        PlaylistStore.addEpisode(context, morning, episodes.get(0));
        PlaylistStore.addEpisode(context, drive, episodes.get(2));
    }

    @After
    public void tearDown() throws InterruptedException {
        started.destroy();
        // A real-time pause after destroying the service, before the next test clears the shared
        // tables.
        Thread.sleep(200);
    }

    private int podcast(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", "http://localhost:8765/" + title.replace(' ', '_') + ".xml");
        return (int) DatabaseHelper.getInstance(context).getDatabase().insert("tbl_podcasts", null, values);
    }

    private int episode(int podcastId, String title) {
        ContentValues values = new ContentValues();
        values.put("pid", podcastId);
        values.put("title", title);
        values.put("mediaurl", "http://localhost:8765/" + title.replace(' ', '_') + ".mp3");
        // Every episode is inserted flagged as new.
        values.put("new", 1);
        return (int) DatabaseHelper.getInstance(context).insert(values);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 passes of 10 ms looper time plus a 5 ms sleep. The final assert runs the
        // check once more and reports the timeout.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        // The wait covers both the adapter and the current page's list, so tests can read the
        // start page at once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ViewPager2 pager = controller.get().findViewById(R.id.main_pager);
        runUntil(() -> pager.getAdapter() != null && page(controller.get(), pager.getCurrentItem()) != null);
        return controller;
    }

    private static ViewPager2 pager(MainActivity activity) {
        return activity.findViewById(R.id.main_pager);
    }

    /** The list of the pager's page, once its rows are shown. */
    private static RecyclerView page(MainActivity activity, int position) {
        // FragmentStateAdapter tags page fragments "f" plus the item id; looking up by position
        // relies on ids equalling positions, as default ids do.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        // Null until the fragment's view exists and its list has an adapter; runUntil polls on
        // that.
        if (fragment == null || fragment.getView() == null) return null;
        RecyclerView list = fragment.getView().findViewById(R.id.watch_list);
        return list.getAdapter() == null ? null : list;
    }

    private static List<String> titles(RecyclerView list) {
        // An exact 400 by 2000 pixel measure makes the list lay out its children; only rows that
        // fit in that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.watch_row_title)).getText().toString());
        return titles;
    }

    private List<String> showPage(MainActivity activity, int position) throws InterruptedException {
        // Jumps without smooth scrolling, so the page fragment can be created during the looper
        // idling that follows.
        pager(activity).setCurrentItem(position, false);
        runUntil(() -> page(activity, position) != null);
        return titles(page(activity, position));
    }

    @Test
    public void homePageAndOnePagePerPlaylistWithTheirEpisodes() throws Exception {
        podcast("Empty Talk");   // no episodes: left out while "hide empty podcasts" is on
        PrefsHelper.putValue(context, "pref_hide_empty", true);
        // Seeds in winter is marked downloaded, so it is the only row on the downloads page,
        // position 7.
        EpisodeDao.updateValue(context, episodes.get(1), "download_status", android.app.DownloadManager.STATUS_SUCCESSFUL);
        String[] published = {"2026-03-10", "2026-03-03", "2026-02-24", "2026-03-05", "2026-02-27"};   // each feed stored newest first
        // published[i] goes to episodes.get(i), which gives the latest-first order Roses, Owls,
        // Seeds in winter, Swifts, Compost checked on page 4.
        for (int i = 0; i < published.length; i++)
            DatabaseHelper.getInstance(context).getDatabase().execSQL("UPDATE tbl_podcast_episodes SET pubDate = ? WHERE id = ?",
                    new Object[]{published[i] + " 08:00:00", episodes.get(i)});
        MainActivity activity = start(new Intent(context, MainActivity.class)).get();
        ViewPager2 pager = pager(activity);
        // 9 = home + Morning + Drive + the six further lists.
        assertEquals(9, pager.getAdapter().getItemCount());   // then new, latest, local files, in progress, downloads, radio
        assertEquals(0, pager.getCurrentItem());
        // Bird Notes comes before Garden Hour although it was inserted after it, and Empty Talk is
        // absent.
        assertEquals(List.of("Bird Notes", "Garden Hour"), showPage(activity, 0));
        // Page 1 is Morning in the order its episodes were added; page 2 is Drive.
        assertEquals(List.of("Owls", "Roses"), showPage(activity, 1));
        assertEquals(List.of("Compost"), showPage(activity, 2));
        assertEquals(List.of("Roses", "Owls", "Seeds in winter", "Swifts", "Compost"), showPage(activity, 4));   // latest first
        assertEquals(List.of("Seeds in winter"), showPage(activity, 7));

        // a tap on an episode opens it in EpisodeActivity with what that screen reads
        page(activity, 2).getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // podcast tap.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(drive, opened.getIntExtra("playlistid", 0));
        assertEquals(episodes.get(2).intValue(), ((Episode) opened.getSerializableExtra("episode")).getEpisodeId());

        // a tap on a podcast opens its episode list with the podcast EpisodeListActivity reads
        showPage(activity, 0);
        // Child 1 of the home list is Garden Hour, the second podcast by title.
        page(activity, 0).getChildAt(1).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeListActivity.class.getName(), opened.getComponent().getClassName());
        ItemInfo podcast = (ItemInfo) opened.getSerializableExtra("podcast");
        assertEquals(garden, podcast.getPodcastId());
        assertEquals(context.getResources().getInteger(R.integer.playlist_episodes), opened.getIntExtra("playlistid", 0));
        EpisodeListActivity list = Robolectric.buildActivity(EpisodeListActivity.class, opened).setup().get();
        // Idles the looper so the new screen's pending work, including its toolbar title, is done
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Garden Hour", ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.recycler_list_toolbar)).getTitle().toString());
        assertEquals("Garden Hour", podcast.getFeed().getTitle());
    }

    @Test
    public void startPageFollowsHomeScreenSettingAndLastViewedPlaylist() throws Exception {
        // The setting holds a playlist id as a string; Drive's id maps to page 2.
        PrefsHelper.putValue(context, "pref_display_home_screen", String.valueOf(drive));
        ActivityController<MainActivity> first = start(new Intent(context, MainActivity.class));
        assertEquals(2, pager(first.get()).getCurrentItem());
        first.pause().stop().destroy();

        // a page viewed while the screen stays started wins over the setting
        PrefsHelper.putValue(context, "last_viewed_playlist", morning);
        ActivityController<MainActivity> second = start(new Intent(context, MainActivity.class));
        // Morning is page 1, although the setting still names Drive.
        assertEquals(1, pager(second.get()).getCurrentItem());
        second.pause().stop().destroy();

        // "last opened podcast": the home page, and the podcast's episode list opened over it
        PrefsHelper.putValue(context, "pref_display_home_screen", String.valueOf(context.getResources().getInteger(R.integer.home_screen_option_last_opened_podcast)));
        // With this option the pager stays on home and the stored podcast's list is started over
        // it.
        PrefsHelper.putValue(context, "last_opened_podcast", birds);
        ActivityController<MainActivity> third = start(new Intent(context, MainActivity.class));
        assertEquals(0, pager(third.get()).getCurrentItem());
        Intent opened = shadowOf(third.get()).getNextStartedActivity();
        assertEquals(EpisodeListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(birds, ((ItemInfo) opened.getSerializableExtra("podcast")).getPodcastId());
        third.pause().stop().destroy();

        // "Downloads", and the finished-downloads notification's tap, open the downloads page
        PrefsHelper.putValue(context, "pref_display_home_screen", String.valueOf(context.getResources().getInteger(R.integer.playlist_downloads)));
        // The downloads list id selects page 7.
        assertEquals(7, pager(start(new Intent(context, MainActivity.class)).get()).getCurrentItem());
        PrefsHelper.putValue(context, "pref_display_home_screen", String.valueOf(morning));
        // With Morning configured, the downloads_finished extra still opens page 7.
        assertEquals(7, pager(start(new Intent(context, MainActivity.class).putExtra("downloads_finished", true)).get()).getCurrentItem());
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    private File audio(int seconds) throws Exception {
        return WatchEpisodeTest.audio(new File(folder.getRoot(), "seeds.wav"), seconds);
    }

    @Test
    public void ambientShowsClockAndPlayingEpisodesProgress() throws Exception {
        // the watch plays an episode's local file, as EpisodeActivity asks the session
        Episode playing = EpisodeDao.getEpisode(context, episodes.get(1));
        // The WAV path goes into the episode's summary and the local-file media type into
        // playlistid; this bundle is what start_playback receives.
        playing.setSummary(audio(120).getPath());
        Bundle bundle = new Bundle();
        bundle.putSerializable("play_episode", playing);
        bundle.putInt("playlistid", context.getResources().getInteger(R.integer.media_type_local_file));
        MediaControllerCompat player = new MediaControllerCompat(context, service.getSessionToken());
        player.getTransportControls().sendCustomAction("start_playback", bundle);
        // Playback must be running before the home screen starts, so ambient mode has an episode
        // to show.
        runUntil(() -> player.getPlaybackState() != null && player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        MainActivity activity = start(new Intent(context, MainActivity.class)).get();
        // Entering ambient hides the pager and shows the clock, play/pause and the progress ring.
        WearableActivityController.setAmbient(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_ambient_clock).getVisibility());
        assertEquals(View.GONE, pager(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_playpause).getVisibility());
        CircularProgressIndicator ring = activity.findViewById(R.id.main_progress_ambient);
        runUntil(() -> ring.getVisibility() == View.VISIBLE && ring.getProgress() > 0);
        // The ring's maximum tracks the 120 s file within 500 ms.
        assertEquals(120_000, ring.getMax(), 500);
        int progress = ring.getProgress();
        // Progress must grow by more than 500 ms, so the ring keeps updating while ambient.
        runUntil(() -> ring.getProgress() > progress + 500);

        WearableActivityController.setAmbient(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.main_ambient_clock).getVisibility());
        assertEquals(View.VISIBLE, pager(activity).getVisibility());
    }

    /** Played from a playlist page, its next episode follows the end of one and skip-to-next; the tile's keys follow. */
    @Test
    public void playlistPageEpisodesFollowEachOther() throws Exception {
        PrefsHelper.putValue(context, "auto_start_playback_alert_shown", true);
        // Both set before anything opens: the auto-start alert counts as already shown, and
        // alternate controls are on.
        PrefsHelper.putValue(context, "pref_playback_alt_controls", true);
        for (int i : new int[]{3, 0}) {                                      // Morning: Owls (2 s), Roses, both downloaded
            EpisodeDao.updateValue(context, episodes.get(i), "download_status", android.app.DownloadManager.STATUS_SUCCESSFUL);
            // Owls gets 2 seconds so it ends quickly; Roses gets 60.
            WatchEpisodeTest.audio(app.media.util.AppFiles.getEpisodeFileById(context, episodes.get(i)), i == 3 ? 2 : 60);
        }
        ActivityController<MainActivity> home = start(new Intent(context, MainActivity.class));
        MainActivity activity = home.get();
        assertEquals(List.of("Owls", "Roses"), showPage(activity, 1));
        page(activity, 1).getChildAt(0).performClick();
        home.pause().stop();                                                 // the episode screen covers it
        // The intent the row tap started is used to build the episode screen.
        EpisodeActivity screen = Robolectric.buildActivity(EpisodeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        runUntil(() -> org.robolectric.util.ReflectionHelpers.getField(screen, "mediaController") != null);
        screen.findViewById(R.id.episode_play_pause).performClick();
        // Owls, the first row, plays first.
        runUntil(() -> playing() == episodes.get(3));
        runUntil(() -> playing() == episodes.get(0));                       // Owls ended: Roses follows
        // The last-played preferences end up naming Roses and Morning.
        runUntil(() -> q8.Prefs.getInt(context, "last_episode_played") == episodes.get(0));
        assertEquals(morning, q8.Prefs.getInt(context, "last_playlist_played"));
        // skipToNext from Roses, the last episode in Morning, wraps to Owls.
        new MediaControllerCompat(context, service.getSessionToken()).getTransportControls().skipToNext();
        runUntil(() -> playing() == episodes.get(3));                       // from the last, the first
    }

    private int playing() {
        ItemInfo episode = org.robolectric.util.ReflectionHelpers.getField(service, "currentEpisode");
        androidx.media3.common.Player player = org.robolectric.util.ReflectionHelpers.getField(service, "player");
        // 0 unless an episode is set and the player exists and is playing, so each poll matches
        // only an episode that is actually sounding.
        return episode != null && player != null && player.isPlaying() ? episode.getEpisodeId() : 0;
    }
}
