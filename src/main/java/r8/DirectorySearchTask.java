package r8;

import android.content.Context;

import app.task.SearchPodcastsTask2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Searches the podcast directory with the chosen engine (SearchPodcastsTask2). The list starts with a header
 * (an Episode marked as header, titled with the query) and the podcasts follow, so fewer than two entries means
 * nothing was found, also when the search failed.
 */
public class DirectorySearchTask implements Callable<List> {
    private final Context context;
    private final String query;

    public DirectorySearchTask(Context context, String query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    @Override
    public List call() {
        List results = new ArrayList();
        Episode header = new Episode();
        header.setHeader(true);
        header.setTitle(query);
        results.add(header);
        try {
            results.addAll(new SearchPodcastsTask2(context, query).call());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
}
