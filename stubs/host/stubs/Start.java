/*
 * Host part: the start command (README). Starts one activity of either program as Android would, under Robolectric
 * with the app's manifest and resources, and with the local web server stand-in serving the folder -Dserve names.
 *   mvn -q test -Dtest=Start [-Dactivity=CLASS] [-Daction=ACTION] [-Dtype=MIME] [-Dextras="key=text;key=int:5;key=bool:true"]
 *       [-Ddata="/watch/1?key=bool:true;key=ints:1,2;key=texts:a,b;key=file:/path/to/asset|..."]
 *       [-Dresume=true] [-Dclick=viewIdName,text:Shown text,menu:Entry,swipe:pagerId,wait:SECONDS,resume,restart,data:/path?k=v,...] [-Dpick=FILE]
 *       [-Dserve=FOLDER] [-Dshot=target/screen.png]
 * The data items (what the other device sends) are put on the data layer after the start, one after the other;
 * -Dresume=true then leaves the screen and comes back to it. A click that opens a picker for a result (the system's
 * document picker) is answered with the file -Dpick names; a screen of the app that a click opens takes the clicks that follow.
 * MediaPlayerService is bound as Android binds it; while time passes the network answers the app's requests for one
 * and the system does the queued downloads (DownloadRowsShadow.finish). Prints the texts and progress bars on screen (and each notification
 * that is new or changed, and each toast shown since) after the start, after each data item and after each click, and writes a screenshot PNG.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class, MediaSessionRouter.ControllerShadow.class,
        RealtimeAudioTrackShadow.class})
public class Start {
    @Test
    public void start() throws Exception {
        startNativeGraphics();
        playRawSounds(RuntimeEnvironment.getApplication());
        String serve = System.getProperty("serve");
        try (LocalServer server = serve == null ? null : new LocalServer(Path.of(serve), LocalServer.APP_PORT)) {
            Class<? extends Activity> type = Class.forName(System.getProperty("activity", "com.eldetor.wearcasts.Activities.MainActivity")).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            intent.setAction(System.getProperty("action"));
            intent.setType(System.getProperty("type"));
            for (String extra : System.getProperty("extras", "").split(";")) {
                if (extra.isEmpty()) continue;
                String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
                if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
                else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
                else intent.putExtra(key, value);
            }
            Context context = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS); // the user allows them
            // Android starts WorkManager through its start-up provider, which Robolectric does not run
            androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(context);
            MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                    service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            settle();
            print(activity, "started " + type.getSimpleName());
            for (String item : System.getProperty("data", "").split("\\|")) {
                if (item.isEmpty()) continue;
                send(activity, item);
                print(activity, "data item " + item.substring(0, item.indexOf('?')));
            }
            if (Boolean.getBoolean("resume")) {
                controller.pause().stop().restart().start().resume();
                settle();
                print(activity, "left and back");
            }
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.isEmpty()) continue;
                if (click.startsWith("wait:")) { // wait:SECONDS lets that much real time pass
                    long waited = System.currentTimeMillis();
                    while (System.currentTimeMillis() < waited + Integer.parseInt(click.substring(5)) * 1000L) settle();
                    print(activity, "after " + (System.currentTimeMillis() - waited) + " ms");
                    continue;
                }
                if (click.startsWith("data:")) { // data:/path?key=value;... the other device sends it now
                    send(activity, click.substring(5).replace('+', ','));
                    print(activity, "data item " + click.substring(5, click.indexOf('?')));
                    continue;
                }
                if (click.equals("restart")) { // the screen is closed and started again with its intent
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
                    activity = controller.get();
                    settle();
                    print(activity, "started again");
                    continue;
                }
                if (click.equals("resume")) {
                    controller.pause().stop().restart().start().resume();
                    settle();
                    print(activity, "left and back");
                    continue;
                }
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && !dialog.isShowing()) dialog = null;
                if (click.startsWith("menu:")) { // menu:Title picks that entry of the screen's options menu or of a submenu
                    activity.invalidateOptionsMenu();
                    settle();
                    android.view.MenuItem item = menuItem(shadowOf(activity).getOptionsMenu(), click.substring(5));
                    if (item == null) throw new AssertionError("no menu entry " + click);
                    activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                } else {
                    View view;
                    if (click.startsWith("text:")) {
                        view = find(activity.getWindow().getDecorView(), click.substring(5));
                        if (view == null && dialog != null) view = find(dialog.getWindow().getDecorView(), click.substring(5));
                        while (view != null && !view.isClickable())
                            view = view.getParent() instanceof View ? (View) view.getParent() : null;
                    } else {
                        int id = activity.getResources().getIdentifier(click.replaceFirst("^swipe:", ""), "id", activity.getPackageName());
                        view = activity.findViewById(id);
                        if (view == null && dialog != null) view = dialog.findViewById(id);
                    }
                    if (view == null) throw new AssertionError("no view " + click + " on screen");
                    if (view instanceof androidx.viewpager2.widget.ViewPager2) // swipe:ID moves a pager to its next page
                        ((androidx.viewpager2.widget.ViewPager2) view).setCurrentItem(((androidx.viewpager2.widget.ViewPager2) view).getCurrentItem() + 1);
                    else view.performClick();
                }
                settle();
                print(activity, "clicked " + click);
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                if (asked != null && System.getProperty("pick") != null) {
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(System.getProperty("pick")))));
                    settle();
                    print(activity, "picked " + System.getProperty("pick"));
                }
                Intent next = null;
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                    if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) next = started;
                if (next != null) {
                    // the screen the click opened (as Android starts it) takes the clicks that follow
                    controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                    activity = controller.get();
                    settle();
                    print(activity, "opened " + activity.getClass().getSimpleName());
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            String file = System.getProperty("shot", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }
    }

    private static final java.util.Set<Object> ANSWERED = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Lets the main looper and the app's background threads run for about a second, the looper's clock kept with the real one. */
    private static void settle() throws InterruptedException {
        long last = System.nanoTime();
        for (int i = 0; i < 100; i++) {
            if (i % 10 == 0) {
                // the network is up: each request for one is answered once, as the system does
                android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
                for (android.net.ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
                    if (ANSWERED.add(callback)) callback.onAvailable(cm.getActiveNetwork());
                DownloadRowsShadow.finish(RuntimeEnvironment.getApplication());
            }
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /**
     * Host part: Robolectric's native graphics load once, on the thread that first draws; loaded from an app background
     * thread (artwork decoded off the main thread) they may bring the JVM down, so this thread loads them first.
     */
    private static void startNativeGraphics() {
        new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    }

    /**
     * Host part: Robolectric's MediaPlayer plays only the sounds it is told about (MediaPlayer.create answers null for
     * others, under the name android.resource://package/id). Tells it each of the app's raw WAV sounds, with the length
     * its header gives, as a device would play it.
     */
    private static void playRawSounds(Context context) throws Exception {
        for (java.lang.reflect.Field field : com.eldetor.wearcasts.R.raw.class.getFields()) {
            android.util.TypedValue file = new android.util.TypedValue();
            context.getResources().getValue(field.getInt(null), file, true);
            if (!String.valueOf(file.string).endsWith(".wav")) continue;
            try (java.io.InputStream in = context.getResources().openRawResource(field.getInt(null))) {
                java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(in.readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                        org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + field.getInt(null)),
                        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) ((wav.capacity() - 44) * 1000L / wav.getInt(28)), 0));
            }
        }
    }

    /** Puts the data item ("/path?key=value;...") on the data layer, as the other device does, and lets it arrive. */
    private static void send(Activity activity, String item) throws InterruptedException {
        PutDataMapRequest request = PutDataMapRequest.create(item.substring(0, item.indexOf('?')));
        for (String pair : item.substring(item.indexOf('?') + 1).split(";")) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            DataMap map = request.getDataMap();
            if (value.startsWith("int:")) map.putInt(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("bool:")) map.putBoolean(key, Boolean.parseBoolean(value.substring(5)));
            else if (value.startsWith("ints:")) map.putIntegerArrayList(key, Arrays.stream(value.substring(5).split(",")).map(Integer::valueOf).collect(Collectors.toCollection(ArrayList::new)));
            else if (value.startsWith("texts:")) map.putStringArrayList(key, new ArrayList<>(Arrays.asList(value.substring(6).split(","))));
            else if (value.startsWith("file:")) map.putAsset(key, com.google.android.gms.wearable.Asset.createFromUri(android.net.Uri.fromFile(new java.io.File(value.substring(5)))));
            else map.putString(key, value);
        }
        Wearable.getDataClient(activity).putDataItem(request.asPutDataRequest());
        settle();
    }

    /** The notifications printed so far: id -> what was printed. */
    private static final java.util.Map<Integer, String> NOTIFIED = new java.util.HashMap<>();
    private static int toasts;

    private static void print(Activity activity, String title) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finishing" : "") + ")");
        print(activity.getWindow().getDecorView(), "");
        // a notification that is new or changed: its title, text and lines
        for (android.service.notification.StatusBarNotification posted : activity.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            android.os.Bundle extras = posted.getNotification().extras;
            String shown = extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                    + (extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES) == null ? "" : " | " + String.join(" / ", extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES)));
            if (!shown.equals(NOTIFIED.put(posted.getId(), shown))) System.out.println(" notification " + posted.getId() + ": " + shown);
        }
        java.util.List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) // each toast shown since
            System.out.println(" toast: " + org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(shown.get(toasts)), "text"));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println(" dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static android.view.MenuItem menuItem(android.view.Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i), inner = item.hasSubMenu() ? menuItem(item.getSubMenu(), title) : null;
            if (inner != null || title.contentEquals(item.getTitle())) return inner != null ? inner : item;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + id + ((TextView) view).getText());
        } else if (view instanceof android.widget.ProgressBar && !((android.widget.ProgressBar) view).isIndeterminate() && view.getId() > 0) {
            android.widget.ProgressBar bar = (android.widget.ProgressBar) view;
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + ": " + bar.getProgress() + "/" + bar.getMax());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
