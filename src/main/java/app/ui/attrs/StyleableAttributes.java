/*
 * Holds a fixed table of integers and has no methods: a long run of int constants with small
 * non-negative values from 0 to 73, then int arrays of large identifier values, many of which
 * share elements. The small constants fit as zero-based positions into those arrays. Such a
 * position means something only together with the array it was chosen for, and only while it stays
 * below that array's length. All fields are static and set once during class initialization, so
 * every reader shares the same array objects, while the int constants are compile-time constants
 * whose values are copied into each class that reads them.
 */
package app.ui.attrs;

/**
 * Declared abstract with no abstract methods, so it cannot be instantiated. Every member is static
 * and is reached through the class name, and a subclass would gain nothing beyond access to these
 * same static fields.
 */
public abstract class StyleableAttributes 
{

    /**
     * Like every int field here, this one is initialized by a constant expression, so javac copies
     * the value 6 into each class that reads attrA0, and changing the number has no effect on such
     * a class until it is recompiled. As a zero-based position, 6 is in range only for an array of
     * at least 7 entries.
     */
    public static final int attrA0 = 6;

    /**
     * 29 is one past the last position of the 29-entry attrsBlock0, whose positions run 0 to 28.
     * This value is in range only for arrays of 30 or more entries, and indexing a shorter array
     * with it throws ArrayIndexOutOfBoundsException.
     */
    public static final int attrA1 = 29;

    public static final int attrA2 = 10;

    public static final int attrA3 = 3;

    public static final int attrA4 = 8;

    /**
     * attrA0, attrA5 and attrA6 all hold 6, but equal values create no link in code: each field is
     * independent, so changing one leaves the others as they were.
     */
    public static final int attrA5 = 6;

    public static final int attrA6 = 6;

    public static final int attrA7 = 19;

    public static final int attrA8 = 27;

    /**
     * Fields that share a digit mostly climb by one from letter to letter, such as A0 6, B0 7, C0
     * 8, D0 9, and A7 19, B7 20, C7 21. The steps are not uniform (C2 is 12, D2 is 15), so each
     * value has to be read as written rather than worked out from its neighbours.
     */
    public static final int attrB0 = 7;

    public static final int attrB1 = 30;

    public static final int attrB2 = 11;

    public static final int attrB3 = 4;

    public static final int attrB4 = 9;

    public static final int attrB5 = 7;

    public static final int attrB6 = 7;

    public static final int attrB7 = 20;

    public static final int attrB8 = 28;

    public static final int attrC0 = 8;

    public static final int attrC1 = 31;

    public static final int attrC2 = 12;

    public static final int attrC3 = 5;

    public static final int attrC4 = 10;

    public static final int attrC5 = 8;

    public static final int attrC6 = 8;

    public static final int attrC7 = 21;

    public static final int attrC8 = 29;

    public static final int attrD0 = 9;

    public static final int attrD1 = 32;

    public static final int attrD2 = 15;

    public static final int attrD3 = 6;

    public static final int attrD5 = 9;

    public static final int attrD6 = 9;

    public static final int attrD7 = 22;

    public static final int attrD8 = 30;

    public static final int attrE0 = 10;

    public static final int attrE1 = 33;

    public static final int attrE2 = 16;

    public static final int attrE3 = 7;

    public static final int attrE5 = 10;

    public static final int attrE7 = 23;

    public static final int attrE8 = 31;

    public static final int attrF0 = 11;

    public static final int attrF1 = 34;

    public static final int attrF3 = 8;

    public static final int attrF5 = 11;

    public static final int attrF7 = 24;

    public static final int attrF8 = 32;

    /**
     * attrG through attrZ hold 0 through 19, one step per letter. If such a run indexes
     * consecutive positions of one array, inserting or removing an element ahead of those
     * positions shifts everything after it, and each later value here would have to move by the
     * same amount.
     */
    public static final int attrG = 0;

    public static final int attrG0 = 12;

    public static final int attrG1 = 35;

    /**
     * attrG2 and attrG4 are 0, the first position, which is valid for any array with at least one
     * entry. It still throws for emptyAttrs and attrs_z, whose length is zero.
     */
    public static final int attrG2 = 0;

    public static final int attrG3 = 9;

    public static final int attrG4 = 0;

    public static final int attrG5 = 12;

    public static final int attrG7 = 25;

    public static final int attrG8 = 33;

    public static final int attrH = 1;

    public static final int attrH0 = 13;

    public static final int attrH1 = 36;

    public static final int attrH3 = 10;

    public static final int attrH4 = 1;

    public static final int attrH5 = 13;

    public static final int attrH6 = 3;

    public static final int attrH7 = 26;

    public static final int attrH8 = 34;

    public static final int attrI = 2;

    public static final int attrI0 = 14;

    public static final int attrI1 = 37;

    public static final int attrI3 = 11;

    public static final int attrI5 = 14;

    public static final int attrI6 = 4;

    public static final int attrI8 = 35;

    public static final int attrJ = 3;

    public static final int attrJ0 = 15;

    public static final int attrJ1 = 39;

    public static final int attrJ3 = 12;

    public static final int attrJ4 = 0;

    public static final int attrJ5 = 15;

    public static final int attrJ6 = 5;

    public static final int attrJ7 = 0;

    public static final int attrJ8 = 36;

    public static final int attrK = 4;

    public static final int attrK0 = 16;

    public static final int attrK1 = 40;

    public static final int attrK3 = 13;

    public static final int attrK4 = 1;

    public static final int attrK5 = 16;

    public static final int attrK6 = 6;

    public static final int attrK7 = 1;

    public static final int attrK8 = 37;

    public static final int attrL = 5;

    public static final int attrL0 = 17;

    public static final int attrL1 = 41;

    public static final int attrL2 = 0;

    public static final int attrL3 = 14;

    public static final int attrL5 = 17;

    public static final int attrL7 = 2;

    public static final int attrL8 = 38;

    public static final int attrM = 6;

    public static final int attrM0 = 18;

    public static final int attrM2 = 1;

    public static final int attrM3 = 15;

    public static final int attrM4 = 0;

