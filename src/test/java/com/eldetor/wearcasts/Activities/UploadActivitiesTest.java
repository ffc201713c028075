/*
 * Drives the phone's import screen and file transfer screen under Robolectric, with the test
 * itself acting as the watch. ImportService is switched off, and a data-layer listener records
 * every item the phone puts on a "/phone_" path into the shared list sent. Each test starts a
 * screen and waits with runUntil until the expected item appears in that list. It then checks the
 * item's DataMap keys, the screen's views, the stored preferences or the local file queue. Where
 * the watch must reply, the test puts a "/watch_1" item on the data layer itself, and settle
 * follows waits so that late or duplicate sends still show up in the counts.
 */
package com.eldetor.wearcasts.Activities;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.robolectric.shadows.ShadowToast;

import app.download.LocalFileUtils;
import stubs.LocalServer;

/** The phone's import screen (UserAddActivity) and file transfer screen against a watch played on the data layer. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivitiesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the phone put on the data layer for the watch ("/phone_" paths), in order. */
    private final List<DataMap> sent = new ArrayList<>();

    @Before
    public void setUp() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        // Preferences and local files are wiped so that an upload date or queue left by an earlier
        // test cannot block or renumber this test's uploads; commit, unlike apply, finishes the
        // clear before the screen starts.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        LocalFileUtils.deleteAll(context);
        // Only items whose path starts with "/phone_" are recorded, so the replies this test puts
        // on "/watch_1" never land in sent.
        Wearable.getDataClient(context).addListener(events -> {
            for (DataEvent e : events) {
                if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
            }
        });
    }

    /**
     * Polls the condition up to 500 times, about 5 seconds in all. Each round sleeps 10 ms so
     * background threads get real time, then drains the main looper so their posted results run.
     * The final assert fails with "timed out" if the condition still does not hold.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the background tasks and the data layer settle (nothing more is expected to arrive). */
    private static void settle() throws InterruptedException {
        // Runs a fixed 40 rounds of 10 ms each, about 0.4 seconds, draining the looper each time.
        // It is called after a wait so that a duplicate or late send would be caught by the size
        // and emptiness checks that follow.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Filters recorded items by the presence of one key rather than by path, so "_podcastimport"
     * and "_uploadfile" items are told apart; the result keeps send order.
     */
    private List<DataMap> sent(String key) {
        List<DataMap> found = new ArrayList<>();
        for (DataMap map : sent) if (map.containsKey(key)) found.add(map);
        return found;
    }

    /** The watch answers on the path the import screen reads. */
    private static String rss(String title, int episodes) {
        // Builds an RSS 2.0 document with the given channel title, a fixed site link and
        // description, and one item per episode numbered from 1, each with the same date and an
        // audio enclosure. For example, rss("Garden Hour", 2) yields items ep1 and ep2, and an
        // episode count of 0 yields a channel with no items.
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            items.append("<item><title>ep").append(i).append("</title><pubDate>Mon, 09 Jun 2025 08:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"http://localhost/ep").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://localhost/site</link><description>About</description>" + items + "</channel></rss>";
    }

    /**
     * Runs the screen through create, start and resume, then waits until the import button is
     * enabled, which the tests treat as the point where the screen accepts input.
     */
    private UserAddActivity startUserAdd(Intent intent) throws InterruptedException {
        UserAddActivity activity = Robolectric.buildActivity(UserAddActivity.class, intent).setup().get();
        runUntil(() -> activity.findViewById(R.id.btn_import_podcast).isEnabled());
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addPodcastByFeedUrlSubscribesOnWatch() throws Exception {
        Path served = Files.createTempDirectory("feeds");
        Files.writeString(served.resolve("garden.xml"), rss("Garden Hour", 2));
        try (LocalServer server = new LocalServer(served, 0)) {
            UserAddActivity activity = startUserAdd(new Intent(context, UserAddActivity.class));
            // typed without its scheme (Patterns.WEB_URL takes the loopback address, not the name "localhost")
            String feed = server.url("garden.xml").replace("localhost", "127.0.0.1");
            ((EditText) activity.findViewById(R.id.tv_import_podcast_link)).setText(" " + feed.substring("http://".length()) + " ");
            // The feed is fetched and parsed off the main thread, so the test waits for the
            // data-layer item instead of checking right after the click.
            activity.findViewById(R.id.btn_import_podcast).performClick();
            runUntil(() -> !sent("_podcastimport").isEmpty());

            DataMap item = sent("_podcastimport").get(0);
            assertEquals(List.of("Garden Hour"), item.getStringArrayList("titles"));
            assertEquals(List.of(feed), item.getStringArrayList("rss_urls"));
            assertEquals(List.of("http://localhost/site"), item.getStringArrayList("site_urls"));
            assertEquals(List.of(""), item.getStringArrayList("thumbnail_urls"));
            assertFalse(item.getBoolean("opml_import"));
            // After a successful import the link field is emptied and the tip switches to tip_2.
            assertEquals("", text(activity, R.id.tv_import_podcast_link));
            assertEquals(activity.getString(R.string.tip_2), text(activity, R.id.main_tip));

            // a feed link shared as text lands in the link input
            Intent share = new Intent(context, UserAddActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, server.url("garden.xml"));
            // The shared URL is expected in the field exactly as sent, with "localhost" kept,
            // unlike the typed case above.
            assertEquals(server.url("garden.xml"), text(startUserAdd(share), R.id.tv_import_podcast_link));
        }
    }

    @Test
    public void feedWithoutEpisodesAndMalformedUrlsAreRefused() throws Exception {
        Path served = Files.createTempDirectory("feeds");
        Files.writeString(served.resolve("empty.xml"), rss("Empty Show", 0));
        try (LocalServer server = new LocalServer(served, 0)) {
            UserAddActivity activity = startUserAdd(new Intent(context, UserAddActivity.class));
            EditText link = activity.findViewById(R.id.tv_import_podcast_link);

            // The URL check runs on the click itself, before any network work, so the toast can be
            // read without waiting. Text that is not a URL and text of only spaces give different
            // messages.
            link.setText("not a url");
            activity.findViewById(R.id.btn_import_podcast).performClick();
            assertEquals(activity.getString(R.string.validation_invalid_url), ShadowToast.getTextOfLatestToast());
            link.setText("   ");
            activity.findViewById(R.id.btn_import_podcast).performClick();
            assertEquals(activity.getString(R.string.validation_empty_url), ShadowToast.getTextOfLatestToast());

            // A valid URL to a feed with zero items is fetched, then refused with error_no_episode
            // in the tip. settle confirms no import item follows late, and the link stays in the
            // field.
            link.setText(server.url("empty.xml").replace("localhost", "127.0.0.1"));
            activity.findViewById(R.id.btn_import_podcast).performClick();
            runUntil(() -> text(activity, R.id.main_tip).equals(activity.getString(R.string.error_no_episode)));
            settle();
            assertTrue(sent("_podcastimport").isEmpty());
            assertTrue(link.getText().toString().endsWith("/empty.xml"));
        }
    }

    @Test
    public void sharedAudioFileIsUploadedToWatch() throws Exception {
        // The temp file name gets a random middle part between "Night Walk" and ".mp3", so the
        // asserts compare against audio.getName() rather than a fixed string.
        File audio = Files.createTempFile("Night Walk", ".mp3").toFile();
        byte[] bytes = "ID3 some audio".getBytes();
        Files.write(audio.toPath(), bytes);
        Intent share = new Intent(context, UserAddActivity.class).setAction(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audio));
        // Starting the screen with an audio stream share is enough to begin the upload; no click
        // is involved.
        UserAddActivity activity = startUserAdd(share);
        runUntil(() -> !sent("_uploadfile").isEmpty());
        settle();

        // Exactly one upload item is expected. Its id is 1 for the first file, and a start date is
        // stored that later shares are compared against.
        assertEquals(1, sent("_uploadfile").size());
        DataMap item = sent("_uploadfile").get(0);
        assertEquals(audio.getName(), item.getString("filename"));
        assertEquals(1, item.getInt("id"));
        // Reading the asset back through the data client shows that the file's bytes travelled
        // with the item, not just its name.
        byte[] asset = Wearable.getDataClient(context).getFdForAsset(item.getAsset("file")).getResult().getInputStream().readAllBytes();
        assertArrayEquals(bytes, asset);
        assertNotNull(PrefsHelper.getString2(context, "last_file_upload_date"));
        // While the upload runs, the summary shows the start text and the progress bar is visible.
        assertEquals(activity.getString(R.string.text_file_upload_ini), text(activity, R.id.tv_premium_upload_file_summary));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_premium_upload_file_progress).getVisibility());

        // the watch reports the file written
        PutDataMapRequest reply = PutDataMapRequest.create("/watch_1");
        // A "_fileuploadprogress" item with finished set and the same id and name is the reply the
        // screen reacts to. The summary returns to its unlocked text, the bar hides and the tip
        // shows.
        reply.getDataMap().putBoolean("_fileuploadprogress", true);
        reply.getDataMap().putBoolean("finished", true);
        reply.getDataMap().putInt("id", 1);
        reply.getDataMap().putString("file_name", audio.getName());
        Wearable.getDataClient(context).putDataItem(reply.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.upload_file_summary_unlocked), text(activity, R.id.tv_premium_upload_file_summary));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_premium_upload_file_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tip).getVisibility());
    }

    private Intent shareAudio(File file) {
        return new Intent(context, UserAddActivity.class).setAction(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void sharedUploadIsRefusedForPrivateFilesAndWhileAnUploadRuns() throws Exception {
        // a shared text of audio type brings no file to send
        startUserAdd(new Intent(context, UserAddActivity.class).setAction(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_TEXT, "Night walk"));
        // settle is used rather than runUntil because nothing is expected to be sent, so there is
        // no event to wait for.
        settle();
        assertTrue(sent("_uploadfile").isEmpty());

        // a file of the app's own storage is never sent
        File own = new File(context.getFilesDir(), "own.mp3");
        Files.writeString(own.toPath(), "own");
        // A file under the app's own files directory is refused before it reaches the queue, so
        // both the sent list and the local queue stay empty.
        startUserAdd(shareAudio(own));
        settle();
        assertTrue(sent("_uploadfile").isEmpty());
        assertTrue(LocalFileUtils.getQueueSnapshot(context).isEmpty());

        // an upload begun 2 minutes ago still runs: the share waits, the screen shows the upload's progress
        File audio = Files.createTempFile("walk", ".mp3").toFile();
        // The stored date uses the same pattern the screen is expected to parse. A start 2 minutes
        // ago counts as a running upload and one 10 minutes ago as finished, so the cutoff lies
        // between the two.
        long minute = 60_000L;
        PrefsHelper.putValue(context, "last_file_upload_date", com.eldetor.wearcastslibrary.DateUtils.formatDate(
                new java.util.Date(System.currentTimeMillis() - 2 * minute), "EEEE MMM d HH:mm:ss z yyyy"));
        // The share is held back: nothing is sent, and the screen shows the running upload's start
        // text and progress bar instead.
        UserAddActivity waiting = startUserAdd(shareAudio(audio));
        settle();
        assertTrue(sent("_uploadfile").isEmpty());
        assertEquals(waiting.getString(R.string.text_file_upload_ini), text(waiting, R.id.tv_premium_upload_file_summary));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.pb_premium_upload_file_progress).getVisibility());

        // one begun 10 minutes ago is over: the date is dropped and the file goes
        PrefsHelper.putValue(context, "last_file_upload_date", com.eldetor.wearcastslibrary.DateUtils.formatDate(
                new java.util.Date(System.currentTimeMillis() - 10 * minute), "EEEE MMM d HH:mm:ss z yyyy"));
        // The same file is shared again after the date is moved back 10 minutes; this time it is
        // sent, identified by its file name.
        startUserAdd(shareAudio(audio));
        runUntil(() -> !sent("_uploadfile").isEmpty());
        assertEquals(audio.getName(), sent("_uploadfile").get(0).getString("filename"));
    }

    /**
     * Each call creates a new temp directory, so two files with the same name can exist side by
     * side, as twoPickedFilesOfOneNameAreBothSent needs.
     */
    private static Uri audioFile(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.writeString(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /**
     * Uses the same readiness rule as startUserAdd, keyed on the transfer screen's add button.
     */
    private FileTransferActivity startTransfer(Intent intent) throws InterruptedException {
        FileTransferActivity activity = Robolectric.buildActivity(FileTransferActivity.class, intent).setup().get();
        runUntil(() -> activity.findViewById(R.id.files_add_button).isEnabled());
        return activity;
    }

    /** Taps add and answers the system picker with the picked files (several as ClipData). */
    private static void pick(FileTransferActivity activity, Uri... uris) {
        // The click must start an ACTION_OPEN_DOCUMENT request. The first URI opens the ClipData
        // and the rest are added as items, so even a single pick is returned as ClipData. At least
        // one URI is required, since uris[0] is read.
        activity.findViewById(R.id.files_add_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /**
     * Renders each upload as "id:filename" in send order, e.g. "1:a.mp3", so numbering and names
     * are checked with one list comparison.
     */
    private List<String> uploadedNames() {
        List<String> names = new ArrayList<>();
        for (DataMap map : sent("_uploadfile")) names.add(map.getInt("id") + ":" + map.getString("filename"));
        return names;
    }

    @Test
    public void pickedFilesGoToWatchOnceAndAreCleared() throws Exception {
        FileTransferActivity activity = startTransfer(new Intent(context, FileTransferActivity.class));
        // The clear button stays hidden while no file has been added.
        assertEquals(View.GONE, activity.findViewById(R.id.files_clear_button).getVisibility());
        pick(activity, audioFile("a.mp3", "aaa"), audioFile("b.mp3", "bbbb"));
        runUntil(() -> sent("_uploadfile").size() >= 2);
        settle();
        // Ids follow the pick order, starting at 1.
        assertEquals(List.of("1:a.mp3", "2:b.mp3"), uploadedNames());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.files_clear_button).getVisibility());

        // Clearing asks for confirmation. Pressing the positive button empties both the stored
        // files and the queue and hides the clear button again.
        activity.findViewById(R.id.files_clear_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalFileUtils.getFiles(context).isEmpty());
        assertTrue(LocalFileUtils.getQueueSnapshot(context).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.files_clear_button).getVisibility());
    }

    @Test
    public void twoPickedFilesOfOneNameAreBothSent() throws Exception {
        FileTransferActivity activity = startTransfer(new Intent(context, FileTransferActivity.class));
        pick(activity, audioFile("a.mp3", "one"), audioFile("a.mp3", "two"));
        runUntil(() -> sent("_uploadfile").size() >= 2);
        settle();
        // The second file with the same name is renamed with a "1_" prefix and gets id 2. The
        // assets are then read back in send order to show that each name carries its own content,
        // "one" and then "two".
        assertEquals(List.of("1:a.mp3", "2:1_a.mp3"), uploadedNames());
        List<String> contents = new ArrayList<>();
        for (DataMap map : sent("_uploadfile")) contents.add(new String(Wearable.getDataClient(context).getFdForAsset(map.getAsset("file")).getResult().getInputStream().readAllBytes()));
        assertEquals(List.of("one", "two"), contents);
    }

    @Test
    public void sharedMediaIsQueuedAndSentOnce() throws Exception {
        // The transfer screen also accepts an ACTION_SEND audio stream; the file is queued and
        // sent exactly once, with id 1.
        Intent share = new Intent(context, FileTransferActivity.class).setAction(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, audioFile("talk.mp3", "talk"));
        startTransfer(share);
        runUntil(() -> !sent("_uploadfile").isEmpty());
        settle();
        assertEquals(List.of("1:talk.mp3"), uploadedNames());
    }

    @Test
    public void filesAddedWhileOrAfterAnUploadAreEachSentOnce() throws Exception {
        FileTransferActivity activity = startTransfer(new Intent(context, FileTransferActivity.class));
        pick(activity, audioFile("a.mp3", "aaa"), audioFile("b.mp3", "bb"));
        runUntil(() -> sent("_uploadfile").size() >= 2);

        // the watch writes a.mp3 and says so; SyncService takes it off the queue and hands the rest on (b.mp3 went already)
        PutDataMapRequest reply = PutDataMapRequest.create("/watch_1");
        reply.getDataMap().putBoolean("_fileuploadprogress", true);
        reply.getDataMap().putBoolean("finished", true);
        reply.getDataMap().putInt("id", 1);
        reply.getDataMap().putString("file_name", "a.mp3");
        Wearable.getDataClient(context).putDataItem(reply.asPutDataRequest());
        // Waiting for the queue to empty confirms the reply for id 1 was handled before the next
        // pick.
        runUntil(() -> LocalFileUtils.getQueueSnapshot(context).isEmpty());

        // files are on the phone now, so the screen does not start the upload itself: c.mp3 goes from processQueue,
        // and d.mp3, picked while c.mp3 is under way, goes as well
        pick(activity, audioFile("c.mp3", "c"));
        runUntil(() -> sent("_uploadfile").size() >= 3);
        pick(activity, audioFile("d.mp3", "dd"));
        runUntil(() -> sent("_uploadfile").size() >= 4);
        settle();
        // Ids restart at 1 once the queue has emptied: c.mp3 gets 1, and d.mp3, queued while c.mp3
        // was under way, gets 2.
        assertEquals(List.of("1:a.mp3", "2:b.mp3", "1:c.mp3", "2:d.mp3"), uploadedNames());
    }
}
