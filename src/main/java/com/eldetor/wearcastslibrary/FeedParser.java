/*
 * Downloads an RSS feed and reads channel-level fields into a new Feed through Android SAX element
 * listeners. Listeners are registered on the RootElement tree first, then the stream is parsed
 * once and each listener fills its field when its element is reached. Items have no listeners, so
 * episodes are ignored. Each failure is printed and the partly filled Feed is still returned. The
 * title falls back to the given fallback or "N/A", and the feed URL ends as the requested one.
 */
package com.eldetor.wearcastslibrary;

import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import java.io.InputStream;

import org.xml.sax.Attributes;

import app.media.util.HttpUtils;
import app.media.util.TextHelper;

public abstract class FeedParser
{
   private static void applyTitle(Feed feedInfo, String fallbackTitle, String parsedTitle)
   {
      // A non-empty fallback title takes precedence over the parsed channel title.
      feedInfo.setTitle(TextUtils.isEmpty(fallbackTitle) ? parsedTitle : fallbackTitle);
   }

   private static void applyDescription(Feed feedInfo, String description)
   {
      feedInfo.setDescription(TextHelper.stripHtml(description));
   }

   /**
    * The thumbnail and itunes:image listeners fill only an empty image URL, while the channel
    * image/url listener always overwrites.
    */
   private static void applyThumbnailUrl(Feed feedInfo, Attributes attributes)
   {
      if (feedInfo.getImageUrl() == null && !TextUtils.isEmpty(attributes.getValue("url")))
      {
         feedInfo.setImageUrl(attributes.getValue("url"));
      }
   }

   private static void applyItunesImageUrl(Feed feedInfo, Attributes attributes)
   {
      if (feedInfo.getImageUrl() == null && !TextUtils.isEmpty(attributes.getValue("href")))
      {
         feedInfo.setImageUrl(attributes.getValue("href"));
      }
   }

   public static Feed parseFeed(String feedUrl)
   {
      return parseFeedWithFallbackTitle(null, feedUrl);
   }

   public static Feed parseFeedWithFallbackTitle(String fallbackTitle, String feedUrl)
   {
      Feed feedInfo = new Feed();

      RootElement rss = new RootElement("rss");
      Element channel = rss.getChild("channel");

      try
      {
         channel.getChild("title").setEndTextElementListener(parsedTitle -> applyTitle(feedInfo, fallbackTitle, parsedTitle));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      try
      {
         channel.getChild("link").setEndTextElementListener(feedInfo::setLink);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      try
      {
         channel.getChild("description").setEndTextElementListener(description -> applyDescription(feedInfo, description));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      try
      {
         if (channel.getChild("image") != null && channel.getChild("image").getChild("url") != null)
         {
            channel.getChild("image").getChild("url").setEndTextElementListener(feedInfo::setImageUrl);
         }

         // These checks run at registration, before any parsing, while the image URL of the new
         // Feed is still null. The null test inside each listener is what decides at parse time.
         if (feedInfo.getImageUrl() == null)
         {
            // Media RSS thumbnail, matched by namespace URI; its url attribute holds the address.
            channel.getChild("http://search.yahoo.com/mrss/", "thumbnail").setStartElementListener(attributes -> applyThumbnailUrl(feedInfo, attributes));
         }

         if (feedInfo.getImageUrl() == null)
         {
            // The iTunes podcast image, matched by namespace URI; its href attribute holds the
            // address.
            channel.getChild("http://www.itunes.com/dtds/podcast-1.0.dtd", "image").setStartElementListener(attributes -> applyItunesImageUrl(feedInfo, attributes));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // try-with-resources closes the stream. A null stream skips parsing and leaves only the
      // fallbacks below.
      try (InputStream stream = HttpUtils.openStream(feedUrl))
      {
         if (stream != null)
         {
            // Parsing is synchronous, so every listener has fired by the time this returns.
            Xml.parse(stream, Xml.Encoding.UTF_8, rss.getContentHandler());
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // An empty title after parsing is replaced by the fallback, or by "N/A" when there is none.
      if (TextUtils.isEmpty(feedInfo.getTitle()))
      {
         feedInfo.setTitle(fallbackTitle == null ? "N/A" : fallbackTitle);
      }

      if (feedInfo.getFeedUrl() == null)
      {
         feedInfo.setFeedUrl(feedUrl);
      }

      // The stored feed URL is always the requested one.
      feedInfo.setFeedUrl(feedUrl);

      return feedInfo;
   }
}
