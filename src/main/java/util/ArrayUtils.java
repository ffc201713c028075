package util;

import T1.n_2;

public abstract class ArrayUtils {
    /**
     * A null array gives false instead of throwing.
     */
    public static boolean containsInt(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsObject(Object[] array, Object value) {
        int size = array != null ? array.length : 0;
        for (int i = 0; i < size; i++) {
            if (n_2.a(array[i], value)) {
                // i is never negative here, so a match always returns true.
                return i >= 0;
            }
        }
        return false;
    }
}
