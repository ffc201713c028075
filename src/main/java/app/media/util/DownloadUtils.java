/*
 * Static checks over download state. hasCompletedDownload asks the system DownloadManager whether
 * any download is still pending, running or paused. The other methods compare ItemInfo.getLimit()
 * with fixed codes and skip bundled items when judging a list.
 */
package app.media.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.Iterator;
import java.util.List;

public abstract class DownloadUtils {

   /**
    * Returns true when the filtered query yields at least one row, so the result means some
    * download is pending, running or paused, not that one has finished. A null cursor gives false,
    * and the cursor is closed before returning.
    */
   public static boolean hasCompletedDownload(Context context) {
      DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Query query = new DownloadManager.Query();
      // Pending, running or paused downloads.
      query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
      boolean hasCompletedDownload = false;
      Cursor cursor = downloadManager.query(query);
      if (cursor != null) {
         hasCompletedDownload = cursor.moveToFirst();
         cursor.close();
      }

      return hasCompletedDownload;
   }

   /**
    * Stops at the first non-bundled item whose getLimit() is not 8. An empty list, or one holding
    * only bundled items, yields true, and the result is always the negation of anyNotSuccessful on
    * the same list. Elements must be non-null ItemInfo, or the cast or the getBundled call throws.
    */
   public static boolean allDownloaded(List list) {
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         ItemInfo itemInfo = (ItemInfo)iterator.next();
         if (!itemInfo.getBundled() && !isSuccessful(itemInfo)) {
            return false;
         }
      }

      return true;
   }

   public static boolean isFailed(ItemInfo itemInfo) {
      return itemInfo != null && itemInfo.getLimit() == 16;
   }

   public static boolean isSuccessful(ItemInfo itemInfo) {
      return itemInfo != null && itemInfo.getLimit() == 8;
   }

   public static boolean isInProgress(ItemInfo itemInfo) {
      // Three getLimit() codes, 1, 2 and 4, count here, and a null item gives false.
      return itemInfo != null && (itemInfo.getLimit() == 2 || itemInfo.getLimit() == 1 || itemInfo.getLimit() == 4);
   }


   /**
    * Runs the same scan as allDownloaded with the result inverted: true at the first non-bundled
    * item whose getLimit() is not 8, and false for an empty list.
    */
   public static boolean anyNotSuccessful(List list) {
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         ItemInfo itemInfo = (ItemInfo)iterator.next();
         if (!itemInfo.getBundled() && !isSuccessful(itemInfo)) {
            return true;
         }
      }

      return false;
   }
}
