package com.eldetor.wearcastslibrary;

import java.util.List;

/**
 * Hands on to FeedListCache under the names the older episode list calls.
 */
public final class EpisodeCache
{
   private static final EpisodeCache INSTANCE = new EpisodeCache();

   public static EpisodeCache getInstance()
   {
      return INSTANCE;
   }

   public void setEpisodes(List episodes)
   {
      FeedListCache.getInstance().setCachedItems(episodes);
   }
}
