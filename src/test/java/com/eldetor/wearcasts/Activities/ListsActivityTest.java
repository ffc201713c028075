/*
 * Checks the phone's main list screen and its help pages under Robolectric, with media session
 * classes shadowed by MediaSessionRouter. The start test binds a real MediaPlayerService and
 * collects every "/phone_" data item the phone puts. It then plays the watch by sending maps on
 * "/watch_2" through WearCastsUtils.sendDataItem, settling the looper after each step. Requests
 * must be answered in order: playlists and podcasts first, then the playlist page's episodes, then
 * an episode sync that brings up the mini player. The second test shows that TutorialActivity
 * picks its page from the intent's action.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.eldetor.wearcasts.Settings.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.media.util.WearCastsUtils;
import stubs.MediaSessionRouter;

/** The phone's start and its help pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class, MediaSessionRouter.ControllerShadow.class})
public class ListsActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<DataMap> sent = new ArrayList<>();

    // Runs 1.5 s of looper time in 30 steps, with short real sleeps so worker threads can post
    // their results. It waits a fixed time rather than for a condition.
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    // Matches on the key being present; the flag's value is not checked.
    private boolean phoneAsked(String flag) {
        return sent.stream().anyMatch(map -> map.containsKey(flag));
    }

    // Sent from the app context on a "/watch_" path, so the collecting listener, which keeps only
    // "/phone_" paths, ignores it.
    private static void watchSends(HashMap<String, Object> map) {
        WearCastsUtils.sendDataItem(RuntimeEnvironment.getApplication(), "/watch_2", map);
    }

    // Wraps the values in a mutable ArrayList, since List.of alone gives an immutable list that is
    // not an ArrayList.
    private static <T> ArrayList<T> list(T... values) {
        return new ArrayList<>(List.of(values));
    }

    @Test
    public void startShowsWatchPodcastsPlaylistPagesAndMiniPlayer() throws Exception {
        // The service's binder is registered for its component, so when the activity binds
        // MediaPlayerService under Robolectric it gets this live instance.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        Wearable.getDataClient(context).addListener(events -> {
            for (DataEvent event : events) {
                if (event.getDataItem().getUri().getPath().startsWith("/phone_")) sent.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        });
        // Built after the listener is added, so the requests the activity sends on start are
        // recorded.
        ListsActivity activity = Robolectric.buildActivity(ListsActivity.class).setup().get();
        settle();
        assertTrue(phoneAsked("_getplaylists"));
        assertTrue(phoneAsked("_getsubscriptions"));
        // The mini player's container stays hidden until an episode is synced to the phone.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());

        HashMap<String, Object> playlists = new HashMap<>();
        playlists.put("_sendplaylists", true);
        playlists.put("playlist_ids", list(3));
        playlists.put("playlist_names", list("Morning"));
        watchSends(playlists);
        settle();
        HashMap<String, Object> podcasts = new HashMap<>();
        podcasts.put("_sendsubscriptions", true);
        podcasts.put("podcasts_ids", list(1, 2, 4));
        podcasts.put("podcasts_titles", list("Garden Hour", "Night Sky", "Sea Shanties"));
        podcasts.put("podcasts_counts", list(2, 0, 1));
        watchSends(podcasts);
        settle();
        TabLayout tabs = activity.findViewById(R.id.primary_tabs);
        // One playlist gives two tabs, with the playlist named in the second.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Morning", tabs.getTabAt(1).getText().toString());
        RecyclerView podcastList = activity.findViewById(R.id.list);
        assertEquals(3, podcastList.getAdapter().getItemCount());
        // three podcasts on the watch: the podcasts page offers episode search
        activity.invalidateOptionsMenu();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search));

        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        settle();
        assertTrue(phoneAsked("_getplaylistepisodes"));
        HashMap<String, Object> episodes = new HashMap<>();
        episodes.put("_sendplaylistepisodes", true);
        episodes.put("playlistid", 3);
        episodes.put("podcast_ids", list(1, 1));
        episodes.put("episodes_ids", list(11, 12));
        episodes.put("episodes_podcast_ids", list(1, 1));
        episodes.put("episodes_titles", list("Seeds in winter", "Pruning"));
        episodes.put("episodes_download_status", list(16, 2));
        watchSends(episodes);
        settle();
        RecyclerView episodeList = activity.findViewById(2131362404);
        assertEquals(2, episodeList.getAdapter().getItemCount());
        // a failed download's row tells of the failure; a running one offers the download
        assertEquals(context.getString(R.string.download_failed, "Seeds in winter"), episodeList.getChildAt(0).findViewById(R.id.play_button).getContentDescription().toString());
        assertEquals(context.getString(R.string.download_data, "Pruning"), episodeList.getChildAt(1).findViewById(R.id.play_button).getContentDescription().toString());

        HashMap<String, Object> play = new HashMap<>();
        play.put("_syncepisode_to_phone", true);
        play.put("auto_play", false);
        // The playlist id is the stream media type from resources, not a watch playlist.
        play.put("playlistid", context.getResources().getInteger(R.integer.media_type_stream));
        play.put("title", "Seeds in winter");
        play.put("episodeid", 11);
        play.put("podcastid", 1);
        play.put("url", "http://localhost:1/seeds.mp3");
        watchSends(play);
        settle();
        // The synced episode makes the mini player visible with its title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        assertEquals("Seeds in winter", ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpPageChosenByAction() {
        // The "faq" action loads the FAQ address and sets the matching title.
        TutorialActivity faq = Robolectric.buildActivity(TutorialActivity.class, new Intent(context, TutorialActivity.class).setAction("faq")).setup().get();
        assertEquals(context.getString(R.string.url_faq), shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(context.getString(R.string.faq), faq.getTitle().toString());
        TutorialActivity survey = Robolectric.buildActivity(TutorialActivity.class, new Intent(context, TutorialActivity.class).setAction("survey")).setup().get();
        assertEquals(context.getString(R.string.url_survey), shadowOf((WebView) survey.findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the survey also records survey_opened in prefs.
        assertTrue(PrefsHelper.getBoolean2(context, "survey_opened"));
        // With no action the tutorial page is loaded.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(context.getString(R.string.url_tutorial), shadowOf((WebView) tutorial.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
