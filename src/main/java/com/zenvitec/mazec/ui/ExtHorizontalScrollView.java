package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollViewの拡張
 * 
 *
 */
public class ExtHorizontalScrollView extends HorizontalScrollView {
	/**
	 * スクロール時のイベント通知用リスナ
	 */
	public interface OnHorizontalScrollListener {
		/**
		 * onLayouting is called after every layout pass, once children have been positioned.
		 */
		void onScrollChanged(ExtHorizontalScrollView v, int l, int t, int oldl, int oldt);
		void onLayouting(ExtHorizontalScrollView v);
	}
	
	/**
	 * スクロール時のイベント通知用リスナ
	 */
	private OnHorizontalScrollListener mScrollListener = null;

	/**
	 * スクロールのフリングを無効化するフラグ。
	 * true:無効 false:有効
	 */
	private boolean mDisableFling = false;
	
	/* ====================================================================
	 * Constructor
	 * ==================================================================*/
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
    public ExtHorizontalScrollView(Context context) {
    	// 属性はnullを設定。
		super(context, null);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 属性
     */
    public ExtHorizontalScrollView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    /**
     * コンストラクタ
     *  
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public ExtHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
	/* ====================================================================
	 * Public Method
	 * ==================================================================*/

    /**
     * スクロールイベントを通知されるリスナを登録する。
     * 
     * @param lis 登録するリスナ
     */
    public void setScrollListener(OnHorizontalScrollListener lis) {
		mScrollListener = lis;
    }
	
    /**
	 * スクロールのフリングを無効化する
	 * 
	 * @param disable true:無効 false:有効
	 */
	public void disableFling(boolean disable) {
		mDisableFling = disable;
	}
	
	/**
	 * スクロールのフリングを実行する
	 * 
	 * @param velocityX 速度
	 */
	@Override
	public void fling(int velocityX) {
		if (mDisableFling) {
			// When fling is disabled, the velocity is forced to 0 instead of skipping the call.
			super.fling(0);
		} else {
			super.fling(velocityX);
		}
	}

	
	/**
	 * 右方向へスクロール可能かを返す
	 * 
	 * @return スクロール可能ならtrue
	 */
	public boolean canScrollRight() {
		// True whenever the view is scrolled away from its left edge.
		if(0 < getScrollX()) {
			return true;
		}
		return false;
	}

	/**
	 * 左方向へスクロール可能かを返す
	 * 
	 * @return スクロール可能ならtrue
	 */
	public boolean canScrollLeft() {
		// True while the viewport's right edge is short of the range. For example, scrollX 100 +
		// width 300 = 400 < range 500.
		int end = getScrollX() + getWidth();
		if(end < computeHorizontalScrollRange()) {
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
		// super runs first, so the listener sees the updated scroll position.
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (mScrollListener != null) {
			mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

    /**
     * レイアウト変更時に呼び出される
     * 
     * @param changed 変更フラグ
     * @param l レイアウトの左位置
     * @param t レイアウトの上位置
     * @param r レイアウトの右位置
     * @param b レイアウトの下位置
     */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (mScrollListener != null) {
			mScrollListener.onLayouting(this);
		}
	}
	
}
