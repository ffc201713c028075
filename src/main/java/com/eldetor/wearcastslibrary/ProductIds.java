/*
 * Gives string resource ids short names for the helper code: error texts, a browser link, request
 * credentials and user agent, storage directory names, status suffixes, notification inbox and
 * summary lines, and the premium product ids. Each field is an R.string id, to be resolved with
 * getString.
 */
package com.eldetor.wearcastslibrary;

/**
 * Groups string resource ids from the generated R class under the names the helpers use.
 */
public abstract class ProductIds
{
   public static final int dataItemTooLargeMessage = R.string.data_item_too_large;
   public static final int errorMessageFormat = R.string.error_message_format;
   public static final int unknownErrorMessage = R.string.unknown_error;
   public static final int openUrlErrorMessage = R.string.open_url_error;
   /**
    * apiKey, apiSecret and userAgent hold only resource ids; the strings themselves live in the
    * resources.
    */
   public static final int browserLink = R.string.browser_link;
   public static final int apiKey = R.string.api_key;
   public static final int apiSecret = R.string.api_secret;
   public static final int userAgent = R.string.user_agent;
   /**
    * The directories are named by resource. Renaming a folder means changing its string resource,
    * not this class.
    */
   public static final int artDirectory = R.string.art_directory;
   public static final int episodesDirectory = R.string.episodes_directory;
   public static final int episodeLogosDirectory = R.string.episode_logos_directory;
   public static final int coversDirectory = R.string.covers_directory;
   public static final int podcastLogosDirectory = R.string.podcast_logos_directory;
   public static final int podcastThumbsDirectory = R.string.podcast_thumbs_directory;
   public static final int downloadsDirectory = R.string.downloads_directory;
   public static final int cacheDirectory = R.string.cache_directory;
   public static final int tempDirectory = R.string.temp_directory;
   public static final int code1006Suffix = R.string.status_suffix_1006;
   public static final int specialStatusSuffix = R.string.status_suffix_special;
   public static final int emptyStatusSuffix = R.string.status_suffix_empty;
   public static final int inboxLineOne = R.string.inbox_line_new_episodes;
   public static final int inboxLineTwo = R.string.inbox_line_downloads;
   public static final int itemsSummary = R.string.summary_items;
   public static final int noItemsSummary = R.string.summary_no_items;
   /**
    * The product ids keep their underscore names. Each is the string id of a premium purchase
    * product.
    */
   public static final int productId_premium = R.string.productId_premium;
   public static final int productId_premium_onetime = R.string.productId_premium_onetime;
   public static final int productId_premium_lifetime = R.string.productId_premium_lifetime;
}
