/*
 * Input-mode row of the menu, with buttons for stroke (1), text (2) and keyboard (3). The value
 * returned on a tap is handed straight to the input method as the new input mode. initView enables
 * the stroke button only when stroke input is possible and the keyboard button only outside
 * re-edit. It then gives each button its selected or normal icon based on the current mode.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * Menuの入力モード選択ビューのクラス.
 *
 */
public class MenuSelectInputMode extends MenuSelectBase {
	public MenuSelectInputMode(Context context) {
		super(context);
	}

	public MenuSelectInputMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView(int index) {
		// The index is the current input mode, which the popup reads from the input method.
		super.initView(index);
		int idStroke = RHelper.getResource("id.input_mode_stroke");
		int idMazec = RHelper.getResource("id.input_mode_text");
		int idKeyboard = RHelper.getResource("id.input_mode_keyboard");
		MazecIms ims = MazecIms.getInstance();
		// These codes must match the input mode constants, since MenuPopupWindow passes them to
		// setInputMode unchanged.
		setOnClickListener(idStroke, 1, ims.canInputStroke());
		setOnClickListener(idMazec, 2, true);
		setOnClickListener(idKeyboard, 3, !ims.isInReedit() );
		Resources res = MazecIms.getInstance().getResources();
		// Each of the three buttons gets the "_s" image if it holds the current mode and the "_n"
		// image otherwise. A new bitmap is decoded every time.
		if (mSelected == 1) {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_s"));
			((ImageView)findViewById(idStroke)).setImageBitmap(bmp);
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_n"));
			((ImageView)findViewById(idStroke)).setImageBitmap(bmp);
		}
		if (mSelected == 2) {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_s"));
			((ImageView)findViewById(idMazec)).setImageBitmap(bmp);
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_n"));
			((ImageView)findViewById(idMazec)).setImageBitmap(bmp);
		}
		if (mSelected == 3) {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_s"));
			((ImageView)findViewById(idKeyboard)).setImageBitmap(bmp);
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_n"));
			((ImageView)findViewById(idKeyboard)).setImageBitmap(bmp);
		}
	}

	@Override
	protected void onSelect(int index) {
		// Only the base behavior runs: the value is stored and the listener is notified.
		super.onSelect(index);
	}
}
