/*
 * A process-wide cache of one list, reached through a singleton that is created on the first
 * getInstance call. setCachedItems copies the given items into a list the cache owns, replacing
 * earlier contents. getCachedItems returns that same list, or null before the first set.
 */
package com.eldetor.wearcastslibrary;

import java.util.ArrayList;
import java.util.List;

public final class FeedListCache
{
   private static List cachedItems;

   public static FeedListCache getInstance()
   {
      return InstanceHolder.INSTANCE;
   }

   public List getCachedItems()
   {
      return cachedItems;
   }

   public void setCachedItems(List latestItems)
   {
      if (cachedItems == null)
      {
         cachedItems = new ArrayList(latestItems.size());
      }
      else
      {
         // The same list object is reused, so a reference taken earlier from getCachedItems sees
         // the new contents.
         cachedItems.clear();
      }

      cachedItems.addAll(latestItems);
   }

   private abstract static class InstanceHolder
   {
      public static final FeedListCache INSTANCE = new FeedListCache();
   }
}
