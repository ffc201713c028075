package q8;

import android.text.TextUtils;

import app.media.util.TextHelper;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.net.URL;

/**
 * The watch's episode (a row of tbl_podcast_episodes, a podcast of tbl_podcasts, or a local audio file): an
 * ItemInfo, whose episode names are listed at its end, with the further names the watch screens call.
 */
public class Episode extends ItemInfo {
    private int downloadId;
    private boolean header;

    public URL getMediaUrl() { return getImageUrl(); }
    public URL getMediaUri() { return getImageUrl(); }
    public int getId() { return getEpisodeId(); }
    /** The path of a local audio file; empty for the episodes of the database. */
    public String getLocalFile() { return getSummary(); }
    public String getLocalFilePath() { return getSummary(); }
    public boolean getIsLocal() { return !TextUtils.isEmpty(getSummary()); }
    public int getDownloadStatus() { return getLimit(); }
    /** The position in seconds. */
    public int getPosition() { return getHeight(); }
    public void setPosition(int position) { setHeight(position); }
    public int getProgress() { return getHeight(); }
    public void setFinished(boolean finished) { setSelected(finished); }
    public String getPubDate() { return getImageName(); }
    public void setPubDate(String pubDate) { setImageName(pubDate); }
    public Feed getPodcast() { return getCallback(); }
    public void setChannel(Feed feed) { setCallback(feed); }
    public void setOrder(int order) { setRank(order); }
    public String getDisplayName() { return getTitle(); }
    /** The title without HTML markup. */
    public String getFormattedTitle() { return TextHelper.stripHtml(getTitle()); }

    /** The DownloadManager id of the episode's download (0: none). */
    public int getDownloadId() { return downloadId; }
    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }

    /** A list's section header rather than an episode. */
    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }
}
