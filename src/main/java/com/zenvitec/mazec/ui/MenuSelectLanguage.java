/*
 * Shows one image button per language, in up to two rows of buttons defined by the layout, and
 * maps the inherited selected index back to a language string. initView copies the language list,
 * selects the position of the current IME mode in it, binds clicks by position and hides the
 * second row when all languages fit on the first. setCountOfItemSpace then decides for each button
 * whether it is shown, kept as an invisible spacer or removed. Button images are generated in
 * onLayout, so initView must have run before they appear.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuSelectLanguage extends MenuSelectWithCircleIndicator
{
    /**
     * A copy of the list passed to initView, whose positions match the button indexes and the
     * inherited selected index.
     */
    private ArrayList<String> mLanguages;
    
    // constructor
    public MenuSelectLanguage(Context context) {
        super(context);
    }

    // constructor
    public MenuSelectLanguage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 初期化
    public void initView(List<String> languages, String imeMode) {
        mLanguages = new ArrayList<String>(languages);
        // The selected index is the position of imeMode in the list; for example, languages [ja,
        // en] with imeMode en give 1, and a mode not in the list gives -1.
        super.initView(languages.indexOf(imeMode));
        
        int langCount = mLanguages.size();
        for (int i=0; i < langCount; i++) {
            // Button ids follow list positions, so language i is reached through the view id
            // langButton i.
            setOnClickListener(getButtonId(i), i);
        }

        
        final int countOfLangButtonInRow = getCountOfLangButtonInRow() ;
        View second_rowArea = findViewById( RHelper.getResource("id.im_lang_2nd_row") );
        // The second row is only hidden here, never shown again; with 6 buttons per row and 4
        // languages it becomes GONE.
        if (second_rowArea != null) { 
            if (langCount <= countOfLangButtonInRow) { // 1段に収まるときは2段目の言語ボタン表示枠を隠す 
                second_rowArea.setVisibility(GONE);
            }
        }
        
    }
    
    public String getSelectedLanguage() {
        // The range check turns the -1 index of an unknown mode, or an index past the list, into
        // null.
        if (mSelected >= 0 && mSelected < mLanguages.size())
            return mLanguages.get(mSelected);
        else 
            return null;
    }

    @Override
    protected int getButtonId(int index) {
        return RHelper.getResource("id.langButton" + index);
    }

    @Override
    protected void setCountOfItemSpace (int count) {
        super.setCountOfItemSpace(count);
        
        final int langCount =mLanguages.size();
        final int buttonCount = getCountOfLangButton();
        for (int buttonIndex=0; buttonIndex < buttonCount; buttonIndex++) {
            final ImageView langButton = (ImageView) findViewById(getButtonId(buttonIndex));
            if (langButton != null) {
                // For example, 3 languages and count 5 leave buttons 0 to 2 visible, make 3 and 4
                // invisible spacers that still take width, and remove the rest.
                if (buttonIndex < langCount  &&  buttonIndex < count) {
                    // ボタンが存在し、言語ボタンとして使用する場合は、表示する
                    langButton.setVisibility(VISIBLE);
                } else if (buttonIndex < count) {
                    // ボタンが存在し、言語ボタンとしては使用しない場合、スペースとして使用する為、非表示にするが、サイズ計算の為存在してしている扱いとする
                    langButton.setVisibility(INVISIBLE);
                } else {
                    // スペースとしても使用しない場合は、非表示とする
                    langButton.setVisibility(GONE);
                }
            }
        }
        
        
    }

    
    
    // 言語ボタンの総数を調べる 
    protected int getCountOfLangButton() {
        // The total assumes the second row holds as many buttons as the first.
        return getCountOfLangButtonInRow()*2;
    }
    
    protected int getCountOfLangButtonInRow() {
        final LinearLayout first_row = (LinearLayout) findViewById(RHelper.getResource("id.im_lang_1st_row"));
       
        return first_row.getChildCount();
    }
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        
        super.onLayout(changed, l, t, r, b);

        // レイアウトが変更された際に言語ボタン画像を設定する
        if (changed && mLanguages != null) { // InflateしたばかりではmLanguagesはnullなので注意する。
            int langCount = mLanguages.size();
            for (int buttonIndex=0; buttonIndex < langCount; buttonIndex++) {
                final int buttonId = getButtonId(buttonIndex);
                if (buttonId != 0) {
                    setLangButtonImage(buttonId, mLanguages.get(buttonIndex));
                }
            }
        }
    }
    
    private void setLangButtonImage(int buttonId, String language) {
        final ImageView buttonView = (ImageView) findViewById(buttonId);
        
        // viewにsrcが入っていない場合のみ、生成した画像を設定する
        if (buttonView.getDrawable() == null) {
            try {
                buttonView.setImageBitmap(LocaleUtil.getLanguageButtonImage(language));
            } catch (IOException e) {
                // checked例外はRuntime例外に変換する
                throw new RuntimeException(e);
            }
        }
        
    }

}
