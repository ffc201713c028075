/*
 * Shows listen-rewards stats kept in Prefs and a drawer menu for payout, pay rate and
 * instructions, each opening a dialog or toast. Whether "listen_rewards_email_address" is stored
 * decides most branches: when it is, onResume starts a loop that calls refreshStats every 3
 * seconds and the payout item appears. When it is not, refreshStats asks the Wearable capability
 * client for "verify_mobile_app" nodes and makes the text a tap target that opens the feature on
 * the phone. onPause stops the loop and drops keep-screen-on, which onResume sets again.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;

import e8.ThemedActivity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.wearable.Wearable;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import o8.AppActions;
import o8.WorkCanceller;

import q8.Prefs;

import utils.AppUtils;
import app.media.util.NotificationHelper;

import nl.dionsegijn.konfetti.core.Position;

public final class ListenRewardsActivity extends ThemedActivity implements MenuItem.OnMenuItemClickListener
{
    private Resources resources;
    private WearableActionDrawerView drawer;
    private Handler handler;
    /**
     * The activity itself, used as the Context for Prefs, toasts and dialogs.
     */
    private final Context context = this;

    /**
     * The anonymous Runnable in onResume calls this on every tick, so it always reposts onto
     * whatever handler the field holds at that moment.
     */
    static Handler getHandler(ListenRewardsActivity activity) { return activity.handler; }

    /**
     * Sends both flags to the phone in one map, then shows the prompt to continue on the phone.
     */
    private void onNotificationClick(View v)
    {
        HashMap<String, Object> map = new java.util.HashMap<>();
        map.put("_open_activity", true);
        map.put("listen_rewards", true);
        AppActions.sendToPhone(context, map);
        AppActions.showOpenOnPhone(context);
    }

    /**
     * When r.getNodes() has any entries, the text changes and becomes tappable to reach the phone;
     * otherwise it shows the plain hint.
     */
    private void showEmailNotificationText(TextView tv, com.google.android.gms.wearable.CapabilityInfo r)
    {
        if (r.getNodes().size() > 0)
        {
            tv.setText(getString(R.string.text_listen_rewards_no_email_notification2));
            tv.setOnClickListener(this::onNotificationClick);
        }
        else
        {
            tv.setText(getString(R.string.text_listen_rewards_no_email_notification));
        }
    }

    private static void dismissInstructionsDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    /**
     * Runs 3 seconds after a payout confirmation. It frees the player, redraws the stats so they
     * reflect the request, and hides the confetti again.
     */
    private void onRewardSoundFinished(MediaPlayer mp)
    {
        mp.release();
        refreshStats();

        findViewById(R.id.konfetti_listen_rewards).setVisibility(View.GONE);
    }

    /**
     * The confetti is wrapped in a try block that ignores any exception, so a failed animation
     * never blocks the payout request, sound or dialog dismissal that follow. The emitter runs 200
     * ms with at most 150 particles, spread 360 degrees from the point at half the width and 30%
     * of the height.
     */
    private void confirmPayoutRequest(Dialog dialog, View v)
    {

        try
        {
            findViewById(R.id.konfetti_listen_rewards).setVisibility(View.VISIBLE);

            KonfettiView konfettiView = findViewById(R.id.konfetti_listen_rewards);
            konfettiView.start(new nl.dionsegijn.konfetti.core.PartyFactory(new nl.dionsegijn.konfetti.core.emitter.Emitter(200l, TimeUnit.MILLISECONDS).max(150))
                    .spread(360)
                    .colors(Arrays.asList(0xFCE18A, 0xFF726D, 0xF4306D, 0xB48DEF))
                    .setSpeedBetween(0f, 40f)
                    .position(new Position.Relative(0.5, 0.3))
                    .build());
        }
        catch (Exception e) {}

        WorkCanceller.requestPayout(context);

        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.premium_unlocked);
        mediaPlayer.start();

        // The player is released after a fixed 3-second delay posted to the main handler, not from
        // a completion callback.
        AppUtils.getMainHandler()
                .postDelayed(
                        () -> onRewardSoundFinished(mediaPlayer),
                        3_000);

        dialog.dismiss();
    }

    private static void dismissPayoutDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    private static void dismissPayRateDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    /**
     * Enrolled users get a running or paused background, chosen by whether audio_playing is true
     * and playback is not paused, and stats text built from price, monthly seconds, last run and
     * payout days. Others get the paused background plus text that arrives later from the
     * capability query.
     */
    public void refreshStats()
    {
        TextView textView = findViewById(R.id.listen_rewards_stats);

        if (Prefs.contains(context, "listen_rewards_email_address"))
        {
            float currentPrice = Prefs.getFloat(context, "listen_time_current_price", 0f);

            textView.setBackground(
                    AppUtils
                            .getDrawable(
                                    context,
                                (Prefs.getBoolean(context, "audio_playing") && !AppUtils.isPlaybackPaused(context)) ?
                                        R.drawable.listen_rewards_running_background :
                                        R.drawable.listen_rewards_paused_background
                        ));

            textView.setText(
                    NotificationHelper.formatListenStats(
                            context,
                            currentPrice,
                            Prefs.getLong(context, "listen_time_monthly_seconds"),
                            Prefs.getString(context, "listen_rewards_last_run"),
                            Prefs.getInt(
                                    context,
                                    "listen_time_payout_days",
                                    resources.getInteger(R.integer.listen_rewards_payout_interval_days)
                            )
                    )
            );
        }
        else
        {
            // Asynchronous: the text is set only when the capability lookup succeeds, so until
            // then the view keeps whatever text it already had.
            Wearable.getCapabilityClient(context).getCapability("verify_mobile_app", 0)
                    .addOnSuccessListener(r -> showEmailNotificationText(textView, r));

            textView.setBackground(AppUtils.getDrawable(context, R.drawable.listen_rewards_paused_background));

            TypedValue typedValue = new TypedValue();
            // The dimen is read as a raw TypedValue and its float is added to each line's height,
            // with the multiplier left at 1.
            getResources().getValue(R.dimen.linespacing_text2, typedValue, true);
            textView.setLineSpacing(typedValue.getFloat(), 1);
        }

    }

    /**
     * Clears and rebuilds the menu on every resume, so the payout item appears or disappears as
     * enrollment changes. Orders 10, 20 and 30 keep payout first.
     */
    public void rebuildMenu()
    {
        Menu menu = drawer.getMenu();
        menu.clear();

        if (Prefs.contains(context, "listen_rewards_email_address"))
        {
            menu
                .add(0, R.id.menu_listen_rewards_request_payout, 10, getString(R.string.menu_listen_rewards_request_payout))
                .setIcon(R.drawable.ic_menu_listen_rewards_request_payout);
        }

        menu
            .add(0, R.id.menu_listen_rewards_pay_rate, 20, getString(R.string.menu_listen_rewards_pay_scale))
            .setIcon(R.drawable.ic_action_menu_listen_rewards_pay_rate);
        menu
            .add(0, R.id.menu_listen_rewards_instructions, 30, getString(R.string.menu_listen_rewards_instructions))
            .setIcon(R.drawable.ic_action_menu_listen_rewards_instructions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_rewards);
        // Cached before refreshStats, which reads the default payout interval from it.
        resources = getResources();

        drawer = findViewById(R.id.listen_rewards_drawer);
        drawer.setOnMenuItemClickListener(this);

        refreshStats();
    }

    /**
     * Each known item opens its own dialog or toast. Feedback and drawer hiding then run for every
     * item, and false is returned. The monthly rate shown is price × 60 × days in the current
     * month; for example, a price of 0.002 in a 30-day month gives 0.002 × 1800 = 3.6.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        View.OnClickListener listener;
        float currentPrice = Prefs.getFloat(context, "listen_time_current_price", 0f);

        if (menuItem.getItemId() == R.id.menu_listen_rewards_instructions)
        {
            View view = View.inflate(context, R.layout.alert_dialog_ok, null);
            Dialog dialog = new Dialog(this);

            TextView tv = view.findViewById(R.id.alert_dialog_ok_title);

            tv.setText(
                    Html.fromHtml(
                            getString(
                                    R.string.text_listen_rewards_instructions,
                                    String.valueOf(
                                            Prefs.getInt(
                                                    context,
                                                    "listen_time_payout_days",
                                                    resources.getInteger(R.integer.listen_rewards_payout_interval_days))
                                    ),
                                    AppUtils.numberFormat.format(
                                            Prefs.getDecimal(
                                                    context,
                                                    "listen_time_minimum_payout")
                                    ),
                                    AppUtils.numberFormat.format(
                                        currentPrice * (60 * LocalDate.now().lengthOfMonth())
                                    )
                            ),
                            Html.FROM_HTML_MODE_LEGACY)
            );

            // The dialog is captured by the lambda so the OK button closes exactly this instance.
            listener = v -> dismissInstructionsDialog(dialog, v);
            view.findViewById(R.id.alert_dialog_ok).setOnClickListener(listener);

            dialog.setContentView(view);
            dialog.show();

        }
        else if (menuItem.getItemId() == R.id.menu_listen_rewards_request_payout)
        {
            long secondsListened = Prefs.getLong(context, "listen_time_monthly_seconds");

            // The stored price is read again here with the same 0 default as currentPrice.
            if (AppUtils.calculateEarnings(secondsListened, Prefs.getFloat(context, "listen_time_current_price", 0f)) >= 1f) // amount earned is at least 1
            {
                View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
                Dialog dialog = new Dialog(this);

                TextView tv = view.findViewById(R.id.alert_dialog_yesno_title);
                tv.setText(getString(R.string.confirm_listen_rewards_request_payout));

                listener = v -> confirmPayoutRequest(dialog, v);
                view.findViewById(R.id.alert_dialog_yes).setOnClickListener(listener);

                listener = v -> dismissPayoutDialog(dialog, v);
                view.findViewById(R.id.alert_dialog_no).setOnClickListener(listener);

                dialog.setContentView(view);
                dialog.show();
            }
            else
            {
                // Under the threshold no dialog opens; the toast names the formatted minimum
                // payout instead.
                AppUtils.showToast(context, getString(R.string.alert_listen_rewards_request_under_min, AppUtils.numberFormat.format(Prefs.getDecimal(context, "listen_time_minimum_payout"))));
            }
        }
        else if (menuItem.getItemId() == R.id.menu_listen_rewards_pay_rate)
        {
            View view = View.inflate(context, R.layout.alert_dialog_ok, null);
            Dialog dialog = new Dialog(this);

            TextView tv = view.findViewById(R.id.alert_dialog_ok_title);

            tv.setText(
                    getString(
                            R.string.alert_listen_rewards_pay_rate,
                            AppUtils.numberFormat.format(
                                    currentPrice * (60 * LocalDate.now().lengthOfMonth())
                            )
                    )
            );

            listener = v -> dismissPayRateDialog(dialog, v);
            view.findViewById(R.id.alert_dialog_ok).setOnClickListener(listener);

            dialog.setContentView(view);
            dialog.show();
        }

        AppUtils.performFeedback(context);

        AppActions.hideDrawer(drawer);

        return false;
    }

    /**
     * Removing all callbacks with a null token ends the 3-second refresh loop; the null check
     * covers users who were never enrolled and so never got a handler.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (handler != null) handler.removeCallbacksAndMessages(null);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on while visible. Enrolled users get a self-reposting refresh that starts
     * at once, others a single refresh, and the menu is rebuilt in both cases.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Prefs.contains(context, "listen_rewards_email_address"))
        {
            handler = AppUtils.obtainHandler(handler);
            // Each tick refreshes and then schedules itself again 3 seconds later until onPause
            // clears the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshStats();
                    getHandler(ListenRewardsActivity.this).postDelayed(this, 3_000);
                }
            });
        }
        else
        {
            refreshStats();
        }

        rebuildMenu();
    }
}
