package com.zenvitec.mazec.converter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.recognizer.HwCandidate;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prediction, conversion and learning for one language, on the language's user dictionary: the
 * SQLite file MazecConfig.getConvertUserDictionary names, with the table dic. Its rows of type 0
 * are user words and those of type 1 learned words, one row per commit, with the word committed
 * before it in the prev* columns (null at the start of a sequence). A language without one
 * predicts and converts from the recognition result alone, and its dictionary methods do nothing.
 * <p>
 * It honours the RACConfig it is handed, whose settings it reads from the native side: with
 * conversion off no user or learned words are proposed, with conversion learning off nothing is
 * learned.
 * </p>
 * <p>
 * Engines of one file share one connection, so the UI thread and the background thread may have
 * it open at once.
 * </p>
 */
public class ConvertEngine {

	static {
		// the natives that read RACConfig's settings come with the recognizer's library
		System.loadLibrary("mazecRACLib");
	}

	/** dic.type: ユーザー登録単語 */
	private static final int TYPE_USER_WORD = 0;
	/** dic.type: 学習単語 */
	private static final int TYPE_LEARNED_WORD = 1;

	/** 開いている辞書ファイル(パス→接続と参照数) */
	private static final Map<String, SQLiteDatabase> sDatabases = new HashMap<String, SQLiteDatabase>();
	private static final Map<String, Integer> sReferences = new HashMap<String, Integer>();

	private final String mPath;
	private SQLiteDatabase mDb;

	/** 直前に確定した単語(学習の連続の先頭ではnull) */
	private MmjiWord mPrevWord = null;

	private ConvertEngine(String path, SQLiteDatabase db) {
		mPath = path;
		mDb = db;
	}

	/**
	 * Opens the user dictionary of the language, creating it if needed; a language without one
	 * gets an engine without a dictionary. Returns null when the file cannot be opened.
	 */
	public static ConvertEngine createConverter(Context context, String lang) {
		File file = MazecConfig.getConvertUserDictionary(context, lang);
		if (file == null) {
			return new ConvertEngine(null, null);
		}
		String path = file.getAbsolutePath();
		synchronized (sDatabases) {
			SQLiteDatabase db = sDatabases.get(path);
			if (db == null) {
				try {
					file.getParentFile().mkdirs();
					db = SQLiteDatabase.openOrCreateDatabase(file, null);
					db.execSQL("create table if not exists dic (candidate text, stroke text, type integer,"
							+ " posLeft integer, posRight integer, prevCandidate text, prevStroke text,"
							+ " prevPosLeft integer, prevPosRight integer)");
				} catch (SQLiteException e) {
					Log.w("Mazec", "cannot open the user dictionary " + path, e);
					if (db != null) {
						db.close();
					}
					return null;
				}
				sDatabases.put(path, db);
				sReferences.put(path, 0);
			}
			sReferences.put(path, sReferences.get(path) + 1);
			return new ConvertEngine(path, db);
		}
	}

	/**
	 * Releases this engine's hold on the file; the last engine of the file closes it.
	 */
	public void destroy() {
		synchronized (sDatabases) {
			if (mDb == null) {
				return;
			}
			int references = sReferences.get(mPath) - 1;
			if (references == 0) {
				sReferences.remove(mPath);
				sDatabases.remove(mPath);
				mDb.close();
			} else {
				sReferences.put(mPath, references);
			}
			mDb = null;
		}
	}

	/**
	 * Candidates for a reading: the reading itself (group 0), the user and learned words whose
	 * reading starts with it, most used first (1), the recognizer's other candidates for the whole
	 * string (2) and, for an empty reading, the words learned after the word committed last (3).
	 * A candidate shown in an earlier group is left out of the later ones. With conversion off in
	 * config, only the reading.
	 * @return null once exec has been cancelled
	 */
	public ConvertResult predict(RACConfig config, String reading, HwRecognitionResult hwrResult, RACExecContext exec) {
		ConvertResult result = new ConvertResult(reading);
		Set<String> shown = new HashSet<String>();

		if (reading.length() > 0) {
			add(result, ConvertResult.GROUP_INPUT, new MmjiWord(reading, reading, 0, 0, MmjiWord.TYPE_INPUT), shown);
			if (exec.isCanceled()) {
				return null;
			}
			// 前方一致する登録単語・学習単語
			query(config, result, ConvertResult.GROUP_PREDICTION, shown, "substr(stroke, 1, ?) = ?",
					String.valueOf(reading.codePointCount(0, reading.length())), reading);
		} else if (mPrevWord != null) {
			// 直前の確定単語に続いて学習された単語
			query(config, result, ConvertResult.GROUP_NEXT_WORD, shown,
					"type = ? and prevCandidate = ? and prevStroke = ?",
					String.valueOf(TYPE_LEARNED_WORD), mPrevWord.getCandidate(), mPrevWord.getReading());
		}
		if (exec.isCanceled()) {
			return null;
		}

		if (hwrResult != null && isConversionEnabledJNI(config.getHandle())) {
			addRecognitionCandidates(result, reading, hwrResult, shown);
			if (exec.isCanceled()) {
				return null;
			}
		}
		return result;
	}

	/**
	 * The words read as the reading, most used first, then the reading itself.
	 * @return null once exec has been cancelled
	 */
	public ConvertResult convert(RACConfig config, String reading, RACExecContext exec) {
		ConvertResult result = new ConvertResult(reading);
		Set<String> shown = new HashSet<String>();

		query(config, result, ConvertResult.GROUP_INPUT, shown, "stroke = ?", reading);
		if (exec.isCanceled()) {
			return null;
		}
		add(result, ConvertResult.GROUP_ADDITIONAL, new MmjiWord(reading, reading, 0, 0, MmjiWord.TYPE_INPUT), shown);
		return result;
	}

