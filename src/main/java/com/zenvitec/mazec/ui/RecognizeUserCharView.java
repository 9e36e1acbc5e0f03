/*
 * Custom view that draws a string centred on a filled label, inset by a border strip, and draws a
 * coloured outline when the view is selected. initCommon loads the sizes from dimension resources
 * and builds one shared Paint with fixed font metrics. onMeasure sizes the view from the text and
 * padding. onDraw reuses that Paint, switching style and colour for each step. setText triggers a
 * new measure and a redraw, while setCategoryColor only redraws.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.mazec.RHelper;

public class RecognizeUserCharView extends View {
	private static final int			TEXT_COLOR						= Color.BLACK;
    private static final int			SELECTED_BORDER_COLOR			= Color.rgb( 0x0d, 0x9f, 0xbe );

	private Paint						mPaint;
	private Paint.FontMetrics			mFontMetrics;
	private String						mText;
	private int							mColor;
	/**
	 * Padding and border sizes come from getDimensionPixelSize, so they hold whole pixels.
	 */
	private float						mTextPadding;
	private float						mBorderAreaWidth;
	private float						mBorderLineWidth;

	public RecognizeUserCharView(Context context) {
		super(context);
		initCommon( context );
	}
	
	public RecognizeUserCharView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCommon( context );
	}

	public RecognizeUserCharView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCommon( context );
	}

	private void initCommon( Context context ) {
		Resources	res			= context.getResources();
		float 		textSize	= res.getDimension( RHelper.getResource("dimen.recog_user_char_text_size" 		) );
		mTextPadding	= res.getDimensionPixelSize	( RHelper.getResource("dimen.recog_user_char_padding" ) );
		mBorderAreaWidth	= res.getDimensionPixelSize	( RHelper.getResource("dimen.recog_user_char_border_area_width" ) );
		mBorderLineWidth	= res.getDimensionPixelSize	( RHelper.getResource("dimen.recog_user_char_border_line_width" ) );
		
        mPaint = new Paint();
        mPaint.setAntiAlias( true );
        mPaint.setDither( true );
        mPaint.setTextSize( textSize );
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Metrics are read once for the fixed text size; ascent is negative, descent positive.
        mFontMetrics = mPaint.getFontMetrics();
	}
	
	/**
	 * returns a string to be displayed in this view.
	 * @return a string to be displayed in this view.
	 */
	public String getText() {
		return mText;
	}
	
	public void setText( String text ) {
		mText = text;
		// The measured width depends on the text, so layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}
	
	public void setCategoryColor( int categoryColor ) {
		mColor = categoryColor;
		// Only the fill colour changes, so the size stays and a redraw is enough.
		invalidate();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode( widthMeasureSpec );
        int heightSpecMode = MeasureSpec.getMode( heightMeasureSpec );
        int widthSpecSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSpecSize = MeasureSpec.getSize( heightMeasureSpec );

        // Line height plus padding and border on both sides; ascent -30, descent 8, padding 4 and
        // border 2 give 30 + 8 + 12 = 50.
        int viewHeight = (int)Math.ceil( -mFontMetrics.ascent + mFontMetrics.descent + ( mTextPadding + mBorderAreaWidth ) * 2 );

        int viewWidth;
        if( widthSpecMode == MeasureSpec.EXACTLY ) {
            // 親Viewにぴったり収まる幅でよい
        	viewWidth = widthSpecSize;
        }
        else {
        	// width_padding * 2 + mTextWidthを満たす幅
            viewWidth = (int)Math.ceil( mPaint.measureText(mText, 0, mText.length()) + ( mTextPadding + mBorderAreaWidth ) * 2 );
            // Keeps the label at least as wide as it is tall, so one short character still yields
            // a square.
            viewWidth = Math.max( viewWidth, viewHeight );

        	if( widthSpecMode==MeasureSpec.AT_MOST ) {
        		// 親Viewからのサイズ指定があるので、そのサイズが許可される範囲ならそれを使用
        		viewWidth = Math.min( widthSpecSize, viewWidth );
        	}
        	
        }
    
        // Height follows the same rule as width: exact specs win, AT_MOST caps the natural height,
        // and UNSPECIFIED keeps it.
        int heightMeasureSize = viewHeight;
        if( heightSpecMode != MeasureSpec.EXACTLY ) {
        	if( heightSpecMode==MeasureSpec.AT_MOST )
        		// 親Viewからのサイズ指定があるので、そのサイズが許可される範囲ならそれを使用
        		heightMeasureSize = Math.min( viewHeight, heightSpecSize );
        }
        else {
        	heightMeasureSize = heightSpecSize;
        }
    
        setMeasuredDimension( viewWidth, heightMeasureSize );
    }
	
    
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		
		// ラベル背景を描画
		mPaint.setStyle( Paint.Style.FILL );
		mPaint.setColor( mColor );
		// The fill stays inside the border strip, leaving room for the selection outline.
		canvas.drawRect( mBorderAreaWidth, mBorderAreaWidth, w-mBorderAreaWidth, h-mBorderAreaWidth, mPaint );

		// text
        mPaint.setColor( TEXT_COLOR );
        // The baseline sits one ascent below the padding, so the glyph tops start at the padding;
        // x is the centre because the Paint aligns text to CENTER.
        canvas.drawText( mText, 0, mText.length(), w/2, mBorderAreaWidth+mTextPadding+-mFontMetrics.ascent, mPaint );

        // 選択中枠線
        if( isSelected() ) {
        	// Style and colour stay set on the shared Paint; the next onDraw resets the style to
        	// FILL before filling.
        	mPaint.setStyle( Paint.Style.STROKE );
            mPaint.setColor( SELECTED_BORDER_COLOR );
            mPaint.setStrokeWidth( mBorderLineWidth );
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // outline inside the view bounds.
            float halfWidth = mBorderLineWidth / 2;
            canvas.drawRect( halfWidth, halfWidth, w-halfWidth, h-halfWidth, mPaint );
        }

	}
}
