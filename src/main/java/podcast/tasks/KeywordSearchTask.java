/*
 * Searches a remote podcast directory for each configured keyword and collects recent matching
 * episodes from feeds that are neither excluded nor subscribed. It runs only when premium is
 * active and a playlist other than the "none" id is chosen. Keyword search must also be enabled
 * and a keyword preference must exist. For each keyword, the JSON results become ItemInfo objects
 * with a Feed attached, are sorted newest first and are filtered against all keywords; up to three
 * per keyword are kept. Matches are stored in the database and dispatched to the playlist. A
 * notification that opens ListsActivity can optionally announce them.
 */
package podcast.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.eldetor.wearcasts.Activities.ListsActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import app.database.DatabaseHelper;
import app.download.DownloadHelper;
import app.download.SubscriptionStore;
import app.media.util.HttpUtils;
import app.media.util.NotificationHelper;
import app.media.util.TextHelper;
import app.media.util.WearCastsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordSearchTask implements Callable<Void> {
    private final Context context;
    /**
     * Feed URLs to skip, compared ignoring case by containsKeyword; filled from the constructor
     * argument.
     */
    final List<String> keywords = new ArrayList<>();

    public KeywordSearchTask(Context context, List<String> keywords) {
        this.context = context;
        this.keywords.clear();
        this.keywords.addAll(keywords);
    }

    @Override
    public Void call() {
        Resources resources = context.getResources();
        int playlistId = PrefsHelper.getIntWithDefault(context, "pref_keywords_playlist_id", resources.getInteger(R.integer.playlist_id_none));

        if (WearCastsUtils.isPremium(context) && playlistId != resources.getInteger(R.integer.playlist_id_none) &&
                PrefsHelper.getBoolean2(context, "pref_keywords_enable") && PrefsHelper.hasPreference(context, "pref_keywords")) {
            // The preference is lowercased once and split on commas, so "News, Tech" gives "news"
            // and " tech". The leading space is trimmed only for the request URL, while
            // containsAny receives the untrimmed array.
            String[] keywordArray = PrefsHelper.getString2(context, "pref_keywords").toLowerCase().split(",");
            List<ItemInfo> matchingItems = new ArrayList<>();
            DatabaseHelper databaseHelper = DatabaseHelper.open(context);
            boolean titlesOnly = PrefsHelper.getBoolean2(context, "pref_keywords_titles_only");
            boolean wholeWord = PrefsHelper.getBoolean2(context, "pref_keywords_whole_worlds");

            for (String keyword : keywordArray) {
                try {
                    // Each term is trimmed and then encoded, which turns spaces into '+'. The
                    // locale is sent in lowercase.
                    String url = context.getString(R.string.url_podcast_search, 300, URLEncoder.encode(keyword.trim(), String.valueOf(StandardCharsets.UTF_8)), Locale.getDefault().toString().toLowerCase(Locale.ROOT));
                    URL requestUrl = new URL(url);
                    String response = TextHelper.readStream(HttpUtils.openStream(requestUrl.toString()));
                    if (!TextUtils.isEmpty(response)) {
                        JSONArray results = new JSONObject(response).getJSONArray("results");
                        int count = results.length();
                        List<ItemInfo> searchResults = new ArrayList<>();

                        for (int index = 0; index < count; index++) {
                            JSONObject item = results.getJSONObject(index);
                            // A result is dropped when its feed URL, as returned or after
                            // following redirects, equals an excluded entry. An empty resolved URL
                            // still keeps the item.
                            if (!containsKeyword(item.getString("feedUrl"))) {
                                String feedUrl = HttpUtils.resolveRedirects(item.getString("feedUrl"));
                                if (TextUtils.isEmpty(feedUrl) || !containsKeyword(feedUrl)) {
                                    ItemInfo itemInfo = new ItemInfo();
                                    // The episode URL is stored through setImageUrl, the
                                    // description through setAuthor and the normalized release
                                    // date through setImageName. The matching loop and
                                    // compareByDate read them back from those same fields.
                                    itemInfo.setImageUrl(item.getString("episodeUrl"));
                                    itemInfo.setTitle(item.getString("trackName"));
                                    itemInfo.setAuthor(item.has("description") ? item.getString("description") : null);
                                    // The duration is parsed as an int. A value that does not
                                    // parse throws, and the outer catch then abandons the rest of
                                    // this keyword's results.
                                    itemInfo.setDuration(item.has("trackTimeMillis") ? Integer.parseInt(item.getString("trackTimeMillis")) : 0);
                                    itemInfo.setImageName(item.has("releaseDate") ? DateUtils.normalizeIsoDate(item.getString("releaseDate")) : null);

                                    Feed feed = new Feed();
                                    feed.setTitle(item.has("collectionName") ? item.getString("collectionName") : null);
                                    feed.setImageUrl(item.has("artworkUrl60") ? item.getString("artworkUrl60") : null);
                                    feed.setFeedUrl(item.has("feedUrl") ? item.getString("feedUrl") : null);
                                    feed.setLink(item.has("collectionViewUrl") ? item.getString("collectionViewUrl") : null);
                                    itemInfo.setCallback(feed);
                                    searchResults.add(itemInfo);
                                }
                            }
                        }

                        // Newest first, so the three-match cap keeps the most recent episodes.
                        searchResults.sort((item1, item2) -> compareByDate(item1, item2));
                        List<ItemInfo> matchedItems = new ArrayList<>();

                        for (ItemInfo item : searchResults) {
                            // The text to match is the title alone when titles-only is set or
                            // there is no description; otherwise it is the title, a space and the
                            // description, then lowercased.
                            String text = titlesOnly || item.getAuthor() == null ? item.getTitle() : item.getTitle().concat(" ").concat(item.getAuthor());
                            String value = text.toLowerCase();
                            // An item matches if any keyword, not only the one searched, occurs in
                            // the text, and its feed is not already subscribed.
                            if (WearCastsUtils.containsAny(keywordArray, value, wholeWord) && !SubscriptionStore.isSubscribed(context, item.getCallback().getFeedUrl().toString())) {
                                matchedItems.add(item);
                                // at most three matches are kept for each keyword
                                if (matchedItems.size() >= 3) {
                                    break;
                                }
                            }
                        }
                        matchingItems.addAll(matchedItems);
                    }
                } catch (Exception e) {
                    // A failure for one keyword is logged, and the loop moves on to the next
                    // keyword with matches already collected kept.
                    e.printStackTrace();
                }
            }

            // Trims the external keywords table: LIMIT -1 OFFSET 5000 selects every row after the
            // first 5000 the subquery returns, and those rows are deleted. This runs even when
            // nothing matched.
            databaseHelper.getDatabase().execSQL("DELETE FROM [tbl_keywords_external] WHERE [id] IN (SELECT [id] FROM [tbl_keywords_external] LIMIT -1 OFFSET 5000)");
            if (!matchingItems.isEmpty()) {
                databaseHelper.insertKeywords(matchingItems);
                DownloadHelper.dispatchEpisodes(context, matchingItems, playlistId, false, true);

                if (PrefsHelper.getBooleanWithDefault(context, "pref_keywords_show_notification", true)) {
                    NotificationHelper.createChannel(context, ".podcastkeywords", R.string.notification_channel_keywords_label);
                    NotificationCompat.Builder builder = NotificationHelper.newDefaultBuilder(context, ".podcastkeywords");
                    HashMap<String, Boolean> extras = new HashMap<>(1);
                    extras.put("external_keywords_notification", true);

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    // The match count both picks the plural form and fills the format argument.
                    style.bigText(resources.getQuantityString(R.plurals.dialog_external_keyword_message,
                            matchingItems.size(), matchingItems.size()));

                    NotificationCompat.Builder contentBuilder = builder.extend(new NotificationCompat.WearableExtender().setDismissalId("external_keywords"))
                            .setContentTitle(context.getString(R.string.notification_keywords_title))
                            .setStyle(style);

                    // The intent clears the existing task and carries the
                    // external_keywords_notification extra. With request code 0 and
                    // FLAG_UPDATE_CURRENT, an existing pending intent gets its extras replaced.
                    contentBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
                            WearCastsUtils.createIntentWithFlags(context, ListsActivity.class,
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, extras),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                    NotificationHelper.showNotification(context, builder, resources.getInteger(R.integer.notification_id_keywords));
                }
            }
        }

        return null;
    }

    /**
     * True when feedUrl equals any excluded entry ignoring case; an empty list always gives false.
     */
    boolean containsKeyword(String feedUrl) {
        for (String value : keywords) {
            if (value.equalsIgnoreCase(feedUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arguments are swapped so the sort runs descending by the date held in getImageName.
     */
    private static int compareByDate(ItemInfo first, ItemInfo second) {
        return DateUtils.parseDateTime(second.getImageName()).compareTo(DateUtils.parseDateTime(first.getImageName()));
    }
}
