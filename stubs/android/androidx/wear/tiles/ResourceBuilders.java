/* Stand-in for androidx.wear.tiles.ResourceBuilders (see TileService): the images a tile's layouts name by id. */
package androidx.wear.tiles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceBuilders {
    private ResourceBuilders() {}

    public static final class Resources {
        private final String version;
        private final Map<String, ImageResource> idToImageMapping;

        Resources(String version, Map<String, ImageResource> idToImageMapping) {
            this.version = version;
            this.idToImageMapping = idToImageMapping;
        }

        public String getVersion() {
            return version;
        }

        /** Image id to image, in the order added. */
        public Map<String, ImageResource> getIdToImageMapping() {
            return idToImageMapping;
        }

        public static final class Builder {
            private String version = "";
            private final Map<String, ImageResource> idToImageMapping = new LinkedHashMap<>();

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            public Builder addIdToImageMapping(String id, ImageResource image) {
                idToImageMapping.put(id, image);
                return this;
            }

            public Resources build() {
                return new Resources(version, Collections.unmodifiableMap(new LinkedHashMap<>(idToImageMapping)));
            }
        }
    }

    /**
     * Unlike the library's ImageResource, this stub can only point at a drawable by resource id;
     * it has no inline image form.
     */
    public static final class ImageResource {
        private final AndroidImageResourceByResId androidResourceByResId;

        ImageResource(AndroidImageResourceByResId androidResourceByResId) {
            this.androidResourceByResId = androidResourceByResId;
        }

        public AndroidImageResourceByResId getAndroidResourceByResId() {
            return androidResourceByResId;
        }

        public static final class Builder {
            private AndroidImageResourceByResId androidResourceByResId;

            public Builder setAndroidResourceByResId(AndroidImageResourceByResId androidResourceByResId) {
                this.androidResourceByResId = androidResourceByResId;
                return this;
            }

            public ImageResource build() {
                return new ImageResource(androidResourceByResId);
            }
        }
    }

    public static final class AndroidImageResourceByResId {
        private final int resourceId;

        AndroidImageResourceByResId(int resourceId) {
            this.resourceId = resourceId;
        }

        /** A drawable id (R.drawable.*). */
        public int getResourceId() {
            return resourceId;
        }

        public static final class Builder {
            private int resourceId;

            public Builder setResourceId(int resourceId) {
                this.resourceId = resourceId;
                return this;
            }

            public AndroidImageResourceByResId build() {
                return new AndroidImageResourceByResId(resourceId);
            }
        }
    }
}
