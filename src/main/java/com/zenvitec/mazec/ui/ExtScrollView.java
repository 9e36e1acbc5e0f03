package com.zenvitec.mazec.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExtScrollView extends ScrollView {
	/**
	 *  @fixme
	 *  Android2.2の場合、最上/最下にスクロールしきったあと勢い良くドラッグすると
	 *  flingしてスクロールが途中で止まっているように見える。
	 *  スクロール量自体はscrollTo()で設定しているため問題ないが、見た目が変。
	 */
	private static boolean mIsAndroid2_2 = false;

	private int mFadingEdgeColor = 0;
	
	/* ====================================================================
	 * Constructor
	 * ==================================================================*/
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
    public ExtScrollView(Context context) {
    	// 属性はnullを設定。
		super(context, null);
		
		// This static flag is set by every constructor. It depends only on the platform release,
		// so it is the same for all instances.
		mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 属性
     */
    public ExtScrollView(Context context, AttributeSet attrs) {
    	super(context, attrs);
		mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
    }

    /**
     * コンストラクタ
     *  
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public ExtScrollView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
    }
    
	/* ====================================================================
	 * Public Method
	 * ==================================================================*/
    
	/**
	 * スクロールのフリングを実行する
	 * <p>
	 * Android2.2の場合、最上/最下にスクロールしきったあと勢い良くドラッグしても
	 * flingしないようにする(スクロールインジケータを表示させない)ことで、
	 * 上記@fixmeの問題を回避する
	 * 
	 * @param velocityY 速度
	 */
	@Override
	public void fling(int velocityY) {
		// Only on 2.2, a fling toward an edge that has already been reached is zeroed. A negative
		// velocity means upward.
		if(mIsAndroid2_2) {
			// Android2.2の場合
			if( ((velocityY < 0) && !canScrollTop()) || ((velocityY > 0) && !canScrollBottom()) ) {
				// 最上、あるいは最下まで移動している状態でドラッグする方向がそれ以上スクロール出来ない
				// 方向だったらスクロールしないようにする
				velocityY = 0;
			}
		}
		super.fling(velocityY);
	}

	/**
	 * 上方向へスクロール可能かを返す
	 * 
	 * @return スクロール可能ならtrue
	 */
	public boolean canScrollTop() {
		// スクロール量取得
		int top = getScrollY();
		if(0 < top) {
			return true;
		}
		return false;
	}

	/**
	 * 下方向へスクロール可能かを返す
	 * 
	 * @return スクロール可能ならtrue
	 */
	public boolean canScrollBottom() {
		// Example: scrollY 200 + height 400 = 600 < range 800, so the view can still scroll down.
		int end = getScrollY() + getHeight();
		if(end < computeVerticalScrollRange()) {
			return true;
		}
		return false;
	}

	/**
	 * スクロール時に呼び出される
	 * 
	 * @param l 横スクロール量
	 * @param t 縦スクロール量
	 * @param oldl 直前の横スクロール量
	 * @param oldt 直前の縦スクロール量
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// On 2.2, super.onScrollChanged is never called. At either end, a synthetic down/up pair
		// is fed into onTouchEvent to stop the fling.
		if(mIsAndroid2_2) {
			// Android2.2の場合
			if(!canScrollTop() || !canScrollBottom()) {
				// 最上、あるいは最下にいる場合
				long now = System.currentTimeMillis();
				// 強引だがダミーのタッチイベントを発行して
				// スクロールを止めるようにする
				onTouchEvent( MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0) );
				onTouchEvent( MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0) );
			}
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public void setFadingEdgeColor(int color){
		mFadingEdgeColor = color;
	}
	
	@Override
	public int getSolidColor(){
		// 0 means unset, so a fully transparent black edge color cannot be chosen.
		if(mFadingEdgeColor != 0){
			return mFadingEdgeColor;
		}
		return super.getSolidColor();
	}
}
