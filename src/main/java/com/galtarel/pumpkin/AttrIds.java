/*
 * Holds a fixed array of integer attribute identifiers as a shared constant.
 */
package com.galtarel.pumpkin;

public final class AttrIds {

    public static final int[] attrIds = { 2130968673,
            2130968676, 2130968838, 2130968933 };
}
