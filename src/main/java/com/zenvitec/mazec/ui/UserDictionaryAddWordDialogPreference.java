/*
 * Shows a dialog that adds one word and its reading to the user dictionary of the current input
 * language. onBindDialogView picks the language, labels the dialog and caps both fields at 50
 * characters. showDialog then replaces the positive button's handler so the dialog closes only
 * when addWord succeeds. addWord checks for empty fields and for the 2000-word limit, stores the
 * word through a ConvertEngine, and notifies the listeners registered on
 * UpdateLangDialogPreference.
 */
package com.zenvitec.mazec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

/**
 * Dialog preference for adding user word.
 */
public class UserDictionaryAddWordDialogPreference extends UpdateLangDialogPreference {

	//
	// Ctors

	public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDialog();
	}

	public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDialog();
	}

	//
	// Overriding DialogPreference methods

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// If the stored language has no user dictionary, the default language is used instead. The
		// label uses the Japanese string only for ja_JP and the English one for any other
		// language.
		mLang = pref.getString("input_language", MazecConfig.DEFAULT_LANG);
		if (!MazecConfig.isUserWordAvailable(mLang)) {
			mLang = MazecConfig.DEFAULT_LANG;
		}
		int resid;
		TextView col = (TextView)view.findViewById(RHelper.getResource("id.im_user_dict_label"));
		col.setVisibility(View.VISIBLE);
		resid = mLang.equals("ja_JP") ? RHelper.getResource("string.im_user_dict_ja") : RHelper.getResource("string.im_user_dict_en");
		col.setText(getContext().getResources().getString(resid));
		mEditTextWord = (EditText)view.findViewById(RHelper.getResource("id.edit_text_user_word"));
		mEditTextWord.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		mEditTextReading = (EditText)view.findViewById(RHelper.getResource("id.edit_text_user_reading"));
		mEditTextReading.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
	}

	@Override
	protected void showDialog(Bundle state) {
		// The handler is replaced after super.showDialog because the button exists only once the
		// dialog is shown. Without this the default handler would close the dialog even when
		// validation fails.
		super.showDialog(state);
		AlertDialog dialog = (AlertDialog)getDialog();
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addWord()) {
					getDialog().dismiss();
				}
			}
		});
	}

	//
	// Private

	/** input language */
	private String mLang;

	/** edit text of user dictionary candidate name */
	private EditText mEditTextWord;

	/** edit text of user dictionary reading */
	private EditText mEditTextReading;

	/***
	 * Initialization dialog.
	 */
	private void initDialog() {
		setDialogLayoutResource(RHelper.getResource("layout.user_dictionary_add_word_dialog"));
		setPositiveButtonText(RHelper.getResource("string.dialog_button_add"));
		setNegativeButtonText(RHelper.getResource("string.dialog_button_cancel"));
	}

	/***
	 * Register word
	 * @return true if word is registered normally. otherwise false.
	 */
	private boolean addWord() {
		// Checks inputs
		String word = mEditTextWord.getText().toString();
		String reading = mEditTextReading.getText().toString();
		// -1 means no error. The word is checked before the reading, so only the first missing
		// field is reported.
		int resid = -1;
		if (word.length() == 0)
			resid = RHelper.getResource("string.msg_word_not_input");
		else if (reading.length() == 0)
			resid = RHelper.getResource("string.msg_reading_not_input");
		if (resid != -1) {
			// The message dialog uses the open dialog's context, so it appears above it while the
			// add dialog stays open.
			new AlertDialog.Builder(((AlertDialog)getDialog()).getContext())
				.setMessage(resid)
				.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
				.create().show();
			return false;
		}

		// Can add word
		ConvertEngine converter = ConvertEngine.createConverter(getContext(), mLang);
		// The engine is created only after the fields pass validation, and it is destroyed on both
		// the over-limit path and the success path. The limit counts the words already stored, so
		// at 2000 nothing more can be added.
		if (converter.userWords().length >= 2000) {
			Context context = ((AlertDialog)getDialog()).getContext();
			String err = context.getResources().getString(RHelper.getResource("string.msg_too_many_user_words"));
			new AlertDialog.Builder(context)
				.setMessage(String.format(err, 2000))
				.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
				.create().show();
			converter.destroy();
			return false;
		}
		converter.addUserWord(new MmjiWord(word, reading));
		converter.destroy();
		// Listeners are notified only after the word has been stored, so they can reload the
		// updated dictionary.
		fireUpdateEvent();
		return true;
	}

}
