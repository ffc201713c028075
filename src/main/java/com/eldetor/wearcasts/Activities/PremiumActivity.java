/*
 * Drives a premium purchase screen with the Android billing library (BillingClient): it shows
 * prices for a one-time lifetime product and a subscription, launches the purchase flow, and
 * reacts to completed purchases. The billing client is built and connected in onStart and released
 * in onStop. Once connected, it either queries product details to fill in button prices, or, when
 * WearCastsUtils.isPremium is already true, queries subscription purchases to decide whether to
 * show the refund button. Button clicks first run a BackgroundTask whose Boolean result gates the
 * product query and launchBillingFlow; outcomes arrive at onPurchasesUpdated, which records the
 * premium flag, plays a short celebration and acknowledges the purchase. Premium flags are pushed
 * through DownloadHelper.sendToPhone on a delay after purchases, manual imports and onPause, and a
 * data-layer listener registered between onResume and onPause reports resync messages.
 */
package com.eldetor.wearcasts.Activities;

import com.google.common.collect.ImmutableList;

import base.BaseActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.download.DownloadHelper;
import app.media.util.HttpUtils;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.task.BackgroundTask;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.BillingPurchaseChecker;
import com.eldetor.wearcastslibrary.PrefsHelper;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import app.dialog.AlertBuilder;

/**
 * Registered as the BillingClient's PurchasesUpdatedListener in onStart and as a Wearable
 * DataClient listener between onResume and onPause, so both callbacks below only fire while those
 * registrations are live.
 */
public final class PremiumActivity extends BaseActivity implements PurchasesUpdatedListener, DataClient.OnDataChangedListener {
    /**
     * Alias of this, used wherever an Activity or Context is passed, including from the anonymous
     * billing listener where this means the listener itself.
     */
    final Activity context = this;
    MaterialButton subscribeButton, lifetimeButton, refundButton;
    ConstraintLayout rootLayout;
    LinearLayout loadingLayout;
    CircularProgressIndicator subscribeProgress, lifetimeProgress;
    /**
     * Created in each onStart and set to null in onStop only when it was ready; click handlers and
     * onPurchasesUpdated use it without a null check, so they rely on running between those two
     * calls.
     */
    BillingClient billingClient;

    /**
     * Reached by tapping the lifetime header; opens TutorialActivity with the action
     * premium_features.
     */
    private void openTutorial(View v) {
        Intent intent = new Intent(this.context, TutorialActivity.class);
        intent.setAction("premium_features");
        startActivity(intent);
    }

