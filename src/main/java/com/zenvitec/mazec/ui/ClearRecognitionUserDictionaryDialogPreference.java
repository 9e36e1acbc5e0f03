/*
 * On a positive dialog result, creates a RecognitionUserDictionary for each available language
 * that supports recognition learning, and asks each one to clear its implicitly learned
 * characters. A shared counter tracks the dictionaries still outstanding. Each result callback
 * posts a Runnable that disposes its dictionary and decrements the counter, and fireUpdateEvent
 * runs once the count reaches zero.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RecognitionUserDictionary;
import com.zenvitec.mazec.RecognizerUserDictionaryResultReceiverAdapter;

import java.util.List;

/**
 *　認識ユーザ辞書データをクリアするダイアログ<br>
 * 全てのRecognitionUserDictionaryのインスタンスが dispose された後に更新イベントを通知します
 * @see com.zenvitec.mazec.ui.ClearLearnDictionaryDialogPreference
 */
public class ClearRecognitionUserDictionaryDialogPreference extends UpdateLangDialogPreference {

    public ClearRecognitionUserDictionaryDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearRecognitionUserDictionaryDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    Handler mHandler;
    /**
     * Number of dictionaries whose clear result has not yet been handled. It is changed only on
     * the thread that created mHandler.
     */
    int mUserRecogDictCount;
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
       if (positiveResult) {
            Context context = getContext();
            List<String> languages = LangResouceManager.getInstance(context).getAvailableLanguages(true, true);
            mHandler = new Handler();
            mUserRecogDictCount = 0;
            for (final String lang : languages) {
              if (MazecConfig.isRecognitionLearningAvailable(lang)) {
                RecognitionUserDictionary recogUserDict = RecognitionUserDictionary.create(lang, context);
                mUserRecogDictCount++;
                recogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
                  @Override
                  public void clearImplicitLearnCharsResult(final RecognitionUserDictionary sender, int result) {
                    // dispose() はコールバックの外で行うため、Handler に投げて後から処理する
                    mHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        sender.dispose();
                        mUserRecogDictCount--;
                        // Posted Runnables run only after this method returns, so every increment
                        // happens before the first decrement. If no language is eligible, the
                        // count stays 0 and fireUpdateEvent is never called.
                        if (mUserRecogDictCount <= 0) {
                          fireUpdateEvent();
                        }
                      }
                    }, 0);
                  }
                });
                recogUserDict.clearImplicitLearnChars();
              }
            }
       }
        super.onDialogClosed(positiveResult);
    }
}
