/*
 * Arranges the language menu and its purchase button, putting the button either beside the
 * language rows or on a row of its own. initView looks up the child views, skipping them in
 * keyboard input mode so all three stay null. It then initialises the language menu with the IME's
 * current language, sizes it to one or two item heights and starts with the button beside the
 * menu. The first exact-width onMeasure after initView measures that button; when the languages
 * would not fit next to it, it switches to the alone-row button and requests another layout.
 * mArrangementFixed holds that choice until the next initView.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.List;

/**
 * 言語選択メニュー及び、購入ボタンのレイアウトの調整を行うクラス
 *  <br> 言語メニュー用のレイアウトは MenuSelectLanguage で扱う
 */
class MenuSelectLanguageArranger extends LinearLayout
{
    //////////////////////////////////////
    // 変数

    private List<String> mLanguages;
    
    /**
     * Stays null in keyboard input mode or when the layout has no such view, which turns off the
     * whole arrangement.
     */
    private MenuSelectLanguage mMenuSelectLanguage;

    // 言語メニューと同じ行に配置する購入ボタン View
    private View mBuyLanguageButtonOnMenuSelect;
    // 言語メニューとは別の行に単独で配置する購入ボタン View
    private View mBuyLanguageButtonOnAloneRow;
    
    /**
     * initView clears this flag, so the first exact measure after each initView chooses the
     * arrangement again.
     */
    private boolean mArrangementFixed = false; //< 自動調整をする、しないのフラグ  系レイアウトの自動調整は、初回のレイアウト計算時のみ行う
    
    //////////////////////////////////////
    // 関数

    //////////////////////////////////////
    // ＜＜構築＞＞

    // constructor
    public MenuSelectLanguageArranger(Context context) {
        super(context);
    }

    // constructor
    public MenuSelectLanguageArranger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void initView(List<String> languages) {
        // Clearing all views and the flag first means a repeated initView never reuses views or an
        // arrangement from an earlier call.
        mMenuSelectLanguage = null;
        mBuyLanguageButtonOnMenuSelect = null;
        mBuyLanguageButtonOnAloneRow = null;
        mArrangementFixed = false;
        
        mLanguages = languages;

        MazecIms mazecIme = MazecIms.getInstance();
        
        // 入力モード 3 の場合は、言語リストのViewにアクセスしない
        if (mazecIme.getInputMode() != MazecIms.INPUT_MODE_KEYBOARD) {
            mMenuSelectLanguage = (MenuSelectLanguage) this.findViewById(RHelper.getResource("id.im_menu_select_language"));
            mBuyLanguageButtonOnMenuSelect = this.findViewById(RHelper.getResource("id.im_menu_language_purchase_on_menu_select"));
            mBuyLanguageButtonOnAloneRow = this.findViewById(RHelper.getResource("id.im_menu_language_purchase_alone"));
        }
        
        
        if (mMenuSelectLanguage != null ) { // 言語メニューが存在していたらレイアウトを選定する 
            
            final int langCount = mLanguages.size();
            // 言語リスト1項目の高さ
            int languageListItemHeight = mazecIme.getResources().getDimensionPixelSize(RHelper.getResource("dimen.menu_select_height"));
            
            if (isLanguageMenuVisible()) { // 言語メニューを表示するか 
                mMenuSelectLanguage.setVisibility(VISIBLE);
                mMenuSelectLanguage.initView(mLanguages, mazecIme.getLanguage());
                // Passing the full slot count, twice the buttons in one row, keeps unused slots as
                // invisible spacers instead of removing them, as
                // MenuSelectLanguage.setCountOfItemSpace does for indexes below the count.
                mMenuSelectLanguage.setCountOfItemSpace(mMenuSelectLanguage.getCountOfLangButton());
                final ViewGroup.LayoutParams langListLayoutParam = mMenuSelectLanguage.getLayoutParams();

                // For example, with 5 buttons in a row and an item height of 40 px, 7 languages
                // give an 80 px tall list and 4 languages give 40 px.
                if (langCount > mMenuSelectLanguage.getCountOfLangButtonInRow()) {
                    // 1行に収まらないとき
                    // そのまま2行表示する
                    langListLayoutParam.height = languageListItemHeight * 2;
                } else {
                    // 1行に収まるとき
                    langListLayoutParam.height = languageListItemHeight;
                }
                mMenuSelectLanguage.setLayoutParams(langListLayoutParam);
            } else {
                mMenuSelectLanguage.setVisibility(GONE);
            }

            // プライスボタンの表示
            if (isBuyButtonVisible()) {
                
                // プライスボタンは、基本モードの場合は、言語リスト右端に配置させ、言語リストの高さ上にあるものとする
                ViewGroup.LayoutParams buyLangButtonLayoutParam = mBuyLanguageButtonOnMenuSelect.getLayoutParams();
                buyLangButtonLayoutParam.height = languageListItemHeight;
                mBuyLanguageButtonOnMenuSelect.setLayoutParams(buyLangButtonLayoutParam);
                mBuyLanguageButtonOnMenuSelect.setVisibility(VISIBLE);

                // 同時に代替プライスボタンを用意するが、こちらは非表示。高さだけ言語リスト1行分揃える。
                buyLangButtonLayoutParam = mBuyLanguageButtonOnAloneRow.getLayoutParams();
                buyLangButtonLayoutParam.height = languageListItemHeight;
                mBuyLanguageButtonOnAloneRow.setLayoutParams(buyLangButtonLayoutParam);
                
                // The alone-row button starts GONE; only onMeasure swaps it in.
                mBuyLanguageButtonOnAloneRow.setVisibility(GONE);
            } else {
                mBuyLanguageButtonOnMenuSelect.setVisibility(GONE);
                mBuyLanguageButtonOnAloneRow.setVisibility(GONE);
            }
            
        }
    }

