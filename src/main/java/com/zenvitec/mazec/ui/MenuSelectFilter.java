/*
 * Recognition-filter row of the menu. initView shows or hides each filter button by language and
 * gives each a filter code, such as 0 for none or 8 for kanji. getButtonId maps a code back to the
 * button for that language. The space-count override hides dummy cells to pad the row to a given
 * width. The chosen code is read back through getSelectedFilter and passed on to the input method.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.LocaleUtil;

/**
 * Menuのフィルタ選択領域のクラス.
 *
 */
public class MenuSelectFilter extends MenuSelectWithCircleIndicator {
	private String mLang = null;
	/**
	 * コンストラクタ.
	 */
	public MenuSelectFilter(Context context) {
		super(context);
	}
	/**
	 * コンストラクタ
	 */
	public MenuSelectFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 指定された言語において有効なフィルターを設定する.
	 * @param index 選択位置
	 * @param language 言語
	 */
	public void initView(int index, String language) {
		// The language must be set here before setCountOfItemSpace runs, because that method and
		// getButtonId both read mLang.
		super.initView(index);
		boolean latinLanguage    = LocaleUtil.isLatinLanguage(language);
		boolean japaneseLanguage = language.equals("ja_JP");
		mLang = language;
		// For ja_JP the row shows none, alnum, kanji, hiragana, katakana, alphabet, number and the
		// Japanese symbols. Latin languages show uppercase and lowercase instead of alnum.
		setOnClickListener(RHelper.getResource("id.filter_opt_none"),		0,          true);
		setOnClickListener(RHelper.getResource("id.filter_opt_alnum"),		11,       !latinLanguage);
		setOnClickListener(RHelper.getResource("id.filter_opt_kanji"),		8,       japaneseLanguage);
		// Codes 7 and 8 belong to several buttons, but only one button per code stays visible for
		// any one language.
		setOnClickListener(RHelper.getResource("id.filter_opt_kanji_cn"),	8,       language.equals("zh_CN"));
	    setOnClickListener(RHelper.getResource("id.filter_opt_kanji_tw"),	8,       language.equals("zh_TW"));
	    setOnClickListener(RHelper.getResource("id.filter_opt_hangul"),		12,      language.equals("ko_KR"));
		setOnClickListener(RHelper.getResource("id.filter_opt_hiragana"),	1,    japaneseLanguage);
		setOnClickListener(RHelper.getResource("id.filter_opt_katakana"),	2,    japaneseLanguage);
		// ラテン系言語の場合はアルファベットのアイコンを切り替える
		int idAlpahbet = RHelper.getResource("id.filter_opt_alphabet");
		ImageView iv = (ImageView)findViewById(idAlpahbet);
		// Image level 1 switches the alphabet icon for Latin languages. Every other language uses
		// level 0.
		if( latinLanguage ) {
			iv.setImageLevel(1);
		}
		else {
			iv.setImageLevel(0);
		}
		setOnClickListener(idAlpahbet,										3, true);
		setOnClickListener(RHelper.getResource("id.filter_opt_number"),		4,   true);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_ja"),	7,   japaneseLanguage);
		setOnClickListener(RHelper.getResource("id.filter_opt_uppercase"),	9, latinLanguage);
		setOnClickListener(RHelper.getResource("id.filter_opt_lowercase"),	10, latinLanguage);
		setOnClickListener(RHelper.getResource("id.filter_opt_symbol_en"),	7,   !japaneseLanguage);
		// The default of 8 hides no dummy cell for Japanese and two for other languages, though a
		// popup's arrange may replace it.
		setCountOfItemSpace(8);
	}

	/**
	 * 選択箇所の取得.
	 * @return 選択位置.
	 */
	public int getSelectedFilter() {
		return mSelected;
	}
	
	/**
	 * フィルタ用のボタンIDを取得.
	 */
	@Override
	protected int getButtonId(int position ) {
		// A code is turned back into the button visible for the current language. Unknown codes
		// fall back to the none button.
		switch( position ) {
		case 0:			// 絞り込みなし
			return RHelper.getResource("id.filter_opt_none");
    	case 7:				// 記号
    		return mLang.equals("ja_JP") ? RHelper.getResource("id.filter_opt_symbol_ja") : RHelper.getResource("id.filter_opt_symbol_en");
		case 11:				// 英数
			return RHelper.getResource("id.filter_opt_alnum");
		case 8:				// 漢字
			if(mLang.equals("ja_JP")) return RHelper.getResource("id.filter_opt_kanji");
			else if (mLang.equals("zh_CN")) return RHelper.getResource("id.filter_opt_kanji_cn");
			else if(mLang.equals("zh_TW")) return RHelper.getResource("id.filter_opt_kanji_tw");
			// Code 8 for a language other than ja_JP, zh_CN or zh_TW falls back to the hiragana
			// button.
			return RHelper.getResource("id.filter_opt_hiragana");
		case 12:
			return RHelper.getResource("id.filter_opt_hangul");
		case 1:			// ひらがな
			return RHelper.getResource("id.filter_opt_hiragana");
		case 2:			// カタカナ
			return RHelper.getResource("id.filter_opt_katakana");
		case 3:			// 英字
			return RHelper.getResource("id.filter_opt_alphabet");
		case 4:				// 数字
			return RHelper.getResource("id.filter_opt_number");
		case 9:			// 大文字
			return RHelper.getResource("id.filter_opt_uppercase");
		case 10:			// 小文字
			return RHelper.getResource("id.filter_opt_lowercase");
		default:
			return RHelper.getResource("id.filter_opt_none");
		}
	}
	@Override
	protected void setCountOfItemSpace(int countOfItemSpace) {
		super.setCountOfItemSpace(countOfItemSpace);

		// The number of dummy cells to hide is the space count minus 8 for Japanese or 6
		// otherwise. A count of 10 in ja_JP hides dummy_0 and dummy_1, and a smaller count hides
		// none.
		int trim        = countOfItemSpace - (mLang.equals("ja_JP") ? 8 : 6);
		for( int i = 0; i < trim; i++ ) {
			ImageView view = (ImageView)findViewById( RHelper.getResource(String.format("id.filter_opt_dummy_%d", i)) );
			if( view != null ) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
}
