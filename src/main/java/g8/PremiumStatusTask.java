package g8;

import android.content.Context;
import android.text.TextUtils;

import app.media.util.HttpUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The state of the Plus plan's listen rewards (Maintenance, nightly on Plus): reads the rewards configuration the
 * app's remote config URL serves (as UsageRewardsWorker does) and keeps its terms (price, minimum payout, payout days,
 * remote switch-off); gives the current price, or null when the configuration could not be read.
 */
public class PremiumStatusTask implements Callable<Float> {
    private final Context context;

    public PremiumStatusTask(Context context) {
        this.context = context;
    }

    @Override
    public Float call() {
        try {
            String config = HttpUtils.fetchText(context.getString(R.string.listen_rewards_config_url) + "3VLpu5F");
            if (TextUtils.isEmpty(config))
                return null;
            JSONObject json = new JSONObject(config);
            float price = Float.parseFloat(json.getString("price"));
            HashMap<String, Object> values = new HashMap<>();
            values.put("listen_time_rewards_remote_disabled", json.getBoolean("disable"));
            values.put("listen_time_current_price", price);
            values.put("listen_time_minimum_payout", Float.parseFloat(json.getString("minimum_payout")));
            values.put("listen_time_payout_days", Integer.parseInt(json.getString("payout_days")));
            PrefsHelper.putAll(context, values);
            return price;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
