/*
 * Opens PremiumActivity the way a watch request does and checks the offers it shows, how purchases
 * end, and the "_premium" state the phone then writes for the watch. setUp resets PrefsHelper's
 * static prefs and collects every "/phone_" map. openFromWatch puts an "_open_activity" item and
 * builds the activity from the intent that item starts. Billing results arrive asynchronously, so
 * waitFor sleeps in real time while advancing the main looper. tearDown clears the test purchases
 * so one test's purchase never reaches the next.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's premium screen against the billing stand-in, which answers unpaid unless a test sets a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every "/phone_" map, in order; lastPremiumState reads the newest premium state from it.
     */
    private final List<DataMap> sentToWatch = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing the static field makes getPrefs bind to this test's application, so the clear
        // below empties the right preferences.
        org.robolectric.util.ReflectionHelpers.setStaticField(PrefsHelper.class, "prefs", null);   // kept from an earlier test's application
        PrefsHelper.getPrefs(context).edit().clear().commit();
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sentToWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
    }

    @After
    public void tearDown() {
        // An empty list returns the billing client to its unpaid answer.
        BillingClient.setTestPurchases(List.of());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep plus 100 ms of looper time, about 3 s real and 30 s
        // simulated.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so running out of rounds fails as "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The screen as the watch opens it: SyncService gets "_open_activity" with "premium" and starts it. */
    private ActivityController<PremiumActivity> openFromWatch() {
        // "/watch_1" does not start with "/phone_", so the listener does not record this request.
        PutDataMapRequest request = PutDataMapRequest.create("/watch_1");
        request.getDataMap().putBoolean("_open_activity", true);
        request.getDataMap().putBoolean("premium", true);
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
        // SyncService's reaction is an activity start; null means the request opened nothing.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertNotNull("SyncService opened nothing", intent);
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(PremiumActivity activity, int id) {
        // The decor view also holds the snackbar, which sits outside the content view; null comes
        // back when the view is absent, so waitFor keeps polling.
        View view = activity.getWindow().getDecorView().findViewById(id);
        return view == null ? null : String.valueOf(((TextView) view).getText());
    }

    private DataMap lastPremiumState() {
        DataMap found = null;
        // The last map with "_premium" wins, so a later state replaces an earlier one.
        for (DataMap map : sentToWatch) if (map.containsKey("_premium")) found = map;
        return found;
    }

    @Test
    public void productsShownPurchaseEndsUnpaidAndTheWatchIsToldNotPremium() throws Exception {
        ActivityController<PremiumActivity> controller = openFromWatch();
        PremiumActivity activity = controller.get();

        // prices from the store's product details, the spinners gone
        assertEquals(context.getString(R.string.option_lifetime, "2.99 EUR"), text(activity, R.id.lifetime_button));
        // Both offers and the auto-renew note show the 2.99 EUR price from the product details.
        assertEquals(context.getString(R.string.option_subscribe, "2.99 EUR"), text(activity, R.id.subscribe_button));
        assertEquals(context.getString(R.string.premium_auto_renew, "2.99 EUR"), text(activity, R.id.subchecker));
        assertEquals(View.GONE, activity.findViewById(R.id.lifetime_options_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscribe_options_progress).getVisibility());

        // both purchases are refused by the store: the screen says so and stays unpaid
        String refused = context.getString(R.string.message_subscription_error) + "\n(The Play Store is not available)";
        // The snackbar text is blanked after each wait, so the second button must produce its own
        // message.
        for (int button : new int[]{R.id.lifetime_button, R.id.subscribe_button}) {
            activity.findViewById(button).performClick();
            waitFor(() -> refused.equals(text(activity, com.google.android.material.R.id.snackbar_text)));
            ((TextView) activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).setText("");
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lifetime_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.celebration).getVisibility());

        // leaving the screen: BillingPurchaseChecker finds no purchase, then the watch is told "not premium"
        controller.pause();
        waitFor(() -> lastPremiumState() != null);
        DataMap state = lastPremiumState();
        assertFalse(state.getBoolean("full"));
        assertFalse(state.getBoolean("select"));
        // Besides both premium flags being false, the state is sent with "silent" set.
        assertTrue(state.getBoolean("silent"));
        assertFalse(PrefsHelper.getBoolean2(context, "premium"));
        assertFalse(PrefsHelper.getBoolean2(context, "premium_select"));
    }

    @Test
    public void aPurchaseTheTestSetsIsAcknowledgedStoredAndSentToTheWatch() throws Exception {
        // A lifetime INAPP purchase with the product id from resources; its token is only an
        // identifier here.
        Purchase lifetime = new Purchase(BillingClient.ProductType.INAPP, context.getString(R.string.prefs_product_premium_lifetime), "token-1");
        BillingClient.setTestPurchases(List.of(lifetime));
        // host part: Robolectric's MediaPlayer plays only sounds it is told about (the celebration's R.raw.premium)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.android.controller.ActivityController<PremiumActivity> controller = openFromWatch();
        PremiumActivity activity = controller.get();

        activity.findViewById(R.id.lifetime_button).performClick();
        // Acknowledgement comes back asynchronously, so the test waits for it before reading the
        // stored flag.
        waitFor(lifetime::isAcknowledged);
        assertTrue(PrefsHelper.getBoolean2(context, "premium"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.celebration).getVisibility());

        // The state is sent and the celebration hides before the offers are checked.
        waitFor(() -> lastPremiumState() != null && !activity.findViewById(R.id.celebration).isShown());
        assertTrue(lastPremiumState().getBoolean("full"));
        // after the celebration the offers are gone
        assertEquals(View.GONE, activity.findViewById(R.id.lifetime_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_content).getVisibility());

        // leaving the screen: BillingPurchaseChecker counts the lifetime purchase as full premium
        PrefsHelper.putValue(context, "premium", false);
        controller.pause();
        waitFor(() -> PrefsHelper.getBoolean2(context, "premium"));
        assertTrue(lastPremiumState().getBoolean("full"));
    }
}
