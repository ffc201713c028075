/*
 * Static helpers shared by screens and services: intent and Bundle building, URL handling, toasts,
 * snackbars, keyboard, vibration, preference-backed flags and background work. runAsync runs a
 * Callable off the main thread and posts its result back through a main-looper Handler.
 * scheduleRemoteContentSync feeds WorkManager, and sendDataItem feeds the Wearable data layer,
 * reporting data-layer failures through handleSyncError as toasts and vibration. Custom radio
 * stations live in two preference strings, titles and URLs, each entry ended by "O.o";
 * addCustomRadio appends to both, and removeCustomRadio edits each separately. Many public methods
 * are thin aliases that forward to one implementation.
 */
package app.media.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.wearable.Asset;
import com.google.android.material.snackbar.Snackbar;
import com.eldetor.wearcastslibrary.IntegerDefaults;
import com.eldetor.wearcastslibrary.ProductIds;
import com.eldetor.wearcastslibrary.ResultCallback;
import com.eldetor.wearcastslibrary.Services.SyncRemoteContent;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.TimeHelper;

import app.task.ContentSyncTask;

import com.google.android.gms.wearable.Wearable;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

public abstract class WearCastsUtils {
    /**
     * The pattern "0" prints numbers with no fraction digits and no grouping, and DecimalFormat
     * rounds half-even by default, so 2.5 prints as "2" and 3.5 as "4".
     */
    public static final DecimalFormat intFormat = new DecimalFormat("0");

    /**
     * items and nativeIds are parallel by index: the entry at the position of the first id that
     * parses to selectedId gets " *" appended. For example, ids ["3","7"] with selectedId 7 turn
     * items[1] "Jazz" into "Jazz *". Every id checked must parse as an int, or
     * NumberFormatException escapes, and with no match nothing changes.
     */
    public static void markSelectedById(List items, List nativeIds, int selectedId) {
       int idx = 0;
       for (String id : (List<String>) nativeIds) {
          if (Integer.parseInt(id) == selectedId) {
             String appended = (String) items.get(idx) + " *";
             items.set(idx, appended);
             break;
          }

          idx++;
       }

    }

    /**
     * Matches with Objects.equals instead of parsing, so a null selectedName marks the first null
     * entry.
     */
    public static void markSelectedByName(List items, List nativeIds, String selectedName) {
       int idx = 0;
       for (String name : (List<String>)nativeIds) {
          if (Objects.equals(name, selectedName)) {
             String appended = (String) items.get(idx) + " *";
             items.set(idx, appended);
             break;
          }

          idx++;
       }

    }

    public static Intent createIntent(Context context, Class cls) {
       return buildIntent(context, cls, (String)null, 0, (HashMap) null);
    }

    public static Intent createIntentWithFlags(Context context, Class cls, int flags, HashMap args) {
       return buildIntent(context, cls, (String)null, flags, args);
    }

    public static Intent createIntentWithAction(Context context, Class cls, String action) {
       return buildIntent(context, cls, action, 0, (HashMap) null);
    }

    /**
     * Every createIntent variant funnels here. A null or empty action is left unset, and flags are
     * added only when positive. args are copied through toBundle, so values of types it does not
     * handle are left out of the extras.
     */
    public static Intent buildIntent(Context context, Class cls, String action, int flags, HashMap args) {
       Intent intent = new Intent(context, cls);
       if (!TextUtils.isEmpty(action)) {
          intent.setAction(action);
       }

       if (flags > 0) {
          intent.addFlags(flags);
       }

       if (args != null) {
          intent.putExtras(toBundle(args));
       }

       return intent;
    }

    public static Intent createIntentWithActionExtras(Context context, Class cls, String action, HashMap args) {
       return buildIntent(context, cls, action, 0, args);
    }

    public static Intent createIntentWithExtras(Context context, Class cls, HashMap args) {
       return buildIntent(context, cls, (String)null, 0, args);
    }

    public static URL parseUrl(String link) {
       if (!TextUtils.isEmpty(link)) {
          link = ensureHttpScheme(link);

          try {
             return new URL(link);
          } catch (Exception e) {
             e.printStackTrace();
          }
       }

       return null;
    }

