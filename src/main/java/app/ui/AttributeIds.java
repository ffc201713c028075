/*
 * Holds fixed integer id arrays and small index constants that name positions within them; every
 * array lists its values in ascending order, and some values recur across arrays.
 */
package app.ui;

// Attribute resource id sets and indexes into them
public abstract class AttributeIds {
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;

    /**
     * Aliases of firstIndex and secondIndex, so both name positions 0 and 1 and stay in step if
     * those change.
     */
    public static final int firstItemIndex = firstIndex;
    public static final int secondItemIndex = secondIndex;

    public static final int[] primaryAttrs = {
            16843173,
            16843551,
            16844359,
            2130968629,
            2130969250
    };

    public static final int[] secondaryAttrs = {
            2130969135,
            2130969136,
            2130969137,
            2130969138,
            2130969139,
            2130969140,
            2130969141
    };

    public static final int[] tertiaryAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969133,
            2130969142,
            2130969143,
            2130969144,
            2130969901
    };

    public static final int[] quaternaryAttrs = {
            16842755,
            16842960,
            16842961,
    };

    /**
     * Holds the first and third values of quaternaryAttrs, so only indexes 0 and 1 are valid here;
     * thirdIndex would fall outside it.
     */
    public static final int[] pairAttrs = {
            16842755,
            16842961,
    };

    public static final int[] extendedAttrs;

    static {
        // Assigned once in the static initializer rather than inline; the result is the same
        // twelve-entry array.
        extendedAttrs = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };
    }

    public static final int[] minimalAttrs = {
            16843173,
            16844052
    };
}