	/**
	 * The word follows the word committed before it; with learn, and conversion learning on in
	 * config, it is learned together with that word.
	 */
	public void commit(RACConfig config, MmjiWord word, boolean learn) {
		if (learn && mDb != null && isConversionLearningEnabledJNI(config.getHandle())) {
			ContentValues values = new ContentValues();
			values.put("candidate", word.getCandidate());
			values.put("stroke", word.getReading());
			values.put("type", TYPE_LEARNED_WORD);
			values.put("posLeft", word.getPOSLeft());
			values.put("posRight", word.getPOSRight());
			if (mPrevWord != null) {
				values.put("prevCandidate", mPrevWord.getCandidate());
				values.put("prevStroke", mPrevWord.getReading());
				values.put("prevPosLeft", mPrevWord.getPOSLeft());
				values.put("prevPosRight", mPrevWord.getPOSRight());
			}
			mDb.insert("dic", null, values);
		}
		mPrevWord = word;
	}

	/**
	 * The next word committed starts a new sequence.
	 */
	public void breakSequence() {
		mPrevWord = null;
	}

	public void reset() {
		breakSequence();
	}

	public void clearLearnWords() {
		if (mDb == null) {
			return;
		}
		mDb.delete("dic", "type = ?", new String[] { String.valueOf(TYPE_LEARNED_WORD) });
	}

	/**
	 * The user words, newest first.
	 */
	public MmjiWord[] userWords() {
		if (mDb == null) {
			return new MmjiWord[0];
		}
		Cursor cursor = mDb.rawQuery("select candidate, stroke, posLeft, posRight from dic where type = ? order by rowid desc",
				new String[] { String.valueOf(TYPE_USER_WORD) });
		try {
			MmjiWord[] words = new MmjiWord[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				words[i] = new MmjiWord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
			}
			return words;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds the word as a user word unless it is one already.
	 * @return false if it could not be written
	 */
	public boolean addUserWord(MmjiWord word) {
		if (mDb == null) {
			return false;
		}
		Cursor cursor = mDb.rawQuery("select 1 from dic where type = ? and candidate = ? and stroke = ?",
				new String[] { String.valueOf(TYPE_USER_WORD), word.getCandidate(), word.getReading() });
		try {
			if (cursor.getCount() > 0) {
				return true;
			}
		} finally {
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("candidate", word.getCandidate());
		values.put("stroke", word.getReading());
		values.put("type", TYPE_USER_WORD);
		values.put("posLeft", word.getPOSLeft());
		values.put("posRight", word.getPOSRight());
		return mDb.insert("dic", null, values) != -1;
	}

	/**
	 * Adds the words in one transaction: all of them or, on a failure, none.
	 */
	public boolean addUserWords(List<MmjiWord> words) {
		if (mDb == null) {
			return false;
		}
		mDb.beginTransaction();
		try {
			for (MmjiWord word : words) {
				if (!addUserWord(word)) {
					return false;
				}
			}
			mDb.setTransactionSuccessful();
			return true;
		} finally {
			mDb.endTransaction();
		}
	}

	//-------------------------------------------------------------------------------------------//

	private static void add(ConvertResult result, int group, MmjiWord word, Set<String> shown) {
		if (shown.add(word.getCandidate())) {
			result.add(group, word);
		}
	}

	/**
	 * Adds the words of the rows that match, one per candidate and reading, the most committed
	 * first and, among equals, the latest; none without a dictionary or with conversion off.
	 */
	private void query(RACConfig config, ConvertResult result, int group, Set<String> shown, String where, String... args) {
		if (mDb == null || !isConversionEnabledJNI(config.getHandle())) {
			return;
		}
		Cursor cursor = mDb.rawQuery("select candidate, stroke, posLeft, posRight from dic where " + where
				+ " group by candidate, stroke order by count(*) desc, max(rowid) desc", args);
		try {
			while (cursor.moveToNext()) {
				add(result, group, new MmjiWord(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)), shown);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The whole string with one block's selected text replaced by another candidate of that
	 * block, for each block and candidate in turn. The blocks are found in the reading in order.
	 */
	private static void addRecognitionCandidates(ConvertResult result, String reading, HwRecognitionResult hwrResult, Set<String> shown) {
		List<HwCandidates> blocks = hwrResult.getCandidatesList();
		int[] starts = new int[blocks.size()];
		int pos = 0;
		for (int i = 0; i < starts.length; i++) {
			starts[i] = reading.indexOf(blocks.get(i).getSelectedString(), pos);
			if (starts[i] < 0) {
				return;
			}
			pos = starts[i] + blocks.get(i).getSelectedString().length();
		}
		for (int i = 0; i < starts.length; i++) {
			HwCandidates block = blocks.get(i);
			int end = starts[i] + block.getSelectedString().length();
			for (int j = 0; j < block.getCount(); j++) {
				HwCandidate candidate = block.getCandidateAt(j);
				String text = reading.substring(0, starts[i]) + candidate.text + reading.substring(end);
				add(result, ConvertResult.GROUP_RECOGNITION, new MmjiWord(text, text), shown);
			}
		}
	}

	/** RACConfig's settings, as its setters left them on the native side */
	private static native boolean isConversionEnabledJNI(long configHandle);
	private static native boolean isConversionLearningEnabledJNI(long configHandle);
}
