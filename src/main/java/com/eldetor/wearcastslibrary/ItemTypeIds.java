package com.eldetor.wearcastslibrary;

/**
 * Groups the integer resource ids of the sentinel episode ids (ItemInfo.getWidth()) under neutral names.
 */
public abstract class ItemTypeIds
{
   public static final int downloadId = R.integer.media_type_download;
   public static final int streamId = R.integer.media_type_stream;
   public static final int localFileId = R.integer.media_type_local_file;
}
