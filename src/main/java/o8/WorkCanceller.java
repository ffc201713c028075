package o8;

import android.content.Context;

import q8.Prefs;

/**
 * The watch's listen-rewards work. A payout is made only by UsageRewardsWorker (not in the build yet), so a
 * request is kept here until that worker takes it.
 */
public abstract class WorkCanceller {
    /** Keeps the user's payout request; nothing is paid here. */
    public static void requestPayout(Context context) {
        Prefs.put(context, "listen_rewards_payout_requested", true);
    }
}
