/*
 * Runs a handwriting input method service. Pen strokes gather in an HwStrokesModel whose listener
 * triggers recognition. Recognition and conversion requests go as numbered messages to a
 * BackgroundTaskHandler thread, and replies come back on mHandler, which hands each one to the
 * replyTo of its MessageParam. Each request is stamped with the model's last stroke-action time,
 * so a reply older than mReRecognitionRequestTime is dropped. Results become styled composing text
 * and commits on the InputConnection, with automatic spacing for Latin languages. Clients
 * recognised from privateImeOptions trade strokes, modes and re-edit state through private
 * commands, and MazecEventListener events fire only while mIsAvailable is set.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.RecognitionSegmentation;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.HwStrokesModel;
import com.zenvitec.mazec.ui.KeyboardManager;
import com.zenvitec.mazec.ui.MazecView;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;
import com.zenvitec.mazec.util.StringChecker;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;
import com.velrelor.common.stroke.MMJHandwriteStrokes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the reply target for background recognition and conversion work (MessageHandler) and as
 * the keyboard listener. The constructor stores each new instance in mSelf, and onDestroy sets it
 * back to null.
 */
public class MazecIms extends InputMethodService implements MessageHandler, KeyboardManager.OnKeyboardListener
{
    // input mode
    public static final int INPUT_MODE_STROKE = 1;
    /**
     * Values kept in mPrefs.inputMode, or in mPrefs.inputModeInReedit during re-edit.
     * string2inputMode and inputMode2string map them to and from "stroke", "text" and "keyboard".
     * handleMessage accepts recognition and conversion replies only while getInputMode returns the
     * text mode.
     */
    public static final int INPUT_MODE_TEXT = 2;
    public static final int INPUT_MODE_KEYBOARD = 3;

    // maezc height
    public static final int MAZEC_HEIGHT_HIGH = 6;
    /**
     * Height ranks. DEFAULT_MAZEC_HEIGHT_RANK selects the middle one.
     */
    public static final int MAZEC_HEIGHT_MIDDLE = 4;
    public static final int MAZEC_HEIGHT_LOW = 2;
    public static final int DEFAULT_MAZEC_HEIGHT_RANK = MAZEC_HEIGHT_MIDDLE;

    // client type
    public static final int CLIENT_TYPE_UNKNOWN = 0;
    /**
     * Set by parseEditorInfo at each fresh input start. This value picks the private command set
     * used by onAppPrivateCommand, onInputModeChanged, commitStrokes and the notify methods.
     * Unknown clients get no stroke commits.
     */
    public static final int CLIENT_TYPE_7NOTES = 1;
    public static final int CLIENT_TYPE_NOTEANYTIME = 2;

    // mazec action messages
    public static final int MAZEC_CMD_SELECT_HWR_CANDIDATE = 5;
    /**
     * Commands dispatched by onEvent. Their params are cast without checks: SELECT takes an
     * Integer index and a String, DELETE and REGISTER take an Integer index, COMMIT_KEY_EVENT
     * takes an Integer key code, and the text-bearing commands take a String.
     */
    public static final int MAZEC_CMD_DELETE_HWR_CANDIDATES = 6;
    public static final int MAZEC_CMD_COMMIT_KEY_EVENT = 9;
    public static final int MAZEC_CMD_COMMIT_KEY_TEXT = 11;
    public static final int MAZEC_CMD_RECOGNIZE = 12;
    public static final int MAZEC_CMD_PREDICT = 13;
    public static final int MAZEC_CMD_CONVERT = 14;
    public static final int MAZEC_CMD_SET_GUIDELINES = 15;
    public static final int MAZEC_CMD_SET_HW_CAND_LETTER_SELECTION = 16;
    public static final int MAZEC_CMD_RERECOGNIZE = 20;
    public static final int MAZEC_CMD_CLEAR_CNV_RESULT = 21;
    public static final int MAZEC_CMD_REGISTER_HWR_CHAR = 23;
    public static final int MAZEC_CMD_VIEW_TOUCHED = 50;

    // singleton instance
    private static MazecIms mSelf = null;

    /**
     * Created in the constructor and reloaded from SharedPreferences by restorePrefs, both in
     * onCreate and in every non-restarting onStartInput. Values written only into this object,
     * such as a mode forced by parseEditorInfo, therefore last until the next fresh input start.
     */
    private MazecPreferences mPrefs = null;

    /**
     * parseEditorInfo resets this to true at each input start. Only a client whose option string
     * starts with the first, versioned prefix can turn it off, through "settings".
     */
    private boolean mSettingsEnabled;

    protected EditorInfo mEditorInfo = null;

    /**
     * Package of the editor last seen by onStartInputView. When it changes, re-edit ends and
     * strokes are cleared. mLastEditingPackageName is the package stashed when the service's own
     * package takes focus.
     */
    private String mEditingPackageName = "";
    private String mLastEditingPackageName = "";
    /**
     * Strokes stashed while "com.zenvitec.mazecen" is being edited.
     */
    private List<HwStrokes> mLastEditingSrokesList = null;

    /**
     * Refreshed from the resource configuration in onStartInputView.
     */
    private boolean mIsLandscapeMode = false;
    
    /**
     * Request package, result and replaced word for the mush flow. startMushroom records the
     * package and word, setMushResult stores the result, and reflectMushResult commits it once an
     * editor in the recorded package is active again.
     */
    private String mMushResult = null;
    private String mMushRequestPkg = null;
    private String mMushReplace = "";

    private boolean mEnableAutoSpace = false;
    /**
     * Cursor offset expected after the last commit or selection update, or -1 when unknown.
     * onUpdateSelection compares incoming selections against it to tell moves caused by this
     * service from user moves.
     */
    private int mCommitStartCursor = -1;
    /**
     * Text of the last commit, including any space appended by complementSpaceFoInput. Its length
     * tells where the cursor should land after that commit.
     */
    private String mPrevCommitText = "";
    /**
     * True right after deleteAutoInsertedSpace removed a space. onUpdateSelection then accepts the
     * one-character shift without treating it as a context change.
     */
    private boolean mDeletedAutoSpace = false;
    /**
     * True when the last commit ended with a space this service appended. Only such a space may
     * later be removed by deleteAutoInsertedSpace.
     */
    private boolean mAppendSpace = false;
    private boolean mIsLatinLang;

    /**
     * Starts as the five defaultPenStyles and is replaced by a client's "pen_set". Both forms are
     * unmodifiable views.
     */
    private List<NtPenStyle> mPenStyles = defaultPenStyles();
    private int mCurPenIndex = 0;

    /**
     * parseEditorInfo puts this back to white at each input start. A client's "back_color"
     * property changes it through setBackgroundColor.
     */
    private int mBgColor = Color.WHITE;

    /**
     * Switched only through setReeditMode, except that onStartInput clears it directly for unknown
     * clients.
     */
    private boolean mInReedit = false;

    // for language
    private String mLang;

    /**
     * Builder and spans are created on the first setLanguage call. Until then setComposingText
     * does nothing.
     */
    private SpannableStringBuilder mComposingText = null;
    private CharacterStyle mComposingStyleBg = null;
    private CharacterStyle mComposingStyleFg = null;
    /**
     * Net length change made by the last setComposingText, used by onUpdateSelection to recognise
     * the cursor move that call causes. Replacing "ab" with "abc" gives -2 + 3 = 1. When the
     * builder was already empty, the new length is added to whatever value remains.
     */
    private int mComposingTextChangedLength = 0;

    protected ArrayList<OnBackListener> mOnBackListeners = new ArrayList<OnBackListener>();

    /**
     * Defaults until onCreate reads the real display metrics.
     */
    public float density = 1.0f;
    public int screenSizeType = 2;
    public int screenMinSize = 320;

    public boolean mShowAdv7notes = true;

    /**
     * client type
     */
    private int mClientType;

    /**
     * Protocol version of a CLIENT_TYPE_NOTEANYTIME client. parseImeOptionsNA sets 1, or the
     * parsed "ver" when it is 1 or 2, and 0 for versions above 2. parseImeOptions sets 0.
     * onStartInput demotes a client with a version of 0 or less to unknown, and convert_strokes
     * needs at least 2.
     */
    private int mClientVer;

    /**
     * False for unknown clients. True for CLIENT_TYPE_7NOTES, and for CLIENT_TYPE_NOTEANYTIME
     * unless its "stroke_input" or an unsupported "ver" turns it off. Stroke mode and
     * commitStrokes depend on it.
     */
    private boolean mCanInputStroke;
    private boolean mUserCharFormRegisterEnabled;

    /**
     * for current view
     */
    protected MazecView mInputView = null;

    /**
     * RuntimeResourceManager
     */
    private RACContext mRacContext = null;

    /**
     * Absolute path worked out once in onCreate.
     */
    private String mLangDicDir = null;
    
    /**
     * stroke model for editing
     */
    private HwStrokesModel mHwStrokesModel = null;

    /**
     * HWR result
     */
    private HwRecognitionResult mHwrResult = null;

    /**
     * Non-null only for languages where MazecConfig.isSegmentationMarkerAvailable holds, and
     * recreated on each language change. Its split and join positions go into every recognition
     * request. Stroke shifts and removals update it.
     */
    private RecognitionSegmentation mRecogSegmentation = null;

    /**
     * This and the other shooters below are built lazily on first use and then reused, because
     * they read current fields when they fire.
     */
    private EventShooter mHwRecogResultUpdateEventShooter;

    /**
     * added line color
     */
    private EventShooter mLineColorChangedEventShooter;

    /**
     * added line width type
     */
    private EventShooter mLineWidthTypeChangedEventShooter;

    /**
     * added clear
     */
    private EventShooter mClearEventShooter;

    /**
     * Convertion result
     */
    private ConvertResult mCnvResult = null;

    /* update strokes */
    private EventShooterWithParam mStroeUpdatedEventShooter;

    /**
     * text(strokes) to be commit
     */
    private HwStrokes mRefStrokes = null;

    /**
     * Fires onConvertResultUpdated with whatever mCnvResult holds at fire time.
     */
    private EventShooter mConvResultUpdatedEventShooter;

    /**
     * Fires onLanguageChanged with the current mLang and mIsLatinLang.
     */
    private EventShooter mLangChangedEventShooter;

    /**
     * Fires onFilterChanged with the filter stored for the current language.
     */
    private EventShooter mFilterChangedEventShooter;

    /**
     * Fires onBackgroundColorChanged with mBgColor.
     */
    private EventShooter mBgColorChangeEventShooter;

    /**
     * Set after commitConvertCandidate sends message 106. The next breakSequence sends message 107
     * once and clears it.
     */
    private boolean mIsLearning = false;

    /**
     * convert request message
     */
    private MessageParam mLastConvReq = null;
    /**
     * Last conversion request and its execution context. cancelConversion cancels both, and
     * sendMessage replaces them on each 102 or 104.
     */
    private RACExecContext mLastConvReqCtx = null;

    /**
     * recognize request message
     */
    private MessageParam mLastRecogReq = null;
    /**
     * Last recognition request and its execution context, cancelled by cancelRecognition. Both
     * sendMessage(53) and mHwRecognitionRequester set them.
     */
    private RACExecContext mLastRecogReqCtx = null;

    /**
     * flag of ready for IMS
     */
    private boolean mIsAvailable = false;

    /**
     * Reset by parseEditorInfo at each input start. It is set when client options or a client
     * command chose the input mode.
     */
    private boolean mIsInputModeChangedFromApp = false;

    // =============================================================
    // ====== public methods for IME ===============================
    // =============================================================
    public MazecIms()
    {
        // getInstance returns the most recently constructed service. onCreateInputView and
        // onStartInputView do nothing for any other instance.
        mSelf = this;
        mPrefs = new MazecPreferences();
    }

    /**
     * Builds five pen styles, so setCurrentPenIndex accepts 0 to 4 until a client sends its own
     * set. Index 0 is a 5.0-wide standard pen. Indexes 1 to 3 are calligraphy pens at 45 or 175
     * degrees with rate 2.0. Index 4 is a half-transparent 10.0-wide marker.
     */
    static List<NtPenStyle> defaultPenStyles()
    {
        ArrayList<NtPenStyle> styles = new ArrayList<NtPenStyle>();

        NtPenStyle standard = new NtPenStyle();
        standard.setType("standard");
        standard.setLineColor(Color.argb(255, 0, 0, 0));
        standard.setLineAlpha(1.0f);
        standard.setLineWidth(5.0f);
        standard.setPenAngle(0.0f);
        standard.setPenRate(0.0f);
        styles.add(standard);

        NtPenStyle thinCalligraphy = new NtPenStyle();
        thinCalligraphy.setType("calligraphy");
        thinCalligraphy.setLineColor(Color.argb(255, 0, 0, 0));
        thinCalligraphy.setLineAlpha(1.0f);
        thinCalligraphy.setLineWidth(1.5f);
        thinCalligraphy.setPenAngle(45.0f);
        thinCalligraphy.setPenRate(2.0f);
        styles.add(thinCalligraphy);

        NtPenStyle calligraphy = new NtPenStyle();
        calligraphy.setType("calligraphy");
        calligraphy.setLineColor(Color.argb(255, 0, 0, 0));
        calligraphy.setLineAlpha(1.0f);
        calligraphy.setLineWidth(5.0f);
        calligraphy.setPenAngle(45.0f);
        calligraphy.setPenRate(2.0f);
        styles.add(calligraphy);

        NtPenStyle reverseCalligraphy = new NtPenStyle();
        reverseCalligraphy.setType("calligraphy");
        reverseCalligraphy.setLineColor(Color.argb(255, 0, 0, 0));
        reverseCalligraphy.setLineAlpha(1.0f);
        reverseCalligraphy.setLineWidth(5.0f);
        reverseCalligraphy.setPenAngle(175.0f);
        reverseCalligraphy.setPenRate(2.0f);
        styles.add(reverseCalligraphy);

        NtPenStyle marker = new NtPenStyle();
        marker.setType("calligraphy");
        marker.setLineColor(Color.argb(255, 238, 51, 51));
        marker.setLineAlpha(0.5f);
        marker.setLineWidth(10.0f);
        marker.setPenAngle(45.0f);
        marker.setPenRate(2.0f);
        styles.add(marker);

        // Wrapped unmodifiable, so any change means replacing the whole list, as the "pen_set"
        // property does.
        return Collections.unmodifiableList(styles);
    }

    public static MazecIms getInstance()
    {
        return mSelf;
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(newBase);
    }

    /** for trial */
    private Calendar mTrialStartDate;

    /** for trial */
    private Calendar mTrialEndDate;

    /**
     * Only trial builds can expire. "now" counts as expired when it falls before the start date or
     * on or after the end date, and a null bound is not checked. Example: end date at noon and now
     * at noon gives compareTo 0, which counts as expired.
     */
    public boolean isTrialExpired()
    {
        if(BuildConfig.PRODUCT_TYPE != BuildOption.ProductType.TRIAL){
            // not trial!
            return false;
        }
        
        Calendar now = Calendar.getInstance();
        if(mTrialStartDate != null && mTrialStartDate.compareTo(now) > 0) {
            return true;
        }
        if(mTrialEndDate != null && mTrialEndDate.compareTo(now) <= 0){
            return true;
        }
        
        return false;
    }

    public Calendar getTrialEndDate()
    {
        // Hands out a clone, so a caller that changes the returned Calendar does not change the
        // stored end date.
        return mTrialEndDate != null ? (Calendar)mTrialEndDate.clone() : null;
    }

