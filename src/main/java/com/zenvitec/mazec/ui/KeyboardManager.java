/*
 * Drives the input method's on-screen keyboard and routes both virtual and hardware keys. It picks
 * a Keyboard layout XML for the current keyboard type, installs it in the matching KeyboardView,
 * and receives that view's key callbacks. Keys are first matched against two keymaps loaded from
 * XML, with the composing map used only while composing text exists; each binding names an entry
 * in a fixed action table. Unmatched keys are committed as text or forwarded as key events through
 * MazecIms. In conversion mode, typed characters build a ComposingText that is run through a
 * letter converter, drawn with spans via the current InputConnection, and sent for conversion or
 * prediction, with candidates handled by CnvCandidatesBar.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.ComposingText;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.StrSegment;
import com.zenvitec.mazec.converter.JAJP.Roman2KanaConverter;
import com.zenvitec.mazec.converter.LetterConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeyboardManager implements KeyboardView.OnKeyboardActionListener {
	/**
	 * Immutable lookup key that pairs a key code with a masked meta state. Its equals and hashCode
	 * let a binding parsed from XML and a live key event with the same code and modifiers find the
	 * same keymap entry.
	 */
	private static final class KeyCombination {
		
		private final int mKeyCode;
		private final int mMetaState;
		
		protected KeyCombination(int keyCode, int metaState) {
			mKeyCode = keyCode;
			mMetaState = metaState;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if (o instanceof KeyCombination) {
				KeyCombination target = (KeyCombination)o;
				isEqual = (mKeyCode == target.mKeyCode) && (mMetaState == target.mMetaState);
			}
			
			return isEqual;
		}
		@Override
		public int hashCode() {
			// XOR gives equal combinations equal hashes; for example SPACE (62) with META_SHIFT_ON
			// (1) hashes to 63.
			return mKeyCode ^ mMetaState;
		}
		
	}
	
	/**
	 * The layout XML uses negative custom codes so that onKey can tell them apart from the
	 * non-negative codes it turns into characters.
	 */
	private static final int KEYCODE_NEXT = -110;
	private static final int KEYCODE_CONVERT_MODE = -109;
	private static final int KEYCODE_STROKE_MODE = -108;
	private static final int KEYCODE_HIDE = -107;
	private static final int KEYCODE_LEFT = -106;
	private static final int KEYCODE_RIGHT = -105;
	private static final int KEYCODE_SPACE = -104;
	private static final int KEYCODE_MENU = -103;
	private static final int KEYCODE_CONV = -102;
	private static final int KEYCODE_ENTER = -101;
	
	/**
	 * Month-keyboard codes. onKey maps each one to a string resource, which is then inserted or
	 * committed as text.
	 */
	private static final int KEYCODE_MONTH_JAN = -200;
	private static final int KEYCODE_MONTH_FEB = -201;
	private static final int KEYCODE_MONTH_MAR = -202;
	private static final int KEYCODE_MONTH_APR = -203;
	private static final int KEYCODE_MONTH_MAY = -204;
	private static final int KEYCODE_MONTH_JUN = -205;
	private static final int KEYCODE_MONTH_JUL = -206;
	private static final int KEYCODE_MONTH_AUG = -207;
	private static final int KEYCODE_MONTH_SEP = -208;
	private static final int KEYCODE_MONTH_OCT = -209;
	private static final int KEYCODE_MONTH_NOV = -210;
	private static final int KEYCODE_MONTH_DEC = -211;
	
	/**
	 * Names read from the key map XML: each key-map element has a state of neutral or composing,
	 * and each binding element has an action attribute and key text.
	 */
	private static final String ATTR_STATE = "state";
	private static final String ATTR_ACTION = "action";
	private static final String STATE_COMPOSING = "composing";
	private static final String STATE_NEUTRAL = "neutral";
	private static final String TAG_KEYMAP = "key-map";
	private static final String TAG_BINDING = "binding";

	/**
	 * Modifier tokens that may appear in a binding's key text, joined with '+'.
	 */
	private static final String MOD_SHIFT_STR = "SHIFT";
	private static final String MOD_CTRL_STR = "CTRL";
	private static final String MOD_ALT_STR = "ALT";
	
	/**
	 * Action names a binding may refer to. A binding whose action is not in the action table is
	 * skipped while parsing.
	 */
	private static final String ACTION_TOGGLE_CONVERSION = "toggle-conversion";
	private static final String ACTION_INSERT_FULLWIDTH_SPACE = "insert-fullwidth-space";
	private static final String ACTION_INSERT_SPACE = "insert-space";
	private static final String ACTION_NEXT_CANDIDATE = "next-candidate";
	private static final String ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT = "delete-prev-char-from-composing-text";
	private static final String ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT = "delete-next-char-from-composing-text";
	private static final String ACTION_SHRINK_CLAUSE = "shrink-clause";
	private static final String ACTION_EXPAND_CLAUSE = "expand-clause";
	private static final String ACTION_COMMIT_CLAUSE = "commit-clause";
	private static final String ACTION_COMMIT = "commit";
	private static final String ACTION_CANCEL = "cancel";
	
	/**
	 * Only the general shift, ctrl and alt bits take part in matching. onKeyDown ANDs the event's
	 * meta state with META_MASK, so side-specific or lock bits cannot stop a binding from
	 * matching.
	 */
	private static final int META_ALT_MASK = KeyEvent.META_ALT_ON;
	private static final int META_CTRL_MASK = KeyEvent.META_CTRL_ON;
	private static final int META_SHIFT_MASK = KeyEvent.META_SHIFT_ON;
	private static final int META_MASK = META_SHIFT_MASK | META_CTRL_MASK | META_ALT_MASK;
	
	/**
	 * Shared span objects for the composing display: background for the text before the cursor,
	 * background for the text after it, black text, and an underline over the whole composing
	 * text.
	 */
	private static final CharacterStyle SPAN_EXACT_BGCOLOR_HL = new BackgroundColorSpan(0xFF66CDAA);
	private static final CharacterStyle SPAN_REMAIN_BGCOLOR_HL = new BackgroundColorSpan(0xFFF0FFFF);
	private static final CharacterStyle SPAN_TEXTCOLOR = new ForegroundColorSpan(0xFF000000);
	private static final CharacterStyle SPAN_UNDERLINE = new UnderlineSpan();
	
	/**
	 * Key names that binding text may use instead of a numeric key code. Any other token is parsed
	 * with Integer.decode.
	 */
	private static final Map<String, Integer> KEY_NAME_CODE_MAP;
	static {
		// keycode from KeyEvent.KEYCODE_*
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("SPACE", KeyEvent.KEYCODE_SPACE); // 62
		map.put("DEL", KeyEvent.KEYCODE_DEL); // 67
		map.put("FORWARD_DEL", KeyEvent.KEYCODE_FORWARD_DEL); // 112
		map.put("DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT); // 21
		map.put("DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT); // 22
		map.put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN); // 20
		map.put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP); // 19
		map.put("ENTER", KeyEvent.KEYCODE_ENTER); // 66
		map.put("ESCAPE", KeyEvent.KEYCODE_ESCAPE); // 111
		KEY_NAME_CODE_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * The order matters here. The action table must exist before loadKeymaps, because parsing
	 * drops bindings whose action is not in mActionMap. Every type slot must be filled with the
	 * view before setKeyboardView, because setKeyboard reads the slot for the current type.
	 */
	public KeyboardManager(KeyboardView view, CnvCandidatesBar cnvCandidatesBar) {
		mCnvCandidatesBar = cnvCandidatesBar;
		mAudioManager = (AudioManager)MazecIms.getInstance().getSystemService(Context.AUDIO_SERVICE);
		
		mComposingText = new ComposingText();
		mPreConverter = new Roman2KanaConverter();
		mDisplayText = new SpannableStringBuilder();
		
		mActionMap = createActionMap();
		loadKeymaps();
		
		mKeyboardViews = new KeyboardView[KEYBOARD_COUNT];
		for (int i = 0; i < mKeyboardViews.length; ++i) {
			mKeyboardViews[i] = view;
		}
		
		setKeyboardView(view);
	}
	
	/**
	 * Builds the fixed table from action name to behaviour. An execute result of true means the
	 * key was consumed; false lets handleKeyEvent try the neutral map and then lets callers apply
	 * default handling.
	 */
	private Map<String, KeyAction> createActionMap() {
		Map<String, KeyAction> actionMap = new HashMap<String, KeyAction>();
		actionMap.put(ACTION_TOGGLE_CONVERSION, new KeyAction() {
				@Override
				public boolean execute() {
					toggleConversionMode();
					return true;
				}
			}
		);
		actionMap.put(ACTION_INSERT_FULLWIDTH_SPACE, new KeyAction() {
				@Override
				public boolean execute() {
					// Commits an ideographic space (U+3000) only when conversion mode is on and
					// nothing is being composed; otherwise the key is left unhandled.
					if (mConversionMode && mComposingText.size(1) == 0) {
						MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, "\u3000", null);
						return true;
					}
					return false;
				}
			}
		);
		actionMap.put(ACTION_INSERT_SPACE, new KeyAction() {
				@Override
				public boolean execute() {
					if (mConversionMode && mComposingText.size(1) == 0) {
						MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, "\u3000", null);
						return true;
					}
					return false;
				}
			}
		);
		actionMap.put(ACTION_NEXT_CANDIDATE, new KeyAction() {
				@Override
				public boolean execute() {
					return selectNextCandidate();
				}
			}
		);
		actionMap.put(ACTION_DELETE_PREV_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
				@Override
				public boolean execute() {
					return deleteCharacterFromComposingText(false);
				}
			}
		);
		actionMap.put(ACTION_DELETE_NEXT_CHAR_FROM_COMPOSING_TEXT, new KeyAction() {
				@Override
				public boolean execute() {
					return deleteCharacterFromComposingText(true);
				}
			}
		);
		actionMap.put(ACTION_SHRINK_CLAUSE, new KeyAction() {
				@Override
				public boolean execute() {
					return shrinkComposingClause();
				}
			}
		);
		actionMap.put(ACTION_EXPAND_CLAUSE, new KeyAction() {
				@Override
				public boolean execute() {
					return expandComposingClause();
				}
			}
		);
		actionMap.put(ACTION_COMMIT_CLAUSE, new KeyAction() {
				@Override
				public boolean execute() {
					return commitCurrentClause();
				}
			}
		);
		actionMap.put(ACTION_COMMIT, new KeyAction() {
				@Override
				public boolean execute() {
					return commitConversionText();
				}
			}
		);
		actionMap.put(ACTION_CANCEL, new KeyAction() {
				@Override
				public boolean execute() {
					return cancelConversion();
				}
			}
		);
		return Collections.unmodifiableMap(actionMap);
	}
	
	/**
	 * Fills the neutral and composing keymaps from the key map XML resource. A missing resource or
	 * a parse error is logged, and whatever was parsed before the error is still installed. A
	 * broken resource therefore leaves partial or empty keymaps rather than making construction
	 * fail.
	 */
	private void loadKeymaps() {
		Map<KeyCombination, String> neutralMap = new HashMap<KeyCombination, String>();
		Map<KeyCombination, String> composingMap = new HashMap<KeyCombination, String>();
		
		try {
			XmlResourceParser parser = MazecIms.getInstance().getResources().getXml(RHelper.getResource("xml.key_maps"));
			try {
				// Each key-map start tag goes to parseKeymap, which consumes events up to its end
				// tag, and this loop then resumes after it. A key-map whose state is neither
				// neutral nor composing is skipped, and its binding tags are ignored here.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals(TAG_KEYMAP)) {
						String state = parseAttribute(parser, ATTR_STATE);
						if (state.equals(STATE_NEUTRAL)) {
							parseKeymap(neutralMap, parser);
						}
						else if (state.equals(STATE_COMPOSING)) {
							parseKeymap(composingMap, parser);
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("Mazec", "key map parse failed", e);
			}
			finally {
				// Closes the parser whether parsing succeeded or threw.
				parser.close();
			}
		}
		catch (Resources.NotFoundException e) {
			Log.e("Mazec", "key map resource not found", e);
		}
		
		mKeymapNeutral = Collections.unmodifiableMap(neutralMap);
		mKeymapComposing = Collections.unmodifiableMap(composingMap);
	}
	
	/**
	 * Does nothing unless the parser is on a key-map start tag. It collects bindings until the
	 * matching key-map end tag or the end of the document. nextText reads the binding text and
	 * leaves the parser on the binding end tag. When two bindings use the same key combination,
	 * the later one replaces the earlier.
	 */
	private void parseKeymap(Map<KeyCombination, String> keymap, XmlResourceParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_KEYMAP)) {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(TAG_BINDING)) {
						String actionName = parseAttribute(parser, ATTR_ACTION);
						if (mActionMap.get(actionName) != null) {
							String keyStr = parser.nextText();
							KeyCombination comb = parseKey(keyStr);
							if (comb != null) {
								keymap.put(comb, actionName);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(TAG_KEYMAP)) {
						return;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Linear scan by attribute name; returns null when the attribute is absent.
	 */
	private String parseAttribute(XmlResourceParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if (parser.getAttributeName(i).equals(name)) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}
	
	/**
	 * Splits the text on '+', trims each token, ORs in modifiers and accepts at most one key
	 * token. "CTRL + SPACE" gives code 62 with META_CTRL_ON, and "SHIFT+0x3E" decodes to 62 with
	 * shift. An unparsable token, including an empty string, returns null and the binding is
	 * dropped. Text made only of modifiers yields key code 0.
	 */
	private KeyCombination parseKey(String keyStr) {
		int metaState = 0;
		int keyCode = 0;
		for (String key : keyStr.split("\\+")) {
			key = key.trim();
			if (key.equals(MOD_ALT_STR)) {
				metaState |= META_ALT_MASK;
			}
			else if (key.equals(MOD_CTRL_STR)) {
				metaState |= META_CTRL_MASK;
			}
			else if (key.equals(MOD_SHIFT_STR)) {
				metaState |= META_SHIFT_MASK;
			}
			else {
				// A non-zero code means a key token was already read, so a second key token makes
				// the binding invalid.
				if (keyCode != 0) {
					Log.w("Mazec", String.format("invalid key '%s'", key));
					return null;
				}
				if (KEY_NAME_CODE_MAP.containsKey(key)) {
					keyCode = KEY_NAME_CODE_MAP.get(key);
				}
				else {
					try {
						keyCode = Integer.decode(key);
					}
					catch (NumberFormatException e) {
						Log.w("Mazec", "invalid keycode", e);
						return null;
					}
				}
			}
		}

		return new KeyCombination(keyCode, metaState);
	}

	/**
	 * Registers this object as the view's listener and rebuilds the keyboard. setKeyboard then
	 * reassigns mKeyboardView from mKeyboardViews for the current type, so the passed view stays
	 * current only if it is also stored there, as the constructor arranges.
	 */
	public void setKeyboardView(KeyboardView keyboardView) {
		mKeyboardView = keyboardView;
		mKeyboardView.setOnKeyboardActionListener(this);
		setKeyboard();
	}

	/**
	 * Stores a view for one keyboard type, which must be 0 to KEYBOARD_COUNT-1, and listens to it.
	 * The view is used at the next setKeyboard while that type is current.
	 */
	public void setKeyboardView(KeyboardView keyboardView, int keyboardType) {
		mKeyboardViews[keyboardType] = keyboardView;
		keyboardView.setOnKeyboardActionListener(this);
	}

	/**
	 * Shift is cleared on the current view before rebuilding, so a layout reached this way starts
	 * unshifted when views are shared.
	 */
	public void setKeyboardType(int keyboardType) {
		mKeyboardType = keyboardType;
		mKeyboardView.setShifted(false);
		setKeyboard();
	}

	public void updateKeyboard() {
		setKeyboard();
	}

	public void showKeyboard() {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.invalidateAllKeys();
		setConversionMode(mConversionMode);
	}

	/**
	 * Commits any pending composed text before hiding so it is not lost with the keyboard.
	 */
	public void hideKeyboard() {
		commitConversionText();
		mKeyboardView.setVisibility(View.GONE);
	}

	/** 仮想キーを押した時の動作 */
	public void keyPress(int keyCode) {
		// A binding with no modifiers takes priority, and only keys no action handled reach the
		// defaults. Code 62 is committed as the text " "; any other code, such as 67 for delete,
		// is forwarded as a key event.
		if (!handleKeyEvent(keyCode, 0)) {
			switch (keyCode) {
			case 62: // Space
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, " ", null);
				break;
			default:
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, keyCode, null);
				break;
			}
		}
	}

	/**
	 * Flips shift and rebuilds the keyboard, which moves QWERTY between its shifted and unshifted
	 * layout XML.
	 */
	private void toggleShift() {
		mKeyboardView.setShifted(!mKeyboardView.isShifted());
		setKeyboard();
	}

	public boolean getConversionMode() {
		return mConversionMode;
	}

	/** 変換モードは常に無効にする */
	public void setConversionMode(boolean mode) {
		mConversionMode = false;
	}

	public void toggleConversionMode() {
		setConversionMode(!mConversionMode);
	}

	/** KeyboardViewにKeyboardを設定。
	 * Amazon端末でキーボードの幅が指定されていれば、幅指定のコンストラクタで生成する。
	 * それ以外はデフォルトのKeyboardコンストラクタで生成する。 */
	private void setKeyboard() {
		// The current view always comes from mKeyboardViews for mKeyboardType, so callers only
		// need to change the type.
		mKeyboardView = mKeyboardViews[mKeyboardType];

		boolean isShifted = mKeyboardView.isShifted();
		int xmlId = -1;
		boolean previewEnabled = true;
		// Only QWERTY has a shifted layout. The date/time and month layouts turn key preview off.
		// An unknown type leaves xmlId at -1.
		switch (mKeyboardType) {
		case KEYBOARD_QWERTY:
			xmlId = isShifted ? RHelper.getResource("xml.keyboard_qwerty_shift") : RHelper.getResource("xml.keyboard_qwerty");
			previewEnabled = true;
			break;
		case KEYBOARD_SYMBOLS:
			xmlId = RHelper.getResource("xml.keyboard_symbols");
			previewEnabled = true;
			break;
		case KEYBOARD_NUMBERS_AND_SYMBOLS_1:
			xmlId = RHelper.getResource("xml.keyboard_numbers_and_symbols_1");
			previewEnabled = true;
			break;
		case KEYBOARD_NUMBERS_AND_SYMBOLS_2:
			xmlId = RHelper.getResource("xml.keyboard_numbers_and_symbols_2");
			previewEnabled = true;
			break;
		case KEYBOARD_DATETIME_NEXT:
			xmlId = RHelper.getResource("xml.keyboard_datetime_1");
			previewEnabled = false;
			break;
		case KEYBOARD_DATETIME_DONE:
			xmlId = RHelper.getResource("xml.keyboard_datetime_2");
			previewEnabled = false;
			break;

		case KEYBOARD_MONTH:
			xmlId = RHelper.getResource("xml.keyboard_month");
			previewEnabled = false;
			break;
		}

		Keyboard keyboard = null;
		boolean isGenericXml = true;
		// When the DEVICE_VENDOR matches and a positive width was set, the five-argument Keyboard
		// constructor is found by reflection and given that width and the screen height. Any
		// failure leaves keyboard null, so the default constructor below is used instead.
		if (BuildConfig.DEVICE_VENDOR ==BuildOption.DeviceVendor.AMAZON && 0<mKeyboardWidth) {
			DisplayMetrics displayMetrics = MazecIms.getInstance().getResources().getDisplayMetrics();
			try {
				keyboard = Keyboard.class
								.getConstructor(
										new Class[]{Context.class, int.class, int.class, int.class, int.class}
								)
								.newInstance(MazecIms.getInstance() ,xmlId, 0, mKeyboardWidth, displayMetrics.heightPixels);
				isGenericXml = false;
			} catch (Exception e) {
				keyboard = null;
			}
		}
		if (true == isGenericXml || null==keyboard) {
			keyboard = new Keyboard(MazecIms.getInstance(), xmlId);
		}
		List<Keyboard.Key> keys = keyboard.getKeys();
		mConvKey = null;
		int idx = 0;
		// Remembers the first key whose primary code is KEYCODE_CONV. mConvKey is reset on every
		// rebuild, but mConvKeyIndex keeps its old value when the layout has no such key.
		for(Keyboard.Key key : keys){
			if(key.codes[0] == KEYCODE_CONV){
				mConvKey = key;
				mConvKeyIndex = idx;
				break;
			}
			++idx;
		}

		// 設定
		mKeyboardView.setKeyboard(keyboard);
		mKeyboardView.setShifted(isShifted);
		mKeyboardView.setPreviewEnabled(previewEnabled);
		setConversionMode(mConversionMode);

		// Hides every view and then shows the current one. Because slots may share one view,
		// hiding first keeps that shared view visible.
		for (int i = 0; i < mKeyboardViews.length; ++i) {
			mKeyboardViews[i].setVisibility(View.GONE);
		}

		mKeyboardViews[mKeyboardType].setVisibility(View.VISIBLE);
	}

	/** KeyboardViewからのインターフェース */
	public void onKey(int primaryCode, int[] keyCodes) {
		// notify decides whether registered OnKeyboardListeners hear the key. Shift, layout
		// cycling, mode and menu keys, hide, month keys and unknown negative codes are not passed
		// on.
		boolean notify = true;

		switch (primaryCode) {
		// Delete and the custom space and enter codes go through keyPress with hardware codes 67,
		// 62 and 66, so keymap bindings apply to virtual keys too.
		case Keyboard.KEYCODE_DELETE:
			keyPress(67); // KeyEvent.KEYCODE_DEL
			break;

		case Keyboard.KEYCODE_SHIFT:
			toggleShift();
			notify = false;
			break;

		// -2 equals Keyboard.KEYCODE_MODE_CHANGE. The cycle goes QWERTY to symbols,
		// numbers-and-symbols 1 and 2 swap with each other, and any other type (symbols,
		// date/time, month) returns to QWERTY.
		case -2: // カスタムキーボード切り替え
			if (mKeyboardType == KEYBOARD_QWERTY) {
				mKeyboardType = KEYBOARD_SYMBOLS;
			} else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_1) {
				mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_2;
			}else if (mKeyboardType == KEYBOARD_NUMBERS_AND_SYMBOLS_2) {
				mKeyboardType = KEYBOARD_NUMBERS_AND_SYMBOLS_1;
			} else {
				mKeyboardType = KEYBOARD_QWERTY;
			}
			setKeyboard();
			notify = false;
			break;

		case KEYCODE_SPACE:
			keyPress(62);
			break;

		case KEYCODE_ENTER:
			keyPress(66);
			break;

		case KEYCODE_STROKE_MODE:
			// only an editor that takes strokes has stroke mode, as in the grid menu
			if (MazecIms.getInstance().canInputStroke()) {
				MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_STROKE);
			}
			notify = false;
			break;

		case KEYCODE_CONVERT_MODE:
			MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_TEXT);
			notify = false;
			break;

		case KEYCODE_MENU:
			MazecIms.getInstance().showSettings();
			notify = false;
			break;

		case KEYCODE_CONV:
			toggleConversionMode();
			notify = false;
			break;

		case KEYCODE_NEXT:
			// The next key is forwarded as a Tab key event, which lets bindings or the editor
			// handle it.
			keyPress(KeyEvent.KEYCODE_TAB);
			break;
		case KEYCODE_HIDE:
			MazecIms.getInstance().requestHideSelf(0);
			notify = false;
			break;
		case KEYCODE_MONTH_JAN:
			// commitResString always returns false, so month keys never reach listeners.
			notify = commitResString("key_str_january");
			break;
		case KEYCODE_MONTH_FEB:
			notify = commitResString("key_str_februrary");
			break;
		case KEYCODE_MONTH_MAR:
			notify = commitResString("key_str_march");
			break;
		case KEYCODE_MONTH_APR:
			notify = commitResString("key_str_april");
			break;
		case KEYCODE_MONTH_MAY:
			notify = commitResString("key_str_may");
			break;
		case KEYCODE_MONTH_JUN:
			notify = commitResString("key_str_june");
			break;
		case KEYCODE_MONTH_JUL:
			notify = commitResString("key_str_july");
			break;
		case KEYCODE_MONTH_AUG:
			notify = commitResString("key_str_august");
			break;
		case KEYCODE_MONTH_SEP:
			notify = commitResString("key_str_september");
			break;
		case KEYCODE_MONTH_OCT:
			notify = commitResString("key_str_october");
			break;
		case KEYCODE_MONTH_NOV:
			notify = commitResString("key_str_november");
			break;
		case KEYCODE_MONTH_DEC:
			notify = commitResString("key_str_december");
			break;
		default:
			// A non-negative code is a Unicode code point; Character.toChars also produces
			// surrogate pairs for supplementary characters. In conversion mode the character joins
			// the composing text; otherwise it is committed directly.
			if (0 <= primaryCode) {
				String ch = new String(Character.toChars(primaryCode));
				if (mConversionMode) {
					insertStringToComposingText(ch);
				}
				else {
					MazecIms.getInstance().commitText(ch);
				}
			}
			else {
				notify = false;
			}
		}
		if (notify) {
			for (OnKeyboardListener listener : mOnKeyboardListeners) {
				listener.onKey(primaryCode, keyCodes);
			}
		}
	}
	/**
	 * Looks up "string." plus resKey through RHelper and inserts or commits the result like a
	 * typed character. It returns false so that onKey suppresses listener notification.
	 */
	protected boolean commitResString( String resKey ) {
		String ch = MazecIms.getInstance().getString( RHelper.getResource("string." + resKey ));
		if (mConversionMode) {
			insertStringToComposingText(ch);
		}
		else {
			MazecIms.getInstance().commitText(ch);
		}
		return false;
	}

	public void onPress(int primaryCode) {
		// Plays the click sound on every key press.
		mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public void onRelease(int primaryCode) {
	}

	public void onText(CharSequence text) {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}

	public void swipeRight() {
	}

	public void swipeLeft() {
	}

	/**
	 * mKeyboardView is the view currently shown and is reassigned by setKeyboard. mKeyboardViews
	 * is indexed by the KEYBOARD_* constants and has KEYBOARD_COUNT entries.
	 */
	private KeyboardView mKeyboardView;
	private KeyboardView[] mKeyboardViews;
	/**
	 * Starts at 0, which is KEYBOARD_QWERTY.
	 */
	private int mKeyboardType;
	/**
	 * The conversion key of the current layout, null when the layout has none; its index stays -1
	 * until such a key is found.
	 */
	private Keyboard.Key mConvKey = null;
	private int mConvKeyIndex = -1;

	private ArrayList<OnKeyboardListener> mOnKeyboardListeners = new ArrayList<OnKeyboardListener>();
	private AudioManager mAudioManager;

	// 変換対象のテキストを保持するオブジェクト
	private ComposingText mComposingText;
	// ローマ字をかなに変換するオブジェクト
	protected LetterConverter mPreConverter;
	// 変換中の文字列を保持するオブジェクト
	protected SpannableStringBuilder mDisplayText;
	// 変換候補バー
	private CnvCandidatesBar mCnvCandidatesBar;
	// キーボードの幅
	private int mKeyboardWidth = 0; // pixel 指定

	/**
	 * Decides whether typed characters go into composing text or are committed directly, and
	 * whether the composing actions do anything.
	 */
	private boolean mConversionMode = false;

	/**
	 * The composing map is consulted only while composing text exists; the neutral map is always
	 * the fallback.
	 */
	private Map<KeyCombination, String> mKeymapNeutral;
	private Map<KeyCombination, String> mKeymapComposing;
	private Map<String, KeyAction> mActionMap;
	
	/**
	 * Indexes into mKeyboardViews that also select the layout XML. KEYBOARD_COUNT must stay one
	 * more than the largest index.
	 */
	public static final int KEYBOARD_QWERTY = 0;
	public static final int KEYBOARD_SYMBOLS = 1;
	public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_1 = 2;
	public static final int KEYBOARD_NUMBERS_AND_SYMBOLS_2 = 3;
	public static final int KEYBOARD_DATETIME_NEXT = 4;
	public static final int KEYBOARD_DATETIME_DONE = 5;
	public static final int KEYBOARD_MONTH = 6;

	public static final int KEYBOARD_COUNT = 7;

	/**
	 * Receives the keys onKey chooses to pass on, after this class has already acted on them.
	 */
	public interface OnKeyboardListener {
		public abstract void onKey(int primaryCode, int[] keyCodes);
	}

	/**
	 * Returns true when the key was consumed.
	 */
	private interface KeyAction {
		public abstract boolean execute();
	}

	/** 一定以上の桁数にならないように制限 */
	private static final int LIMIT_INPUT_NUMBER = 30;
	private static final int DELAY_MENUBTNS_POPUP = 150;

	/**
	 * Chooses a layout from the editor's input type. Alphanumeric fields get QWERTY. Date/time
	 * fields get the done layout when the action bits equal 6 (EditorInfo.IME_ACTION_DONE) and the
	 * next layout otherwise. Month fields get the month layout. For any other field only the
	 * matching DEVICE_VENDOR build switches to numbers-and-symbols 1; other builds keep the
	 * current type.
	 */
	void onStarting() {
		EditorInfo editorInfo = MazecIms.getInstance().getEditorInfo();
		if (MazecIms.isInputAlphaNum(editorInfo)) {
			setKeyboardType(KEYBOARD_QWERTY);
			setConversionMode(false);
		}
		else if(MazecIms.isInputDateTime(editorInfo)){
			setKeyboardType(6 == (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) ? KEYBOARD_DATETIME_DONE : KEYBOARD_DATETIME_NEXT);
			setConversionMode(false);
		}
		else if(MazecIms.isInputMonth(editorInfo)){
			setKeyboardType(KEYBOARD_MONTH);
			setConversionMode(false);
		}
		else {
			if( BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
				setKeyboardType(KEYBOARD_NUMBERS_AND_SYMBOLS_1);
			}
			setConversionMode(false);
		}
	}
	/**
	 * Value 3 shows the keyboard and empties the composing text without redrawing it; any other
	 * value hides the keyboard, which first commits composed text. Except in the matching vendor
	 * build, the keyboard is rebuilt again 500 ms later through the IMS handler.
	 */
	void onUIModeChanged( int uiShown ) {
		if (uiShown == 3) {
			showKeyboard();
			clear(false);
			if (BuildConfig.DEVICE_VENDOR !=BuildOption.DeviceVendor.AMAZON) {
				MazecIms.getInstance().getHandler().postDelayed(
						new Runnable() {
							public void run() {
								KeyboardManager.this.setKeyboard();
							}
						}
					, 500L
				);
			}

		}
		else {
			hideKeyboard();
		}
	}

	/** キーボードの幅を指定
	 * @param width 1未満は代入しない	 */
	public void setKeyboardWidth( int width ) {
		// Zero, negative and unchanged widths are ignored, so the keyboard is rebuilt only on a
		// real change; a width of 0 keeps the previous one.
		if( mKeyboardWidth != width && 0<width ) {
			mKeyboardWidth = width;
			updateKeyboard();
		}
	}

	/**
	 * Subscribes the contents-cleared listener; pair this with unregisterFromLister.
	 */
	public void registerAsLister( MazecIms ims ) {
		ims.addMazecEventListener(mMazecEventListener);
	}

	public void unregisterFromLister( MazecIms ims ) {
		ims.removeMazecEventListener(mMazecEventListener);
	}

	public void addOnKeyboardListener(OnKeyboardListener listener) {
		mOnKeyboardListeners.add(listener);
	}

	public void removeOnKeyboardListener(OnKeyboardListener listener) {
		mOnKeyboardListeners.remove(listener);
	}

	public void clearOnKeyboardListeners() {
		mOnKeyboardListeners.clear();
	}

	/** 変換中のテキストに対して入力された文字を追加 */
	protected void insertStringToComposingText(String inputtedString) {
		// A pending candidate is committed first, so new input starts after it.
		if (mCnvCandidatesBar.hasCurrentCandidate()) {
			mCnvCandidatesBar.commitCurrentCandidate();
		}

		int sizeInClause = mComposingText.size(1);
		// Once layer 1 holds 30 units, further input is silently dropped.
		if (LIMIT_INPUT_NUMBER <= sizeInClause) return;// これ以上は入力させない

		StrSegment strSeg = new StrSegment(inputtedString);
		// strSeg を追加
		mComposingText.insertStrSegment(0, 1, strSeg);
		// The converter runs over the whole composing text before redrawing, so the display and
		// the conversion request both see converted text.
		mPreConverter.convert(mComposingText);
		updateComposingText();
		convertComposingText();
	}

	/**
	 * 変換中のテキストから1文字削除する。
	 * @param forward trueならカーソルの次の文字、falseならカーソルの前の文字を削除する。
	 */
	protected boolean deleteCharacterFromComposingText(boolean forward) {

		// Returning false when conversion is off or nothing is composed lets keyPress forward the
		// key, for example delete, to the editor.
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}

		// 1文字削除
		if( mComposingText.delete(1, forward)){
			// テキストが何か残っていれば
			if (mComposingText.size(1) > 0) {
				updateComposingText();
				convertComposingText();
			}
			else {
				// Removing the last character clears the buffer, sends the clear-result event and
				// redraws an empty composing text.
				this.clear(true);
			}
		}
		
		// Returns true even when delete removed nothing, so the key stays consumed while text
		// exists.
		return true;
	}

	/** 次の候補を選択する */
	protected boolean selectNextCandidate() {
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		// The candidate bar owns the selection, so no redraw is needed here.
		mCnvCandidatesBar.setCurrentCandidateToNext();
		return true;
	}
	
	/** カーソル位置の文節の範囲を縮める */
	protected boolean shrinkComposingClause() {
		
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		
		// カーソル位置の文節の範囲を狭める
		if (mComposingText.moveCursor(1, -1)) {
			updateComposingText();
			convertComposingText();
		}
		// Returns true even when the cursor could not move, so the key is consumed either way; the
		// same holds in expandComposingClause.
		return true;
	}
	
	/** カーソル位置の文節の範囲を拡大する */
	protected boolean expandComposingClause() {
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		
		// カーソル位置の文節の範囲を広げる
		if (mComposingText.moveCursor(1, 1)) {
			updateComposingText();
			convertComposingText();
		}
		return true;
	}

	/**
	 * Rebuilds the display from layer-1 text. With size 5 and cursor 2, span 0-2 gets the exact
	 * colour, 2-5 the remaining colour, and 0-5 black text and an underline. With the cursor at 0
	 * or at the end, only the underline is applied.
	 */
	private void updateComposingText() {
		mDisplayText.clear();
		int highlightStart = 0;
		int sizeInClause = mComposingText.size(1);
		if (sizeInClause > 0) {
			mDisplayText.insert(0, mComposingText.toString(1));

			// カーソル位置までの文字を強調表示
			int highlightEnd = mComposingText.getCursor(1);
			highlightStart = highlightEnd;
			if (highlightEnd > 0 && highlightEnd < sizeInClause) {
				mDisplayText.setSpan(SPAN_EXACT_BGCOLOR_HL, 0, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mDisplayText.setSpan(SPAN_REMAIN_BGCOLOR_HL, highlightEnd, sizeInClause, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mDisplayText.setSpan(SPAN_TEXTCOLOR, 0, sizeInClause, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// 変換中であることを示すアンダーラインを設定
			mDisplayText.setSpan(SPAN_UNDERLINE, 0, sizeInClause, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		InputConnection ic = MazecIms.getInstance().getCurrentInputConnection();
		// newCursorPosition 1 puts the editor cursor after the composing text and 0 puts it
		// before. 0 is also used when nothing is composed or the cursor is at 0.
		ic.setComposingText(mDisplayText, highlightStart == 0 ? 0 : 1);
	}

	/** かな漢字変換を実行 */
	protected void convertComposingText() {
		// Converts the text left of the cursor. With size 4 and cursor 2, two characters are sent
		// as CONVERT; with the cursor at 4, all of them are sent as PREDICT.
		String kanaString = getCurretnClauseString();
		int sizeInClause = mComposingText.size(1);
		if (kanaString != null && kanaString.length() > 0) {
			if (kanaString.length() < sizeInClause) {
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_CONVERT, kanaString, null);
			}
			else {
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_PREDICT, kanaString, null);
			}
		}
		else {
			// カーソルより前の文字が無い場合
			MazecIms ims = MazecIms.getInstance();
			// With nothing left of the cursor, any conversion is cancelled and shown results are
			// cleared.
			ims.cancelConversion();
			ims.onEvent(MazecIms.MAZEC_CMD_CLEAR_CNV_RESULT, null, null);
		}
	}

	/** 変換した文字列を確定してバッファをクリアする */
	protected boolean commitConversionText() {
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		
		// When the candidate bar commits a selected candidate nothing more is done; otherwise the
		// raw layer-1 text is committed.
		if (mCnvCandidatesBar.commitCurrentCandidate() == false) {
			// 候補が選択されていない場合
			String kanaKanjiStr = mComposingText.toString(1);
			if (kanaKanjiStr != null && kanaKanjiStr.length() > 0) {
				// Clearing first empties the composing text before the commit event delivers the
				// string.
				clear(true);
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, kanaKanjiStr, null);
			}
		}
		return true;
	}

	/** カーソルから左にある、文字列の変換を確定してバッファを解除 */
	protected boolean commitCurrentClause() {
		// After committing the text left of the cursor, clearCurrentClause drops it from the
		// buffer and reconverts the rest.
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		
		// 候補が選択されていない場合
		if (mCnvCandidatesBar.commitCurrentCandidate() == false) {
			// カレント文節を確定してバッファから落とす。
			String kanaKanjiStr = getCurretnClauseString();

			if (kanaKanjiStr != null && kanaKanjiStr.length() > 0) {
				MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, kanaKanjiStr, null);

				// カレント文節を落とす
				clearCurrentClause();
			}
		}
		
		return true;
	}

	/** 変換の取り消し、または変換を中止 */
	protected boolean cancelConversion() {
		
		if(!mConversionMode || !(mComposingText.size(1) > 0)){
			return false;
		}
		
		// The first cancel only closes an open candidate view and keeps the text; a later cancel
		// clears everything.
		if (mCnvCandidatesBar.closeCandidatesView()) {
			return true;
		}
		this.clear(true);
		
		return true;
	}

	/** 変換バッファをクリアする */
	public void clear(boolean updateDisplay) {
		// The clear-result event is always sent. updateDisplay false skips the InputConnection
		// update, as when the keyboard is being shown or the selection became invalid.
		mComposingText.clear();
		MazecIms.getInstance().onEvent(MazecIms.MAZEC_CMD_CLEAR_CNV_RESULT, null, null);

		if (updateDisplay) {
			updateComposingText();
		}
	}

	/** カーソル位置より前のテキストを変換対象の文字列として取得
	 * 文節単位か、文全体かは ComposingText 側が持っている。
	 */
	protected String getCurretnClauseString() {
		// The range passed ends at cursor-1; at cursor 0 it ends at -1, and convertComposingText
		// treats a null or empty result as nothing before the cursor.
		int cursorPosition = mComposingText.getCursor(1);
		return mComposingText.toString(1, 0, cursorPosition - 1);
	}

	/** カーソルより左の文字列を削除 */
	public void clearCurrentClause() {
		// With the cursor at or past the end, everything is cleared. With size 5 and cursor 2,
		// segments 0-1 are deleted and the cursor moves to the new end, 3. With the cursor at 0,
		// nothing changes.
		int sizeInClause = mComposingText.size(1);
		int cursroPoisition = mComposingText.getCursor(1);
		if (sizeInClause <= cursroPoisition) {
			// カーソル位置から末尾まで変換対象のテキストをクリア
			clear(true);
		}
		else if (cursroPoisition > 0) {
			// カーソルより左にある文字だけを削除
			mComposingText.deleteStrSegment(1, 0, cursroPoisition - 1);
			mComposingText.setCursor(1, mComposingText.size(1));
			updateComposingText();
			convertComposingText();
		}
	}

	/** カーソルの移動などでカーソルの前にある文字が動いた時に呼ばれる
	 *
	 * oldSelStart	カーソルが変更される前の選択位置の先頭
	 * oldSelEnd	カーソルが変更される前の選択位置の末尾
	 * newSelStart	変更されたカーソルの選択位置の先頭
	 * newSelEnd	変更されたカーソルの選択位置の末尾
	 */
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {

		// Ignored outside conversion mode. Otherwise it maps the editor's selection change onto
		// the composing cursor and reconverts.
		if (!mConversionMode) {
			return;
		}
		// 選択位置が無効な場合はクリア
		if (newSelStart < 0 && newSelEnd < 0) {
			this.clear(false);
			return;
		}

		// カーソル位置のズレを検知
		if (oldSelStart == newSelEnd) {
			return;
		}

		// Traces with an old start of 10: a new selection of 12..12 gives offset 12; 8..8 gives
		// offset 8; 8..12 keeps offset 10.
		int offset = 0;
		if (oldSelStart < newSelStart) {
			offset = newSelStart;
		}
		else if (newSelEnd < oldSelStart) {
			offset = newSelEnd;
		}
		else {
			offset = oldSelStart;
		}

		// offset minus newSelStart is 0 in the first two cases above and 2 in the third.
		mComposingText.setCursor(1, offset - newSelStart);
		updateComposingText();
		convertComposingText();
	}

	public boolean onKeyDown(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// System keys are always left to the system, before any binding can claim them.
		case KeyEvent.KEYCODE_BACK:	// アンドロイド戻るボタン
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_MENU:
			return false;
		}

		// Bindings are tried next, including outside conversion mode.
		if (handleKeyEvent(keyCode, event.getMetaState() & META_MASK)) {
			return true;
		}

		if (!mConversionMode) {
			return false; // 変換モードでない時
		}

		// In conversion mode a printing key with a non-zero character goes into the composing
		// text. Any other key is swallowed while text is being composed.
		if (event.isPrintingKey()) {
			int unicodeChar = event.getUnicodeChar();
			if (unicodeChar != 0) {
				insertStringToComposingText(new String(Character.toChars(unicodeChar)));
				return true;
			}
		}

		if (mComposingText.size(1) > 0) {
			// 上記にあるキーのどれとも合致しない場合は、変換が文字バッファにある状態では無視する
			return true;
		}

		return false;
	}

	protected boolean handleKeyEvent(int keyCode, int metaState) {
		// The composing map is tried only while text is being composed. If it has no binding or
		// its action returns false, the neutral map gets the same combination.
		KeyCombination comb = new KeyCombination(keyCode, metaState);
		if (mComposingText.size(1) > 0) {
			if (excecAction(mKeymapComposing, comb)) {
				return true;
			}
		}
		return excecAction(mKeymapNeutral, comb);
	}
	
	private boolean excecAction(Map<KeyCombination, String> keymap, KeyCombination comb) {
		// Returns the action's result, or false when no binding or action exists.
		if (keymap != null && mActionMap != null) {
			String action = keymap.get(comb);
			if (action != null) {
				KeyAction act = mActionMap.get(action);
				if (act != null) {
					return act.execute();
				}
			}
		}
		return false;
	}

	/**
	 * When the IMS reports cleared contents while in keyboard input mode, the text left of the
	 * cursor is dropped.
	 */
	private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
		@Override
		public void onContentsCleared(MazecIms ims) {
			if (ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
				clearCurrentClause();
			}
		}
	};
}
