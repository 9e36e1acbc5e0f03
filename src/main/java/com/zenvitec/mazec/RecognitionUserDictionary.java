/*
 * Wraps the per-language handwriting learning store behind callback-style calls. Each public
 * operation either sends a request id (65 to 69) to the running MazecIms with this object as
 * handler, or, when no MazecIms instance exists, runs directly on a lazily created recognizer.
 * Answers from MazecIms arrive in handleMessage under the request id plus 200, so 67 returns as
 * 267. Either way results reach the registered receivers through a notify method that posts to
 * mHandler, so receivers are called on the thread that constructed this object.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Handler;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecognitionUserDictionary implements MessageHandler {
	private String					mLang;
	private Context					mCtx;
	private List<RecognizerUserDictionaryResultReceiver> mResultReceivers;
	private Handler					mHandler;
	private HwRecognizer			mRecognizer;

	private RecognitionUserDictionary(String language, Context ctx)
	{
		mResultReceivers = new ArrayList<RecognizerUserDictionaryResultReceiver>();
		// new Handler() binds to the constructing thread's Looper, so construction needs a thread
		// that has one; every notify posts there.
		mHandler = new Handler();
		mRecognizer = null;

		// Throws IllegalStateException for an unsupported language; create checks the same
		// condition first and returns null instead.
		if (RecognitionUserDictionary.isAvailable(language, ctx) == false) {
			throw new IllegalStateException(String.format(
					"Recognition user dictionary is not available for language %s.", language));
		}

		mLang = language;
		mCtx = ctx;
	}

	public static RecognitionUserDictionary create(String language, Context ctx)
	{
		if (RecognitionUserDictionary.isAvailable(language, ctx) == false) {
			return null;
		}
		return new RecognitionUserDictionary(language, ctx);
	}

	// このオブジェクトは不要になる時に必ず呼び出して下さい。
	public void dispose()
	{
		// Only the lazily created recognizer needs releasing; a later direct-path call would
		// create a new one.
		if (mRecognizer != null) {
			mRecognizer.destroy();
			mRecognizer = null;
		}
	}

	/**
	 * このユーザ辞書の言語コードを返す。
	 * 
	 * @return 言語コード
	 */
	public String getLanguage() { return mLang; }

	public void addResultReceiver(RecognizerUserDictionaryResultReceiver receiver)
	{
		mResultReceivers.add(receiver);
	}

	/**
	 * クライアント毎のユーザ辞書が有効な言語コードかを返す。
	 * 
	 * @param lang 言語コード
	 * @return 有効な言語コードはtrue、しない場合はfalse。
	 */
	public static boolean isAvailable(String lang, Context ctx) {
		// Only "ja_JP" can be available, and only if LangResouceManager reports it with both flags
		// true; null and every other code give false.
		if (lang == null) {
			return false;
		}

		boolean ret = false;
		if (lang.equals("ja_JP")) {
			ret = LangResouceManager.getInstance(ctx).
					isAvailable(lang, true, true);
		}
		return ret;
	}

	public static boolean isAvailable(List<String> langs, Context ctx) {
		// True if any listed language is available; an empty list gives false.
		for (String l : langs) {
			if (isAvailable(l, ctx)) return true;
		}
		return false;
	}

	public void clearImplicitLearnChars()
	{
		MazecIms ims = MazecIms.getInstance();

		if (ims != null) {
			// 65: 暗黙学習のクリア要求
			ims.sendMessage(65, 1, this);

		} else {
			// -1 is reported when no recognizer could be created.
			int result = -1;

			HwRecognizer recognizer = getRecognizer(mLang);
			if (recognizer != null) {
				// 1: 暗黙学習リスト
				result = recognizer.resetLearning(1);
			}

			notifyClearImplicitLearnCharsResult(result);
		}
	}

	private void notifyClearImplicitLearnCharsResult(final int result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on mHandler's thread and calls receivers in the order they were added.
				Iterator<RecognizerUserDictionaryResultReceiver> it = mResultReceivers.iterator();
				while (it.hasNext()) {
					final RecognizerUserDictionaryResultReceiver rcv = it.next();
					rcv.clearImplicitLearnCharsResult(RecognitionUserDictionary.this, result);
				}
			}
		});
	}

	public void getLearnCharNumber()
	{
		MazecIms ims = MazecIms.getInstance();

		if (ims != null) {
			// 66: 学習文字数の取得要求
			ims.sendMessage(66, null, this);

		} else {
			// Both counts stay 0 when no recognizer is available.
			int implicitLearningCount = 0;
			int explicitLearningCount = 0;

			HwRecognizer recognizer = getRecognizer(mLang);
			if (recognizer != null) {
				// 1: 暗黙学習リスト, 2: 明示学習リスト
				implicitLearningCount = recognizer.getLearingCount(1);
				explicitLearningCount = recognizer.getLearingCount(2);
			}

			notifyGetLearnCharNumberResult(implicitLearningCount, explicitLearningCount);
		}
	}

	private void notifyGetLearnCharNumberResult(final int implicitLearningCount,
			final int explicitLearningCount) {

		// Limits are read here on the calling thread, when notify is called, not later when the
		// posted Runnable runs.
		final int implicitLearningLimit = MazecConfig.getRecognitionImplicitLearningLimit(mLang);
		final int explicitLearningLimit = MazecConfig.getRecognitionExplicitLearningLimit(mLang);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<RecognizerUserDictionaryResultReceiver> it = mResultReceivers.iterator();
				while (it.hasNext()) {
					final RecognizerUserDictionaryResultReceiver rcv = it.next();
					rcv.getLearnCharNumberResult(RecognitionUserDictionary.this, implicitLearningCount, implicitLearningLimit, explicitLearningCount, explicitLearningLimit);
				}
			}
		});
	}

	public void learnChar(int learningPool, String learningWord, HwStrokes strokePoints, String readingStr)
	{
		MazecIms ims = MazecIms.getInstance();
		// Built before choosing a path so both paths learn from the same data.
		HwRecognizer.LearnCharacterParam param = new HwRecognizer.LearnCharacterParam(learningWord, strokePoints, learningPool, readingStr);

		if (ims != null) {
			// 67: 文字学習要求
			ims.sendMessage(67, param, this);

		} else {
			HwRecognitionLearningInfo result = null;

			HwRecognizer recognizer = getRecognizer(mLang);
			if (recognizer != null) {
				result = recognizer.learnCharacter(param);
			}

			notifyLearnCharResult(result);
		}
	}

	private void notifyLearnCharResult(final HwRecognitionLearningInfo learningResult) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<RecognizerUserDictionaryResultReceiver> it = mResultReceivers.iterator();
				while (it.hasNext()) {
					final RecognizerUserDictionaryResultReceiver rcv = it.next();
					rcv.learnCharResult(RecognitionUserDictionary.this, learningResult);
				}
			}
		});
	}

	public void deleteLearnedEntry(HwRecognitionLearningInfo learningInfo)
	{
		MazecIms ims = MazecIms.getInstance();

		if (ims != null) {
			// 68: 学習エントリ削除要求
			ims.sendMessage(68, learningInfo, this);

		} else {
			int errorId = 0;
			HwRecognizer recognizer = getRecognizer(mLang);
			if (recognizer != null) {
				errorId = recognizer.deleteLearnedEntry(learningInfo);
				// A non-zero error marks the entry with -1 and still delivers it; a missing
				// recognizer delivers null instead, so receivers see the two failures differently.
				if (errorId != 0) {
					learningInfo.setError(-1);
				}
			} else {
				learningInfo = null;
			}

			notifyDeleteLearnedEntryResult(learningInfo);
		}
	}

	private void notifyDeleteLearnedEntryResult(final HwRecognitionLearningInfo learningResult) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<RecognizerUserDictionaryResultReceiver> it = mResultReceivers.iterator();
				while (it.hasNext()) {
					final RecognizerUserDictionaryResultReceiver rcv = it.next();
					rcv.deleteLearnedEntryResult(RecognitionUserDictionary.this, learningResult);
				}
			}
		});
	}

	public void getLearnedEntries(int learningPool)
	{
		MazecIms ims = MazecIms.getInstance();

		if (ims != null) {
			// 69: 学習エントリ一覧の取得要求
			ims.sendMessage(69, learningPool, this);

		} else {
			List<HwRecognitionLearningInfo> learningResultList = null;
			HwRecognizer recognizer = getRecognizer(mLang);
			if (recognizer != null) {
				// Entries are fetched by index 0 to count-1 and kept in that order; the list is
				// null, not empty, when no recognizer exists.
				int entryCount = recognizer.getLearingCount(learningPool);

				learningResultList = new ArrayList<HwRecognitionLearningInfo>(entryCount);
				for (int i=0; i<entryCount; ++i) {
					HwRecognitionLearningInfo learningInfo;
					learningInfo = recognizer.getLearnedEntry(learningPool, i);
					learningResultList.add(learningInfo);
				}
			}
			notifyGetLearnedEntriesResult(learningResultList);
		}
	}

	private void notifyGetLearnedEntriesResult(final List<HwRecognitionLearningInfo> result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<RecognizerUserDictionaryResultReceiver> it = mResultReceivers.iterator();
				while (it.hasNext()) {
					final RecognizerUserDictionaryResultReceiver rcv = it.next();
					rcv.getLearnedEntriesResult(RecognitionUserDictionary.this, result);
				}
			}
		});
	}

	private HwRecognizer getRecognizer(String lang)
	{
		if (mRecognizer == null) {
			// Created once with type 1 and reused; lang matters only on the first successful
			// creation, and a null result is retried on the next call.
			mRecognizer = HwRecognizer.createRecognizer(mCtx, 1, lang);
		}
		return mRecognizer;
	}

	/**
	 * @param msgId 非同期実行の結果を示す識別子が設定されます。
	 * @param arg1 付加情報
	 * @param arg2 非同期実行の結果。結果がない場合はnull。
	 */
	@Override
	public void handleMessage(int msgId, long arg1, Object arg2) {
		// arg1 is not used; each case maps a null arg2 to the same default the direct path
		// reports: -1, zero counts or null.
		switch (msgId) {
		case 265: // 暗黙学習クリアの結果
			{
				notifyClearImplicitLearnCharsResult((arg2 != null) ? (Integer)arg2 : -1);
			}
			break;

		case 266: // 学習文字数取得の結果
			{
				int implicitLearningCount = 0;
				int explicitLearningCount = 0;

				if (arg2 != null) {
					// Expects the implicit count at index 0 and the explicit count at index 1.
					@SuppressWarnings("unchecked") final List<Integer> ret = (List<Integer>)arg2;
					implicitLearningCount = ret.get(0);
					explicitLearningCount = ret.get(1);
				}

				notifyGetLearnCharNumberResult(implicitLearningCount, explicitLearningCount);
			}
			break;

		case 267: // 文字学習の結果
			notifyLearnCharResult((arg2 != null) ? (HwRecognitionLearningInfo)arg2 : null);
			break;

		case 268: // 学習エントリ削除の結果
			notifyDeleteLearnedEntryResult((arg2 != null) ? (HwRecognitionLearningInfo)arg2 : null);
			break;

		case 269: // 学習エントリ一覧取得の結果
			{
				@SuppressWarnings("unchecked")
				final List<HwRecognitionLearningInfo> learningResultList = (arg2 != null) ? (List<HwRecognitionLearningInfo>)arg2 : null;
				notifyGetLearnedEntriesResult(learningResultList);
			}
			break;

		// Unknown ids are ignored.
		default:
			break;
		}
	}
}
