/*
 * Background WorkManager job that, once coarse location permission is granted, clears the stored
 * weather values, asks the fused location client for a fresh fix and, if that gives nothing, for
 * the last known location. It then fetches current weather and one forecast hour for that location
 * on a new thread. Temperatures, humidity and alert flags are written through Prefs. When no
 * location is found, it enqueues itself again as unique work "weather_retry_worker", at most three
 * times in a row, counted in "weather_retry_count". A fetch cancels any pending retry and clears
 * the count. doWork reports success right after starting the location request, so every later step
 * runs in callbacks after the job has finished.
 */
package com.eldetor.wearcasts.Services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.R;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

import o8.AppActions;
import o8.WorkCanceller;

import org.json.JSONObject;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import q8.Prefs;

import utils.AppUtils;
import utils.HttpClient;

public class Weather extends Worker {
    /**
     * Application-side context kept for permission checks, Prefs access, the location client and
     * WorkManager, including from the fetch thread.
     */
    private final Context context;

    public Weather(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        // Without coarse location permission, nothing is cleared or requested and the job still
        // reports success, so values stored earlier stay as they are. The request built below asks
        // for a fix with a maximum update age of 0, so a cached location is not accepted on this
        // first attempt.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 102: balanced power accuracy
            final CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder()
                    .setPriority(102)
                    .setMaxUpdateAgeMillis(0)
                    .build();

            // The token never reports cancellation, so the current-location request runs until the
            // client succeeds or fails.
            final CancellationToken cancellationToken = new CancellationToken() {
                @Override
                public boolean isCancellationRequested() {
                    return false;
                }

                @Override
                public CancellationToken onCanceledRequested(OnTokenCanceledListener onTokenCanceledListener) {
                    return null;
                }
            };

            // These keys are removed before the location request starts, so if the location or the
            // download fails, no weather from an earlier run is left to display.
            final List<String> keys = new ArrayList<>();
            keys.add("weather_alert_snow");
            keys.add("weather_alert_rain");
            keys.add("weather_alert_high_temp");
            keys.add("weather_alert_low_temp");
            keys.add("weather_high_humidity");
            keys.add("current_weather_temp");
            keys.add("current_weather_feels_like");
            keys.add("current_weather_humidity");
            Prefs.removeAll(this.context, keys);

            // A successful current-location task may still deliver a null location, and
            // useLastLocation handles that case. A failure is only printed and leads to no retry.
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
            fusedLocationProviderClient.getCurrentLocation(locationRequest, cancellationToken)
                    .addOnSuccessListener(location -> useLastLocation(fusedLocationProviderClient, location))
                    .addOnFailureListener(Throwable::printStackTrace);
        }

