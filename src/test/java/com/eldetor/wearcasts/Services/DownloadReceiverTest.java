/*
 * Sends the system download-complete broadcast to the app and records every data item published
 * under "/phone_" paths. The assertions check which request goes to the watch, depending on
 * whether DownloadManager still has queued downloads and on the last podcast, query and playlist
 * stored in PrefsHelper.
 */
package com.eldetor.wearcasts.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's DownloadReceiver, reached by the system's download-complete broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<DataMap> sentToWatch = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the values each test puts are present, so the receiver's choice depends on them
        // alone.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sentToWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
    }

    private void downloadComplete() {
        // setPackage limits delivery to this app's receivers, and idling runs onReceive and the
        // data-layer delivery before the assertions.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A stored podcast wins over the stored playlist: the request carries podcastid and query, and
     * playlistid is id_playlist_newest, not the stored 4.
     */
    @Test
    public void finishedDownloadAsksTheWatchForTheViewedPodcast() {
        PrefsHelper.putValue(context, "last_viewed_podcast", 7);
        PrefsHelper.putValue(context, "episode_search_query", "frost");
        PrefsHelper.putValue(context, "last_viewed_playlist", 4);
        downloadComplete();

        assertEquals(1, sentToWatch.size());
        DataMap request = sentToWatch.get(0);
        assertTrue(request.getBoolean("_getsubscriptionepisodes"));
        assertEquals(7, request.getInt("podcastid"));
        assertEquals("frost", request.getString("query"));
        assertEquals(context.getResources().getInteger(R.integer.id_playlist_newest), request.getInt("playlistid"));
    }

    /**
     * While a download is still queued nothing is sent; once it is removed and no podcast is
     * stored, the receiver sends a "_sync_playlist" request for the stored playlist 4.
     */
    @Test
    public void nothingIsAskedWhileDownloadsRemainAndAPlaylistIsTheFallback() {
        PrefsHelper.putValue(context, "last_viewed_playlist", 4);
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        long pending = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8765/a.mp3")));
        downloadComplete();
        assertTrue(sentToWatch.isEmpty());

        downloads.remove(pending);
        downloadComplete();
        assertEquals(1, sentToWatch.size());
        assertTrue(sentToWatch.get(0).getBoolean("_sync_playlist"));
        assertEquals(4, sentToWatch.get(0).getInt("playlist"));
        assertFalse(sentToWatch.get(0).containsKey("_getsubscriptionepisodes"));
    }
}