    void setLanguageSelectedListener(MenuSelectBase.OnSelectListener listener) {
        if (mMenuSelectLanguage != null ) { 
            mMenuSelectLanguage.setOnSelectListener(listener);
        }
    }

    /**
     * Both purchase buttons get the same listener, so a click works whichever arrangement
     * onMeasure chose.
     */
    void setBuyLanguageButtonListener(View.OnClickListener listener) {
        if (mBuyLanguageButtonOnMenuSelect != null) {
            mBuyLanguageButtonOnMenuSelect.setOnClickListener(listener);    
        }
        if (mBuyLanguageButtonOnAloneRow != null) {
            mBuyLanguageButtonOnAloneRow.setOnClickListener(listener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // 言語リストと購入ボタンを1つのViewとして見た場合に親Viewの領域内に収まっているかを確認し、
        // ・収まる場合 → 言語リスト右側に置く
        // ・収まらない場合は → 言語リストと同じ行にせず、下の行を使って、言語リストと購入ボタンを配置
        final int viewWidth = getMeasuredWidth();

        final int mode = MeasureSpec.getMode(widthMeasureSpec);


        // レイアウトの自動調整処理 
        // ・幅に厳密な制限がある場合(mode確認)のみ実行する 
        // ・レイアウト調整はフラグで初回のレイアウト計算時のみ実行する
        // ・プライスボタンと言語ボタンの両方が表示されている場合のみ処理する
        if (!mArrangementFixed  && mode == MeasureSpec.EXACTLY 
                && isBuyButtonVisible() && isLanguageMenuVisible() ) {
            
            final int languageListItemHeight = MazecIms.getInstance().getResources().getDimensionPixelSize(RHelper.getResource("dimen.menu_select_height"));
            final int langCount = mLanguages.size();
            final int countOfLangButtonInRow =mMenuSelectLanguage.getCountOfLangButtonInRow();
   
            // An unspecified width lets the button report its natural width, while the height is
            // forced to one list item.
            final int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.UNSPECIFIED);
            final int heightSpec = MeasureSpec.makeMeasureSpec(languageListItemHeight, MeasureSpec.EXACTLY);
            mBuyLanguageButtonOnMenuSelect.measure(widthSpec, heightSpec);
            
            int buyButtonWidth = mBuyLanguageButtonOnMenuSelect.getMeasuredWidth();
            // The button's share of the view width removes that share of slots from a row: with 6
            // slots, an 800 px view and a 200 px button the rate is 0.25, and floor(6 * 0.75) = 4
            // slots remain beside it.
            float buyButtonWidthRate = ((float)buyButtonWidth) / ((float)viewWidth);
            final int countOfLangSpace = (int) Math.floor(countOfLangButtonInRow  * (1.0f - buyButtonWidthRate));
            
            // 購入ボタンを言語リストの右側に配置すると言語ボタンが収まらない場合
            if ( langCount > countOfLangSpace 
                    && (langCount <= countOfLangButtonInRow || langCount > (countOfLangButtonInRow+countOfLangSpace) )) {
                
                // 単独行の代替プライスボタンを表示し、言語リスト右側のプライスボタンを隠す 
                mBuyLanguageButtonOnAloneRow.setVisibility(VISIBLE);
                mBuyLanguageButtonOnMenuSelect.setVisibility(GONE);
                this.requestLayout(); // レイアウトが変わったので、更新する
            }
            
            // Set even when nothing switched, so later measure passes keep this choice until
            // initView runs again.
            mArrangementFixed = true;
        }
        
    }
    

    // 言語メニューとして選択されている言語を返す
    String getSelectedLanguage() {
        return mMenuSelectLanguage.getSelectedLanguage();
    }
    
    // 言語メニューを表示させるかどうか 
    boolean isLanguageMenuVisible() {
        if (mMenuSelectLanguage == null) {
            return false;
        } else {
            // An empty language list hides the menu even when the view exists.
            return mLanguages.size() > 0;
        }
    }

    // 言語メニューに確保するアイテムのスペース数を伝える 
    void setCountOfItemSpace(int space) {
        if (mMenuSelectLanguage == null) {
            return;
        }

        // 言語数がスペース数以下の場合に処理する 
        if (mLanguages.size() <= space) {
            // A space count below the language count is ignored, so this never hides a language
            // button.
            mMenuSelectLanguage.setCountOfItemSpace(space);
        }
    }
    
    // 購入ボタンを表示するかどうか
    boolean isBuyButtonVisible() {
        // Returns true, so the purchase buttons are shown and the check in onMeasure depends only
        // on the language menu and the measure mode.
        return true;
    }

}
