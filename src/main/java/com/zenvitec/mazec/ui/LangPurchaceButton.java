/*
 * A LinearLayout that acts as one pressable button, with its own touch handling that tracks the
 * pressed state and clicks when released inside its bounds.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LangPurchaceButton extends LinearLayout {

    public LangPurchaceButton(Context context) {
        super(context);
    }

    public LangPurchaceButton(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * The pressed state follows whether the finger is inside the view on down, move and up. A
     * release inside calls performClick and clears the state, cancel clears it, and other actions
     * are consumed unchanged. Returning true keeps the whole gesture here.
     */
    public boolean onTouchEvent(MotionEvent me) {
        boolean up = false;
        boolean cancel = false;
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                up = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel = true;
                break;
            default:
                return true;
        }
        if (cancel) {
            setPressed(false);
        } else {
            int x = (int) me.getX();
            int y = (int) me.getY();
            boolean inBounds = (x >= 0 && x < getWidth() && y >= 0 && y < getHeight());
            setPressed(inBounds);
            if (inBounds && up) {
                performClick();
                setPressed(false);
            }
        }
        return true;
    }
}
