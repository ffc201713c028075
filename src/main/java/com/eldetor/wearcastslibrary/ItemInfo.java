/*
 * Holds the fields of one list entry as plain getters and setters, so it can be passed around and
 * serialized. The fields cover text, two URLs, numeric sizes and counters, flags and an attached
 * Feed. The lower block gives the episode-oriented names that other code uses, each reading or
 * writing one field above, so several names share storage: for example, the episode id lives in
 * width and the podcast id in pages. Setting a value through one name changes what every other
 * name on the same field returns.
 */
package com.eldetor.wearcastslibrary;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.net.URL;

import app.media.util.WearCastsUtils;

public class ItemInfo implements Serializable {

    private String author, description, tagline, category, summary, imageName, title, notes;
    private URL imageUrl, pageUrl;
    /**
     * Ints default to 0. offset has no getter of its own and is read through getPositionSeconds.
     */
    private int duration, pages, bonus, width, offset, limit, level, height, count, rank, price;
    /**
     * Only zoom starts at 1.0; speed starts at 0. setPlaybackSpeed writes zoom, not speed.
     */
    private float speed, zoom = 1.0f;
    /**
     * The flags are primitives, so the Boolean getters never return null. The Boolean setters
     * unbox their argument and throw NullPointerException if passed null.
     */
    private boolean premium, selected, purchased, owned, locked, bundled;
    private boolean active, featured;
    private Feed callback;
    /**
     * Only subscribed starts true. checked starts false, so isLastPage is false on a new item.
     */
    private boolean checked, subscribed = true;
    /**
     * The field is transient, so the bitmap is not serialized. A deserialized item has a null
     * thumbnail until setThumbnail is called again.
     */
    private transient Bitmap thumbnail;

    /*
    CONSTRUCTORS
     */

    public ItemInfo() {}

    /*
    GETTERS
     */

    public int getPages() {
        return this.pages;
    }
    public int getHeight() {
        return this.height;
    }
    public String getImageName() {
        return this.imageName;
    }
    public int getCount() {
        return this.count;
    }
    public Boolean getPremium() {
        return this.premium;
    }
    public String getTitle() {
        return this.title;
    }

        public void setCallback(Feed iCallback) {
        this.callback = iCallback;
    }
    public void setLocked(Boolean iLocked) {
        this.locked = iLocked;
    }
    public void setAuthor(String iAuthor) {
        this.author = iAuthor;
    }
    public void setThumbnail(Bitmap bm) {
        this.thumbnail = bm;
    }
    public void setDescription(String iDescription) {
        this.description = iDescription;
    }
    public void setLimit(int iLimit) {
        this.limit = iLimit;
    }
    public void setDuration(int iDuration) {
        this.duration = iDuration;
    }
    public void setWidth(int iWidth) {
        this.width = iWidth;
    }
    /**
     * WearCastsUtils.parseUrl turns the string into a URL, and getPageUrl returns that parsed URL
     * rather than the text.
     */
    public void setPageUrl(String value) {
        this.pageUrl = WearCastsUtils.parseUrl(value);
    }
    public void setSummary(String iSummary) {
        this.summary = iSummary;
    }
    public void setSelected(Boolean iSelected) {
        this.selected = iSelected;
    }
    public void setChecked(boolean value) { this.checked = value;}
    public void setFeatured(boolean value) {
        this.featured = value;
    }
    public void setPurchased(Boolean value) {
        this.purchased = value;
    }
    public void setActive(boolean value) {
        this.active = value;
    }
    public void setOwned(Boolean value) {
        this.owned = value;
    }
    public void setBundled(Boolean value) {
        this.bundled = value;
    }
    public void setTagline(String value) {
        this.tagline = value;
    }
    public void setCategory(String value) {
        this.category = value;
    }
    /**
     * setMediaUrl also lands here, so the media address and the image address are one field.
     */
    public void setImageUrl(String value) {
        this.imageUrl = WearCastsUtils.parseUrl(value);
    }
    public Feed getCallback() {
        return this.callback;
    }
    public void setRank(int value) {
        this.rank = value;
    }
    public Boolean getLocked() {
        return this.locked;
    }
    public void setSpeed(float value) {
        this.speed = value;
    }
    public String getAuthor() {
        return this.author;
    }
    public void setBonus(int value) {
        this.bonus = value;
    }
    public Bitmap getThumbnail() {
        return this.thumbnail;
    }
    public void setNotes(String iNotes) {
        this.notes = iNotes;
    }
    public String getDescription() {
        return this.description;
    }
    /**
     * setPlaybackSpeed also writes this field. A new item reports the default 1.0 through getZoom.
     */
    public void setZoom(float iZoom) {
        this.zoom= iZoom;
    }
    public int getLimit() {
        return this.limit;
    }
    public void setPrice(int value) {
        this.price = value;
    }
    public int getDuration() { return this.duration; }
    public void setLevel(int value) {
        this.level = value;
    }
    public int getWidth() {
        return this.width;
    }
    public void setPages(int iPages) {
        this.pages = iPages;
    }
    public URL getPageUrl() {
        return this.pageUrl;
    }
    public void setHeight(int iHeight) {
        this.height = iHeight;
    }
    public String getSummary() {
        return this.summary;
    }
    public void setImageName(String iImageName) {
        this.imageName = iImageName;
    }
    public Boolean getSelected() {
        return this.selected;
    }
    /**
     * Both getNewCount and setEpisodeCount go through this field, so the episode count and the new
     * count are one value.
     */
    public void setCount(int i) {
        this.count = i;
    }
    public boolean getChecked() {
        return this.checked;
    }
    public void setPremium(Boolean iPremium) {
        this.premium = iPremium;
    }
    public boolean getFeatured() {
        return this.featured;
    }
    public void setTitle(String iTitle) {
        this.title = iTitle;
    }
    public Boolean getPurchased() {
        return this.purchased;
    }
    public void setOffset(int value) {
        this.offset = value;
    }
    public boolean getActive() {
        return this.active;
    }
    public Boolean getOwned() { return this.owned; }
    public Boolean getBundled() { return this.bundled; }
    public String getTagline() {
        return this.tagline;
    }
    public String getCategory() {
        return this.category;
    }
    public URL getImageUrl() {
        return this.imageUrl;
    }
    public int getRank() {
        return this.rank;
    }
    public float getSpeed() {
        return this.speed;
    }
    public int getBonus() {
        return this.bonus;
    }
    public String getNotes() {
        return this.notes;
    }
    public float getZoom() { return this.zoom; }
    public int getPrice() {
        return this.price;
    }


