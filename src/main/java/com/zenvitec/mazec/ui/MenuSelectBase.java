/*
 * Base view for one row of menu choices. Subclasses call initView with the current value, then
 * register buttons through setOnClickListener(id, value, enabled). A tap stores that value in
 * mSelected and passes it to the listener set by the popup. When the width is not fixed, onMeasure
 * derives it from the number of visible buttons. The space count is stored here for subclasses and
 * popups to read and override.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * Menuの各項目選択部のベースクラス.
 *
 */
public class MenuSelectBase extends FrameLayout {
	/**
	 * -1 marks that nothing has been selected yet.
	 */
	protected int mSelected = -1;
	private OnSelectListener mOnSelectListener = null;
	/**
	 * 項目の選択が変更された時に通知がくるリスナ.
	 */
	interface OnSelectListener {
		public void onSelect(int index);
	}
	/**
	 * スペースの数
	 */
	protected int mCountOfItemSpace;
	 
	public MenuSelectBase(Context context) {
		super(context);
	}
	public MenuSelectBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ボタン状態変更手続.
	 * @param index 選択位置を示す
	 */
	protected void initView(int index) {
		// Only the index is stored here. Subclasses decide which buttons to show and highlight.
		mSelected = index;
	}
	/**
	 * 設定値変更時の処理.
	 * @param selected 選択値インデックス
	 */
	protected void onSelect(int selected) {
		// The selection is stored before the listener runs, so getters called from the listener
		// already return the new value.
		mSelected = selected;
		if( mOnSelectListener != null ) {
			mOnSelectListener.onSelect(selected);
		}
	}
	/**
	 * 選択インデックスの取得
	 */
	public int getSelectedIndex() {
		return mSelected;
	}

	/**
	 * 項目選択のリスナをセットする.
	 * @param listener リスナ
	 */
	public void setOnSelectListener(OnSelectListener listener) {
		mOnSelectListener = listener;
	}
	/**
	 * インジケータを押下した時の動作をセットする.
	 * @param id インジケータのIDを指定する
	 * @param value 選択した時に返す値を設定する
	 */
	protected void setOnClickListener(int id, final int value) {
		setOnClickListener(id, value, true);
	}
	/**
	 * インジケータを押下した時の動作をセットする.
	 * @param id インジケータのIDを指定する
	 * @param value 選択した時に返す値を設定する
	 * @param enabled イベント処理を有効にするか否か.<br>
	 * 			      false の場合、非表示に設定される
	 */
	protected void setOnClickListener(int id, final int value, boolean enabled) {
		View view = findViewById( id );
		if( view != null ) {
			// Each button returns a fixed value, not its position. Several buttons may share a
			// value when only one of them is ever visible.
			if( enabled ) {
				view.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelect( value );
					}
				});
			}
			else {
				// A disabled button is removed with GONE, which also takes it out of the width
				// computed in onMeasure.
				view.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * インジケータ幅の再整形.<br>
	 * 幅が指定されていない場合、表示中の子要素の数から幅を算出する
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// An exact width from the parent is kept. Any other mode is replaced by the computed
		// width, and the height measured by the base is kept.
		if( MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ) {
			// 幅を希望サイズより小さくされると困るので自前で算出し直す
			LinearLayout ll = (LinearLayout)findViewById( RHelper.getResource("id.linearLayoutTop") );
			if( ll != null ) {
				// 基準要素のサイズを取得する
				int desireWidth = MazecIms.getInstance().getResources().getDimensionPixelSize( RHelper.getResource("dimen.menu_select_item_desire_width") );

				// 領域幅最大値を算出する
				int childWidthMax = this.getPaddingLeft()+this.getPaddingRight();
				// The total starts from this view's padding plus the top layout's margins and
				// padding.
				ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)ll.getLayoutParams();
				if( mp != null ) {
					childWidthMax += mp.leftMargin + mp.rightMargin;
				} 
				childWidthMax += ll.getPaddingLeft() + ll.getPaddingRight();
				int count = ll.getChildCount();
				// Each visible child adds the desired item width plus its margins. With 0 padding,
				// 4+4 layout margins, 2+2 layout padding and three children of 48 with 1+1
				// margins, the width is 12 + 3×50 = 162.
				for( int i = 0; i < count; i++ ) {
					// 基準幅＋マージンを算出する
					View view = ll.getChildAt(i);
					if( view != null && view.getVisibility() != View.GONE ) {
						childWidthMax += desireWidth;
						mp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
						if( mp != null ) {
							childWidthMax += mp.leftMargin + mp.rightMargin;
						}
					}
				}
				// この領域の幅を設定する
				setMeasuredDimension(childWidthMax, getMeasuredHeight());
			}
		}
	}

	/**
	 * スペース数の設定.
	 * @param countOfItemSpace スペース数
	 */
	protected void setCountOfItemSpace(int countOfItemSpace) {
		mCountOfItemSpace = countOfItemSpace;
	}
	/**
	 * スペース数の取得.
	 */
	protected int getCountOfItemSpace( ) {
		return mCountOfItemSpace;
	}
}