    public String getLanguage()
    {
        return mLang;
    }

    /**
     * change input language
     *
     * @param lang: input language identified by language tag
     */
    public void setLanguage(String lang)
    {
        setLanguage(lang, false);
    }

    /**
     * Without forceSet, a null tag, the current tag or a language LangResouceManager reports
     * unavailable is ignored. With forceSet every check is skipped, so restoreLanguage can set
     * even null. Then auto-space, composing spans, the stored preference, the background context,
     * any pending filter, segmentation and listeners are updated, and results are recomputed.
     */
    protected void setLanguage(String lang, boolean forceSet)
    {
        if (!forceSet)
        {
            if (lang == null)
            {
                return;
            }
            if(mLang != null && mLang.equals(lang))
            {
                return;
            }
            if (!LangResouceManager.getInstance(this).isAvailable(lang, true, true))
            {
                return;
            }
        }

        mLang = lang;

        mIsLatinLang = LocaleUtil.isLatinLanguage(mLang);
        // Must follow the mIsLatinLang update, because setEnableAutoSpace reads that flag.
        setEnableAutoSpace(mIsLatinLang);

        if(mComposingText == null)
        {
            mComposingText = new SpannableStringBuilder();
            this.mComposingStyleBg = new BackgroundColorSpan(getResources().getColor(
                    RHelper.getResource("color.bkcolor_composing_text")));
            this.mComposingStyleFg = new ForegroundColorSpan(getResources().getColor(
                    RHelper.getResource("color.fgcolor_composing_text")));
        }

        // The preference is written only when the tag differs from the stored one.
        if(mLang != null && !mLang.equals(mPrefs.inputLang))
        {
            mPrefs.inputLang = mLang;
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putString("input_language", mLang).commit();
        }

        // The background context is created once, for the first non-null language. Later changes
        // reuse it and send message 58 with the new tag, followed by the editor setup messages.
        if(mRacContext == null && mLang != null){
            mRacContext = BackgroundTaskHandler.getHandler().createContext(mLang, null);
        }
        if(mRacContext != null){
            sendMessage(58, mLang);
            setupRACContextForEditorInfo();
        }

        if(mStrokes2Text != null){
            mStrokes2Text.setLanguage(mLang);
        }

        if(mLangChangedEventShooter == null){
            mLangChangedEventShooter = new EventShooter() {

                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onLanguageChanged(MazecIms.this, mLang, mIsLatinLang);
                }
            };
        }

        // A nonzero filter stored for this language is set back to 0 and then applied.
        // setRecognizeFilter returns early when the value equals the stored one, so the reset lets
        // it run. Example: stored 8 becomes 0, then setRecognizeFilter(8) persists 8 and, when
        // available, sends message 59.
        int filter = mPrefs.getFilter(mLang);
        if (filter != 0)
        {
            mPrefs.setFilter(mLang, 0);
            setRecognizeFilter(filter);
        }

        if(MazecConfig.isSegmentationMarkerAvailable(mLang)){
            mRecogSegmentation = new RecognitionSegmentation();
        }else{
            mRecogSegmentation = null;
        }

        fireEvent(this, mLangChangedEventShooter);