    public static final int attrM5 = 18;

    public static final int attrM7 = 3;

    public static final int attrM8 = 39;

    public static final int attrN = 7;

    public static final int attrN0 = 19;

    public static final int attrN2 = 2;

    public static final int attrN3 = 16;

    public static final int attrN4 = 1;

    public static final int attrN5 = 19;

    public static final int attrN7 = 4;

    public static final int attrN8 = 40;

    public static final int attrO = 8;

    public static final int attrO0 = 20;

    /**
     * The digit-1 fields restart at zero several times: attrO1, attrS1 and attrV1 are all 0, and
     * attrP1, attrT1 and attrW1 are all 1. The same small number therefore recurs under many
     * names, and a name alone does not tell which array the value goes with.
     */
    public static final int attrO1 = 0;

    public static final int attrO3 = 19;

    public static final int attrO4 = 2;

    public static final int attrO5 = 20;

    public static final int attrO6 = 0;

    public static final int attrO7 = 5;

    public static final int attrO8 = 41;

    public static final int attrP = 9;

    public static final int attrP0 = 21;

    public static final int attrP1 = 1;

    public static final int attrP3 = 20;

    public static final int attrP4 = 3;

    public static final int attrP5 = 21;

    public static final int attrP6 = 1;

    public static final int attrP7 = 6;

    public static final int attrP8 = 42;

    public static final int attrQ = 10;

    public static final int attrQ0 = 23;

    public static final int attrQ1 = 2;

    public static final int attrQ3 = 21;

    public static final int attrQ4 = 4;

    public static final int attrQ5 = 22;

    public static final int attrQ6 = 2;

    public static final int attrQ7 = 7;

    /**
     * attrA8 through attrZ8 take the 26 consecutive values 27 to 52 in letter order, so attrQ8,
     * for the 17th letter, is 27 + 16 = 43. The lowercase digit-8 fields start again at 1 with
     * attra8.
     */
    public static final int attrQ8 = 43;

    public static final int attrR = 11;

    public static final int attrR4 = 5;

    public static final int attrR5 = 23;

    public static final int attrR6 = 3;

    public static final int attrR7 = 8;

    public static final int attrR8 = 44;

    public static final int attrS = 12;

    public static final int attrS1 = 0;

    public static final int attrS3 = 0;

    public static final int attrS4 = 6;

    public static final int attrS5 = 24;

    public static final int attrS6 = 4;

    public static final int attrS7 = 9;

    public static final int attrS8 = 45;

    public static final int attrT = 13;

    public static final int attrT1 = 1;

    public static final int attrT3 = 1;

    public static final int attrT5 = 25;

    public static final int attrT6 = 5;

    public static final int attrT7 = 10;

    public static final int attrT8 = 46;

    public static final int attrU = 14;

    public static final int attrU3 = 2;

    public static final int attrU4 = 0;

    public static final int attrU5 = 26;

    public static final int attrU6 = 6;

    public static final int attrU7 = 15;

    public static final int attrU8 = 47;

    public static final int attrV = 15;

    public static final int attrV0 = 0;

    public static final int attrV1 = 0;

    public static final int attrV3 = 3;

    public static final int attrV4 = 1;

    public static final int attrV5 = 27;

    public static final int attrV6 = 7;

    public static final int attrV7 = 17;

    public static final int attrV8 = 48;

    public static final int attrW = 16;

    public static final int attrW1 = 1;

    public static final int attrW4 = 2;

    public static final int attrW5 = 28;

    public static final int attrW6 = 8;

    public static final int attrW8 = 49;

    public static final int attrX = 17;

    public static final int attrX1 = 2;

    public static final int attrX3 = 1;

    public static final int attrX5 = 31;

    public static final int attrX6 = 9;

    public static final int attrX7 = 0;

    public static final int attrX8 = 50;

    public static final int attrY = 18;

    public static final int attrY0 = 0;

    public static final int attrY3 = 2;

    public static final int attrY4 = 0;

    public static final int attrY5 = 32;

    public static final int attrY8 = 51;

    public static final int attrZ = 19;

    public static final int attrZ0 = 1;

    public static final int attrZ3 = 3;

    public static final int attrZ4 = 1;

    public static final int attrZ5 = 33;

    public static final int attrZ7 = 0;

    public static final int attrZ8 = 52;

    /**
     * attra0 (20) and attrA0 (6) are distinct fields because Java identifiers are case-sensitive.
     * A one-letter case slip in a reference still compiles and silently yields a different number.
     */
    public static final int attra0 = 20;

    public static final int attra1 = 3;

    public static final int attra4 = 4;

    public static final int attra5 = 2;

    public static final int attra6 = 34;

    public static final int attra8 = 1;

    public static final int attra9 = 53;

    public static final int attrb0 = 21;

    public static final int attrb1 = 4;

    public static final int attrb4 = 5;

    public static final int attrb6 = 35;

    public static final int attrb8 = 2;

    public static final int attrb9 = 54;

    public static final int attrc0 = 22;

    public static final int attrc1 = 5;

    public static final int attrc4 = 7;

    public static final int attrc8 = 3;

    public static final int attrc9 = 55;

    public static final int attrd0 = 23;

    public static final int attrd1 = 6;

    public static final int attrd3 = 0;

    public static final int attrd4 = 8;

    public static final int attrd5 = 0;

    public static final int attrd8 = 4;

    public static final int attrd9 = 56;

    public static final int attre0 = 24;

    public static final int attre1 = 7;

    public static final int attre3 = 1;

    public static final int attre4 = 9;

    public static final int attre5 = 1;

    public static final int attre8 = 5;

    public static final int attre9 = 57;

    public static final int attrf0 = 25;

    public static final int attrf1 = 8;

    public static final int attrf3 = 2;

    public static final int attrf4 = 10;

    public static final int attrf5 = 2;

    public static final int attrf8 = 6;

    public static final int attrf9 = 58;

    public static final int attrg0 = 26;

    public static final int attrg1 = 9;

    public static final int attrg5 = 3;

    public static final int attrg8 = 7;

    public static final int attrg9 = 59;

