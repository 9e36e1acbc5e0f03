/*
 * Shared codes and values for stroke styling: pen and line-width types, colors, ink and
 * calligraphy codes, granularity and sampling values, and a zero rectangle.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Color;
import android.graphics.RectF;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;

public class StrokeConstants {

    /**
     * Reference height for style width ratios: HwStrokes multiplies a ratio by guideline height
     * over this value, so ratio 0.4 at height 12 gives width 0.4.
     */
    public static final float STANDARD_CHARACTER_HEIGHT = 12.0f;

    //-- PenType ---------------------------------------------

    public static final int PENTYPE_7NOTES1AGE = 1;
    /**
     * In HwStrokes, pens other than PENTYPE_7NOTES1AGE take their width from the style's ratio,
     * while PENTYPE_7NOTES1AGE uses fixed per-type ratios.
     */
    public static final int PENTYPE_STANDARD = 2;
    public static final int PENTYPE_CALLIGRAPHY = 3;
    public static final int PENTYPE_FOUNTAIN = 4;

    //--線色  ----------------------------------------------
    public static final int LINECOLOR_BLACK   = Color.rgb(0, 0, 0);
    public static final int LINECOLOR_GRAY    = Color.rgb(128, 128, 128);
    public static final int LINECOLOR_RED     = Color.rgb(255, 0, 0);
    public static final int LINECOLOR_BLUE    = Color.rgb(0, 0, 255);
    public static final int LINECOLOR_GREEN   = Color.rgb(0, 255, 0);
    public static final int LINECOLOR_YELLOW  = Color.rgb(204, 170, 0);
    public static final int LINECOLOR_WHITE   = Color.rgb(255, 255, 255);
    public static final int LINECOLOR_PINK    = Color.rgb(255, 37, 187);

    public static final int DEFAULT_STROKE_COLOR = LINECOLOR_BLACK;

    /**
     * Chosen once at class initialization from the build's device vendor setting.
     */
    public static final int DEFAULT_CNV_STROKE_COLOR = (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) ? Color.rgb(140, 230, 255) : LINECOLOR_BLACK;

    //--線幅　----------------------------------------------
    public static final float DEFAULT_STROKE_LINEWIDTHRATIO = 0.4f;
    /**
     * Equal to LINEWIDTHTYPE_NORMAL; HwStrokes treats any type other than thin, semibold and bold
     * as normal.
     */
    public static final int DEFAULT_STROKE_LINEWIDTHTYPE = 0;

    public static final int LINEWIDTHTYPE_THIN     = 1;
    public static final int LINEWIDTHTYPE_SEMIBOLD = 2;
    public static final int LINEWIDTHTYPE_BOLD     = 3;
    public static final int LINEWIDTHTYPE_NORMAL   = 0;

    //--インク -------------------------------------------
    // 指定なし.
    public static final int INKTYPE_PLAIN = 1;
    // グラデーション.
    public static final int INKTYPE_GRADIATION = 2;
    public static final int INKTYPE_CUBIC2SURFACE = 3;

    //-- CALLISTYLE ---------------------------------------------

    public static final int CALLIPAINTTYPE_DEFAULT = 0;

    //-- 粒度 ---------------------------------------------

    public static final int GRANULARITY_RAW = 0;

    public static final int GRANULARITY_CI = 64;

    public static final int GRANULARITY_FDI_HIGH = 18;

    //-- サンプリング間隔 ---------------------------------------------

    public static final float SAMPLING_DELTA = 0.0001f;
    public static final float SAMPLING_DELTA_FOUNTAIN = 0.75f;

    /**
     * The reference is final, but RectF fields stay writable, so a change made through it is seen
     * by every user.
     */
    public static final RectF RectNull = new RectF(0, 0, 0, 0);
}
