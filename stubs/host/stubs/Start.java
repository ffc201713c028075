/*
 * Host part: the start command (README). Starts one activity of either program as Android would, under Robolectric
 * with the app's manifest and resources, and with the local web server stand-in serving the folder -Dserve names.
 *   mvn -q test -Dtest=Start [-Dactivity=CLASS] [-Daction=ACTION] [-Dextras="key=text;key=int:5;key=bool:true"]
 *       [-Dclick=viewIdName,...] [-Dserve=FOLDER] [-Dshot=target/screen.png]
 * Prints the texts on screen after the start and after each click, and writes a screenshot PNG.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve");
        try (LocalServer server = serve == null ? null : new LocalServer(Path.of(serve), LocalServer.APP_PORT)) {
            Class<? extends Activity> type = Class.forName(System.getProperty("activity", "com.eldetor.wearcasts.Activities.MainActivity")).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            intent.setAction(System.getProperty("action"));
            for (String extra : System.getProperty("extras", "").split(";")) {
                if (extra.isEmpty()) continue;
                String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
                if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
                else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
                else intent.putExtra(key, value);
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            print(activity, "started " + type.getSimpleName());
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.isEmpty()) continue;
                View view = activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()));
                if (view == null) throw new AssertionError("no view " + click + " on screen");
                view.performClick();
                settle();
                print(activity, "clicked " + click);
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

    /** Lets the main looper and the app's background threads run for a while of fake and real time. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity, String title) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finishing" : "") + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