    public static final int attrh1 = 10;

    public static final int attrh4 = 0;

    public static final int attrh5 = 4;

    public static final int attrh7 = 0;

    public static final int attrh8 = 8;

    public static final int attrh9 = 60;

    public static final int attri0 = 1;

    public static final int attri1 = 11;

    public static final int attri3 = 0;

    public static final int attri4 = 1;

    public static final int attri6 = 0;

    public static final int attri7 = 1;

    public static final int attri8 = 9;

    public static final int attri9 = 61;

    public static final int attrj0 = 2;

    public static final int attrj1 = 12;

    public static final int attrj3 = 1;

    public static final int attrj4 = 2;

    public static final int attrj7 = 2;

    public static final int attrj8 = 10;

    /**
     * The digit-9 values climb from 53 at attra9 to 61 at attri9, then continue at 64 with attrj9,
     * so adjacent names do not guarantee adjacent values.
     */
    public static final int attrj9 = 64;

    public static final int attrk0 = 3;

    public static final int attrk1 = 13;

    public static final int attrk3 = 2;

    public static final int attrk4 = 3;

    public static final int attrk7 = 3;

    public static final int attrk8 = 11;

    public static final int attrk9 = 65;

    /**
     * attrl through attrt hold 0 through 8, in the same way the uppercase letters do. attrl (0)
     * and attrL (5) are different fields despite differing only in case.
     */
    public static final int attrl = 0;

    public static final int attrl0 = 4;

    public static final int attrl1 = 14;

    public static final int attrl3 = 3;

    public static final int attrl4 = 4;

    public static final int attrl7 = 4;

    public static final int attrl8 = 12;

    public static final int attrl9 = 66;

    public static final int attrm = 1;

    public static final int attrm0 = 5;

    public static final int attrm1 = 15;

    public static final int attrm3 = 4;

    public static final int attrm4 = 5;

    public static final int attrm6 = 0;

    public static final int attrm7 = 5;

    public static final int attrm8 = 13;

    public static final int attrm9 = 67;

    public static final int attrn = 2;

    public static final int attrn0 = 6;

    public static final int attrn1 = 16;

    public static final int attrn2 = 0;

    public static final int attrn4 = 6;

    public static final int attrn7 = 6;

    public static final int attrn8 = 14;

    public static final int attrn9 = 68;

    public static final int attro = 3;

    public static final int attro0 = 7;

    public static final int attro1 = 17;

    public static final int attro2 = 1;

    public static final int attro4 = 7;

    public static final int attro6 = 0;

    public static final int attro7 = 7;

    public static final int attro8 = 15;

    public static final int attro9 = 69;

    public static final int attrp = 4;

    public static final int attrp0 = 8;

    public static final int attrp1 = 18;

    public static final int attrp3 = 0;

    public static final int attrp4 = 8;

    public static final int attrp7 = 8;

    public static final int attrp8 = 16;

    public static final int attrp9 = 70;

    public static final int attrq = 5;

    public static final int attrq0 = 9;

    public static final int attrq1 = 19;

    public static final int attrq2 = 0;

    public static final int attrq3 = 1;

    public static final int attrq4 = 9;

    public static final int attrq6 = 0;

    public static final int attrq7 = 9;

    public static final int attrq8 = 17;

    public static final int attrq9 = 71;

    public static final int attrr = 6;

    public static final int attrr1 = 20;

    public static final int attrr2 = 1;

    public static final int attrr3 = 2;

    public static final int attrr7 = 10;

    public static final int attrr8 = 18;

    public static final int attrr9 = 72;

    /**
     * attrs is a single int, not an array. It is unrelated in type to the arrays whose names begin
     * with attrs_ and to the ints attrs1, attrs2, attrs3, attrs7, attrs8 and attrs9, and only the
     * arrays can be indexed.
     */
    public static final int attrs = 7;

    public static final int attrs1 = 21;

    public static final int attrs2 = 2;

    public static final int attrs3 = 3;

    public static final int attrs7 = 11;

    public static final int attrs8 = 19;

    /**
     * At 73, this is the largest value among the int constants. 73 is the last valid position of a
     * 74-entry array such as attrs_Y7, and any array of 73 or fewer entries throws when indexed
     * with it.
     */
    public static final int attrs9 = 73;

    public static final int attrt = 8;

    public static final int attrt1 = 22;

    public static final int attrt2 = 3;

    public static final int attrt3 = 4;

    public static final int attrt4 = 0;

    public static final int attrt7 = 12;

    public static final int attrt8 = 20;

    public static final int attru0 = 0;

    public static final int attru1 = 23;

    public static final int attru2 = 4;

    public static final int attru3 = 5;

    public static final int attru4 = 1;

    public static final int attru6 = 0;

    public static final int attru7 = 13;

    public static final int attru8 = 21;

    /**
     * attru9, attrv9 and attrw9 restart the digit-9 series at 0, 1 and 2 after attrs9 reached 73.
     */
    public static final int attru9 = 0;

    public static final int attrv0 = 1;

    public static final int attrv1 = 24;

    public static final int attrv2 = 5;

    public static final int attrv3 = 6;

    public static final int attrv4 = 2;

    public static final int attrv5 = 1;

    public static final int attrv6 = 1;

    public static final int attrv7 = 14;

    public static final int attrv8 = 22;

    public static final int attrv9 = 1;

    /**
     * attrw, attrx and attry restart the lowercase letter series at 0, 1 and 2 after attrt reached
     * 8.
     */
    public static final int attrw = 0;

    public static final int attrw0 = 2;

    public static final int attrw1 = 25;

    public static final int attrw2 = 6;

    public static final int attrw4 = 3;

    public static final int attrw5 = 2;

    public static final int attrw6 = 2;

    public static final int attrw7 = 15;

    public static final int attrw8 = 23;

    public static final int attrw9 = 2;

    public static final int attrx = 1;

    public static final int attrx0 = 3;

    public static final int attrx1 = 26;

    public static final int attrx2 = 7;

    public static final int attrx3 = 0;

    public static final int attrx4 = 4;

    public static final int attrx5 = 3;

