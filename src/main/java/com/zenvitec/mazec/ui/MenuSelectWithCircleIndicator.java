/*
 * Base for the palette menus that mark the selected item with a circle image laid over it.
 * initView adds the circle as an extra child view and computes mDensity from the display's
 * densityDpi. Each onLayout then centres the circle on the button that getButtonId returns for the
 * selected value. onSelect requests a new layout so the circle follows a new selection.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public abstract class MenuSelectWithCircleIndicator extends MenuSelectBase {
    
    // コンストラクタ
    public MenuSelectWithCircleIndicator(Context context) {
        super(context);
    }
    
    // コンストラクタ
    public MenuSelectWithCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ImageView mSelectedMarkView = null;

    // 初期化
    @Override
    protected void initView(int selected) {
        super.initView(selected);

        // 選択されたものを示すマーク。ここでは、丸を追加し、動的にその位置を動かす。
        mSelectedMarkView = new ImageView(getContext());
        addView(mSelectedMarkView);
        mSelectedMarkView.setScaleType(ImageView.ScaleType.FIT_START);
        int resId = RHelper.getResource("drawable.menu_select_circle");
        Drawable d = MazecIms.getInstance().getResources().getDrawable(resId);
        mSelectedMarkView.setImageDrawable(d);

        // 画面の大きさ計算の為
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Density relative to 340 dpi: for example, 480 dpi gives about 1.41, which MenuSelectPen
        // uses to scale its previews.
        mDensity = dm.densityDpi / 340f;
    }

    protected float mDensity;

    /** 選択されたアイテムのViewの位置に選択マークを配置する */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r ,int b) {

        if (mSelectedMarkView != null) {
            float buttonSize = 0;
            float buttonWidth = 0;
            float buttonHeight = 0;

            float circleSize = 0;

            // Subclasses map the selected value to a view id; when no view is found, the early
            // return below leaves the circle where it was.
            ImageView selectedIcon = (ImageView) findViewById(getButtonId(mSelected));
            if (selectedIcon != null) {

                buttonWidth = selectedIcon.getMeasuredWidth();
                buttonHeight = selectedIcon.getMeasuredHeight();
            } 
            // Measured sizes are read before the parent lays out its children, and window
            // positions after it, since getLocationInWindow reflects the new layout.
            super.onLayout(changed, l, t, r, b);
            
            // width height が取れなかったら配置しない
            if (buttonWidth == 0 || buttonHeight == 0)
                return;

            if (buttonWidth < buttonHeight) {
                buttonSize = buttonWidth;
            }
            else {
                buttonSize = buttonHeight;
            }

            // The circle is 1.3 times the smaller button side; for example, a 60x50 button gives a
            // 65 px circle whose top-left corner lands at the button's x - 2, y - 7 after
            // rounding.
            circleSize = buttonSize * 1.3f;

            // 親View内での選択アイテムの位置を求める
            int locations[] = {0, 0};
            selectedIcon.getLocationInWindow(locations);
            
            int locationsParent[] = {0, 0};
            this.getLocationInWindow(locationsParent);

            // Both window positions include the same outer offsets, so the difference is the
            // button's position inside this view.
            int selectLayoutX = locations[0] -locationsParent[0] ;
            int selectLayoutY = locations[1] -locationsParent[1] ;

            int buttonX = (int) ((selectLayoutX + buttonWidth / 2.0f - circleSize / 2.0f) + 0.5f);
            int buttonY = (int) ((selectLayoutY + buttonHeight / 2.0f - circleSize / 2.0f) + 0.5f);

            mSelectedMarkView.layout(buttonX, buttonY, buttonX + (int) (circleSize + 0.5f), buttonY + (int) (circleSize + 0.5f));
        }
    }

    protected abstract int getButtonId(int index);

    @Override
    protected void onSelect(int selected) {
        super.onSelect(selected);
        // The new layout reruns onLayout, which moves the circle to the new selection.
        this.requestLayout();
    }
}
