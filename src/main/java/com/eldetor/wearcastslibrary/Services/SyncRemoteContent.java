package com.eldetor.wearcastslibrary.Services;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.task.ContentSyncTask;
import app.media.util.AppFiles;

import java.io.File;

public final class SyncRemoteContent extends Worker {

    private final Context context;

    public SyncRemoteContent(final Context context, final WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {

        // The sync runs on the worker's own thread, so the work ends only once it has finished.
        try {
            onContentSynced(new ContentSyncTask(context).call());
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final File directory = new File(AppFiles.getArtDirPath(context));
        if (directory.exists()) {
            final File[] files = directory.listFiles();
            for (final File file : files)
                file.delete();
        }
        return ListenableWorker.Result.success();
    }

    // Nothing to do once the sync has finished.
    private static void onContentSynced(final Void result) {

    }

}
