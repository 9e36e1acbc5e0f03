package com.zenvitec.mazec.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The popup of cursor keys that MazecView shows over its cursor key.
 */
public abstract class CursorKeysPopuper extends PopupWindow {

	public CursorKeysPopuper(Context context) {
		super(context);
	}

	/**
	 * @return TOUCH_RESULT_KEEP (0), TOUCH_RESULT_ON (1), TOUCH_RESULT_CHANGE (2) or TOUCH_RESULT_OFF (3)
	 */
	public abstract int touch(int x, int y);

	public abstract int getKeyType();

	public abstract void popup(View parent, int x, int y, int viewx, int viewy, int width, int height);
}
