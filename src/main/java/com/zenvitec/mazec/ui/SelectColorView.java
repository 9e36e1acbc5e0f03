/*
 * LinearLayout that switches between one button showing the current pen colour and an expanded
 * palette of colour swatches. Child 0 is the button, and the later children are the swatches.
 * initView must run once the children exist: it wires the button to open the palette and each
 * swatch id to its colour. Picking a swatch or calling setDispSelected collapses the palette, and
 * the listener hears of these mode changes through onDispChange. updateView draws either state
 * through image levels.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class SelectColorView extends LinearLayout {
	
	/** DispMode */
	private static final int MODE_SELECTED_COLOR = 0x0001;
	private static final int MODE_COLOR_LIST = 0x0002;

	private static final int COLOR_NOT_SELECTED = 0;
	/**
	 * Image levels for swatches; 0 also serves as the button level for black.
	 */
	private static final int COLOR_SELECTED = 1;
	
	
	/**
	 * onDispChange gets true when the palette opens and false when it closes; onSelect follows a
	 * swatch pick.
	 */
	public interface OnSelectColorListener {
		void onDispChange(boolean isColorSelect);
		void onSelect(int color);
	}
	private OnSelectColorListener mOnSelectColorListener = null;
	
	private int mDispMode = MODE_SELECTED_COLOR;
	private int mSelectedColor = StrokeConstants.DEFAULT_STROKE_COLOR;
	

	
	//--- public メソッド
	public SelectColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectColorView(Context context) {
		super(context);
	}

	public void initView(int selectedColor, boolean isColorSelect) {
		// Sets the mode without notifying the listener.
		mDispMode = isColorSelect ? MODE_COLOR_LIST : MODE_SELECTED_COLOR;
		mSelectedColor = selectedColor;
		
		if (getChildCount() > 0) {
			((ImageView)getChildAt(0)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//--- 色リスト表示
					mDispMode = MODE_COLOR_LIST;
					updateView();
					if (mOnSelectColorListener != null) {
						mOnSelectColorListener.onDispChange(true);
					}
				}
			});
		}
		
		//--- 各色押下
		setOnClickListener(RHelper.getResource("id.color_palette_black"), StrokeConstants.LINECOLOR_BLACK);
		setOnClickListener(RHelper.getResource("id.color_palette_gray"), StrokeConstants.LINECOLOR_GRAY);
		setOnClickListener(RHelper.getResource("id.color_palette_red"), StrokeConstants.LINECOLOR_RED);
		setOnClickListener(RHelper.getResource("id.color_palette_blue"), StrokeConstants.LINECOLOR_BLUE);
		setOnClickListener(RHelper.getResource("id.color_palette_green"), StrokeConstants.LINECOLOR_GREEN);
		setOnClickListener(RHelper.getResource("id.color_palette_yellow"), StrokeConstants.LINECOLOR_YELLOW);
		setOnClickListener(RHelper.getResource("id.color_palette_white"), StrokeConstants.LINECOLOR_WHITE);
		setOnClickListener(RHelper.getResource("id.color_palette_pink"), StrokeConstants.LINECOLOR_PINK);
		
		updateView();
	}
	
	/**
	 * Overloads View.setOnClickListener by arity, binding the found child rather than this view.
	 */
	private void setOnClickListener(int id, final int color) {
		View view = findViewById(id);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectColor(color);
				}
			});
		}
	}

	private void onSelectColor(int color) {
		mDispMode = MODE_SELECTED_COLOR;
		mSelectedColor = color;
		if (mOnSelectColorListener != null) {
			// The close notice goes out before the new colour.
			mOnSelectColorListener.onDispChange(false);
			mOnSelectColorListener.onSelect(mSelectedColor);
		}
		updateView();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabling also disables the button and collapses an open palette, which notifies the
		// listener.
		ImageView button = (ImageView)getChildAt(0);
		button.setEnabled(enabled);
		
		//--- 色リスト表示中止
		if (!enabled) {
			setDispSelected();
		}
	}

	public void updateView() {
		final int childCount = getChildCount();
		if (childCount > 0) {
			ImageView button = (ImageView)getChildAt(0);
			if (mDispMode == MODE_SELECTED_COLOR) {
				// The collapsed state shows no palette background.
				setBackgroundResource(0);
				
				//--- 表示しているもののみ表示 (0番目はON = ボタン)
				button.setVisibility(View.VISIBLE);
				for (int i = 1; i < childCount; i++) {
					View view = getChildAt(i);
					view.setVisibility(View.GONE);
				}
				
				//--- ボタン色設定
				int level = COLOR_NOT_SELECTED;
				if (mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
					level = COLOR_NOT_SELECTED;
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
					level = 1; // gray
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_WHITE) {
					level = 2; // white
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_RED) {
					level = 3; // red
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
					level = 4; // blue
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
					level = 5; // green
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
					level = 6; // yellow
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
					level = 7; // pink
				}
				button.setImageLevel(level);
			} else {
				//--- SelectColor View  BG 設定
				setBackgroundResource(RHelper.getResource("drawable.color_palette_back"));
				
				//--- ボタンは非表示
				button.setVisibility(View.GONE);
				
				//--- 各色は選択解除
				for (int i = 1; i < childCount; i++) {
					// Every child after the button is cast to ImageView, so the layout must hold
					// only ImageViews there.
					ImageView view = (ImageView)getChildAt(i);
					view.setVisibility(View.VISIBLE);
					view.setImageLevel(COLOR_NOT_SELECTED);
				}

				//--- 選択された色のみ選択
				int id = RHelper.getResource("id.color_palette_black");
				if (mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
					id = RHelper.getResource("id.color_palette_black");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
					id = RHelper.getResource("id.color_palette_gray");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_RED) {
					id = RHelper.getResource("id.color_palette_red");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
					id = RHelper.getResource("id.color_palette_blue");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
					id = RHelper.getResource("id.color_palette_green");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
					id = RHelper.getResource("id.color_palette_yellow");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_WHITE) {
					id = RHelper.getResource("id.color_palette_white");
				} else if (mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
					id = RHelper.getResource("id.color_palette_pink");
				}
				ImageView imgView = (ImageView)findViewById(id);
				if (imgView != null) {
					imgView.setImageLevel(COLOR_SELECTED);
				}
			}
		}
	}
	
	
	//--- public メソッド
	/**
	 * 色リスト表示中の場合、選択済み色表示へ設定しリスナーへ通知する
	 */
	public void setDispSelected() {
		// Does nothing when the palette is already collapsed, so the listener gets no repeat
		// notice.
		if (mDispMode == MODE_COLOR_LIST) {
			mDispMode = MODE_SELECTED_COLOR;
			updateView();
			if (mOnSelectColorListener != null) {
				mOnSelectColorListener.onDispChange(false);
			}
			
		}
	}
	
	public void setOnSelectColorListener(OnSelectColorListener listener) {
		// Holds one listener, replacing any earlier one; null stops notifications, since each call
		// checks for it.
		mOnSelectColorListener = listener;
	}
}
