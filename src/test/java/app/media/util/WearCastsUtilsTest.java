/*
 * Tests three WearCastsUtils helpers under Robolectric: sending a map as a Wearable data item,
 * removing a custom radio from the stored title and URL preferences, and scheduling the remote
 * content sync with WorkManager. The data layer test registers a listener, sends the map, then
 * drains the main looper so the queued change event reaches the listener before any assertion. The
 * sync test serves an OPML file from a local server and polls the files directory for the
 * downloaded copy. It then uses the test WorkManager's driver to release the periodic worker and
 * checks that the art directory was emptied.
 */
package app.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WearCastsUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void messageReachesTheListenerOnTheDataLayer() {
        List<DataEvent> received = new ArrayList<>();
        // Every delivered event lands in received, so the count checks below depend on this
        // listener alone.
        DataClient.OnDataChangedListener listener = events -> events.forEach(received::add);
        Wearable.getDataClient(context).addListener(listener);

        HashMap<String, Object> message = new HashMap<>();
        message.put("_subscribe", true);
        message.put("feedurl", "http://localhost/show.xml");
        message.put("episodeids", new ArrayList<>(List.of(4, 8)));
        message.put("speed", 1.25f);
        message.put("empty", new ArrayList<String>());
        // The assertions below expect the boolean, string, integer list and float to be carried,
        // while the empty list and the plain Object are left out of the DataMap.
        message.put("unsupported", new Object());
        WearCastsUtils.sendDataItem(context, "/watch/import", message);
        // Data change callbacks are posted to the main looper, so idling it is what delivers the
        // event to the listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // Removing the "/watch" segment leaves only the rest of the path to compare, so the check
        // expects "/import".
        assertEquals("/import", received.get(0).getDataItem().getUri().getPath().replace("/watch", ""));
        DataMap map = DataMapItem.fromDataItem(received.get(0).getDataItem()).getDataMap();
        assertTrue(map.getBoolean("_subscribe"));
        assertEquals("http://localhost/show.xml", map.getString("feedurl"));
        assertEquals(List.of(4, 8), map.getIntegerArrayList("episodeids"));
        assertEquals(1.25f, map.getFloat("speed"), 0f);
        assertFalse(map.containsKey("empty"));
        assertFalse(map.containsKey("unsupported"));
        // The helper adds "__time" on its own, since the message has no such key.
        assertTrue(map.containsKey("__time"));

        // With the listener removed, the same send must not add a second event, so the count stays
        // at 1.
        Wearable.getDataClient(context).removeListener(listener);
        WearCastsUtils.sendDataItem(context, "/watch/import", message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void removingACustomRadioLeavesTheStationWhoseNameAndUrlEndTheSame() {
        // The first station's name and URL end with the second's ("City Radio 1" ends in "Radio
        // 1", ".../city/1" ends in ".../1"), so removal has to match whole entries, not suffixes.
        WearCastsUtils.addCustomRadio(context, "City Radio 1", "http://localhost/city/1");
        WearCastsUtils.addCustomRadio(context, "Radio 1", "http://localhost/1");
        WearCastsUtils.removeCustomRadio(context, "Radio 1", "http://localhost/1");
        // Only the first station remains, each preference holding its entry followed by the "O.o"
        // separator.
        assertEquals("City Radio 1O.o", PrefsHelper.getString2(context, "custom_radio_titles"));
        assertEquals("http://localhost/city/1O.o", PrefsHelper.getString2(context, "custom_radio_urls"));
    }

    @Test
    public void remoteContentSyncIsScheduledAndItsWorkerRuns() throws Exception {
        // SynchronousExecutor runs work on the calling thread, and the test helper makes the test
        // driver available for releasing delays and constraints.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Path served = Files.createTempDirectory("remote");
        Files.writeString(served.resolve("remote_content.opml"), "<opml version=\"2.0\"><body><outline text=\"Radio\" xmlUrl=\"http://localhost/radio\"/></body></opml>");
        File art = new File(AppFiles.getArtDirPath(context));
        art.mkdirs();
        // A file left in the art directory; the last assertion expects the worker to remove it.
        Files.writeString(new File(art, "old.png").toPath(), "x");

        try (LocalServer server = new LocalServer(served, LocalServer.APP_PORT)) {
            WearCastsUtils.scheduleRemoteContentSync(context);
            File content = new File(context.getFilesDir(), "remote_content");
            // Polls up to 500 times at 10 ms, about 5 seconds, for the download to appear as
            // remote_content.
            for (int i = 0; i < 500 && !content.exists(); i++) {
                Thread.sleep(10);
            }
            assertTrue(Files.readString(content.toPath()).contains("http://localhost/radio"));

            WorkInfo info = WorkManager.getInstance(context).getWorkInfosForUniqueWork("remote_content").get().get(0);
            // The periodic request stays ENQUEUED until the driver marks its constraints and
            // delays as met.
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(info.getId());
            // Once the period delay is met the worker has run synchronously, so the art directory
            // can be checked at once.
            assertEquals(0, art.listFiles().length);
        }
    }
}
