/*
 * Builds and drives the input method's on-screen view: a menu bar of buttons, a conversion
 * candidates bar, a handwriting panel and a keyboard panel, placed into upper, center and lower
 * panes. initView must run first; it registers the service event listeners and finds the progress
 * overlay. Each starting call then rebuilds every part, fills the panes, resets popups, dialogs
 * and button images, and sets mEnable last. closing clears mEnable, which gates key and selection
 * forwarding. Button touches share one key-repeat loop and one popup slot, both timed on the
 * service Handler, and updateButtonStates derives button visibility from input mode, strokes and
 * re-edit state.
 */
package com.zenvitec.mazec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.CheckUpdateActivity;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.nt.share.NtPenStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * マゼックビュー
 */
public class MazecView extends LinearLayout implements MazecIms.OnBackListener {

	/**
	 * Set true only as the last step of starting and false as the first step of closing;
	 * onUpdateSelection and onKeyDown return early while it is false, so keyboard callbacks are
	 * not passed to a keyboard manager that is not ready or is being torn down.
	 */
	private boolean mEnable;
	
	// View
	private LinearLayout mUpperPanel;    // メニューバーと変換候補バー
	/**
	 * The upper and center panes are looked up by id on first use and emptied with removeAllViews
	 * on later starts, so parts rebuilt by starting replace the old ones instead of piling up.
	 */
	private LinearLayout mCenterPanel;   // 手書きパネルとキーボードパネル
	/**
	 * Cleared and set to GONE on every start; nothing is added to it in this class.
	 */
	private LinearLayout mLowerPanel;	 // 下部パネル
	
	// Infrastructure
	private HwStrokesModel mViewData;

	// Key
	private ImageView mButtonMenu	    = null;  // メニューボタン
	private ImageView mButtonDeleteStroke	= null;  // [字消し]ボタン
	private ImageView mButtonNewLine   = null;  // [改行]ボタン
	private ImageView mButtonAction	   = null;	// [検索]ボタン等
	private ImageView mButtonEnterStroke= null;	 // [入力]ボタン
	private ImageView mButtonEnterConvert = null;  // [変換]ボタン
	/**
	 * Shown only while re-editing; disabled on tap so it cannot skip twice, and re-enabled by
	 * updateButtonStates while re-edit is still active.
	 */
	private ImageView mButtonSkip	   = null;
	private ImageView mButtonSpace     = null;  // [空白]ボタン
	private ImageView mButtonBackspace = null;  // [バックスペース]ボタン
	private ImageView mButtonCursor    = null;  // [カーソル]ボタン
	private ImageView mButtonCursorLeft   = null;  // [左カーソル]ボタン
	private ImageView mButtonCursorRight  = null;  // [右カーソル]ボタン
	private ImageView mButtonHide	   = null;	// [隠す]ボタン (スマホのみ)
	private ImageView mButtonSwitchIME 	= null;
	/**
	 * Container views for the next and previous controls; the click listeners are set on separate
	 * child ids found in the same method.
	 */
	private View mButtonNext 	= null;
	private View mButtonPrev 	= null;
	
	/**
	 * Recreated on every start by initCnvCandidatesBar; on the candidates-view vendor build it
	 * becomes the service's candidates view instead of being added to the upper pane.
	 */
	private CnvCandidatesBar mCnvCandidatesBar = null;	// 変換候補バー
	
    private ImageView mImStroke = null;
    private ImageView mImText   = null;
    private ImageView mImKeyboard  = null;
    private ImageView mImHandwriting  = null;
    private SelectFilterView mSelectFilterView = null;  // 文字認識フィルター設定表示
    private SelectColorView  mSelectColorView = null;   // ペン色選択表示
    private SelectWidthView  mSelectWidthView = null;   // 線幅設定表示
    /**
     * Toggle that persists is_higher_hw_panel and resizes the handwriting panel; on tablets
     * starting restores its checked state from the preferences object.
     */
    private ToggleImageView  mButtonHeightChanger = null;  // パネルの高さチェンジャーボタン
    private ImageView mButtonMushroom = null;
    
    /**
     * One slot shared by the long-press menu popup and the delete-stroke and convert popups. Each
     * touch handler assigns it, and dismiss listeners and ACTION_UP or ACTION_CANCEL set it back
     * to null, so only one of these popups is tracked at a time.
     */
    private PopupMenu mPopupMenu   = null;  // ポップアップメニュー
    /**
     * The cursor key popup, set only while the cursor button is held; its dismiss listener also
     * stops the key repeat, so a popup closed by the system does not keep sending keys.
     */
    private CursorKeysPopuper mPopupCurKeys = null;  // カーソルキーのポップアップ
    private MenuPopupWindow mMenuPopupWnd = null;
    /**
     * Non-null only while the candidates popup is open; closeCandidatesView nulls it before
     * dismissing, and the dismiss listener commits a selection only when it is still set.
     */
    private CnvCandidatesPopupWindow mPopupCnvCands = null;  // 変換候補のポップアップウィンドウ
    
    private HandwritingPanel mHwPanel    = null;   // 手書き入力ユーザーインタフェースクラス
    /**
     * Taken from mHwPanel after each rebuild; notifyButtonClicked uses it to cancel the
     * handwriting view's pending auto actions on every button press, so the handwriting panel must
     * exist before any button handler runs.
     */
    private HandWritingView mHwView = null;
    private KeyboardManager  mKeyboardManager = null;  // キーボードマネージャ
    private LinearLayout     mKeyboardPanel   = null;
    
    private boolean mIsLatinLang  = false;
    private View    mMenuBar      = null;
    /**
     * Placeholder candidates view created by initEnterpriseOnlyUIParts; while it exists, the
     * tablet cursor button shows the candidates area for the length of a press and hides it again
     * on release.
     */
    private View    mDummyCandidates = null;
    /**
     * Covers the input view and consumes every touch while the service has no language; starting
     * shows it when getLanguage() is null and the language-change listener hides it.
     */
    private View mProgressOverlay;
    
    /**
     * Repeat state read by onRepeat: a non-null mRepeatString is committed again as text,
     * otherwise mRepeatKeyCode is sent as a key; mRepeatDelay is the period between repeats after
     * the first one.
     */
    private String   mRepeatString = null;
    private int      mRepeatKeyCode = KeyEvent.KEYCODE_SPACE;
    private int      mRepeatDelay = KEY_REPEAT_DELAY;
    
    /**
     * Level ids placed in the long-press menu popup by setupMenuPopupContent and returned through
     * getSelectedLevel to onDismissMenuBtns; MENU_BUTTON_NONE is never placed in the array.
     */
    public static final int MENU_BUTTON_NONE = 0;
    public static final int MENU_BUTTON_MENU = 1;
    public static final int MENU_BUTTON_TEXT = 2;
    public static final int MENU_BUTTON_STROKE = 3;
    public static final int MENU_BUTTON_KEYBOARD = 4;
    
    /**
     * Ids of the two entries in the convert popup, handled by its executor; NONE is not offered.
     */
    private static final int ENTER_CONVERT_STROKE_NONE   = 0;
    private static final int ENTER_CONVERT_STROKE_FIRST_CANDIDATE = 1;
    private static final int ENTER_CONVERT_STROKE_STROKES = 2;
    
    /**
     * Ids of the three entries in the delete-stroke popup: last stroke, last stroke block, and all
     * strokes.
     */
    private static final int DELETE_STROKE_NONE  = 0;
    private static final int DELETE_STROKE_ONE   = 1;
    private static final int DELETE_STROKE_BLOCK = 2;
    private static final int DELETE_STROKE_ALL   = 3;
    
    /**
     * Times in milliseconds: a held plain key fires at once, again after 700, then every 50, so
     * about 20 times a second. The cursor popups use KEY_REPEAT_DELAY*8 = 400 ms for the normal
     * keys and *4 = 200 ms for the fast ones.
     */
    private static final int KEY_REPEAT_INITIAL_DELAY = 700;
    private static final int KEY_REPEAT_DELAY = 50;
    private static final int CUR_KEY_REPEAT_DELAY_NORMAL = KEY_REPEAT_DELAY * 8;
    private static final int CUR_KEY_REPEAT_DELAY_HIGH = KEY_REPEAT_DELAY * 4;
    
	/**
	 * The menu button must be held 300 ms before its input-method popup appears; on smartphones
	 * backspace stays disabled 1250 ms after a stroke deletion.
	 */
	private static final int DELAY_MENUBTNS_POPUP = 300;
	private static final int DELAY_ENABLE_DELETE_BACKWARD = 1250;
	
    /**
     * Fires one repeat, then reposts itself with mRepeatDelay, so the loop runs until stopRepeat
     * or clearCallbacks removes it from the service Handler. Example: holding backspace deletes at
     * 0 ms, 700 ms, 750 ms, 800 ms and so on.
     */
    private Runnable mKeyRepeater = new Runnable() {
    	@Override
    	public void run() {
    		onRepeat();
    		MazecIms target = MazecIms.getInstance();
    		target.getHandler().postDelayed(mKeyRepeater, mRepeatDelay);
    	}
    };
    
    /**
     * 入力方法ポップアップ
     */
    private Runnable mMenuButtonsPopupper = new Runnable() {
    	@Override
		public void run() {
    		// ポップアップメニューを設定
    		if ((BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE)
    			|| (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)){
    			// Runs only if the menu button is still held after 300 ms, because ACTION_UP and
    			// ACTION_CANCEL remove this Runnable; a null popup, meaning fewer than two choices
    			// or no matching image, leaves nothing shown.
    			MazecIms target = MazecIms.getInstance();
    			PopupMenu popup = createMenuPopup(target);
	    		if (popup != null) {
	    			// Any other tracked popup is dismissed first so the menu popup can take over
	    			// mPopupMenu.
	    			clearPopup();
	    			mPopupMenu = popup;
	    			mPopupMenu.popup(MazecView.this, MazecView.this.mButtonMenu);
	    		}
    		}
		}			
	};
	
	/**
	 * [バックスペース]ボタンをもとに戻す
	 */
    private Runnable mDeleteBackwardRestorer = new Runnable() {
		@Override
		public void run() {
			// Button を enabled にして復帰する
			MazecIms target = MazecIms.getInstance();
			// Also drops any other pending post of this Runnable before enabling backspace again;
			// the null check covers a menu bar without that button.
			target.getHandler().removeCallbacks(this);
			if (MazecView.this.mButtonBackspace != null) {
				MazecView.this.mButtonBackspace.setEnabled(true);
			}
		}
	};
	
    /**
     * アラートダイアログ
     */
	private AlertDialog mAlertDialog = null;
	/**
	 * Created lazily by getImeCloser and reused, so removeCallbacks with the same instance can
	 * cancel a pending delayed hide.
	 */
	private Runnable mImeCloser = null;
    
    // コンストラクタ
    public MazecView(Context context) {
        // Both constructors only call the empty init; the real setup needs the service, so it
        // happens in initView and starting.
        super(context);
        init();
    }

