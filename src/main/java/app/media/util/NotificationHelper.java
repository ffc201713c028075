/*
 * Wraps Android notification work in static calls that hold no state of their own; each manager
 * call goes through getManager. Channel ids passed in are short suffixes that qualifyChannelId
 * prefixes with the package name. Channel creation and newBuilder both use that qualified id, so a
 * channel created with a suffix is the one a builder made with the same suffix posts to. Builders
 * come from newBuilder or newBuilderWithOption, get styled with buildInboxStyle and
 * getSummaryText, and are posted through postNotification. The watch-facing methods near the end
 * take full ids and strip the package prefix before delegating.
 */
package app.media.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eldetor.wearcastslibrary.IntegerIds;
import com.eldetor.wearcastslibrary.ProductIds;
import com.eldetor.wearcastslibrary.StyleIds;
import com.eldetor.wearcastslibrary.ViewIds;

import java.util.List;

public abstract class NotificationHelper {
    public static void createChannels(Context context) {
        // The ids come from integer resources, so the same ids are used wherever notifications are
        // posted with these resources; cancelling an id that has nothing posted has no effect.
        Resources res = context.getResources();

        //cancel any old notifications
        cancelNotification(context, res.getInteger(IntegerIds.liveNotificationId));
        cancelNotification(context, res.getInteger(IntegerIds.downloadNotificationId));
        cancelNotification(context, res.getInteger(IntegerIds.castNotificationId));
        cancelNotification(context, res.getInteger(IntegerIds.errorNotificationId));
        cancelNotification(context, res.getInteger(IntegerIds.pausedNotificationId));
        cancelNotification(context, res.getInteger(IntegerIds.alarmNotificationId));
    }

    /**
     * Zero and negative codes get the empty-status suffix, and only 1006 and the resource-defined
     * special code get their own suffixes. Any other positive code returns null, so callers must
     * handle null: with 500, if it is not the special code, the result is null.
     */
    public static String statusSuffix(Context context, int statusCode) {
        int suffixId = 0;

        if(statusCode > 0) {
            if (statusCode == 1006)
                suffixId = ProductIds.code1006Suffix;
            else if(statusCode == context.getResources().getInteger(IntegerIds.specialCodeId))
                suffixId = ProductIds.specialStatusSuffix;
            else
                return null;
        } else {
            suffixId = ProductIds.emptyStatusSuffix;
        }

        // The two newlines set the suffix off as its own paragraph after the body text it is
        // appended to.
        return "\n\n" + context.getString(suffixId);
    }

    public static NotificationCompat.InboxStyle buildInboxStyle(Context context, int count, int primaryCount, List<String> inboxGrouping, List<String> inboxPrimaryGrouping) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The branches are tried in order: both counts positive gives two count lines and ignores
        // the lists. Otherwise the list for the first positive count is used, so count=3,
        // primaryCount=0 with a non-null inboxGrouping gives its lines. If nothing matches, an
        // empty style is returned rather than null.
        if(primaryCount > 0 && count > 0) {
            // The resource string is formatted with the count and then parsed as HTML, so markup
            // in the resource shows as styled text.
            inboxStyle.addLine(Html.fromHtml(context.getString(ProductIds.inboxLineOne, count), Html.FROM_HTML_MODE_LEGACY));
            inboxStyle.addLine(Html.fromHtml(context.getString(ProductIds.inboxLineTwo, primaryCount), Html.FROM_HTML_MODE_LEGACY));
        }
        else if(count > 0 && inboxGrouping != null) {
            inboxStyle = createLinesStyle(inboxGrouping);
        }
        else if(primaryCount > 0 && inboxPrimaryGrouping != null) {
            inboxStyle = createLinesStyle(inboxPrimaryGrouping);
        }