    /**
     * Enqueues one unique periodic SyncRemoteContent job named "remote_content" that repeats every
     * 180 days, with its first run also delayed 180 days, and runs only while charging on an
     * unmetered network. UPDATE keeps an existing schedule under that name but gives it these
     * settings, so no second job is added. A ContentSyncTask then starts at once on a background
     * thread, and noOp discards its result.
     */
    public static void scheduleRemoteContentSync(Context context) {
       Constraints networkConstraint = (new Constraints.Builder()).setRequiresCharging(true).setRequiredNetworkType(androidx.work.NetworkType.UNMETERED).build();

       WorkRequest.Builder work = ((PeriodicWorkRequest.Builder)((PeriodicWorkRequest.Builder)((PeriodicWorkRequest.Builder)(new PeriodicWorkRequest.Builder(SyncRemoteContent.class, 180L, TimeUnit.DAYS)).setConstraints(networkConstraint)).setInitialDelay(180L, TimeUnit.DAYS)).addTag("remote_content"));

       WorkManager.getInstance(context).enqueueUniquePeriodicWork("remote_content", ExistingPeriodicWorkPolicy.UPDATE, (PeriodicWorkRequest) work.build());
       runAsync(new ContentSyncTask(context), (data) -> noOp((Void) data));
    }

    /**
     * Writes two lowercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters. A
     * negative byte such as -1 prints as "ff", because %02x formats a Byte as its unsigned value.
     */
    private static String toHex(byte[] bytes) {
       StringBuilder s = new StringBuilder();
       for (byte b : bytes) {
          s.append(String.format(Locale.getDefault(), "%02x", b));
       }

       return s.toString();
    }

    /**
     * With wholeWord false, each trimmed word is a plain substring test, so a blank entry matches
     * any input. With wholeWord true, each trimmed word is wrapped in \b boundaries and compiled
     * as a regex, so "cat" matches "a cat sat" but not "concat". A null toMatch gives false, and
     * userInput must be non-null.
     */
    public static boolean containsAny(String[] toMatch, String userInput, boolean wholeWord) {
       if (toMatch != null) {
          for (String word : toMatch) {
             if (!wholeWord && userInput.contains(word.trim())) {
                return true;
             }

             if (wholeWord) {
                String pattern = ".*\\b" + word.trim() + "\\b.*";
                if (Pattern.compile(pattern).matcher(userInput).find()) {
                   return true;
                }
             }
          }
       }

       return false;
    }

    /**
     * The callable runs on a new cached-pool thread, and runAndDeliver hands its result to the
     * callback. If the callable throws, the stack trace is printed and the callback is never
     * called.
     */
    public static <T> void runAsync(Callable<T> callable, ResultCallback<T> resultCallback) {
       Executors.newCachedThreadPool().execute(() -> runAndDeliver(callable, resultCallback));
    }

    public static Drawable getDrawable(Context context, int resId) {
       return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Each call builds a new Handler on the main looper. Its messages are asynchronous, so
     * synchronization barriers do not hold them back.
     */
    public static Handler getMainHandler() {
       return androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper());
    }

