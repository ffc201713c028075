/*
 * Parses an OPML document from the given stream into items when called; the stream is passed on as
 * received and is not closed here.
 */
package podcast.tasks;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.OpmlParser;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

public final class StreamParseTask implements Callable<List<ItemInfo>> {
    private final InputStream stream;

    public StreamParseTask(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public List<ItemInfo> call() {
        return OpmlParser.parseOpml(stream);
    }
}
