/*
 * When the dialog is accepted, creates a conversion engine for each language from
 * getAvailableLanguages(true, true), clears its learned words and destroys it. A cancelled dialog
 * changes nothing.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.converter.ConvertEngine;

import java.util.List;

/**
 *　ダイアログのOK時に利用可能な全言語の変換学習辞書をクリアする
 */
public class ClearLearnDictionaryDialogPreference extends DialogPreference {

    public ClearLearnDictionaryDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearLearnDictionaryDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
       if (positiveResult) {
    	   List<String> language = LangResouceManager.getInstance(getContext()).getAvailableLanguages(true, true);

    	   for (String lang : language) {
    		   ConvertEngine converterEngine = ConvertEngine.createConverter(getContext(), lang);
    		   // Languages for which createConverter returns null are skipped. Each clear is
    		   // followed by destroy, so every engine is released within this method.
    		   if (converterEngine != null) {
    			   converterEngine.clearLearnWords();
    			   converterEngine.destroy();
    		   }
    	   }
       }
       
        super.onDialogClosed(positiveResult);
    }
}
