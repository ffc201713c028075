/* Stand-in for androidx.wear.tiles.TileBuilders (see TileService): the tile a service returns. */
package androidx.wear.tiles;

public final class TileBuilders {
    private TileBuilders() {}

    /**
     * Unlike the library's Tile, this stub has no freshness interval setting.
     */
    public static final class Tile {
        private final String resourcesVersion;
        private final TimelineBuilders.Timeline timeline;

        Tile(String resourcesVersion, TimelineBuilders.Timeline timeline) {
            this.resourcesVersion = resourcesVersion;
            this.timeline = timeline;
        }

        public String getResourcesVersion() {
            return resourcesVersion;
        }

        public TimelineBuilders.Timeline getTimeline() {
            return timeline;
        }

        public static final class Builder {
            private String resourcesVersion = "";
            private TimelineBuilders.Timeline timeline;

            public Builder setResourcesVersion(String resourcesVersion) {
                this.resourcesVersion = resourcesVersion;
                return this;
            }

            public Builder setTimeline(TimelineBuilders.Timeline timeline) {
                this.timeline = timeline;
                return this;
            }

            public Tile build() {
                return new Tile(resourcesVersion, timeline);
            }
        }
    }
}
