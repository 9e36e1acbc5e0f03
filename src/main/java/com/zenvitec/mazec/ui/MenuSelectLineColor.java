/*
 * Palette menu for stroke colour, where the inherited selected index holds a stroke colour
 * constant rather than a list position. It starts on the default stroke colour. initView binds
 * each of the eight colour constants to its palette button through getButtonId and reserves space
 * for exactly eight items. getSelectedLineColor returns the current value.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class MenuSelectLineColor extends MenuSelectWithCircleIndicator {
    // コンストラクタ
    public MenuSelectLineColor(Context context) {
        super(context);
        // Set in both constructors, so getSelectedLineColor has a value before initView or any
        // click.
        mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
    }

    // コンストラクタ
    public MenuSelectLineColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
    }

    // 初期化
    @Override
    public void initView(int selected) {
        super.initView(selected);
        // The order of this array only sets the order in which listeners are bound; where each
        // button sits comes from the layout ids.
        int[] colors = {StrokeConstants.LINECOLOR_BLACK, StrokeConstants.LINECOLOR_GRAY, StrokeConstants.LINECOLOR_RED, StrokeConstants.LINECOLOR_BLUE,
                StrokeConstants.LINECOLOR_GREEN, StrokeConstants.LINECOLOR_YELLOW, StrokeConstants.LINECOLOR_WHITE, StrokeConstants.LINECOLOR_PINK};
        for (int color : colors) {
            setOnClickListener(getButtonId(color), color);
        }
        setCountOfItemSpace(colors.length);

    }

    // 選択されている線の色を取得する
    public int getSelectedLineColor() {
        return mSelected;
    }

    @Override
    protected int getButtonId(int index) {
        // Maps a colour constant, not a position, to its palette view id.
        if (index == StrokeConstants.LINECOLOR_BLACK) {
            return RHelper.getResource("id.color_palette_black");
        } else if (index == StrokeConstants.LINECOLOR_GRAY) {
            return RHelper.getResource("id.color_palette_gray");
        } else if (index == StrokeConstants.LINECOLOR_RED) {
            return RHelper.getResource("id.color_palette_red");
        } else if (index == StrokeConstants.LINECOLOR_BLUE) {
            return RHelper.getResource("id.color_palette_blue");
        } else if (index == StrokeConstants.LINECOLOR_GREEN) {
            return RHelper.getResource("id.color_palette_green");
        } else if (index == StrokeConstants.LINECOLOR_YELLOW) {
            return RHelper.getResource("id.color_palette_yellow");
        } else if (index == StrokeConstants.LINECOLOR_WHITE) {
            return RHelper.getResource("id.color_palette_white");
        } else if (index == StrokeConstants.LINECOLOR_PINK) {
            return RHelper.getResource("id.color_palette_pink");
        } else
            return StrokeConstants.DEFAULT_STROKE_COLOR;
    }

}
