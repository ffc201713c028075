/*
 * Feeds the phone's sync service data items as the watch would send them and checks what each one
 * changes: the player's session, notifications, preferences, downloads, files, the database and
 * the items sent back. Each test clears preferences and podcast rows first and listens for items
 * the phone writes under "/phone_" paths. fromWatch builds a typed data item from name/value
 * pairs, puts it and idles the main looper so handlers finish before the asserts. Later waits poll
 * with short real sleeps, and delayed work is reached by moving the fake clock.
 */
package com.eldetor.wearcasts.Services;

import android.content.pm.PackageManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import app.database.DatabaseHelper;
import app.media.util.AppFiles;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;

/** The phone's SyncService, fed the watch's data items through the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {stubs.MediaSessionRouter.SessionShadow.class, stubs.MediaSessionRouter.TransportShadow.class, stubs.MediaSessionRouter.ControllerShadow.class})
public class SyncServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // Items the phone sends to the watch, oldest first; sent(key) picks the last one carrying a
    // given key.
    private final List<DataMap> sentToWatch = new ArrayList<>();

    @Before
    public void setUp() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Preferences and podcast rows are wiped first, so each test starts with no premium, no
        // settings and no watchlist rows.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        DatabaseHelper.open(context).getDatabase().delete("tbl_podcasts", null, null);
        // Only "/phone_" paths are collected, leaving out the watch's own "/watch_1" items that
        // the same client reports.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sentToWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
    }

    /** The watch puts a data item under a "/watch" path: the message key, then name/value pairs. */
    @SuppressWarnings("unchecked")
    static void fromWatch(Context context, String key, Object... pairs) {
        // Every item is put under "/watch_1", whatever its message key.
        PutDataMapRequest request = PutDataMapRequest.create("/watch_1");
        DataMap map = request.getDataMap();
        // The message key is stored as a true boolean, which is how handlers tell one message from
        // another.
        map.putBoolean(key, true);
        // Pairs alternate name then value; an odd number of arguments fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String) map.putString(name, (String) value);
            else if (value instanceof Integer) map.putInt(name, (Integer) value);
            else if (value instanceof Boolean) map.putBoolean(name, (Boolean) value);
            else if (value instanceof Float) map.putFloat(name, (Float) value);
            else if (value instanceof Asset) map.putAsset(name, (Asset) value);
            else if (((List<?>) value).get(0) instanceof Integer) map.putIntegerArrayList(name, new ArrayList<>((List<Integer>) value));
            else map.putStringArrayList(name, new ArrayList<>((List<String>) value));
        }
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        // Idling runs the data listener and its handler on the main looper before fromWatch
        // returns, without moving the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fromWatch(String key, Object... pairs) {
        fromWatch(context, key, pairs);
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms real sleep and a main-looper idle, about five seconds, for
        // work done on other threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails with "timed out" rather than
        // returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    private Notification posted(int idRes) {
        // The notification id is read from an integer resource; null means nothing is posted under
        // it.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(context.getResources().getInteger(idRes));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" rather than a null reference.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The last item sent to the watch with this key. */
    private DataMap sent(String key) {
        DataMap found = null;
        // Scans every item so that the last match wins.
        for (DataMap map : sentToWatch) if (map.containsKey(key)) found = map;
        return found;
    }

    @Test
    public void watchItemsChangeThePhone() throws Exception {
        // continue on phone: the phone's player (bound through its MediaBrowser) takes the episode where the watch left it
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // No auto_play is sent, so the episode is loaded at the watch's position, 65 s, and left
        // stopped.
        fromWatch("_syncepisode_to_phone", "playlistid", 4, "title", "Frost care", "episodeid", 9, "podcastid", 3, "position", 65000,
                "duration", 600000, "url", "http://localhost:8765/frost.mp3", "podcast_title", "Garden Hour");
        runUntil(() -> player.currentEpisode != null);
        assertEquals("Frost care", player.currentEpisode.getTitle());
        assertEquals(9, player.currentEpisode.getEpisodeId());
        // The podcast title from the item becomes the title of the episode's callback.
        assertEquals("Garden Hour", player.currentEpisode.getCallback().getTitle());
        PlaybackStateCompat state = player.mediaSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        assertEquals(65000, state.getPosition());

        // new episodes: numbered notification with mark-read, add-to-playlist and download actions; the watch is asked for its list
        fromWatch("_new_episodes_notification", "new_episodes_count", 3, "new_episodes_titles", List.of("A", "B", "C"),
                "playlist_id", 4, "playlist_name", "Morning", "episodeids", List.of(11, 12, 13), "download_to_watch", true);
        Notification news = posted(R.integer.new_episodes_notification_id);
        // The number and title follow new_episodes_count, and the three actions come from the
        // playlist id, the episode ids and download_to_watch being present.
        assertEquals(3, news.number);
        assertEquals(3, news.actions.length);
        assertEquals("3 new episodes", text(news, Notification.EXTRA_TITLE));
        assertNotNull(sent("_getsubscriptions"));
        // The same item makes the phone ask the watch for its subscriptions and set refresh_vp.
        assertTrue(PrefsHelper.getBoolean2(context, "refresh_vp"));

        // downloads finished on the watch: a notification, then a second later the viewed podcast is asked for again
        PrefsHelper.putValue(context, "last_viewed_podcast", 7);
        fromWatch("_download_status", "downloads_succeeded_count", 2, "downloads_failed_count", 0, "downloads_succeeded_titles", List.of("A", "B"));
        assertEquals(2, posted(R.integer.download_complete_notification_id).number);
        // Only after a second of fake time does the phone ask again for podcast 7, the last viewed
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(7, sent("_getsubscriptionepisodes").getInt("podcastid"));

        // episodes the watch could not download are downloaded on the phone (premium, auto download on)
        PrefsHelper.putValue(context, "premium", true);
        PrefsHelper.putValue(context, "pref_auto_download", true);
        fromWatch("_auto_download", "episode_ids", List.of("21", "22"), "episode_titles", List.of("T1", "T2"),
                "episode_media_urls", List.of("http://localhost:8765/t1.mp3", "http://localhost:8765/t2.mp3"));
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // Each id with a URL becomes one DownloadManager request, two here.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // malformed: the media URLs under another name; the whole item is ignored
        fromWatch("_auto_download", "episode_ids", List.of("23"), "episode_titles", List.of("T3"), "media_urls", List.of("http://localhost:8765/t3.mp3"));
        // With episode_media_urls missing, no request is made for episode 23.
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // the watch's settings become the phone's preferences
        fromWatch("_settings_watch", "skip_back", 10, "header_color", 5, "home_screen", 3, "playback_speed", 1.5f, "playlistid", 4, "shuffle_playback", true);
        assertEquals(10, PrefsHelper.getInt2(context, "skip_back"));
        assertEquals("5", PrefsHelper.getString2(context, "pref_header_color"));
        assertEquals(3, PrefsHelper.getInt2(context, "pref_display_home_screen"));
        assertEquals(1.5f, PrefsHelper.getFloat2(context, "pref_local_playback_speed"), 0f);
        assertTrue(PrefsHelper.getBoolean2(context, "pref_4_shuffle_playback"));

        // bug report: the watch's report is saved and offered to a mail app
        fromWatch("_bug_report_response", "listen_time_monthly_seconds", 120, "report", Asset.createFromBytes(new byte[]{1, 2, 3}));
        // The mail app is offered through a chooser, so the ACTION_SEND intent sits inside the
        // started intent as EXTRA_INTENT.
        runUntil(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject carries the monthly listen time in seconds from the item, 120 here.
        assertEquals("Bug report (120)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        // The asset's three bytes are written unchanged to WearCasts_BugReport.zip in the app's
        // external files folder.
        assertEquals(3, new File(context.getExternalFilesDir(null), "WearCasts_BugReport.zip").length());

        // the last queued file reached the watch
        context.getSharedPreferences("uploads", Context.MODE_PRIVATE).edit().putString("5", "/music/x.mp3").commit();
        fromWatch("_fileuploadprogress", "finished", true, "id", 5, "file_name", "x.mp3");
        assertEquals("All files were sent to the watch", text(posted(R.integer.uploads_complete_notification_id), Notification.EXTRA_TITLE));
        // Finishing the last queued id leaves the queue empty and posts the uploads-complete
        // notification.
        assertTrue(context.getSharedPreferences("uploads", Context.MODE_PRIVATE).getAll().isEmpty());

        // a podcast added to the phone's watchlist from the watch
        fromWatch("_add_watchlist", "title", "Night Sky", "url", "http://localhost:8765/sky.xml", "thumbnail", "http://localhost:8765/sky.png");
        // One row must hold all three values, so a second insert or a field stored under another
        // column would fail the count.
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.open(context).getDatabase(), "tbl_podcasts",
                "title = 'Night Sky' AND url = 'http://localhost:8765/sky.xml' AND thumbnail_url = 'http://localhost:8765/sky.png'", null));
    }

    @Test
    public void autoDownloadKeepsToItsRules() throws Exception {
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // An episode file is found by its id; writing one for 31 marks that episode as already on
        // the phone.
        File existing = AppFiles.getEpisodeFileById(context, 31);
        existing.getParentFile().mkdirs();
        Files.writeString(existing.toPath(), "audio");
        // Three cases in one item: 31 has a file, -4 is a stream because of its "-" id, and 32 has
        // neither.
        Object[] item = {"episode_ids", List.of("31", "-4", "32"), "episode_titles", List.of("Have", "Stream", "Missing"),
                "episode_media_urls", List.of("http://localhost:8765/31.mp3", "http://localhost:8765/s.mp3", "http://localhost:8765/32.mp3")};

        // not premium: nothing, even with auto download on
        PrefsHelper.putValue(context, "pref_auto_download", true);
        fromWatch("_auto_download", item);
        // With auto download on but no premium, nothing is enqueued.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // premium: only the episode with no file, and no stream ("-" id)
        PrefsHelper.putValue(context, "premium", true);
        fromWatch("_auto_download", item);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The one request enqueued is for episode 32's URL.
        assertEquals("http://localhost:8765/32.mp3", shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());

        // deleting: local files only inside the app's folder; episode files by id
        File inside = new File(context.getExternalFilesDir(null), "song.mp3");
        // keep.mp3 sits in the parent of the app's external files folder, reached by the name
        // "../keep.mp3".
        File outside = new File(context.getExternalFilesDir(null).getParentFile(), "keep.mp3");
        Files.writeString(inside.toPath(), "x");
        Files.writeString(outside.toPath(), "x");
        // Local deletion takes names relative to the app's folder; song.mp3 goes while the name
        // that leads outside the folder leaves keep.mp3 alone.
        fromWatch("_auto_download", "delete", true, "local", true, "filenames", List.of("song.mp3", "../keep.mp3"));
        assertFalse(inside.exists());
        assertTrue(outside.exists());
        // Without "local", the ids name episode files, so 31's file is removed.
        fromWatch("_auto_download", "delete", true, "episode_ids", List.of("31"));
        assertFalse(existing.exists());
    }

    @Test
    public void premiumStateAndSettingsFollowTheWatch() {
        PrefsHelper.putValue(context, "pref_auto_download", true);
        PrefsHelper.putValue(context, "pref_keywords_enable", true);
        PrefsHelper.putValue(context, "pref_display_home_screen", 3);

        // A full premium item with select on sets premium_select and keeps auto download.
        fromWatch("_premium_resync", "full", true, "select", true);
        assertTrue(PrefsHelper.getBoolean2(context, "premium_select"));
        assertTrue(PrefsHelper.getBoolean2(context, "pref_auto_download"));
        // premium lapsed on the watch: the premium-only settings go
        fromWatch("_premium_resync", "full", false, "select", false);
        assertFalse(PrefsHelper.getBoolean2(context, "premium"));
        assertFalse(PrefsHelper.hasPreference(context, "pref_auto_download"));
        assertFalse(PrefsHelper.hasPreference(context, "pref_keywords_enable"));

        // a home screen the phone does not have clears the phone's choice; no local speed falls back to the playback speed;
        // no playlist, no shuffle setting
        int superSync = context.getResources().getInteger(R.integer.home_screen_super_sync);
        // home_screen_super_sync is the home screen value sent; a local speed of 0 counts as none.
        fromWatch("_settings_watch", "home_screen", superSync, "playback_speed", 1.25f, "local_playback_speed", 0f);
        assertFalse(PrefsHelper.hasPreference(context, "pref_display_home_screen"));
        assertEquals(1.25f, PrefsHelper.getFloat2(context, "pref_local_playback_speed"), 0f);
        // The key checked is the one a playlist id of 0 would form, after the pattern of
        // pref_4_shuffle_playback.
        assertFalse(PrefsHelper.hasPreference(context, "pref_0_shuffle_playback"));
    }

    @Test
    public void uploadsAndProgressNotifications() throws Exception {
        // one file of two reached the watch: its own notification, the rest of the queue is sent at once
        File a = new File(context.getFilesDir(), "a.mp3");
        File b = new File(context.getFilesDir(), "b.mp3");
        Files.writeString(a.toPath(), "aa");
        Files.writeString(b.toPath(), "bbb");
        // Two uploads are queued, ids 5 and 6, each mapped to the path of its file.
        context.getSharedPreferences("uploads", Context.MODE_PRIVATE).edit().putString("5", a.getPath()).putString("6", b.getPath()).commit();
        // The last viewed playlist is set to the auto_complete_playlist_id resource value before
        // the upload finishes.
        PrefsHelper.putValue(context, "last_viewed_playlist", context.getResources().getInteger(R.integer.auto_complete_playlist_id));
        fromWatch("_fileuploadprogress", "finished", true, "id", 5, "file_name", "a.mp3");
        // A finished file gets its own progress notification; the complete notification stays off
        // while id 6 is still queued.
        assertEquals("a.mp3 was sent to the watch", text(posted(R.integer.file_transfer_progress_notification_id), Notification.EXTRA_TITLE));
        assertNull(posted(R.integer.uploads_complete_notification_id));
        // The phone asks the watch to sync playlist -3 after the file arrives.
        assertEquals(-3, sent("_sync_playlist").getInt("playlist"));
        runUntil(() -> sent("_uploadfile") != null);
        assertEquals(6, sent("_uploadfile").getInt("id"));
        assertEquals("b.mp3", sent("_uploadfile").getString("filename"));
        // Only the playlist sync and the next upload, id 6 with b.mp3, reach the watch, and
        // sending b empties the queue.
        assertEquals(2, sentToWatch.size());
        assertTrue(context.getSharedPreferences("uploads", Context.MODE_PRIVATE).getAll().isEmpty());

        // podcast refresh on the watch: "updating" first, then progress once counted, removed at the end
        fromWatch("_syncing_podcast", "podcastid", 3, "count", 0, "size", 4, "name", "Garden Hour");
        assertEquals("Updating Garden Hour", text(posted(R.integer.podcast_updating_notification_id), Notification.EXTRA_TITLE));
        assertEquals(0, posted(R.integer.podcast_updating_notification_id).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A count of 2 of 4 changes the title to "updated" and sets the progress to 2.
        fromWatch("_syncing_podcast", "podcastid", 3, "count", 2, "size", 4, "name", "Garden Hour");
        assertEquals("Garden Hour updated", text(posted(R.integer.podcast_updating_notification_id), Notification.EXTRA_TITLE));
        assertEquals(2, posted(R.integer.podcast_updating_notification_id).extras.getInt(Notification.EXTRA_PROGRESS));
        // Podcast id 0 removes the updating notification.
        fromWatch("_syncing_podcast", "podcastid", 0);
        assertNull(posted(R.integer.podcast_updating_notification_id));

        // keyword matches on the watch: shown unless the user turned them off
        PrefsHelper.putValue(context, "pref_keywords_show_notification", false);
        // With pref_keywords_show_notification false, a keyword alert posts nothing.
        fromWatch("_keywords_alert", "new_keywords_count", 2);
        assertNull(posted(R.integer.podcast_keywords_notification_id));
        // Removing the preference brings back the default, and the alert posts its text with the
        // count, 2.
        PrefsHelper.remove(context, "pref_keywords_show_notification");
        fromWatch("_keywords_alert", "new_keywords_count", 2);
        assertEquals("2 episodes match your keywords", text(posted(R.integer.podcast_keywords_notification_id), Notification.EXTRA_TEXT));
    }
}
