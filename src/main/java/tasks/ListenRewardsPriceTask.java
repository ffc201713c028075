/*
 * Fetches a JSON config with HttpUtils.fetchText, parses all of its fields, then writes them
 * through Prefs.put and returns the price.
 */
package tasks;

import android.content.Context;
import android.text.TextUtils;

import app.media.util.HttpUtils;

import com.eldetor.wearcasts.R;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import q8.Prefs;

/**
 * Reads the listen-rewards config (JSON at R.string.listen_rewards_config_url: "price", "minimum_payout",
 * "payout_days", "disable", the keys UsageRewardsWorker reads) and keeps its values in the "listen_time_*"
 * preferences; gives the current price per minute (0 when the config cannot be read).
 */
public class ListenRewardsPriceTask implements Callable<Float> {
    private final Context context;

    public ListenRewardsPriceTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Float call() {
        try {
            String json = HttpUtils.fetchText(context.getString(R.string.listen_rewards_config_url));
            // A null or empty response returns 0 and writes no preferences.
            if (TextUtils.isEmpty(json)) {
                return 0f;
            }
            JSONObject config = new JSONObject(json);
            // Price is required. If it is missing or not a number, this throws into the catch
            // block, so nothing is stored.
            float price = Float.parseFloat(config.getString("price"));
            HashMap<String, Object> values = new HashMap<>();
            values.put("listen_time_current_price", price);
            if (config.has("minimum_payout")) {
                values.put("listen_time_minimum_payout", Float.parseFloat(config.getString("minimum_payout")));
            }
            if (config.has("payout_days")) {
                values.put("listen_time_payout_days", Integer.parseInt(config.getString("payout_days")));
            }
            if (config.has("disable")) {
                values.put("listen_time_rewards_remote_disabled", config.getBoolean("disable"));
            }
            // Writes happen only after every key has parsed, so one bad optional value leaves all
            // preferences unchanged.
            for (String key : values.keySet()) {
                Prefs.put(context, key, values.get(key));
            }
            return price;
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }
}