    /**
     * Positive action of the refund dialog: opens support prefilled with the refund instructions
     * text, then closes the dialog.
     */
    private void contactSupport(DialogInterface dialog, int which)
    {
        WearCastsUtils.openSupport(this.context, getString(R.string.message_refund_instructions));
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Confirmation shown by the refund button; OK goes to contactSupport, and Cancel only
     * dismisses.
     */
    private void showRefundDialog(View v)
    {
        AlertBuilder alert = new AlertBuilder(this.context);
        alert.setMessage(this.getString(R.string.message_refund));
        alert.setPositiveButton(this.getString(R.string.option_ok), this::contactSupport);
        alert.setNegativeButton(this.getString(R.string.option_cancel), PremiumActivity::dismissDialog).show();
    }

    /**
     * Callback for the lifetime product query: each returned ProductDetails gets its own one-item
     * billing flow, so a single matching product means one purchase sheet. The final outcome of
     * the flow arrives later in onPurchasesUpdated, not here.
     */
    private void onLifetimeDetailsLoaded(BillingResult billingResult, List productDetails) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for(ProductDetails o : (List<ProductDetails>)productDetails)
            {
                ImmutableList productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(o).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                BillingResult billingResponse = this.billingClient.launchBillingFlow(context, billingFlowParams);
                // 7 is the billing library's ITEM_ALREADY_OWNED code; any other non-OK launch
                // result shows the generic error with the debug message appended in parentheses on
                // a new line.
                if (billingResponse.getResponseCode() == 7)
                    WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_item_already_owned));
                else if (billingResponse.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_subscription_error).concat("\n").concat("(").concat(billingResponse.getDebugMessage()).concat(")"));
            }
        }
        else
            WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_subscription_error));
    }

    /**
     * Receives the Boolean delivered by the BackgroundTask. Only true starts the query for the
     * one-time product whose id comes from R.string.prefs_product_premium_lifetime; false shows
     * the not-paired message.
     */
    private void startLifetimePurchase(Boolean valid)
    {
        if (valid)
        {
            ImmutableList productDetailsParamsList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(this.getString(R.string.prefs_product_premium_lifetime)).setProductType(BillingClient.ProductType.INAPP).build());
            QueryProductDetailsParams queryProductDetailsParams =QueryProductDetailsParams.newBuilder().setProductList(productDetailsParamsList).build();

            this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, this::onLifetimeDetailsLoaded);
        }
        else {
            WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_phone_not_paired));
        }
    }

    /**
     * Lifetime button handler: the check runs asynchronously first, so no billing call happens
     * until startLifetimePurchase gets its result.
     */
    private void onLifetimeClick(View v)
    {
        WearCastsUtils.runAsync(new BackgroundTask(this), this::startLifetimePurchase);
    }

    /**
     * Subscription counterpart of onLifetimeDetailsLoaded; launching a subscription flow passes an
     * offer token along with the ProductDetails.
     */
    private void onSubscriptionDetailsLoaded(BillingResult billingResult, List productDetails) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            String offerToken = null;

            for(ProductDetails o : (List<ProductDetails>)productDetails)
            {
                // This inner pass walks every product and every offer, leaving offerToken set to
                // the last offer of the last product; with offers A then B on one product, B's
                // token is used. A product with an empty offer list leaves the previous value,
                // which starts as null.
                for (ProductDetails p : (List<ProductDetails>) productDetails)
                {
                    for (ProductDetails.SubscriptionOfferDetails d : p.getSubscriptionOfferDetails())
                        offerToken = d.getOfferToken();
                }
                ImmutableList productDetailsParamsList = ImmutableList
                        .of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(o)
                                .setOfferToken(offerToken).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                BillingResult billingOfferResponse = this.billingClient.launchBillingFlow(context, billingFlowParams);
                if (billingOfferResponse.getResponseCode() == 7)
                    WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_item_already_owned));
                else if (billingOfferResponse.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_subscription_error).concat("\n").concat("(").concat(billingOfferResponse.getDebugMessage()).concat(")"));
            }
        }
        else
            WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_subscription_error));
    }

    /**
     * Same gate as startLifetimePurchase, but queries the SUBS product identified by
     * R.string.premium_subscription_key.
     */
    private void startSubscriptionPurchase(Boolean valid)
    {
        if (valid)
        {
            ImmutableList productDetailsParamsList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(this.getString(R.string.premium_subscription_key)).setProductType(BillingClient.ProductType.SUBS).build());
            QueryProductDetailsParams queryProductDetailsParams =QueryProductDetailsParams.newBuilder().setProductList(productDetailsParamsList).build();

            this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, this::onSubscriptionDetailsLoaded);
        }
        else
            WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_phone_not_paired));
    }

    private void onSubscribeClick(View v)
    {
        WearCastsUtils.runAsync(new BackgroundTask(this), this::startSubscriptionPurchase);
    }

    /**
     * Runs after a manual purchase import. It pushes the current premium and select flags with
     * resync set, then redraws the premium views and rebuilds the menu so the refresh item matches
     * the new state.
     */
    private void refreshPremiumState()
    {
        HashMap<String, Object> prefs = new HashMap<>(4);
        prefs.put("_premium", true);
        prefs.put("resync", true);
        prefs.put("full", WearCastsUtils.isPremium(this.context));
        prefs.put("select", WearCastsUtils.isPremiumSelect(this.context));


        DownloadHelper.sendToPhone(this.context, prefs);
        this.updatePremiumUi();
        this.invalidateOptionsMenu();
    }

    /**
     * Completion callback of the BillingPurchaseChecker started by confirmSync;
     * refreshPremiumState is posted 5000 ms later on the handler from
     * WearCastsUtils.getMainHandler rather than run immediately.
     */
    private void scheduleRefresh(Void v)
    {
        Handler handler = WearCastsUtils.getMainHandler();
        handler.postDelayed(this::refreshPremiumState, 5000);
    }

    /**
     * OK action of the import dialog. Without network, the dialog stays open and only a snackbar
     * appears. With network, the checker runs and the dialog closes at once, before the refresh
     * happens.
     */
    private void confirmSync(DialogInterface dialog, int which)
    {
        if (HttpUtils.isNetworkAvailable(this.context)) {
            WearCastsUtils.showSnackbar(rootLayout, getString(R.string.message_importing_purchase));

            BillingPurchaseChecker billingPurchaseChecker = new BillingPurchaseChecker(this.context);
            WearCastsUtils.runAsync(billingPurchaseChecker, this::scheduleRefresh);

            dialog.dismiss();
        }
        else
            WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_no_connection));
    }

    private static void dismissSyncDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Runs 3000 ms after the onPause check finishes. It sends the flags through
     * DownloadHelper.sendToPhone marked silent, then mirrors them into local preferences under
     * premium and premium_select. The flag values are read when this runs, not when onPause
     * happened.
     */
    private void syncWatchData()
    {
        HashMap<String, Object> options = new HashMap<>(4);
        options.put("_premium", true);
        options.put("full", WearCastsUtils.isPremium(this.context));
        options.put("select", WearCastsUtils.isPremiumSelect(this.context));
        options.put("silent", true);

        DownloadHelper.sendToPhone(this.context, options);

        HashMap<String, Object> phonePrefs = new HashMap<>(2);
        phonePrefs.put("premium", WearCastsUtils.isPremium(this.context));
        phonePrefs.put("premium_select", WearCastsUtils.isPremiumSelect(this.context));
        PrefsHelper.putAll(this.context, phonePrefs);
    }

    /**
     * Completion callback for the checker started in onPause; it can fire after the activity has
     * left the foreground, and syncWatchData does no view work.
     */
    private void scheduleSync(Void v)
    {
        Handler handler = WearCastsUtils.getMainHandler();
        handler.postDelayed(this::syncWatchData, 3000);
    }

    /**
     * Compares a product id from a Purchase with the subscription id resource; used with anyMatch
     * in onPurchasesUpdated.
     */
    private boolean isSubscriptionSku(String s) {
        return s.equals(this.getString(R.string.premium_subscription_key));
    }

    private boolean isLifetimeSku(String s) {
        return s.equals(this.getString(R.string.prefs_product_premium_lifetime));
    }

    /**
     * Posted 1000 ms after each purchased item in onPurchasesUpdated; unlike refreshPremiumState,
     * it sends no resync or silent key and does not touch the UI.
     */
    private void updatePremiumFlags() {

        HashMap<String, Object> prefs = new HashMap<>(3);
        prefs.put("_premium", true);
        prefs.put("full", WearCastsUtils.isPremium(this.context));
        prefs.put("select", WearCastsUtils.isPremiumSelect(this.context));

        DownloadHelper.sendToPhone(this.context, prefs);
    }

    /**
     * Ends the celebration 3250 ms after it starts. It releases the sound player, hides the
     * purchase buttons if premium is now set, and swaps the confetti view back for the content
     * view that onPurchasesUpdated hid.
     */
    private void onCelebrationEnd(MediaPlayer mp) {
        mp.release();
        this.updatePremiumUi();

        findViewById(R.id.celebration).setVisibility(View.GONE);
        findViewById(R.id.premium_content).setVisibility(View.VISIBLE);
    }

    private static void onAcknowledged(BillingResult billingResult) {}

    /**
     * Receives the Boolean from the BackgroundTask run in onResume: true hides the loading layout,
     * and false shows it.
     */
    private void setLoadingVisible(Boolean isPhoneConnected)
    {
        this.loadingLayout.setVisibility(isPhoneConnected ? View.GONE : View.VISIBLE);
    }

    /**
     * Acts only when WearCastsUtils.isPremium is true: it puts the premium drawable at the start
     * of the full-access text and hides the renewal text and both purchase buttons. Nothing is
     * shown again when it is false, so hidden views stay hidden until the activity is recreated.
     */
    void updatePremiumUi()
    {
        if (WearCastsUtils.isPremium(this.context))
        {
            TextView premiumText = findViewById(R.id.full_access);
            premiumText.setCompoundDrawablesWithIntrinsicBounds(WearCastsUtils.getDrawable(this.context, R.drawable.premium), null, null, null);
            findViewById(R.id.subchecker).setVisibility(View.GONE);
            this.subscribeButton.setVisibility(View.GONE);
            this.lifetimeButton.setVisibility(View.GONE);

        }
    }

    /**
     * Receives every purchase result for this client. On OK, each purchase in PURCHASED state is
     * processed, and others such as PENDING are skipped here. USER_CANCELED is silent, and every
     * other failure shows the generic error.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // A subscription sets premium and reveals the refund button, while a lifetime
                    // purchase sets premium only. A purchase matching neither id writes no flag,
                    // but the steps below still run for it.
                    if (purchase.getProducts().stream().anyMatch(this::isSubscriptionSku)) {
                        PrefsHelper.putValue(this.context, "premium", true);
                        this.refundButton.setVisibility(View.VISIBLE);
                    }
                    else if (purchase.getProducts().stream().anyMatch(this::isLifetimeSku)) {
                        PrefsHelper.putValue(this.context, "premium", true);
                    }
                    // The flag push waits 1000 ms, so isPremium is read after the preference write
                    // above.
                    Handler handler = WearCastsUtils.getMainHandler();
                    handler.postDelayed(this::updatePremiumFlags, 1000);

                    // celebrate they just purchased
                    try {
                        findViewById(R.id.premium_content).setVisibility(View.GONE);
                        findViewById(R.id.celebration).setVisibility(View.VISIBLE);

                        KonfettiView viewKonfetti = findViewById(R.id.celebration);
                        viewKonfetti.start(
                                new nl.dionsegijn.konfetti.core.PartyFactory(
                                        new nl.dionsegijn.konfetti.core.emitter.Emitter(200, TimeUnit.MILLISECONDS).max(150)
                                ).spread(360)
                                        .colors(Arrays.asList(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                                        .setSpeedBetween(0f, 40f)
                                        .position(new nl.dionsegijn.konfetti.core.Position.Relative(0.5, 0.3))
                                        .build());
                    }
                    catch(Exception ex)
                    {

                    }

                    // The player is released in onCelebrationEnd; the 3250 ms post below is the
                    // only place that ends the celebration.
                    MediaPlayer mp = MediaPlayer.create(this.context, R.raw.premium);
                    mp.start();

                    handler = WearCastsUtils.getMainHandler();
                    handler.postDelayed(() ->
                    {
                        this.onCelebrationEnd(mp);
                    }, 3250);


                    WearCastsUtils.onPremiumPurchased(this.context);

                    // Rebuilds the menu so that onCreateOptionsMenu can add the refresh item now
                    // that premium is set.
                    this.invalidateOptionsMenu();

                    // Only unacknowledged purchases are acknowledged, using the purchase token;
                    // onAcknowledged receives the outcome.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, PremiumActivity::onAcknowledged);
                    }
                }

            }

        }
        else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            WearCastsUtils.showSnackbar(this.rootLayout, getString(R.string.message_subscription_error));
        }


    }

    /**
     * Called for data-layer changes while registered in onResume. Only changed items whose path
     * contains /watch anywhere and whose data map has the _premium_resync key produce the
     * premium-sync snackbar; deleted items are ignored.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {

                String path = event.getDataItem().getUri().getPath();
                if (path.contains("/watch")) {

                    if (DataMapItem.fromDataItem(event.getDataItem()).getDataMap().containsKey("_premium_resync"))
                    {
                        WearCastsUtils.showSnackbar(this.rootLayout, this.getString(R.string.message_premium_sync));
                    }
                }

            }
        }

    }

    /**
     * EdgeToEdge.enable runs before super.onCreate and setContentView. The toolbar and loading
     * layout then get inset padding so their content clears the system bars.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_premium);

        MaterialToolbar toolbar = this.findViewById(R.id.premium_toolbar);
        this.setSupportActionBar(toolbar);

        // The int from ThemeColors.getHeaderColor is used as a colour: it themes the toolbar and
        // window and becomes the header background.
        int currentNightMode = ThemeColors.getHeaderColor(this.context);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(this.getString(R.string.title_premium));

        DownloadHelper.applyToolbarTheme(this.context, toolbar, this.getWindow(), currentNightMode);

        this.subscribeButton = findViewById(R.id.subscribe_button);
        this.lifetimeButton = findViewById(R.id.lifetime_button);
        this.refundButton = findViewById(R.id.refund_button);
        this.rootLayout = findViewById(R.id.layout_root);
        this.loadingLayout = findViewById(R.id.loading_options);

        this.subscribeProgress = findViewById(R.id.subscribe_options_progress);
        this.lifetimeProgress = findViewById(R.id.lifetime_options_progress);

        View header = findViewById(R.id.header_layout);
        header.setBackgroundColor(currentNightMode);

        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingInsets(this.loadingLayout);

        // premium_opened is written only when absent, so it records that the screen has been
        // opened at least once.
        if (!PrefsHelper.hasPreference(context, "premium_opened"))
            PrefsHelper.putValue(this.context, "premium_opened", true);

        findViewById(R.id.lifetime_header).setOnClickListener(this::openTutorial);
        this.refundButton.setOnClickListener(this::showRefundDialog);
        this.lifetimeButton.setOnClickListener(this::onLifetimeClick);
        this.subscribeButton.setOnClickListener(this::onSubscribeClick);

        // Hides the purchase buttons up front when already premium; prices are filled in later by
        // the billing queries started in onStart.
        this.updatePremiumUi();

        // When launched with action fab_lifetime_highlight, the lifetime button blinks. Each fade
        // lasts 400 ms, the first starts after a 20 ms offset, and it repeats 4 times in reverse.
        // The five passes fade in, out, in, out, in, ending fully visible about 2020 ms in.
        if (Objects.equals(this.getIntent().getAction(), "fab_lifetime_highlight"))
        {
            Animation animFade = new AlphaAnimation(0f, 1f);
            animFade.setDuration(400);
            animFade.setStartOffset(20);
            animFade.setRepeatMode(Animation.REVERSE);
            animFade.setRepeatCount(4);

            this.lifetimeButton.startAnimation(animFade);
        }
    }

    /**
     * Rebuilt on each invalidateOptionsMenu. The refresh item exists only for premium or
     * premium-select users, and clearing first keeps it from being added twice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();

        if (WearCastsUtils.isPremium(this.context) || WearCastsUtils.isPremiumSelect(this.context))
            menu.add(1, R.id.menu_refreshed_purchase, 1, this.getString((R.string.option_refresh))).setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    /**
     * Home finishes the activity, and the refresh item asks before importing, with OK running
     * confirmSync. Both paths still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            this.finish();
        else if (item.getItemId() == R.id.menu_refreshed_purchase)
        {
            AlertBuilder alert = new AlertBuilder(this.context);
            alert.setMessage(this.getString(R.string.message_import_purchase));
            alert.setPositiveButton(getString(R.string.option_ok), this::confirmSync);
            alert.setNegativeButton(getString(R.string.option_cancel), PremiumActivity::dismissSyncDialog).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each pause starts a BillingPurchaseChecker, schedules syncWatchData 3000 ms after it
     * finishes, and unregisters the data listener added in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        BillingPurchaseChecker billingPurchaseChecker = new BillingPurchaseChecker(this.context);
        WearCastsUtils.runAsync(billingPurchaseChecker, this::scheduleSync);

        Wearable.getDataClient(this.context).removeListener(this);
    }

    /**
     * Runs the BackgroundTask that decides whether the loading layout shows, and registers for
     * data changes until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        BackgroundTask connectedPhone = new BackgroundTask(this.context);
        WearCastsUtils.runAsync(connectedPhone, this::setLoadingVisible);
        Wearable.getDataClient(this.context).addListener(this);
    }

    /**
     * A new client is built on every start, with pending purchases enabled for one-time products
     * and this activity as purchase listener; onStop ends it.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        this.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    boolean isPremium = WearCastsUtils.isPremium(context);
                    if (!isPremium)
                    {
                        runOnUiThread(this::showLoading);

                        final QueryProductDetailsParams queryProductDetailsParamsLifetime = QueryProductDetailsParams.newBuilder()
                                .setProductList(ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder().setProductId(getString(R.string.prefs_product_premium_lifetime)).setProductType(BillingClient.ProductType.INAPP).build()
                                ))
                                .build();

                        billingClient.queryProductDetailsAsync(queryProductDetailsParamsLifetime, (result, list) -> onLifetimeProductsResult(result, list));

                        final QueryProductDetailsParams queryProductDetailsParamsSubscription = QueryProductDetailsParams.newBuilder()
                                .setProductList(ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder().setProductId(getString(R.string.premium_subscription_key)).setProductType(BillingClient.ProductType.SUBS).build()
                                ))
                                .build();

                        billingClient.queryProductDetailsAsync(queryProductDetailsParamsSubscription, (result, list) -> onSubscriptionsResult(result, list));

                    }
                    else
                    {
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, list) -> onPurchasesResult(result, list));
                    }
                }
            }

            // Any owned purchase containing the subscription id shows the refund button. The break
            // leaves only the product loop, so several matching purchases post it several times
            // with the same effect.
            private void onPurchasesResult(final BillingResult result, final List<Purchase> purchases) {
                for (Purchase purchase : purchases)
                {
                    List<String> products = purchase.getProducts();

                    for(String p : products)
                    {
                        if (p.equals(getString(R.string.premium_subscription_key)))
                        {
                            runOnUiThread(this::showRefundButton);

                            break;
                        }
                    }
                }
            }

            private void showRefundButton() {
                refundButton.setVisibility(View.VISIBLE);
            }

            // For the matching subscription, each offer's first pricing phase is shown. With two
            // offers, two updates are posted in order, and the second offer's price is the one
            // left on the button.
            private void onSubscriptionsResult(final BillingResult result, final List<ProductDetails> productDetailsList) {

                // subscriptions

                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductId().equals(context.getString(R.string.premium_subscription_key)))
                    {
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails())
                        {
                            // The loop with an immediate break takes the first phase; an offer
                            // with no phases leaves pp null and is skipped.
                            ProductDetails.PricingPhase pp = null;
                            for (ProductDetails.PricingPhase p : offerDetails.getPricingPhases().getPricingPhaseList()) {
                                pp = p;
                                break;
                            }

                            if (pp != null)
                            {
                                final ProductDetails.PricingPhase phase = pp;
                                runOnUiThread(() -> showSubscribePrice(phase));
                            }
                        }
                    }
                }

            }

            // Shows the price of the first product whose id matches the lifetime id, then stops.
            // With an empty list, nothing is posted and the lifetime progress indicator stays
            // visible.
            private void onLifetimeProductsResult(final BillingResult billingResult, final List<ProductDetails> productDetails) {

                for(ProductDetails dts : productDetails)
                {
                    if (dts.getProductId().equals(context.getString(R.string.prefs_product_premium_lifetime)))
                    {
                        runOnUiThread(() -> showLifetimePrice(dts));
                        break;
                    }
                }

            }

            // Puts the formatted price into both the subscribe label and the auto-renew text, then
            // hides the subscription spinner.
            private void showSubscribePrice(final ProductDetails.PricingPhase p) {
                subscribeButton.setText(getString(R.string.option_subscribe, p.getFormattedPrice()));
                TextView subchecker = context.findViewById(R.id.subchecker);
                subchecker.setText(context.getString(R.string.premium_auto_renew, p.getFormattedPrice()));
                subscribeProgress.setVisibility(View.GONE);
            }

            // Posted before the detail queries on the path for users who are not premium: both
            // spinners appear and the refund button is hidden.
            private void showLoading() {
                lifetimeProgress.setVisibility(View.VISIBLE);
                subscribeProgress.setVisibility(View.VISIBLE);
                refundButton.setVisibility(View.GONE);
            }

            // Puts the one-time offer's formatted price, which INAPP products carry, into the
            // lifetime label and hides its spinner.
            private void showLifetimePrice(final ProductDetails dts) {
                lifetimeButton.setText(getString(R.string.option_lifetime, dts.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                lifetimeProgress.setVisibility(View.GONE);
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });

    }

    /**
     * Ends and drops the client only when it is ready; a client that never connected keeps its
     * reference until the next onStart replaces it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.billingClient != null && this.billingClient.isReady())
        {
            this.billingClient.endConnection();
            this.billingClient = null;
        }


    }
}