        // Has no effect until onStartInputView sets mIsAvailable, because rerecognize returns
        // early before that.
        rerecognize(0);
    }

    public boolean isLatinLang()
    {
        return mIsLatinLang;
    }

    /**
     * For non-Latin languages the request is ignored and auto-space stays off.
     */
    public void setEnableAutoSpace(boolean enable)
    {
        if(!mIsLatinLang) {
            mEnableAutoSpace = false;
        } else {
            mEnableAutoSpace = enable;
        }
    }

    public boolean isEnableAutoSpace()
    {
        return mEnableAutoSpace;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The order matters: the background handler must be running before restoreLanguage,
        // because setLanguage creates its recognition context through
        // BackgroundTaskHandler.getHandler().
        mLangDicDir = MazecConfig.getLanguageBaseDirectory(this).getAbsolutePath();

        if(LangResouceManager.getInstance(this).checkInitialLanguages()) {
            PurchaseManager.getInstance().checkPurchaseInfomation(this);
        }

        initTrialPeriod();

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        this.density = metrics.density;
        // The SCREENLAYOUT_SIZE_MASK bits give the platform size class: small 1, normal 2, large
        // 3, xlarge 4.
        this.screenSizeType = (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK);
        // Smaller display side in pixels.
        this.screenMinSize = Math.min(display.getWidth(), display.getHeight());

        mHwStrokesModel = new HwStrokesModel();

        /**
         * init background task handler
         */
       BackgroundTaskHandler.startHandler(
                this,
                "handwriting recognition and conversion handler",
                mHandler);

        // Message 11 carries a MessageParam holding this service as its object.
        BackgroundTaskHandler.getHandler().sendMessage(
                BackgroundTaskHandler.getHandler().obtainMessage(
                        11,
                        new MessageParam(null, null, this)));

        restorePrefs(mPrefs);
        restoreLanguage(mPrefs.inputLang);
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    public View getInputView()
    {
        return mInputView;
    }

    public int getClientType()
    {
        return mClientType;
    }

    public boolean canInputStroke()
    {
        return mCanInputStroke;
    }

    public boolean isUserCharFormRegisterEnabled()
    {
        return mUserCharFormRegisterEnabled;
    }

    public boolean isSettingsEnabled()
    {
        return mSettingsEnabled;
    }

    public boolean isLandscapeMode()
    {
        return mIsLandscapeMode;
    }

    /**
     * True only for text-class fields whose variation is password or visible password. A null
     * EditorInfo gives false.
     */
    public static boolean isInputPassword(EditorInfo ei)
    {
        if (ei != null && (ei.inputType&EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
            int variation = ei.inputType&EditorInfo.TYPE_MASK_VARIATION;
            if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
               return true;
           }
        }
        return false;
    }

    /**
     * On builds with DEVICE_VENDOR equal to DeviceVendor.SAMSUNG this always returns false.
     * Otherwise number, phone and datetime classes, and URI, email and password text variations,
     * count as alphanumeric. parseEditorInfo then forces keyboard mode.
     */
    public static boolean isInputAlphaNum(EditorInfo ei)
    {
        if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG){
            return false;
        }

        if (ei != null) {
            switch (ei.inputType&EditorInfo.TYPE_MASK_CLASS) {
            case EditorInfo.TYPE_CLASS_NUMBER:
            case EditorInfo.TYPE_CLASS_PHONE:
            case EditorInfo.TYPE_CLASS_DATETIME:
                return true;
            case EditorInfo.TYPE_CLASS_TEXT:
                int variation = ei.inputType&EditorInfo.TYPE_MASK_VARIATION;
                if (variation == EditorInfo.TYPE_TEXT_VARIATION_URI ||
                        variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * True only on that vendor build and only for an exact privateImeOptions match. ei must be
     * non-null, since its field is read directly.
     */
    public static boolean isInputDateTime(EditorInfo ei)
    {
        if(BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG){
            return false;
        }

        return ei.privateImeOptions != null  && ei.privateImeOptions.equals("inputType=YearDateTime_edittext");
    }

    /**
     * Also needs the default locale's language to equal Locale.ENGLISH.toString(), which is "en".
     */
    public static boolean isInputMonth(EditorInfo ei)
    {
        if(BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG){
            return false;
        }

        if(ei.privateImeOptions != null  && ei.privateImeOptions.equals("inputType=month_edittext")
                && Locale.ENGLISH.toString().equals(Locale.getDefault().getLanguage())){
            return true;
        }else{
            return false;
        }
    }

    public boolean isInReedit()
    {
        return mInReedit;
    }

    /**
     * Entering re-edit resets the re-edit mode to text, or to stroke in an expired trial, so
     * leaving and re-entering always restarts from there. The mode change is sent without a UI
     * update because onReeditModeChanged refreshes the UI next. Leaving re-edit clears the
     * strokes. mInputView must be non-null, which every shown caller ensures.
     */
    private void setReeditMode(boolean beReedit)
    {
        if (mInReedit == beReedit)
        {
            return;
        }

        int oldinputMode = getInputMode();
        mInReedit = beReedit;
        if(beReedit){
            if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL && isTrialExpired()){
                mPrefs.inputModeInReedit = INPUT_MODE_STROKE;
            }else{
                mPrefs.inputModeInReedit = INPUT_MODE_TEXT;
            }
        }
        int newInputMode = getInputMode();

        if(oldinputMode != newInputMode){
            onInputModeChanged(newInputMode, false);
        }

        onReeditModeChanged();
        if(!beReedit){
            // leaving re-edit mode, we clear strokes
            mHwStrokesModel.clear();
        }
    }

    private void onReeditModeChanged()
    {
        mInputView.onUIModeChanged(this);
    }

    public int getInputMode()
    {
        return mInReedit ? mPrefs.inputModeInReedit : mPrefs.inputMode;
    }

    /**
     * Before the view is available, the mode is only stored, neither persisted nor announced. In
     * re-edit, keyboard is refused and the re-edit mode is never persisted. A normal mode is
     * written to "input_mode". Switching to text forces an immediate recognition of the current
     * strokes.
     */
    public void setInputMode(int inputMode)
    {
        if (getInputMode() == inputMode)
        {
            return;
        }

        if(!mIsAvailable){
            mPrefs.inputMode = inputMode;
            return;
        }

        if(isTrialExpired()){
            this.mInputView.showTrialExpiredAlert();
            return;
        }
        
        // Ends any pending learning sequence and marks a stroke-related action, so replies stamped
        // earlier are treated as stale.
        breakSequence();
        mHwStrokesModel.updateLastStrokeRelatedActionTime();
        if(isInReedit()){
            if(inputMode != INPUT_MODE_KEYBOARD){
                mPrefs.inputModeInReedit = inputMode;
            }else{
                // for re-edit mode, we do not support keyboard input
                return;
            }
        }else{
            mPrefs.inputMode = inputMode;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("input_mode", inputMode).commit();
        }
        
        onInputModeChanged(inputMode, true);

        if(inputMode == INPUT_MODE_TEXT){
            // force recognize
            recognize(0);
        }
    }

    public int getBackgroundColor()
    {
        return mBgColor;
    }

    public HwStrokesModel getHwStrokesModel()
    {
        return mHwStrokesModel;
    }

    public HwRecognitionResult getHwrResult()
    {
        return mHwrResult;
    }

    public ConvertResult getCnvResult()
    {
        return mCnvResult;
    }

    public HwStrokes getRefStrokes()
    {
        return mRefStrokes;
    }

    public boolean hasComposingText()
    {
        return mComposingText != null && mComposingText.length() > 0;
    }

    public EditorInfo getEditorInfo()
    {
        return mEditorInfo;
    }

    public MazecPreferences getPrefs()
    {
        return mPrefs;
    }

    /**
     * Returns null when the stored index lies outside the current pen list.
     */
    public NtPenStyle getCurrentPenStyle()
    {
        if(mPenStyles != null && mCurPenIndex >= 0 && mCurPenIndex < mPenStyles.size())
        {
            return mPenStyles.get(mCurPenIndex);
        }
        return null;
    }

    public List<NtPenStyle> getPenStyles()
    {
        return mPenStyles;
    }

    public int getCurrentPenIndex()
    {
        return mCurPenIndex;
    }

    /**
     * Out-of-range indexes are ignored without notifying anyone. For a CLIENT_TYPE_NOTEANYTIME
     * client, a change is reported as properties_changed. Choosing the pen that is already current
     * sends an edit_pen_style request instead, so a second tap on a pen asks the client to edit
     * it.
     */
    public void setCurrentPenIndex(int index)
    {
        if(mPenStyles == null || index < 0 || index >= mPenStyles.size())
        {
            // out of array
            return;
        }

        boolean isPenChanged = (mCurPenIndex != index);
        if(isPenChanged)
        {
            mCurPenIndex = index;
            if(mInputView != null)
            {
                mInputView.onPenStyleChanged(mPenStyles, mCurPenIndex);
            }
        }

        if(mClientType == CLIENT_TYPE_NOTEANYTIME)
        {
            Bundle params = new Bundle();
            params.putInt("cur_pen_index", index);
            performPrivateCommand(
                    isPenChanged ?
                        "com.zenvitec.mazecapi.client_notify.properties_changed"
                        : "com.zenvitec.mazecapi.client_action.edit_pen_style",
                    params);
        }
    }

    @Override
    public View onCreateInputView()
    {
        // Another instance has taken mSelf, so this one supplies no view.
        if(MazecIms.getInstance() != this)
        {
            return null;
        }

        // The old view is told it is being replaced before the reference is dropped.
        if(mInputView != null)
        {
            mInputView.replacing();
            mInputView = null;
        }

        // Listeners registered through the previous view are discarded. The strokes model gets
        // exactly one fresh HwStrokeListenerImpl, which drives recognition for the new view.
        clearMazecEventListener();
        clearOnBackListeners();

        this.mHwStrokesModel.clearListeners();
        this.mHwStrokesModel.addListener(new HwStrokeListenerImpl());

        this.mInputView = (MazecView)getLayoutInflater().inflate(
                RHelper.getResource(this.getViewResId()), null);

        this.mInputView.initView(this);

        return this.mInputView;
    }

    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets)
    {
        super.onComputeInsets(outInsets);

        // On tablet builds not tagged with that vendor, the visible top inset is set to the
        // content top inset.
        if(BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG &&
                BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET){
            outInsets.visibleTopInsets = outInsets.contentTopInsets;
        }
    }

    /**
     * For "ja_JP", implicit recognition learning is reset to its default limit when learning is
     * enabled and capped at 0 otherwise.
     */
    protected void restorePrefs(MazecPreferences prefs)
    {
        prefs.load(PreferenceManager.getDefaultSharedPreferences(this));
        if(prefs.learnRecognitionEnabled) {
            MazecConfig.resetRecognitionImplicitLearningLimit("ja_JP");
        }else {
            MazecConfig.setRecognitionImplicitLearningLimit("ja_JP", 0);
        }
    }

    /**
     * Returns true when a language was chosen: either the requested one if available, or else the
     * first available. Example: an unavailable request with ["ja_JP","en_US"] available picks
     * "ja_JP". With nothing available it asks LangResouceManager to check initial languages and
     * still calls setLanguage(null, true).
     */
    protected boolean restoreLanguage(String lang)
    {
        boolean dicChanged = false;
        LangResouceManager lrm = LangResouceManager.getInstance(this);

        String langTag = lang;
        if (langTag != null && !lrm.isAvailable(langTag, true, true))
        {
            langTag = null;
        }
        if(langTag == null)
        {
            List<String> langArr = lrm.getAvailableLanguages(true, true);
            if (langArr.size() <= 0)
            {
                lrm.checkInitialLanguages();
            }
            else
            {
                langTag = langArr.get(0);
                dicChanged = true;
            }
        }
        else
        {
            dicChanged = true;
        }

        setLanguage(langTag, true);
        return dicChanged;
    }

    /**
     * Frees the background resources only for the current language. mLang stays set, so
     * reloadLanguageResource can reload the same tag later.
     */
    public boolean freeLanguageResource(String lang)
    {
        if ((mLang == null || !mLang.equals(lang)) || mRacContext == null)
        {
            return false;
        }
        sendMessage(58, null);
        if(mStrokes2Text != null){
            mStrokes2Text.setLanguage(null);
        }
        return true;
    }

    public void reloadLanguageResource()
    {
        // Posted to mHandler, so the reload runs after whatever the UI thread is doing now.
        getHandler().post(new Runnable() {
            @Override
            public void run()
            {
                restoreLanguage(mLang);
            }
        });
    }

    /**
     * Every per-client field is first reset to defaults, so options from the previous editor never
     * carry over. The keyboard mode forced for alphanumeric, date-time and month fields goes only
     * into mPrefs and is not persisted.
     */
    private void parseEditorInfo(EditorInfo attribute)
    {
        // parse private ime options of attribute
        if(isInputAlphaNum(attribute) || isInputDateTime(attribute) || isInputMonth(attribute)){
            mPrefs.inputMode = INPUT_MODE_KEYBOARD;
        }
        mClientType = CLIENT_TYPE_UNKNOWN;

        mCanInputStroke = false;
        mUserCharFormRegisterEnabled = true;
        mSettingsEnabled = true;
        this.mIsInputModeChangedFromApp = false;

        this.setBackgroundColor(Color.WHITE);

        if(attribute.privateImeOptions != null){

            boolean parseMazecVer = false;

            // Clients are detected by a prefix plus the character right after it, so longer names
            // sharing the prefix do not match. 22 is the length of "com.zenvitec.mazec-api", 21 of
            // "com.zenvitec.mazecapi", 22 of "com.velrelor.mazec=0.8". Only the first form
            // gets its version and extra keys parsed.
            if(attribute.privateImeOptions.startsWith("com.zenvitec.mazec-api") &&
                    (attribute.privateImeOptions.length() == 22 ||
                     attribute.privateImeOptions.charAt(22) == '?')){
                mClientType = CLIENT_TYPE_NOTEANYTIME;
                parseMazecVer = true;
            }
            else if(attribute.privateImeOptions.startsWith("com.zenvitec.mazecapi") &&
                    (attribute.privateImeOptions.length() == 21 ||
                     attribute.privateImeOptions.charAt(21) == '?')){
                mClientType = CLIENT_TYPE_NOTEANYTIME;
            }
            else if(attribute.privateImeOptions.startsWith("com.velrelor.mazec=0.8") &&
                    (attribute.privateImeOptions.length() == 22 ||
                    attribute.privateImeOptions.charAt(22) == '&')){
                // The whole option string is later split on '&', so its leading
                // "com.velrelor.mazec=0.8" is read as one key/value pair that no branch
                // uses.
                mClientType = CLIENT_TYPE_7NOTES;
            }

            // CLIENT_TYPE_7NOTES and unknown clients both reach parseImeOptions, which parses
            // nothing for unknown clients.
            if (mClientType == CLIENT_TYPE_NOTEANYTIME)
            {
                parseImeOptionsNA(attribute.privateImeOptions, parseMazecVer);
            }
            else
            {
                parseImeOptions(attribute.privateImeOptions);
            }
        }
    }

    /**
     * Reads the query after the first '?' as '&'-separated key=value pairs. Pairs that do not
     * split into exactly two parts, such as "flag" or "a=b=c", are skipped. Boolean values are
     * true only for "true", in any case. The input mode is applied after the loop, so
     * "input_mode=stroke" counts only if stroke input is still allowed at the end, whatever order
     * "stroke_input" came in.
     */
    private void parseImeOptionsNA(String optionStr, boolean needParseVer){
        mClientVer = 1;
        mCanInputStroke = true;

        if(optionStr == null){
            return;
        }

        int queryPos = optionStr.indexOf('?');
        if(queryPos < 0){
            return;
        }
        String query = optionStr.substring(queryPos + 1);
        if(query.length() <= 0){
            return;
        }

        String[] keyValueArray = query.split("&");
        // Stays null when the key is absent or its value is not "stroke", "text" or "keyboard".
        Integer inputModeId = null;

        for (String keyValueStr : keyValueArray)
        {
            String[] keyValue = keyValueStr.split("=");
            if (keyValue.length != 2) {
                continue;
            }

            String key = keyValue[0];
            String valueStr = keyValue[1];

            if (key.equals("stroke_input"))
            {
                mCanInputStroke = Boolean.valueOf(valueStr);
            }
            else if (key.equals("input_mode"))
            {
                try
                {
                    inputModeId = string2inputMode(valueStr);
                }
                catch(IllegalArgumentException e){
                    /* not need to process */
                }
            }
            else if (key.equals("filter"))
            {
                try
                {
                    // Stored for the current language and read straight from mPrefs by
                    // getRecognitionParam. Unlike numeric filters in parseImeOptions, named
                    // filters are not passed through getFilterFromApp.
                    mPrefs.setFilter(
                            this.mLang,
                            string2filter(valueStr));
                }
                catch(IllegalArgumentException e){
                    /* not need to process */
                }
            }
            else if (key.equals("acs"))
            {
                mPrefs.autoCommitEnabled = Boolean.valueOf(valueStr);
            }
            else if (key.equals("acs_delay"))
            {
                try
                {
                                int delay = Integer.valueOf(valueStr);
                                if(delay >= 0)
                                {
                                        mPrefs.autoCommitDelay = delay;
                                }
                }
                catch(NumberFormatException e){
                    /* not need to process */
                }
            }
            else if(needParseVer)
            {
                if(key.equals("ver"))
                {
                    try
                    {
                        int ver = Integer.valueOf(valueStr);
                            // A version below 1 is ignored, leaving mClientVer at 1.
                            if(ver < 1){
                                // there is no verision prefix
                                continue;
                            }
                        // Example: "ver=3" turns stroke input off and sets mClientVer to 0, so
                        // onStartInput later demotes the client to unknown after sending
                        // input_start.
                        if(ver > 2){
                            // unsupported version
                            mCanInputStroke = false;
                            ver = 0;
                        }
                        mClientVer = ver;
                    }
                    catch(NumberFormatException e){
                        /* not need to process */
                    }
                }
                else if(key.equals("user_char_form_register"))
                {
                    mUserCharFormRegisterEnabled = Boolean.valueOf(valueStr);
                }
                else if(key.equals("settings"))
                {
                    mSettingsEnabled = Boolean.valueOf(valueStr);
                }
            }
        }

        // A stroke mode request is dropped when stroke input is not allowed. Keyboard and text
        // modes are always accepted.
        if(inputModeId != null){
            switch(inputModeId){
            case INPUT_MODE_KEYBOARD:
            case INPUT_MODE_TEXT:
                mPrefs.inputMode = inputModeId;
                this.mIsInputModeChangedFromApp = true;
                break;
            case INPUT_MODE_STROKE:
                if(mCanInputStroke){
                    mPrefs.inputMode = inputModeId;
                    this.mIsInputModeChangedFromApp = true;
                }
                break;
            }
        }
    }

    /**
     * Only exact lower-case names match. Anything else throws IllegalArgumentException, which
     * every shown caller catches.
     */
    public int string2inputMode(String inStr){

        if(inStr.equals("stroke")){
            return INPUT_MODE_STROKE;
        }

        if(inStr.equals("text")){
            return INPUT_MODE_TEXT;
        }

        if(inStr.equals("keyboard")){
            return INPUT_MODE_KEYBOARD;
        }

        throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
    }
    
    /**
     * Throws for any other value, so onInputModeChanged needs one of the three mode constants for
     * CLIENT_TYPE_NOTEANYTIME clients.
     */
    public String inputMode2string(int aInputMode)
    {
        switch(aInputMode)
        {
            case(INPUT_MODE_STROKE):
                return "stroke";
            case(INPUT_MODE_TEXT):
                return "text";
            case(INPUT_MODE_KEYBOARD):
                return "keyboard";
            default:
                throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
        }
    }

    /**
     * Maps filter names to the numeric filter ids used by mPrefs and message 59. getFilterFromApp
     * accepts only 0, 1, 2, 3, 4, 7 and 8, so "uppercase" (9), "lowercase" (10) and "alnum" (11)
     * are rejected when they arrive through the set_properties command.
     */
    public int string2filter(String inFilter){
        if(inFilter.equals("all")){
            return 0;
        }
        if(inFilter.equals("kanji")){
            return 8;
        }
        if(inFilter.equals("hiragana")){
            return 1;
        }
        if(inFilter.equals("katakana")){
            return 2;
        }
        if(inFilter.equals("alpha")){
            return 3;
        }
        if(inFilter.equals("uppercase")){
            return 9;
        }
        if(inFilter.equals("lowercase")){
            return 10;
        }
        if(inFilter.equals("number")){
            return 4;
        }
        if(inFilter.equals("alnum")){
            return 11;
        }
        if(inFilter.equals("symbol")){
            return 7;
        }

        throw new IllegalArgumentException("!!!INVALID FILTER!!!");
    }

    /**
     * Only CLIENT_TYPE_7NOTES clients are parsed. The whole option string is split on '&', and
     * values are numeric: input_mode takes a mode constant and filter an id checked by
     * getFilterFromApp. "acs" is true only for "1", and a negative "acs_delay" is ignored. Keys
     * other than input_mode and filter count only when stroke input is allowed.
     */
    private void parseImeOptions(String imeOptions){
        mClientVer = 0;
        mCanInputStroke = (mClientType == CLIENT_TYPE_7NOTES);
        
        if(imeOptions == null
                || mClientType != CLIENT_TYPE_7NOTES)
        {
            return;
        }
        String[] keyValueArray = imeOptions.split("&");
        for (String keyValueStr : keyValueArray)
        {
            String[] keyValue = keyValueStr.split("=");
            if(keyValue.length != 2){
                continue;
            }
            if("input_mode".equals(keyValue[0]))
            {
                try
                {
                    int inputMode = Integer.parseInt(keyValue[1]);
                    switch(inputMode){
                    case INPUT_MODE_KEYBOARD:
                    case INPUT_MODE_TEXT:
                        mPrefs.inputMode = inputMode;
                        this.mIsInputModeChangedFromApp = true;
                        break;
                    case INPUT_MODE_STROKE:
                        if(mCanInputStroke){
                            mPrefs.inputMode = inputMode;
                            this.mIsInputModeChangedFromApp = true;
                        }
                        break;
                    }
                }
                catch(NumberFormatException e){
                    /* not need to process */
                }
            }
            else if("filter".equals(keyValue[0]))
            {
                try
                {
                    int filter = getFilterFromApp(Integer.parseInt(keyValue[1]));
                    if(filter >= 0){
                        mPrefs.setFilter(mLang, filter);
                    }
                }
                catch(NumberFormatException e){
                    /* not need to process */
                }
            }
            else if(mCanInputStroke)
            {
                if("acs".equals(keyValue[0]))
                {
                    mPrefs.autoCommitEnabled = keyValue[1].equals("1");
                }
                else if("acs_delay".equals(keyValue[0]))
                {
                    try
                    {
                        int delay = Integer.parseInt(keyValue[1]);
                        if(delay >= 0)
                        {
                            mPrefs.autoCommitDelay = delay;
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        /* not need to process */
                    }
                }
            }
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting)
    {
        // A restart of the same input keeps the parsed client state. Only a fresh start reloads
        // preferences and language, parses the editor and checks for strokes the new client cannot
        // take.
        if(!restarting)
        {
            restorePrefs(mPrefs);
            if(restoreLanguage(mPrefs.inputLang))
            {
                // Purchase information is checked only when restoreLanguage found a language.
                PurchaseManager.getInstance().checkPurchaseInfomation(this);
            }
            parseEditorInfo(attribute);

            // Strokes drawn with a pen type the new client does not support are dropped together
            // with the reference strokes.
            if(hasIncompatibleStroke(mClientType, canInputStroke())){
                // we clear stroke, otherwise the operation with this stroke will be not correct
                mHwStrokesModel.clear();
                mRefStrokes = null;
            }
        }
        
        mEditorInfo = attribute;

        // A mush result requested from this package is handled 300 ms later by
        // mMushResultCommitter2. Removing both runnables first keeps only one of them pending.
        if(mMushRequestPkg != null && mMushRequestPkg.equals(mEditorInfo.packageName))
        {
            mHandler.removeCallbacks(mMushResultCommitter);
            mHandler.removeCallbacks(mMushResultCommitter2);
            mHandler.postDelayed(mMushResultCommitter2, 300);
        }

        switch(mClientType){
        case CLIENT_TYPE_7NOTES:
            commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
            break;
        // Unknown clients leave re-edit directly, with no UI refresh and no stroke clearing.
        case CLIENT_TYPE_UNKNOWN:
            mInReedit = false;
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            {
                Bundle params = new Bundle();
                params.putInt("ver", 2);
                // Capabilities follow mClientVer. Version 1 reports re-edit support without
                // stroke-to-text, and version 2 reports both.
                params.putBoolean("support_reedit", mClientVer >= 1);
                params.putBoolean("support_stroke2text", mClientVer >= 2);
                performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_start", params);

                // The client is told input started before being demoted, so a client with version
                // 0 still gets input_start.
                if(mClientVer <= 0){
                    mClientType = CLIENT_TYPE_UNKNOWN;
                }
            }
            break;
        }

        super.onStartInput(attribute, restarting);
    }

    @Override
    public void onFinishInput()
    {
        // The stroke-to-text converter lives for one input only. Its queued batches and background
        // context go with it.
        if(mStrokes2Text != null){
            mStrokes2Text.dispose();
            mStrokes2Text = null;
        }

        switch(mClientType){
        case CLIENT_TYPE_NOTEANYTIME:
            performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_finish", null);
            break;
        }
        super.onFinishInput();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting)
    {
        // The view belongs to this instance, so nothing is done without it or when another
        // instance holds mSelf.
        if(MazecIms.getInstance() != this || mInputView == null) {
            return;
        }
        // A client without stroke input cannot stay in stroke mode. The mode falls back to text
        // and the drawn strokes are dropped.
        if(!mCanInputStroke && mPrefs.inputMode == INPUT_MODE_STROKE)
        {
            mPrefs.inputMode = INPUT_MODE_TEXT;
            mHwStrokesModel.setStrokes(null);
        }

        // An expired trial cannot use text mode, so it falls back to the keyboard.
        if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL
                && isTrialExpired()
                && mPrefs.inputMode == INPUT_MODE_TEXT){
            mPrefs.inputMode = INPUT_MODE_KEYBOARD;
        }

        // Cursor tracking for auto-space starts fresh, so offsets from the previous field are
        // never compared.
        mCommitStartCursor = -1;
        mPrevCommitText = "";
        mDeletedAutoSpace = false;
        mAppendSpace = false;

        breakSequence();

        mEditorInfo = attribute;

        // When the mush request came from this package, the result is applied here. The delayed
        // committers are then cancelled so they do not apply it again.
        if(MazecIms.this.reflectMushResult(attribute.packageName)){
            mHandler.removeCallbacks(mMushResultCommitter);
            mHandler.removeCallbacks(mMushResultCommitter2);
        }

        mIsLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Fullscreen is recomputed only in landscape, and only when the current state differs from
        // the preference.
        if(mIsLandscapeMode && this.isFullscreenMode() != mPrefs.fullscreenEnabled){
            this.updateFullscreenMode();
        }

        setupRACContextForEditorInfo();
        
        // The UI and the client learn the effective mode before the package check below can leave
        // re-edit.
        onInputModeChanged(getInputMode(), true);

        // Switching to another package ends re-edit and clears the strokes. Switching into
        // "com.zenvitec.mazecen" first stashes the current strokes and package. Returning to the
        // stashed package restores them.
        if(!mEditingPackageName.equals(attribute.packageName))
        {
            if("com.zenvitec.mazecen".equals(attribute.packageName)){
                this.mLastEditingPackageName = mEditingPackageName;
                if(mHwStrokesModel.hasStrokes()){
                    mLastEditingSrokesList = getStrokesList();
                }else{
                    mLastEditingSrokesList = null;
                }
            }

            setReeditMode(false);
            mHwStrokesModel.clear();
            mEditingPackageName = attribute.packageName;

            // Reached when focus returns from the service's own package to the stashed one. Its
            // strokes come back through the same path as client-sent strokes, which also clears
            // old results.
            if(mEditingPackageName.equals(mLastEditingPackageName)){
                mLastEditingPackageName = "";
                if(mLastEditingSrokesList != null){
                    // restore the strokes kept when switching to our own package
                    onAppPrivateActionSetStrokes(mLastEditingSrokesList);
                    mLastEditingSrokesList = null;
                }
            }
        }

        // Only known clients keep reference strokes between inputs.
        if(mClientType == CLIENT_TYPE_UNKNOWN){
            mRefStrokes = null;
        }

        mInputView.starting(this);
        // Events fired earlier in this method, such as from setReeditMode, are dropped when
        // mIsAvailable is still false from the last onFinishInputView. fireEvent and
        // fireMazecEvent check it.
        mIsAvailable = true;

        if(mClientType == CLIENT_TYPE_7NOTES)
        {
            commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
            commitPrivateCommand("com.velrelor.mazec.action.mazec_start", null);
        }

        super.onStartInputView(attribute, restarting);
        // Results were cleared when the view last finished, so existing strokes are recognized
        // again when text mode resumes.
        if(getInputMode() == INPUT_MODE_TEXT && mHwStrokesModel.hasStrokes())
        {
            sendMessage(53, getRecognitionParam());
        }
    }

    private void setupRACContextForEditorInfo()
    {
        if(mRacContext != null){
            // With no EditorInfo, isInputPassword returns false, so the field is treated as a
            // non-password field. Messages 110 and 111 both carry that flag.
            boolean notPassword = !isInputPassword(mEditorInfo);
            sendMessage(109, null);
            sendMessage(110, Boolean.valueOf(notPassword));
            sendMessage(111, Boolean.valueOf(notPassword));
        }
    }

    @Override
    public void onFinishInputView(boolean finishOnInput)
    {
        mCommitStartCursor = -1;
        mPrevCommitText = "";
        mDeletedAutoSpace = false;
        mAppendSpace = false;

        // An active composing text is dropped together with the strokes that produced it.
        if(hasComposingText()){
            mComposingText.clear();
            mHwStrokesModel.setStrokes(null);
        }
        cancelRecognition();
        cancelConversion();
        // These run while mIsAvailable is still true, so listeners still receive the cleared
        // results before events stop.
        setHwrResult(null);
        setCnvResult(null);

        if(mClientType == CLIENT_TYPE_7NOTES){
            commitPrivateCommand("com.velrelor.mazec.action.mazec_finish", null);
        }

        if (mInputView != null)
        {
            mInputView.closing();
        }

        mIsAvailable = false;
        super.onFinishInputView(finishOnInput);
    }

    @Override
    public void hideWindow() {
        super.hideWindow();
    }

    @Override
    public void onUpdateSelection(
            int oldSelStart,
            int oldSelEnd,
            int newSelStart,
            int newSelEnd,
            int candidatesStart,
            int candidatesEnd)
    {
        super.onUpdateSelection(
                oldSelStart,
                oldSelEnd,
                newSelStart,
                newSelEnd,
                candidatesStart,
                candidatesEnd);

        // Both candidate offsets at -1 mean the editor has no composing region. Composing text
        // held here is then stale, so the strokes behind it are cleared.
        if ((candidatesStart < 0) && (candidatesEnd < 0))
        {
            if(hasComposingText()){
                clearStrokes();
            }
            
            boolean cursorMoved = true;
            // Example: the cursor was at 10, an auto-space deletion moved it, and "word" was
            // committed. A collapsed selection at mCommitStartCursor minus mPrevCommitText's
            // length is accepted as the expected move and only clears the flag.
            if(mDeletedAutoSpace && newSelStart == newSelEnd &&
                    newSelStart == mCommitStartCursor - mPrevCommitText.length()){
                mDeletedAutoSpace = false;
            }
            else if(mCommitStartCursor >= 0){
                int delta = 0;
                // delta is the length change made by the last setComposingText, which the editor
                // reports as a separate cursor move.
                if(mComposingTextChangedLength != 0 && newSelStart == newSelEnd){
                    delta = mComposingTextChangedLength;
                }
                if(delta != 0 &&
                        newSelStart == mCommitStartCursor + delta){
                    // composing text change
                    mComposingTextChangedLength = 0;
                }
                else if(mPrevCommitText.length() != 0 &&
                        newSelStart == newSelEnd && newSelStart == mCommitStartCursor + delta + mPrevCommitText.length()){
                    mComposingTextChangedLength = 0;
                    mPrevCommitText = "";
                }
                else if(newSelStart != mCommitStartCursor || newSelEnd != mCommitStartCursor){
                    contextChanged();
                    mComposingTextChangedLength = 0;
                    mPrevCommitText = "";
                    mDeletedAutoSpace = false;
                    mAppendSpace = false;
                }
                else{
                    cursorMoved = false;
                }
            }

            if(cursorMoved){
                mCommitStartCursor = newSelStart;
            }
        }
        else if(mComposingText != null && mComposingText.length() > 0 &&
                (newSelStart != candidatesEnd || newSelEnd != candidatesEnd))
        {
            // for composing text, we restore composing style
            InputConnection ic = getCurrentInputConnection();
            if(ic != null)
            {
                ic.setComposingText(mComposingText, 1);
            }
            mCommitStartCursor = candidatesEnd;
        }
        else
        {
            mCommitStartCursor = candidatesEnd;
        }

        if(mInputView != null)
        {
            mInputView.onUpdateSelection(
                            newSelStart,
                            newSelEnd,
                            candidatesStart,
                            candidatesEnd);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The composing region is removed from the editor before the configuration change rebuilds
        // the view.
        if(mComposingText != null && mComposingText.length() > 0){
            setComposingText("");
            mComposingText.clear();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Editors of known clients never go fullscreen. Other editors do so only in landscape with
        // the preference enabled.
        if (mClientType != CLIENT_TYPE_UNKNOWN ) {
            return false;
        }

        return mPrefs != null &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mPrefs.fullscreenEnabled;
    }

    @Override
    public boolean onEvaluateInputViewShown()
    {
        // The platform's answer is ignored, so the input view is shown whatever that answer is.
        super.onEvaluateInputViewShown();
        return true;
    }

    private String complementSpaceFoInput(String commitText, InputConnection ic)
    {
        // Password fields get the text unchanged, and auto-space tracking is left alone.
        if(isInputPassword(mEditorInfo)){
            return commitText;
        }

        mDeletedAutoSpace = false;
        // A plain space commits the composing text followed by one space. A space this service
        // inserted earlier is deleted first when StringChecker.headWordString rejects that text.
        // With no composing text, a lone space is committed as is.
        if(commitText.equals(" ")){
            if(mComposingText != null && mComposingText.length() > 0)
            {
                commitText = mComposingText.toString();
                if(!StringChecker.headWordString(commitText)){
                    deleteAutoInsertedSpace(ic);
                }
                commitText += " "; // append space
            }
            mAppendSpace = false;
        }else{
            // Example: the editor shows "hello " with an appended space. If headWordString rejects
            // the new text, the space is deleted before the commit, so the new text joins "hello"
            // directly.
            if(!StringChecker.headWordString(commitText)){
                deleteAutoInsertedSpace(ic);
            }

            mAppendSpace = false;
            // A space is appended only when tailWordString accepts the text and the next editor
            // character allows it, and mAppendSpace records that for the next commit.
            if(StringChecker.tailWordString(commitText) &&
                    checkNextCharForSpaceComplement(ic)){
                commitText += " "; // append space
                mAppendSpace = true;
            }
        }

        return commitText;
    }

    /**
     * Does nothing unless the last commit appended a space and the cursor is tracked.
     */
    private void deleteAutoInsertedSpace(InputConnection ic)
    {
        if(mAppendSpace && mCommitStartCursor >= 0)
        {
            // The composing text sits just before the cursor, so one more character is read to
            // reach the character in front of it. Example: composing "abc" with " abc" before the
            // cursor puts the space at index 0.
            int textBeforeCursorLength = (mComposingText == null) ?
                    1 : mComposingText.length() + 1;

            CharSequence textBeforeCursor = ic.getTextBeforeCursor(textBeforeCursorLength, 0);
            // Deletes only a space this service appended. Two things must hold: mAppendSpace is
            // set, and a space still sits before the cursor.
            if(textBeforeCursor != null &&
               textBeforeCursor.length() > 0 &&
               textBeforeCursor.charAt(0) == ' ')
            {
                ic.deleteSurroundingText(1, 0);
                // The editor text moved one place left, so the tracked cursor follows it and the
                // next selection update still matches.
                mCommitStartCursor--;
                mDeletedAutoSpace = true;
            }
        }
    }

    /**
     * Returns true when nothing follows the cursor, when the editor cannot tell, or when
     * whitespace follows. Returns false before punctuation. Before any other character, returns
     * true only during re-edit.
     */
    private boolean checkNextCharForSpaceComplement(InputConnection ic)
    {
        CharSequence textAfterCursor = ic.getTextAfterCursor(1, 0);

        if(textAfterCursor == null){
            // text after cursor is not available
            return true;
        }

        if(textAfterCursor.length() == 0){
            // end of text
            return true;
        }

        final char nextChar = textAfterCursor.charAt(0);

        if(Character.isWhitespace(nextChar)){
            // for whitespace char
            return true;
        }

        if(StringChecker.isPuncChar(nextChar)){
            // for punc char
            return false;
        }

        if(mInReedit){
            return true;
        }

        // for other char
        return false;
    }

    /**
     * Does nothing in re-edit, without a connection, or before setLanguage has created the
     * builder. Null counts as empty. An unchanged text is not resent, which keeps
     * mComposingTextChangedLength from counting a move that never happens.
     */
    public void setComposingText(String text)
    {
        if (mInReedit) {
            return;
        }

        InputConnection ic = getCurrentInputConnection();
        if(ic == null || mComposingText == null){
            return;
        }

        if(text == null){
            text = "";
        }

        if(mComposingText.toString().equals(text))
        {
            return;
        }

        if(mComposingText.length() > 0){
            mComposingTextChangedLength = - mComposingText.length();
            mComposingText.clear();
        }

        int len = text.length();
        if(len > 0){
            mComposingText.insert(0, text);
            // Both spans cover the whole text. SPAN_EXCLUSIVE_EXCLUSIVE keeps them from growing
            // when the builder is edited at either end.
            mComposingText.setSpan(mComposingStyleBg, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mComposingText.setSpan(mComposingStyleFg, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mComposingTextChangedLength += len;
        }
        // Cursor position 1 puts the cursor right after the composing text, which is where
        // deleteAutoInsertedSpace expects it.
        ic.setComposingText(mComposingText, 1);
    }

    public void commitText(String text)
    {
        InputConnection ic = getCurrentInputConnection();
        // The composing text is removed and auto-space applied first. Without a connection the raw
        // text is sent as key characters.
        if(ic != null){
            text = prevCommitText(ic, text);
        }

        // Fields of class TYPE_NULL receive the text as single key characters instead of a commit.
        if (ic != null && (mEditorInfo.inputType & EditorInfo.TYPE_MASK_CLASS) != 0) {
            ic.commitText(text, 1);
        }
        else
        {
            for(char ch : text.toCharArray()){
                MazecIms.this.sendKeyChar(ch);
            }
        }

        postCommitText(text);
    }

    /**
     * Clearing the composing text first leaves the editor with no composing region when the commit
     * lands. mPrevCommitText is stored for onUpdateSelection.
     */
    private String prevCommitText(InputConnection ic, String text)
    {
        setComposingText("");
        if(mEnableAutoSpace) {
            text = complementSpaceFoInput(text, ic);
        }
        // Stored including any appended space. onUpdateSelection uses its length.
        mPrevCommitText = text;
        return text;
    }

    /**
     * The builder is emptied after the commit so hasComposingText reports false.
     */
    private void postCommitText(String text){
        if(mComposingText != null){
            mComposingText.clear();
        }
    }

    public void commitKeyEvents(int keyCode)
    {
        if(mEnableAutoSpace) {
            InputConnection ic = getCurrentInputConnection();
            if(ic != null){
                // Enter deletes a trailing space this service appended before the line ends.
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    deleteAutoInsertedSpace(ic);
                }
            }
        }
        // Tracking is reset, so the next selection update simply records the new cursor.
        mPrevCommitText = "";
        mCommitStartCursor = -1;
        
        sendDownUpKeyEvents(keyCode);
    }
    
    /**
     * Sends commands only to CLIENT_TYPE_7NOTES clients. The "data" entry depends on the action: a
     * stroke list converted for commit_strokes, an Integer for result_of_set_strokes and
     * input_mode_changed, and a Boolean for reedit_supported. Casts are unchecked, and other
     * actions go with an empty bundle.
     */
    public void commitPrivateCommand(String action, Object data)
    {
        if(mClientType != CLIENT_TYPE_7NOTES) return;

        InputConnection ic = getCurrentInputConnection();
        if (ic != null)
        {
            Bundle params = new Bundle();
            if("com.velrelor.mazec.action.commit_strokes".equals(action))
            {
                @SuppressWarnings("unchecked")
                List<HwStrokes> list = (List<HwStrokes>) data;
                ArrayList<MMJHandwriteStrokes> array = new ArrayList<MMJHandwriteStrokes>();
                int len = list.size();
                for (int i = 0; i < len; i++) {
                    array.add(StrokeUtil.convertStrokesTo7note(list.get(i)));
                }
                params.putParcelableArrayList("data", array);
            }
            else if("com.velrelor.mazec.action.result_of_set_strokes".equals(action))
            {
                params.putInt("data", (Integer)data);
            }
            else if("com.velrelor.mazec.action.input_mode_changed".equals(action))
            {
                params.putInt("data", (Integer)data);
            }
            else if("com.velrelor.mazec.action.skip_reedit".equals(action))
            {
                // no data
            }
            else if("com.velrelor.mazec.action.reedit_supported".equals(action))
            {
                params.putBoolean("data", (Boolean)data);
            }
            ic.performPrivateCommand(action, params);
        }
    }

    /**
     * Returns the editor's action only when the editor did not set IME_FLAG_NO_ENTER_ACTION and
     * the action is one of the six listed. Unspecified, none and any other value give
     * IME_ACTION_NONE.
     */
    public int getEditorAction()
    {
        if(mEditorInfo != null){
            if((mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0){
                int action = mEditorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
                switch(action){
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_PREVIOUS:
                case EditorInfo.IME_ACTION_DONE:
                    return action;
                }
            }
        }
        return EditorInfo.IME_ACTION_NONE;
    }

    public void performEditorAction()
    {
        int action = getEditorAction();

        if(action != EditorInfo.IME_ACTION_NONE){
            InputConnection ic = getCurrentInputConnection();
            if(ic != null){
                ic.performEditorAction(action);
            }
        }
    }
    
    /**
     * Returns the editor's answer, or false when there is no connection.
     */
    private boolean performPrivateCommand(String action, Bundle data)
    {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null){
            return ic.performPrivateCommand(action, data);
        }
        return false;
    }
    
    public void notifyHandwritingStart() {

        switch (mClientType)
        {
            case CLIENT_TYPE_7NOTES:
                performPrivateCommand("com.velrelor.mazec.action.handwriting_began", null);
                break;
            case CLIENT_TYPE_NOTEANYTIME:
                performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_began", null);
                break;
        }
    }

    public void notifyHandwritingEnd() {

        switch (mClientType)
        {
            case CLIENT_TYPE_7NOTES:

                performPrivateCommand("com.velrelor.mazec.action.handwriting_ended", null);
                break;
            case CLIENT_TYPE_NOTEANYTIME:
                performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_ended", null);
                break;
        }
    }

    /**
     * Only CLIENT_TYPE_7NOTES clients are told about touches.
     */
    public void notifyInputViewTouched() {

        switch (mClientType)
        {
            case CLIENT_TYPE_7NOTES:
                performPrivateCommand("com.velrelor.mazec.action.mazec_touched", null);
                break;
        }
    }

    @Override
    public void onAppPrivateCommand(String action, Bundle data)
    {
        if(data != null){
            // Bundles from clients carry parcelables of this package's classes, so they need this
            // class loader to be read.
            data.setClassLoader(getClassLoader());
        }

        switch(mClientType)
        {
        case CLIENT_TYPE_7NOTES:
            this.onAppPrivateCommand7N(action, data);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            this.onAppPrivateCommandNA(action, data);
            break;
        default:
            this.onAppPrivateCommandUN(action, data);
            break;
        }
    }

    private void onAppPrivateCommand7N(String action, Bundle data)
    {
        // These two actions are answered even before the input view exists. The others need
        // mInputView, since setReeditMode refreshes it.
        if("com.velrelor.mazec.action.is_reedit_supported".equals(action)){
            commitPrivateCommand("com.velrelor.mazec.action.reedit_supported", Boolean.TRUE);
            return;
        }
        if("com.velrelor.mazec.action.set_input_mode".equals(action)) {
            Integer inputMode = null;
            if(data != null) {
                // A bundle without "data" yields 0, which is no mode constant, so
                // onAppPrivateActionSetInputMode ignores it.
                inputMode = data.getInt("data");
            }
            this.onAppPrivateActionSetInputMode(inputMode);
            return;
        }
        if(mInputView == null) return;

        if("com.velrelor.mazec.action.start_reedit".equals(action)){
            this.setReeditMode(true);
        }
        else if("com.velrelor.mazec.action.end_reedit".equals(action))
        {
            this.setReeditMode(false);
        }
        else if("com.velrelor.mazec.action.set_strokes".equals(action))
        {
            ArrayList<HwStrokes> model = null;
            if (data != null)
            {
                ArrayList<MMJHandwriteStrokes> array = data.getParcelableArrayList("data");
                if(array != null){
                    int len = array.size();
                    model = new ArrayList<HwStrokes>(len);
                    for (int i = 0; i < len; i++) {
                        model.add(StrokeUtil.convertStrokesFrom7notes(array.get(i)));
                    }
                }
            }

            // A list is converted only when the bundle holds one. A missing list still goes to
            // setStrokes but gets no reply.
            int result = this.onAppPrivateActionSetStrokes(model);
            if(model != null)
            {
                this.commitPrivateCommand("com.velrelor.mazec.action.result_of_set_strokes", result);
            }
        }
        else if("com.velrelor.mazec.action.cursor_changed".equals(action)
               || "com.velrelor.mazec.action.text_changed".equals(action))
        {
            HwStrokes refStrokes = null;
            if (data != null)
            {
                MMJHandwriteStrokes stroke = data.getParcelable("data");
                if(stroke != null){
                    refStrokes = StrokeUtil.convertStrokesFrom7notes(stroke);
                }
            }
            this.onAppPrivateNotifyCursorChanged(refStrokes);
        }
    }

    private void onAppPrivateCommandNA(String action, Bundle data)
    {
        // Properties are accepted before the view exists, while the other actions need it.
        if(action.equals("com.zenvitec.mazecapi.action.set_properties"))
        {
            this.onAppPrivateActionSetProperties(data);
            return;
        }
        if(mInputView == null) return;

        if(action.equals("com.zenvitec.mazecapi.action.reediting"))
        {
            if(data != null)
            {
                setReeditMode(data.getBoolean("reediting"));
            }
        }
        else if(action.equals("com.zenvitec.mazecapi.action.set_strokes"))
        {
            int count = 0;
            if (data != null)
            {
                List<HwStrokes> model = strokesOf(data);
                count = this.onAppPrivateActionSetStrokes(model);
            }
            else
            {
                // No bundle clears the drawing, and the reply reports a count of 0.
                mHwStrokesModel.clear();
            }

            Bundle resData = new Bundle();
            resData.putInt("count", count);
            performPrivateCommand("com.zenvitec.mazecapi.action_reply.set_strokes", resData);
        }
        else if(action.equals("com.zenvitec.mazecapi.notify.cursor_changed")
               || action.equals("com.zenvitec.mazecapi.notify.text_changed"))
        {
            HwStrokes refStrokes = null;
            if (data != null)
            {
                List<HwStrokes> model = strokesOf(data);
                if(model != null && model.size() > 0){
                    refStrokes = model.get(0);
                }
            }
            this.onAppPrivateNotifyCursorChanged(refStrokes);
        }
        else if(mClientVer < 2){
            // unknown command
            return;
        }
        else if(action.equals("com.zenvitec.mazecapi.action.convert_strokes") &&
            data != null)
        {
            List<HwStrokes> strokes = strokesOf(data);
            if(strokes != null && strokes.size() > 0){
                // The model's strokes are cloned and emptied to get a container of the same type,
                // the client's strokes are merged into it, and the batch is queued on a converter
                // created on first use. The editing model itself is not changed.
                HwStrokes readStrokes = mHwStrokesModel.getHwStrokes().clone();
                readStrokes.removeAllStrokes();
                readStrokes.mergeStrokesArray(strokes, -1.0f);
                if(mStrokes2Text == null){
                    mStrokes2Text = new Strokes2TextConverter();
                }
                mStrokes2Text.addStrokes(readStrokes);
            }
        }
    }
    
    /**
     * Each key is optional. Auto-commit values default to the current settings, so absent keys
     * keep them. A negative delay becomes 0, and the view hears only real changes. A non-empty
     * "pen_set" always replaces the list, and an index past its end is reset to 0.
     */
    private void onAppPrivateActionSetProperties(Bundle data)
    {
        if(data != null){

            String inputModeStr = data.getString("input_mode");
            if(inputModeStr != null){
                try{
                    this.onAppPrivateActionSetInputMode(string2inputMode(inputModeStr));
                }catch(IllegalArgumentException e){
                }
            }
            
            String filterStr = data.getString("filter");
            if(filterStr != null){
                try{
                    this.onAppPrivateActionSetFilter(string2filter(filterStr));
                }catch(IllegalArgumentException e){
                }
            }

            boolean autoCommit = data.getBoolean("auto_commit_stroke", this.mPrefs.autoCommitEnabled);
            int delay = data.getInt("auto_commit_stroke_delay", this.mPrefs.autoCommitDelay);
            if(delay < 0)
            {
                delay = 0;
            }
            if(this.mPrefs.autoCommitEnabled != autoCommit || this.mPrefs.autoCommitDelay != delay)
            {
                this.mPrefs.autoCommitEnabled = autoCommit;
                this.mPrefs.autoCommitDelay = delay;
                if(this.mInputView != null)
                {
                    this.mInputView.onUpdateAutoCommitSetting(autoCommit, delay);
                }
            }

            boolean isUpdated = false;
            if(data.containsKey("pen_set"))
            {
                List<NtPenStyle> penStyles = data.getParcelableArrayList("pen_set");
                if(penStyles != null && penStyles.size() > 0)
                {
                    // A different size counts as a change without comparing the styles.
                    if(mPenStyles.size() != penStyles.size())
                    {
                        isUpdated = true;
                    }
                    else
                    {
                        for(int i = 0, size = penStyles.size(); i < size; i++)
                        {
                            if(!mPenStyles.get(i).equals(penStyles.get(i)))
                            {
                                isUpdated = true;
                                break;
                            }
                        }
                    }
                    // The list taken from the bundle is wrapped, not copied.
                    mPenStyles = Collections.unmodifiableList(penStyles);
                }
            }
            if(data.containsKey("cur_pen_index"))
            {
                int curPenIndex =
                        data.getInt("cur_pen_index");
                if(mCurPenIndex != curPenIndex)
                {
                    mCurPenIndex = curPenIndex;
                    isUpdated = true;
                }

                // Checked even when the index is unchanged, because a shorter pen set can leave
                // the old index out of range.
                if(mPenStyles.size() <= mCurPenIndex)
                {
                    mCurPenIndex = 0;
                    isUpdated = true;
                }
            }
            if(isUpdated && mInputView != null)
            {
                mInputView.onPenStyleChanged(mPenStyles, mCurPenIndex);
            }

            if(data.containsKey("back_color"))
            {
                int backColor = data.getInt("back_color");
                setBackgroundColor(backColor);
            }

        }
    }

    /**
     * Listeners hear only real changes of the color.
     */
    private void setBackgroundColor(int color)
    {
        if(mBgColor != color)
        {
            mBgColor = color;
            if(mBgColorChangeEventShooter == null)
            {
                mBgColorChangeEventShooter = new EventShooter() {

                    @Override
                    public void shoot(MazecEventListener listener)
                    {
                        listener.onBackgroundColorChanged(MazecIms.this, mBgColor);
                    }
                };
            }
            this.fireEvent(MazecIms.this, mBgColorChangeEventShooter);
        }
    }

    /**
     * A stroke mode request is accepted only when stroke input is allowed. setInputMode may still
     * refuse, in an expired trial or for keyboard during re-edit, yet the app-change flag is set
     * either way.
     */
    private void onAppPrivateActionSetInputMode(Integer inputMode)
    {
        if(inputMode != null) {
            boolean isProperValue = false;
            switch(inputMode) {
            case INPUT_MODE_KEYBOARD:
            case INPUT_MODE_TEXT:
                isProperValue = true;
                break;
            case INPUT_MODE_STROKE:
                if(mCanInputStroke) {
                    isProperValue = true;
                }
                break;
            }

            if(isProperValue) {
                setInputMode(inputMode);

                this.mIsInputModeChangedFromApp = true;
            }
        }
    }

    /**
     * Filter ids outside getFilterFromApp's accepted set are ignored.
     */
    private void onAppPrivateActionSetFilter(Integer filter)
    {
        if(filter != null) {
            int appFilter = getFilterFromApp(filter);
            if(appFilter >= 0) {
                setRecognizeFilter(appFilter);
            }
        }
    }

    /**
     * The strokes of the command data's "stroke_data", or null when it holds none.
     */
    private static List<HwStrokes> strokesOf(Bundle data)
    {
        StrokesAndStyles strokesAndStyles = data.getParcelable("stroke_data");
        return (strokesAndStyles != null) ?
                StrokeUtil.convertStrokesListFromNA(strokesAndStyles.getStrokesList()) : null;
    }

    /**
     * Returns the count reported by setStrokes. Results from the previous strokes are cleared.
     */
    private int onAppPrivateActionSetStrokes(List<HwStrokes> strokesList)
    {
        int count = mHwStrokesModel.setStrokes(strokesList);
        setHwrResult(null);
        setCnvResult(null);
        return count;
    }

    private void onAppPrivateNotifyCursorChanged(HwStrokes refStrokes)
    {
        // Event 24 fires only when an old or a new reference exists, so repeated null
        // notifications stay silent.
        if(mRefStrokes != null || refStrokes != null) {
            mRefStrokes = refStrokes;
            fireMazecEvent(24, refStrokes, null);
        }
        // A cursor or text change in the client ends the learning sequence and resets auto-space
        // tracking, as a user move does.
        contextChanged();
        mCommitStartCursor = -1;
        mPrevCommitText = "";
        mDeletedAutoSpace = false;
        mAppendSpace = false;
    }

    public void showSettings(){
        MazecIms.this.showSettingsCore();
    }

    public void showSettingsCore()
    {
        // The input view is hidden before the settings activity starts.
        requestHideSelf(0);
        MazecIms.showSettingsCore(this);
    }

    public static void showSettingsCore(Context context)
    {
        Intent intent = new Intent();
        // The settings activity is looked up in this context's package for DeviceVendor.AMAZON
        // builds and in a fixed package otherwise. CLEAR_TOP and SINGLE_TOP reuse a running
        // instance, and NEW_TASK is needed to start it from a service.
        if(BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR )
        {
        	intent.setClassName(context, "com.zenvitec.mazec.MazecPreferenceActivity");
        }
        else
        {
            intent.setClassName("com.zenvitec.mazecen", "com.zenvitec.mazec.MazecPreferenceActivity");
        }
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isShowAdv7notes()
    {
        // Needs both the field and the stored preference to be set.
        return mShowAdv7notes && mPrefs.showAdvertisement;
    }

    public void setShowAdv7notes(boolean value)
    {
        // Writes only the stored preference. mPrefs.showAdvertisement changes when restorePrefs
        // reloads it.
        PreferenceManager.getDefaultSharedPreferences(MazecIms.this)
        .edit().putBoolean("is_show_advertisement", value)
        .commit();
    }

    public void handleClipboardButton()
    {
        InputConnection ic = getCurrentInputConnection();
        if(ic != null){
            // Only an ACTION_DOWN event is sent.
            long eventTime = SystemClock.uptimeMillis();
            android.view.KeyEvent downEvent = new android.view.KeyEvent(
                    eventTime,
                    eventTime,
                    KeyEvent.ACTION_DOWN,
                    221, // clipboard key code
                    0,
                    0,
                    0,
                    0,
                    KeyEvent.FLAG_SOFT_KEYBOARD);

            ic.sendKeyEvent(downEvent);
        }
    }
    
    public void switchInputMethod(){
        try{
            InputConnection ic = getCurrentInputConnection();
            // The picker is shown only while an editor is connected, and any failure is swallowed.
            if(ic != null){
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        }catch(Exception e){
            // ignore
        }
    }

    public void sendKeyEvent(int keyCode, int metaState) {
        InputConnection ic = getCurrentInputConnection();
        if(ic != null){
            // Sends a single ACTION_DOWN with the given meta state. FLAG_KEEP_TOUCH_MODE keeps the
            // window in touch mode.
            long eventTime = SystemClock.uptimeMillis();
            android.view.KeyEvent event = new android.view.KeyEvent(
                    eventTime,
                    SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN,
                    keyCode,
                    0,
                    metaState,
                    0,
                    0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

            ic.sendKeyEvent(event);
        }
    }

    @Override
    public void onDestroy() {

        // The stroke-to-text context goes while the background thread still runs; super.onDestroy
        // finishes the input after that thread has ended.
        if(mStrokes2Text != null){
            mStrokes2Text.dispose();
            mStrokes2Text = null;
        }
        BackgroundTaskHandler bkh = BackgroundTaskHandler.getHandler();
        // The stop message goes to the front of the queue, and join waits for the thread to end.
        // Only then are pending replies (2, 3 and 4) removed, so none reaches handleMessage after
        // teardown.
        bkh.sendMessageAtFrontOfQueue(bkh.obtainMessage(
                12,
                new MessageParam(null, null)));

        bkh.join();

        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);

        clearMazecEventListener();

        this.mOnBackListeners.clear();

        mInputView = null;

        PurchaseManager.disposeIfExists();

        super.onDestroy();
        mSelf = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The view gets the first chance at every key down.
        boolean handled = mInputView != null && mInputView.onKeyDown(event);
        if(handled){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Every back listener is called, even after one has handled the key, because |= does not
        // short-circuit.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean handled = false;
            int len = this.mOnBackListeners.size();
            for(int i = 0; i < len; i++)
            {
                handled |= this.mOnBackListeners.get(i).onBackPressed();
            }
            if(handled)
            {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Does nothing when no matching intents exist or no editor is known. The request package is
     * recorded and any old result discarded before the input view hides and the proxy activity
     * opens with the word to replace.
     */
    public void startMushroom(String aReplace)
    {
        if(!MushProxyActivity.hasMushIntents(this)){
            return;
        }
        if (mEditorInfo != null) {
            mMushRequestPkg = mEditorInfo.packageName;
            mMushResult = null;
            mMushReplace = aReplace;

            Intent intent = new Intent();
            intent.setClassName("com.zenvitec.mazecen", "com.zenvitec.mazec.MushProxyActivity");
            intent.putExtra("replace_key", aReplace);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            requestHideSelf(0);

            startActivity(intent);
        }
    }

    public void setMushResult(String aResult)
    {
        // null becomes "", which still marks the request as answered but inserts nothing.
        mMushResult = (aResult != null) ? aResult : "";
        mHandler.postDelayed(mMushResultCommitter, 300);
    }

    private Runnable mMushResultCommitter = new Runnable()
    {
        @Override
        public void run()
        {
            // The key event is sent only while the requesting package still has focus.
            if (mMushRequestPkg != null && mEditorInfo != null
                    && mMushRequestPkg.equals(mEditorInfo.packageName))
            {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
    };

    private Runnable mMushResultCommitter2 = new Runnable()
    {
        @Override
        public void run()
        {
            // reflectMushResult also commits the stored result when the package matches.
            if (mEditorInfo != null && reflectMushResult(mEditorInfo.packageName))
            {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
    };

    public boolean reflectMushResult(String aPackageName)
    {
        // Returns true whenever the request came from this package, even before a result arrives.
        // Example: replace "kan" with the text before the cursor "kan" deletes 3 characters and
        // commits the result. A text that no longer matches is left in place.
        if(mMushRequestPkg != null &&
           mMushRequestPkg.equals(aPackageName)){
            if(mMushResult != null){
                if(mMushResult.length() > 0){
                    // The word handed over stayed in the editor when the input view was hidden;
                    // the result takes its place.
                    InputConnection ic = getCurrentInputConnection();
                    if(ic != null && TextUtils.equals(mMushReplace, ic.getTextBeforeCursor(mMushReplace.length(), 0))){
                        ic.deleteSurroundingText(mMushReplace.length(), 0);
                    }
                    commitText(mMushResult);
                }
                // Only a received result, empty or not, ends the request. Without one the request
                // stays open.
                mMushResult = null;
                mMushRequestPkg = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Params are cast by command without checks.
     */
    public boolean onEvent(int command, Object param1, Object param2)
    {
        switch(command){
        case MAZEC_CMD_SELECT_HWR_CANDIDATE:
            {
                int index = (Integer)param1;
                String text = (String)param2;
                if(mHwrResult != null){
                    HwCandidates cands = mHwrResult.getCandidates(index);
                    // Acts only when the chosen text differs from the current top and
                    // selectCandidate accepts it. The background thread gets a clone with the
                    // chosen text, and prediction restarts from the new top string.
                    if(cands != null && !cands.getMostProbableCandidate().text.equals(text)
                            && mHwrResult.selectCandidate(index, text)){
                        sendMessage(60, new Object[]{cands.clone(), text});
                        String hwString = mHwrResult.getTopCandidateString();
                        if(hwString.length() > 0){
                            sendMessage(102, createConversionParam(hwString, mHwrResult));
                        }
                        fireHwRecognitionResultUpdateEvnet();
                    }
                }
            }
            break;
        case MAZEC_CMD_DELETE_HWR_CANDIDATES:
            {
                int index = (Integer)param1;
                // Indexes out of range are ignored. The candidate's strokes are removed from the
                // model, and the model listener then runs recognition again.
                if(mHwrResult != null && index >= 0 && index < mHwrResult.getCount()){
                    HwStrokes targetStrokes = mHwrResult.getCandidates(index)
                            .getTargetStrokes(mHwStrokesModel.getHwStrokes());
                    mHwStrokesModel.deleteStrokes(targetStrokes, false);
                }
            }
            break;
        case MAZEC_CMD_COMMIT_KEY_EVENT:
            sendKeyEvents((Integer)param1);
            break;
        case MAZEC_CMD_COMMIT_KEY_TEXT:
            sendKeyText((String)param1);
            break;
        case MAZEC_CMD_RECOGNIZE:
            {
                Integer delay = (Integer)param1;
                recognize(delay != null ? delay.intValue() : 0);
            }
            break;
        case MAZEC_CMD_PREDICT:
            sendMessage(102, createConversionParam((String)param1, null));
            break;
        case MAZEC_CMD_CONVERT:
            sendMessage(104, createConversionParam((String)param1, null));
            break;
        case MAZEC_CMD_RERECOGNIZE:
            {
                Integer delay = (Integer)param1;
                rerecognize(delay != null ? delay.intValue() : 0);
            }
            break;
        case MAZEC_CMD_CLEAR_CNV_RESULT:
            setCnvResult(null);
            break;
        case MAZEC_CMD_REGISTER_HWR_CHAR:
            {
                int index = (Integer)param1;
                // The candidate's strokes are sent in NA form to the character-registration
                // activity. NO_HISTORY and CLEAR_TASK start it fresh each time.
                if(mHwrResult != null && index >= 0 && index < mHwrResult.getCount()){
                    HwStrokes targetStrokes = mHwrResult.getCandidates(index)
                            .getTargetStrokes(mHwStrokesModel.getHwStrokes());
                    List<HwStrokes> strokesList = new ArrayList<HwStrokes>();
                    strokesList.add(targetStrokes);
                    StrokesAndStyles strokesAndStyles = new StrokesAndStyles(StrokeUtil.convertStrokesListToNA(strokesList));

                    Intent intent = new Intent(this, RecognizeUserDictionaryAddCharFormActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("strokes", strokesAndStyles);
                    startActivity(intent);
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    private void sendKeyEvents(int keyCode)
    {
        // After the key, the learning sequence ends. The conversion result is dropped when no
        // strokes back it, and the reference strokes are released.
        commitKeyEvents(keyCode);

        breakSequence();
        if(!mHwStrokesModel.hasStrokes()){
            this.setCnvResult(null);
        }

        if(mRefStrokes != null){
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }
    }

    private void sendKeyText(String text)
    {
        commitText(text);
        
       breakSequence();
       // The same cleanup follows a typed text.
       if(!mHwStrokesModel.hasStrokes() && mCnvResult != null){
           this.setCnvResult(null);
       }
       if(mRefStrokes != null){
           mRefStrokes = null;
           fireMazecEvent(24, null, null);
       }
    }

    /**
     * Called when the editor context changes under the service. A conversion result without
     * strokes behind it no longer applies.
     */
    public void contextChanged()
    {
       breakSequence();
       if(mCnvResult != null && !mHwStrokesModel.hasStrokes())
       {
           this.setCnvResult(null);
       }
   }

    public void deleteLastStroke() {

        mHwStrokesModel.deleteLastStroke(mIsLatinLang, false);
    }

    /**
     * In text mode the blocks come from the recognition result, and nothing is deleted when there
     * is none. Otherwise the model splits its strokes, using the word-spacing coefficient for
     * Latin languages and 0 for others.
     */
    public void deleteLastStrokeBlock() {

        List<StrokeBlock> strokeBlocks;

        if(getInputMode() == INPUT_MODE_TEXT)
        {
            strokeBlocks = (mHwrResult != null) ? mHwrResult.getStrokeBlocks() : null;
        }
        else
        {
            float wordSpace = mIsLatinLang ? this.mPrefs.wordspacingCoef : 0;
            strokeBlocks = mHwStrokesModel.getStrokeBlocks(wordSpace);
        }
        if(strokeBlocks != null)
        {
            mHwStrokesModel.deleteLastStrokeBlock(strokeBlocks, false);
        }
    }

    /**
     * Persisted under "selected_color", and listeners are notified only on real changes.
     */
    public void setLineColor(int aLineColor)
    {   
        if(aLineColor == this.mPrefs.lineColor)
        {
            return;
        }

        this.mPrefs.lineColor = aLineColor;

                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putInt("selected_color", aLineColor).commit();

        if(mLineColorChangedEventShooter == null) {
            mLineColorChangedEventShooter = new EventShooter() {

                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onInputLineColorChanged(MazecIms.this, MazecIms.this.mPrefs.lineColor);
                }
            };
        }
        this.fireEvent(this, mLineColorChangedEventShooter);
    }

    /**
     * Persisted under "selected_lwt", and listeners are notified only on real changes.
     */
    public void setLineWidthType(int aLineWidthType)
    {
        if(aLineWidthType == mPrefs.lineWidthType)
        {
            return;
        }

        mPrefs.lineWidthType = aLineWidthType;

                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putInt("selected_lwt", aLineWidthType).commit();

        if(mLineWidthTypeChangedEventShooter == null) {
            mLineWidthTypeChangedEventShooter = new EventShooter() {

                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onInputLineWidthTypeChanged(MazecIms.this, MazecIms.this.mPrefs.lineWidthType);
                }
            };
        }
        this.fireEvent(this, mLineWidthTypeChangedEventShooter);
    }

    /**
     * The filter is stored per language, in memory and in the persisted filter map. While the view
     * is inactive nothing else happens. Otherwise the background gets message 59, listeners are
     * told, and the strokes are recognized again.
     */
    public void setRecognizeFilter(int aFiter)
    {
        if(aFiter == mPrefs.getFilter(mLang))
        {
            return;
        }

        mPrefs.setFilter(mLang, aFiter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Integer> filtermap = MazecPreferences.getFilters(prefs);
        filtermap.put(mLang, aFiter);
        MazecPreferences.putFilters(filtermap, prefs);
        
        
        if(this.mIsAvailable){
            sendMessage(59, Integer.valueOf(aFiter));
            
           if(mFilterChangedEventShooter == null)
           {
               mFilterChangedEventShooter = new EventShooter() {

                   @Override
                   public void shoot(MazecEventListener listener)
                   {
                       listener.onFilterChanged(MazecIms.this, mPrefs.getFilter(mLang));
                   }
               };
           }
           this.fireEvent(this, mFilterChangedEventShooter);
           rerecognize(0);
        }
    }

    /**
     * Does nothing without a current result or when setActive rejects the list. The background
     * thread gets clones of the candidates, and prediction restarts from the new top string.
     */
    public void selectAltHwrCandidate(List<HwCandidates> cands)
    {

        HwRecognitionResult recogResult = mHwrResult;
        if(recogResult == null) return;

        if(recogResult.setActive(cands) && cands != null){
            int len =  cands.size();
            List<HwCandidates> activeCands = new ArrayList<HwCandidates>(len);
            for(int i = 0; i < len; ++i){
                activeCands.add(cands.get(i).clone());
            }
            sendMessage(61, activeCands);
            
            String hwString = recogResult.getTopCandidateString();
            if (hwString.length() > 0) {
                sendMessage(
                        102,
                        createConversionParam(hwString, recogResult));
            }   
            fireHwRecognitionResultUpdateEvnet();
        }
    }

    public void clearStrokes()
    {
        mHwStrokesModel.clear();
    }

    public void skipToNextReeditingTarget() {

        // Strokes drawn for the current target are discarded before the client moves on.
        mHwStrokesModel.clear();

        switch (mClientType)
        {
            case CLIENT_TYPE_7NOTES:
                commitPrivateCommand("com.velrelor.mazec.action.skip_reedit", null);
                break;
            case CLIENT_TYPE_NOTEANYTIME:
                performPrivateCommand("com.zenvitec.mazecapi.client_action.skip_reedit", null);
                break;
        }
    }

    /**
     * In text mode with a result, strokes are split along the recognized blocks. Otherwise they
     * are split by spacing, using the coefficient only for Latin languages.
     */
    List<HwStrokes> getStrokesList()
    {
        // divide strokes
        List<HwStrokes> strokesList;
        if(getInputMode() == INPUT_MODE_TEXT && mHwrResult != null)
        {
            strokesList = mHwStrokesModel.diviededStrokesListByStrokeBlocks(
                    mHwrResult.getStrokeBlocks());
        }
        else
        {
            final float wsc = mIsLatinLang ? mPrefs.wordspacingCoef : 0;
            strokesList = mHwStrokesModel.diviedeStrokesListForKakinagashi(wsc);
        }

        return strokesList;
    }

    public void commitStrokes()
    {
        if(!mCanInputStroke){
            // we can not commit strokes, ignore it
            return;
        }
        
        // The list must be built before clearStrokes empties the model. Its last entry becomes the
        // reference strokes.
        List<HwStrokes> strokesList = getStrokesList();
        
        // clear strokes first
        this.clearStrokes();

        // commit strokes
        this.commitStrokes(strokesList);

        // now set as ref
        int size =strokesList.size();
        mRefStrokes = (size > 0) ? strokesList.get(size - 1) : null;
        this.fireMazecEvent(24, mRefStrokes, null);
    }

    private void commitStrokes(List<HwStrokes> aStrokesList)
    {
        // Unknown clients get nothing.
        switch (mClientType)
        {
            case CLIENT_TYPE_7NOTES:
                commitPrivateCommand("com.velrelor.mazec.action.commit_strokes", aStrokesList);
                break;
            case CLIENT_TYPE_NOTEANYTIME:
                this.commitTextAndStrokes(null, aStrokesList);
                break;
            default:
        }
    }

    /**
     * For a CLIENT_TYPE_NOTEANYTIME client with stroke input and strokes, text and strokes go out
     * in one command. Others get a plain commitText. Even a null candidate clears the references
     * and strokes and asks for a prediction from an empty reading.
     */
    public void commitConvertCandidate(MmjiWord aCandidate)
    {
        if(aCandidate != null){
            if(mClientType == CLIENT_TYPE_NOTEANYTIME &&
               mCanInputStroke && mHwStrokesModel.hasStrokes())
            {
                final List<HwStrokes> strokesList;
                if(mHwrResult != null){
                    strokesList = mHwStrokesModel.diviededStrokesListByStrokeBlocks(
                        mHwrResult.getStrokeBlocks());
                }else{
                    final float wsc = mIsLatinLang ? mPrefs.wordspacingCoef : 0;
                    strokesList = mHwStrokesModel.diviedeStrokesListForKakinagashi(wsc);
                }

                this.commitTextAndStrokes(aCandidate.getCandidate(), strokesList);
            }
            else
            {
                commitText(aCandidate.getCandidate());
            }

            // Implicit recognition learning (message 64) applies only to strokes recognized in
            // text mode, and only when the language supports and enables it.
            if(getInputMode() == INPUT_MODE_TEXT && mHwStrokesModel.hasStrokes()
                    && MazecConfig.isRecognitionLearningAvailable(mLang)
                    && MazecConfig.isRecognitionImplicitLearningEnabled(mLang))
            {
                sendMessage(64, 
                        MazecConfig.getRecogLearningDeviceTag(this));
            }

            Object[] data = new Object[]{
                    aCandidate,
                    Boolean.valueOf(mPrefs.learnConversionEnabled)
            };
            // The committed word is learned, and mIsLearning makes the next breakSequence close
            // the sequence.
            sendMessage(106, data);
            mIsLearning = true;
        }

        if(mRefStrokes != null){
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }

        mHwStrokesModel.clear();

        sendMessage(102, createConversionParam("", null));
    }

    private void commitTextAndStrokes(String text, List<HwStrokes> aStrokesList){

        Bundle data = new Bundle();
        // Text goes through the auto-space handling only when a connection exists. It is sent
        // inside the command, not committed to the editor directly.
        if(text != null){
            InputConnection ic = getCurrentInputConnection();
            if(ic != null){
                text = prevCommitText(ic, text);
            }
            data.putString("text", text);
        }

        if(aStrokesList != null && aStrokesList.size() > 0){
            // Strokes carry mClientVer, so the client receives data in its own version.
            data.putParcelable("stroke_data",
                    new StrokesAndStyles(this.mClientVer, StrokeUtil.convertStrokesListToNA(aStrokesList)));
        }

        performPrivateCommand("com.zenvitec.mazecapi.client_action.commit", data);

        if(text != null){
            postCommitText(text);
        }
    }

    public void requestEditPenStyle(int penIndex)
    {
        Bundle data = new Bundle();
        data.putInt("cur_pen_index", penIndex);

        performPrivateCommand("com.zenvitec.mazecapi.client_action.edit_pen_style", data);
    }

    /**
     * Does nothing before the view is available. With no strokes, results are cleared and the
     * request time advances so late replies are dropped. With a delay, the requester is posted and
     * runs only if no stroke action happens meanwhile. Otherwise message 53 goes out at once.
     */
    private void recognize(int aDelay)
    {
        if(!mIsAvailable){
            // for illegal state
            return;
        }

        mHandler.removeCallbacks(mHwRecognitionRequester);

        if(this.mHwStrokesModel.getHwStrokes().strokeCount() == 0){
            // no strokes, clear results
            mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
            setHwrResult(null);
            setCnvResult(null);
        }else if(aDelay > 0){
            // delay for stroke
            mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
            mHandler.postDelayed(mHwRecognitionRequester, aDelay);
        }else{
            // force recognize
            mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
            sendMessage(53, getRecognitionParam());
        }
    }

    /**
     * Unlike recognize, the current result is always cleared and message 55 goes to the background
     * first. With no strokes, conversion and composing text are cleared too.
     */
    private void rerecognize(int aDelay)
    {
        if(!mIsAvailable) {
            // for illegal state
            return;
        }

        mHandler.removeCallbacks(mHwRecognitionRequester);

        mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();

        sendMessage(55, null);

        HwStrokes strokes = mHwStrokesModel.getHwStrokes();
        this.setHwrResult(null);
        if(strokes.strokeCount() == 0){
            this.setCnvResult(null);
            this.setComposingText(null);
        }else if(aDelay > 0){
            // delay for stroke
            mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
            mHandler.postDelayed(mHwRecognitionRequester, aDelay);
        }else{
            sendMessage(53, getRecognitionParam());
        }
    }

    public boolean isRequesingRecognize()
    {
        BackgroundTaskHandler bkh = BackgroundTaskHandler.getHandler();
        if(bkh == null || mRacContext == null){
            // for illegal state
            return false;
        }
        
        // A queued message 53 or a recognition in progress on the background thread both count as
        // requesting.
        if(bkh.hasMessages(53)){
            return true;
        }
        if(bkh.isHandlingRecognizeString()){
            return true;
        }
        return false;
    }
    
    private void onInputModeChanged(int inputMode, boolean updateUI)
    {
       switch(inputMode)
        {
        // Entering text mode turns auto-space on only for Latin languages. Other modes turn it off
        // and drop any composing text.
        case (INPUT_MODE_TEXT):
            if(mIsLatinLang){
                setEnableAutoSpace(true);
            }
            break;
        case (INPUT_MODE_STROKE):
        case (INPUT_MODE_KEYBOARD):
            setEnableAutoSpace(false);
            if(this.hasComposingText()){
                this.setComposingText("");
            }
            break;
        }

        if(updateUI)
        {
            // Needs mInputView when updateUI is true.
            mInputView.onUIModeChanged(this);
        }

        if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG){
        this.setCandidatesViewShown(false);
        }

        switch(this.mClientType){
        case CLIENT_TYPE_7NOTES:
            commitPrivateCommand("com.velrelor.mazec.action.input_mode_changed", inputMode);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            // Throws for a value that is not a mode constant, through inputMode2string.
            Bundle data = new Bundle();
            data.putString("input_mode", inputMode2string(inputMode));
            this.performPrivateCommand("com.zenvitec.mazecapi.client_notify.properties_changed", data);
            break;
        }
    }
    
    private void setHwrResult(HwRecognitionResult aRecogResult)
    {
        // Two nulls in a row fire no event.
        if(mHwrResult == null && aRecogResult == null){
            // for do not notify recognize result if there is no stroke
            return;
        }

        // The replaced result is destroyed unless it is the one being set.
        if(mHwrResult != null && mHwrResult != aRecogResult ){
            mHwrResult.destroy();
        }
        mHwrResult = aRecogResult;
        
        if( mRecogSegmentation!= null){
            HwStrokesModel strokesModel = mHwStrokesModel;
            if(strokesModel!= null){
                HwStrokes allStrokes = strokesModel.getHwStrokes();
                // The segmentation gets one HwStrokes per recognized block. Each is filled by
                // stroke order from the model and given the model's top and base lines.
                if(allStrokes != null && aRecogResult != null){
                    List<StrokeBlock> strokeBlocks = aRecogResult.getStrokeBlocks();
                    if (strokeBlocks != null && strokeBlocks.size() > 0) {
                        List<HwStrokes> splitedHwStrokes = new ArrayList<HwStrokes>(strokeBlocks.size());
                        for (int index = 0, size = strokeBlocks.size(); index < size; ++index) {
                            StrokeBlock strokeBlock = strokeBlocks.get(index);
                            HwStrokes hwStrokes = new HwStrokes();
                            hwStrokes.setGuidelinesWithTop(allStrokes.topLine(), allStrokes.baseLine());
                            
                            for (long strokeOrder : strokeBlock.strokeOrders) {
                                hwStrokes.addStroke(allStrokes.getStrokeByStrokeOrder(strokeOrder));
                            }
                            
                            splitedHwStrokes.add(hwStrokes);
                        }
                        
                        mRecogSegmentation.setRecogResult(aRecogResult, splitedHwStrokes);
                    }
                }
            }
        }
        
        fireHwRecognitionResultUpdateEvnet();
    }

    private void setCnvResult(ConvertResult aCnvResult)
    {
        // Same rules as setHwrResult: two nulls fire nothing, and the replaced result is
        // destroyed.
        if(mCnvResult == null && aCnvResult == null){
            // for do not notify convert result if there is no stroke
            return;
        }

        if(mCnvResult != null && mCnvResult != aCnvResult ){
            mCnvResult.destroy();
        }
        mCnvResult = aCnvResult;

        if(this.mConvResultUpdatedEventShooter == null)
        {
            mConvResultUpdatedEventShooter = new EventShooter() {
            
                @Override
                public void shoot(MazecEventListener listener)
                {
                    listener.onConvertResultUpdated(MazecIms.this, mCnvResult);
                }
            };
        }
        this.fireEvent(this, mConvResultUpdatedEventShooter);
    }
    
    public void cancelRecognition(){

        // The request and its execution context are both cancelled. A delayed requester is removed
        // only when one was posted.
        if(mLastRecogReq != null){

            mLastRecogReq.cancel();
            if(mLastRecogReqCtx != null){
                mLastRecogReqCtx.cancel();
                mLastRecogReqCtx = null;
            }
            mLastRecogReq = null;
        }

        if(this.mHwRecognitionRequesterPostTime > 0){
            mHandler.removeCallbacks(mHwRecognitionRequester);
            mHwRecognitionRequesterPostTime = -1;
        }
    }

    public void cancelConversion(){

        if(mLastConvReq != null){

            mLastConvReq.cancel();
            if(mLastConvReqCtx != null){
                mLastConvReqCtx.cancel();
                mLastConvReqCtx = null;
            }
            mLastConvReq = null;
        }
    }
    
    /**
     * Runs when the strokes model becomes empty. Keyboard mode keeps its results and background
     * state.
     */
    private void clear()
    {
        this.cancelRecognition();
        this.cancelConversion();

        if(getInputMode() != INPUT_MODE_KEYBOARD){
            this.setHwrResult(null);
            this.setCnvResult(null);
            this.setComposingText("");
        }

        if(this.mClearEventShooter == null)
        {
            this.mClearEventShooter = new EventShooter() {
            
                @Override
                public void shoot(MazecEventListener listener)
                {
                    listener.onContentsCleared(MazecIms.this);
                }
            };
        }
        this.fireEvent(this, mClearEventShooter);

        if(getInputMode() != INPUT_MODE_KEYBOARD){
            sendMessage(55, null);
            sendMessage(62, null);
        }

        // we use this time to mark state is changed...
        // such state change is out of strokes_model manager
        mReRecognitionRequestTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
    }

    private void breakSequence()
    {
        if(mIsLearning){
            sendMessage(107, null);
            mIsLearning = false;
        }
    }

    // =============================================================
    // ====== event event listener =================================
    // =============================================================
    public interface EventShooter
    {
        /**
         * fireEvent calls this once per listener, skipping the event's source.
         */
        public void shoot(MazecEventListener listener);
    }

    public interface EventShooterWithParam extends EventShooter
    {
        /**
         * Parameters are stored in the shooter before it fires, so one instance serves each event
         * type.
         */
        public void setEventParams(Object ... params);
    }
    
    /**
     * Views register here. onCreateInputView and onDestroy empty the list.
     */
    protected ArrayList<MazecEventListener> mMazecEventListeners = new ArrayList<MazecEventListener>();

    public void addMazecEventListener(MazecEventListener listener)
    {
        mMazecEventListeners.add(listener);
    }

    public void removeMazecEventListener(MazecEventListener listener)
    {
        mMazecEventListeners.remove(listener);
    }

    public void clearMazecEventListener()
    {
        mMazecEventListeners.clear();
    }

    public void fireMazecEvent(int event, Object param1, Object param2)
    {
        // While the view is inactive, events are dropped.
        if(!this.mIsAvailable){
            // IME is stopped
            return;
        }

        // param2 names a listener to skip, usually the sender.
        if(param2 == null){
            for (MazecEventListener listener : mMazecEventListeners) {
                listener.onEvent(event, param1);
            }
        }else{
            for (MazecEventListener listener : mMazecEventListeners) {
                if(listener != param2){
                    listener.onEvent(event, param1);
                }
            }
        }
    }

    public void fireEvent(Object source, EventShooter shooter)
    {
        if (!this.mIsAvailable) {
            // IME is stopped
            return;
        }

        // Listeners are called one after another on the calling thread.
        for (MazecEventListener listener : mMazecEventListeners)
        {
            if (listener != source)
            {
                shooter.shoot(listener);
            }
        }
    }

    private void fireHwRecognitionResultUpdateEvnet()
    {
        if(mHwRecogResultUpdateEventShooter == null)
        {
            mHwRecogResultUpdateEventShooter = new EventShooter() {
                
                @Override
                public void shoot(MazecEventListener listener)
                {
                    listener.onRecognitionResultUpdated(MazecIms.this, mHwrResult);
                }
            };
        }
        this.fireEvent(this, mHwRecogResultUpdateEventShooter);
    }

    private void fireStrokeUpdateEvent(List<HwStroke> added, List<HwStroke> removed)
    {
        if(mStroeUpdatedEventShooter == null)
        {
            // One shared shooter holds the last added and removed lists. fireEvent runs
            // synchronously, so each firing sees its own lists.
            mStroeUpdatedEventShooter = new EventShooterWithParam() {
                
                private List<HwStroke> added = null;
                private List<HwStroke> removed = null;
                @Override
                public void shoot(MazecEventListener listener)
                {
                    listener.onStrokeUpdated(MazecIms.this, this.added, this.removed);
                }
                
                @SuppressWarnings("unchecked")
                @Override
                public void setEventParams(Object... params) {
                    this.added = (List<HwStroke>)params[0];
                    this.removed = (List<HwStroke>)params[1];
                }
            };
        }
        mStroeUpdatedEventShooter.setEventParams(added, removed);
        this.fireEvent(this, mStroeUpdatedEventShooter);
    }
    
    // =============================================================
    // ====== message handler for background thread ================
    // =============================================================
    
    private HwRecognitionContext.RecognitionParam getRecognitionParam()
    {
        // Every request gets a new execution context, so cancelling one request does not touch the
        // next. The request also carries the model's strokes and guidelines, the filter for mLang,
        // the word-space coefficient, and any segmentation split and join positions.
        RACExecContext execCtx = new RACExecContext();

        List<Float> splitPosition = null;
        List<Float> joinPosition = null;
        if (mRecogSegmentation != null)  
        {
            splitPosition = mRecogSegmentation.getSplitPosition();
            joinPosition = mRecogSegmentation.getJoinPosition();
        }

        return new HwRecognitionContext.RecognitionParam(
                mHwStrokesModel.getHwStrokes(), 
                mPrefs.getFilter(mLang),
                mHwStrokesModel.getGuidelines(),
                LocaleUtil.wordSpaceCoefficientForLanguage(mLang, mPrefs),
                splitPosition,
                joinPosition,
                execCtx);
    }

    private Object[] createConversionParam(String recogReading, HwRecognitionResult segmentResult)
    {
        // Index 2 holds the execution context, which sendMessage keeps for message 102.
        return new Object[]{recogReading, segmentResult, new RACExecContext()};
    }

    private void sendMessage(int id, Object param)
    {
        sendMessage(id, param, this);
    }

    /**
     * Dropped without a background handler or recognition context. Each message is stamped with
     * the model's last stroke-action time. Message 53 cancels earlier recognition and conversion,
     * and 102 and 104 cancel earlier conversion. Only 102 keeps its execution context.
     */
    public void sendMessage(int id, Object param, MessageHandler handler)
    {
        BackgroundTaskHandler bkh = BackgroundTaskHandler.getHandler();
        if(bkh == null || this.mRacContext == null){
            // for illegal comm channel state
            return;
        }

        MessageParam msgParam = new MessageParam(mRacContext, handler, param,
                mHwStrokesModel.getLastStrokeRelatedActionTime());

        switch(id){
        case 53:
            cancelRecognition();
            cancelConversion();
            mLastRecogReq = msgParam;
            mLastRecogReqCtx = ((HwRecognitionContext.RecognitionParam)param).execContext();
            break;
        case 102:
        case 104:
            cancelConversion();
            mLastConvReq = msgParam;
            if(id == 102){
                Object[] paramArray = (Object[])param;
                if(paramArray.length > 2){
                    mLastConvReqCtx = (RACExecContext)paramArray[2];
                }
            }
            break;
        }

        bkh.sendMessage(bkh.obtainMessage(id, msgParam));
    }


    // =============================================================
    // ====== message handler for UI thread ========================
    // =============================================================
    Handler mHandler = new Handler()
    {
        // Handler() binds to the looper of the thread that builds the service. Replies go to their
        // own replyTo, which is this service or a Strokes2TextConverter.
        @Override
        public void handleMessage(Message msg)
        {
            final MessageParam req = (MessageParam) msg.obj;
            if (req != null) {
                final MessageHandler handler = req.replyTo;
                if (handler != null) {
                    handler.handleMessage(msg.what, req.msgTime, req.obj);
                }
            }
        }
    };

    private class HwStrokeListenerImpl extends HwStrokeAdapter{

        /**
         * Longer delays apply once the model holds more than 10 strokes, so larger drawings wait
         * 400 ms instead of 200 ms.
         */
        private static final int DELAY_REQUEST_HWR2 = 400;
        private static final int DELAY_REQUEST_HWR = 200;

        @Override
        public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed)
        {
            // Clearing the whole drawing resets results and background state. Otherwise the change
            // is broadcast, and in text mode a single added stroke is recognized after a delay
            // while any other change is recognized again at once.
            if(MazecIms.this.mHwStrokesModel == null) return;

            if(!MazecIms.this.mHwStrokesModel.hasStrokes()){

                MazecIms.this.clear();

            }else{

                MazecIms.this.fireStrokeUpdateEvent(added, removed);

                if(getInputMode() == INPUT_MODE_TEXT ){
                    if((removed == null || removed.size() == 0) &&
                            added != null && added.size() == 1){

                        // we use different delay to calculate recognition result
                        MazecIms.this.recognize(
                                MazecIms.this.mHwStrokesModel.getHwStrokes().strokeCount() > 10 ? 
                                DELAY_REQUEST_HWR2 : DELAY_REQUEST_HWR);

                    }else{

                        // for complex stroke updated
                        MazecIms.this.rerecognize(0);
                    }
                }
            }

            // Segmentation marks for removed strokes that were not added back are dropped. An
            // empty model clears all marks.
            if (mRecogSegmentation != null) {
                if(removed != null && removed.size()> 0){
                    if (MazecIms.this.mHwStrokesModel != null) {

                        if (MazecIms.this.mHwStrokesModel.hasStrokes()) {
                            HwStrokes currentHwStrokes = MazecIms.this.mHwStrokesModel
                                    .getHwStrokes();
                            HwStrokes updatedStrokes = new HwStrokes();
                            updatedStrokes.setGuidelinesWithTop(
                                    currentHwStrokes.topLine(),
                                    currentHwStrokes.baseLine());

                            for (HwStroke removedStroke : removed) {
                                if (added == null || added.indexOf(removedStroke) < 0) {
                                    updatedStrokes.addStroke(removedStroke);
                                }
                            }

                            mRecogSegmentation.ClearWithStrokes(updatedStrokes);
                        } else {
                            mRecogSegmentation.Clear();
                        }
                    }
                }
            }
        }
        
        @Override
        public void notifyStrokeShifted(float shiftBase, float shiftValue, HwStrokes hwStrokes)
        {
            // A zero or NaN shift changes nothing.
            if (shiftValue == 0 || Float.isNaN(shiftValue)) {
                return;
            }
            
            List<Float> splitPositions = new ArrayList<Float>();
            
            float splitPostion = shiftBase;
            if (hwStrokes.strokeCount() == mHwStrokesModel.getHwStrokes().strokeCount()) {
                HwStrokes currentHwStrokes = mHwStrokesModel.getHwStrokes();
                
                float maxShift =(float) ((currentHwStrokes.baseLine()- currentHwStrokes.topLine())*1.5);
                if( maxShift/30.0 < Math.abs(shiftValue)
                        && Math.abs(shiftValue) < maxShift*1.0)
                {
                    splitPostion  = shiftValue >= 0 ? shiftBase+shiftValue/2 : shiftBase+shiftValue;
                    setRecognitionSegmentationPosition(splitPostion,shiftValue >0?1:0,hwStrokes );
                    splitPositions.add(splitPostion);
                }
            }

            if( mRecogSegmentation != null){
                mRecogSegmentation.shift(shiftValue,shiftBase,splitPositions);
            }
        }
        
        @Override
        public void notifyGuidelineUpdated()
        {
            // Listeners get the model's guidelines as event 26.
            float[] w = MazecIms.this.mHwStrokesModel.getGuidelines();
            MazecIms.this.fireMazecEvent(26, w, null);
        }
    }

    @Override
    public void handleMessage(int command, long msgTime, Object object)
    {
        // Replies stamped before the last recognition reset, or arriving outside text mode, are
        // stale and ignored.
        if(msgTime < this.mReRecognitionRequestTime ||
           getInputMode() != INPUT_MODE_TEXT){
            // for cancel alternate strokes block
            return;
        }

        switch(command){
        case 3:
            this.handleConverted(object);
            break;
        case 4:
            this.handleConverted(object);
            break;
        case 2:
            this.handleHwRecognized(object, msgTime);
            break;
        }
    }

    /**
     * Cutoff for handleMessage, starting at -1 so no reply is dropped before the first reset.
     */
    private long mReRecognitionRequestTime = -1;
    
    /**
     * Stroke-action time when the delayed requester was posted, or -1 when none is pending.
     */
    private long mHwRecognitionRequesterPostTime = -1;

    private Runnable mHwRecognitionRequester = new Runnable() {

        @Override
        public void run()
        {
            // Runs only if no stroke action happened since the post. It sends message 53 directly,
            // stamped with that post time, without sendMessage's cancellation of earlier
            // conversion.
            if(mHwRecognitionRequesterPostTime != mHwStrokesModel.getLastStrokeRelatedActionTime()){
                // strokes were updated after this request was posted
                return;
            }

            BackgroundTaskHandler bkh = BackgroundTaskHandler.getHandler();
            if(bkh == null || mRacContext == null){
                // for illegal state
                return;
            }

            HwRecognitionContext.RecognitionParam param = getRecognitionParam();
            MessageParam msgParam = new MessageParam(mRacContext, 
                    MazecIms.this, param, mHwRecognitionRequesterPostTime);
            mLastRecogReq = msgParam;
            mLastRecogReqCtx = param.execContext();
            bkh.sendMessage(bkh.obtainMessage(53, msgParam));
        }
    };

    public void handleHwRecognized(Object anObject, long msgTime){

        // A new recognition invalidates any running conversion.
        cancelConversion();

        HwRecognitionResult recogResult = (HwRecognitionResult)anObject;
        String hwString = (recogResult == null) ? null : recogResult.getTopCandidateString();

        // A result stamped before the latest stroke action is not stored, but its top string still
        // starts a conversion.
        if(msgTime >= mHwStrokesModel.getLastStrokeRelatedActionTime()) {
            setHwrResult(recogResult);
        }

        // Typing "!showseg" (any case) turns on the debug display of segmentation points.
        if(hwString != null && hwString.indexOf('!') == 0 && hwString.substring(1).equalsIgnoreCase("showseg")){
            MazecConfig.setDebugShowRecognitionSegmentationPoints(true);
        }

        if (hwString != null) {
            sendMessage(
                    102,
                    createConversionParam(hwString, recogResult));
        }
    }

    public void handleConverted(Object anObject){

        // The conversion input becomes the styled composing text in the editor.
        ConvertResult cnvResult = (ConvertResult)anObject;
        setCnvResult(cnvResult);
        setComposingText(cnvResult.getInput());
    }

    //================================================================
    //== for keyboard listener
    //================================================================
    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
        // Any keyboard key releases the reference strokes.
        if (mRefStrokes != null) {
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }
    }

    //================================================================
    //== for background on back listener
    //================================================================

    public interface OnBackListener
    {
        /**
         * Return true to consume the back key. onKeyUp still calls the remaining listeners.
         */
        public boolean onBackPressed();
    }

    public void addOnBackListener(OnBackListener listener)
    {
        this.mOnBackListeners.add(listener);
    }

    public void removeOnBackListener(OnBackListener listener)
    {
        this.mOnBackListeners.remove(listener);
    }

    public void clearOnBackListeners()
    {
        this.mOnBackListeners.clear();
    }
    
    /*
     * about strokes 2 text convert
     */
    private Strokes2TextConverter mStrokes2Text = null;
    
    /**
     * Converts client stroke batches one at a time with its own background context. recognize
     * sends the head of the queue, and each reply removes the head and starts the next. Replies
     * come to this handler, not the service, so the service's stale-reply checks do not apply.
     */
    private class Strokes2TextConverter implements MessageHandler{
        
        private RACContext mRacCtx = null;
        private List<HwStrokes> mStrokes = new ArrayList<HwStrokes>();
     
        /**
         * Sets up the context right away when the service already has one and a language is set.
         */
        public Strokes2TextConverter(){
            
            /* work only NoteanyTime API version >= 2 */
            if(mRacContext != null && mLang != null){
                this.setLanguage(mLang);
            }
        }
        
        public void dispose(){
            
            /* work only NoteanyTime API version >= 2 */
            if(mRacCtx != null){
                // Message 22 goes out only when a context exists.
                sendMessage(22, null);
                mRacCtx = null;
            }
            
            mStrokes.clear();
        }

        @Override
        public void handleMessage(int command, long msgTime, Object object)
        {
            /* work only NoteanyTime API version >= 2 */
            
            switch(command){
            case 2:
                this.recognized((HwRecognitionResult)object);
                break;
            default:
                break;
            }
        }

        /**
         * The batch is queued, and recognize resends the head of the queue whenever a context
         * exists.
         */
        public void addStrokes(HwStrokes strokes){
            
            /* work only NoteanyTime API version >= 2 */
            
            this.mStrokes.add(strokes);
            if(mRacCtx != null){
                this.recognize();
            }
        }
        
        public void setLanguage(String lang)
        {
            /* work only NoteanyTime API version >= 2 */

            boolean isFirst = false;
            // The context is created on the first non-null language. Later calls reuse it and only
            // resend the language and setup messages.
            if(mRacCtx == null && lang != null){
                mRacCtx = BackgroundTaskHandler.getHandler().createContext(lang, null);
                isFirst = true;
            }
            if(mRacCtx != null){
            
                sendMessage(58, lang); 
                sendMessage(109, null);
                // Setup uses fixed flags, false for message 110 and true for 111, whatever field
                // type the service has.
                sendMessage(110, false);
                sendMessage(111, true);
            
                // Batches queued before the context existed start only once it is created.
                if(isFirst && !this.mStrokes.isEmpty()){
                    this.recognize();
                }
            }
        }

        protected void recognize(){
            
            /* work only NoteanyTime API version >= 2 */
            
            if(!this.mStrokes.isEmpty()){
                List<Float> splitPositionList = null;
                List<Float> joinPositionList = null;
                if (mRecogSegmentation != null) {
                    splitPositionList = mRecogSegmentation.getSplitPosition();
                    joinPositionList = mRecogSegmentation.getJoinPosition();

                }

                // Filter, guidelines, spacing and segmentation come from the service's current
                // state, not from the queued batch.
                HwRecognitionContext.RecognitionParam param = new HwRecognitionContext.RecognitionParam(
                        mStrokes.get(0),
                        mPrefs.getFilter(mLang),
                        mHwStrokesModel.getGuidelines(),
                        LocaleUtil.wordSpaceCoefficientForLanguage(mLang, mPrefs),
                        splitPositionList,
                        joinPositionList,
                        new RACExecContext());
                
                this.sendMessage(53, param);
            }
        }

        protected void recognized(HwRecognitionResult hwResult){

            /* work only NoteanyTime API version >= 2 */

            if(this.mStrokes.isEmpty()){
                // no queued batch is waiting for this reply
                return;
            }

            Bundle param = new Bundle();

            String text = hwResult.getTopCandidateString();
            // Text is sent only when non-empty. The head batch is split along the recognized
            // blocks.
            if(text != null && text.length() > 0){
                param.putString("text", text);
            }

            // divide strokes
            List<HwStrokes> data = MazecIms.this.mHwStrokesModel.diviededStrokesListByStrokeBlocks(
                    mStrokes.remove(0), 
                    hwResult.getStrokeBlocks());
            if(data != null && data.size() > 0){
                param.putParcelable("stroke_data",
                        new StrokesAndStyles(MazecIms.this.mClientVer, StrokeUtil.convertStrokesListToNA(data)));
            }

            MazecIms.this.performPrivateCommand("com.zenvitec.mazecapi.action_reply.convert_strokes", param);

            if(!this.mStrokes.isEmpty()){
                this.recognize();
            }
        }
 
        protected void sendMessage(int command, Object object){
            
            /* work only NoteanyTime API version >= 2 */
            
            BackgroundTaskHandler bkh = BackgroundTaskHandler.getHandler();
            // Messages carry this converter's context and name it as replyTo.
            bkh.sendMessage(bkh.obtainMessage(
                    command,
                    new MessageParam(mRacCtx, this, object)));
        }
    }
    
    public boolean isInputModeChangedFromApp() {
        return mIsInputModeChangedFromApp;
    }

    /**
     * Returns false when the client takes no strokes at all. CLIENT_TYPE_7NOTES clients cannot
     * take strokes of pen types 2, 3 or 4, and CLIENT_TYPE_NOTEANYTIME clients cannot take pen
     * type 1.
     */
    private boolean hasIncompatibleStroke(int clientType, boolean canInputStroke){
        
        // can not handle it!
        if(!canInputStroke){
            return false;
        }
        
        switch(clientType){
        case CLIENT_TYPE_7NOTES:   
            if(this.hasStrokeOfPenType(3)
                    || this.hasStrokeOfPenType(2)
                    || this.hasStrokeOfPenType(4)){
                return true;
            }
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            if(this.hasStrokeOfPenType(1)){
                return true;
            }
            break;
        default:
            break;
        }
        
        return false;
    }

    /**
     * Scans every stroke of the model and stops at the first match.
     */
    private boolean hasStrokeOfPenType(int penType){
        HwStrokes strokes = mHwStrokesModel.getHwStrokes();
        int len = strokes.strokeCount();
        for(int i = 0; i < len; i++){
            if(strokes.getStroke(i).getStrokeStyle().getPenType() == penType){
                return true;
            }
        }
        return false;
    }

    public String getLangDicDir()
    {
        return mLangDicDir;
    }
    /**
     * Positions inside a space are skipped. A nonzero flag adds a split, and zero adds a join.
     */
    private void setRecognitionSegmentationPosition(float position, int flag, HwStrokes picthedHwStrokes){
        
        if (mRecogSegmentation == null) {
             return;
         }
        
        if (mRecogSegmentation.isPositionContainedInSpace(position)) {
            return;
        }

        if (flag != 0) {
            mRecogSegmentation.addSplitPosition(position, picthedHwStrokes);
        } else {
            mRecogSegmentation.addJoinPosition(position, picthedHwStrokes);
        }
    }
    
    public RecognitionSegmentation getRecognitionSegmentation(){
        return mRecogSegmentation;
    }
    
    public void onNAEditorActivityExecDestory(){
        // Popups are cleared only when a view exists.
        if(mInputView != null){
            mInputView.clearPopup();
        }
    }
    
    private int getFilterFromApp(int pFilter) {
        // Only filters 0, 1, 2, 3, 4, 7 and 8 pass. Any other value gives -1, which callers treat
        // as invalid.
        return ((pFilter == 0)
                || (pFilter == 1)
                || (pFilter == 2)
                || (pFilter == 3)
                || (pFilter == 4)
                || (pFilter == 7)
                || (pFilter == 8)) ? pFilter : -1;
    }

    // =============================================================
    // ====== virtual method for AndroidManifest flavor ============
    // =============================================================
    private void initTrialPeriod() {}

    /**
     * Resolved through RHelper in onCreateInputView. Subclasses may return another layout.
     */
    protected String getViewResId() {
        return "layout.mazec_view";
    }

    /**
     * Commands from unknown clients are ignored.
     */
    private void onAppPrivateCommandUN(String action, Bundle data) {}
}