    public static final int attrx6 = 3;

    public static final int attrx7 = 16;

    public static final int attrx8 = 24;

    public static final int attry = 2;

    public static final int attry0 = 4;

    public static final int attry1 = 27;

    public static final int attry2 = 8;

    public static final int attry3 = 1;

    public static final int attry4 = 6;

    public static final int attry5 = 4;

    public static final int attry6 = 4;

    public static final int attry7 = 17;

    public static final int attry8 = 25;

    public static final int attrz0 = 5;

    public static final int attrz1 = 28;

    public static final int attrz2 = 9;

    public static final int attrz3 = 2;

    public static final int attrz4 = 7;

    public static final int attrz5 = 5;

    public static final int attrz6 = 5;

    public static final int attrz7 = 18;

    public static final int attrz8 = 26;

    /**
     * Holds 29 values in ascending order, so its valid positions are 0 to 28. The value 2130969031
     * sits at position 12 here but at 3 in attrs_k, 0 in attrs_k2 and 1 in attrs_l2. final fixes
     * only the reference, so elements stay writable and any write is seen by every reader of this
     * shared array.
     */
    public static final int [] attrsBlock0 = new int [] { 2130968657, 2130968664, 2130968665, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968967, 2130968994, 2130968995, 2130969031, 2130969157, 2130969165, 2130969171, 2130969172, 2130969176, 2130969201, 2130969226, 2130969356, 2130969490, 2130969547, 2130969566, 2130969567, 2130969702, 2130969706, 2130969849, 2130969863 };

    /**
     * Reading any array field triggers initialization of the whole class, which allocates every
     * array at once; reading only the int constants does not, because their values were inlined at
     * compile time. This array holds one value, so 0 is its only valid position, and that value
     * also opens attrs_h2, attrs_b3 and attrs_u5.
     */
    public static final int [] themeAttrs = new int [] { 16842931 };

    /**
     * Also a single element. Its value 16843071 is position 0 of attrs_T0 and position 11 of
     * attrs_c2.
     */
    public static final int [] nonThemeAttrs = new int [] { 16843071 };

    /**
     * Has length zero, so every index, 0 included, throws ArrayIndexOutOfBoundsException, and a
     * loop over it runs no times. It and attrs_z are two separate objects with equal contents, so
     * comparing them with == gives false.
     */
    public static final int [] emptyAttrs = new int [] {  };

    /**
     * Six ascending entries, positions 0 to 5. Five of its values also occur in attrsBlock0 but at
     * other places: 2130969157 is position 3 here and 13 there, and 2130969863 is 5 here and 28
     * there. 2130968835, at position 2, has no counterpart in attrsBlock0.
     */
    public static final int [] layoutAttrs = new int [] { 2130968657, 2130968664, 2130968835, 2130969157, 2130969706, 2130969863 };

    public static final int attrG6 = 2;

    /**
     * Only positions 0 and 1 exist, so any int constant above 1 is out of range for this array.
     */
    public static final int [] attrs_f = new int [] { 2130969063, 2130969208 };

    /**
     * Eight ascending entries. Its first value, 16842994, is position 1 of both attrs_f7 and
     * attrs_F9.
     */
    public static final int [] attrs_g = new int [] { 16842994, 2130968743, 2130968746, 2130969345, 2130969346, 2130969486, 2130969641, 2130969649 };

    /**
     * Holds the same six values in the same order as attrs_a7, yet the two are separate objects.
     * == between them is false while java.util.Arrays.equals is true, and a write to an element of
     * one does not show in the other.
     */
    public static final int [] attrs_h = new int [] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    /**
     * Its second value, 16843161, is also position 0 of attrs_j and the only element of attrs_b7.
     */
    public static final int [] attrs_i = new int [] { 16842960, 16843161 };

    public static final int [] attrs_j = new int [] { 16843161, 16843849, 16843850, 16843851 };

    /**
     * Nine entries, positions 0 to 8. 2130969031 sits at position 3 here and is one of the values
     * repeated across the most arrays in this class.
     */
    public static final int [] attrs_k = new int [] { 16842964, 16843919, 16844096, 2130969031, 2130969064, 2130969334, 2130969335, 2130969336, 2130969692 };

    public static final int [] attrs_u = new int [] { 2130969683, 2130969684, 2130969688, 2130969689 };

    /**
     * Three consecutive values, so position i holds 2130969328 + i; position 2 holds 2130969330.
     */
    public static final int [] attrs_v = new int [] { 2130969328, 2130969329, 2130969330 };

    /**
     * Empty like emptyAttrs, so it accepts no index at all.
     */
    public static final int [] attrs_z = new int [] {  };

    public static final int [] attrs_A = new int [] { 16843033, 2130969672, 2130969846, 2130969847 };

    public static final int [] attrs_B = new int [] { 16843074, 2130969840, 2130969841, 2130969842 };

    /**
     * Seven entries. Its first value, 16842804, also opens attrs_D, attrs_X0, attrs_X4, attrs_t9,
     * attrs_y9, attrs_r6 and attrs_s6, at position 0 in each of them.
     */
    public static final int [] attrs_C = new int [] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

    /**
     * 22 entries, positions 0 to 21. The five consecutive values 2130968650 to 2130968654 fill
     * positions 1 to 5.
     */
    public static final int [] attrs_D = new int [] { 16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130969007, 2130969008, 2130969009, 2130969010, 2130969012, 2130969013, 2130969014, 2130969015, 2130969035, 2130969098, 2130969134, 2130969143, 2130969255, 2130969338, 2130969755, 2130969810 };

