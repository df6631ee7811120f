/*
 * Holds constant data only: a seven-entry integer array and three index values.
 */
package com.brivetro.amazingautofitedittext;

public final class AutofitEditTextStyleable {

    public static final int[] ATTRIBUTES = {
            2130968773, 2130969348, 2130969359, 2130969361,
            2130969396, 2130969494, 2130969497
    };

    /**
     * Values 1 to 3 all fall inside the bounds of ATTRIBUTES.
     */
    public static final int ATTR_INDEX_FIRST = 1, ATTR_INDEX_SECOND = 2, ATTR_INDEX_THIRD = 3;
}
