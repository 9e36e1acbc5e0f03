/*
 * Shows user-dictionary words in a list, one row per MmjiWord, with its candidate and reading in
 * two text views. Rows are inflated from a layout resource or reused from recycled views.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.List;

/**
 * Adapter class for list of user words.
 */
public class UserDictionaryWordListAdapter extends ArrayAdapter<MmjiWord> {

	//
	// Ctor

	/**
	 * Ctor
	 * @param context
	 * @param words user words
	 */
	public UserDictionaryWordListAdapter(Context context, List<MmjiWord> words) {
		// Resource id 0 is passed because getView inflates its own row layout and never uses the
		// base adapter's.
		super(context, 0, words);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//
	// Overriding ArrayAdapter methods

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled row is reused as is, and only its two texts are replaced. A new row is
		// inflated with no parent.
		if (convertView == null) {
			view = mInflater.inflate(RHelper.getResource("layout.user_dictionary_word_list_item"), null);
		} else {
			view = convertView;
		}
		MmjiWord word = getItem(position);
		// For a null item the row's texts are left unchanged.
		if (word != null) {
			TextView wordView = (TextView)view.findViewById(RHelper.getResource("id.user_dictionary_word"));
			TextView readView = (TextView)view.findViewById(RHelper.getResource("id.user_dictionary_reading"));
			wordView.setText(word.getCandidate());
			readView.setText(word.getReading());
		}
		return view;
	}

	//
	// Private

	/** layout inflater service */
	private LayoutInflater mInflater;

}
