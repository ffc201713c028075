/* Stand-in for androidx.wear.tiles.StateBuilders (see TileService): the state a tile request carries. */
package androidx.wear.tiles;

public final class StateBuilders {
    private StateBuilders() {}

    public static final class State {
        private final String lastClickableId;

        State(String lastClickableId) {
            this.lastClickableId = lastClickableId;
        }

        /** Id of the Clickable last tapped, "" when none. */
        public String getLastClickableId() {
            return lastClickableId;
        }

        public static final class Builder {
            private String lastClickableId = "";

            /** Set by the host (the real renderer fills it in itself). */
            public Builder setLastClickableId(String id) {
                this.lastClickableId = id == null ? "" : id;
                return this;
            }

            public State build() {
                return new State(lastClickableId);
            }
        }
    }
}
