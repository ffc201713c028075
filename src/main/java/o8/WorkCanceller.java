package o8;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.eldetor.wearcasts.Services.UsageRewardsWorker;

import q8.Prefs;

/**
 * The watch's WorkManager calls for its background work: the listen-rewards payout run (UsageRewardsWorker,
 * which pays only through the payout service's stand-in) and the cancelling of named work.
 */
public abstract class WorkCanceller {
    /** The unique work name of the listen-rewards run. */
    static final String LISTEN_REWARDS_WORK = "listen_rewards_payout";

    /** Keeps the user's payout request; nothing is paid here. */
    public static void requestPayout(Context context) {
        Prefs.put(context, "listen_rewards_payout_requested", true);
    }

    /** The phone asked for a payout ("_listen_rewards_payout"): kept, and the rewards run starts over now. */
    public static void cancel(Context context) {
        requestPayout(context);
        enqueueRewards(context, ExistingWorkPolicy.REPLACE);
    }

    /** The payout interval has passed: the rewards run is started unless one is already queued. */
    public static void cancelRewardSync(Context context) {
        enqueueRewards(context, ExistingWorkPolicy.KEEP);
    }

    /** Cancels the work queued under the name (as unique work or as a tag). */
    public static void cancel(Context context, String name) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork(name);
        workManager.cancelAllWorkByTag(name);
    }

    private static void enqueueRewards(Context context, ExistingWorkPolicy policy) {
        WorkManager.getInstance(context).enqueueUniqueWork(LISTEN_REWARDS_WORK, policy,
                new OneTimeWorkRequest.Builder(UsageRewardsWorker.class).build());
    }
}