    /*
    EPISODE NAMES: the names other files call, handed on to the fields above
     */

    public int getEpisodeId() { return getWidth(); }
    /**
     * Each alias below forwards to a single field. For example, setPodcastId(42) followed by
     * getPages() returns 42.
     */
    public int getPodcastId() { return getPages(); }
    /**
     * getChannel and getFeed return the same Feed object, whether it was set by setFeed or
     * setCallback.
     */
    public Feed getChannel() { return getCallback(); }
    public Feed getFeed() { return getCallback(); }
    /**
     * isSelected and isFinished both read selected, so marking an item finished also marks it
     * selected.
     */
    public boolean isSelected() { return getSelected(); }
    public int getNewCount() { return getCount(); }
    public void setEpisodeId(int id) { setWidth(id); }
    public void setPodcastId(int id) { setPages(id); }
    public void setMediaUrl(String url) { setImageUrl(url); }
    /**
     * The download status is kept in limit and read back by getLimit.
     */
    public void setDownloadStatus(int status) { setLimit(status); }
    public void setPlaybackSpeed(float speed) { setZoom(speed); }
    public void setFeed(Feed feed) { setCallback(feed); }
    public void setEpisodeCount(int count) { setCount(count); }
    /**
     * Reads bundled, so an item given setBundled(true) reports itself as excluded.
     */
    public boolean isExcluded() { return getBundled(); }
    /** The start position in seconds (setOffset). */
    public int getPositionSeconds() { return this.offset; }
    /** The watch's episode pages carry no end marker: a further page is asked for until a reply adds none. */
    public boolean isLastPage() { return getChecked(); }
    /**
     * Writes the same checked flag that isLastPage reads, so the two names report one value.
     */
    public void setLoadingMore(boolean value) { setChecked(value); }
    /**
     * isNew and isHighlighted both read purchased, so they always agree.
     */
    public boolean isNew() { return getPurchased(); }
    public boolean isHighlighted() { return getPurchased(); }
    public boolean isFinished() { return getSelected(); }
    /**
     * Reads active, which is set through setActive.
     */
    public boolean isInProgress() { return getActive(); }
    /**
     * subscribed starts true and has no getter in this class.
     */
    public void setSubscribed(boolean value) { this.subscribed = value; }
    /**
     * The date is the text stored with setImageName.
     */
    public String getDate() { return getImageName(); };
}