    /**
     * nextInt(min, max) excludes max, so Integer.MAX_VALUE itself is never returned.
     * randomIntInRange needs min < max, or ThreadLocalRandom throws IllegalArgumentException.
     */
    public static int randomInt() {
       return randomIntInRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static int randomIntInRange(int min, int max) {
       return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * A debuggable build counts as premium whatever the stored "premium" preference says.
     */
    public static boolean isPremium(Context context) {
       return isDebuggable(context) || PrefsHelper.getBoolean2(context, "premium");
    }

    public static boolean isPremiumSelected(Context context) {
       return PrefsHelper.getBoolean2(context, "premium_select");
    }

    /**
     * When nothing has focus, a fresh View is used instead; it is not attached to any window, so
     * its window token is null.
     */
    public static void hideKeyboard(Activity activity) {
       View view = activity.getCurrentFocus();
       hideKeyboard(view == null ? new View(activity) : view);
    }

    public static void hideKeyboard(View view) {
       ((InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isDebuggable(Context context) {
       return (context.getApplicationInfo().flags & 2) != 0;
    }

    /**
     * With a null parent, the inflated root does not get layout params from any parent.
     */
    public static View inflateView(Context context, int layoutId) {
       return LayoutInflater.from(context).inflate(layoutId, (ViewGroup)null);
    }

    /**
     * attachToRoot is false: the group supplies layout params, but the caller must add the
     * returned view to it.
     */
    public static View inflateViewInGroup(ViewGroup group, int layoutId) {
       return LayoutInflater.from(group.getContext()).inflate(layoutId, group, false);
    }

    public static void inflateMenu(MenuInflater inflater, int menuId, Menu menu) {
       inflater.inflate(menuId, menu);
    }

    public static boolean isValidIndex(List list, int index) {
       return index >= 0 && index < list.size();
    }

    public static boolean hasPermission(Context context, String permission) {
       return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    /** The URL without the white space a paste can leave inside it. */
    public static String cleanUrl(String url) {
       return url.replaceAll("\\s", "");
    }

    /**
     * Lower-cases the input before matching it against Patterns.WEB_URL; a null url throws.
     */
    public static boolean isValidUrl(String url) {
       return Patterns.WEB_URL.matcher(url.toLowerCase()).matches();
    }

    public static boolean isVisible(View view) {
       return view != null && view.getVisibility() == 0;
    }

    private static void showLongToast(Context context) {
       showToast(context, context.getString(ProductIds.dataItemTooLargeMessage), Toast.LENGTH_LONG);
    }

    private static void showErrorToast(Context context, Exception e) {
       showToast(context, context.getString(ProductIds.errorMessageFormat, e.getMessage()), Toast.LENGTH_LONG);
    }

    /**
     * A failure whose text contains "DATA_ITEM_TOO_LARGE" always gets a toast and a vibration.
     * Other failures get them only in debuggable builds. Toasts are posted through the main
     * handler, and the message is logged in every case.
     */
    private static void handleSyncError(Context context, Exception e) {
       if (e.toString().contains("DATA_ITEM_TOO_LARGE")) {
          WearCastsUtils.getMainHandler().post(() -> showLongToast(context));
          vibrate(context);
       } else if (isDebuggable(context)) {
          WearCastsUtils.getMainHandler().post(() -> showErrorToast(context, e));
          vibrate(context);
       }

       logDebug(context, e.getMessage());
    }

    private static void showExceptionToast(Context context, Exception e) {
       showToast(context, context.getString(ProductIds.errorMessageFormat, e.getMessage()), Toast.LENGTH_LONG);
    }

    public static void showKeyboard(Context context, View view) {
       ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * True only when no sleep timer is running, auto sleep is enabled, and the current hour falls
     * within the configured window. The start and end hours fall back to integer resources, and
     * TimeHelper.isHourInRange decides how the bounds count.
     */
    public static boolean shouldAutoSleep(Context context) {
       return !PrefsHelper.getBoolean2(context, "sleep_timer_running") && PrefsHelper.getBoolean2(context, "pref_playback_auto_sleep_timer") && TimeHelper.isHourInRange(LocalDateTime.now().getHour(), PrefsHelper.getIntLenient(context, "pref_playback_auto_sleep_timer_start", context.getResources().getInteger(IntegerDefaults.autoSleepTimerStart)), PrefsHelper.getIntLenient(context, "pref_playback_auto_sleep_timer_end", context.getResources().getInteger(IntegerDefaults.autoSleepTimerEnd)));
    }

    private static void noOp(Void ignored) {
    }

    public static void removeCustomRadio(Context context, ItemInfo info) {
       // The callback's title serves as the station title, and the image URL's text serves as the
       // stored link.
       removeCustomRadio(context, info.getCallback().getTitle(), info.getImageUrl().toString());
    }

    private static void deliverResult(ResultCallback callback, Object result) {
       callback.onResult(result);
    }

    // Entries are stored concatenated, each followed by the "O.o" separator.
    public static void removeCustomRadio(Context context, String title, String uri) {
       String names = PrefsHelper.getString2(context, "custom_radio_titles");
       // The form with the separator is tried first, so the entry and its "O.o" go together. The
       // bare form only catches an entry stored without one. Titles and URLs are searched
       // separately, each with its own match.
       if (names.contains(title + "O.o")) {
          title = title + "O.o";
          names = removeEntry(names, title);
       } else if (names.contains(title)) {
          names = removeEntry(names, title);
       }

       PrefsHelper.putValue(context, "custom_radio_titles", names);
       String uris = PrefsHelper.getString2(context, "custom_radio_urls");
       if (uris.contains(uri + "O.o")) {
          uri = uri + "O.o";
          uris = removeEntry(uris, uri);
       } else if (uris.contains(uri)) {
          uris = removeEntry(uris, uri);
       }

       PrefsHelper.putValue(context, "custom_radio_urls", uris);
    }

    // Removes the first occurrence of entry that forms a whole stored entry.
    private static String removeEntry(String joined, String entry) {
       int start = 0;
       // A hit counts only if it starts the string or follows "O.o", and it either carries its own
       // separator or reaches the end. Example: joined "Pop RockO.oRockO.o", entry "RockO.o". The
       // hit at 4 follows "Pop " and is skipped; the hit at 11 follows "O.o" and is cut, leaving
       // "Pop RockO.o".
       while ((start = joined.indexOf(entry, start)) >= 0) {
          int end = start + entry.length();
          boolean atStart = start == 0 || joined.startsWith("O.o", start - 3);
          boolean atEnd = entry.endsWith("O.o") || end == joined.length();
          if (atStart && atEnd) {
             return joined.substring(0, start) + joined.substring(end);
          }

          // Advances one character at a time, so overlapping candidates are still checked.
          start++;
       }

       return joined;
    }

    /**
     * The result, which may be null, is posted to a main-looper Handler, so the callback runs on
     * the main thread. An exception from the callable is printed and nothing is posted.
     */
    private static void runAndDeliver(Callable callable, ResultCallback resultCallback) {
       try {
          Object result = callable.call();
          androidx.core.os.HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> deliverResult(resultCallback, result));
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

    /**
     * Builds a data item at path message. Null keys and values are skipped, and each value goes in
     * through the DataMap setter for its runtime type. ArrayLists are passed as they are, other
     * Lists are copied, and lists count only when non-empty with a String or Integer first
     * element. Values of other types are left out, and a setter that throws only logs the key.
     */
    public static void sendDataItem(Context context, String message, HashMap data) {
       com.google.android.gms.wearable.PutDataMapRequest puts = com.google.android.gms.wearable.PutDataMapRequest.create(message);
       com.google.android.gms.wearable.DataMap dataMap = puts.getDataMap();
       if (data != null && !data.isEmpty()) {
          for (String key : (Set<String>)data.keySet()) {
             if (key == null) {
                continue;
             }

             Object value = data.get(key);
             if (value == null) {
                continue;
             }

             try {
                if (value instanceof String) {
                   dataMap.putString(key, (String)value);
                } else if (value instanceof Integer) {
                   dataMap.putInt(key, (Integer)value);
                } else if (value instanceof Boolean) {
                   dataMap.putBoolean(key, (Boolean)value);
                } else if (value instanceof ArrayList && !((ArrayList)value).isEmpty() && ((ArrayList)value).get(0) instanceof String) {
                   dataMap.putStringArrayList(key, (ArrayList)value);
                } else if (value instanceof ArrayList && !((ArrayList)value).isEmpty() && ((ArrayList)value).get(0) instanceof Integer) {
                   dataMap.putIntegerArrayList(key, (ArrayList)value);
                } else if (value instanceof float[]) {
                   dataMap.putFloatArray(key, (float[])value);
                } else if (value instanceof List && !((List)value).isEmpty() && ((List)value).get(0) instanceof String) {
                   dataMap.putStringArrayList(key, new ArrayList((List)value));
                } else if (value instanceof List && !((List)value).isEmpty() && ((List)value).get(0) instanceof Integer) {
                   dataMap.putIntegerArrayList(key, new ArrayList((List)value));
                } else if (value instanceof Float) {
                   dataMap.putFloat(key, (Float)value);
                } else if (value instanceof Long) {
                   dataMap.putLong(key, (Long)value);
                } else if (value instanceof Asset) {
                   dataMap.putAsset(key, (Asset)value);
                }
             } catch (Exception e) {
                logDebug(context, key);
             }
          }
       }

       // The fresh "__time" value makes two puts with the same payload differ in content. Failures
       // reported by the returned Task go to handleSyncError. An exception thrown here gets a
       // toast and a vibration only in debuggable builds.
       try {
          dataMap.putString("__time", LocalDateTime.now().toString());
          Wearable.getDataClient(context).putDataItem(puts.asPutDataRequest()).addOnFailureListener((e) -> WearCastsUtils.handleSyncError(context, e));
       } catch (Exception e) {
          e.printStackTrace();
          if (isDebuggable(context)) {
             WearCastsUtils.getMainHandler().post(() -> WearCastsUtils.showExceptionToast(context, e));
             vibrate(context);
          }
       }

    }

    /**
     * Starts a browser view of the configured link on the remote device through
     * RemoteActivityHelper, and returns without waiting for the remote start to finish.
     */
    public static void openLinkInBrowser(Context context) {
       (new androidx.wear.remote.interactions.RemoteActivityHelper(context, androidx.core.content.ContextCompat.getMainExecutor(context))).startRemoteActivity((new Intent("android.intent.action.VIEW")).addCategory("android.intent.category.BROWSABLE").setData(Uri.parse(context.getString(ProductIds.browserLink))));
    }

    public static String ensureHttpScheme(String link) {
       if (!TextUtils.isEmpty(link) && !link.startsWith("http")) {
          link = "https://" + link;
       }

       return link;
    }

    public static void restartApp(Activity activity) {
       restartApp(activity.getApplicationContext());
    }

    public static String urlToString(URL url) {
       if (url != null) {
          String urlString = url.toString();
          return ensureHttpScheme(urlString);
       } else {
          return null;
       }
    }

    public static void restartApp(Service service) {
       restartApp(service.getApplicationContext());
    }

    /**
     * Sends a GET with the User-Agent, the key, a UTC timestamp in seconds and the signed
     * Authorization header, and reads the whole body as text. The connection is disconnected even
     * when reading fails. Dividing milliseconds by 1000 truncates, so 1999 ms would give "1". Any
     * exception, including one from getInputStream on an error response, yields null.
     */
    public static String fetchFromApi(Context context, String urlString) {
       try {
          String authKey = context.getString(ProductIds.apiKey);
          String secret = context.getString(ProductIds.apiSecret);
          Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          calendar.clear();
          calendar.setTime(new Date());
          String unixTimestamp = String.valueOf(calendar.getTimeInMillis() / 1000L);
          HashMap<String, String> headers = new HashMap(4);
          headers.put("User-Agent", context.getString(ProductIds.userAgent));
          headers.put("X-Auth-Key", authKey);
          headers.put("X-Auth-Date", unixTimestamp);
          // Signed as SHA-1 of key + secret + UNIX time in seconds.
          headers.put("Authorization", sha1Hex(authKey + secret + unixTimestamp));
          HttpURLConnection connection = HttpUtils.createConnectionWithMethod(urlString, "GET", headers);
          String xmlResult;
          try {
             xmlResult = TextHelper.readStream(connection.getInputStream());
          } finally {
             connection.disconnect();
          }
          return xmlResult;
       } catch (Exception e) {
          e.printStackTrace();
          return null;
       }
    }

    public static void restartApp(Context context) {
       Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
       // CLEAR_TASK with CLEAR_TOP drops the activities of the existing task, so the launcher
       // activity starts fresh.
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
       context.startActivity(intent);
    }

    /**
     * Logs at debug level with the package name as tag. Prefix "(WearCasts Debug)", title "sync"
     * and data 5 give "(WearCasts Debug) sync: 5" plus a newline. Without a title, only the prefix
     * and a space come before the data.
     */
    public static void logDebug(Context context, String prefix, String title, Object data) {
       boolean hasTitle = !TextUtils.isEmpty(title);
       String logTitle = prefix;
       logTitle = logTitle + " ";
       if (hasTitle) {
          logTitle = logTitle + title + ": ";
       }

       Log.d(context.getPackageName(), logTitle + data + "\n");
    }

    /**
     * Given a handler, removes all of its pending callbacks and messages, since a null token
     * matches every one. Given null, it returns a new main handler, so the caller can always post
     * to the result.
     */
    public static Handler clearHandler(Handler handler) {
       if (handler != null) {
          handler.removeCallbacksAndMessages((Object)null);
       } else {
          handler = getMainHandler();
       }

       return handler;
    }

    public static void logDebug(Context context, Object data) {
       logDebug(context, (String)null, data);
    }

    public static void showUnknownErrorToast(Context context) {
       showToast(context, context.getString(ProductIds.unknownErrorMessage));
    }

    public static void logDebug(Context context, String title, Object data) {
       logDebug(context, "(WearCasts Debug)", title, data);
    }

    public static void showSnackbar(View view, View anchor, String text) {
       showSnackbar(view, anchor, text, 3000);
    }

    public static void openUrl(Context context, String url) {
       try {
          context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
       } catch (Exception e) {
          showToast(context, context.getString(ProductIds.openUrlErrorMessage));
       }

    }

    /**
     * The anchor is set only when it is visible. If Snackbar.make or show throws, for example when
     * no suitable parent view is found, the text is shown as a toast instead.
     */
    public static void showSnackbar(View view, View anchor, String text, int duration) {
       try {
          Snackbar snackbar = Snackbar.make(view, (CharSequence)text, duration);
          if (isVisible(anchor)) {
             snackbar.setAnchorView(anchor);
          }

          snackbar.show();
       } catch (Exception e) {
          e.printStackTrace();
          showToast(view.getContext(), text);
       }

    }

    public static void focusAndShowKeyboard(Context context, View view) {
       focusAndShowKeyboardDelayed(context, view, 500);
    }

    public static void showSnackbar(View view, String text) {
       showSnackbar(view, (View)null, text, 3000);
    }

    /**
     * Focus is requested at once, and the keyboard is shown after delay ms on the main thread;
     * focusAndShowKeyboard uses 500. An exception from requestFocus is only printed.
     */
    public static void focusAndShowKeyboardDelayed(Context context, View view, int delay) {
       try {
          view.requestFocus();
          getMainHandler().postDelayed(() -> showKeyboard(context, view), (long)delay);
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

    public static void showSnackbar(View view, String text, int duration) {
       showSnackbar(view, (View)null, text, duration);
    }

    /**
     * Hashes the UTF-8 bytes and returns them as lowercase hex through toHex. Returns null if the
     * digest cannot be created.
     */
    public static String sha1Hex(String input) {
       try {
          MessageDigest digest = MessageDigest.getInstance("SHA-1");
          byte[] data = input.getBytes(StandardCharsets.UTF_8);
          digest.update(data);
          byte[] hash = digest.digest();
          return toHex(hash);
       } catch (Exception e) {
          e.printStackTrace();
          return null;
       }
    }

    public static void showToast(Context context, String message) {
       showToast(context, message, 0);
    }

    public static void addCustomRadio(Context context, String name, String link) {
       String currentLinks = PrefsHelper.getString2(context, "custom_radio_urls");
       // Each value is stored with "O.o" after it: adding "A" and then "B" to empty storage gives
       // "AO.oBO.o". The empty check also covers a null stored value, which concatenation would
       // otherwise turn into "null".
       PrefsHelper.putValue(context, "custom_radio_urls", !TextUtils.isEmpty(currentLinks) ? currentLinks + link + "O.o" : link + "O.o");
       String currentNames = PrefsHelper.getString2(context, "custom_radio_titles");
       PrefsHelper.putValue(context, "custom_radio_titles", !TextUtils.isEmpty(currentNames) ? currentNames + name + "O.o" : name + "O.o");
    }

    public static void showToast(Context context, String message, int length) {
       Toast.makeText(context, message, length).show();
    }

    /**
     * The first type test that matches wins. ArrayLists go in as they are and other Lists are
     * copied; only the first element decides a list's element type. An empty list, or one whose
     * first element is neither String nor Integer, falls through to putSerializable if it is
     * Serializable. Null values and non-Serializable values of other types are dropped.
     */
    public static Bundle toBundle(HashMap data) {
       Bundle bundle = new Bundle();
       if (data != null && !data.isEmpty()) {
          for (String key : (Set<String>)data.keySet()) {
             Object value = data.get(key);
             if (value instanceof String) {
                bundle.putString(key, (String)value);
             } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer)value);
             } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)value);
             } else if (value instanceof ArrayList && !((ArrayList)value).isEmpty() && ((ArrayList)value).get(0) instanceof String) {
                bundle.putStringArrayList(key, (ArrayList)value);
             } else if (value instanceof ArrayList && !((ArrayList)value).isEmpty() && ((ArrayList)value).get(0) instanceof Integer) {
                bundle.putIntegerArrayList(key, (ArrayList)value);
             } else if (value instanceof List && !((List)value).isEmpty() && ((List)value).get(0) instanceof String) {
                bundle.putStringArrayList(key, new ArrayList((List)value));
             } else if (value instanceof List && !((List)value).isEmpty() && ((List)value).get(0) instanceof Integer) {
                bundle.putIntegerArrayList(key, new ArrayList((List)value));
             } else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[])value);
             } else if (value instanceof Float) {
                bundle.putFloat(key, (Float)value);
             } else if (value instanceof Long) {
                bundle.putLong(key, (Long)value);
             } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable)value);
             }
          }
       }

       return bundle;
    }

    public static void vibrate(Context context) {
       vibrate(context, 50);
    }

    /**
     * Wraps the single item in a list for toIdList, so a bundled item yields an empty list.
     */
    public static ArrayList getIdList(ItemInfo itemInfo) {
       List<ItemInfo> items = new ArrayList(1);
       items.add(itemInfo);
       return toIdList(items);
    }

    /**
     * Does nothing on a device without a vibrator. Otherwise it plays one pulse of duration ms;
     * the one-argument form uses 50.
     */
    public static void vibrate(Context context, int duration) {
       Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
       if (vibrator.hasVibrator()) {
          vibrator.vibrate(VibrationEffect.createOneShot((long)duration, -1));
       }

    }

    /**
     * Collects getWidth() of each non-bundled item in list order, since the inner loop skips
     * bundled ones. For example, [A, bundled B, C] gives [A.getWidth(), C.getWidth()].
     */
    public static ArrayList toIdList(List items) {
       ArrayList<Integer> ids = new ArrayList(items.size());
       Iterator iterator = items.iterator();

       while(true) {
          ItemInfo item;
          do {
             if (!iterator.hasNext()) {
                return ids;
             }

             item = (ItemInfo)iterator.next();
          } while(item.getBundled());

          ids.add(item.getWidth());
       }
    }

    public static boolean isPremiumSelect(Context context) {
       return isPremiumSelected(context);
    }

    public static void showTimedToast(Context context, String message, int length) {
       showToast(context, message, length);
    }

    public static void showSnackbarForDuration(View view, String text, int duration) {
       showSnackbar(view, text, duration);
    }

    /** Whether the data layer already knows a connected watch; false while it has not answered yet. */
    public static boolean isWatchConnected(Context context) {
       com.google.android.gms.tasks.Task<List<com.google.android.gms.wearable.Node>> nodes = com.google.android.gms.wearable.Wearable.getNodeClient(context).getConnectedNodes();
       return nodes.isComplete() && nodes.isSuccessful() && !nodes.getResult().isEmpty();
    }

    /** A purchase went through: the user feels it (the screen shows it). */
    public static void onPremiumPurchased(Context context) {
       vibrate(context);
    }

    /** Writes to support, with the given text. */
    public static void openSupport(Context context, String message) {
       // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps. startActivity throws
       // ActivityNotFoundException when none is installed.
       Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(com.eldetor.wearcastslibrary.R.string.support_address)));
       intent.putExtra(Intent.EXTRA_TEXT, message);
       context.startActivity(intent);
    }

    public static void showTimedSnackbar(View view, String text, int duration) {
       showSnackbar(view, text, duration);
    }

    /** Files can be sent to the watch from this Android version on (R.integer.android_required_version). */
    public static boolean isFileTransferSupported(Context context) {
       // Compares the running SDK level with the integer resource, inclusive of that level.
       return android.os.Build.VERSION.SDK_INT >= context.getResources().getInteger(com.eldetor.wearcasts.R.integer.android_required_version);
    }

    public static void showTimedSnackbar(View view, View anchor, String text, int duration) {
       showSnackbar(view, anchor, text, duration);
    }
    // Names the phone screens call.
    public static View inflate(Context context, int layoutId) { return inflateView(context, layoutId); }

    public static void showMessage(View view, String text) { showSnackbar(view, text); }

    public static void showMessage(Context context, String text) { showToast(context, text); }

    /**
     * Forwards to isWatchConnected: both report whether the data layer has a connected node.
     */
    public static boolean isPhoneConnected(Context context) { return isWatchConnected(context); }
    public static Intent createIntent(Context context, Class cls, HashMap args) { return createIntentWithExtras(context, cls, args); }
}
