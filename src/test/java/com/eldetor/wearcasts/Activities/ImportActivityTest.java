/*
 * Drives the phone's import screen end to end under Robolectric, with a LocalServer serving two
 * RSS feeds from a temp folder and a Wearable data listener standing in for the watch. Everything
 * the phone puts on "/phone_" paths is collected in toWatch, and fromWatch writes the watch's
 * replies on "/watch_3" so the activity's own listener reacts. Background work (feed fetches, OPML
 * parsing, export) is awaited by polling and idling the main looper in waitFor. The first test
 * walks URL import, OPML import, watch progress and export in order. The second checks refusals,
 * an episode-less feed and the free subscription limit.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.OpmlParser;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;

/** The phone's import screen: a feed URL and an OPML file go to the watch, its progress is shown; OPML export. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * The single application both the activity and the test's data listener use, so items the
     * activity puts reach toWatch.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the phone put for the watch ("/phone_N" items). */
    private final List<DataMap> toWatch = new ArrayList<>();
    /**
     * Serves the files written to served. It is bound to port 0, so url() must be used for
     * addresses rather than a fixed port.
     */
    private LocalServer server;
    private Path served;
    private ImportActivity activity;

    /**
     * Shared prefs are cleared so podcast counts or flags left by an earlier test can't change the
     * limit check. The listener is added before the activity is built so that anything it sends on
     * start is caught too.
     */
    @Before
    public void setUp() throws Exception {
        // Host part: FileProvider keeps its roots in a static cache, which outlives Robolectric's per-test folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        PrefsHelper.getPrefs(context).edit().clear().commit();
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        served = Files.createTempDirectory("import");
        Files.writeString(served.resolve("garden.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Garden Hour</title><link>http://localhost:8765/garden.html</link><description>Plants</description>"
                + "<item><title>Roses</title><link>http://localhost:8765/roses.html</link>"
                + "<enclosure url=\"http://localhost:8765/roses.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>");
        Files.writeString(served.resolve("empty.xml"), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Nothing</title></channel></rss>");
        server = new LocalServer(served, 0);
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            // Only "/phone_" items count; the watch replies written by fromWatch use "/watch_"
            // paths and are left out.
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) toWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        // As the podcasts page's import button (SubscriptionsFragment.openImport) starts it.
        activity = Robolectric.buildActivity(ImportActivity.class, new Intent(context, ImportActivity.class)).setup().get();
        // Lets the startup work the activity posted run before a test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Frees the server's port; the temp folder and its files are left behind.
        server.close();
    }

    /** Android's URL pattern wants a dotted host, so the served feed is named by its loopback address. */
    private String url(String file) {
        return server.url(file).replace("localhost", "127.0.0.1");
    }

    /**
     * Scans from newest to oldest and returns the latest map whose flag is true, or null. After an
     * earlier import, the second lookup therefore sees the newer request, not the first.
     */
    private DataMap sent(String flag) {
        for (int i = toWatch.size() - 1; i >= 0; i--) if (toWatch.get(i).getBoolean(flag)) return toWatch.get(i);
        return null;
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 20 ms so that results posted from
     * worker threads get delivered. The last idle and the assert turn a timeout into a test
     * failure rather than a silent pass.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The watch answers on a "/watch" path. */
    private void fromWatch(String flag, Object... keyValues) {
        // keyValues alternate key, value. Booleans and Strings are stored as such, and anything
        // else is cast to List<String>. An odd count throws on keyValues[i + 1].
        PutDataMapRequest request = PutDataMapRequest.create("/watch_3");
        DataMap map = request.getDataMap();
        map.putBoolean(flag, true);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) map.putBoolean((String) keyValues[i], (Boolean) value);
            else if (value instanceof String) map.putString((String) keyValues[i], (String) value);
            else map.putStringArrayList((String) keyValues[i], new ArrayList<>((List<String>) value));
        }
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        // Idling delivers the change to the activity's listener, so the caller can assert the
        // screen right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that the confirmation dialog raised by the click is showing. It then presses
     * its positive button and idles again so the work the button starts is queued. With no dialog
     * showing, the cast target is null and the call throws.
     */
    private static void answerDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void importUrl(String title, String url) {
        activity.titleInput.setText(title);
        activity.urlInput.setText(url);
        activity.importButton.performClick();
    }

    /**
     * Looks up the Material snackbar's text view in the window; null when no snackbar is showing.
     */
    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    @Test
    public void importsFeedAndOpmlToTheWatchShowsItsProgressAndExportsSubscriptions() throws Exception {
        // Feed URL import: the feed is read, it has an episode, so the podcast goes to the watch.
        // The typed title (trimmed) wins over the feed's own.
        importUrl("  My Garden ", " " + url("garden.xml"));
        // The import waits on a confirmation dialog; nothing goes to the watch until it is
        // accepted.
        answerDialog();
        waitFor(() -> sent("_podcastimport") != null);
        DataMap podcast = sent("_podcastimport");
        assertEquals(List.of("My Garden"), podcast.getStringArrayList("titles"));
        assertEquals(List.of(url("garden.xml")), podcast.getStringArrayList("rss_urls"));
        assertEquals(List.of("http://localhost:8765/garden.html"), podcast.getStringArrayList("site_urls"));
        assertFalse(podcast.getBoolean("opml_import"));
        // One assert covers both fields: the concatenation is empty only if the URL and the title
        // were both cleared after a successful send.
        assertEquals("", activity.urlInput.getText().toString() + activity.titleInput.getText());
        assertEquals(context.getString(R.string.msg_import_started), snackbar());
        assertEquals(View.GONE, activity.emptyLayout.getVisibility());

        // OPML import: the picked file's podcasts are listed, all ticked, and sent to the watch.
        toWatch.clear();
        // Written into the app's own files folder so Uri.fromFile can be handed back as the
        // picker's result.
        File opml = new File(context.getFilesDir(), "subs.opml");
        Files.writeString(opml.toPath(), "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Mine</title></head><body>"
                + "<outline text=\"Podcasts\"><outline type=\"rss\" text=\"Garden Hour\" xmlUrl=\"" + url("garden.xml") + "\"/>"
                + "<outline type=\"rss\" text=\"Sky &amp; Stars\" xmlUrl=\"http://localhost:8765/sky.xml\"/></outline></body></opml>");
        activity.chooseFileButton.performClick();
        // The chooser intent is captured, not run. receiveResult then replays it as if a user had
        // picked the file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        // Parsing is asynchronous; the confirm button turning visible marks that the list is
        // filled.
        waitFor(() -> activity.confirmButton.getVisibility() == View.VISIBLE);
        // Two rss outlines nested inside a plain "Podcasts" outline give two rows, so the grouping
        // outline is not listed as a podcast.
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        activity.confirmButton.performClick();
        answerDialog();
        waitFor(() -> sent("_podcastimport") != null);
        assertEquals(List.of("Garden Hour", "Sky & Stars"), sent("_podcastimport").getStringArrayList("titles"));
        assertEquals(List.of(url("garden.xml"), "http://localhost:8765/sky.xml"), sent("_podcastimport").getStringArrayList("rss_urls"));
        assertTrue(sent("_podcastimport").getBoolean("opml_import"));
        assertEquals(context.getString(R.string.msg_import_opml_started), status());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        int progressId = context.getResources().getInteger(R.integer.notification_opml_import);
        assertNotNull(shadowOf(nm).getNotification(progressId));

        // The watch's progress: episodes of a podcast, then an error, then done (the phone's SyncService also
        // takes the progress notification away).
        fromWatch("_opmlimportstatus", "episodes", true, "podcast_title_episodes", "Sky & Stars");
        assertEquals(context.getString(R.string.msg_import_opml_complete, "Sky & Stars"), status());
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());
        fromWatch("_opmlimportstatus", "error", true, "episodes", true);
        assertEquals(context.getString(R.string.msg_import_opml_failed), status());
        fromWatch("_opmlimportstatus", "complete", true);
        assertEquals(View.GONE, activity.emptyLayout.getVisibility());
        assertNull(shadowOf(nm).getNotification(progressId));

        // Export: the request goes to the watch; its subscriptions come back, are written as OPML and shared.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.export_opml);
        waitFor(() -> sent("_opml_export_request") != null);
        // A leftover .opml file is planted before the watch answers. The later count of exactly
        // one export shows old exports are removed when a new one is written.
        File old = new File(activity.getExternalFilesDir(null), "old.opml");
        Files.writeString(old.toPath(), "x");
        // The titles and the query string hold quotes, ampersands and angle brackets, so the
        // written OPML must escape them to read back unchanged.
        fromWatch("_opml_export", "opml_titles", List.of("Garden Hour", "Tom \"&\" <Jerry>"),
                "opml_urls", List.of(url("garden.xml"), "http://localhost:8765/tj.xml?a=1&b=2"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI from a FileProvider, which is why setUp clears that
        // provider's root cache.
        assertEquals("content", stream.getScheme());
        File[] exports = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith("opml"));
        assertEquals(1, exports.length);
        // The export name carries a year_month_day stamp, e.g. Wear_Casts_OPML_2024_05_09.opml.
        assertTrue(exports[0].getName().matches("Wear_Casts_OPML_\\d{4}_\\d{2}_\\d{2}\\.opml"));
        assertTrue(stream.getPath().endsWith(exports[0].getName()));
        // The written file reads back as the two podcasts, with their special characters.
        List<ItemInfo> back;
        try (FileInputStream in = new FileInputStream(exports[0])) {
            back = OpmlParser.parseOpml(in);
        }
        assertEquals(2, back.size());
        // Index 1 is the second export entry, so the parser keeps the order in which the watch
        // listed its subscriptions.
        assertEquals("Tom \"&\" <Jerry>", back.get(1).getCallback().getTitle());
        assertEquals("http://localhost:8765/tj.xml?a=1&b=2", back.get(1).getCallback().getFeedUrl().toString());
    }

    /**
     * Each bad input is caught before any dialog: a non-URL, blank text and an over-long title
     * each raise their own toast.
     */
    @Test
    public void malformedEmptyOrUnreadableInputIsRefusedWithTheScreensMessages() {
        importUrl("Garden", "not a url");
        assertEquals(context.getString(R.string.txt_fetch_url), ShadowToast.getTextOfLatestToast());
        importUrl("Garden", "   ");
        assertEquals(context.getString(R.string.txt_import_empty), ShadowToast.getTextOfLatestToast());
        int max = context.getResources().getInteger(R.integer.max_import_title_length);
        // Even without the padding spaces the title is one character over the configured maximum.
        importUrl("  " + "x".repeat(max + 1) + "  ", url("garden.xml"));
        assertEquals(context.getString(R.string.txt_title_import_limit, max), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A valid address whose feed has no episodes: nothing is sent; the help text links to the help page.
        importUrl("", url("empty.xml"));
        answerDialog();
        // The status becomes Spanned only once the underlined help text replaces the progress
        // text.
        waitFor(() -> activity.statusText.getText() instanceof android.text.Spanned);
        assertEquals(context.getString(R.string.txt_import_help), status());
        assertEquals(1, ((android.text.Spanned) activity.statusText.getText()).getSpans(0, status().length(), UnderlineSpan.class).length);
        assertEquals(View.GONE, activity.progressIndicator.getVisibility());
        assertNull(sent("_podcastimport"));
        activity.statusText.performClick();
        assertEquals(context.getString(R.string.txt_help_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // A free user at the subscription limit: the watch gets nothing and the address stays for another try.
        PrefsHelper.putValue(context, "podcast_count", context.getResources().getInteger(R.integer.maximum_free_subscription_count_value));
        importUrl("", url("garden.xml"));
        answerDialog();
        waitFor(() -> context.getString(R.string.msg_import_failed).equals(snackbar()));
        assertNull(sent("_podcastimport"));
        assertEquals(url("garden.xml"), activity.urlInput.getText().toString());
    }
}
