/*
 * Holds a Wear app's watch-face flag and its list of categories in final fields, with value-based
 * equals, hashCode and toString, and writes both fields into a Parcel.
 */
package app.wear.details;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/** Parcelable details of a Wear app: whether it is a watch face and its categories. */
public final class AppWearDetails extends U1.a_2 {
    public static final Parcelable.Creator<AppWearDetails> CREATOR =
            new AppWearDetailsCreator();

    public final boolean isWatchface;
    /**
     * A raw List with no element type, compared with the list's own equals.
     */
    public final List watchfaceCategories;

    public AppWearDetails(boolean isWatchface, List watchfaceCategories) {
        this.isWatchface = isWatchface;
        this.watchfaceCategories = watchfaceCategories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a null or any other type is never equal.
        if (!(o != null && AppWearDetails.class == o.getClass())) {
            return false;
        }
        AppWearDetails parcelable = (AppWearDetails) o;
        // Two null lists count as equal through the reference check.
        return isWatchface == parcelable.isWatchface
                && (watchfaceCategories == parcelable.watchfaceCategories
                || (watchfaceCategories != null
                && watchfaceCategories.equals(parcelable.watchfaceCategories)));
    }

    @Override
    public int hashCode() {
        // The boolean is boxed, and Arrays.hashCode accepts a null list, which keeps hashing
        // consistent with equals.
        Object[] objects = {isWatchface, watchfaceCategories};
        return Arrays.hashCode(objects);
    }

    @Override
    public String toString() {
        return "AppWearDetailsParcelable{"
                + "isWatchface="
                + isWatchface
                + ", watchfaceCategories="
                + watchfaceCategories
                + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = U1.c_2.a(out);
        U1.c_2.c(out, 1, isWatchface);
        U1.c_2.o(out, 2, watchfaceCategories, false);
        // Passes back the value returned by the first call in this method, so the two calls must
        // stay paired around the field writes.
        U1.c_2.b(out, size);
    }
}
