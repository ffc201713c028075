/* Stand-in for androidx.wear.tiles.RequestBuilders (see TileService): the requests a host passes to a tile service. */
package androidx.wear.tiles;

public final class RequestBuilders {
    private RequestBuilders() {}

    /**
     * This stub's TileRequest carries only the state, unlike the Wear Tiles TileRequest, which
     * also reports a tile id and the device configuration.
     */
    public static final class TileRequest {
        private final StateBuilders.State state;

        TileRequest(StateBuilders.State state) {
            this.state = state;
        }

        /** The state after the last click, or null when the request carries none. */
        public StateBuilders.State getState() {
            return state;
        }

        public static final class Builder {
            private StateBuilders.State state;

            public Builder setState(StateBuilders.State state) {
                this.state = state;
                return this;
            }

            public TileRequest build() {
                return new TileRequest(state);
            }
        }
    }

    public static final class ResourcesRequest {
        private final String version;

        ResourcesRequest(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

        public static final class Builder {
            private String version = "";

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            public ResourcesRequest build() {
                return new ResourcesRequest(version);
            }
        }
    }
}
