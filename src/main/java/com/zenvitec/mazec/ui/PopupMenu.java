/*
 * Shows an inflated image as a floating level picker next to an anchor view, then maps touch
 * points on it to one of a list of image levels. The constructor fixes the popup size, either
 * given or measured from the layout. popup places and shows the window and stores its screen
 * rectangle, widened by a touch margin. onTouch reads that rectangle to pick a level and redraw
 * the image, so popup must run before touches can select anything. The levels fill equal slices
 * along the expand direction, and getSelectedLevel returns the latest pick.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenvitec.mazec.RHelper;

public class PopupMenu extends PopupWindow {
	Context mContext;
	private ImageView mImageView;
	/**
	 * Image levels in slice order; index 0 is also the level shown when the popup is built.
	 */
	private int mLevels[];
	/**
	 * Number of equal slices the popup length is split into; onTouch indexes mLevels up to
	 * mLevelNum - 1, so it must not exceed the array length.
	 */
	private int mLevelNum;
	/**
	 * Level shown when a touch falls outside the popup rectangle.
	 */
	private int mLevelNone;
	private int mSelectedLevel;
	private int mLocationOffsetX = 0;
	private int mLocationOffsetY = 0;

	private int mWidth;
	private int mHeight;
	private int mExpandTo;
	/**
	 * Screen rectangle written by popup and padded by TOUCH_SENSITIVITY on each side; until popup
	 * runs it is empty, so onTouch selects only mLevelNone.
	 */
	private Rect mViewRectInScreen;
	private static final int TOUCH_SENSITIVITY = 5;

	/**
	 * Slices run along the named axis; the ABOVE_TARGET variants place the whole popup above the
	 * anchor and grow sideways.
	 */
	public static final int EXPAND_TO_NORTH = 0;
	public static final int EXPAND_TO_SOUTH = 1;
	public static final int EXPAND_TO_WEST = 2;
	public static final int EXPAND_TO_EAST = 3;
	public static final int EXPAND_ABOVE_TARGET_TO_WEST = 4;
	public static final int EXPAND_ABOVE_TARGET_TO_EAST = 5;

	public PopupMenu(Context context, String layoutName, int width, int height, int locationOffsetX, int locationOffsetY,
			int expandTo, int[] levels, int levelNone) {
		this(context, layoutName, width, height, locationOffsetX, locationOffsetY, expandTo, levels, levels.length, levelNone);
	}

	public PopupMenu(Context context, String layoutName, int width, int height, int locationOffsetX, int locationOffsetY,
			int expandTo, int[] levels, int levelNum, int levelNone) {
		this(context, layoutName, null, width, height, locationOffsetX, locationOffsetY, expandTo, levels, levelNum, levelNone);
	}
	public PopupMenu(Context context, String layoutName, String imageName, int width, int height, int locationOffsetX, int locationOffsetY,
			int expandTo, int[] levels, int levelNum, int levelNone) {
		super(context);

		mContext = context;
		mWidth = width;
		mHeight = height;
		mLocationOffsetX = locationOffsetX;
		mLocationOffsetY = locationOffsetY;
		mExpandTo = expandTo;
		mLevels = levels;
		mLevelNum = levelNum;
		mLevelNone = levelNone;
		mSelectedLevel = levels[0];

		LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(RHelper.getResource(layoutName), null);
		mImageView = (ImageView)view.findViewById(RHelper.getResource("id.popup_menu_image"));
		if( imageName != null ) {
			mImageView.setImageResource(RHelper.getResource(imageName));
			// the size may be given from outside
			if(mWidth > 0 || mHeight > 0) {
				ViewGroup.LayoutParams params = mImageView.getLayoutParams();
				if(mWidth > 0)
					params.width = mWidth;
				if(mHeight > 0)
					params.height = mHeight;
				mImageView.setLayoutParams(params);
			}
		}
		mImageView.setImageLevel(mSelectedLevel);

		// Measuring with UNSPECIFIED lets the layout report its natural size; with width 300 and
		// height 0, width stays 300 and height comes from the measurement.
		if( mWidth <= 0 || mHeight <= 0 )
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		if( mWidth <= 0 )
			mWidth = view.getMeasuredWidth();
		if( mHeight <= 0 )
			mHeight = view.getMeasuredHeight();
        mViewRectInScreen = new Rect();

		// The window wraps its content; update in popup then forces the computed size.
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	/**
	 * display in the specified location
	 * @param parent
	 * @param anchor specified view
	 */
	public void popup(View parent, View anchor) {
		//--- Calculate the location to be displayed
		Rect anchorRectInWindow = new Rect();
		// Visible bounds in window coordinates; the result is later converted to screen
		// coordinates for touch tests.
		anchor.getGlobalVisibleRect(anchorRectInWindow);

		int x = 0, y= 0;
		switch(mExpandTo) {
		case EXPAND_TO_EAST:
		case EXPAND_ABOVE_TARGET_TO_EAST:
			// Centres the first slice on the anchor: with anchor 100..160, width 300 and 5 levels
			// (slice 60), x = (260 - 60) / 2 = 100, so slice 0 covers 100..160.
			x = (anchorRectInWindow.left + anchorRectInWindow.right - mWidth / mLevelNum) / 2;
			break;
		case EXPAND_TO_WEST:
		case EXPAND_ABOVE_TARGET_TO_WEST:
			// Puts the last slice, counted from the right, over the anchor: with the same numbers,
			// x = (260 + 60) / 2 - 300 = -140, which the screen clamp below moves to 0.
			x = (anchorRectInWindow.left + anchorRectInWindow.right + mWidth / mLevelNum) / 2 - mWidth;
			break;
		case EXPAND_TO_NORTH:
		case EXPAND_TO_SOUTH:
		default:
			x = anchorRectInWindow.left + (anchorRectInWindow.width() - mWidth) / 2;
			break;
		}
		switch(mExpandTo) {
		case EXPAND_TO_EAST:
		case EXPAND_TO_WEST:
			y = anchorRectInWindow.top + anchorRectInWindow.height() - mHeight;
			break;
		case EXPAND_ABOVE_TARGET_TO_EAST:
		case EXPAND_ABOVE_TARGET_TO_WEST:
			y = anchorRectInWindow.top - mHeight;
			break;
		case EXPAND_TO_SOUTH:
			y = anchorRectInWindow.top;
			break;
		case EXPAND_TO_NORTH:
		default:
			y = anchorRectInWindow.bottom - mHeight;
			break;
		}

		//--- Correct information from outside to display
		x += mLocationOffsetX;
		y += mLocationOffsetY;

		//--- calculate whether or not you have to fit on the screen

		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int displayWidth = display.getWidth();
		// Only the horizontal position is kept on screen; y is used as computed.
		if( x < 0 )
			x = 0;
		else if( displayWidth < x + mWidth )
			x  = displayWidth - mWidth;

		//--- display
		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		update(mWidth, mHeight);

		//--- record the size of this view in the display
        int[] scrLoc = new int[2];
        anchor.getLocationOnScreen(scrLoc);
        // Shifts the window position by the anchor's screen origin, so the stored rectangle
        // matches the raw screen coordinates passed to onTouch.
        x = scrLoc[0] + (x - anchorRectInWindow.left);
        y = scrLoc[1] + (y - anchorRectInWindow.top);
        // For example, x 100, y 400, size 300 x 60 gives the rectangle (95, 395, 405, 465).
        mViewRectInScreen.set(x-TOUCH_SENSITIVITY, y-TOUCH_SENSITIVITY, x+mWidth+TOUCH_SENSITIVITY, y+mHeight+TOUCH_SENSITIVITY);
	}

	public void onTouch(int x, int y) {
		switch(mExpandTo) {
		case EXPAND_TO_EAST:
		case EXPAND_TO_WEST:
		case EXPAND_ABOVE_TARGET_TO_EAST:
		case EXPAND_ABOVE_TARGET_TO_WEST:
			// for horizontal menu, always use the center line
			y = (mViewRectInScreen.top + mViewRectInScreen.bottom) / 2;
			break;
		}
		// A touch outside the rectangle leaves this level selected.
		mSelectedLevel = mLevelNone;
		if(mViewRectInScreen.contains(x, y)) {
			int length, pos;
			switch(mExpandTo) {
			case EXPAND_TO_EAST:
			case EXPAND_ABOVE_TARGET_TO_EAST:
				length = mWidth;
				pos = x - mViewRectInScreen.left;
				break;
			case EXPAND_TO_WEST:
			case EXPAND_ABOVE_TARGET_TO_WEST:
				length = mWidth;
				pos = mViewRectInScreen.right - x;
				break;
			case EXPAND_TO_SOUTH:
				length = mHeight;
				pos = y - mViewRectInScreen.top;
				break;
			case EXPAND_TO_NORTH:
			default:
				length = mHeight;
				pos = mViewRectInScreen.bottom - y;
				break;
			}
			
			length = length / mLevelNum;
			// Removing the margin aligns slices with the popup's real edge; for EAST with left 95,
			// width 300 and 5 levels, a touch at x 230 gives (135 - 5) / 60 = 2, so mLevels[2].
			pos = (pos - TOUCH_SENSITIVITY) / length;
			// Touches in the outer margin can reach one slice past the end, so the index is
			// clamped into 0..mLevelNum-1.
			if(pos < 0)
				pos = 0;
			else if(mLevelNum <= pos)
				pos = mLevelNum - 1;
			mSelectedLevel = mLevels[pos];
		}
		// Redraws the image for both a hit and a miss.
		mImageView.setImageLevel(mSelectedLevel);
	}

	public int getSelectedLevel() {
		return mSelectedLevel;
	}
}
