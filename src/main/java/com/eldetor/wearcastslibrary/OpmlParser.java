/*
 * Reads an OPML subscription list and returns one ItemInfo per feed. Each item's callback is a new
 * Feed holding the xmlUrl and, when present, the text attribute as its title. An outer pull-parser
 * loop waits for the opml element and then the first outline, after which an inner loop takes over
 * until the end of the document. Any error ends parsing silently and returns the items found so
 * far.
 */
package com.eldetor.wearcastslibrary;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class OpmlParser
{
   public static List parseOpml(InputStream stream)
   {
      List items = new ArrayList();

      try
      {
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         // Namespace processing is off, so attributes are looked up by plain name with a null
         // namespace.
         factory.setNamespaceAware(false);

         XmlPullParser parser = factory.newPullParser();

         parser.setInput(stream, "UTF-8");

         int eventType = parser.getEventType();
         boolean opmlFound = false;

         while (eventType != XmlPullParser.END_DOCUMENT)
         {
            String name = null;

            switch (eventType)
            {
               case XmlPullParser.START_TAG:

                  name = parser.getName();

                  // find opml tag
                  if (name.equalsIgnoreCase("opml"))
                  {
                     // Outlines count only after an opml start tag has been seen.
                     opmlFound = true;
                  }
                  // there may be more than one outline node
                  else if (opmlFound == true && name.equalsIgnoreCase("outline"))
                  {
                     // From here the inner loop reads the rest of the document, this outline
                     // included: every start tag with an xmlUrl becomes an item, whatever its name
                     // or nesting; a wrapping outline without one is skipped.
                     int eventType2 = parser.getEventType();

                     while (eventType2 != XmlPullParser.END_DOCUMENT)
                     {
                        switch (eventType2)
                        {
                           case XmlPullParser.START_TAG:

                              if (!TextUtils.isEmpty(parser.getAttributeValue(null, "xmlUrl")))
                              {
                                 ItemInfo item = new ItemInfo();
                                 Feed feed = new Feed();
                                 // Feeds keep document order, and a repeated xmlUrl gives a second
                                 // item.
                                 feed.setFeedUrl(parser.getAttributeValue(null, "xmlUrl"));

                                 if (!TextUtils.isEmpty(parser.getAttributeValue(null, "text")))
                                 {
                                    feed.setTitle(parser.getAttributeValue(null, "text"));
                                 }

                                 item.setCallback(feed);
                                 items.add(item);
                              }

                              break;
                        }

                        eventType2 = parser.next();
                     }
                  }

                  break;
            }

            eventType = parser.next();
         }
      }
      catch (Exception e)
      {

      }

      // After malformed XML the list holds only the items read before the error.
      return items;
   }
}
