/*
 * A menu bar row that sizes its spacer views before the normal LinearLayout measure. On the first
 * measure it looks up six fixed views and N_SAPCERS spacers by resource name and reads the spacer
 * width limit. Each measure then gives all spacers either that width or zero, depending on the
 * room left beside the fixed views.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuBarLayout extends LinearLayout {
    private View[] mViews = null;
    private View[] mSpacers = null;
    private static int N_SAPCERS = 4;
    private int mMaxSpacerW;

    public MenuBarLayout(Context context) {
        super(context);
    }

    public MenuBarLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /** Find layout views at first */
        if (mViews == null) {
            // Looked up once and reused by every later measure.
            List<View> l = new ArrayList<View>();
            l.add(findViewById(RHelper.getResource("id.menu")));
            l.add(findViewById(RHelper.getResource("id.cursor_left_key")));
            l.add(findViewById(RHelper.getResource("id.cursor_right_key")));
            l.add(findViewById(RHelper.getResource("id.enter_space")));
            l.add(findViewById(RHelper.getResource("id.delete_frame")));
            l.add(findViewById(RHelper.getResource("id.enter_frame")));
            mViews = l.toArray(new View[l.size()]);

            List<View> ll = new ArrayList<View>();
            for (int i = 0; i < N_SAPCERS; ++i) {
                // Spacer ids are spacer0 to spacer3, built from the loop index.
                ll.add(findViewById(RHelper.getResource(String.format("id.spacer%d", i))));
            }
            mSpacers = ll.toArray(new View[ll.size()]);

            mMaxSpacerW = MazecIms.getInstance().getResources()
                .getDimensionPixelSize(RHelper.getResource("dimen.menu_bar_spacer_max_na_w"));
        }

        /** calculates children's total width */
        int childrenW = 0;
        for (View view: mViews) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
            // Uses the declared widths and horizontal margins from the layout params, not measured
            // sizes.
            childrenW += (lp.width + lp.leftMargin + lp.rightMargin);
        }

        // Room left per gap, split into N_SAPCERS + 1 shares: a width of 800 with children
        // totalling 600 gives 200 / 5 = 40.
        final int w1 = (MeasureSpec.getSize(widthMeasureSpec) - childrenW) / (N_SAPCERS + 1);
        // All or nothing: with a limit of 30, a share of 40 gives each spacer 30; with a limit of
        // 50, it gives 0.
        final int spacerW = (w1 < mMaxSpacerW ? 0 : mMaxSpacerW);

        // Every spacer gets the same width in its layout params.
        for (View _v: mSpacers) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)_v.getLayoutParams();
            lp.width = spacerW;
            _v.setLayoutParams(lp);
        }

        /** measure with the updated spacer widths */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
