/*
 * Membership checks over arrays that accept null: a null array gives false. Ints compare with ==
 * and objects with Objects.equals, so a null value matches a null element.
 */
package util;

import java.util.Objects;

public abstract class ArrayUtils {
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
            if (Objects.equals(array[i], value)) {
                return i >= 0;
            }
        }
        return false;
    }
}
