/*
 * Supplies the row height, text size and text padding from dimension resources, plus fixed 4-pixel
 * outer paddings, for the candidate grid laid out by the base class. Cell backgrounds are filled
 * by word type and by column parity, with a darker variant while a cell is pressed. Each row is
 * outlined with a 2-pixel white stroke over its bounding box.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;

/**
 * コンバート候補表示バー・ＮＡ向け
 */
public class CnvCandidatesViewNA extends CnvCandidatesView {
	
	private static final int COLOR_INPUT	 		  = Color.argb(255, 0xFF, 0xFF, 0xCC);
	private static final int COLOR_INPUT_TOUCHED  = Color.argb(255, 0xE6, 0xE6, 0xB8);
	private static final int COLOR_CONV_DARK      = Color.argb(255, 0xE6, 0xE6, 0xE6);
	private static final int COLOR_CONV_DARK_TOUCHED = Color.argb(255, 0xCF, 0xCF, 0xCF);
	private static final int COLOR_CONV_LIGHT     = Color.argb(255, 0xF6, 0xF6, 0xF6);
	private static final int COLOR_CONV_LIGHT_TOUCHED= Color.argb(255, 0xDD, 0xDD, 0xDD);
	private static final int COLOR_CORR_DARK      = Color.argb(255, 0xDD, 0xDD, 0xFF);
	private static final int COLOR_CORR_DARK_TOUCHED = Color.argb(255, 0xC7, 0xC7, 0xE6);
	private static final int COLOR_CORR_LIGHT     = Color.argb(255, 0xED, 0xED, 0xFF);
	private static final int COLOR_CORR_LIGHT_TOUCHED= Color.argb(255, 0xD5, 0xD5, 0xD5);
	private static final int COLOR_BORDER   			= Color.argb(255, 0xFF, 0xFF, 0xFF);
	
	private Paint mPaintFill;
	private Paint mPaintStroke;
	
	public CnvCandidatesViewNA(Context context) {
		super(context);
	}
	
	public CnvCandidatesViewNA(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	@Override
	protected void init() {
		super.init();
		
		// The base constructor calls this override; these paint fields have no initializers that
		// could overwrite them once it returns.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.FILL);
		mPaintFill = p;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(COLOR_BORDER);
		mPaintStroke = p;
	}
	
	@Override
	protected int getRowHeight(Resources res) {
		return res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_h"));
	}
	
	@Override
	public float getTextSize(Resources res) {
		return res.getDimension(RHelper.getResource("dimen.cnv_candates_bar_text_size"));
	}

	@Override
	public int getTextPadding(Resources res){
		return res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_text_padding"));
	}
	

	//========================================
	// Override functions
	//========================================

	@Override
	protected void drawCellBackground(Canvas canvas, CandidateCell cell, int cellIndex, boolean touched) {
		// Even column indexes, counted from each row's start, use the DARK colors and odd ones the
		// LIGHT colors, so neighbors alternate; the third cell in a row has index 2 and is dark.
		boolean carryOdd = cellIndex % 2 == 0;
		int color = 0;
		switch(cell.word.getWordType()){
		// Type 5 and the default case alternate by column; type 1 uses a single pair whatever its
		// position.
		case 5:
			color = touched ? (carryOdd ? COLOR_CORR_DARK_TOUCHED : COLOR_CORR_LIGHT_TOUCHED) : carryOdd ? COLOR_CORR_DARK : COLOR_CORR_LIGHT;
			break;
		case 1:		/* 入力テキスト項目はデフォルト背景と色を変える */
			color = touched ? COLOR_INPUT_TOUCHED : COLOR_INPUT;
			break;
		default:
			color = touched ? (carryOdd ? COLOR_CONV_DARK_TOUCHED : COLOR_CONV_LIGHT_TOUCHED) : carryOdd ? COLOR_CONV_DARK : COLOR_CONV_LIGHT;
			break;
		}
		
		Paint paint = mPaintFill;
		paint.setColor(color);
		canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, paint);
	}
	
	@Override
	protected void drawLineBorder(Canvas canvas, CandidatesLine line, boolean head, boolean tail) {
		// head and tail are ignored, so every row gets the same outline around the box set at the
		// end of initView.
		canvas.drawRect(line.left, line.top,  line.right, line.bottom, mPaintStroke);
	}
	
	@Override
	protected int getBottomPadding(Resources res) {
		// Raw pixel values, not scaled by display density.
		return 4;
	}
	
	@Override
	protected int getLeftPadding(Resources res) {
		return 4;
	}
	
	@Override
	protected int getRightPadding(Resources res) {
		return 4;
	}
	
	@Override
	protected int getTopPadding(Resources res) {
		return 4;
	}

}
