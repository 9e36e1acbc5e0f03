/*
 * Draws a flat bar whose fill colour follows the input method's UI mode: the stroke colour by
 * default and the reedit colour while MazecIms reports reedit. Both colours are read once per
 * class from the MazecIms resources. onUIModeChanged swaps the paint colour and invalidates the
 * view so that onDraw repaints it.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * Stroke時とReedit時のUI変更通知を受けて、背景色を変更するためのView
 */
public class SimpleTopBarView extends View {
	
	private static int			mBkColorStroke;
	private static int			mBkColorReedit;
	private static int			mShadowColor = Color.argb(128, 170, 170, 170);
	
	private Paint	mPaint;
	
	private int		mBkColor;

	
	static {
		// Runs at class load, so MazecIms.getInstance() must already return an instance before the
		// first SimpleTopBarView is created.
		Resources resources = MazecIms.getInstance().getResources();
		mBkColorStroke = resources.getColor(RHelper.getResource("color.top_bar_bkcolor_stroke"));
		mBkColorReedit = resources.getColor(RHelper.getResource("color.top_bar_bkcolor_reedit"));
	}
	

	/**
	 * コンストラクタ
	 * Paintオブジェクトの初期化.
	 * @param context
	 */
	public SimpleTopBarView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * コンストラクタ
	 * Paintオブジェクトの初期化.
	 * @param context
	 * @param attrs
	 */
	public SimpleTopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
	    // ペイントを初期化する.
        Paint tmpPaint = new Paint();
        // アンチエイリアスを有効にする.
        tmpPaint.setAntiAlias(true);
        // ディザを有効にする.
        tmpPaint.setDither(true);
        // 線幅は2ピクセルとする.
        tmpPaint.setStrokeWidth(2);
        tmpPaint.setStyle(Paint.Style.FILL);
        mPaint = tmpPaint;
        
        //Stroke時と同じ背景色とする
        mBkColor = mBkColorStroke;
        
        mPaint.setColor( mBkColor );
        // The shadow falls 1.5 pixels down and to the right, in half-transparent grey.
        mPaint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
	}


	@Override
	public void onDraw(Canvas canvas) {
        int margin = 0;

        int w = getWidth();
        int h = getHeight();
        
        // The whole view is filled first; the shadowed rect then stops 2 pixels above the bottom
        // so its shadow shows there, e.g. for a view 100 pixels high the rect spans 0 to 98.
        canvas.drawColor(mBkColor);
        canvas.drawRect(margin, margin, w, h-2, mPaint);

	}
	
	/**
	 * MazecIms経由でUI Modeの変更を受けた際に呼び出されるメソッド
	 * @param ims
	 */
	void onUIModeChanged(MazecIms ims) {
		
		// Picks the reedit colour only while the IMS is in reedit, otherwise the stroke colour;
		// invalidate then schedules the repaint.
		mBkColor = ( ims.isInReedit() ) ? mBkColorReedit : mBkColorStroke;

		mPaint.setColor(mBkColor);
		invalidate();
	}

	
}
