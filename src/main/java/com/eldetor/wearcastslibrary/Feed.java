/*
 * A serializable podcast record with a description, a title, hidden and syncing flags, and feed,
 * link and image URLs. The setters convert URL text through WearCastsUtils.parseUrl, and the
 * getters return the URL objects as held. Alias methods near the end forward to the same three URL
 * fields under other names.
 */
package com.eldetor.wearcastslibrary;

import java.io.Serializable;
import java.net.URL;

import app.media.util.WearCastsUtils;

public final class Feed implements Serializable
{
   private String description;
   private String title;
   private URL link;
   private URL feedUrl;
   private URL imageUrl;
   private boolean hidden;

   public String getDescription()
   {
      return description;
   }

   public boolean isHidden()
   {
      return hidden;
   }

   public URL getFeedUrl()
   {
      return feedUrl;
   }

   public URL getLink()
   {
      return link;
   }

   public URL getImageUrl()
   {
      return imageUrl;
   }

   public String getTitle()
   {
      return title;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   public void setFeedUrl(String feedUrl)
   {
      this.feedUrl = WearCastsUtils.parseUrl(feedUrl);
   }

   public void setLink(String link)
   {
      this.link = WearCastsUtils.parseUrl(link);
   }

   public void setImageUrl(String imageUrl)
   {
      this.imageUrl = WearCastsUtils.parseUrl(imageUrl);
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public void setSiteUrl(String link) { setLink(link); }
   public void setThumbnailUrl(String imageUrl) { setImageUrl(imageUrl); }
   public void setRssUrl(String feedUrl) { setFeedUrl(feedUrl); }
   /**
    * getThumbnail and getSiteUrl both return the link; getThumbnailUrl is the one that returns the
    * image URL.
    */
   public URL getThumbnail() { return getLink(); }
   public URL getRssUrl() { return getFeedUrl(); }
   public URL getThumbnailUrl() { return getImageUrl(); }
   public URL getSiteUrl() { return getLink(); }
   // The watch is syncing this podcast now (set by the subscriptions screen, shown by its adapter).
   private boolean syncing;
   public void setSyncing(boolean value) { this.syncing = value; }
   /**
    * Reads the syncing flag set through setSyncing.
    */
   public boolean isUpdating() { return this.syncing; }
}
