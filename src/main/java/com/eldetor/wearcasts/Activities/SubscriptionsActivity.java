/*
 * Shows a device's podcast subscriptions, but only to users who own a purchase. On each resume the
 * billing client connects and checks for a purchased one-time item, then for a subscription.
 * Owners get a device-connection check followed by a list request through the wearable data layer,
 * while everyone else sees a premium offer. Replies arrive as SubscriptionsEvent posts on the main
 * thread. The spinner, the keep-screen-on flag and a 20-second timeout for each request are ended
 * either by such an event or by the timer.
 */
package com.eldetor.wearcasts.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import shared.common.app.adapters.SubscriptionsAdapter;
import shared.common.app.events.SubscriptionsEvent;
import shared.common.library.Utilities;
import shared.common.library.tasks.CheckDeviceConnectedTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.eldetor.wearcasts.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener  {

    private SwipeRefreshLayout refreshLayout;
    private TextView statusText;
    /**
     * Shared by loadSubscriptions, which restarts it, and onMessageEvent, which cancels it so that
     * a late timeout cannot overwrite a result that has arrived.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Created only by a full-list event, and single-item events update rows through it, so those
     * updates depend on a list having arrived first.
     */
    private SubscriptionsAdapter subscriptionsAdapter;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscriptions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.page_title_subscriptions));

        statusText = findViewById(R.id.subscription_list_text);

        refreshLayout = findViewById(R.id.subscription_list_refresh_layout);
        // Pull-to-refresh repeats the list request, and onResume enables it only for purchasers.
        refreshLayout.setOnRefreshListener(this::loadSubscriptions);

        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onStart runs first and registers without a check, so this guard registers again only
        // when resuming after an onPause that unregistered without a stop. EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // A connection is started on every resume, and the purchase check runs in its setup
        // callback, while a disconnect is ignored.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() { }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A code of 0 is the billing OK response, and any other code is treated as no
                // purchase and shows the offer.
                if (billingResult.getResponseCode() == 0) {
                    // Subscriptions are queried only when no one-time item is found, and either
                    // kind counts as premium.
                    boolean userIsPremium = hasPurchase(BillingClient.SkuType.INAPP);
                    if(!userIsPremium)
                        userIsPremium = hasPurchase(BillingClient.SkuType.SUBS);

                    if(userIsPremium) {
                        // Owners still need a connected device: false shows a no-device message,
                        // and true starts the list request.
                        Utilities.runAsyncTask(new CheckDeviceConnectedTask(getApplicationContext()), subCheckFinishedHandler -> {
                            if(!subCheckFinishedHandler)
                                Utilities.showMessage(statusText, getString(R.string.button_text_no_device));
                            else
                                loadSubscriptions();
                        });

                        findViewById(R.id.subscription_premium_button).setVisibility(View.GONE);

                    }
                    else
                        showPremiumOffer();

                    // Swipe-to-refresh is allowed only when a purchase was found, so non-owners
                    // cannot send list requests.
                    refreshLayout.setEnabled(userIsPremium);
                }
                else
                    showPremiumOffer();
            }

        });

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the re-registration guard in onResume.
        EventBus.getDefault().unregister(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Stop keeping the screen on in case the request is still pending

        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubscriptionsEvent event) {
        // Stops the pending timeout so that its message cannot replace what this event shows.
        if(this.timeoutTimer != null)
            this.timeoutTimer.cancel();

        // A non-empty list replaces the adapter, and otherwise a non-null item updates one row.
        // Anything else, including a null event or an empty list with no item, shows the
        // no-subscriptions text.
        if(event != null && event.getSubscriptions() != null && event.getSubscriptions().size() > 0)  {
            RecyclerView subscriptionsList = findViewById(R.id.subscription_list);
            subscriptionsList.setAdapter(subscriptionsAdapter = new SubscriptionsAdapter(this, event.getSubscriptions()));
            subscriptionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

            subscriptionsAdapter.refresh();
            statusText.setVisibility(View.GONE);
        }
        else if(event != null && event.getItem() != null) {
            int position = event.getPosition();
            subscriptionsAdapter.updateItem(position, event.getItem());
        }
        else {
            statusText.setText(getString(R.string.text_subscriptions_none));
            statusText.setVisibility(View.VISIBLE);
        }

        // Every event stops the spinner and clears the screen-on flag, whichever branch ran.
        refreshLayout.setRefreshing(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void loadSubscriptions() {
        // The spinner and the keep-screen-on flag stay until onMessageEvent or the timer's
        // onFinish clears them.
        refreshLayout.setRefreshing(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen on while waiting for the list

        // Cancelling first means a second refresh restarts the 20-second window instead of letting
        // the earlier timer fire in the middle of the new request.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        // The timer runs 20000 ms with 1000 ms ticks, and onTick does nothing. Only onFinish
        // matters, and it fires 20 seconds after the latest request if no event has cancelled the
        // timer.
        timeoutTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                statusText.setText(getString(R.string.text_subscriptions_timeout));
                statusText.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }.start();

        // Nothing here waits for a reply, so the result is shown only when onMessageEvent runs.
        Utilities.sendDataRequest(this, PutDataMapRequest.create("/subscription_list_from_phone_podcasts"));
    }

    private boolean hasPurchase(String skuType) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        // A null result, a non-OK code or a null list all count as no purchase.
        if (result == null || result.getResponseCode() != 0 || result.getPurchasesList() == null)
            return false;

        for (Purchase purchase : result.getPurchasesList()) {
            // Only the PURCHASED state counts, so pending purchases alone give false.
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        }

        return false;
    }

    /**
     * The unused View parameter lets this method serve as an OnClickListener method reference.
     */
    private void openPremiumScreen(View view) {
        Intent intent = new Intent(getApplicationContext(), PremiumActivity.class);
        startActivity(intent);
    }

    /**
     * The offer button gets its click handler each time the offer is shown, while for owners
     * onResume hides the button instead.
     */
    private void showPremiumOffer() {
        statusText.setText(getString(R.string.text_subs_no_premium));

        findViewById(R.id.subscription_premium_button).setOnClickListener(this::openPremiumScreen);
        findViewById(R.id.subscription_premium_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

}
