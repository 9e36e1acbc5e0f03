/*
 * Menu variant whose layout holds separate line-width and line-color rows. loadView inflates the
 * layout and enables those rows only when stroke input is possible outside keyboard mode. Before
 * the menu is shown, arrange copies the line-color row's space count to the other rows so they
 * line up.
 */
package com.zenvitec.mazec.ui;

import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

/**
 * メニューポップアップウィンドウ.
 */
public class MenuPopupWindow7N extends MenuPopupWindow {
	/**
	 * コンストラクタ.
	 */
	public MenuPopupWindow7N(MazecIms ims, final String curText) {
		// The base constructor calls loadView, so the rows below are wired before the base wires
		// the shared controls.
		super(ims, curText);
	}

	/**
	 * メニュー表示前の再配置処理.
	 */
    @Override
	protected void arrange() {
		View contentView = this.getContentView();
		MenuSelectLineColor lc = (MenuSelectLineColor)contentView.findViewById( RHelper.getResource("id.menu_select_line_color") );				// 線の色
		MenuSelectLineWidth lw = (MenuSelectLineWidth)contentView.findViewById( RHelper.getResource("id.menu_select_line_width") );				// 線幅
		MenuSelectFilter msf = (MenuSelectFilter)contentView.findViewById( RHelper.getResource("id.menu_select_filter") );							// フィルタ
		// The line-color row sets the space count. This overwrites the 8 that the filter's
		// initView set, and the filter's override then hides dummy cells to match.
		if( lc != null && lc.getVisibility() == View.VISIBLE ) {
			int countOfItemSpace = lc.getCountOfItemSpace();	// ペン色のスペースの個数
			if( lw != null && lw.getVisibility() == View.VISIBLE ) {
				lw.setCountOfItemSpace(countOfItemSpace);
			}
			if( msf != null && msf.getVisibility() == View.VISIBLE ) {
				msf.setCountOfItemSpace(countOfItemSpace);
			}
		}

		// 多言語選択のスペースの整形
		MenuSelectLanguageArranger msim = (MenuSelectLanguageArranger)contentView.findViewById( RHelper.getResource("id.im_menu_select_language_arranger") );
		// The language row copies the filter's count if the filter is visible, and otherwise the
		// line-width row's count.
		if( msim != null && msim.isLanguageMenuVisible()) {
			if( msf != null && msf.getVisibility() == View.VISIBLE ) {
				msim.setCountOfItemSpace(msf.getCountOfItemSpace());
			}
			else if( lw != null && lw.getVisibility() == View.VISIBLE ) {
				msim.setCountOfItemSpace(lw.getCountOfItemSpace());
			}
		}
	}

    /**
     * レイアウトを読み込んで返す.
     */
    @Override
    protected View loadView(final MazecIms ims) {
		MazecPreferences prefs = MazecIms.getInstance().getPrefs();

		// ベースとなるレイアウトを読み込む
		boolean canInputStroke = ims.canInputStroke();
		int inputMode = ims.getInputMode();
		// The layout is inflated with no parent, so it gets no parent layout parameters here.
		View contentView = ims.getLayoutInflater().inflate(RHelper.getResource("layout.menu_popup_7n"), null);

        // 線幅選択のリスナ設定
        final MenuSelectLineWidth mslw = (MenuSelectLineWidth)contentView.findViewById( RHelper.getResource("id.menu_select_line_width") );
		if( mslw != null ) {
			// Line width and color can only be chosen when stroke input is possible and the
			// keyboard is not active. Otherwise both rows are removed.
			if( canInputStroke && inputMode != MazecIms.INPUT_MODE_KEYBOARD) {	// 線幅関連
				mslw.initView( prefs.lineWidthType );
				mslw.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
					@Override
					public void onSelect(int index) {
						// The value comes from the control's own getter, not the raw index, before
						// the delayed close.
						ims.setLineWidthType( mslw.getSelectedLineWidth() );
						delayedDismiss();
					}
				});
			}
			else {
				// 不可にする
				mslw.setVisibility( View.GONE );
			}
		}

		// 線の色選択のリスナを設定する
		final MenuSelectLineColor mslc = (MenuSelectLineColor)contentView.findViewById( RHelper.getResource("id.menu_select_line_color") );
		if( mslc != null ) {
			if( canInputStroke && inputMode != MazecIms.INPUT_MODE_KEYBOARD ) {	// 線の色関連
				mslc.initView( prefs.lineColor );
				mslc.setOnSelectListener( new MenuSelectBase.OnSelectListener() {
					@Override
					public void onSelect(int index) {
						ims.setLineColor( mslc.getSelectedLineColor() );
						delayedDismiss();
					}
				});
			}
			else {
				// 不可にする
				mslc.setVisibility( View.GONE	 );
			}
		}
		return contentView;
    }

}
