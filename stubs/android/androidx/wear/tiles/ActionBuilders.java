/* Stand-in for androidx.wear.tiles.ActionBuilders (see TileService): what a tap on a Clickable does. */
package androidx.wear.tiles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ActionBuilders {
    private ActionBuilders() {}

    public interface Action {}

    /** One intent extra of an AndroidActivity. */
    public interface AndroidExtra {}

    public static AndroidBooleanExtra booleanExtra(boolean value) {
        return new AndroidBooleanExtra(value);
    }

    public static AndroidIntExtra intExtra(int value) {
        return new AndroidIntExtra(value);
    }

    public static AndroidStringExtra stringExtra(String value) {
        return new AndroidStringExtra(value);
    }

    public static final class AndroidBooleanExtra implements AndroidExtra {
        private final boolean value;

        AndroidBooleanExtra(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    public static final class AndroidIntExtra implements AndroidExtra {
        private final int value;

        AndroidIntExtra(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final class AndroidStringExtra implements AndroidExtra {
        private final String value;

        AndroidStringExtra(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final class AndroidActivity {
        private final String packageName;
        private final String className;
        private final Map<String, AndroidExtra> keyToExtraMapping;

        AndroidActivity(String packageName, String className, Map<String, AndroidExtra> keyToExtraMapping) {
            this.packageName = packageName;
            this.className = className;
            this.keyToExtraMapping = keyToExtraMapping;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }

        /** Key to extra, in the order added. */
        public Map<String, AndroidExtra> getKeyToExtraMapping() {
            return keyToExtraMapping;
        }

        /** Stand-in only: key to the plain value (Boolean, Integer or String), in the order added. */
        public Map<String, Object> getExtras() {
            Map<String, Object> extras = new LinkedHashMap<>();
            for (Map.Entry<String, AndroidExtra> e : keyToExtraMapping.entrySet()) {
                AndroidExtra extra = e.getValue();
                Object value = extra instanceof AndroidBooleanExtra ? (Object) ((AndroidBooleanExtra) extra).getValue()
                        : extra instanceof AndroidIntExtra ? (Object) ((AndroidIntExtra) extra).getValue()
                        : extra instanceof AndroidStringExtra ? ((AndroidStringExtra) extra).getValue() : null;
                extras.put(e.getKey(), value);
            }
            return Collections.unmodifiableMap(extras);
        }

        public static final class Builder {
            private String packageName = "";
            private String className = "";
            private final Map<String, AndroidExtra> keyToExtraMapping = new LinkedHashMap<>();

            public Builder setPackageName(String packageName) {
                this.packageName = packageName;
                return this;
            }

            public Builder setClassName(String className) {
                this.className = className;
                return this;
            }

            public Builder addKeyToExtraMapping(String key, AndroidExtra extra) {
                keyToExtraMapping.put(key, extra);
                return this;
            }

            public AndroidActivity build() {
                return new AndroidActivity(packageName, className, Collections.unmodifiableMap(new LinkedHashMap<>(keyToExtraMapping)));
            }
        }
    }

    /** Launches an activity; the renderer adds TileService.EXTRA_CLICKABLE_ID to its intent. */
    public static final class LaunchAction implements Action {
        private final AndroidActivity androidActivity;

        LaunchAction(AndroidActivity androidActivity) {
            this.androidActivity = androidActivity;
        }

        public AndroidActivity getAndroidActivity() {
            return androidActivity;
        }

        public static final class Builder {
            private AndroidActivity androidActivity;

            public Builder setAndroidActivity(AndroidActivity androidActivity) {
                this.androidActivity = androidActivity;
                return this;
            }

            public LaunchAction build() {
                return new LaunchAction(androidActivity);
            }
        }
    }

    /** Asks the service for a new tile, with the clicked id in the request's State. */
    public static final class LoadAction implements Action {
        LoadAction() {}

        public static final class Builder {
            /**
             * This stub's LoadAction carries no request state and its Builder has no setter for
             * one, unlike the library's, whose LoadAction.Builder can set a State that is sent
             * with the tile request.
             */
            public LoadAction build() {
                return new LoadAction();
            }
        }
    }
}
