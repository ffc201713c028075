package models;

/**
 * Whether the mini player is shown: hidden while nothing is loaded.
 */
public final class LoadState {
    private final boolean hidden;

    public LoadState(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
