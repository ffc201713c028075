/*
 * Drives PodcastPreferencesActivity under Robolectric while the test answers the phone's
 * data-layer requests the way a watch would. The start helper registers a data listener that
 * records every "/phone_" map in sent and answers the first settings request with a
 * "/watch/podcast_settings" item that the test's consumer fills. It then launches the screen for
 * podcast 7 with three playlists and idles the main looper, so the reply is applied before any
 * assertion. The choose helper clicks a row, picks a label in the dialog that opens, and returns
 * the single map that pick added to sent. Each test sets the premium flags it needs after
 * clearPrefs and before start.
 */
package com.eldetor.wearcasts.Activities;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.media.util.WearCastsUtils;

/** PodcastPreferencesActivity against a watch played by the test on the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesActivityTest {
    /**
     * The Robolectric application is shared by the preference writes, the data client and the
     * activities built from intents.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the phone put on the data layer ("/phone_" paths), in order. */
    private final List<DataMap> sent = new ArrayList<>();

    /** PrefsHelper keeps its SharedPreferences across tests. */
    @Before
    public void clearPrefs() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        // commit writes synchronously, so the clear is finished before the test stores its own
        // flags.
        PrefsHelper.getPrefs(context).edit().clear().commit();
    }

    /**
     * Only the sort order and name are set; the sort order is what the screen uses for a playlist:
     * the watch value 5 shows "Drive", and picking "Morning" sends "2".
     */
    private static Category playlist(int sortOrder, String name) {
        Category category = new Category();
        category.setSortOrder(sortOrder);
        category.setName(name);
        return category;
    }

    /** Starts the screen as SubscriptionsFragment does; the watch answers the settings request with reply. */
    private PodcastPreferencesActivity start(Consumer<DataMap> reply) {
        // The listener is registered before the activity is built, so the settings request sent
        // during setup is already seen.
        Wearable.getDataClient(context).addListener(events -> {
            for (DataEvent event : events) {
                // The reply written below sits under "/watch/...", so this check keeps the
                // listener from recording or answering its own item.
                if (!event.getDataItem().getUri().getPath().startsWith("/phone_")) continue;
                DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                sent.add(map);
                // Only the opening request is answered; every change the screen saves carries
                // "save", so it is recorded in sent but gets no reply.
                if (map.containsKey("_phone_podcast_settings") && !map.containsKey("save")) {
                    PutDataMapRequest answer = PutDataMapRequest.create("/watch/podcast_settings");
                    answer.getDataMap().putBoolean("_watch_podcast_settings", true);
                    // The test's values go into the same map before it is put, so they arrive in
                    // one item together with the reply flag.
                    reply.accept(answer.getDataMap());
                    // Putting from inside the listener sends the answer back through the same data
                    // client, where the activity receives it.
                    Wearable.getDataClient(context).putDataItem(answer.asPutDataRequest());
                }
            }
        });
        HashMap<String, Object> args = new HashMap<>();
        args.put("podcastid", 7);
        args.put("podcast_title", "Garden Hour");
        args.put("podcast_url", "http://localhost:8765/garden.xml");
        // Sort orders 2, 5 and -1 give the screen three playlists to map against the watch's
        // auto_assign_playlist value.
        args.put("playlists", new ArrayList<>(List.of(playlist(2, "Morning"), playlist(5, "Drive"), playlist(-1, "Hidden"))));
        // setup() takes the activity through create, start and resume; the settings request goes
        // out during this.
        PodcastPreferencesActivity activity = Robolectric.buildActivity(PodcastPreferencesActivity.class,
                WearCastsUtils.createIntent(context, PodcastPreferencesActivity.class, args)).setup().get();
        // Idling runs the queued data callbacks, so the watch's reply has reached the form when
        // start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The id must name a TextView or the cast fails.
     */
    private static String text(PodcastPreferencesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the row, picks the row labelled label in the dialog's list and returns what was sent. */
    private DataMap choose(PodcastPreferencesActivity activity, int rowId, String label) {
        activity.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The chooser dialog's rows live in R.id.lvSubscriptions.
        ListView list = dialog.findViewById(R.id.lvSubscriptions);
        int position = -1;
        // Every row is checked and the last match wins; with no match position stays -1 and the
        // assertion fails with the label as its message.
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows are matched whether
            // or not they are laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.radio)).getText().toString().equals(label)) position = i;
        }
        assertTrue(label, position >= 0);
        // The count before the click lets the check below demand exactly one new map from the
        // pick.
        int before = sent.size();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // A pick must both close the dialog and send one map.
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, sent.size());
        return sent.get(sent.size() - 1);
    }

    @Test
    public void editsEachSettingAndSendsItToTheWatch() {
        // With premium set the pro rows stay enabled, unlike the free-user test.
        PrefsHelper.putValue(context, "premium", true);
        PodcastPreferencesActivity activity = start(watch -> {
            watch.putBoolean("auto_download", true);
            watch.putInt("download_count", 3);
            watch.putInt("sort_order", 1);
            watch.putInt("episode_limit", 25);
            watch.putInt("auto_mark_played", 7);
            watch.putString("playback_speed", "1.5f");
            watch.putInt("auto_assign_playlist", 5);
            watch.putInt("skip_time", 30);
            watch.putBoolean("notification", true);
        });

        // the request, then the form filled from the watch's reply
        assertTrue(sent.get(0).getBoolean("_phone_podcast_settings"));
        // The request carries podcast id 7 taken from the intent arguments.
        assertEquals(7, sent.get(0).getInt("podcastid"));
        // A visible form and a hidden progress bar show the reply was handled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressIndicator).getVisibility());
        assertTrue(((CompoundButton) activity.findViewById(R.id.auto_download)).isChecked());
        // The watch's numbers become labels: download_count 3 gives "3 episodes", sort_order 1
        // "Newest first", auto_mark_played 7 "After 7 days", "1.5f" "1.5x", and playlist 5
        // "Drive".
        assertEquals("3 episodes", text(activity, R.id.download_count));
        assertEquals("Newest first", text(activity, R.id.sort_order));
        assertEquals("25 episodes", text(activity, R.id.episode_limit));
        assertEquals("After 7 days", text(activity, R.id.auto_mark_played));
        assertEquals("1.5x", text(activity, R.id.playback_speed));
        assertEquals("Drive", text(activity, R.id.auto_assign_playlist));
        assertEquals("30", text(activity, R.id.skip_time));
        assertTrue(((CompoundButton) activity.findViewById(R.id.notification)).isChecked());

        // the advanced rows are hidden until the box is ticked; the choice is stored and sent to the watch
        assertEquals(View.GONE, activity.findViewById(R.id.sort_order_label).getVisibility());
        // Ticking the box sends a "_settings_phone" map rather than a podcast save.
        activity.findViewById(R.id.advanced_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.get(sent.size() - 1).getBoolean("_settings_phone"));
        assertTrue(sent.get(sent.size() - 1).getBoolean("podcast_show_advanced_settings"));
        // After the tick each of these six views is visible.
        for (int id : new int[]{R.id.sort_order_label, R.id.episode_limit_label, R.id.playback_speed_label, R.id.auto_mark_played_label, R.id.skip_time_container, R.id.notification}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // each change goes to the watch at once with the podcast and the save flag
        DataMap change = choose(activity, R.id.download_count_label, "5 episodes");
        // Values go out as strings, though the watch sent ints: 3 arrived as an int and "5" is
        // sent.
        assertEquals("5", change.getString("download_count"));
        assertTrue(change.getBoolean("_phone_podcast_settings") && change.getBoolean("save"));
        assertEquals(7, change.getInt("podcastid"));
        assertEquals("5 episodes", text(activity, R.id.download_count));
        // The watch's 1 showed "Newest first"; "Oldest first" is sent as "2".
        assertEquals("2", choose(activity, R.id.sort_order_label, "Oldest first").getString("sort_order"));
        assertEquals("Oldest first", text(activity, R.id.sort_order));
        assertEquals("50", choose(activity, R.id.episode_limit_label, "50 episodes").getString("episode_limit"));
        assertEquals("30", choose(activity, R.id.auto_mark_played_label, "After 30 days").getString("auto_mark_played"));
        // Speed goes back in the watch's "2.0f" form while the row shows "2.0x".
        assertEquals("2.0f", choose(activity, R.id.playback_speed_label, "2.0x").getString("playback_speed"));
        assertEquals("2.0x", text(activity, R.id.playback_speed));
        assertEquals("2", choose(activity, R.id.auto_assign_playlist_label, "Morning").getString("auto_assign_playlist"));
        // "Downloads" is none of the three playlists and is sent as "0".
        assertEquals("0", choose(activity, R.id.auto_assign_playlist_label, "Downloads").getString("auto_assign_playlist"));
        assertEquals("Downloads", text(activity, R.id.auto_assign_playlist));

        // The box was checked, so the click sends "false" under auto_download_podcast, not the
        // watch's auto_download key, and hides the download count row.
        activity.findViewById(R.id.auto_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", sent.get(sent.size() - 1).getString("auto_download_podcast"));
        assertEquals(View.GONE, activity.findViewById(R.id.download_count_label).getVisibility());
        activity.findViewById(R.id.notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", sent.get(sent.size() - 1).getString("notification"));
        TextView skipTime = activity.findViewById(R.id.skip_time);
        // The padded " 45 " is sent as "45", and only once IME_ACTION_DONE fires.
        skipTime.setText(" 45 ");
        skipTime.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45", sent.get(sent.size() - 1).getString("skip_time"));
        TextView name = activity.findViewById(R.id.podcast_name);
        // A rename is sent like the other changes, with "save" and podcast id 7.
        name.setText("Garden Hour Weekly");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        DataMap rename = sent.get(sent.size() - 1);
        assertEquals("Garden Hour Weekly", rename.getString("podcast_name"));
        assertTrue(rename.getBoolean("save"));
        assertEquals(7, rename.getInt("podcastid"));
    }

    @Test
    public void unsubscribingTakesThePodcastOffThePhoneAndAsksTheWatch() {
        PrefsHelper.putValue(context, "premium", true);
        // Emptying tbl_podcasts first makes the count of zero at the end depend only on this
        // unsubscribe.
        app.database.DatabaseHelper.open(context).getDatabase().delete("tbl_podcasts", null, null);
        com.eldetor.wearcastslibrary.Feed feed = new com.eldetor.wearcastslibrary.Feed();
        // The feed URL equals the podcast_url that start passes, which is how the subscription is
        // matched.
        feed.setFeedUrl("http://localhost:8765/garden.xml");
        com.eldetor.wearcastslibrary.ItemInfo garden = new com.eldetor.wearcastslibrary.ItemInfo();
        garden.setCallback(feed);
        app.download.SubscriptionStore.subscribe(context, garden);
        // Only playback_speed is sent, the least the screen needs to show the form.
        PodcastPreferencesActivity activity = start(watch -> watch.putString("playback_speed", "0"));

        // Unsubscribe asks for confirmation in an AlertDialog, and its positive button goes ahead.
        activity.findViewById(R.id.podcast_unsubscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DataMap request = sent.get(sent.size() - 1);
        // The watch is asked through a "_getsubscriptions" map with "unsubscribe" set, not through
        // a settings save.
        assertTrue(request.getBoolean("_getsubscriptions") && request.getBoolean("unsubscribe"));
        assertEquals(7, request.getInt("podcastid"));
        // The phone's own subscription for the URL is gone as well.
        assertFalse(app.download.SubscriptionStore.isSubscribed(context, "http://localhost:8765/garden.xml"));
        assertEquals(0, app.download.SubscriptionStore.getSubscriptionCount(context));
    }

    @Test
    public void watchWithNothingStoredForThePodcastGivesTheDefaults() {
        PrefsHelper.putValue(context, "premium", true);
        // The phone stores an episode limit of 25, yet the row below still shows "Default".
        PrefsHelper.putValue(context, "pref_episode_limit", 25);
        // the screen cannot do without "playback_speed" (a missing key throws in onDataChanged; see the report),
        // so this watch sends the default speed "0"; every other key is left out
        PodcastPreferencesActivity activity = start(watch -> watch.putString("playback_speed", "0"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        // The box is unchecked, so the download count row is hidden.
        assertFalse(((CompoundButton) activity.findViewById(R.id.auto_download)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.download_count_label).getVisibility());
        assertEquals("Default", text(activity, R.id.download_count));
        // The sort order and mark-played defaults show with a trailing " *", the others without.
        assertEquals("Default *", text(activity, R.id.sort_order));
        assertEquals("Default", text(activity, R.id.episode_limit));
        assertEquals("Off *", text(activity, R.id.auto_mark_played));
        assertEquals("Default speed", text(activity, R.id.playback_speed));
        assertEquals("Downloads", text(activity, R.id.auto_assign_playlist));
        assertEquals("", text(activity, R.id.skip_time));
        assertFalse(((CompoundButton) activity.findViewById(R.id.notification)).isChecked());
    }

    @Test
    public void freeUserHasTheProRowsLockedButPlaybackSpeedWhenPremiumSelected() {
        // A free user who has premium_select set.
        PrefsHelper.putValue(context, "premium", false);
        PrefsHelper.putValue(context, "premium_select", true);
        PodcastPreferencesActivity activity = start(watch -> {
            watch.putBoolean("auto_download", true);
            watch.putInt("download_count", 3);
            watch.putString("playback_speed", "1.5f");
        });

        // Four views show the pro_feature text in place of their value.
        String pro = context.getString(R.string.pro_feature);
        for (int id : new int[]{R.id.download_count, R.id.auto_assign_playlist, R.id.auto_mark_played, R.id.notification_summary}) {
            assertEquals(pro, text(activity, id));
        }
        // These five controls are disabled.
        for (int id : new int[]{R.id.download_count_label, R.id.auto_assign_playlist_label, R.id.auto_mark_played_label, R.id.notification, R.id.skip_time}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        // Playback speed keeps the watch's value and stays usable, as does the sort order row.
        assertEquals("1.5x", text(activity, R.id.playback_speed));
        assertTrue(activity.findViewById(R.id.playback_speed_label).isEnabled());
        assertTrue(activity.findViewById(R.id.sort_order_label).isEnabled());
    }

    @Test
    public void noWatchAnswerShowsTheNoDevicesMessage() {
        // No start() here, so no listener answers and the settings request stays unanswered.
        PodcastPreferencesActivity activity = Robolectric.buildActivity(PodcastPreferencesActivity.class,
                WearCastsUtils.createIntent(context, PodcastPreferencesActivity.class, new HashMap<>(java.util.Map.of(
                        "podcastid", 7, "podcast_title", "Garden Hour", "playlists", new ArrayList<>())))).setup().get();
        // The looper is moved a second past dialog_timeout so the timeout has fired.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(context.getResources().getInteger(R.integer.dialog_timeout) + 1000));

        // The empty view shows no_wearos_devices while both the form and the progress bar are
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(context.getString(R.string.no_wearos_devices), text(activity, R.id.emptyView));
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressIndicator).getVisibility());
    }
}
