/* Stand-in for androidx.wear.tiles.LayoutElementBuilders (see TileService): the layout tree of a tile, kept as built (int properties are 0 when not set). */
package androidx.wear.tiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LayoutElementBuilders {
    private LayoutElementBuilders() {}

    /** Column, Row, Text or Image. */
    public interface LayoutElement {}

    public static final class Layout {
        private final LayoutElement root;

        Layout(LayoutElement root) {
            this.root = root;
        }

        public LayoutElement getRoot() {
            return root;
        }

        public static final class Builder {
            private LayoutElement root;

            public Builder setRoot(LayoutElement root) {
                this.root = root;
                return this;
            }

            public Layout build() {
                return new Layout(root);
            }
        }
    }

    public static final class Column implements LayoutElement {
        private final List<LayoutElement> contents;
        private final DimensionBuilders.ContainerDimension width;
        private final DimensionBuilders.ContainerDimension height;
        private final int horizontalAlignment;
        private final ModifiersBuilders.Modifiers modifiers;

        Column(List<LayoutElement> contents, DimensionBuilders.ContainerDimension width, DimensionBuilders.ContainerDimension height,
               int horizontalAlignment, ModifiersBuilders.Modifiers modifiers) {
            this.contents = contents;
            this.width = width;
            this.height = height;
            this.horizontalAlignment = horizontalAlignment;
            this.modifiers = modifiers;
        }

        /** Top to bottom. */
        public List<LayoutElement> getContents() {
            return contents;
        }

        public DimensionBuilders.ContainerDimension getWidth() {
            return width;
        }

        public DimensionBuilders.ContainerDimension getHeight() {
            return height;
        }

        /**
         * Gives the raw int, 0 when not set; the library's Column returns a
         * HorizontalAlignmentProp instead and centers its children when no alignment was set.
         */
        public int getHorizontalAlignment() {
            return horizontalAlignment;
        }

        /** Null when not set. */
        public ModifiersBuilders.Modifiers getModifiers() {
            return modifiers;
        }

        public static final class Builder {
            private final List<LayoutElement> contents = new ArrayList<>();
            private DimensionBuilders.ContainerDimension width = DimensionBuilders.wrap();
            private DimensionBuilders.ContainerDimension height = DimensionBuilders.wrap();
            private int horizontalAlignment;
            private ModifiersBuilders.Modifiers modifiers;

            public Builder addContent(LayoutElement content) {
                contents.add(content);
                return this;
            }

            public Builder setWidth(DimensionBuilders.ContainerDimension width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(DimensionBuilders.ContainerDimension height) {
                this.height = height;
                return this;
            }

            public Builder setHorizontalAlignment(int horizontalAlignment) {
                this.horizontalAlignment = horizontalAlignment;
                return this;
            }

            public Builder setModifiers(ModifiersBuilders.Modifiers modifiers) {
                this.modifiers = modifiers;
                return this;
            }

            public Column build() {
                return new Column(Collections.unmodifiableList(new ArrayList<>(contents)), width, height, horizontalAlignment, modifiers);
            }
        }
    }

    public static final class Row implements LayoutElement {
        private final List<LayoutElement> contents;
        private final DimensionBuilders.ContainerDimension width;
        private final DimensionBuilders.ContainerDimension height;
        private final int verticalAlignment;
        private final ModifiersBuilders.Modifiers modifiers;

        Row(List<LayoutElement> contents, DimensionBuilders.ContainerDimension width, DimensionBuilders.ContainerDimension height,
            int verticalAlignment, ModifiersBuilders.Modifiers modifiers) {
            this.contents = contents;
            this.width = width;
            this.height = height;
            this.verticalAlignment = verticalAlignment;
            this.modifiers = modifiers;
        }

        /** Start to end. */
        public List<LayoutElement> getContents() {
            return contents;
        }

        public DimensionBuilders.ContainerDimension getWidth() {
            return width;
        }

        public DimensionBuilders.ContainerDimension getHeight() {
            return height;
        }

        /**
         * Gives the raw int, 0 when not set; the library's Row returns a VerticalAlignmentProp
         * instead and centers its children vertically when none was set.
         */
        public int getVerticalAlignment() {
            return verticalAlignment;
        }

        /** Null when not set. */
        public ModifiersBuilders.Modifiers getModifiers() {
            return modifiers;
        }

        public static final class Builder {
            private final List<LayoutElement> contents = new ArrayList<>();
            private DimensionBuilders.ContainerDimension width = DimensionBuilders.wrap();
            private DimensionBuilders.ContainerDimension height = DimensionBuilders.wrap();
            private int verticalAlignment;
            private ModifiersBuilders.Modifiers modifiers;

            public Builder addContent(LayoutElement content) {
                contents.add(content);
                return this;
            }

            public Builder setWidth(DimensionBuilders.ContainerDimension width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(DimensionBuilders.ContainerDimension height) {
                this.height = height;
                return this;
            }

            public Builder setVerticalAlignment(int verticalAlignment) {
                this.verticalAlignment = verticalAlignment;
                return this;
            }

            public Builder setModifiers(ModifiersBuilders.Modifiers modifiers) {
                this.modifiers = modifiers;
                return this;
            }

            public Row build() {
                return new Row(Collections.unmodifiableList(new ArrayList<>(contents)), width, height, verticalAlignment, modifiers);
            }
        }
    }

    public static final class Text implements LayoutElement {
        private final String text;
        private final FontStyle fontStyle;
        private final int maxLines;
        private final int overflow;
        private final ModifiersBuilders.Modifiers modifiers;

        Text(String text, FontStyle fontStyle, int maxLines, int overflow, ModifiersBuilders.Modifiers modifiers) {
            this.text = text;
            this.fontStyle = fontStyle;
            this.maxLines = maxLines;
            this.overflow = overflow;
            this.modifiers = modifiers;
        }

        /**
         * A plain String here, empty when not set; the library's Text.getText returns a
         * StringProp.
         */
        public String getText() {
            return text;
        }

        /** Null when not set. */
        public FontStyle getFontStyle() {
            return fontStyle;
        }

        /**
         * 0 when not set in this stub; the library treats a Text with no max lines as a single
         * line and returns an Int32Prop.
         */
        public int getMaxLines() {
            return maxLines;
        }

        /**
         * 0 when not set here; the library's Text truncates when no overflow was set and returns a
         * TextOverflowProp.
         */
        public int getOverflow() {
            return overflow;
        }

        /** Null when not set. */
        public ModifiersBuilders.Modifiers getModifiers() {
            return modifiers;
        }

        public static final class Builder {
            private String text = "";
            private FontStyle fontStyle;
            private int maxLines;
            private int overflow;
            private ModifiersBuilders.Modifiers modifiers;

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public Builder setFontStyle(FontStyle fontStyle) {
                this.fontStyle = fontStyle;
                return this;
            }

            public Builder setMaxLines(int maxLines) {
                this.maxLines = maxLines;
                return this;
            }

            public Builder setOverflow(int overflow) {
                this.overflow = overflow;
                return this;
            }

            public Builder setModifiers(ModifiersBuilders.Modifiers modifiers) {
                this.modifiers = modifiers;
                return this;
            }

            public Text build() {
                return new Text(text, fontStyle, maxLines, overflow, modifiers);
            }
        }
    }

    public static final class FontStyle {
        private final DimensionBuilders.SpProp size;
        private final int weight;
        private final ColorBuilders.ColorProp color;

        FontStyle(DimensionBuilders.SpProp size, int weight, ColorBuilders.ColorProp color) {
            this.size = size;
            this.weight = weight;
            this.color = color;
        }

        /** Null when not set. */
        public DimensionBuilders.SpProp getSize() {
            return size;
        }

        /** For example 700 (bold). */
        public int getWeight() {
            // 0 when not set in this stub, whereas the library's FontStyle uses normal weight in
            // that case and returns a FontWeightProp.
            return weight;
        }

        /** Null when not set. */
        public ColorBuilders.ColorProp getColor() {
            return color;
        }

        public static final class Builder {
            private DimensionBuilders.SpProp size;
            private int weight;
            private ColorBuilders.ColorProp color;

            public Builder setSize(DimensionBuilders.SpProp size) {
                this.size = size;
                return this;
            }

            public Builder setWeight(int weight) {
                this.weight = weight;
                return this;
            }

            public Builder setColor(ColorBuilders.ColorProp color) {
                this.color = color;
                return this;
            }

            public FontStyle build() {
                return new FontStyle(size, weight, color);
            }
        }
    }

    public static final class Image implements LayoutElement {
        private final String resourceId;
        private final DimensionBuilders.ImageDimension width;
        private final DimensionBuilders.ImageDimension height;
        private final ColorFilter colorFilter;
        private final ModifiersBuilders.Modifiers modifiers;

        Image(String resourceId, DimensionBuilders.ImageDimension width, DimensionBuilders.ImageDimension height,
              ColorFilter colorFilter, ModifiersBuilders.Modifiers modifiers) {
            this.resourceId = resourceId;
            this.width = width;
            this.height = height;
            this.colorFilter = colorFilter;
            this.modifiers = modifiers;
        }

        /** An id from Resources.getIdToImageMapping(). */
        public String getResourceId() {
            return resourceId;
        }

        public DimensionBuilders.ImageDimension getWidth() {
            return width;
        }

        public DimensionBuilders.ImageDimension getHeight() {
            return height;
        }

        /** Null when not set. */
        public ColorFilter getColorFilter() {
            return colorFilter;
        }

        /** Null when not set. */
        public ModifiersBuilders.Modifiers getModifiers() {
            return modifiers;
        }

        public static final class Builder {
            private String resourceId = "";
            private DimensionBuilders.ImageDimension width;
            private DimensionBuilders.ImageDimension height;
            private ColorFilter colorFilter;
            private ModifiersBuilders.Modifiers modifiers;

            public Builder setResourceId(String resourceId) {
                this.resourceId = resourceId;
                return this;
            }

            public Builder setWidth(DimensionBuilders.ImageDimension width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(DimensionBuilders.ImageDimension height) {
                this.height = height;
                return this;
            }

            public Builder setColorFilter(ColorFilter colorFilter) {
                this.colorFilter = colorFilter;
                return this;
            }

            public Builder setModifiers(ModifiersBuilders.Modifiers modifiers) {
                this.modifiers = modifiers;
                return this;
            }

            public Image build() {
                return new Image(resourceId, width, height, colorFilter, modifiers);
            }
        }
    }

    public static final class ColorFilter {
        private final ColorBuilders.ColorProp tint;

        ColorFilter(ColorBuilders.ColorProp tint) {
            this.tint = tint;
        }

        public ColorBuilders.ColorProp getTint() {
            return tint;
        }

        public static final class Builder {
            private ColorBuilders.ColorProp tint;

            public Builder setTint(ColorBuilders.ColorProp tint) {
                this.tint = tint;
                return this;
            }

            public ColorFilter build() {
                return new ColorFilter(tint);
            }
        }
    }
}
