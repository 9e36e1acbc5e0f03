/*
 * Reads the user words once, on creation, from a ConvertEngine for the saved input language, or
 * for the default language when user words are not available for that one, and shows them in a
 * ListView. The engine is destroyed right after reading, so the list is not read again while it is
 * shown.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.ui.UserDictionaryWordListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 登録単語リスト: lists the user words of the input language's converter, the language that
 * UserDictionaryAddWordDialogPreference adds them to.
 */
public class UserDictionaryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(RHelper.getResource("layout.user_dictionary"));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = pref.getString("input_language", MazecConfig.DEFAULT_LANG);
		if (!MazecConfig.isUserWordAvailable(lang)) {
			lang = MazecConfig.DEFAULT_LANG;
		}

		List<MmjiWord> words = new ArrayList<MmjiWord>();
		ConvertEngine converter = ConvertEngine.createConverter(this, lang);
		// A null converter, returned when the dictionary file cannot be opened, leaves the list
		// empty instead of ending the activity.
		if (converter != null) {
			words.addAll(Arrays.asList(converter.userWords()));
			converter.destroy();
		}

		ListView list = (ListView)findViewById(RHelper.getResource("id.user_dictionary_list"));
		list.setAdapter(new UserDictionaryWordListAdapter(this, words));
	}
}