    public MazecView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    /**
     * Viewの初期化
     * @param ims
     */
    public void initView(MazecIms ims) {
    	// 認識候補選択クラスの更新  
    	HwrCandidateSelector.setLang(ims.getLanguage());
    	// The Latin flag later decides whether space stays enabled during handwriting and whether
    	// the cursor button is disabled while writing.
    	mIsLatinLang = ims.isLatinLang();
    	
    	// Registered so that onBackPressed can close the menu window or the candidates popup
    	// before the service handles back.
    	ims.addOnBackListener(this);  // OnBackListenerの登録
    	//	 変換イベントの登録
    	ims.addMazecEventListener(new MazecEventAdapter() {
            // フィルター変更
            @Override
            public void onFilterChanged(MazecIms target, int filter) {
            	if (mSelectFilterView != null) {
            		mSelectFilterView.setSelectedFilter(filter);
            	}
            }
            
            @Override 
            public void onContentsCleared(MazecIms target) {
                // After a clear, the buttons are recomputed and the candidates view is requested
                // only if strokes or candidates remain; showHideCnvResult acts on that request
                // only on the candidates-view vendor build.
                updateButtonStates();
                showHideCnvResult(mViewData.hasStrokes() || mCnvCandidatesBar.hasCandidates());
            }
            
            @Override
            public void onStrokeUpdated(MazecIms target, List<HwStroke> oldStrokeArray, List<HwStroke> newStrokeArray) {
                // A change from exactly one old stroke to a null or empty new list runs only the
                // lighter updateButtonStatesInWriting; every other change, such as two strokes
                // becoming one, runs the full updateButtonStates.
                if ((newStrokeArray == null || newStrokeArray.size() == 0) &&
                    (oldStrokeArray != null && oldStrokeArray.size() == 1)) {
                    // ユーザの手より「1ストローク、新規開始」の通知
                    updateButtonStatesInWriting();
                } else {
                    // 全ボタンを更新
                    updateButtonStates();
                }
            }
            
            @Override
            public void onEvent(int type, Object arg) {
            }
            
            @Override
            public void onConvertResultUpdated(MazecIms target, ConvertResult result) {
            	updateButtonStates();
            }
            
            @Override
            public void onLanguageChanged(MazecIms target, String lang, boolean isLatinLang) {
            	// 認識候補選択クラスの更新
            	HwrCandidateSelector.setLang(lang);
            	// Keeps the Latin flag current; any non-null language hides the overlay and
            	// unblocks touches.
            	mIsLatinLang = isLatinLang;
            	// オーバーレイ画面の可視性更新
            	if (lang != null) {
            		mProgressOverlay.setVisibility(View.GONE);
            	}
            }
            
        });
    	
    	// ビューデータを取得
    	mViewData = ims.getHwStrokesModel();
    	
    	// Progressオーバーレイ画面
        mProgressOverlay = findViewById(RHelper.getResource("id.progress_overlay"));
        // initView must run before starting, because starting and the language listener use
        // mProgressOverlay, and the event listeners use mViewData, without null checks.
        mProgressOverlay.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// イベントは吸い込む
				return true;
			}
		});
    }
    
    /**
     * メニューバーを生成
     * @param target
     */
    private void initMenuBar(final MazecIms target) {
		// Inflated fresh on each starting call, so every listener below is attached to new views;
		// a layout without a given id leaves the field null, and the setups below check for that.
		mMenuBar = target.getLayoutInflater().inflate(RHelper.getResource("layout.menu_bar_na"), null);
		
		// カーソルキー
		mButtonCursor  = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_key"));
		if (mButtonCursor != null) {
			if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
				// スマフォ
				
		        // タッチリスナー
		        mButtonCursor.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final MazecIms target = MazecIms.getInstance();
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							// [OnClick]直後でないように！
							MazecView.this.notifyButtonClicked();
							
							// ポップアップを生成
							mPopupCurKeys = new CursorKeysPopupWindow(target);
							mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									stopRepeat();
									mPopupCurKeys = null;
								}
							});
							
							// できれば押しているボタンの中央を基準に表示
							Rect rc = new Rect();
							// The popup is shown only when the button has a visible area; it gets
							// the button's screen position, its visible rectangle and its size.
							if (v.getGlobalVisibleRect(rc)) {
								int[] pt = new int[2];
								v.getLocationOnScreen(pt);
								int baseX = pt[0];
								int baseY = pt[1];
								mPopupCurKeys.popup(MazecView.this, baseX, baseY, rc.left, rc.top, v.getWidth(), v.getHeight());
							}
							break;
						}
								
						case MotionEvent.ACTION_MOVE: {
							if (mPopupCurKeys != null) {
								// タッチする
								int keyId = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
								if (keyId != 0) {
									// タッチの通知
									target.notifyInputViewTouched();
									
									// タッチ中のキーは継続して押される
									stopRepeat();
									if (keyId != 3) {
										// キー情報を取得
										int keyType = mPopupCurKeys.getKeyType();
										
										int keyCode = -1;
										int delay = KEY_REPEAT_DELAY * 8;
										// Key types 1 and 2 send DPAD_LEFT and types 3 and 4 send
										// DPAD_RIGHT; types 1 and 4 repeat every 200 ms, types 2
										// and 3 every 400 ms. Any other type leaves keyCode at -1,
										// so nothing is pressed.
										switch (keyType) {
											case 1:
												keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
												delay = KEY_REPEAT_DELAY * 4;
												break;
												
											case 2:
												keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
												break;
												
											case 3:
												keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
												break;
												
											case 4:
												keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
												delay = KEY_REPEAT_DELAY * 4;
												break;
										}
										if (keyCode > 0) {
											// キーを押す - 周期のフラグで初回ディレイを切り替え
											int initDelay = KEY_REPEAT_INITIAL_DELAY;
											if (keyId == 2) {
												initDelay = delay;
											}
											startRepeatKey(keyCode, initDelay, delay);
										}
									}
								}
							}
							// Returning false for moves lets the view's own onTouchEvent see them
							// too, while down, up and cancel return true and stay consumed here.
							return false;
						}
											
						// Release ends the repeat and closes the popup; the dismiss listener may
						// stop the repeat again, which removes nothing further.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// キーリピートを終了
							stopRepeat();
							
							// ポップアップを消す
							if (mPopupCurKeys != null) {
								mPopupCurKeys.dismiss();
								mPopupCurKeys = null;
							}
							break;
						}
						
						return true;
					}
				});
				
			} else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
				// タブレット用
				// スマートフォン用と比べて上下左右切り替えのキーが多いポップアップ表示を行う
				mButtonCursor.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final MazecIms target = MazecIms.getInstance();
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							// While the placeholder candidates view exists, the candidates area is
							// shown for the length of the press and hidden again on release or
							// cancel.
							if (MazecView.this.mDummyCandidates != null) {
								// 変換ペインが隠れたままカーソルキーが操作された場合でも表示するようにする
								target.setCandidatesViewShown(true);
							}
							
							// [OnClick]直後でないように！
							MazecView.this.notifyButtonClicked();
							
							// ポップアップを生成
							mPopupCurKeys = new FullCursorKeysPopupWindow(target);							
							mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									stopRepeat();
									
									mPopupCurKeys = null;
								}
							});
							
							// できれば押しているボタンの中央を基準に表示
							Rect rc = new Rect();
							if (v.getGlobalVisibleRect(rc)) {
								int[] pt = new int[2];
								v.getLocationOnScreen(pt);
								int baseX = pt[0];
								int baseY = pt[1];
								mPopupCurKeys.popup(MazecView.this, baseX, baseY, rc.left, rc.top, v.getWidth(), v.getHeight());
							}
							break;
						}
						
						case MotionEvent.ACTION_MOVE: {
							if (mPopupCurKeys != null) {
								// タッチする
								int keyId = mPopupCurKeys.touch((int)event.getRawX(), (int)event.getRawY());
								if (keyId != 0) {
									// タッチの通知
									target.notifyInputViewTouched();
									
									// タッチ中のキーは継続して押される
									stopRepeat();
									if (keyId != 3) {
										// キー情報を取得
										int keyType = mPopupCurKeys.getKeyType();
										
										int keyCode = -1;
										int delay = KEY_REPEAT_DELAY * 8;
										// Eight key types: 0 and 1 move up, 2 and 3 left, 4 and 5
										// right, 6 and 7 down. Types 0, 2, 5 and 7 repeat every
										// 200 ms and the others every 400 ms; any other value
										// presses nothing.
										switch(keyType) {
										case 0:
											keyCode = KeyEvent.KEYCODE_DPAD_UP;
											delay = KEY_REPEAT_DELAY * 4;
											break;
										case 1:
											keyCode = KeyEvent.KEYCODE_DPAD_UP;
											break;
										case 2:
											keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
											delay = KEY_REPEAT_DELAY * 4;
											break;
										case 3:
											keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
											break;
										case 4:
											keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
											break;
										case 5:
											keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
											delay = KEY_REPEAT_DELAY * 4;
											break;
										case 6:
											keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
											break;
										case 7:
											keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
											delay = KEY_REPEAT_DELAY * 4;
											break;
										}
										if (keyCode > 0) {
											// キーを押す - 周期のフラグで初回ディレイを切り替え
											int initDelay = KEY_REPEAT_INITIAL_DELAY;
											if (keyId == 2) {
												initDelay = delay;
											}
											startRepeatKey(keyCode, initDelay, delay);
										}
									}
								}
							}
							return false;
						}
						
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							if (MazecView.this.mDummyCandidates != null) {
								// 表示した変換ペインを隠す
								target.setCandidatesViewShown(false);
							}
							
							// キーリピートを終了
							stopRepeat();
							// ポップアップを消す
							if (mPopupCurKeys != null) {
								mPopupCurKeys.dismiss();
								mPopupCurKeys = null;
							}
							break;
						}
												
						return true;
					}
				});
			}
		}
		
		mButtonCursorLeft  = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_left_key"));
		if (mButtonCursorLeft != null) {
			// Unlike the popup keys, the plain left and right buttons repeat at the 50 ms base
			// period after the 700 ms wait. The pressed look is set by hand because the listener
			// consumes every event, which also means no click listener would run.
			mButtonCursorLeft.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// [左カーソル]キーを押す
						startRepeatKey(KeyEvent.KEYCODE_DPAD_LEFT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
						// ボタンを押下状態に
						((ImageView)v).setPressed(true);
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// キーリピートを終了
						stopRepeat();
						// ボタンを非押下状態に
						((ImageView)v).setPressed(false);
						break;
					}
					return true;
				}
			});
		}
		
		mButtonCursorRight = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_right_key"));
		if (mButtonCursorRight != null) {
			mButtonCursorRight.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// [右カーソル]キーを押す
						startRepeatKey(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
						// ボタンを押下状態に
						((ImageView)v).setPressed(true);
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// キーリピートを終了
						stopRepeat();
						// ボタンを非押下状態に
						((ImageView)v).setPressed(false);
						break;
					}
					return true;
				}
			});
		}
		
		// 文字消し
		initDeleteStrokeButton(target);
		
		// スイッチIME
		mButtonSwitchIME = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.iwnn"));
		// Asks the service to switch to the input method named by the fixed component string,
		// passed as it stands.
		if (mButtonSwitchIME != null) {
			mButtonSwitchIME.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();
					
					// 入力方式を切り替え
					MazecIms target = MazecIms.getInstance();
					target.switchInputMethod("com.sec.android.inputmethod.iwnnime.japan/.standardcommon.IWnnLanguageSwitcher");
				}
			});
		}
		
		// 入力切り替え
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			// Qwerty
			mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_keyboard"));
			// These two views are used without a null check, so the vendor layout must contain
			// both ids. The mode changes only on ACTION_UP; cancel just restores the look, so
			// sliding off the button does not switch modes.
			mImKeyboard.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						MazecView.this.playSoundEffect(SoundEffectConstants.CLICK);
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						((ImageView)v).setPressed(true);
						break;
						
					case MotionEvent.ACTION_CANCEL:
						((ImageView)v).setPressed(false);
						break;
						
					case MotionEvent.ACTION_UP:
			            // キーボード入力
			            MazecIms target = MazecIms.getInstance();
						target.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
						((ImageView)v).setPressed(false);
						break;
					}
					return true;
				}
			});
			
			// 手書き入力パレット
			mImHandwriting = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_handwriting"));
			mImHandwriting.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						MazecView.this.playSoundEffect(SoundEffectConstants.CLICK);
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						((ImageView)v).setPressed(true);
						break;
						
					case MotionEvent.ACTION_CANCEL:
						((ImageView)v).setPressed(false);
						break;
						
					case MotionEvent.ACTION_UP:
						// 手書き入力
			            MazecIms target = MazecIms.getInstance();
						target.setInputMode(MazecIms.INPUT_MODE_TEXT);
						((ImageView)v).setPressed(false);
						break;
					}
					return true;
				}
			});
		}
		
		// [改行]ボタン
		mButtonNewLine = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.new_line"));
		if (mButtonNewLine != null) {
			mButtonNewLine.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MazecIms target = MazecIms.getInstance();

                    // [OnClick]直後でないように！
                    MazecView.this.notifyButtonClicked();
                    
					// In keyboard mode Enter goes through the keyboard manager so it follows that
					// keyboard's key handling; otherwise the service commits an Enter key event.
					if (target.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
						mKeyboardManager.keyPress(KeyEvent.KEYCODE_ENTER);
					} else {
						target.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, KeyEvent.KEYCODE_ENTER, null);
					}
				}
			});
		}
		
		// Action ボタン
		mButtonAction = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_action"));
		if (mButtonAction != null) {
			mButtonAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // [OnClick]直後でないように！
                    MazecView.this.notifyButtonClicked();
                    
					MazecIms target = MazecIms.getInstance();
					// The service performs the editor's action, whose kind also sets this button's
					// image level in updateButtonStates.
					target.performEditorAction();
				}
			});
		}
		
		// [入力]ボタン
		mButtonEnterStroke= (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_stroke"));			
		if (mButtonEnterStroke != null) {
			mButtonEnterStroke.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // [OnClick]直後でないように！
                    MazecView.this.notifyButtonClicked();
                    
					MazecIms target = MazecIms.getInstance();
					// Commits the collected strokes; the button is visible only in stroke mode
					// with strokes present.
					target.commitStrokes();
				}
			});
		}
		
		initEnterConvertButton(target);   // [変換]ボタン
		
		// [スキップ]ボタン
		mButtonSkip	= (ImageView)mMenuBar.findViewById(RHelper.getResource("id.skip_reedit"));
		// Disabling before calling skip stops repeated taps from skipping several targets;
		// updateButtonStates enables it again while re-edit is still active.
		if (mButtonSkip != null) {
			mButtonSkip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();
					
					// 連続修正モードでスキップする
					// ボタンを無効化
					v.setEnabled(false);
					// スキップ実行
					MazecIms target = MazecIms.getInstance();
					target.skipToNextReeditingTarget();
				}
			});
		}
		
		// [空白]ボタン
		mButtonSpace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space"));
		if (mButtonSpace != null) {
			mButtonSpace.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final MazecIms target = MazecIms.getInstance();
					
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// 手書き入力モードで入力中の文字がある場合
						if ((target.getInputMode() == MazecIms.INPUT_MODE_TEXT) &&
							target.hasComposingText()) {
							// 一旦空白を入力しないようにする
							boolean enableSpace = target.isEnableAutoSpace();
							// While handwriting text is composing, the current candidate is
							// committed with auto-space off, so that commit adds no space of its
							// own and the space sent below is the only one; the previous
							// auto-space setting is then restored.
							target.setEnableAutoSpace(false);
							
							// 現在の変換候補を決定する
							MazecView.this.mCnvCandidatesBar.commitCurrentCandidate();
							
							// 自動空白入力をもとに戻す
							target.setEnableAutoSpace(enableSpace);
						}
						
						// In re-edit mode the space is committed once with no repeat and no
						// pressed image; release sets the image level back to 0 in every case.
						boolean isReedit = target.isInReedit();
	                    // [OnKey]直後でないように！
	                    MazecView.this.notifyButtonClicked();
	                    // 空白を挿入し、キーリピートを開始
	                    MazecView.this.startRepeatKey(KeyEvent.KEYCODE_SPACE, " ", !isReedit, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
	                    if (!isReedit) {
		                    // ボタンを押下状態に
		                    ((ImageView)v).setImageLevel(1);
	                    }
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// キーリピートを終了
						stopRepeat();
						// ボタンを非押下状態に
						((ImageView)v).setImageLevel(0);
						break;
					}
					return true;
				}
			});
		}
		
		// [バックスペース]ボタン
		mButtonBackspace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_backward"));
		// Backspace uses image level 1 as its pressed look, and starting resets it to 0 so a press
		// cut short by closing leaves no pressed image.
		if (mButtonBackspace != null) {
			mButtonBackspace.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// [BS]キーを押し、キーリピートを開始
						MazecView.this.startRepeatKey(KeyEvent.KEYCODE_DEL, KEY_REPEAT_INITIAL_DELAY, KEY_REPEAT_DELAY);
						// ボタンを押下状態に
						((ImageView)v).setImageLevel(1);
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// キーリピートを終了
						stopRepeat();
						// ボタンを非押下状態に
						((ImageView)v).setImageLevel(0);
						break;
					}
					return true;
				}
			});
		}
		
		// 改めてメニューボタンの設定
		initMenuButton(target);
		
		// クリップボードボタンの設定
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			// The clipboard button exists only on the vendor build; the service handles the
			// clipboard action.
			ImageView imageButton = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.clipboard"));		
			if (imageButton != null) {
				imageButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						MazecIms.getInstance().handleClipboardButton();
					}
				});
			}
		}
	}
    
    /**
     * メニューボタンを初期化
     * @param target
     */
    private void initMenuButton(final MazecIms target) {
    	// Smartphones and the vendor build get a touch handler with a long-press popup; other
    	// tablets get a plain click that opens settings.
    	mButtonMenu = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.menu"));
		if (mButtonMenu != null) {
			//--------------------------------------------
			// メニュー（各種設定へ）
			//--------------------------------------------
			if ((BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) ||
				(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)) {
				// 長押しで入力方法を切り替えるポップアップを出す
				mButtonMenu.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();

						switch (action) {
						case MotionEvent.ACTION_DOWN:
							// [OnClick]直後でないように！
							MazecView.this.notifyButtonClicked();
				
							// イベント設定
							((ImageView)v).setPressed(true);
							// Posting the popup instead of showing it lets a short tap reach
							// ACTION_UP with mPopupMenu still null and take the plain-tap branch.
							target.getHandler().postDelayed(mMenuButtonsPopupper, DELAY_MENUBTNS_POPUP);
							break;
						
						case MotionEvent.ACTION_MOVE:
							// ポップアップを更新
							if (mPopupMenu != null) {
								target.notifyInputViewTouched();
								mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
							}
							return false;
						
						case MotionEvent.ACTION_UP:
							// ボタンの状態をもとに戻す
							((ImageView)v).setPressed(false);
							// Delay をキャンセル
							target.getHandler().removeCallbacks(mMenuButtonsPopupper);
							// ポップアップが開いている場合はその状態で決定する
							if (mPopupMenu != null) {
								// ポップアップの状態を更新
								mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
								// 決定
								int level = mPopupMenu.getSelectedLevel();
								// ポップアップを閉じる
								mPopupMenu.dismiss();
								mPopupMenu = null;
								
								// 選択項目を実行
								onDismissMenuBtns(level);
							} else {
								// Without a popup, a tap on the vendor build in keyboard mode
								// returns to handwriting text mode instead of opening the menu
								// window.
								if ((BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) &&
									(target.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD)) {
									// 手書き入力に戻す
									target.setInputMode(MazecIms.INPUT_MODE_TEXT);
								} else {
									// メニューを表示
									MazecView.this.showMenuPopupWindow("");
								}
							}
							break;
						
						case MotionEvent.ACTION_CANCEL:
							// ボタンの状態をもとに戻す
							((ImageView)v).setPressed(false);
								
							// Delay をキャンセル
							target.getHandler().removeCallbacks(mMenuButtonsPopupper);
							// ポップアップを消す
							if (mPopupMenu != null) {
								mPopupMenu.dismiss();
								mPopupMenu = null;
							}
							break;
							
						}
						return true;
					}
				});
			} else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
				mButtonMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
		                // [OnClick]直後でないように！
		                MazecView.this.notifyButtonClicked();

						MazecIms target = MazecIms.getInstance();
						target.showSettings();
					}
				});
			}
		}
    }
    
    /**
     * 選択用のポップアップを作成
     * @param IME
     * @return
     */
    private PopupMenu createMenuPopup(MazecIms IME) {
		// Returns null when the menu button is missing, fewer than two levels are offered, or no
		// image matches the case.
		PopupMenu popup = null;
    	if (mButtonMenu != null) {
    		// レベル数のチェック
    		int[] levels = new int[3];
    		// The array has room for the menu entry plus two modes; count tells how many slots are
    		// filled.
    		int count  = setupMenuPopupContent(IME, levels);
    		
    		 // 2個未満の場合はポップアップを表示しない
    		if (count < 2 ) {
    			return null;
    		}
    		
    		// 表示するイメージ名を取得
    		String imageName = null;
    		String widthName = null;
    		// With two entries the image depends on the single extra level; with three it depends
    		// on the raw input mode value 1, 2 or 3. Example: text mode, stroke allowed, not
    		// re-editing, non-vendor build gives {MENU, STROKE, KEYBOARD}, count 3, and the w3
    		// width.
    		if (count == 2) {
    			widthName = "dimen.menu_buttons_image_na_w2";
    			switch(levels[1]) { // levels[0] はメニュー
				case MENU_BUTTON_TEXT:
					imageName = "drawable.menu_expanded_image_na_c";
					break;
				case MENU_BUTTON_STROKE:
					imageName = "drawable.menu_expanded_image_na_s";
					break;
				case MENU_BUTTON_KEYBOARD:
					imageName = "drawable.menu_expanded_image_na_k";
					break;
    			}
    		} else {
    			widthName = "dimen.menu_buttons_image_na_w3";
    			switch(IME.getInputMode()) {
				case 1:
					imageName = "drawable.menu_expanded_image_na_ck";
					break;
				case 2:
					imageName = "drawable.menu_expanded_image_na_sk";
					break;
				case 3:
					imageName = "drawable.menu_expanded_image_na_cs";
					break;
    			}
    		}
    		if (imageName == null) return null;
    		
    		Resources res = IME.getResources(); 
    		int width  = res.getDimensionPixelSize(RHelper.getResource(widthName));
    		int height = res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_na_h"));
			int offsetX= res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_offset_x"));
			int offsetY= res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_offset_y"));
			
			popup = new PopupMenu(IME, "layout.menu_buttons_popup_na",
    				imageName, width, height, offsetX, offsetY, 3, levels, count, 0);
			
			// The dismiss listener clears mPopupMenu so a popup closed from outside does not stay
			// tracked.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupMenu = null;
				}
			});
		}
		return popup;
    }
    
    /**
     * ボタンの内容を選択用のポップアップに設定
     * @param IME
     * @param levels
     * @return
     */
	private int setupMenuPopupContent(MazecIms IME, int[] levels) {
		// Fills levels in a fixed order: menu, then text, stroke and keyboard. It skips the
		// current mode, skips stroke when the service cannot take strokes, and skips keyboard
		// while re-editing or on the vendor build, then returns the count written. Example: stroke
		// mode, not re-editing, non-vendor build gives {MENU, TEXT, KEYBOARD}, count 3.
		int count = 0;
		levels[count++] = MENU_BUTTON_MENU;

		int inputMode = IME.getInputMode();
		boolean isReedit = IME.isInReedit();
		
		if (inputMode != MazecIms.INPUT_MODE_TEXT) {
			levels[count++] = MENU_BUTTON_TEXT;
		}
		
		// ストローク入力が可能な場合のみ表示
		if ((inputMode != MazecIms.INPUT_MODE_STROKE) && IME.canInputStroke()) {
			levels[count++] = MENU_BUTTON_STROKE;
		}
		
		if ((inputMode != MazecIms.INPUT_MODE_KEYBOARD) && (!isReedit)) {
			// キーボード入力
			if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
				levels[count++] = MENU_BUTTON_KEYBOARD;
			}
		}
		return count;
	}
    
    /**
     * [字消し]ボタンの初期化
     * @param target
     */
	private void initDeleteStrokeButton(final MazecIms target) {
		mButtonDeleteStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_stroke"));
		if (mButtonDeleteStroke != null) {
			setupPopupMenuButton(target, mButtonDeleteStroke, new PopupMenuCreator() {
				@Override
				public PopupMenu create(MazecIms IME) {
					PopupMenu popup = null;
					Resources res = target.getResources();
					
					String layoutName;
					// The layout is chosen each time the popup is created, so a language change
					// takes effect on the next press.
					if (target.isLatinLang()) {
						layoutName = "layout.delete_stroke_popup_e_na";
					} else {
						layoutName = "layout.delete_stroke_popup_na";
					}
					
					int width = res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_w"));
					int height= res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_h"));
					int offsetX = res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_offset_x"));
					int offsetY = res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_offset_y"));
					
					// The three levels map to the executor cases below; which entry is picked
					// depends on the position where the finger is lifted.
					popup = new PopupMenu(target, layoutName,
							width, height, offsetX, offsetY, 2, 
							new int[] { DELETE_STROKE_ONE, DELETE_STROKE_BLOCK, DELETE_STROKE_ALL }, 0);
					
					return popup;
				}
			}, new PopupMenuExecutor() {
				@Override
				public void onExec(int id) {
					switch(id) {
					case DELETE_STROKE_ONE:
						target.deleteLastStroke();
						disableDeleteBackward();
						break;
					case DELETE_STROKE_BLOCK:
						target.deleteLastStrokeBlock();
						disableDeleteBackward();
						break;
					case DELETE_STROKE_ALL:
						target.clearStrokes();
						disableDeleteBackward();
						break;
					}
				}
				
				// After any deletion on smartphones backspace is disabled, and removing then
				// reposting restarts the full 1250 ms. Example: deletions at 0 ms and 1000 ms keep
				// it disabled until 2250 ms.
				private void disableDeleteBackward() {
					// スマートフォンの場合、一時的にボタンを無効にする
					if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
						mButtonBackspace.setEnabled(false);
						// 一定時間後に復帰
						Handler handler = target.getHandler();
						handler.removeCallbacks(mDeleteBackwardRestorer);
						handler.postDelayed(mDeleteBackwardRestorer, DELAY_ENABLE_DELETE_BACKWARD);
					}
				}
			});
		}
	}
	
	/**
	 * [変換]ボタンの初期化
	 * @param target
	 */
	private void initEnterConvertButton(final MazecIms target) {
		// [変換]ボタン
		mButtonEnterConvert = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_convert"));
		if (mButtonEnterConvert != null) {
			// When stroke input is possible the button becomes a slide-to-choose popup between
			// committing the current candidate and committing the raw strokes; otherwise a plain
			// tap commits the candidate.
			if (target.canInputStroke()) {
				// 変換するか、入力するか選択
				setupPopupMenuButton(target, mButtonEnterConvert, new PopupMenuCreator() {
				@Override
				public PopupMenu create(MazecIms IME) {
					PopupMenu popup = null;
					Resources res = target.getResources();
					
					String layoutName = "layout.enter_convert_stroke_popup_na";
					int width = res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_na_w"));
					int height= res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_na_h"));
					int offsetX = res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_offset_x"));
					int offsetY = res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_offset_y"));
										
					popup = new PopupMenu(target, layoutName,
							width, height, offsetX, offsetY, 2, new int[] { ENTER_CONVERT_STROKE_FIRST_CANDIDATE, ENTER_CONVERT_STROKE_STROKES }, 0);
					
					return popup;						
				}
			}, new PopupMenuExecutor() {
				@Override
				public void onExec(int id) {
					switch(id) {
					case ENTER_CONVERT_STROKE_FIRST_CANDIDATE:
						// 現在の候補を確定
						MazecView.this.mCnvCandidatesBar.commitCurrentCandidate();
						break;
					case ENTER_CONVERT_STROKE_STROKES:
						target.commitStrokes();
						break;
                    }
                }
	        });
	        } else {
	            // タップするだけ
	            mButtonEnterConvert.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
	                    // [OnClick]直後でないように！
	                    MazecView.this.notifyButtonClicked();
	                    MazecView.this.mCnvCandidatesBar.commitCurrentCandidate();
					}
				});
			}
		}
	}
	
	/**
	 * 操作メニューボタンの制御
	 * @param target
	 * @param button
	 * @param onCreate
	 * @param onExecute
	 */
	private void setupPopupMenuButton(final MazecIms target, ImageView button, final PopupMenuCreator onCreate, 
										final PopupMenuExecutor onExecute) {
		// Unlike the menu button, the popup opens at once on ACTION_DOWN. The entry is taken from
		// the lift position and runs only if the popup is still open at ACTION_UP, followed by a
		// click sound.
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// メニューを消す
					MazecView.this.clearPopup();

					// [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();

					// イベント設定
					mPopupMenu = onCreate.create(target);
					// The creator must not return null, since the result is used directly here.
					mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							mPopupMenu = null;
						}
					});
					mPopupMenu.popup(MazecView.this, v);
					
					// ボタンの状態変更
					((ImageView)v).setPressed(true);
					break;

				case MotionEvent.ACTION_MOVE:
					// ポップアップを更新
					if (mPopupMenu != null) {
						target.notifyInputViewTouched();
						mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
					}
					return false;
					
				// Cancel closes the popup without running any entry.
				case MotionEvent.ACTION_CANCEL:
					// ポップアップを消す
					if (mPopupMenu != null) {
						mPopupMenu.dismiss();
						mPopupMenu = null;
					}
					
					// ボタンを非押下状態に
					((ImageView)v).setPressed(false);
					break;
					
				case MotionEvent.ACTION_UP:
					// ポップアップが開いている場合
					if (mPopupMenu != null) {
						// ポップアップを更新
						target.notifyInputViewTouched();
						mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
						// 決定
						int id = mPopupMenu.getSelectedLevel();
						// ポップアップを消す
						mPopupMenu.dismiss();
						mPopupMenu = null;
						// 実行
						onExecute.onExec(id);
						// 決定音
						MazecView.this.playSoundEffect(SoundEffectConstants.CLICK);
					}
					// ボタンを非押下状態に
					((ImageView)v).setPressed(false);
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * [隠す]ボタンをセットアップ
	 * @param target
	 */
	private void initSmartPhoneOnlyUIParts(final MazecIms target) {
		// [隠す]ボタン
		mButtonHide = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.hide_key"));
		if (mButtonHide != null) {
			mButtonHide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();
					
					MazecIms target = MazecIms.getInstance();
					// Asks the service to hide the input view with no flags.
					target.requestHideSelf(0);
				}
			});
		}
	}
	
	/**
	 * タブレット専用のパーツを設定する
	 * @param target
	 */
	private void initTabletOnlyUIParts(final MazecIms target) {
		// [隠す]ボタン
		final ImageView imageButton = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.hide_key"));
		if (imageButton != null) {
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();
					// Mazec非表示
					MazecIms target = MazecIms.getInstance();
					target.requestHideSelf(0);
				}
			});
		}
		
		// 入力フォーム切り替えボタン(ストローク)
		{
			mImStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_stroke"));
			if (mImStroke != null) {
				mImStroke.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// ストローク入力モードに切り替え
						MazecIms target = MazecIms.getInstance();
						target.setInputMode(MazecIms.INPUT_MODE_STROKE);
					}
				});
			}
		}
		
		// 入力フォーム切り替えボタン(手書き)
		{
			mImText = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_text"));
			if (mImText != null) {
				mImText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// 手書きモードに切り替え
						MazecIms target = MazecIms.getInstance();
						target.setInputMode(MazecIms.INPUT_MODE_TEXT);
					}
				});
			}
		}
		
		// Qwerty
		{
			mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_keyboard"));
			if (mImKeyboard != null) {
				mImKeyboard.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// キーボード入力に切り替え
						MazecIms target = MazecIms.getInstance();
						target.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
					}
				});
			}
		}
		
		{
			// カーソルキーの配置を調整するための矩形
			View view = mMenuBar.findViewById(RHelper.getResource("id.center_pos"));
			if (view != null) {
				// INVISIBLE hides the view but keeps its space in the layout, which GONE would
				// not.
				view.setVisibility(View.INVISIBLE);
			}
		}
		
		// パネルチェンジャーボタン
		{
			mButtonHeightChanger = (ToggleImageView)mMenuBar.findViewById(RHelper.getResource("id.panel_height_changer"));
			// Relies on starting having built mHwPanel before this method runs; otherwise the
			// toggle gets no listener.
			if ((mButtonHeightChanger != null) && (mHwPanel != null)) {
				// パネルの高さを切り替え
				mButtonHeightChanger.setOnChangeListener(new ToggleImageView.OnChangeListener() {
					@Override
					public void onChange(ToggleImageView toggle) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// 設定に書き込み
						boolean isChecked = toggle.isChecked();
						// Preferences へ永続的に保存
						MazecIms target = MazecIms.getInstance();
						// commit writes the preference synchronously, and the in-memory prefs
						// object is updated too, so later reads see the value without reloading.
						PreferenceManager.getDefaultSharedPreferences(target).edit().putBoolean("is_higher_hw_panel", isChecked).commit();
						target.getPrefs().isHigherHwPanel = isChecked;
						// パネルの高さを調整
						mHwPanel.changePanelHeight(isChecked);
					}
				});
			}
		}

		// フィルタ制御パネル
		{
			mSelectFilterView = (SelectFilterView)mMenuBar.findViewById(RHelper.getResource("id.select_filter_view"));
			if (mSelectFilterView != null) {
				MazecPreferences prefs = target.getPrefs();
				String language = target.getLanguage();
				mSelectFilterView.initView(prefs.getFilter(language), prefs.dispFilterList);
				mSelectFilterView.setOnSelectFilterListener(new SelectFilterView.OnSelectFilterListener() {
					@Override
					public void onSelect(int filterType) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// フィルタを設定
						MazecIms target = MazecIms.getInstance();
						target.setRecognizeFilter(filterType);
					}
					@Override
					public void onDispChange(boolean dispFilterList) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// Preferences へ永続的に保存
						MazecIms target = MazecIms.getInstance();
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(target);
						MazecPreferences mazecPrefs = target.getPrefs();
						preferences.edit().putBoolean("is_disp_filter_list", dispFilterList).commit();
						mazecPrefs.dispFilterList = dispFilterList;
						// The filter, color and width views each persist their own flag under a
						// separate key; when one list is opened, it calls setDispSelected on the
						// other two. The color and width listeners below follow the same pattern.
						if (dispFilterList) {
							// 他のメニューは消す
							if (MazecView.this.mSelectColorView != null) {
								MazecView.this.mSelectColorView.setDispSelected();
							}
							if (MazecView.this.mSelectWidthView != null) {
								MazecView.this.mSelectWidthView.setDispSelected();
							}
						}
					}
				});
			}
		}
		
		// ペン色選択パネル
		{
			mSelectColorView = (SelectColorView)mMenuBar.findViewById(RHelper.getResource("id.select_color_view"));
			if (mSelectColorView != null) {
				MazecPreferences prefs = target.getPrefs();
				// Starts from the stored line color and the stored open state of the color list.
				mSelectColorView.initView(prefs.lineColor, prefs.dispColorList);
				mSelectColorView.setOnSelectColorListener(new SelectColorView.OnSelectColorListener() {
					@Override
					public void onSelect(int argb) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// ペン色を設定
						MazecIms target = MazecIms.getInstance();
						target.setLineColor(argb);
					}
					@Override
					public void onDispChange(boolean dispFilterList) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// Preferences へ永続的に保存
						MazecIms target = MazecIms.getInstance();
						PreferenceManager.getDefaultSharedPreferences(target).edit().putBoolean("is_disp_color_list", dispFilterList).commit();
						target.getPrefs().dispColorList = dispFilterList;
						if (dispFilterList) {
							// 他のメニューは消す
							if (MazecView.this.mSelectWidthView != null) {
								MazecView.this.mSelectWidthView.setDispSelected();
							}
							if (MazecView.this.mSelectFilterView != null) {
								MazecView.this.mSelectFilterView.setDispSelected();
							}
						}
					}
				});
			}
		}
		
		// 線幅選択パネル
		{
			mSelectWidthView = (SelectWidthView)mMenuBar.findViewById(RHelper.getResource("id.select_width_view"));
			if (mSelectWidthView != null) {
				MazecPreferences prefs = target.getPrefs();
				// Starts from the stored line width type and the stored open state of the width
				// list.
				mSelectWidthView.initView(prefs.lineWidthType, prefs.dispWidthList);
				mSelectWidthView.setOnSelectWidthListener(new SelectWidthView.OnSelectWidthListener() {
					@Override
					public void onSelect(int widthType) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// 線幅を設定
						MazecIms target = MazecIms.getInstance();
						target.setLineWidthType(widthType);
					}
					@Override
					public void onDispChange(boolean dispFilterList) {
						// [OnClick]直後でないように！
						MazecView.this.notifyButtonClicked();
						// Preferences へ永続的に保存
						MazecIms target = MazecIms.getInstance();
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(target);
						MazecPreferences mazecPrefs = target.getPrefs();
						preferences.edit().putBoolean("is_disp_width_list", dispFilterList).commit();
						mazecPrefs.dispWidthList = dispFilterList;
								
						if (dispFilterList) {
							// 他のメニューは消す
							if (MazecView.this.mSelectColorView != null) {
								MazecView.this.mSelectColorView.setDispSelected();
							}
							if (MazecView.this.mSelectFilterView != null) {
								MazecView.this.mSelectFilterView.setDispSelected();
							}
						}	
					}
				});
			}
		}
			
		// きのこユーザ辞書設定ボタン
		{
			mButtonMushroom = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mushroom"));
			if (mButtonMushroom != null) {
				mButtonMushroom.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MazecIms ims = MazecIms.getInstance();
						// ボタン押下通知
						MazecView.this.notifyButtonClicked();
						// 最初の結果取得
						HwRecognitionResult hwResult = ims.getHwrResult();
						// Passes the top recognition candidate to startMushroom, or an empty
						// string when no recognition result exists.
						String label = (hwResult == null) ? "" : hwResult.getTopCandidateString();
						// きのこユーザ辞書設定呼び出し
						ims.startMushroom(label);
					}
				});
			}
		}
	}
    
    /**
     * [次へ], [前へ]ボタンをセットアップ
     * @param target
     */
    private void initEnterpriseOnlyUIParts(final MazecIms target) {
    	// [次へ]ボタン
    	mButtonNext = mMenuBar.findViewById(RHelper.getResource("id.next_ctrl"));
    	
    	final View imageButton = mMenuBar.findViewById(RHelper.getResource("id.input_next"));
		if (imageButton != null) {
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();
					
					MazecIms target = MazecIms.getInstance();
					// The next control sends Tab with no meta state.
					target.sendKeyEvent(KeyEvent.KEYCODE_TAB, 0);
				}
			});
		}
		
		// [前へ]ボタン
		mButtonPrev = mMenuBar.findViewById(RHelper.getResource("id.prev_ctrl"));
		
		final ImageView imageBackButton = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.input_prev"));
		if (imageBackButton != null) {
			imageBackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // [OnClick]直後でないように！
					MazecView.this.notifyButtonClicked();

					MazecIms target = MazecIms.getInstance();
					// The previous control sends Tab with all three shift meta flags, the shifted
					// Tab that editors usually treat as moving focus backward.
					target.sendKeyEvent(KeyEvent.KEYCODE_TAB,
							KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON);
				}
			});
		}
		
		// Any earlier placeholder is detached before a new one is inflated, so repeated calls
		// leave only one installed; it starts hidden.
		if (mDummyCandidates != null) {
			target.setCandidatesView(null);
			mDummyCandidates = null;
		}

		mDummyCandidates = target.getLayoutInflater().inflate(
				RHelper.getResource("layout.dummy_candidates_view"), null);
		if (mDummyCandidates != null) {
			target.setCandidatesView(mDummyCandidates);
			// 初期は非表示に
			target.setCandidatesViewShown(false);
		}
    }
    
    /**
     * 変換候補バー(CnvCandidatesBar)の初期化
     * @param target
     */
	private void initCnvCandidatesBar(final MazecIms target) {
		// An existing bar is unregistered from service events, and on the vendor build detached as
		// the candidates view, before a new one is inflated, so the old bar stops receiving
		// updates.
		if (mCnvCandidatesBar != null) {
			if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                // Samsung は候補ビューに設定しているので解除
		        target.setCandidatesView(null);
		    }
			// マゼックイベントの登録解除
			mCnvCandidatesBar.unregisterFromLister(target);
			mCnvCandidatesBar = null;
		}
		// 変換候補バーの取得
		mCnvCandidatesBar = (CnvCandidatesBar)target.getLayoutInflater().inflate(RHelper.getResource("layout.cnv_candidates_bar"), null);
		// Without a bar, no listeners are set; updateButtonStates and the space and convert
		// handlers use mCnvCandidatesBar unchecked, so the layout must inflate.
		if (mCnvCandidatesBar == null) return;
		// 初期化
		mCnvCandidatesBar.init(target);
		// Samsung は候補ビューとして表示
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			target.setCandidatesView(mCnvCandidatesBar);
		}
		// マゼックイベントの登録
		mCnvCandidatesBar.registerAsLister(target);
		// イベントリスナーの設定
		mCnvCandidatesBar.setListener(new CnvCandidatesBar.Listener() {
			@Override
			public void onConvertResultUpdate(ConvertResult cnvResult) {
				// If the candidates popup is open, it is closed and reopened with the new result,
				// but only when that result has candidates of the types chosen for the current
				// re-edit state; an empty result leaves it closed.
				if (mPopupCnvCands != null) {
					// 再オープン
					closeCandidatesView();
					if ((cnvResult != null) && (cnvResult.getCandidates(getCandidateTypes(MazecIms.getInstance().isInReedit())).size() > 0)) {
						openCandidatesView(cnvResult);
					}
				}
				updateButtonStates();
			}
			
			@Override
			public void onSelect(final MmjiWord select) {
				MazecView.this.selectConvertCandidate(select);
			}
			
			@Override
			public void onCurrentCandidateChanged(int candIndex) {
				if (mPopupCnvCands != null) {
					mPopupCnvCands.setCurrentCandidateIndex(candIndex);
				}
			}
			
			@Override
			public boolean onRequestCandidatesViewOpen() {
				// Opening uses the service's current conversion result; the return value reports
				// whether a new popup was opened.
				return openCandidatesView(MazecIms.getInstance().getCnvResult());
			}
			
			@Override
			public boolean onRequestCandidatesViewClose() {
				return closeCandidatesView();
			}
			
		});
	}
    
    /**
     * 手書きパネルを初期化（再生成を考慮）
     * @param target
     */
    private void initHandwritingPanel(final MazecIms target) {
    	// The old panel is disposed so that it stops receiving service events before the
    	// replacement is inflated and initialised.
    	if (mHwPanel != null) {
    		// イベントの登録解除等
    		mHwPanel.disposeView(target);
    		mHwPanel = null;
    		mHwView = null;
    	}
		// 手書きパネルのインスタンス作成
		mHwPanel = (HandwritingPanel)target.getLayoutInflater().inflate(RHelper.getResource("layout.handwriting_panel"), null);
		if (mHwPanel != null) {
			mHwPanel.initView(target);
			mHwView = mHwPanel.getHwView();
		}
    }
    
    /**
     * キーボードパネルを初期化（再生成を考慮）
     * @param target
     */
    private void initKeyboardPanel(final MazecIms target) {
    	// The old manager is removed both as keyboard listener and as event listener. The new
    	// manager gets the candidates bar, so initCnvCandidatesBar must run first.
    	if (mKeyboardManager != null) {
    		mKeyboardManager.removeOnKeyboardListener(target);
    		mKeyboardManager.unregisterFromLister(target);
			mKeyboardManager = null;
    	}
    	mKeyboardPanel = (LinearLayout)target.getLayoutInflater().inflate(RHelper.getResource("layout.keyboard_panel"), null);
    	if (mKeyboardPanel != null) {
    		KeyboardView keyboardView = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard"));
        	if (keyboardView != null) {
    			// キーボードマネージャの設定
		    	mKeyboardManager = new KeyboardManager(keyboardView, mCnvCandidatesBar);
		    	// キーボードマネージャーをイベントリスナーとして登録
		    	mKeyboardManager.registerAsLister(target);
		    	mKeyboardManager.addOnKeyboardListener(target);
		    	
		    	// 他のキーボードビュー
		    	KeyboardView kv;
		    	kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_dt"));
		    	if (kv != null) {
		    		// Extra keyboard views are bound to manager slots 4, 5 and 6 exactly as given;
		    		// a missing view leaves its slots unset.
		    		mKeyboardManager.setKeyboardView(kv, 4);
		    		mKeyboardManager.setKeyboardView(kv, 5);
		    	}
		    	kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_mt"));
		    	if (kv != null) {
		    		mKeyboardManager.setKeyboardView(kv, 6);
		    	}
	        }
    	}
    }
    
    protected void init() {
    	
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// On that vendor build the keyboard only gets the newly measured width; for example, a
    	// 1080 px width spec sets 1080 without rebuilding the keyboard.
    	if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.AMAZON) {
    		// キーボードの再構築を行わず幅を変更するだけでサイズ調整
    		if (mKeyboardManager != null) {
    			int width = View.MeasureSpec.getSize(widthMeasureSpec);
    			mKeyboardManager.setKeyboardWidth(width);
    		}	
    	}
    }
    
    /**
     * 上部ペインを作成
     * @param target
     */
    private void setupUpperPanel(final MazecIms target) {
        // Adds the menu bar at full width and content height, then the candidates bar at its
        // preferred height, except on the vendor build, where the bar is already the service's
        // candidates view.
        if (mUpperPanel == null) {
        	mUpperPanel = (LinearLayout)findViewById(RHelper.getResource("id.upper_panel"));
        } else {
        	mUpperPanel.removeAllViews();
        }
        
        if (mMenuBar != null) {
	    	mUpperPanel.addView(mMenuBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        
        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
	        if (mCnvCandidatesBar != null) {
	        	int height = mCnvCandidatesBar.getPreferableHeight();
		    	mUpperPanel.addView(mCnvCandidatesBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
	        }
        }
    }
    
    /**
     * 中央ペインを作成
     * @param target
     */
    private void setupCenterPanel(final MazecIms target) {
        if (mCenterPanel == null) {
        	mCenterPanel = (LinearLayout)findViewById(RHelper.getResource("id.center_panel"));
        } else {
        	mCenterPanel.removeAllViews();
        }
        
        if (mHwPanel != null) {
        	// Both panels are added; onUIModeChanged later hides one of them with GONE according
        	// to the mode.
        	mCenterPanel.addView(mHwPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHwPanel.getPanelHeight()));
        }
        if (mKeyboardPanel != null) {
        	mCenterPanel.addView(mKeyboardPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * 下部ペインを作成
     * 一応、インフレーションしてから非表示にする
     * @param target
     */
    private void setupLowerPanel(final MazecIms target) {
        if (mLowerPanel == null) {
        	mLowerPanel = (LinearLayout)findViewById(RHelper.getResource("id.lower_panel"));
        } else {
        	mLowerPanel.removeAllViews();
        }
        
        mLowerPanel.setVisibility(View.GONE);
    	
    }
    
    protected void showBarrierView(boolean visible) {
    	// Samsung タブレットのみバリアを出す
    	if ((BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) && (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET)) {
    		final TextView barView = (TextView)findViewById(RHelper.getResource("id.barrier_view"));
    		if (barView != null) {
    			int viaibility = barView.getVisibility();
    			
    			if (((visible) && (viaibility != View.VISIBLE)) || ((!visible) && (viaibility == View.VISIBLE))) {
    				barView.setVisibility(visible ? View.VISIBLE : View.GONE);
    				barView.getLayoutParams().height = (visible) ? getHeight() : 1;
    				// 更新
    				barView.requestLayout();
    			}
    		}
    	}
    }
    
    // 入力切替Gridメニュー
    protected void showMenuPopupWindow(final String initTerm) {
		final MazecIms target = MazecIms.getInstance();
		
		// バリアーを出す
		showBarrierView(true);
		
		// One client type constant selects MenuPopupWindowNA, every other type MenuPopupWindow7N;
		// the barrier is shown before the window opens and removed by its dismiss listener.
		int clientType = target.getClientType();
		if (clientType == MazecIms.CLIENT_TYPE_NOTEANYTIME) {
			mMenuPopupWnd = new MenuPopupWindowNA(target, initTerm); 
		} else {
			mMenuPopupWnd = new MenuPopupWindow7N(target, initTerm);
		}
		
	    mMenuPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showBarrierView(false);
				mMenuPopupWnd = null;
			}
		});
	    
        playSoundEffect(SoundEffectConstants.CLICK);
        
        mMenuPopupWnd.popup(this);
	}
    
    protected void onDismissMenuBtns(int level) {
    	final MazecIms target = MazecIms.getInstance();
    	
    	switch(level) {
			case MENU_BUTTON_MENU:
				// Opens the menu window only if none is open; in text mode the top recognition
				// candidate, if any, becomes the initial term, otherwise it is empty.
				if (mMenuPopupWnd == null) {
					HwRecognitionResult hwrResult = target.getHwrResult();
					String initTerm = (target.getInputMode() == MazecIms.INPUT_MODE_TEXT && hwrResult != null) ? hwrResult.getTopCandidateString() : "";
					showMenuPopupWindow(initTerm);
				}
				break;
			case MENU_BUTTON_TEXT:
				playSoundEffect(SoundEffectConstants.CLICK);
				// 入力状態切替
				target.setInputMode(MazecIms.INPUT_MODE_TEXT);
				break;
			case MENU_BUTTON_STROKE:
				playSoundEffect(SoundEffectConstants.CLICK);
				// 入力状態切替
				target.setInputMode(MazecIms.INPUT_MODE_STROKE);
				break;
			case MENU_BUTTON_KEYBOARD:
				playSoundEffect(SoundEffectConstants.CLICK);
				// 入力状態切替
				target.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
				break;
    	}
    }
	
    /**
     * 入力モードが変更された場合の対応
     */
    public void onUIModeChanged(MazecIms IME) {
    	int im = IME.getInputMode();
    	
    	// メニューバーの表示/非表示を切り替え（タブレットのみ)
	    if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
	    	// Visibility follows the raw mode value. With 3 the tablet menu bar and the
	    	// handwriting panel are hidden, and the keyboard panel is shown and told the mode.
	    	// With 2 the candidates bar is shown outside the vendor build.
	    	mMenuBar.setVisibility((im == 3) ?  View.GONE : View.VISIBLE);
	    }
	    
	    // 変換候補の表示/非表示を切り替え
	    if (mCnvCandidatesBar != null) {
	    	if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
		    	int visiblity = (im == 2) ?  View.VISIBLE : View.GONE;
		    	mCnvCandidatesBar.setVisibility(visiblity);
	    	}
	    }
	    
	    // 手書きパネルの表示/非表示を切り替え
	    if (mHwPanel != null) {
	    	if (im != 3) {
	    		mHwPanel.setVisibility(View.VISIBLE);
	    		mHwPanel.onUIModeChanged(IME);
	    	} else {
	    		// ここでのUI操作は無い
	    		mHwPanel.setVisibility(View.GONE);
	    	}
	    }
	    
	    // キーボードの表示/非表示を切り替え
	    if (mKeyboardPanel != null) {
	    	if (im == 3) {
	    		mKeyboardPanel.setVisibility(View.VISIBLE);
	    		mKeyboardManager.onUIModeChanged(im);
	    	} else {
	    		// ここでのUI操作は無い
	    		mKeyboardPanel.setVisibility(View.GONE);
	    	}
	    }
		
	    // ボタンの状態を再設定
	    updateButtonStates();
    }
    
    /**
     * 入力ペンスタイルを変更
     * @param penStyles
     * @param formIndex
     */
    public void onPenStyleChanged(List<NtPenStyle> penStyles, int formIndex) {
    	// formIndex must be a valid index into penStyles; the style is applied only once the
    	// handwriting view exists.
    	if (mHwView != null) mHwView.setPenStyle(penStyles.get(formIndex));
    }
    
    /**
     * ボタンの表示・非表示を制御
     */
    private void updateButtonStates() {
        final MazecIms target = MazecIms.getInstance();
        final int INVISIBLE = View.INVISIBLE;
        final int VISIBLE = View.VISIBLE;
        
        final int   inputMode = target.getInputMode();
        final boolean hasReedit = target.isInReedit();
        final boolean isEmptyStrokes  = !mViewData.hasStrokes();
        // Idle means no strokes, or keyboard mode. When idle, backspace is shown instead of
        // delete-stroke. Example: text mode with two strokes is not idle, so delete-stroke is
        // visible, backspace invisible, and new line disabled if shown.
        final boolean isIdle = isEmptyStrokes || (inputMode == MazecIms.INPUT_MODE_KEYBOARD);
        
        if (mButtonDeleteStroke != null) {
            mButtonDeleteStroke.setVisibility(isIdle ? INVISIBLE : VISIBLE);
        }
        
        if (mButtonBackspace != null) {
        	mButtonBackspace.setVisibility(isIdle ? VISIBLE : INVISIBLE);
        }
        // [改行]あるいは[入力]アクションボタン
        final int editorAction = target.getEditorAction();
        if (mButtonNewLine != null) {
            // New line and the action button share their conditions: not re-editing, and either no
            // strokes or not stroke mode. An editor action of NONE picks new line; any other value
            // picks the action button, whose image level is set to the action number.
            if (!hasReedit && (isEmptyStrokes || (inputMode != MazecIms.INPUT_MODE_STROKE)) && 
            			editorAction == EditorInfo.IME_ACTION_NONE) {
                mButtonNewLine.setEnabled(isIdle);
	        	mButtonNewLine.setVisibility(VISIBLE);
            }
            else {
                mButtonNewLine.setVisibility(INVISIBLE);
            }
        }
        if (mButtonAction != null) {
            if (!hasReedit && (isEmptyStrokes || (inputMode != MazecIms.INPUT_MODE_STROKE)) && 
            			editorAction != EditorInfo.IME_ACTION_NONE) {
                mButtonAction.setImageLevel(editorAction);
            	mButtonAction.setEnabled(isIdle);
	        	mButtonAction.setVisibility(VISIBLE);
            }
            else {
            	mButtonAction.setVisibility(INVISIBLE);
            }
        }
        if (mButtonEnterStroke != null) {
        	// Enter-stroke is visible only in stroke mode with strokes present.
        	if (isEmptyStrokes || (inputMode != MazecIms.INPUT_MODE_STROKE)) {
        		mButtonEnterStroke.setVisibility(INVISIBLE);
        	} else {
        		mButtonEnterStroke.setVisibility(VISIBLE);
        	}
        }
        if (mButtonEnterConvert != null) {
        	// Convert is visible only in text mode while the bar has a current candidate.
        	if ((inputMode == MazecIms.INPUT_MODE_TEXT) && mCnvCandidatesBar.hasCurrentCandidate()) {
        		mButtonEnterConvert.setVisibility(VISIBLE);
        	} else {
        		mButtonEnterConvert.setVisibility(INVISIBLE);
        	}
        }
        if (mButtonSkip != null) {
            // While re-editing, skip is shown in text mode, and in other modes only when there are
            // no strokes.
            if (hasReedit) {
            	mButtonSkip.setEnabled(true);
            	if ((inputMode == MazecIms.INPUT_MODE_TEXT)) {
                	mButtonSkip.setVisibility(VISIBLE);
            	}
            	else {
	                mButtonSkip.setVisibility(isEmptyStrokes ? VISIBLE : INVISIBLE);
            	}
            }
            else {
	        	mButtonSkip.setVisibility(INVISIBLE);
            }
        }
        if (mButtonSpace != null) {
            // For Latin languages space also stays enabled while writing text; for others it needs
            // the idle state.
            if (mIsLatinLang) {
            	// 空白は入力状態によらずONにしたい
                mButtonSpace.setEnabled(isIdle || (inputMode == MazecIms.INPUT_MODE_TEXT));
            }
            else {
                mButtonSpace.setEnabled(isIdle);
            }
        }
        if (mButtonCursor != null) {
            // For Latin languages the cursor button is disabled only while text strokes are
            // present; otherwise it is always enabled.
            if (mIsLatinLang) {
                // 手書き入力中のときだけカーソルキーをオフにする
                mButtonCursor.setEnabled(isEmptyStrokes || (inputMode != MazecIms.INPUT_MODE_TEXT));
            }
            else {
	            // 入力状態によらずONにする
                mButtonCursor.setEnabled(true);
            }
        }
        
		// タブレットの場合
	    if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
	    	// 再変換中はキーボード切り替えを隠す
	    	if (mImKeyboard != null) {
	    		mImKeyboard.setVisibility(hasReedit ? View.GONE : View.VISIBLE);
	    	}

			// 入力状態によってボタンを制御
		    switch(inputMode) {
				// On tablets outside the vendor build, the active mode's button is disabled, the
				// filter view appears only in text mode, and the color and width views only in
				// stroke mode. The height changer is hidden in keyboard mode. These fields are
				// used unchecked, so the tablet layout must provide them.
				case MazecIms.INPUT_MODE_TEXT:
					if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
						mImStroke.setEnabled(true);
						mImText.setEnabled(false);
						mImKeyboard.setEnabled(true);
						mSelectColorView.setEnabled(true);
						mSelectFilterView.setVisibility(View.VISIBLE);
						mSelectColorView.setDispSelected();
						mSelectColorView.setEnabled(false);
						mSelectColorView.setVisibility(View.INVISIBLE);
						mSelectWidthView.setDispSelected();
						mSelectWidthView.setEnabled(false);
						mSelectWidthView.setVisibility(View.INVISIBLE);
					}
		    		mButtonHeightChanger.setVisibility(View.VISIBLE);
					break;
					
				case MazecIms.INPUT_MODE_STROKE:
					if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
						mImStroke.setEnabled(false);
						mImText.setEnabled(true);
						mImKeyboard.setEnabled(true);
						mSelectFilterView.setDispSelected();
						mSelectFilterView.setVisibility(View.INVISIBLE);
						mSelectColorView.setEnabled(true);
						mSelectColorView.setVisibility(View.VISIBLE);
						mSelectWidthView.setEnabled(true);
						mSelectWidthView.setVisibility(View.VISIBLE);
					}
		    		mButtonHeightChanger.setVisibility(View.VISIBLE);
					break;
				
				case MazecIms.INPUT_MODE_KEYBOARD:
					if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
						mImStroke.setEnabled(true);
						mImText.setEnabled(true);
						mImKeyboard.setEnabled(false);
						mSelectFilterView.setDispSelected();
						mSelectFilterView.setVisibility(View.INVISIBLE);
						mSelectColorView.setDispSelected();
						mSelectColorView.setVisibility(View.INVISIBLE);
						mSelectWidthView.setDispSelected();
						mSelectWidthView.setVisibility(View.INVISIBLE);
					}
		    		mButtonHeightChanger.setVisibility(View.INVISIBLE);
					break;
		    }
	    }
		
		// On the vendor build the keyboard and handwriting buttons swap places: handwriting modes
		// show the keyboard button, disabled while re-editing, and enable the menu; keyboard mode
		// shows the handwriting button and disables the menu.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			switch(inputMode) {
				case MazecIms.INPUT_MODE_STROKE:
				case MazecIms.INPUT_MODE_TEXT:
					mImKeyboard.setVisibility(View.VISIBLE);
					mImKeyboard.setEnabled(!hasReedit);
					mImHandwriting.setVisibility(View.GONE);
					mImHandwriting.setEnabled(false);
					mButtonMenu.setEnabled(true);
					mButtonMenu.setPressed(false);
					break;
					
				case MazecIms.INPUT_MODE_KEYBOARD:
					mImKeyboard.setVisibility(View.GONE);
					mImKeyboard.setEnabled(false);
					mImHandwriting.setVisibility(View.VISIBLE);
					mImHandwriting.setEnabled(true);
					mButtonMenu.setEnabled(false);
					mButtonMenu.setPressed(false);
					break;
			}
		}
	}
    
    /**
     * 書き込み中のボタンの切り替え
     */
    private void updateButtonStatesInWriting() {
        // Lighter variant run when a stroke starts. Its idle test ignores keyboard mode; it
        // updates enter-stroke only in stroke mode and skip only while re-editing outside text
        // mode. It leaves the cursor button alone for non-Latin languages and does not touch the
        // tablet and vendor mode buttons.
        final MazecIms target = MazecIms.getInstance();
        final int INVISIBLE = View.INVISIBLE;
        final int VISIBLE = View.VISIBLE;
        
        final int    inputMode    = target.getInputMode(); 
        final boolean hasReedit = target.isInReedit();
        final boolean hasStrokes = mViewData.hasStrokes();
        final boolean isEmpty   = !hasStrokes;
        
        if (mButtonDeleteStroke != null) {
            mButtonDeleteStroke.setVisibility(isEmpty ? INVISIBLE : VISIBLE);
        }
        
        if (mButtonBackspace != null) {
            mButtonBackspace.setVisibility(isEmpty ? VISIBLE : INVISIBLE);
        }
        
        // [改行]あるいは[入力]アクションボタン
        final int editorAction = target.getEditorAction();
        if (mButtonNewLine != null) {
            if (!hasReedit && (isEmpty || (inputMode != MazecIms.INPUT_MODE_STROKE)) && 
        			editorAction == EditorInfo.IME_ACTION_NONE) {
	        	mButtonNewLine.setVisibility(VISIBLE);
            	mButtonNewLine.setEnabled(isEmpty);
            } else {
	        	mButtonNewLine.setVisibility(INVISIBLE);
            }
        }
        if (mButtonAction != null) {
        	if (!hasReedit && (isEmpty || (inputMode != MazecIms.INPUT_MODE_STROKE)) && 
                editorAction != EditorInfo.IME_ACTION_NONE) {
	        	mButtonAction.setVisibility(VISIBLE);
                mButtonAction.setImageLevel(editorAction);
            	mButtonAction.setEnabled(isEmpty);
            } else {
	        	mButtonAction.setVisibility(INVISIBLE);
            }
        }
        if (mButtonEnterStroke != null && inputMode == MazecIms.INPUT_MODE_STROKE) {
        	mButtonEnterStroke.setVisibility(hasStrokes ? VISIBLE : INVISIBLE);
        }
        if (mButtonEnterConvert != null) {
        	if ((inputMode == MazecIms.INPUT_MODE_TEXT) && mCnvCandidatesBar.hasCurrentCandidate()) {
        		mButtonEnterConvert.setVisibility(VISIBLE);
        	} else {
        		mButtonEnterConvert.setVisibility(INVISIBLE);
        	}
        }
        if (mButtonSkip != null && hasReedit && (inputMode != MazecIms.INPUT_MODE_TEXT)) {
        	mButtonSkip.setVisibility(isEmpty ? VISIBLE : INVISIBLE);
        }
        if (mButtonSpace != null) {
            if (mIsLatinLang) {
            	// 空白は入力状態によらずONにしたい
                mButtonSpace.setEnabled(isEmpty || (inputMode == MazecIms.INPUT_MODE_TEXT));
            }
            else {
                mButtonSpace.setEnabled(isEmpty);
            }
        }
        if (mIsLatinLang && (mButtonCursor != null)) {
            // 手書き入力中のときだけカーソルキーをオフにする
        	mButtonCursor.setEnabled(isEmpty || (inputMode != MazecIms.INPUT_MODE_TEXT));
        }        
    }
    
    /**
     * マゼックに制御が移ってきたことの通知
     */
    public void starting(final MazecIms target) {
    	// The order of steps matters. The candidates bar is built before the keyboard panel, which
    	// takes it, and the handwriting panel before the tablet parts, whose height changer needs
    	// it. The panes are filled only after every part exists, and mEnable is set last.
    	final MazecPreferences prefs = target.getPrefs();
    	
    	// メニューバーのセットアップ
		initMenuBar(target);
		
	    // 変換候補バーのセットアップ
        initCnvCandidatesBar(target);
        
	    // 手書きパネルのセットアップ
        initHandwritingPanel(target);
        
        // キーボードパネルのセットアップ
        initKeyboardPanel(target);
        
	    // スマホだけのパーツをセットアップ
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
			initSmartPhoneOnlyUIParts(target);
        }
        
	    // タブレットのみのパーツをセットアップ
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			initTabletOnlyUIParts(target);
        }

        // 上部ペインをセットアップ
        setupUpperPanel(target);
        
        // 中央ペインをセットアップ
        setupCenterPanel(target);
        
        // 下部ペインをセットアップ
        setupLowerPanel(target);
		
		// Callback を解除
		clearCallbacks();
		// Clearing runs after the rebuild so popups and pending posts from the previous session
		// cannot act on the new views.
		clearPopup();
		
		// ダイアログを消す
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		// 変換ペインが初期状態になるように
		if (mCnvCandidatesBar != null) {
			mCnvCandidatesBar.onStarting();
		}
		
		// Mazecの状態に応じてボタンを制御
		{
			int value = View.GONE;
			
			// [隠す]ボタン
			if (mButtonHide != null) {
				// A useButtonType of 1 shows the three cursor buttons and hides the hide button;
				// any other value does the opposite.
				value = prefs.useButtonType != 1 ? View.VISIBLE : View.GONE;
				mButtonHide.setVisibility(value);
			}
			
			// [カーソル]ボタン, [カーソル]キー
			if (mButtonCursor != null) {
				value = (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE;
				mButtonCursor.setVisibility(value);
			}
			if (mButtonCursorLeft != null) {
				value = (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE;
				mButtonCursorLeft.setVisibility(value);
			}
			if (mButtonCursorRight != null) {
				value = (1 == prefs.useButtonType) ? View.VISIBLE : View.GONE;
				mButtonCursorRight.setVisibility(value);
			}
			
			// タブレットの場合はいろいろ補正
			if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
				if (mImStroke != null) {
					// The stroke mode button is shown only when the service can take strokes.
					value = target.canInputStroke() ? View.VISIBLE : View.GONE;
					mImStroke.setVisibility(value);
				}
				
				if (mButtonHeightChanger != null) {
					mButtonHeightChanger.setChecked(prefs.isHigherHwPanel);
				}
			}
		}
		
		// 手書きパネルの状態設定
		if (mHwPanel != null) {
			mHwPanel.onStarting(target);
		} 
		
		// キーボードパネルの状態設定
		if (mKeyboardManager != null) {
			mKeyboardManager.onStarting();
		}
		
		// 入力UIを更新
		onUIModeChanged(target);
		
		// 入力タイプに応じてメニューバーの表示を切り替え
		EditorInfo editorInfo = target.getEditorInfo();
		// Date-time and month fields hide the menu bar when a keyboard manager exists. For
		// alphanumeric and all other fields, only the vendor build sets it back to VISIBLE here.
		if (mKeyboardManager != null && MazecIms.isInputAlphaNum(editorInfo)) {
			if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
				mMenuBar.setVisibility(View.VISIBLE);
			}
		} else if (mKeyboardManager != null && MazecIms.isInputDateTime(editorInfo)) {
			mMenuBar.setVisibility(View.GONE);
		} else if (mKeyboardManager != null && MazecIms.isInputMonth(editorInfo)) {
			mMenuBar.setVisibility(View.GONE);
		} else {
			if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
				mMenuBar.setVisibility(View.VISIBLE);
			}
		}
		
		// 空白ボタンの状態をもとに戻す
		if (mButtonSpace != null) {
			// The image levels are reset because a press cut short by closing could leave a
			// pressed image.
			mButtonSpace.setImageLevel(0);
		}
		// バックスペースボタンの状態をもとに戻す
		if (mButtonBackspace != null) { 
			mButtonBackspace.setImageLevel(0);
		}
		// メニューボタンの状態をもとに戻す
		if (mButtonMenu != null) {
			mButtonMenu.setImageLevel(0);
		}
			
		// きのこボタンの状態を初期化
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			if (mButtonMushroom != null) {
				// きのこがインストールされてたら表示するようにする
				int visibility = (MushProxyActivity.hasMushIntents(target) == true) ? View.VISIBLE : View.GONE;
				mButtonMushroom.setVisibility(visibility);
			}
			
			// Trial 版の有効期限チェック、テキスト入力のモードは出さない
			if ((BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) && (target.isTrialExpired())) {
				if (mImText != null) {
					mImText.setVisibility(View.GONE);
				}
			}
		}
		
		// 言語未設定の間はオーバーレイで操作させない
		mProgressOverlay.setVisibility((target.getLanguage() == null) ? View.VISIBLE : View.GONE);
		
		// 処理をさせて良い状態に
		mEnable = true;
    }
	
    /**
     * マゼックに制御が戻ってきたことの通知
     */
    public void replacing() {
    	// Callback を解除
        clearCallbacks();
        clearPopup();
		
		// ダイアログを消す
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		// 手書きパネルの状態設定
		if (mHwPanel != null) {
			// Replacing only cancels pending work, popups and the dialog, and notifies the panel;
			// the views built by starting stay as they are.
			mHwPanel.onReplacing();
		}
    }
	
    /**
     * マゼックの制御が非表示になる前の通知
     */
    public void closing() {
    	// Cleared first so key and selection callbacks that arrive during teardown are ignored.
    	mEnable = false;
    	
    	// Callback を解除
        clearCallbacks();
        clearPopup();
        
        // ダイアログを消す
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
        // The handwriting panel is notified last, after popups and the dialog are gone.
        mHwPanel.onClosing();
    }
    
	
	private void clearCallbacks() {
		final MazecIms target = MazecIms.getInstance();
		// Removes the pending key repeat and the pending menu long-press popup; the backspace
		// restorer and the IME closer stay scheduled.
		Handler handler = target.getHandler();
		
		// Callback を解除
        handler.removeCallbacks(mKeyRepeater);
		handler.removeCallbacks(mMenuButtonsPopupper);
	}
    
    /**
     * ポップアップを消す
     */
    public void clearPopup(){
		// Each popup is dismissed only if it is showing, and its field is nulled in either case;
		// the barrier is removed at the end.
		if (mPopupMenu != null) {
			if (mPopupMenu.isShowing()) {
				mPopupMenu.dismiss();
			}
			mPopupMenu = null;
		}
		
		if (mPopupCurKeys != null) {
			if (mPopupCurKeys.isShowing()) {
				mPopupCurKeys.dismiss();
			}
			mPopupCurKeys = null;
		}
		
		if (mPopupCnvCands != null) {
			if (mPopupCnvCands.isShowing()) {
				mPopupCnvCands.dismiss();
			}
			mPopupCnvCands = null;
		}
				
		// ポップアップ表示中の場合の対応
		if (mMenuPopupWnd != null) {
			if (mMenuPopupWnd.isShowing()) {
				mMenuPopupWnd.dismiss();
			}
			mMenuPopupWnd = null;
		}
		
		// バリアを消す
		showBarrierView(false);
		
    }
	
    
    /*
	 * ウインドウの表示状態変更
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == View.VISIBLE) {
			
			// When the window becomes visible on trial, model-checked vendor, other vendor or
			// tablet builds, a failed model check shows a dialog and an expired trial shows a
			// toast; either one stops before the update check. Other builds go straight to the
			// update check.
			if ((BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) || (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO) || 
					(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) || (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET)) {
				final MazecIms target = MazecIms.getInstance();
				
				// ONKYO のみ機種チェック
				if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO) {
	    			String pattern = target.getString(RHelper.getResource("string.model_pattern"));
	    			if (pattern != null) {
		    			try {
			    			// Pattern.matches needs the whole model string to match; a mismatch
			    			// shows a dialog without the switch-IME button and stops here.
			    			if (!Pattern.matches(pattern, Build.MODEL)) {
				        		showAlertDialog(RHelper.getResource("string.msg_invalid_device"), null, false);
				        		return;
				        	}
			    		} catch (Exception ex) {
			    			// エラーの時は正常と思っておとがめなし
			    			Log.e("Mazec", "invalid model pattern", ex);
			    		}
	    			}
				}
				
				if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
		            // トライアルの期限チェック
					if (target.isTrialExpired()) {
						// 期限切れの案内を出す
		                Toast.makeText(target, RHelper.getResource("string.msg_trial_expired"), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

			// 辞書更新チェック
			checkLangResourcesUpdate();
		}
	}
	
	public void showTrialExpiredAlert() {
		// Only trial builds show this dialog; it gets the store button and the switch-IME button.
		if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
			// 期限切れの案内ダイアログを出す
			showAlertDialog(RHelper.getResource("string.msg_trial_expired"), "market://details?id=com.example.trialapp");
		}
	}
	
	/**
	 * ダイアログ表示
	 * @param messageId
	 */
	private void showAlertDialog(int messageId, String androidMarketUrl) {
		showAlertDialog(messageId, androidMarketUrl, true);
	}
	
	private void showAlertDialog(int messageId, final String androidMarketUrl, boolean showSwitchIme) {
		// Counts the buttons added; if neither the store button nor the switch button was added, a
		// plain OK button is added, so the dialog always has at least one button.
		int availableIfCount = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(MazecIms.getInstance()).setMessage(messageId);
		if (androidMarketUrl != null) {
			builder.setPositiveButton(RHelper.getResource("string.dialog_button_to_android_market"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse(androidMarketUrl));
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MazecIms imsService = MazecIms.getInstance();
					imsService.startActivity(marketIntent);
					imsService.requestHideSelf(0);
				}
			});
			availableIfCount++;
		}
		if (showSwitchIme) {
			builder.setNeutralButton(RHelper.getResource("string.dialog_button_switch_ime"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MazecIms imsService = MazecIms.getInstance();
					imsService.switchInputMethod();
					imsService.requestHideSelf(0);
				}
			});
			availableIfCount++;
		}
		if (availableIfCount <= 0) {
			builder.setPositiveButton(RHelper.getResource("string.dialog_button_ok"), null);
		}
		// An earlier dialog is dismissed before being replaced, and its own dismiss listener also
		// runs.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		mAlertDialog = builder.create();
		// Any dismissal hides the input view at once and again after 300 ms through the shared
		// closer, which acts only if the input view is still shown.
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAlertDialog = null;
				MazecIms imsService = MazecIms.getInstance();
				imsService.requestHideSelf(0);
				imsService.getHandler().postDelayed(getImeCloser(), 300);
			}
		});
		Window ww = mAlertDialog.getWindow();
		WindowManager.LayoutParams wl = ww.getAttributes();
		// A service has no activity window, so the dialog is attached to this view's window token
		// as an attached dialog.
		wl.token = this.getWindowToken();
		wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		ww.setAttributes(wl);
		ww.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// A delayed hide left pending by an earlier dialog is cancelled before showing, so it
		// cannot close the view under the new dialog.
		MazecIms.getInstance().getHandler().removeCallbacks(getImeCloser());
		mAlertDialog.show();
	}
	
	private Runnable getImeCloser() {
		if (mImeCloser == null) {
			mImeCloser = new Runnable() {
				@Override
				public void run() {
					MazecIms imsService = MazecIms.getInstance();
					if (imsService != null && imsService.isInputViewShown()) {
						imsService.requestHideSelf(0);
					}
				}
			};
		}
		return mImeCloser;
	}

	/**
	 * Runs at the start of nearly every button handler. It tells the service about the touch and
	 * cancels the handwriting view's pending auto actions, so they do not fire after a button
	 * press. It needs mHwView, so it works only after starting.
	 */
	private void notifyButtonClicked() {
		MazecIms.getInstance().notifyInputViewTouched();
		mHwView.cancelAutoActions();
	}

	/**
	 * 言語リソースの更新を確認する
	 */
	private void checkLangResourcesUpdate() {
		// Nothing is checked while no language is set.
		final MazecIms target = MazecIms.getInstance();
		
		// 言語のインストール完了を待っている場合実行しない
		if (target.getLanguage() == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(target);
    	
    	// 記録されたバージョンが古い場合は前回の問い合わせ日時をリセットする
    	int lastVersionCode = prefs.getInt("last_update_query_version_code", 0);
    	// A stored version code below 18 deletes the old query timestamps, stores 18, and checks
    	// at once. Otherwise a timestamp under six hours (21,600,000 ms) old stops here: a query 5
    	// hours ago returns, one 7 hours ago continues. An unparsable timestamp is logged and the
    	// check goes on.
    	if (lastVersionCode < 18) {
    		SharedPreferences.Editor editor = prefs.edit();
    		// 古いデータは削除
    		editor.remove("last_update_query_date");
    		editor.remove("UpdateCheckedDate");
    		editor.putInt("last_update_query_version_code", 18);
    		editor.commit();
    	} else {
    		// 前回の問い合わせから6時間以内なら何もしない
	    	String lastQueryDateS = prefs.getString("last_update_query_date", null);
	    	if (lastQueryDateS != null) {
	    		try {
		    		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
		    		Date lastQueryDate = df.parse(lastQueryDateS);
		    		Date now = new Date();
		    		if (now.getTime() - lastQueryDate.getTime() < 6 *  60 * 60 * 1000) {
		    			return;
		    		}
	    		} catch (ParseException e) {
	    			// 下記処理を継続
	    			Log.e("Mazec", "invalid date format", e);
	    		}
	    	}
    	}
    	
    	// Any non-empty map from checkUpdateInfo launches the update activity; a null or empty map
    	// does nothing.
    	Map updateJsonMap = PurchaseManager.checkUpdateInfo(target);
    	if ((updateJsonMap != null) && (!updateJsonMap.isEmpty())) {
    		// 更新がある場合は更新確認画面を起動
    		CheckUpdateActivity.startActivityForStartUp(target);
    	}
	}
	
	public void showHideCnvResult(boolean bVisible) {
		// Acts only on the vendor build, where the candidates view is shown only if requested and
		// the input mode is text.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
	        // Samsung は手書き入力モードのときだけ候補ビューを表示
            bVisible = bVisible && (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_TEXT);
            MazecIms.getInstance().setCandidatesViewShown(bVisible); 
	    }
	}
	
	/**
	 * キーを押してキーリピートを開始する
	 * @param keyCode
	 */
	protected void  startRepeatKey(int keyCode, int initDelay, int delay) {
        // Sends the first press at once and stores the key for onRepeat with mRepeatString
        // cleared, then schedules the repeat after initDelay. Callers must stopRepeat on release
        // or the loop keeps running.
        playSoundEffect(SoundEffectConstants.CLICK);
        
	    MazecIms target = MazecIms.getInstance();
	    if (target.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
	    	mKeyboardManager.keyPress(keyCode);
	    } else {
	        target.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, keyCode, null);
	    }
	    
	    // ここでキーコードをセット
	    mRepeatKeyCode = keyCode;
	    mRepeatString = null;
	    mRepeatDelay  = delay;
	    
	    target.getHandler().postDelayed(mKeyRepeater, initDelay);
	}
	
	/**
	 * 文字を入力してキーリピートを開始する
	 * @param keyCode
	 * @param keyStr
	 * @param startRepeat
	 */
	protected void startRepeatKey(int keyCode, String keyStr, boolean startRepeat, int initDelay, int delay) {
        playSoundEffect(SoundEffectConstants.CLICK);
	    
        MazecIms target = MazecIms.getInstance();
	    // In keyboard mode the key code is pressed and the string ignored; otherwise the string is
	    // committed as text.
	    if (target.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
	    	mKeyboardManager.keyPress(keyCode);
	    } else {
	        target.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, keyStr, null);
	    }
	    
	    // With startRepeat false nothing is scheduled and the earlier repeat fields stay as they
	    // were.
	    if (startRepeat) {
		    // ここでキーコードをセット
		    mRepeatString = keyStr;
		    mRepeatKeyCode = keyCode;
		    mRepeatDelay = delay;
		    
		    target.getHandler().postDelayed(mKeyRepeater, initDelay);
	    }
	}
	
	protected void  stopRepeat() {
		final MazecIms target = MazecIms.getInstance();
        target.getHandler().removeCallbacks(mKeyRepeater);
	}
    
    /**
     * Re-reads the input mode on every tick, so a mode change during a hold switches between
     * keyboard presses and committed text or key events.
     */
    protected void onRepeat() {
    	final MazecIms target = MazecIms.getInstance();
	    if (target.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
	    	mKeyboardManager.keyPress(mRepeatKeyCode);
	    } else {
			if (mRepeatString != null) {
				target.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, mRepeatString, null);
			} else {
				target.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, mRepeatKeyCode, null);
			}
	    }
    }
	
    /* 
     * キーボード関連
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
    	if (!mEnable) return;
    	// Selection changes are passed on only in keyboard mode while the view is enabled.
    	if (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
    		mKeyboardManager.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
    	}
    }
    
	public boolean onKeyDown(KeyEvent event) {
    	// Returning false tells the caller the key was not handled here; the key goes to the
    	// keyboard manager only in keyboard mode while enabled.
    	if (!mEnable) return false;
    	if (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
    		return mKeyboardManager.onKeyDown(event);
    	}
    	return false;
    }
    
    /**
     * 認識候補（ポップアップ）を開く
     */
    protected boolean openCandidatesView(ConvertResult cnvResult) {
    	// Returns false, without reopening, if a popup already exists. The popup lists candidate
    	// types in the order from getCandidateTypes. Its dismiss listener removes the barrier,
    	// commits the selected word if the field was still set, then resets the current candidate
    	// and the buttons.
    	final MazecIms target = MazecIms.getInstance();
    	
		if (mPopupCnvCands == null) {
    		showBarrierView(true);
    		mPopupCnvCands = new CnvCandidatesPopupWindow(target);
			mPopupCnvCands.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
		        		MazecView.this.showBarrierView(false);
					if (mPopupCnvCands != null) {
						// 選択値をもとに候補を選択する
						MmjiWord selectCandidate = mPopupCnvCands.getSelectedWord();
						// The field is nulled before selectConvertCandidate so that its inner
						// closeCandidatesView finds nothing to dismiss a second time.
						mPopupCnvCands = null;
						selectConvertCandidate(selectCandidate);
					}
					mCnvCandidatesBar.resetCurrentCandidate();
					updateButtonStates();
				}
			});
			mPopupCnvCands.popup(MazecView.this, cnvResult, getCandidateTypes(MazecIms.getInstance().isInReedit()));
			return true;
		}
		return false;
    }
    
    /**
     * Returns a new array of type numbers: while re-editing 0, 3, 2, 1, 4, otherwise 0, 3, 1, 2,
     * 4, so only 1 and 2 trade places. The numbers are passed as they stand to
     * ConvertResult.getCandidates and to the popup.
     */
    static int[] getCandidateTypes(boolean hasReedit) {
    	int[] ret = null;
		if(hasReedit){
			int[] rets = {0, 3, 2, 1, 4};
			ret = rets;
		}
		else{
			int[] rets = {0, 3, 1, 2, 4};
			ret = rets;
		}
		return ret;
    }
    
    /**
     * 認識候補を閉じる
     */
    protected boolean closeCandidatesView() {
		// ポップアップを閉じる
		if (mPopupCnvCands != null) {
			// dismiss 時のリスナーで選択処理が走らないよう先に null にする
        	CnvCandidatesPopupWindow wnd = mPopupCnvCands;
			mPopupCnvCands = null;
			
    		// Dismissing after nulling the field means the listener only removes the barrier and
    		// resets buttons, without committing anything.
    		wnd.dismiss();
			return true;
		}
		return false;
    }
    
    /**
     * 変換候補を選択する
     */
    protected void selectConvertCandidate(MmjiWord word) {
		// Closes the popup first, without a commit from its listener, then commits the word; a
		// null word only closes the popup.
		closeCandidatesView();
		if (word != null) {
			final MazecIms target = MazecIms.getInstance();
			target.commitConvertCandidate(word);
		}
	}
    
    
    /**
     * 自動確定設定の変更
     */
	public void onUpdateAutoCommitSetting(boolean autoCommit, int milliSecond) {
		// Forwarded only once the handwriting view exists.
		if (mHwView != null) {
			mHwView.onUpdateAutoCommitSetting(autoCommit, milliSecond);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Back closes the menu window first, or else the candidates popup, and reports back as
		// consumed; otherwise it removes the barrier and returns false so the service handles
		// back.
		if ((mMenuPopupWnd != null) && (mMenuPopupWnd.isShowing())) {
			mMenuPopupWnd.dismiss();
			return true;
		}
		
		if ((mPopupCnvCands != null) && (mPopupCnvCands.isShowing())) {
			mPopupCnvCands.dismiss();
			return true;
		}
		
		// 防衛的対応
		showBarrierView(false);
		
		return false;
	}
	
	/**
	 * Receives the level chosen at release in setupPopupMenuButton.
	 */
	private interface PopupMenuExecutor {
		void onExec(int id);
	}
	
	/**
	 * Called on every press to build a new popup; the result must not be null.
	 */
	private interface PopupMenuCreator {
		PopupMenu create(MazecIms ims);
	}
    
}
