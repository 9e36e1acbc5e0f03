/*
 * Palette menu for stroke width, whose selected value is a width code: 0 normal, 1 thin, 2
 * semibold, 3 bold, matching getButtonId. initView binds the four codes to their buttons in the
 * display order thin, normal, semibold, bold and reserves four item spaces. setCountOfItemSpace
 * also turns dummy views into invisible spacers when more spaces than widths are requested.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.RHelper;

public class MenuSelectLineWidth extends MenuSelectWithCircleIndicator {
    // コンストラクタ
    public MenuSelectLineWidth(Context context) {
        super(context);
        // Starts on code 0, the normal width.
        mSelected = 0;
    }

    // コンストラクタ
    public MenuSelectLineWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected = 0;
    }

    // 初期化
    @Override
    public void initView(int selected) {
        super.initView(selected);
        
        for (int width : getWidthes()) {
            setOnClickListener(getButtonId(width), width);
        }
        setCountOfItemSpace(getWidthes().length);
    }

    // 表示順の線の太さ (thin, normal, semibold, bold)
    private static int[] getWidthes() {
        // A new array on each call; a position in it is the display order, and the value at that
        // position is the width code.
        return new int[] {1, 0, 2, 3};
    }
    
    //選択されている線の太さを取得する
    public int getSelectedLineWidth() {
        return mSelected;
    }

    @Override
    protected int getButtonId(int index) {
        if (index == 1) {
            return RHelper.getResource("id.width_palette_thin");
        } else if (index == 0) {
            return RHelper.getResource("id.width_palette_normal");
        } else if (index == 2) {
            return RHelper.getResource("id.width_palette_semibold");
        } else if (index == 3) {
            return RHelper.getResource("id.width_palette_bold");
        } else {
            return 0;
        }
    }

    // ダミーのスペースを充てるため、スペースの初期化をする。 
    @Override
    protected void setCountOfItemSpace(int count) {
        super.setCountOfItemSpace(count);
        
        final int dummyWidthSpaceStartIndex = getWidthes().length;
        // For example, count 6 makes dummy_0 and dummy_1 invisible, while the count of 4 passed by
        // initView makes none.
        final int dummyWidthSpaceIndexEnd = count-dummyWidthSpaceStartIndex;
        
        for (int i=0; i < dummyWidthSpaceIndexEnd; i++) {
            final ImageView view = (ImageView) findViewById(RHelper.getResource(String.format("id.width_palette_dummy_%d",i)));
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

}
