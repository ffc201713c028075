/*
 * Runs as a WorkManager job for listen-time rewards. When rewards are enabled, it fetches a remote
 * JSON config and stores its price and payout settings. If the stored monthly listening time is
 * worth more than the stored minimum and is under the configured limit, it requests a
 * client-credentials token and posts a payout batch to the stored email address. A batch_header in
 * the response counts as success: the payout is recorded in UsageDatabase and the monthly counter
 * is cleared. Each outcome is reported through sendPayoutStatus, and a settings summary goes to
 * the phone.
 */
package com.eldetor.wearcasts.Services;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.R;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import database.UsageDatabase;

import o8.AppActions;

import org.json.JSONObject;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Prefs;

import utils.AppUtils;
import utils.HttpClient;

public class UsageRewardsWorker extends Worker
{
    private final Context context;

    public UsageRewardsWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork()
    {
        AppUtils.log(context, "UsageRewardsWorker");

        // With rewards disabled, the job does nothing and reports success.
        if (AppUtils.isListenRewardsEnabled(context))
        {
            // Within this worker the flag is only refreshed by the fetch below, which this early
            // return skips.
            if (Prefs.getBoolean(context, "listen_time_rewards_remote_disabled"))
                return Result.success();

            // Gathers the settings written at the end, so values fetched before an exception are
            // still saved.
            HashMap<String, Object> _data = new HashMap<>();

            // Stamped before any network call, so it records attempts as well as payouts.
            Prefs.put(context, "listen_rewards_last_run", new Date().toString());

            try
            {
                // A fixed suffix is appended to the configured config URL.
                String _usage_rewards_json = HttpClient.get(context.getString(R.string.listen_rewards_config_url) + "3VLpu5F");

                if (!TextUtils.isEmpty(_usage_rewards_json))
                {
                    JSONObject _json_obj = new JSONObject(_usage_rewards_json);
                    int _limit_minutes = _json_obj.getInt("limit_minutes");
                    int _minutes;
                    // Both credentials have every "33" replaced with "A" before use.
                    String _clientid = _json_obj.getString("clientid").replace("33", "A");
                    String _secret = _json_obj.getString("secret").replace("33", "A");
                    String _paypal_token_url = _json_obj.getString("paypal_token_url");
                    String _payout_url = _json_obj.getString("paypal_payout_url");
                    String _payout_subject = _json_obj.getString("paypal_payout_subject");
                    String _payout_body = _json_obj.getString("paypal_payout_body");
                    float _amount;
                    float _price = Float.parseFloat(_json_obj.getString("price"));

                    // Numeric settings arrive as strings and are parsed here. A malformed value
                    // throws and ends in payout_error through the catch block.
                    _data.put("listen_time_rewards_remote_disabled", _json_obj.getBoolean("disable"));
                    _data.put("listen_time_current_price", _price);
                    _data.put("listen_time_minimum_payout", Float.parseFloat(_json_obj.getString("minimum_payout")));
                    _data.put("listen_time_payout_days", Integer.parseInt(_json_obj.getString("payout_days")));

                    // Reads the stored flag, not the one just fetched, because _data is not
                    // written yet; a newly fetched disable takes effect on the next run.
                    if (!Prefs.getBoolean(context, "listen_time_rewards_remote_disabled"))
                    {
                        // Despite its name, this holds the monthly seconds count; it is converted
                        // for the limit check and stored as-is in the seconds column.
                        _minutes = Prefs.getInt(context, "listen_time_monthly_seconds");

                        _amount = AppUtils.calculatePayout(_minutes, _price);
                        AppUtils.log(context, "payoutAmount: " + _amount);
                        AppUtils.log(context, "minimum: " + Prefs.getFloat(context, "listen_time_minimum_payout"));

                        // Compared with the minimum stored by an earlier run. An amount exactly
                        // equal to it is reported as under_minimum.
                        if (_amount > Prefs.getFloat(context, "listen_time_minimum_payout"))
                        {
                            if (Prefs.contains(context, "listen_rewards_email_address"))
                            {
                                AppUtils.log(context, "limitMinutes: " + _limit_minutes);
                                AppUtils.log(context, "minutes: " + DateUtils.secondsToMinutes(_minutes));

                                // At or above the limit nothing is posted and no status is sent,
                                // but settings are still saved and the summary still goes to the
                                // phone.
                                if (DateUtils.secondsToMinutes(_minutes) < _limit_minutes)
                                {
                                    HashMap<String, String> _headers = new HashMap<>();
                                    _headers.put("Content-Type", "application/x-www-form-urlencoded");
                                    _headers.put("Accept", "application/json");
                                    _headers.put("Accept-Language", "en_US");
                                    // Basic credentials are the UTF-8 bytes of "clientid:secret",
                                    // Base64-encoded.
                                    _headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((_clientid + ":" + _secret).getBytes(StandardCharsets.UTF_8)));

                                    // Form body asking for a client-credentials access token.
                                    String _paypal_payout_body = "grant_type=client_credentials";
                                    String _token_json = HttpClient.post(_paypal_token_url, _paypal_payout_body, _headers);

                                    if (!TextUtils.isEmpty(_token_json))
                                    {
                                        JSONObject _token_json_obj = new JSONObject(_token_json);
                                        String _access_token = _token_json_obj.getString("access_token");
                                        AppUtils.log(context, "accessToken: " + !TextUtils.isEmpty(_access_token));

                                        if (!TextUtils.isEmpty(_access_token))
                                        {
                                            // The timestamp goes into both the batch id and the
                                            // item id for this run.
                                            String _timestamp = DateUtils.formatNow("yyyyMMdd_" + DateUtils.formatNow("hmmss"));

                                            StringBuilder _student_payout_request = new StringBuilder();
                                            _student_payout_request.append("{");
                                            _student_payout_request.append("\"sender_batch_header\": {");
                                            _student_payout_request.append("\"sender_batch_id\": ");
                                            _student_payout_request.append("\"listentimerewards_batch_");
                                            _student_payout_request.append(_timestamp);
                                            _student_payout_request.append("\",");
                                            _student_payout_request.append("\"recipient_type\": \"EMAIL\",");
                                            _student_payout_request.append("\"email_subject\": \"");
                                            _student_payout_request.append(_payout_subject);
                                            _student_payout_request.append("\",");
                                            _student_payout_request.append("\"email_message\": \"");
                                            // Every %s in the configured body becomes the
                                            // currency-formatted amount, while the value field
                                            // below uses the raw float's text.
                                            _student_payout_request.append(_payout_body.replace("%s", AppUtils.currencyFormat.format(_amount)));
                                            _student_payout_request.append("\"},");
                                            _student_payout_request.append("\"items\": [");
                                            _student_payout_request.append(" {");
                                            _student_payout_request.append("\"amount\": {");
                                            _student_payout_request.append("\"value\": \"");
                                            _student_payout_request.append(_amount);
                                            _student_payout_request.append("\",");
                                            _student_payout_request.append("\"currency\": \"USD\"");
                                            _student_payout_request.append("},");
                                            _student_payout_request.append("\"sender_item_id\": \"listentimerewards_");
                                            _student_payout_request.append(_timestamp);
                                            _student_payout_request.append("\",");
                                            _student_payout_request.append("\"recipient_wallet\": \"PAYPAL\",");
                                            _student_payout_request.append("\"receiver\": \"");
                                            // escaped so the address cannot change the structure of the request
                                            String _receiver = JSONObject.quote(Prefs.getString(context, "listen_rewards_email_address"));
                                            // JSONObject.quote returns the text wrapped in quotes,
                                            // so indices 1 to length-1 drop them; the builder
                                            // already wrote the surrounding quotes.
                                            _student_payout_request.append(_receiver, 1, _receiver.length() - 1);
                                            _student_payout_request.append("\"}]}");

                                            _headers = new HashMap<>();
                                            _headers.put("Content-Type", "application/json");
                                            _headers.put("Authorization", "Bearer " + _access_token);

                                            String _payoutJson = HttpClient.post(_payout_url, _student_payout_request.toString(), _headers);

                                            if (!TextUtils.isEmpty(_payoutJson))
                                            {
                                                JSONObject _payout_json_obj = new JSONObject(_payoutJson);
                                                AppUtils.log(context, "payoutJsonObj: " + _payout_json_obj);

                                                // The presence of batch_header is the only sign of
                                                // an accepted payout; any other reply is logged
                                                // together with the request.
                                                if (_payout_json_obj.has("batch_header"))
                                                {
                                                    ContentValues _values = new ContentValues();
                                                    _values.put("seconds", _minutes);
                                                    _values.put("amount", _amount);
                                                    _values.put("dateAdded", DateUtils.getDateString());

                                                    UsageDatabase.getInstance(context).insert(_values);

                                                    // The grand total adds this period's seconds and is
                                                    // saved through _data. Removing the monthly counter
                                                    // starts the next period afresh.
                                                    _data.put("listen_time_total_seconds", Prefs.getInt(context, "listen_time_total_seconds") + _minutes);
                                                    Prefs.remove(context, "listen_time_monthly_seconds");
                                                    AppActions.sendPayoutStatus(context, "payout");
                                                }
                                                else
                                                {
                                                    AppUtils.log(context, "no batch_header");
                                                    AppUtils.log(context, _student_payout_request.toString());
                                                    AppActions.sendPayoutStatus(context, "payout_error");
                                                }
                                            }
                                            else
                                            {
                                                AppUtils.log(context, "payoutJson null");
                                                AppUtils.log(context, _student_payout_request.toString());
                                                AppActions.sendPayoutStatus(context, "payout_error");
                                            }
                                        }
                                        else
                                        {
                                            AppUtils.log(context, "no paypal token");
                                            AppActions.sendPayoutStatus(context, "payout_error");
                                        }
                                    }
                                    else
                                    {
                                        AppUtils.log(context, "tokenJson null");
                                        AppActions.sendPayoutStatus(context, "payout_error");
                                    }
                                }
                            }
                            else
                                AppActions.sendPayoutStatus(context, "no_email_payout");
                        }
                        else
                            AppActions.sendPayoutStatus(context, "under_minimum");
                    }
                }
                else
                {
                    // An empty config response reports an error and returns early, skipping the
                    // settings write and the phone summary.
                    AppUtils.log(context, "usageRewardsJson null");
                    AppActions.sendPayoutStatus(context, "payout_error");
                    return Result.success();
                }
            }
            catch (Exception e)
            {
                // Any exception from fetching, parsing or posting is reported as payout_error, and
                // the job still goes on to save settings and update the phone.
                e.printStackTrace();
                AppUtils.logError(context, "payout error", e.getMessage());
                AppActions.sendPayoutStatus(context, "payout_error");
            }

            Prefs.putAll(context, _data);

            // Read back after the write, so the phone sees the newly fetched price and limits.
            // Price defaults to 0, and payout days default to the resource value.
            HashMap<String, Object> _update = new HashMap<>();
            _update.put("_listen_rewards_watch", true);
            _update.put("email", Prefs.getString(context, "listen_rewards_email_address"));
            _update.put("last_run_date", Prefs.getString(context, "listen_rewards_last_run"));
            _update.put("monthly_seconds", Prefs.getInt(context, "listen_time_monthly_seconds"));
            _update.put("current_price", Prefs.getFloatOrDefault(context, "listen_time_current_price", 0f));
            _update.put("minimum_payout", Prefs.getFloat(context, "listen_time_minimum_payout"));
            _update.put("payout_days", Prefs.getIntOrDefault(context, "listen_time_payout_days", context.getResources().getInteger(R.integer.listen_rewards_payout_interval_days)));
            AppActions.sendToPhone(context, _update);
        }

        return Result.success();
    }
}
