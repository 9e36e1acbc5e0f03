/*
 * Lists the character forms in the explicit learning pool of the recognition user dictionary for
 * the saved input language, one RecognizeUserCharView each in a FlowLayout, and draws the picked
 * one's strokes in a read-only StrokeView. Requests and answers form a loop: onCreate asks for the
 * entries, getLearnedEntriesResult rebuilds the list, and the delete button deletes the selection
 * and asks for the entries again once the deletion is reported. Each rebuild clears the selection,
 * so the delete button is enabled only while an entry is picked.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.ui.FlowLayout;
import com.zenvitec.mazec.ui.RecognizeUserCharView;
import com.zenvitec.mazec.ui.StrokeView;

import java.util.List;

/**
 * 属性文字リスト: shows the registered character forms; the picked one is drawn below the list and
 * can be deleted.
 */
public class RecognizeUserDictionaryListActivity extends Activity {

	private FlowLayout mList;
	private StrokeView mStrokeView;
	private View mDeleteButton;
	private RecognitionUserDictionary mRecogUserDict;
	private HwRecognitionLearningInfo mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(RHelper.getResource("layout.recognize_user_dictionary_list"));

		mList = (FlowLayout)findViewById(RHelper.getResource("id.char_form_list"));
		mStrokeView = (StrokeView)findViewById(RHelper.getResource("id.char_form_stroke_view"));
		mStrokeView.setEditable(false);
		mStrokeView.setHorizentalCenterring(true);
		mDeleteButton = findViewById(RHelper.getResource("id.char_form_delete"));
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSelected is null while nothing is picked, and then a click does nothing.
				if (mSelected != null) {
					mRecogUserDict.deleteLearnedEntry(mSelected);
				}
			}
		});

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		mRecogUserDict = RecognitionUserDictionary.create(pref.getString("input_language", MazecConfig.DEFAULT_LANG), this);
		if (mRecogUserDict == null) {
			finish();
			return;
		}
		mRecogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
			@Override
			public void getLearnedEntriesResult(RecognitionUserDictionary dict, List<HwRecognitionLearningInfo> entries) {
				showEntries(entries);
			}

			@Override
			public void deleteLearnedEntryResult(RecognitionUserDictionary dict, HwRecognitionLearningInfo info) {
				// Indexes of the remaining entries change, so the list is read again.
				mRecogUserDict.getLearnedEntries(RecognizeUserDictionaryAddCharFormActivity.LEARNING_POOL_EXPLICIT);
			}
		});
		// The list stays empty until getLearnedEntriesResult answers this first request.
		mRecogUserDict.getLearnedEntries(RecognizeUserDictionaryAddCharFormActivity.LEARNING_POOL_EXPLICIT);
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

	private void showEntries(List<HwRecognitionLearningInfo> entries) {
		mList.removeAllViews();
		// Clearing the selection here drops the entry whose view was just removed and disables
		// delete, and a null entry list leaves the list empty.
		select(null, null);
		if (entries == null) {
			return;
		}
		for (final HwRecognitionLearningInfo entry : entries) {
			final RecognizeUserCharView view = new RecognizeUserCharView(this);
			view.setText(entry.getCharacter());
			view.setCategoryColor(Color.LTGRAY);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(view, entry);
				}
			});
			mList.addView(view);
		}
	}

	private void select(View view, HwRecognitionLearningInfo entry) {
		for (int i = 0; i < mList.getChildCount(); i++) {
			// With a null view, every child is unselected.
			mList.getChildAt(i).setSelected(mList.getChildAt(i) == view);
		}
		mSelected = entry;
		mStrokeView.clearStrokes();
		// An entry without strokes leaves the stroke view blank.
		if (entry != null && entry.getStrokes() != null) {
			mStrokeView.setStrokes(entry.getStrokes());
		}
		mDeleteButton.setEnabled(entry != null);
	}
}