    /**
     * One of the longest arrays here. It leads with two smaller values followed by the larger
     * ones, and since positions follow list order, an element inserted anywhere pushes every later
     * element one place further along.
     */
    public static final int [] attrs_E = new int [] { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968621, 2130968622, 2130968623, 2130968624, 2130968648, 2130968715, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968748, 2130968749, 2130968777, 2130968788, 2130968848, 2130968849, 2130968850, 2130968852, 2130968853, 2130968854, 2130968855, 2130968880, 2130968882, 2130968905, 2130968936, 2130968985, 2130968990, 2130968991, 2130968997, 2130969002, 2130969022, 2130969023, 2130969027, 2130969028, 2130969030, 2130969171, 2130969190, 2130969341, 2130969342, 2130969343, 2130969344, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969521, 2130969522, 2130969523, 2130969546, 2130969548, 2130969574, 2130969577, 2130969578, 2130969579, 2130969605, 2130969610, 2130969612, 2130969613, 2130969660, 2130969661, 2130969718, 2130969778, 2130969780, 2130969781, 2130969782, 2130969784, 2130969785, 2130969786, 2130969787, 2130969798, 2130969799, 2130969866, 2130969867, 2130969869, 2130969870, 2130969911, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935 };

    /**
     * 27 entries, positions 0 to 26. The run 2130968683 to 2130968693 fills positions 7 to 17.
     * 2130968682 is not in the list, so the run breaks between positions 6 and 7, and position 7
     * holds 2130968683.
     */
    public static final int [] attrs_F = new int [] { 2130968646, 2130968658, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130969173, 2130969174, 2130969254, 2130969414, 2130969418, 2130969498, 2130969500, 2130969909, 2130969910 };

    public static final int [] attrs_h0 = new int [] { 16843065, 2130969162, 2130969202, 2130969207, 2130969429, 2130969631, 2130969633, 2130969878, 2130969881, 2130969888 };

    /**
     * 17 entries. 2130969082 to 2130969088 fill positions 3 to 9, so in that stretch position i
     * holds 2130969079 + i; for example, position 9 holds 2130969088.
     */
    public static final int [] attrs_r0 = new int [] { 2130968619, 2130968666, 2130969031, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969166, 2130969424, 2130969489, 2130969513, 2130969515, 2130969516, 2130969589 };

    public static final int [] attrs_s0 = new int [] { 16843072, 2130968911, 2130969220, 2130969617, 2130969625 };

    /**
     * 24 entries, positions 0 to 23. It shares 2130969513, 2130969515 and 2130969516 with
     * attrs_r0, but those values sit at positions 17 to 19 here and 13 to 15 there.
     */
    public static final int [] attrs_t0 = new int [] { 16843039, 16843040, 16843840, 2130968666, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968706, 2130968707, 2130968708, 2130968709, 2130969151, 2130969361, 2130969362, 2130969363, 2130969513, 2130969515, 2130969516, 2130969520, 2130969617, 2130969625, 2130969630 };

    public static final int [] attrs_R0 = new int [] { 2130968628 };

    public static final int [] attrs_S0 = new int [] { 2130969573, 2130969628 };

    /**
     * 13 entries. 2130968755 is absent, so 2130968756 sits at position 5, right after 2130968754
     * at position 4.
     */
    public static final int [] attrs_T0 = new int [] { 16843071, 16843072, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757, 2130968758, 2130968927, 2130968928, 2130968930, 2130968931, 2130968933 };

    /**
     * Eleven consecutive values, so position i holds 2130968760 + i: position 0 holds 2130968760
     * and position 10 holds 2130968770.
     */
    public static final int [] attrs_U0 = new int [] { 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770 };

    public static final int [] attrs_W0 = new int [] { 16843016, 2130968774, 2130968775, 2130968776 };

