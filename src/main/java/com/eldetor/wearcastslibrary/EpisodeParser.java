/*
 * Downloads the RSS feed of the podcast attached to lastEpisode and turns each item element into
 * an ItemInfo, newest first. A pull-parser loop sets the open item's fields as its child tags
 * arrive, and adds the item at its end tag. The loop stops at the channel's end tag, at the end of
 * the document, or when a positive loadCount is reached. An error inside one event is printed and
 * parsing moves on. Setup or network errors end parsing and return whatever was gathered, possibly
 * an empty list.
 */
package com.eldetor.wearcastslibrary;

import android.text.TextUtils;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.media.util.HttpUtils;
import app.media.util.TextHelper;

public abstract class EpisodeParser
{
   private static int compareByPubDate(ItemInfo lhs, ItemInfo rhs)
   {
      // Items are ordered by the stored-form date kept in the image name (set from pubDate below),
      // and negating the natural order puts the newest first. A missing or unparsable date gives
      // null here, and compareTo then throws.
      LocalDateTime ldt1 = DateUtils.parseDateTime(lhs.getImageName());
      LocalDateTime ldt2 = DateUtils.parseDateTime(rhs.getImageName());

      return ldt1.compareTo(ldt2) * -1;
   }

   public static List parseEpisodes(ItemInfo lastEpisode, int loadCount)
   {
      // Pre-sizes the list when a limit is given; 0 or less means no limit.
      List items = loadCount > 0 ? new ArrayList(loadCount) : new ArrayList();

      try
      {
         XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

         // Without a feed URL nothing is fetched and the empty list is returned.
         if (lastEpisode.getCallback() != null && lastEpisode.getCallback().getFeedUrl() != null)
         {
            InputStream stream = HttpUtils.openStream(lastEpisode.getCallback().getFeedUrl().toString());

            if (stream != null)
            {
               try
               {
               parser.setInput(stream, "UTF-8");

               ItemInfo item = null;
               int eventType = parser.getEventType();
               // Set to end the loop, either at the channel's end tag or when loadCount is
               // reached.
               boolean isChannel = false;

               while (eventType != XmlPullParser.END_DOCUMENT && isChannel == false)
               {
                  String tag = null;

                  try
                  {
                     switch (eventType)
                     {
                        case XmlPullParser.START_TAG:

                           tag = parser.getName();

                           // Child tags are recorded only once an item is open, so channel-level
                           // title, link and description before the first item are skipped.
                           if (!tag.equalsIgnoreCase("item"))
                           {
                              if (item != null)
                              {
                                 // The description fills the author field with HTML stripped.
                                 // content:encoded fills it only while it is still empty, and a
                                 // later description overwrites either.
                                 if (tag.equalsIgnoreCase("description"))
                                 {
                                    try
                                    {
                                       item.setAuthor(TextHelper.stripHtml(parser.nextText().trim()));
                                    }
                                    catch (Exception e)
                                    {
                                       e.printStackTrace();
                                    }
                                 }
                                 else if (tag.equalsIgnoreCase("content:encoded") && TextUtils.isEmpty(item.getAuthor()))
                                 {
                                    try
                                    {
                                       item.setAuthor(TextHelper.stripHtml(parser.nextText().trim()));
                                    }
                                    catch (Exception e)
                                    {
                                       e.printStackTrace();
                                    }
                                 }
                                 else if (tag.equalsIgnoreCase("link"))
                                 {
                                    item.setPageUrl(parser.nextText().trim());
                                 }
                                 else if (tag.equalsIgnoreCase("title"))
                                 {
                                    item.setTitle(parser.nextText().trim());
                                 }
                                 else if (tag.equalsIgnoreCase("pubDate"))
                                 {
                                    try
                                    {
                                       // The publication date is normalized to the stored form and
                                       // kept in the image name. It is null when no pattern
                                       // matches, and that item later fails the date sort.
                                       item.setImageName(DateUtils.normalizeRfc1123Date(parser.nextText().trim()));
                                    }
                                    catch (Exception ex)
                                    {
                                       ex.printStackTrace();
                                    }
                                 }
                                 else if (tag.equalsIgnoreCase("enclosure"))
                                 {
                                    // The enclosure's url attribute becomes the image URL; no
                                    // element text is read.
                                    item.setImageUrl(parser.getAttributeValue(null, "url"));
                                 }
                                 else if (tag.equalsIgnoreCase("itunes:duration"))
                                 {
                                    try
                                    {
                                       // Parsed to milliseconds. Colon text that fits no pattern
                                       // gives 0, and plain non-numeric text throws an exception
                                       // that is printed here.
                                       item.setDuration(DateUtils.parseDurationMillis(parser.nextText()));
                                    }
                                    catch (Exception ex)
                                    {
                                       ex.printStackTrace();
                                    }
                                 }
                              }
                           }
                           else
                           {
                              // instantiates a new pod episode
                              item = new ItemInfo();
                              // Each new item gets width -5 and shares lastEpisode's feed object
                              // as its callback.
                              item.setWidth(-5);
                              item.setCallback(lastEpisode.getCallback());
                           }

                           break;

                        case XmlPullParser.END_TAG:

                           tag = parser.getName();

                           if (tag.equalsIgnoreCase("item"))
                           {
                              if (item != null)
                              {
                                 // Pages is copied from lastEpisode, or set to -5 when that is 0,
                                 // just before the finished item is added.
                                 item.setPages(lastEpisode.getPages() != 0 ? lastEpisode.getPages() : -5);

                                 items.add(item);
                              }
                           }
                           else if (tag.equalsIgnoreCase("channel"))
                           {
                              isChannel = true;
                           }

                           break;
                     }

                     // Advancing happens after the switch. nextText() above leaves the parser on
                     // that element's end tag, and this call moves past it.
                     eventType = parser.next();

                     // With a positive loadCount, parsing stops as soon as that many items are
                     // added; loadCount 1 stops after the first item.
                     if (loadCount > 0 && items.size() == loadCount)
                     {
                        isChannel = true;
                     }
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();

                     // The parser still advances after a failed event, so one bad element does not
                     // stall the loop. If next() itself throws, the outer catch ends parsing.
                     eventType = parser.next();
                  }
               }
               }
               finally
               {
               // The stream is closed however the loop ends.
               stream.close();
               }
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      try
      {
         // A failing comparison is printed, and the list is returned in whatever order the sort
         // left it.
         items.sort((Comparator<ItemInfo>) (o1, o2) -> compareByPubDate(o1, o2));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return items;
   }
}
