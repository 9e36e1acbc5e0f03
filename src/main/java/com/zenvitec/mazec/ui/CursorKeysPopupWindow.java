/*
 * A two-arrow cursor-key popup. The constructor sizes it from dimension resources or from the key
 * bitmaps. popup() shows it centred horizontally and bottom-aligned inside the given area, and
 * records the same box in screen coordinates. touch() maps a point in that box to one of four key
 * zones, updates the arrow images and reports how the touched key changed since the previous call.
 * touch() depends on popup() having set mScreenViewRect first, and mKeyType carries the last
 * result from one touch() call to the next.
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
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class CursorKeysPopupWindow extends CursorKeysPopuper {

	/**
	 * Results of touch(), comparing the key found now with the key found on the previous call.
	 */
	public static final int TOUCH_RESULT_KEEP   = 0;	// 触られている状態に変化なし（離されてもいないし、触られてもいない）
	public static final int TOUCH_RESULT_ON     = 1;	// 触られ始めた
	public static final int TOUCH_RESULT_CHANGE = 2;	// 触られ方が変わった（指を滑らせて別の領域になった）
	public static final int TOUCH_RESULT_OFF    = 3;	// 離された（触られていない状態になった）

	public static final int CURSOR_KEY_NONE  = -1;

	/** 左端（二倍速） */
	public static final int CURSOR_KEY_LEFT2 	 = 1;
	/** 左矢印 */
	public static final int CURSOR_KEY_LEFT 	 = 2;
	/** 右矢印 */
	public static final int CURSOR_KEY_RIGHT 	 = 3;
	/** 右端（二倍速） */
	public static final int CURSOR_KEY_RIGHT2 	 = 4;

	
	/**
	 * Image levels passed to setImageLevel: 0 unpressed, 1 the normal arrow pressed, 2 the outer
	 * fast half pressed.
	 */
	private static final int KEY_STATE_OFF = 0;
	private static final int KEY_STATE_ON = 1;
	private static final int KEY_STATE_ON2 = 2;

	/**
	 * Offset added to the left edge of the touch box before the zones are tested; with 0 the zones
	 * start exactly at the box edge.
	 */
	private static final int TOUCH_SENSITIVITY = 0;

	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;
	private int mKeyType;
	private Rect mScreenViewRect;
	/**
	 * These sizes are static, so each new instance overwrites them for every existing instance.
	 */
	private static int mPopupWidth;			// ポップアップウィンドウの大きさ（幅）
	private static int mPopupHeight;		// ポップアップウィンドウの大きさ（高さ）
	private static int mLongWidth;			// カーソルキーの画像サイズ（幅）
	private static int mBlankWidth;			// カーソルキーの間の余白（幅）
	
	// constructor
	public CursorKeysPopupWindow(Context parent) {
		super(parent);

		// 実行環境により画像をスケーリングしないようにする
		BitmapFactory.Options opts = null;
		// Only this vendor build turns off density scaling; elsewhere opts stays null and
		// decodeResource scales the bitmaps, so their reported sizes are the scaled ones.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {	// Samsung 端末の場合
			opts = new BitmapFactory.Options();
			opts.inScaled = false;
		}

		Resources res = MazecIms.getInstance().getResources();
		int longWidth ;
		int blankWidth ;
		int popupHeight ;
		// smartphoneの場合で分岐。
		if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE && BuildConfig.DEVICE_NAME == BuildOption.DeviceName.NONE){
			longWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor"));
			popupHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_cursor"));
			blankWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor_blank"));
		} else {
			// The left-key bitmap supplies the popup height and the width of each arrow, and the
			// blank bitmap supplies the gap between the arrows.
			Bitmap bmp0 = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_left_n"), opts);
			Bitmap bmp1 = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_blank"), opts);
			popupHeight = bmp0.getHeight();
			longWidth = bmp0.getWidth();
			blankWidth = bmp1.getWidth();
		}

		mPopupHeight = popupHeight;
		mLongWidth = longWidth;
		mBlankWidth = blankWidth;
		// Two arrows plus the gap; for example longWidth 60 and blankWidth 20 give a popup width
		// of 140.
		mPopupWidth = mLongWidth * 2 + mBlankWidth;

		LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);
		mImageViewLeft = (ImageView)view.findViewById(RHelper.getResource("id.cursor_left"));
		mImageViewRight = (ImageView)view.findViewById(RHelper.getResource("id.cursor_right"));

		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);
		// Starting at NONE means the first touch that lands on a key returns TOUCH_RESULT_ON.
		mKeyType = CURSOR_KEY_NONE;

		// Stays empty until popup() runs, and an empty Rect contains no point, so touch() before
		// popup() always yields CURSOR_KEY_NONE.
		mScreenViewRect = new Rect();

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(view);
		setBackgroundDrawable(null);            // 背景なし
		setTouchable(true);                     // ウィンドウ内のタッチ処理を許可
		setOutsideTouchable(true);              // ウィンドウ外のタッチ処理を許可
	}

	
	/**
	 * キーがタッチされていることを示す。
	 * タッチされた位置がどのキーなのかを判定し、キーを押された風に表示させる。
	 * 
	 * @param x, y タッチされている位置
	 * @return TOUCH_RESULT_KEEP   = 0;	// 触られている状態に変化なし（離されてもいないし、触られてもいない）
	 * 		   TOUCH_RESULT_ON     = 1;	// 触られ始めた
	 * 		   TOUCH_RESULT_CHANGE = 2;	// 触られ方が変わった（指を滑らせて別の領域になった）
	 * 		   TOUCH_RESULT_OFF    = 3;	// 離された（触られていない状態になった）
	 */
	@Override
	public int touch(int x, int y) {
		// Both keys are reset before the zone test, so a point outside the box or in the gap
		// leaves mKeyType NONE with both arrows unpressed.
		int old_type = mKeyType;
		
		mKeyType = CURSOR_KEY_NONE;
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);

		if (mScreenViewRect.contains(x, y)) {
			int gx = mScreenViewRect.left + TOUCH_SENSITIVITY;

			// 高速左カーソル
			if (x < gx + mLongWidth / 2) {
				mKeyType = CURSOR_KEY_LEFT2;
				mImageViewLeft.setImageLevel(KEY_STATE_ON2);
			}
			// 通常左カーソル
			else if (x < gx + mLongWidth) {
				mKeyType = CURSOR_KEY_LEFT;
				mImageViewLeft.setImageLevel(KEY_STATE_ON);
			}
			// 左右キーの間の余白
			else if (x < gx + mLongWidth + mBlankWidth) {
				// nothing
			}
			// 通常右カーソル
			else if (x < gx + mPopupWidth - mLongWidth / 2) {
				mKeyType = CURSOR_KEY_RIGHT;
				mImageViewRight.setImageLevel(KEY_STATE_ON);
			}
			// 高速右カーソル
			else {
				mKeyType = CURSOR_KEY_RIGHT2;
				mImageViewRight.setImageLevel(KEY_STATE_ON2);
			}
		}
		// Order matters: NONE to NONE is KEEP, NONE to a key is ON, a key to NONE (including
		// sliding into the gap) is OFF, and a key to another key is CHANGE.
		if (old_type == mKeyType) {
			return TOUCH_RESULT_KEEP;		// 触られ方に変化なし
		}
		if (old_type == CURSOR_KEY_NONE) {
			return TOUCH_RESULT_ON;			// 触られ始めた
		}
		if (mKeyType == CURSOR_KEY_NONE) {
			return TOUCH_RESULT_OFF;		// 触られなくなった
		}
		return TOUCH_RESULT_CHANGE;			// 触られ方が変化した（キーから別キーにずれたなど）
	}
	

	/**
	 * 表示している矢印ボタンのタイプを返す
	 * 
	 * @return 選択されている矢印ボタンのID。選択されていない場合は{@link #CURSOR_KEY_NONE}
	 */
	@Override
	public int getKeyType() {
		return mKeyType;
	}
	
	
	/**
	 * ポップアップを表示する。
	 * 
	 * @param x, y		タッチ判定に使う画面上の基準点
	 * @param viewx, viewy	ポップアップウィンドウが表示される位置（基準点）
	 * @param width, height	ポップアップウィンドウの大きさ
	 */
	@Override
	public void popup(View view, int x, int y, int viewx, int viewy, int width, int height) {
		// ポップアップを表示
		showAtLocation(view, Gravity.NO_GRAVITY, viewx + (width - mPopupWidth) / 2, viewy + height - mPopupHeight);
		// Forces the window to the computed size, whatever size the content view reports.
		update(mPopupWidth, mPopupHeight);

		// The touch box applies the same centring and bottom alignment to x,y instead of
		// viewx,viewy, so later touch() points must be in the coordinate space of x,y. Example:
		// width 300, popupWidth 140 and height 200, popupHeight 50 give gx = x + 80 and gy = y +
		// 150.
		int gx = x + ((width - mPopupWidth) / 2);
		int gy = y + height - mPopupHeight;

		mScreenViewRect.set(gx + 0, gy + 0, gx + mPopupWidth + 0, gy + mPopupHeight + 0);
	}

	
}