        return inboxStyle;
    }

    /**
     * When primaryCount is positive, one of two fixed strings is chosen. Otherwise the plural
     * resource picks its form by count, and count is also the format argument, so 1 and 5 can give
     * different wording.
     */
    public static String getSummaryText(Context context, int count, int primaryCount) {
        if(primaryCount > 0)
            return context.getString((count > 0) ? ProductIds.itemsSummary : ProductIds.noItemsSummary);
        else
            return context.getResources().getQuantityString(StyleIds.themeStyleId, count, count);
    }

    public static NotificationCompat.InboxStyle createLinesStyle(List<String> lines) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if(lines != null) {
            int counter = 0;
            int remainingCount = lines.size();
            for(String line : lines) {
                if(!TextUtils.isEmpty(line)) {
                    // Null and empty lines are skipped and do not count toward the five shown. The
                    // sixth non-empty line replaces the rest with "+N more", where N is
                    // lines.size() minus 5: eight non-empty lines give five lines plus "+3 more".
                    // Exactly five lines give no extra line.
                    if(counter > 4) {
                        String remaining = "+" + (remainingCount-5) + " more";
                        inboxStyle.addLine(remaining);
                        return inboxStyle;
                    }
                    else {
                        inboxStyle.addLine(line);
                    }
                    counter++;
                }
            }
        }

        return inboxStyle;
    }

    public static void cancelNotification(Context context, int id) {
        getManager(context).cancel(id);
    }

    public static void createChannel(Context context, String channelId, int id) {
        createChannelWithImportance(context, channelId, id, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createChannelWithImportance(Context context, String channelId, int id, int importance) {
        // The channel is registered under the qualified id, and its visible name is read from the
        // string resource id.
        NotificationChannel channel = new NotificationChannel(qualifyChannelId(context,channelId)
                , context.getString(id), importance);

        getManager(context).createNotificationChannel(channel);
    }

    public static String qualifyChannelId(Context context, String channelId) {
        // No separator is inserted, so package name P and suffix S give the id PS.
        return context.getPackageName().concat(channelId);
    }

    public static NotificationCompat.Builder newBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, qualifyChannelId(context,channelId))
                .setSmallIcon(ViewIds.thirdViewId);
    }

    public static NotificationCompat.Builder newDefaultBuilder(Context context, String channelId) {
        return newBuilderWithOption(context, channelId, true);
    }

    public static NotificationCompat.Builder newBuilderWithOption(Context context, String channelId, boolean useNumber) {
        NotificationCompat.Builder builder = newBuilder(context, channelId);
        // The visibility value comes from an integer resource, and useNumber is passed to
        // setAutoCancel, so true makes the notification dismiss when tapped; newDefaultBuilder
        // passes true.
        builder.setVisibility(context.getResources().getInteger(IntegerIds.notificationNumber))
                .setAutoCancel(useNumber);

        return builder;
    }

    public static NotificationManagerCompat getManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    public static void postNotification(Context context, NotificationCompat.Builder builder, int id) {
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on. Without it, the post is dropped
        // silently.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU || WearCastsUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS))
            getManager(context).notify(id, builder.build());
    }

    public static void showNotification(Context context, NotificationCompat.Builder builder, int id) {
        postNotification(context, builder, id);
    }

    public static void cancel(Context context, int id) {
        cancelNotification(context, id);
    }

    /** What the watch's start screen calls: the leftover notifications are cleared. */
    public static void init(Context context) {
        createChannels(context);
    }

    /**
     * The listen-rewards summary: the amount earned this month (price per minute listened), the
     * time listened, the payout interval and, once it ran, the last check.
     */
    public static String formatListenStats(Context context, float pricePerMinute, long secondsListened, String lastRun, int payoutDays) {
        // For example, 5400 seconds at 0.02 per minute gives 90 minutes × 0.02 = 1.80 earned,
        // shown as "1:30 h". The minutes field is the whole minutes mod 60, and the default locale
        // decides the decimal separator.
        String text = String.format(java.util.Locale.getDefault(), "%.2f earned\n%d:%02d h listened this month\npaid every %d days",
                (secondsListened / 60f) * pricePerMinute, secondsListened / 3600, (secondsListened / 60) % 60, payoutDays);
        // The last-run line is added only when lastRun is non-empty.
        return TextUtils.isEmpty(lastRun) ? text : text + "\nlast run " + lastRun;
    }

    /* The watch's names (they pass the full channel id, package name included). */

    public static void cancelAll(Context context) {
        getManager(context).cancelAll();
    }

    public static NotificationManagerCompat getNotificationManager(Context context) {
        return getManager(context);
    }

    /** A builder on the channel whose full id (package name included) is given. */
    public static NotificationCompat.Builder getBuilder(Context context, String fullChannelId) {
        // The package prefix is removed because newBuilder adds it back, so P+S becomes S and then
        // P+S again. An id that does not start with the package name is passed through as given
        // and then gets the prefix.
        return newBuilder(context, fullChannelId.startsWith(context.getPackageName())
                ? fullChannelId.substring(context.getPackageName().length()) : fullChannelId);
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context, String fullChannelId) {
        return getBuilder(context, fullChannelId);
    }
}
