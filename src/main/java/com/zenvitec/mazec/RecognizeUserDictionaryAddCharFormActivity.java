/*
 * Lets the user write a character form on a StrokeView, type the character it stands for, and send
 * both to the explicit learning pool of the recognition user dictionary. When the input method
 * passes strokes in the "strokes" extra, the form starts with the first of their stroke sets. The
 * dictionary is opened for the saved input language, answers through a result receiver and is
 * disposed when the activity is destroyed. A failed registration shows a toast and keeps the form
 * open, and a successful one shows a toast and closes the activity.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.StrokeView;
import com.zenvitec.mazecapi.StrokesAndStyles;

import java.util.List;

/**
 * 属性文字登録: registers a character form in the recognition user dictionary (explicit learning).
 * The form is written on the StrokeView, or comes as the "strokes" extra when the input method
 * registers a recognition candidate (command 23).
 */
public class RecognizeUserDictionaryAddCharFormActivity extends Activity {

	/** 明示学習リスト */
	static final int LEARNING_POOL_EXPLICIT = 2;

	private StrokeView mStrokeView;
	private EditText mCharacter;
	private RecognitionUserDictionary mRecogUserDict;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(RHelper.getResource("layout.recognize_user_dictionary_add_char_form"));

		mStrokeView = (StrokeView)findViewById(RHelper.getResource("id.char_form_stroke_view"));
		mStrokeView.setHorizentalCenterring(true);
		mCharacter = (EditText)findViewById(RHelper.getResource("id.char_form_character"));

		// 入力メソッドから渡された文字形
		StrokesAndStyles strokesAndStyles = getIntent().getParcelableExtra("strokes");
		if (strokesAndStyles != null) {
			// Only the first stroke set of the extra is shown, and a null or empty conversion
			// leaves the view blank for the user to write on.
			List<HwStrokes> strokesList = StrokeUtil.convertStrokesListFromNA(strokesAndStyles.getStrokesList());
			if (strokesList != null && strokesList.size() > 0) {
				mStrokeView.setStrokes(strokesList.get(0));
			}
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		mRecogUserDict = RecognitionUserDictionary.create(pref.getString("input_language", MazecConfig.DEFAULT_LANG), this);
		// With no dictionary there is nothing to register to, so the activity closes, and the
		// return keeps the receiver and button listeners below from being set up.
		if (mRecogUserDict == null) {
			finish();
			return;
		}
		mRecogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
			@Override
			public void learnCharResult(RecognitionUserDictionary dict, HwRecognitionLearningInfo info) {
				// A null info or a nonzero error keeps the activity open with the form intact, so
				// the user can correct it and register again.
				if (info == null || info.getError() != 0) {
					Toast.makeText(RecognizeUserDictionaryAddCharFormActivity.this,
							RHelper.getResource("string.msg_char_form_failed"), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(RecognizeUserDictionaryAddCharFormActivity.this,
						RHelper.getResource("string.msg_char_form_registered"), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		findViewById(RHelper.getResource("id.char_form_clear")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStrokeView.clearStrokes();
			}
		});
		findViewById(RHelper.getResource("id.char_form_register")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Null when create failed and onCreate finished early.
		if (mRecogUserDict != null) {
			mRecogUserDict.dispose();
			mRecogUserDict = null;
		}
		super.onDestroy();
	}

	private void register() {
		HwStrokes strokes = mStrokeView.getStrokes();
		String character = mCharacter.getText().toString();
		int resid = -1;
		// A missing form is reported before a missing character, so only one message shows at a
		// time.
		if (strokes.strokeCount() == 0)
			resid = RHelper.getResource("string.msg_char_form_not_written");
		else if (character.length() == 0)
			resid = RHelper.getResource("string.msg_char_not_input");
		if (resid != -1) {
			Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
			return;
		}
		// The answer arrives later in learnCharResult, which closes the activity on success.
		mRecogUserDict.learnChar(LEARNING_POOL_EXPLICIT, character, strokes.clone(),
				MazecConfig.getRecogLearningDeviceTag(this));
	}
}
