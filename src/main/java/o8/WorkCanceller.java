package o8;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.SyncWorker;
import com.eldetor.wearcasts.Services.UsageRewardsWorker;

import java.util.concurrent.TimeUnit;

import q8.Prefs;

/**
 * The watch's WorkManager calls for its background work: the listen-rewards payout run (UsageRewardsWorker,
 * which pays only through the payout service's stand-in), the podcast syncs (SyncWorker) and the cancelling of
 * named work.
 */
public abstract class WorkCanceller {
    /** The unique work name of the listen-rewards run. */
    static final String LISTEN_REWARDS_WORK = "listen_rewards_payout";

    /** Keeps the user's payout request and starts the rewards run now (it asks the payout service). */
    public static void requestPayout(Context context) {
        Prefs.put(context, "listen_rewards_payout_requested", true);
        enqueueRewards(context, ExistingWorkPolicy.REPLACE);
    }

    /** The phone asked for a payout ("_listen_rewards_payout"): kept, and the rewards run starts over now. */
    public static void cancel(Context context) {
        requestPayout(context);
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

    /* The podcast syncs the update settings start (SyncWorker). */

    /** The unique work name of the periodic podcast sync. */
    static final String PODCAST_SYNC_WORK = "sync_podcasts";

    public static void cancelUniqueWork(Context context, String name) {
        WorkManager.getInstance(context).cancelUniqueWork(name);
    }

    public static void cancelWork(Context context, String name) {
        cancel(context, name);
    }

    /**
     * The periodic podcast sync ("sync_podcasts"): every updateInterval hours, only while charging when
     * updateCharging and only on Wi-Fi (an unmetered network) when pref_updates_on_wifi (both on unless turned off).
     */
    public static void schedulePodcastSync(Context context) {
        int hours = Math.max(1, Prefs.getInt(context, "updateInterval", context.getResources().getInteger(R.integer.default_update_interval)));
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(Prefs.getBoolean(context, "pref_updates_on_wifi", true) ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresCharging(Prefs.getBoolean(context, "updateCharging", true))
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class, hours, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean("periodic_sync", true).build())
                .setInitialDelay(hours, TimeUnit.HOURS)
                .addTag(PODCAST_SYNC_WORK)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PODCAST_SYNC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /** A sync of every podcast now, queued after any other manual sync ("manual_sync_podcasts", as the other sync paths). */
    public static void startManualSync(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("manual_sync", true).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("manual_sync_podcasts", ExistingWorkPolicy.APPEND, request);
    }
}
