/* Stand-in for androidx.wear.tiles.TimelineBuilders (see TileService): the layouts a tile shows over time. */
package androidx.wear.tiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TimelineBuilders {
    private TimelineBuilders() {}

    public static final class Timeline {
        private final List<TimelineEntry> timelineEntries;

        Timeline(List<TimelineEntry> timelineEntries) {
            this.timelineEntries = timelineEntries;
        }

        public List<TimelineEntry> getTimelineEntries() {
            return timelineEntries;
        }

        public static final class Builder {
            private final List<TimelineEntry> timelineEntries = new ArrayList<>();

            public Builder addTimelineEntry(TimelineEntry entry) {
                timelineEntries.add(entry);
                return this;
            }

            public Timeline build() {
                return new Timeline(Collections.unmodifiableList(new ArrayList<>(timelineEntries)));
            }
        }
    }

    /**
     * Unlike the library's TimelineEntry, this stub carries no validity interval, only the layout.
     */
    public static final class TimelineEntry {
        private final LayoutElementBuilders.Layout layout;

        TimelineEntry(LayoutElementBuilders.Layout layout) {
            this.layout = layout;
        }

        public LayoutElementBuilders.Layout getLayout() {
            return layout;
        }

        public static final class Builder {
            private LayoutElementBuilders.Layout layout;

            public Builder setLayout(LayoutElementBuilders.Layout layout) {
                this.layout = layout;
                return this;
            }

            public TimelineEntry build() {
                return new TimelineEntry(layout);
            }
        }
    }
}
