package com.eldetor.wearcasts.Activities;

import android.content.Context;
import android.net.Uri;

import app.download.LocalFileUtils;

import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.Date;
import java.util.concurrent.Callable;

import podcast.tasks.LoadUploadTask;

/**
 * Sends an audio file to the watch: queues it (LocalFileUtils) and uploads the queue (LoadUploadTask), noting when
 * the upload began ("last_file_upload_date", read by UserAddActivity).
 */
public class FileUploadTask implements Callable<Boolean> {
    private final Context context;
    private final Uri uri;

    public FileUploadTask(Context context, Uri uri, String fileName) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Boolean call() throws Exception {
        PrefsHelper.putValue(context, "last_file_upload_date", DateUtils.formatDate(new Date(), "EEEE MMM d HH:mm:ss z yyyy"));
        return LocalFileUtils.addFile(context, uri) && new LoadUploadTask(context).call();
    }
}
