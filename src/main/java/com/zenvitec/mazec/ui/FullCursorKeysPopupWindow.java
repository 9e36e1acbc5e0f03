/*
 * Shows a plus-shaped popup of four cursor discs centred on a key, and maps touch points to one of
 * eight cursor keys. popup() places and sizes the window and builds eight hit rectangles, two per
 * arm. touch() tests a point against those rectangles, lights the matching disc and reports how
 * the selected key changed since the previous call. touch() relies on popup() having filled
 * mHitRects; before that the entries are null. Bitmap sizes are measured once and shared by all
 * instances.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class FullCursorKeysPopupWindow extends CursorKeysPopuper {
	/**
	 * These values double as indexes into mHitRects, so 0 to 7 must stay dense and NONE must stay
	 * outside that range; each "2" key is the outer half of an arm, the plain key the half nearest
	 * the centre.
	 */
	public static final int	CURSOR_KEY_NONE		= -1;
	public static final int CURSOR_KEY_UP2		= 0;
	public static final int CURSOR_KEY_UP		= 1;
	public static final int CURSOR_KEY_LEFT2	= 2;
	public static final int CURSOR_KEY_LEFT		= 3;
	public static final int CURSOR_KEY_RIGHT	= 4;
	public static final int CURSOR_KEY_RIGHT2	= 5;
	public static final int CURSOR_KEY_DOWN		= 6;
	public static final int CURSOR_KEY_DOWN2	= 7;

	/**
	 * Passed to setImageLevel on the disc images: OFF when idle, ON for the inner half of that
	 * arm, ON2 for the outer half.
	 */
	private static final int KEY_STATE_OFF	= 0;
	private static final int KEY_STATE_ON	= 1;
	private static final int KEY_STATE_ON2	= 2;

	/**
	 * Returned by touch(), which compares the key before and after the point is tested.
	 */
	public static final int TOUCH_RESULT_KEEP	= 0;
	public static final int TOUCH_RESULT_ON		= 1;
	public static final int TOUCH_RESULT_CHANGE	= 2;
	public static final int TOUCH_RESULT_OFF	= 3;

	/**
	 * Static, so every instance shares sizes taken once from the bitmaps, with -1 meaning not yet
	 * measured; mLongSize is the disc image's width (arm length) and mShortSize its height (arm
	 * thickness).
	 */
	private static int mPopupSize = -1;
	private static int mShortSize = -1;
	private static int mLongSize = -1;
	private int mKeyType;
	private Rect[] mHitRects;
	private ImageView mImageViewUp;
	private ImageView mImageViewDown;
	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;

	public FullCursorKeysPopupWindow(Context context) {
		super(context);

		// 背景画像のサイズを一度だけキャッシュしておく
		if (mPopupSize == -1) {
			// Only the first construction decodes the bitmaps. The popup side is two arm lengths
			// plus the blank centre width, so a left disc 60 wide and a blank 40 wide give 160.
			Resources resources = MazecIms.getInstance().getResources();
			Bitmap bmLeft = BitmapFactory.decodeResource(resources, RHelper.getResource("drawable.cursor_disc_left_n"));
			Bitmap bmBlank = BitmapFactory.decodeResource(resources, RHelper.getResource("drawable.cursor_button_blank"));
			mPopupSize = bmLeft.getWidth() * 2 + bmBlank.getWidth();
			mLongSize = bmLeft.getWidth();
			mShortSize = bmLeft.getHeight();
		}

		// レイアウトを展開して各ボタンを取得する
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);

		mImageViewUp	= (ImageView)layout.findViewById(RHelper.getResource("id.cursor_disc_up"));
		mImageViewDown	= (ImageView)layout.findViewById(RHelper.getResource("id.cursor_disc_down"));
		mImageViewLeft	= (ImageView)layout.findViewById(RHelper.getResource("id.cursor_disc_left"));
		mImageViewRight	= (ImageView)layout.findViewById(RHelper.getResource("id.cursor_disc_right"));
		// Every disc starts unlit with no key selected, so the first hit reported by touch() is
		// ON.
		mImageViewUp.setImageLevel(KEY_STATE_OFF);
		mImageViewDown.setImageLevel(KEY_STATE_OFF);
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);
		mKeyType = CURSOR_KEY_NONE;

		// ヒット用rectを作成しておく
		mHitRects = new Rect[8];

		setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		setContentView(layout);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	@Override
	public int touch(int x, int y) {
		// 返す値を宣言
		int ret;

		// キーを初期化しておく
		int  oldKeyType = mKeyType;
		// Everything is reset on each call, so at most one disc is lit afterwards, and a point
		// outside every rectangle leaves NONE.
		mKeyType = CURSOR_KEY_NONE;
		mImageViewUp.setImageLevel(KEY_STATE_OFF);
		mImageViewDown.setImageLevel(KEY_STATE_OFF);
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);

		// タッチ位置のヒットを判定
		if (mHitRects[CURSOR_KEY_UP2].contains(x, y)) {
			// Rectangles are tested in index order and the first match wins; Rect.contains
			// excludes the right and bottom edges, so a point exactly on the line between UP2 and
			// UP falls in UP only.
			mKeyType = CURSOR_KEY_UP2;
			mImageViewUp.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[CURSOR_KEY_UP].contains(x, y)) {
			mKeyType = CURSOR_KEY_UP;
			mImageViewUp.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[CURSOR_KEY_LEFT2].contains(x, y)) {
			mKeyType = CURSOR_KEY_LEFT2;
			mImageViewLeft.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[CURSOR_KEY_LEFT].contains(x, y)) {
			mKeyType = CURSOR_KEY_LEFT;
			mImageViewLeft.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[CURSOR_KEY_RIGHT].contains(x, y)) {
			mKeyType = CURSOR_KEY_RIGHT;
			mImageViewRight.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[CURSOR_KEY_RIGHT2].contains(x, y)) {
			mKeyType = CURSOR_KEY_RIGHT2;
			mImageViewRight.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[CURSOR_KEY_DOWN].contains(x, y)) {
			mKeyType = CURSOR_KEY_DOWN;
			mImageViewDown.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[CURSOR_KEY_DOWN2].contains(x, y)) {
			mKeyType = CURSOR_KEY_DOWN2;
			mImageViewDown.setImageLevel(KEY_STATE_ON2);
		}

		// 状態遷移を判定
		int newKeyType = mKeyType;
		// Same key before and after, including NONE to NONE, gives KEEP; NONE to a key gives ON; a
		// key to NONE gives OFF; one key to another, such as UP to UP2 as the finger slides
		// outward, gives CHANGE.
		if (oldKeyType == newKeyType) {
			ret = TOUCH_RESULT_KEEP;
		} else if (oldKeyType == CURSOR_KEY_NONE) {
			ret = TOUCH_RESULT_ON;
		} else if (newKeyType == CURSOR_KEY_NONE) {
			ret = TOUCH_RESULT_OFF;
		} else {
			ret = TOUCH_RESULT_CHANGE;
		}

		return ret;
	}

	@Override
	public int getKeyType() {
		// Key chosen by the last touch(), or NONE if nothing has been hit.
		return mKeyType;
	}

	@Override
	public void popup(View parent, int x, int y, int keyX, int keyY, int keyWidth, int keyHeight) {
		// 発動させ...
		int centerOffsetX = (keyWidth  - mPopupSize) / 2;
		int centerOffsetY = (keyHeight - mPopupSize) / 2;
		// Both offsets centre the popup on the key: (keyWidth - mPopupSize) / 2 with a key 80 wide
		// and a popup 160 wide is -40, so the window opens 40 px left of keyX. update() then
		// forces the window to a square of mPopupSize.
		showAtLocation(parent, Gravity.NO_GRAVITY, keyX + centerOffsetX, keyY + centerOffsetY);

		// サイズを設定する
		update(mPopupSize, mPopupSize);

		// ... タッチ判定用のrectを求める
		int gravX = x + centerOffsetX;
		// The hit rectangles start from x and y, not keyX and keyY, with the same centring offset,
		// so touch() must be given points in the same coordinate space as x and y.
		int gravY = y + centerOffsetY;
		// With L = mLongSize and S = mShortSize, the vertical arm spans x from L to L+S and the
		// horizontal arm spans y from L to L+S; each arm of length L is split at L/2. For L=60 and
		// S=40, UP2 is (gx+60, gy, gx+100, gy+30), UP covers y 30 to 60, RIGHT covers x 100 to 130
		// and RIGHT2 covers x 130 to 160. The central S by S square belongs to no rectangle and
		// yields NONE. With an odd L such as 61, integer division gives L/2 = 30 and L*3/2 = 91.
		mHitRects[CURSOR_KEY_UP2]	  = new Rect(gravX + mLongSize,						gravY,										gravX + mShortSize + mLongSize,							gravY + mLongSize / 2);
		mHitRects[CURSOR_KEY_UP]	  = new Rect(gravX + mLongSize,						gravY + mLongSize / 2,						gravX + mShortSize + mLongSize,							gravY + mLongSize);
		mHitRects[CURSOR_KEY_LEFT2]	  = new Rect(gravX,									gravY + mLongSize,							gravX + mLongSize / 2,									gravY + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_LEFT]	  = new Rect(gravX + mLongSize / 2,					gravY + mLongSize,							gravX + mLongSize,										gravY + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_RIGHT]	  = new Rect(gravX + mLongSize + mShortSize,		gravY + mLongSize,							gravX + mLongSize * 3 / 2 + mShortSize,					gravY + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_RIGHT2]  = new Rect(gravX + mLongSize * 3 / 2 + mShortSize,gravY + mLongSize,							gravX + mLongSize * 2 + mShortSize,						gravY + mLongSize + mShortSize);
		mHitRects[CURSOR_KEY_DOWN]	  = new Rect(gravX + mLongSize,						gravY + mLongSize + mShortSize,				gravX + mLongSize + mShortSize,							gravY + mLongSize * 3 / 2 + mShortSize);
		mHitRects[CURSOR_KEY_DOWN2]	  = new Rect(gravX + mLongSize,						gravY + mLongSize * 3 / 2 + mShortSize,		gravX + mLongSize + mShortSize,							gravY + mLongSize * 2 + mShortSize);
	}
}
