/*
 * Reads the listen-rewards preferences afresh on each call and sends them to the phone as one map
 * through AppActions.sendToPhone; nothing is kept between calls.
 */
package q8;

import android.content.Context;

import com.eldetor.wearcasts.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

import o8.AppActions;

/**
 * Sends the phone the watch's listening statistics (Maintenance, nightly): the listen-rewards figures, in the
 * "_listen_rewards_watch" item ImportService and UsageRewardsWorker also send.
 */
public class PlaybackStatsTask implements Callable<Void> {
    private final Context context;

    public PlaybackStatsTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("_listen_rewards_watch", true);
        // Prefs.getString without a default gives null when the key is absent, so email and
        // last_run_date can be sent as null.
        data.put("email", Prefs.getString(context, "listen_rewards_email_address"));
        data.put("last_run_date", Prefs.getString(context, "listen_rewards_last_run"));
        // Numbers are read whether they were stored as numbers or as text; a missing count or
        // price becomes 0, and payout_days falls back to the resource default.
        data.put("monthly_seconds", Prefs.getInt(context, "listen_time_monthly_seconds"));
        data.put("disabled", Prefs.getBoolean(context, "listen_time_rewards_remote_disabled"));
        data.put("current_price", Prefs.getFloat(context, "listen_time_current_price", 0f));
        data.put("minimum_payout", Prefs.getFloat(context, "listen_time_minimum_payout", 0f));
        data.put("payout_days", Prefs.getInt(context, "listen_time_payout_days", context.getResources().getInteger(R.integer.listen_rewards_payout_interval_days)));
        AppActions.sendToPhone(context, data);
        return null;
    }
}
