package app.melvatra;

import android.content.Context;
import android.os.CountDownTimer;
import com.eldetor.wearcasts.R;

import app.media.util.WearCastsUtils;

/**
 * On expiry shows a toast, vibrates and calls dismiss; populateEpisodes cancels it when the episode
 * list arrives first.
 */
class TimeoutTimer extends CountDownTimer {
    final PodcastDialog podcastDialog;
    final Context context;

    TimeoutTimer(PodcastDialog podcastDialog, long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
        this.podcastDialog = podcastDialog;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) { }

    @Override
    public void onFinish() {
        WearCastsUtils.showToast(context, context.getString(R.string.message_control_timeout));
        WearCastsUtils.vibrate(context);
        try {
            podcastDialog.dismiss();
        } catch (Exception ex) {}
    }
}