    public static final int [] attrs_X0 = new int [] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968780, 2130968781, 2130968785, 2130968786, 2130968789, 2130968790, 2130968791, 2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968804, 2130968805, 2130968806, 2130968808, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130969050, 2130969163, 2130969177, 2130969182, 2130969591, 2130969617, 2130969625, 2130969636, 2130969800, 2130969815 };

    public static final int [] attrs_M1 = new int [] { 2130968779, 2130968800, 2130968801, 2130968802, 2130969614, 2130969650, 2130969652 };

    public static final int [] attrs_N1 = new int [] { 2130969203, 2130969205, 2130969206 };

    public static final int [] attrs_R1 = new int [] { 2130968823, 2130968826 };

    public static final int [] attrs_U1 = new int [] { 2130968824, 2130969392, 2130969615 };

    /**
     * 24 entries, positions 0 to 23. The eight consecutive values 2130969066 to 2130969073 fill
     * positions 4 to 11.
     */
    public static final int [] attrs_Y1 = new int [] { 2130968839, 2130968840, 2130968841, 2130968934, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969081, 2130969145, 2130969417, 2130969598, 2130969600, 2130969693, 2130969849, 2130969851, 2130969852, 2130969859, 2130969862, 2130969865 };

    public static final int [] attrs_Z1 = new int [] { 2130969265, 2130969266 };

    public static final int [] attrs_a2 = new int [] { 16843173, 16843551, 16844359, 2130968629, 2130969250 };

    public static final int [] attrs_b2 = new int [] { 16843015, 2130968740, 2130968750, 2130968751 };

    /**
     * Shares most of its values with attrs_f2 but not their positions. Both begin with the same 13
     * values at positions 0 to 12; attrs_f2 then inserts 16843189 and 16843190, so 16843551 is at
     * position 13 here and 15 there.
     */
    public static final int [] attrs_c2 = new int [] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968638, 2130968695, 2130968696, 2130968697, 2130968772, 2130968916, 2130968917, 2130969006, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969153, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969325, 2130969333, 2130969480, 2130969481, 2130969529, 2130969538, 2130969544, 2130969568, 2130969569, 2130969570, 2130969891, 2130969893, 2130969895, 2130969916 };

    /**
     * Starts with more small values than attrs_c2, so shared values shift: 16843039 is position 14
     * here but position 9 in attrs_c2.
     */
    public static final int [] attrs_d2 = new int [] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968695, 2130968696, 2130968697, 2130968772, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968913, 2130968916, 2130968917, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969153, 2130969258, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969325, 2130969326, 2130969333 };

    public static final int [] attrs_e2 = new int [] { 2130968919, 2130969543 };

    /**
     * Lacks 2130969285 and 2130969308, which attrs_c2 has, besides adding values of its own. The
     * offset between the two arrays therefore changes along the list, and a position has to be
     * looked up in each array separately.
     */
    public static final int [] attrs_f2 = new int [] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968638, 2130968695, 2130968696, 2130968697, 2130968772, 2130968912, 2130968916, 2130968917, 2130968984, 2130969006, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969153, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969309, 2130969310, 2130969311, 2130969312, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969325, 2130969333, 2130969480, 2130969481, 2130969529, 2130969538, 2130969544, 2130969570, 2130969893, 2130969895 };

    public static final int [] attrs_g2 = new int [] { 2130969249, 2130969691 };

    public static final int [] attrs_h2 = new int [] { 16842931, 2130969261, 2130969262, 2130969263, 2130969313, 2130969323, 2130969324 };

    public static final int [] attrs_i2 = new int [] { 2130968645, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968968, 2130968969, 2130968970, 2130969426 };

    public static final int [] attrs_j2 = new int [] { 2130968643, 2130968644, 2130968694, 2130968847, 2130969011, 2130969150, 2130969659, 2130969821 };

    /**
     * Its single value, 2130969031, is also found at position 12 of attrsBlock0 and position 1 of
     * attrs_l2; here it is position 0.
     */
    public static final int [] attrs_k2 = new int [] { 2130969031 };

    public static final int [] attrs_l2 = new int [] { 2130968838, 2130969031, 2130969074, 2130969075, 2130969163, 2130969636, 2130969642 };

    public static final int [] attrs_m2 = new int [] { 2130968698, 2130968699 };

    public static final int [] attrs_p2 = new int [] { 16842766, 2130968666, 2130968667, 2130968714, 2130969031, 2130969050, 2130969089, 2130969090, 2130969163, 2130969175, 2130969416, 2130969564, 2130969591, 2130969617, 2130969625, 2130969636, 2130969904 };

    /**
     * A single element equal to position 0 of attrs_m2. Each array literal creates its own array,
     * so the two never share writes.
     */
    public static final int [] attrs_F2 = new int [] { 2130968698 };

    public static final int [] attrs_H2 = new int [] { 2130969237, 2130969339 };

    /**
     * Seven consecutive values, so position i holds 2130969135 + i, up to 2130969141 at position
     * 6.
     */
    public static final int [] attrs_I2 = new int [] { 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141 };

    public static final int [] attrs_J2 = new int [] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969133, 2130969142, 2130969143, 2130969144, 2130969901 };

    public static final int [] attrs_K2 = new int [] { 16843017, 16843264, 2130969147 };

    public static final int [] attrs_O2 = new int [] { 16842755, 16842960, 16842961 };

    /**
     * Holds the values of attrs_O2 without its middle value 16842960, so 16842961 is position 1
     * here but position 2 in attrs_O2.
     */
    public static final int [] attrs_P2 = new int [] { 16842755, 16842961 };

    public static final int [] attrs_Q2 = new int [] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static final int [] attrs_R2 = new int [] { 16843173, 16844052 };

    public static final int [] attrs_S2 = new int [] { 2130968631, 2130968711, 2130968734, 2130968935, 2130968956, 2130969191, 2130969192, 2130969193, 2130969194, 2130969511, 2130969593, 2130969594, 2130969595, 2130969918 };

    public static final int [] attrs_T2 = new int [] { 2130969361, 2130969362, 2130969363, 2130969513, 2130969515, 2130969516, 2130969518, 2130969520 };

    /**
     * 19 entries, positions 0 to 18. Positions 0 to 9 hold the consecutive values 16843551 to
     * 16843560, so position i there is 16843551 + i.
     */
    public static final int [] attrs_U2 = new int [] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968960, 2130969149, 2130969480, 2130969482, 2130969891, 2130969893, 2130969895 };

    /**
     * 21 entries. It drops 16843552 and 16843553 from the run that attrs_U2 starts with, so
     * 16843554 is position 1 here but position 3 there, and later shared values shift down in the
     * same way.
     */
    public static final int [] attrs_V2 = new int [] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968960, 2130969149, 2130969480, 2130969482, 2130969893, 2130969895, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924 };

    public static final int [] attrs_W2 = new int [] { 2130968960, 2130969006, 2130969149, 2130969247, 2130969482, 2130969529, 2130969532, 2130969533, 2130969534, 2130969535, 2130969653, 2130969893 };

    /**
     * 21 entries, identical to attrs_V2 for positions 0 to 15. After that it runs 2130969919 to
     * 2130969923, where attrs_V2 runs 2130969920 to 2130969924, so position 16 holds 2130969919
     * here and 2130969920 there.
     */
    public static final int [] attrs_X2 = new int [] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968960, 2130969149, 2130969480, 2130969482, 2130969893, 2130969895, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923 };

    public static final int [] attrs_Y2 = new int [] { 2130969149, 2130969482, 2130969483, 2130969484, 2130969501, 2130969503, 2130969504, 2130969897, 2130969898, 2130969899, 2130969913, 2130969914, 2130969915 };

    public static final int [] attrs_Z2 = new int [] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968695, 2130968696, 2130968697, 2130968772, 2130968916, 2130968917, 2130969153, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969325, 2130969333, 2130969415, 2130969421, 2130969428, 2130969433 };

    public static final int [] attrs_a3 = new int [] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968995, 2130969000, 2130969422, 2130969634 };

    public static final int [] attrs_b3 = new int [] { 16842931, 16842996, 16842997, 16843137 };

    public static final int [] attrs_c3 = new int [] { 2130969200, 2130969204, 2130969887 };

    public static final int [] attrs_g3 = new int [] { 16843436, 16843437 };

    public static final int [] attrs_h3 = new int [] { 2130968659, 2130968660, 2130968661, 2130968662, 2130968666 };

    /**
     * Six consecutive values: position i holds 2130969364 + i, up to 2130969369 at position 5.
     */
    public static final int [] attrs_n3 = new int [] { 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369 };

    public static final int [] attrs_o3 = new int [] { 16843296, 16843916, 2130969021, 2130969645, 2130969646, 2130969647, 2130969648 };

    public static final int [] attrs_w3 = new int [] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968944, 2130969031, 2130969176, 2130969178, 2130969179, 2130969180, 2130969183, 2130969184, 2130969591, 2130969617, 2130969625, 2130969694, 2130969695, 2130969864 };

    public static final int [] attrs_R3 = new int [] { 16842766, 2130968778, 2130969614, 2130969652 };

    /**
     * Its last value, 2130969951, is still below Integer.MAX_VALUE, 2147483647, so it is a valid
     * int literal and needs no long suffix.
     */
    public static final int [] attrs_W3 = new int [] { 16843277, 2130968666, 2130968971, 2130968972, 2130968973, 2130968974, 2130969497, 2130969576, 2130969949, 2130969950, 2130969951 };

    public static final int [] attrs_g4 = new int [] { 16843191, 16843192, 16843193, 16843194, 2130969218, 2130969230, 2130969231, 2130969238, 2130969239, 2130969244 };

    public static final int [] attrs_r4 = new int [] { 16843237, 2130968755, 2130968780, 2130968782, 2130968783, 2130968784, 2130968785, 2130969591, 2130969617, 2130969625, 2130969685, 2130969694, 2130969695 };

    /**
     * 11 entries. The values at position 5 (2130968750) and position 10 (2130969906) are the two
     * that make up attrs_F4.
     */
    public static final int [] attrs_s4 = new int [] { 16843015, 2130968740, 2130968742, 2130968744, 2130968745, 2130968750, 2130968771, 2130968787, 2130969053, 2130969060, 2130969906 };

    public static final int [] attrs_D4 = new int [] { 2130969686, 2130969687 };

    public static final int [] attrs_E4 = new int [] { 2130968996, 2130968998, 2130968999, 2130969001, 2130969256 };

    /**
     * Holds those two values of attrs_s4 at positions 0 and 1. 2130968750 is also position 2 of
     * attrs_b2.
     */
    public static final int [] attrs_F4 = new int [] { 2130968750, 2130969906 };

    public static final int [] attrs_I4 = new int [] { 2130969617, 2130969625 };

    public static final int [] attrs_L4 = new int [] { 2130969825, 2130969826, 2130969827, 2130969828, 2130969882, 2130969883, 2130969884 };

    public static final int [] attrs_T4 = new int [] { 16843958, 16844159, 2130969338 };

    /**
     * Shares its last two values with attrs_T4 at the same positions, 1 and 2. Only position 0
     * differs: 16842804 here, 16843958 there.
     */
    public static final int [] attrs_X4 = new int [] { 16842804, 16844159, 2130969338 };

    public static final int [] attrs_b5 = new int [] { 2130968666, 2130968825, 2130969248 };

    public static final int [] attrs_c5 = new int [] { 2130969357, 2130969359, 2130969489, 2130969703, 2130969850 };

    public static final int [] attrs_i5 = new int [] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

    public static final int [] attrs_j5 = new int [] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968612, 2130968614, 2130968630, 2130968920, 2130969183, 2130969184, 2130969499, 2130969632, 2130969872 };

    public static final int [] attrs_k5 = new int [] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969563, 2130969696 };

    /**
     * Six consecutive values, 2130969434 to 2130969439, so position i holds 2130969434 + i.
     */
    public static final int [] attrs_l5 = new int [] { 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439 };

    public static final int [] attrs_m5 = new int [] { 2130968635, 2130968638, 2130969006, 2130969479, 2130969481, 2130969529, 2130969568, 2130969569, 2130969570, 2130969893 };

    public static final int [] attrs_n5 = new int [] { 2130969502, 2130969505 };

    public static final int [] attrs_o5 = new int [] { 2130968641, 2130968957, 2130969258, 2130969440, 2130969480, 2130969638 };

    public static final int [] attrs_p5 = new int [] { 2130968975, 2130969259 };

    public static final int [] attrs_q5 = new int [] { 2130969752, 2130969753, 2130969754 };

    public static final int [] attrs_r5 = new int [] { 16843093, 16843097, 16843173, 2130969360, 2130969617 };

    public static final int [] attrs_s5 = new int [] { 2130968615, 2130968666, 2130969031, 2130969216, 2130969217, 2130969222, 2130969223, 2130969227, 2130969228, 2130969229, 2130969241, 2130969242, 2130969243, 2130969244, 2130969253, 2130969423 };

    public static final int [] attrs_t5 = new int [] { 2130969156, 2130969225, 2130969425, 2130969513, 2130969518, 2130969520, 2130969617, 2130969625 };

    public static final int [] attrs_u5 = new int [] { 16842931, 16842964, 16842973, 16843039, 2130968717, 2130968998, 2130968999, 2130969018, 2130969031, 2130969156, 2130969217, 2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969240, 2130969242, 2130969244, 2130969245, 2130969423, 2130969617, 2130969625, 2130969697, 2130969698, 2130969699, 2130969700, 2130969873 };

    public static final int [] attrs_c6 = new int [] { 2130968820, 2130969751 };

    public static final int [] attrs_d6 = new int [] { 2130968647, 2130969003, 2130969004, 2130969005, 2130969337, 2130969411, 2130969420, 2130969485, 2130969495, 2130969507, 2130969592, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969874, 2130969875, 2130969876 };

    public static final int [] attrs_e6 = new int [] { 16843126, 16843465, 2130969510 };

    public static final int [] attrs_f6 = new int [] { 2130969682 };

    public static final int [] attrs_g6 = new int [] { 16842972, 16843551, 2130969301, 2130969480, 2130969916 };

    /**
     * Its single value, 2130969392, is also position 1 of attrs_U1.
     */
    public static final int [] attrs_h6 = new int [] { 2130969392 };

    public static final int [] attrs_j6 = new int [] { 2130969430, 2130969908 };

    public static final int [] attrs_k6 = new int [] { 2130969512, 2130969519 };

    public static final int [] attrs_l6 = new int [] { 16842948, 16842987, 16842993, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969260, 2130969590, 2130969658, 2130969673 };

    public static final int [] attrs_n6 = new int [] { 2130969210 };

    public static final int [] attrs_p6 = new int [] { 2130968705 };

    public static final int [] attrs_r6 = new int [] { 16842804, 16843087, 16843088, 2130968666, 2130968976, 2130968978, 2130969031, 2130969146, 2130969164, 2130969489, 2130969694, 2130969695, 2130969848 };

    public static final int [] attrs_s6 = new int [] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968636, 2130968637, 2130968649, 2130968656, 2130968666, 2130968828, 2130968910, 2130968977, 2130969152, 2130969156, 2130969164, 2130969185, 2130969257, 2130969571, 2130969572, 2130969602, 2130969603, 2130969604, 2130969701, 2130969710, 2130969905, 2130969917 };

    public static final int [] attrs_t6 = new int [] { 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949 };

    public static final int [] attrs_E6 = new int [] { 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130969617, 2130969625, 2130969694, 2130969695 };

    public static final int [] attrs_F6 = new int [] { 16843039, 16843040, 16843840, 2130968666, 2130968700, 2130968938, 2130969617, 2130969625 };

    /**
     * 30 entries, positions 0 to 29. Its last value, 2130969887, is also the last of attrs_c3,
     * where it is position 2.
     */
    public static final int [] attrs_L6 = new int [] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969154, 2130969155, 2130969251, 2130969252, 2130969432, 2130969822, 2130969823, 2130969824, 2130969829, 2130969830, 2130969831, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969843, 2130969844, 2130969845, 2130969878, 2130969879, 2130969880, 2130969885, 2130969886, 2130969887 };

    public static final int [] attrs_M6 = new int [] { 2130969655, 2130969656, 2130969657 };

    public static final int [] attrs_N6 = new int [] { 16843039, 2130968613, 2130968639, 2130968663, 2130968666, 2130968667, 2130969031, 2130969412, 2130969617, 2130969625 };

    public static final int [] attrs_Y6 = new int [] { 16842930, 16843126, 16843131, 16843362, 2130969547 };

    public static final int [] attrs_Z6 = new int [] { 16842960, 2130968918 };

    /**
     * Equal in content to attrs_h but stored separately, so a change meant for both has to be made
     * in each.
     */
    public static final int [] attrs_a7 = new int [] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    public static final int [] attrs_b7 = new int [] { 16843161 };

    public static final int [] attrs_c7 = new int [] { 2130968979 };

    public static final int [] attrs_d7 = new int [] { 16843044, 16843045, 16843074, 2130969640, 2130969666, 2130969714, 2130969715, 2130969719, 2130969832, 2130969833, 2130969834, 2130969877, 2130969889, 2130969890 };

    /**
     * Its single value, 2130969906, is also the last element of attrs_s4 and of attrs_F4.
     */
    public static final int [] attrs_e7 = new int [] { 2130969906 };

    public static final int [] attrs_f7 = new int [] { 16842754, 16842994, 16843087 };

    /**
     * 27 entries. 2130969722 to 2130969743 fill positions 0 to 21. 2130969744 and 2130969747 are
     * absent, so 2130969745 is at 22, 2130969746 at 23, and 2130969748 to 2130969750 at 24 to 26.
     */
    public static final int [] attrs_g7 = new int [] { 2130969722, 2130969723, 2130969724, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969745, 2130969746, 2130969748, 2130969749, 2130969750 };

    /**
     * 19 entries. Its last four values also end attrs_D, at positions 15 to 18 here but at 16, 17,
     * 20 and 21 there, because attrs_D keeps two more values between them.
     */
    public static final int [] attrs_I7 = new int [] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16843958, 16843959, 16844144, 16844165, 2130969134, 2130969143, 2130969755, 2130969810 };

    public static final int [] attrs_W7 = new int [] { 2130969805 };

    /**
     * 74 entries, positions 0 to 73, so even the largest int constant here, 73, is in range for
     * it.
     */
    public static final int [] attrs_Y7 = new int [] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968958, 2130968959, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969065, 2130969158, 2130969159, 2130969160, 2130969161, 2130969167, 2130969168, 2130969169, 2130969170, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969540, 2130969541, 2130969542, 2130969560, 2130969561, 2130969562, 2130969617, 2130969625, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969707, 2130969708, 2130969709 };

    public static final int [] attrs_t9 = new int [] { 16842804, 2130969048, 2130969049 };

    /**
     * 30 entries. 2130968921 to 2130968926 fill positions 5 to 10 here but 3 to 8 in attrsBlock0,
     * because two more values come before them in this array.
     */
    public static final int [] attrs_x9 = new int [] { 16842927, 16843072, 2130968741, 2130968836, 2130968837, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130969356, 2130969358, 2130969413, 2130969423, 2130969487, 2130969488, 2130969547, 2130969702, 2130969704, 2130969705, 2130969849, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969860, 2130969861 };

    public static final int [] attrs_y9 = new int [] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666, 2130969635 };

    /**
     * 12 entries. Positions 0 to 8 hold the consecutive values 16843552 to 16843560, so position i
     * there is 16843552 + i.
     */
    public static final int [] attrs_z9 = new int [] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969891 };

    public static final int [] attrs_A9 = new int [] { 16842960, 2130968655, 2130968914, 2130968915, 2130969025, 2130969259, 2130969477, 2130969529, 2130969674, 2130969892, 2130969894 };

    /**
     * Five entries. Its first value, 2130968918, is also position 1 of attrs_Z6.
     */
    public static final int [] attrs_B9 = new int [] { 2130968918, 2130969585, 2130969586, 2130969587, 2130969588 };

    public static final int [] attrs_C9 = new int [] { 16842752, 16842970, 2130969514, 2130969517, 2130969820 };

    public static final int [] attrs_D9 = new int [] { 16842964, 2130968666, 2130968667 };

    /**
     * A single value that also opens attrs_c2, attrs_d2, attrs_f2, attrs_Z2 and attrs_l6.
     */
    public static final int [] attrs_E9 = new int [] { 16842948 };

    /**
     * Three entries. 16842960 at position 0 also opens attrs_i, attrs_Z6 and attrs_A9, while it is
     * position 1 of attrs_c2 and attrs_O2.
     */
    public static final int [] attrs_F9 = new int [] { 16842960, 16842994, 16842995 };

}
