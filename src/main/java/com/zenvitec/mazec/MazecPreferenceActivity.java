/*
 * Builds the input method's settings screen from an XML resource and shows or hides entries
 * depending on which language data is installed. onCreate looks up the optional entries, records
 * each one's XML order and detaches it. updateLangSettings re-attaches the entries whose feature
 * is available, restores their order and enables or disables them from user-word and learned-entry
 * counts; onStart, the initial-install callback and the language-update callback all run it.
 * onStop detaches the entries again and releases the recognition dictionary. The detached
 * preference objects and their saved orders are the state these steps share, so updateLangSettings
 * relies on onCreate having captured them first.
 */
package com.zenvitec.mazec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.ui.ClearRecognitionUserDictionaryDialogPreference;
import com.zenvitec.mazec.ui.UpdateLangDialogPreference;
import com.zenvitec.mazec.ui.UserDictionaryAddWordDialogPreference;
import com.zenvitec.mazec.ui.WordspacingCoefSeekBarDialogPreference;

public class MazecPreferenceActivity extends PreferenceActivity
    implements LangResouceManager.Listener, UpdateLangDialogPreference.Listener
{
    private static final String ONLINE_HELP_URI = "https://help.vendor.example/manual/";

    /**
     * Once onCreate detaches an entry, findPreference can no longer reach it, so these fields are
     * the only way updateLangSettings can re-attach it.
     */
    private UserDictionaryAddWordDialogPreference   mUserDictAddWordPreference;
    private PreferenceScreen                        mUserWordListPreference;
    private PreferenceScreen                        mAddUserCharFormPreference;
    /**
     * Each Order field holds the entry's position from the XML, read before it is detached.
     * Re-adding the entry with setOrder puts it back in that place rather than at the end of its
     * group.
     */
    private int                                     mAddUserCharFormPreferenceOrder;
    private PreferenceScreen                        mListUserCharFormPreference;
    private int                                     mListUserCharFormPreferenceOrder;
    private WordspacingCoefSeekBarDialogPreference  mWordspacingPreference;
    private int                                     mWordspacingPreferenceOrder;
    private CheckBoxPreference                      mLearnRecognitionPreference;
    private int                                     mLearnRecognitionPreferenceOrder;
    private ClearRecognitionUserDictionaryDialogPreference  mClearRecognitionUserDictionaryPreference;
    private int                                     mClearRecognitionUserDictionaryPreferenceOrder;

    /**
     * Created lazily for one language at a time by checkRecognitionUserDictionary, and disposed on
     * a language change or in onStop.
     */
    private RecognitionUserDictionary               mRecogUserDict = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LangResouceManager langman = LangResouceManager.getInstance(this);
        // When the initial language data is not yet in place, the activity listens for its
        // installation. initialLanguagesInstalled then unregisters and refreshes the optional
        // entries.
        if (!langman.checkInitialLanguages()) {
            langman.addListener(this);
        }

        addPreferencesFromResource(RHelper.getResource("xml.mazec_preference"));

        PreferenceScreen mazec_main = (PreferenceScreen)findPreference("mazec_preference_main");

        // 切れ間調整
        mWordspacingPreference = (WordspacingCoefSeekBarDialogPreference)mazec_main.findPreference("wordspacing_coef");
        // Detached here and re-attached by updateLangSettings only when Latin data is available;
        // the null check tolerates an XML without this key.
        if (mWordspacingPreference != null) {
            mWordspacingPreferenceOrder = mWordspacingPreference.getOrder();
            mazec_main.removePreference(mWordspacingPreference);
        }

        // 認識学習カテゴリ
        PreferenceCategory category_learning =
            (PreferenceCategory)findPreference("category_learning");

        // 手書き読み取り学習の許可
        mLearnRecognitionPreference = (CheckBoxPreference)category_learning.findPreference("learn_recognition_enabled");
        // Re-attached later only when some available language supports recognition learning.
        if (mLearnRecognitionPreference != null) {
            mLearnRecognitionPreferenceOrder = mLearnRecognitionPreference.getOrder();
            category_learning.removePreference(mLearnRecognitionPreference);
        }

        // 手書き読み取り学習の初期化
        mClearRecognitionUserDictionaryPreference = (ClearRecognitionUserDictionaryDialogPreference)category_learning.findPreference("pref_key_clear_learn_recognition");
        if (mClearRecognitionUserDictionaryPreference != null) {
            // The activity registers on this object before it is detached, because the field keeps
            // the same object for re-attaching.
            mClearRecognitionUserDictionaryPreference.addListener(this);
            mClearRecognitionUserDictionaryPreferenceOrder = mClearRecognitionUserDictionaryPreference.getOrder();
            category_learning.removePreference(mClearRecognitionUserDictionaryPreference);
        }

        // 辞書カテゴリ
        PreferenceCategory category_dictionary =
            (PreferenceCategory)findPreference("category_dictionary");

        // ユーザー辞書への単語登録
        mUserDictAddWordPreference = (UserDictionaryAddWordDialogPreference)category_dictionary.findPreference("pref_key_add_user_word");
        // This entry is never detached, only enabled or disabled, and it has no null check, so the
        // XML must contain this key.
        mUserDictAddWordPreference.addListener(this);

        // 登録単語リスト
        mUserWordListPreference = (PreferenceScreen)category_dictionary.findPreference("pref_key_user_word_list");

        // 属性文字登録
        mAddUserCharFormPreference = (PreferenceScreen)category_dictionary.findPreference("pref_key_add_user_char_form");
        if (mAddUserCharFormPreference != null) {
            mAddUserCharFormPreferenceOrder = mAddUserCharFormPreference.getOrder();
            category_dictionary.removePreference(mAddUserCharFormPreference);
        }

        // 属性文字リスト
        mListUserCharFormPreference = (PreferenceScreen)category_dictionary.findPreference("pref_key_user_char_form_list");
        if (mListUserCharFormPreference != null) {
            mListUserCharFormPreferenceOrder = mListUserCharFormPreference.getOrder();
            category_dictionary.removePreference(mListUserCharFormPreference);
        }

        // 「最新の言語データを確認」ボタン
        Preference updateDictionaries =
            category_dictionary.findPreference("pref_key_update_dictionaries");
        // Returning true marks the click as handled, so the preference does not also fire any
        // intent declared for it.
        updateDictionaries.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {
                CheckUpdateActivity.startActivityForUserOperation(MazecPreferenceActivity.this);
                return true;
            }
        });
        
        // ヘルプボタン
        Preference helpButton = findPreference("pref_key_help");
        helpButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {
                // 既存のブラウザーアプリを起動するIntentを作る。
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ONLINE_HELP_URI));
                // 設定画面を終了せずに起動する。
                startActivity(intent);

                return true;
            }
        });

        // バージョン
        Preference version = findPreference("pref_key_version");
        version.setSummary("2.0.0");

        // ライセンスHTML表示
        Preference copyright_html = findPreference("pref_key_copyright");
        // Keeps the intent declared in the XML and only replaces its target class, so the XML
        // entry must declare an intent.
        copyright_html.getIntent().setClass(this, HtmlViewerActivity.class);

        // 謎カテゴリの削除
        PreferenceScreen preference_screen = getPreferenceScreen();
        Preference test_cate = findPreference("pref_key_test_cate");
        preference_screen.removePreference(test_cate);

        return;
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, so returning from a screen such as the word list recounts the words
        // and re-attaches the entries onStop detached.
        updateLangSettings();

        // Amazonの場合の詳細設定対応
        if (BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR) {
            PreferenceScreen mazec_main = (PreferenceScreen) findPreference("mazec_preference_main");

            Preference full_screen_enalbed = mazec_main.findPreference("fullscreen_enabled");
            if (full_screen_enalbed != null) {
                mazec_main.removePreference(full_screen_enalbed);
            }
        }

        return;
    }


    /**
     * Attaching is additive and conditional: each optional entry is added back only when its
     * feature is available. Any entry not added stays hidden because onCreate or onStop detached
     * it.
     */
    public void updateLangSettings()
    {
        LangResouceManager langman = LangResouceManager.getInstance(this);

        PreferenceScreen mazec_main = (PreferenceScreen)findPreference("mazec_preference_main");

        // 切れ間調整
        if (langman.isLatinAvailable(true, false)) {
            if (mWordspacingPreference != null) {
                mazec_main.addPreference(mWordspacingPreference);
                // setOrder after addPreference restores the XML position recorded in onCreate.
                mWordspacingPreference.setOrder(mWordspacingPreferenceOrder);
            }
        }

        // 入力言語下位の存在チェック
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String inputLang = sp.getString("input_language", MazecConfig.DEFAULT_LANG);
        // This flag looks at all available languages and decides whether the learning entries
        // appear at all. The two flags below look only at the selected input language and stay
        // false when that language is unavailable.
        boolean isRecognitionLearningAvailable = MazecConfig.isRecognitionLearningAvailable(langman.getAvailableLanguages(true, false));
        boolean isUserDictWordsAvailable = false;   // 「登録単語リスト」のリスト数 > 0 の有無ではないことに注意
        boolean isUserDictPatAvailable = false;     // 属性辞書利用有無
        if (langman.isAvailable(inputLang, true, true)) {
            isUserDictWordsAvailable = MazecConfig.isUserWordAvailable(inputLang);
            isUserDictPatAvailable = MazecConfig.isRecognitionLearningAvailable(inputLang);
        }

        // 認識学習カテゴリ
        PreferenceCategory category_learning =
            (PreferenceCategory)findPreference("category_learning");

        // 手書き読み取り学習の許可
        if (mLearnRecognitionPreference != null && isRecognitionLearningAvailable) {
            category_learning.addPreference(mLearnRecognitionPreference);
            mLearnRecognitionPreference.setOrder(mLearnRecognitionPreferenceOrder);
        }

        // 手書き読み取り学習の初期化
        if (mClearRecognitionUserDictionaryPreference != null && isRecognitionLearningAvailable) {
            category_learning.addPreference(mClearRecognitionUserDictionaryPreference);
            mClearRecognitionUserDictionaryPreference.setOrder(mClearRecognitionUserDictionaryPreferenceOrder);
        }

        // 辞書カテゴリ
        PreferenceCategory category_dictionary =
            (PreferenceCategory)findPreference("category_dictionary");

        boolean isAddUserWordEnabled = false;
        boolean isUserWordListEnabled = false;
        {
            // 学習語数が2000以上の場合は、登録単語数追加ボタンは無効とする。
            // 登録単語がない場合は、登録単語リストは無効とする。
            ConvertEngine converter = null;
            int total_user_word = 0;
            // A converter is created only to count user words and is destroyed right after. If the
            // language has no user dictionary or createConverter returns null, both flags stay
            // false. With 0 words the add entry is enabled and the list is disabled; with 1999
            // both are enabled; with 2000 the add entry is disabled and the list is enabled.
            if (isUserDictWordsAvailable && (converter = ConvertEngine.createConverter(this, inputLang)) != null) {
                total_user_word = converter.userWords().length;
                isAddUserWordEnabled = total_user_word < 2000;
                isUserWordListEnabled = total_user_word > 0;
                converter.destroy();
            }
        }

        // ユーザー辞書への単語登録の許可
        if (mUserDictAddWordPreference != null) {
            mUserDictAddWordPreference.setEnabled(isAddUserWordEnabled);
        }

        // 登録単語リスト
        if (mUserWordListPreference != null) {
            mUserWordListPreference.setEnabled(isUserWordListEnabled);
            // The word-list intent is retargeted on every refresh, whatever the enabled state.
            mUserWordListPreference.getIntent().setClass(this, UserDictionaryActivity.class);
        }

        // 属性文字登録
        if (mAddUserCharFormPreference != null && isRecognitionLearningAvailable) {
            category_dictionary.addPreference(mAddUserCharFormPreference);
            mAddUserCharFormPreference.setOrder(mAddUserCharFormPreferenceOrder);
            // Shown whenever any available language supports learning, but enabled only when the
            // selected input language does.
            mAddUserCharFormPreference.setEnabled(isUserDictPatAvailable);
            mAddUserCharFormPreference.getIntent().setClass(this, RecognizeUserDictionaryAddCharFormActivity.class);
        }

        // 属性文字リスト
        if (mListUserCharFormPreference != null && isRecognitionLearningAvailable) {
            category_dictionary.addPreference(mListUserCharFormPreference);
            mListUserCharFormPreference.setOrder(mListUserCharFormPreferenceOrder);
            // Starts disabled. The receiver set up in checkRecognitionUserDictionary enables it
            // when the counts show stored entries, and when the selected language lacks support
            // the check is skipped, so it stays disabled.
            mListUserCharFormPreference.setEnabled(false);

            mListUserCharFormPreference.getIntent().setClass(this, RecognizeUserDictionaryListActivity.class);

            // 属性辞書リスト表示で、登録リストの有無を確認して表示
            if (isUserDictPatAvailable) {
                checkRecognitionUserDictionary(inputLang);
            }
        }

        return;
    }


    @Override
    protected void onStop()
    {
        // Detaches every optional entry, whether or not updateLangSettings attached it, so the
        // next onStart begins from the detached state.
        PreferenceScreen mazec_main = (PreferenceScreen)findPreference("mazec_preference_main");

        // 切れ間調整
        if (mWordspacingPreference != null)
            mazec_main.removePreference(mWordspacingPreference);

        // 認識学習カテゴリ
        PreferenceCategory category_learning =
            (PreferenceCategory)findPreference("category_learning");

        // 手書き読み取り学習の許可
        if (mLearnRecognitionPreference != null)
            category_learning.removePreference(mLearnRecognitionPreference);

        // 手書き読み取り学習の初期化
        if (mClearRecognitionUserDictionaryPreference != null)
            category_learning.removePreference(mClearRecognitionUserDictionaryPreference);

        // 辞書カテゴリ
        PreferenceCategory category_dictionary =
            (PreferenceCategory)findPreference("category_dictionary");

        // 属性文字登録
        if (mAddUserCharFormPreference != null) {
            category_dictionary.removePreference(mAddUserCharFormPreference);
        }

        // 属性文字リスト
        if (mListUserCharFormPreference != null) {
            category_dictionary.removePreference(mListUserCharFormPreference);
        }

        // RecognitionUserDictionary の破棄
        if (mRecogUserDict != null) {
            // Released on stop rather than on destroy, so a stopped settings screen holds no
            // recognition dictionary; the next start creates one again if needed.
            mRecogUserDict.dispose();
            mRecogUserDict = null;
        }

        super.onStop();

        return;
    }


    @Override
    protected void onDestroy()
    {
        LangResouceManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }


    /***************************************************************
     * implementation of "LangResouceManager.Listener"
     ***************************************************************/

    public void initialLanguagesInstalled()
    {
        // Unregisters before refreshing, so later notifications of this kind do not trigger
        // another refresh.
        LangResouceManager.getInstance(this).removeListener(this);
        updateLangSettings();
        return;
    }


    /***************************************************************
     * implementation of "UpdateLangDialogPreference.Listener"
     ***************************************************************/

    public void languagesUpdated()
    {
        updateLangSettings();
        return;
    }


    /**
     * Reuses the held dictionary when its language matches lang, disposes and recreates it
     * otherwise, then requests its learned-entry counts. The receiver enables the list entry when
     * ret is positive or any pattern is learned: ret 0 with 3 patterns enables it, ret 0 with 0
     * patterns leaves it disabled. The receiver is added only at creation, so a reused dictionary
     * does not collect a second one.
     */
    private void checkRecognitionUserDictionary(final String lang)
    {
        // 言語が異なる場合は、一旦破棄
        if (mRecogUserDict != null) {
            if (!mRecogUserDict.getLanguage().equals(lang)) {
                mRecogUserDict.dispose();
                mRecogUserDict = null;
            }
        }

        // インスタンス生成
        if (mRecogUserDict == null) {
            mRecogUserDict = RecognitionUserDictionary.create(lang, this);
            mRecogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
                @Override
                public void getLearnCharNumberResult(RecognitionUserDictionary dict, int ret, int learnWordNum, int learnPattenNum, int learnNeighborCharNum)
                {
                    mListUserCharFormPreference.setEnabled(ret > 0 || learnPattenNum > 0);

                    return;
                }
            });
        }

        // 登録リスト件数の取得
        if (mRecogUserDict != null) {
            mRecogUserDict.getLearnCharNumber();
        }

        return;
    }


}