        return Result.success();
    }

    /**
     * A fresh fix goes straight to the fetch. A null one falls back to the client's last known
     * location, and onLocationReceived handles the outcome.
     */
    private void useLastLocation(FusedLocationProviderClient fusedLocationProviderClient, Location location) {
        if (location != null) {
            fetchWeatherAsync(location);
        } else {
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(this::onLocationReceived)
                    .addOnFailureListener(Throwable::printStackTrace);
        }
    }

    private void onLocationReceived(Location location) {
        // If the last known location is also null, a delayed retry is scheduled. Worked example:
        // with a count of 0, 1 or 2 a retry is enqueued and the count becomes 1, 2 or 3. The next
        // null result, with the count at 3, clears the count and cancels the retry chain.
        if (location != null) {
            fetchWeatherAsync(location);
        } else {
            // no location yet: retry later with network, up to three times
            if (Prefs.getInt(context, "weather_retry_count") < 3) {
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // The retry reruns this same worker class five minutes later, and only once the
                // device has a connected network.
                WorkRequest workRequest = new OneTimeWorkRequest.Builder(Weather.class)
                        .setConstraints(constraints)
                        .setInitialDelay(5, TimeUnit.MINUTES)
                        .build();

                // APPEND_OR_REPLACE queues the new request behind existing work of the same unique
                // name, or replaces that chain if it has failed or been cancelled.
                WorkManager.getInstance(context)
                        .enqueueUniqueWork("weather_retry_worker", ExistingWorkPolicy.APPEND_OR_REPLACE, (OneTimeWorkRequest) workRequest);
                // The counter is read a second time and incremented after enqueueing.
                Prefs.put(context, "weather_retry_count", Prefs.getInt(context, "weather_retry_count") + 1);
            } else {
                Prefs.remove(context, "weather_retry_count");
                WorkCanceller.cancel(context, "weather_retry_worker");
            }
        }
    }

    /**
     * Runs the HTTP call on its own thread, off the thread that delivered the location callback.
     * The pending retry is cancelled right after the thread starts, not when the download ends.
     */
    private void fetchWeatherAsync(Location location) {
        Thread thread = new Thread(() -> loadWeather(location));
        thread.start();
        WorkCanceller.cancel(context, "weather_retry_worker");
    }

    private void loadWeather(Location location) {
        HashMap<String, Object> map = new HashMap<>();
        List<String> remove = new ArrayList<>();
        // The retry counter goes into the removal list first, so any finished fetch attempt resets
        // it, even one whose response is null.
        remove.add("weather_retry_count");
        JSONObject result = null;

        // The request URL comes from a string resource formatted with the latitude and then the
        // longitude.
        String response = HttpClient.get(context.getString(R.string.weather_api_url, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));

        // On a null response the map stays empty, and only the retry count is removed at the end.
        if (response != null) {
            try {
                result = new JSONObject(response);
                // result is assigned before any field is parsed. If a value here fails to parse,
                // the catch leaves result set, so the alert block below still runs. The unit key
                // follows the Celsius preference, and the value goes through AppUtils.numberFormat
                // and then Integer.parseInt, so that format must yield a whole-number string.
                map.put("current_weather_temp", Integer.parseInt(AppUtils.numberFormat.format(result.getJSONObject("current").getDouble(Prefs.getBoolean(this.context, "pref_display_weather_celsius") ? "temp_c" : "temp_f"))));
                // When a display preference is off, its key is removed instead of being stored.
                // This only happens if parsing got this far without an exception.
                if (Prefs.getBoolean(this.context, "pref_display_weather_feels_like")) {
                    map.put("current_weather_feels_like", Integer.parseInt(AppUtils.numberFormat.format(result.getJSONObject("current").getDouble(Prefs.getBoolean(this.context, "pref_display_weather_celsius") ? "feelslike_c" : "feelslike_f"))));
                } else {
                    remove.add("current_weather_feels_like");
                }
                if (Prefs.getBoolean(this.context, "pref_display_weather_humidity")) {
                    map.put("current_weather_humidity", result.getJSONObject("current").getInt("humidity"));
                } else {
                    remove.add("current_weather_humidity");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Alert flags are computed only when alerts are enabled and the response parsed as
            // JSON. Otherwise the alert keys stay cleared from doWork.
            if (Prefs.getBoolean(this.context, "pref_display_weather_alerts") && result != null) {
                try {
                    // Picks the hour three hours ahead from the first forecast day, capped at the
                    // last hour. At 08:00 this is index 11, and at 22:00 it is min(25, 23) = 23.
                    result = result.getJSONObject("forecast").getJSONArray("forecastday").getJSONObject(0).getJSONArray("hour").getJSONObject(Math.min(LocalDateTime.now().getHour() + 3, 23));

                    // Both temperature thresholds use the Fahrenheit field whatever the Celsius
                    // preference is: above 90 is hot, and 10 or below is cold.
                    map.put("weather_alert_high_temp", result.getDouble("temp_f") > 90);
                    map.put("weather_alert_low_temp", result.getDouble("temp_f") <= 10);
                    // The snow and rain flags are true only when the forecast field equals exactly
                    // 1.
                    map.put("weather_alert_snow", result.getInt("will_it_snow") == 1);
                    map.put("weather_alert_rain", result.getInt("will_it_rain") == 1);
                    map.put("weather_high_humidity", result.getInt("humidity") > 80);

                    // Vibrates only when at least one alert flag is true.
                    if (map.containsValue(Boolean.TRUE) && Prefs.getBoolean(this.context, "pref_display_weather_alerts_vibrate") && AppActions.canVibrate(this.context)) {
                        // containsValue(TRUE) can only match the alert flags, because the other
                        // map values are Integers.
                        AppUtils.vibrate(this.context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The sets of stored and removed keys never overlap, since each display key is either put
        // or added to the removal list.
        Prefs.putAll(context, map);
        Prefs.removeAll(context, remove);
    }
}
