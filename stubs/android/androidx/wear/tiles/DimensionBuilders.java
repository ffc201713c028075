/* Stand-in for androidx.wear.tiles.DimensionBuilders (see TileService): sizes of layout elements. */
package androidx.wear.tiles;

public final class DimensionBuilders {
    private DimensionBuilders() {}

    /** A width or height of a Column or Row. */
    public interface ContainerDimension {}

    /** A width or height of an Image. */
    public interface ImageDimension {}

    public static DpProp dp(float valueDp) {
        return new DpProp(valueDp);
    }

    public static SpProp sp(float valueSp) {
        return new SpProp(valueSp);
    }

    public static ExpandedDimensionProp expand() {
        return new ExpandedDimensionProp();
    }

    public static WrappedDimensionProp wrap() {
        return new WrappedDimensionProp();
    }

    public static final class DpProp implements ContainerDimension, ImageDimension {
        private final float value;

        DpProp(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    public static final class SpProp {
        private final float value;

        SpProp(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    /** Fills the space the parent offers. */
    public static final class ExpandedDimensionProp implements ContainerDimension, ImageDimension {
        ExpandedDimensionProp() {}
    }

    /** As small as the contents. */
    public static final class WrappedDimensionProp implements ContainerDimension {
        WrappedDimensionProp() {}
    }
}
