/*
 * Menu variant whose layout holds a single pen-style row instead of separate line-width and
 * line-color rows. loadView fills that row from the input method's pen styles. arrange lines up
 * the pen and language rows with the filter row's space count.
 */
package com.zenvitec.mazec.ui;

import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * メニューポップアップウィンドウ.<br>
 * ペン選択を含むレイアウトを取り扱うクラスである.
 */
public class MenuPopupWindowNA extends MenuPopupWindow {
	/**
	 * コンストラクタ.
	 * @param ims 入力メソッド
	 */
	public MenuPopupWindowNA(MazecIms ims, String curText) {
		super(ims, curText);
		
	}

	/**
	 * メニュー表示前の再配置処理.
	 */
    @Override
	protected void arrange() {
		View contentView = this.getContentView();
		MenuSelectFilter msf = (MenuSelectFilter)contentView.findViewById( RHelper.getResource("id.menu_select_filter") );
		MenuSelectPen msp = (MenuSelectPen)contentView.findViewById( RHelper.getResource("id.menu_select_pen") );
		// The pen row takes the filter's space count only when both rows are shown.
		if( msf != null && msf.getVisibility() == View.VISIBLE && 
			msp != null && msp.getVisibility() == View.VISIBLE ) {
			msp.setCountOfItemSpace(msf.getCountOfItemSpace());
		}
		// 多言語選択のスペースの整形
		MenuSelectLanguageArranger msim = (MenuSelectLanguageArranger)contentView.findViewById( RHelper.getResource("id.im_menu_select_language_arranger") );
		// The language row follows the filter if it is visible. Otherwise both the pen and
		// language rows get 8, the same default the filter sets in initView.
		if( msim != null && msim.isLanguageMenuVisible()) {
			if( msf != null && msf.getVisibility() == View.VISIBLE ) {
				msim.setCountOfItemSpace(msf.getCountOfItemSpace());
			}
			else if( msp != null && msp.getVisibility() == View.VISIBLE ) {
				msp.setCountOfItemSpace(8);
				msim.setCountOfItemSpace(8);
			}
		}
	}

    /**
     * レイアウトを読み込んで返す.
     */
    @Override
    protected View loadView(final MazecIms ims) {
		// ベースとなるレイアウトを読み込む
		View contentView = ims.getLayoutInflater().inflate(RHelper.getResource("layout.menu_popup_na"), null);

		// ペン関連のリスナ設定
        final MenuSelectPen msp = (MenuSelectPen)contentView.findViewById( RHelper.getResource("id.menu_select_pen") );
		if( msp != null ) {
			// The pen row is filled from the pen style list with the current pen selected. The
			// selected index is passed straight to setCurrentPenIndex.
			if( ims.canInputStroke() && ims.getInputMode() != MazecIms.INPUT_MODE_KEYBOARD) {
				msp.initView(ims.getPenStyles(),ims.getCurrentPenIndex());
				msp.setOnSelectListener( new MenuSelectBase.OnSelectListener() {
					@Override
					public void onSelect(int index) {
						ims.setCurrentPenIndex(index);
						delayedDismiss();
					}
				});
			}
			else {
				// 不可にする
				msp.setVisibility( View.GONE );
			}
		}
		return contentView;
    }

}
