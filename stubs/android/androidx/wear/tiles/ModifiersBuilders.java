/* Stand-in for androidx.wear.tiles.ModifiersBuilders (see TileService): click, padding and accessibility of a layout element. */
package androidx.wear.tiles;

public final class ModifiersBuilders {
    private ModifiersBuilders() {}

    /**
     * Unlike the library's Modifiers, this stub holds only click, padding and semantics; it has no
     * border, background or metadata.
     */
    public static final class Modifiers {
        private final Clickable clickable;
        private final Padding padding;
        private final Semantics semantics;

        Modifiers(Clickable clickable, Padding padding, Semantics semantics) {
            this.clickable = clickable;
            this.padding = padding;
            this.semantics = semantics;
        }

        /** Null when not set. */
        public Clickable getClickable() {
            return clickable;
        }

        /** Null when not set. */
        public Padding getPadding() {
            return padding;
        }

        /** Null when not set. */
        public Semantics getSemantics() {
            return semantics;
        }

        public static final class Builder {
            private Clickable clickable;
            private Padding padding;
            private Semantics semantics;

            public Builder setClickable(Clickable clickable) {
                this.clickable = clickable;
                return this;
            }

            public Builder setPadding(Padding padding) {
                this.padding = padding;
                return this;
            }

            public Builder setSemantics(Semantics semantics) {
                this.semantics = semantics;
                return this;
            }

            public Modifiers build() {
                return new Modifiers(clickable, padding, semantics);
            }
        }
    }

    public static final class Clickable {
        private final String id;
        private final ActionBuilders.Action onClick;

        Clickable(String id, ActionBuilders.Action onClick) {
            this.id = id;
            this.onClick = onClick;
        }

        /** "" when not set; the renderer hands it back as State.getLastClickableId(). */
        public String getId() {
            return id;
        }

        public ActionBuilders.Action getOnClick() {
            return onClick;
        }

        public static final class Builder {
            private String id = "";
            private ActionBuilders.Action onClick;

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setOnClick(ActionBuilders.Action onClick) {
                this.onClick = onClick;
                return this;
            }

            public Clickable build() {
                return new Clickable(id, onClick);
            }
        }
    }

    /**
     * The library's Padding also has an RTL-aware flag; this stub has none, so start and end are
     * stored exactly as given.
     */
    public static final class Padding {
        private final DimensionBuilders.DpProp start;
        private final DimensionBuilders.DpProp end;
        private final DimensionBuilders.DpProp top;
        private final DimensionBuilders.DpProp bottom;

        Padding(DimensionBuilders.DpProp start, DimensionBuilders.DpProp end, DimensionBuilders.DpProp top, DimensionBuilders.DpProp bottom) {
            this.start = start;
            this.end = end;
            this.top = top;
            this.bottom = bottom;
        }

        /** Each side is null when not set. */
        public DimensionBuilders.DpProp getStart() {
            return start;
        }

        public DimensionBuilders.DpProp getEnd() {
            return end;
        }

        public DimensionBuilders.DpProp getTop() {
            return top;
        }

        public DimensionBuilders.DpProp getBottom() {
            return bottom;
        }

        public static final class Builder {
            private DimensionBuilders.DpProp start;
            private DimensionBuilders.DpProp end;
            private DimensionBuilders.DpProp top;
            private DimensionBuilders.DpProp bottom;

            public Builder setStart(DimensionBuilders.DpProp start) {
                this.start = start;
                return this;
            }

            public Builder setEnd(DimensionBuilders.DpProp end) {
                this.end = end;
                return this;
            }

            public Builder setTop(DimensionBuilders.DpProp top) {
                this.top = top;
                return this;
            }

            public Builder setBottom(DimensionBuilders.DpProp bottom) {
                this.bottom = bottom;
                return this;
            }

            /** Sets all four sides to the same value. */
            public Builder setAll(DimensionBuilders.DpProp value) {
                this.start = value;
                this.end = value;
                this.top = value;
                this.bottom = value;
                return this;
            }

            public Padding build() {
                return new Padding(start, end, top, bottom);
            }
        }
    }

    public static final class Semantics {
        private final String contentDescription;

        Semantics(String contentDescription) {
            this.contentDescription = contentDescription;
        }

        public String getContentDescription() {
            return contentDescription;
        }

        public static final class Builder {
            private String contentDescription = "";

            public Builder setContentDescription(String contentDescription) {
                this.contentDescription = contentDescription;
                return this;
            }

            public Semantics build() {
                return new Semantics(contentDescription);
            }
        }
    }
}
