/*
 * Holds shared display constants: a default text size, spaced up and down triangle glyphs, and an
 * opaque sky-blue ARGB color.
 */
package com.dalnoria.xposed.networkspeedindicator;

public final class Common {
	private static final String TAG = Common.class.getSimpleName();
    public static final float DEF_TEXT_SIZE = 10;
    public static final String BIG_UP_TRIANGLE = " \u25B2 ";
    public static final String BIG_DOWN_TRIANGLE = " \u25BC ";
    public static final int ANDROID_SKY_BLUE = 0xFF33B5E5;
}
