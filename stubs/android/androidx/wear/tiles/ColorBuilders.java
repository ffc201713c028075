/* Stand-in for androidx.wear.tiles.ColorBuilders (see TileService): a color of a layout element. */
package androidx.wear.tiles;

public final class ColorBuilders {
    /**
     * This stub has no ColorBuilders.argb(int) shortcut as the library does, so a ColorProp comes
     * only from its Builder.
     */
    private ColorBuilders() {}

    public static final class ColorProp {
        private final int argb;

        ColorProp(int argb) {
            this.argb = argb;
        }

        public int getArgb() {
            return argb;
        }

        public static final class Builder {
            private int argb;

            public Builder setArgb(int argb) {
                this.argb = argb;
                return this;
            }

            public ColorProp build() {
                return new ColorProp(argb);
            }
        }
    }
}
