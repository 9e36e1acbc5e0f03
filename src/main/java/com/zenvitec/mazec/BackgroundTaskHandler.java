/*
 * Runs handwriting recognition and conversion requests serially on one background thread, as a
 * single shared Handler. startHandler creates the thread and the instance, and callers then post
 * messages whose obj is a MessageParam; handleMessage sends each to a per-operation method chosen
 * by its what-code. Each operation works on the RACContext held in the MessageParam. Where the
 * main thread needs an answer, the result replaces the MessageParam's obj and that same object is
 * posted to the main-thread Handler under a reply code. A context must be activated by message 21
 * before its operation codes are dispatched at all.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// バックグランドタスク実行ハンドラ
public class BackgroundTaskHandler extends Handler {
	/**
	 * Passed to every RACContext this handler creates, and used to look up language resources when
	 * a prediction input asks for the version.
	 */
	private Context				mCtx;

	//-------------------------------------------------------------------------------------------//
	// 有効化されたRACContextのリスト
	private ArrayList<RACContext> mRACContexts = new ArrayList<>();
	
	// ★★★ HandlerThreadインスタンス(スレッド + MessageQueue) ★★★
	private HandlerThread mThread = null;
	
	// メインスレッド側のハンドラ
	private Handler	mMainHandler	= null;

	/**
	 * Set by startHandler and cleared by quitHandler, both synchronized on the class; getHandler
	 * reads it without the lock and returns null before start and after destroy.
	 */
	private static BackgroundTaskHandler				mInstance = null;

	//-------------------------------------------------------------------------------------------//

	private volatile boolean				mHandlingRecognizeString = false;

	/**
	 * Can be polled from any thread, since the flag is volatile; it is true only while
	 * handleMessageHwRecognizeString runs, and the finally there clears it even when recognition
	 * throws.
	 */
	public boolean isHandlingRecognizeString() {
		return mHandlingRecognizeString;
	}

	/**
	 * A call made while an instance already exists does nothing, so the first call's context,
	 * thread name and main handler stay in use until destroy clears the instance.
	 */
	public static synchronized void startHandler(Context ctx, String name, Handler mainHandler) {
		if (mInstance == null) {
			// スレッドを動かす
			HandlerThread thread = new HandlerThread(name);

			// The thread must be running before the constructor asks for its Looper, because
			// getLooper on an unstarted HandlerThread returns null.
			thread.start();
			mInstance = new BackgroundTaskHandler(ctx, thread, mainHandler);
		}
	}

	/**
	 * Reached only from the destroy message on the background thread; clearing mInstance lets a
	 * later startHandler build a new thread and instance.
	 */
	private static synchronized void quitHandler() {
		if (mInstance != null) {
			mInstance.quit();
			mInstance = null;
		}
	}

	public static BackgroundTaskHandler getHandler() {
		return mInstance;
	}

	// ハンドラ初期化
	private BackgroundTaskHandler(Context ctx, HandlerThread thread, Handler mainHandler) {
		// Binding to the background Looper makes every handleMessage call run on that thread, one
		// at a time, in posting order.
		super(thread.getLooper());

		mCtx			= ctx;
		mThread			= thread;
		// メインスレッドのメッセージキュー
		mMainHandler	= mainHandler;
	}

	/**
	 * Quitting the Looper discards messages still queued, so requests posted after destroy are
	 * never handled.
	 */
	private void quit() {
		if (mThread != null) {
			mThread.quit();
		}
		return;
	}
	
	// スレッドの終了を待つ
	public void join() {
		// Blocks the caller until the background thread ends, which only happens after destroy has
		// quit its Looper; an interrupt is logged and the wait simply ends early.
		if (mThread != null) {
			try {
				mThread.join();
			} catch(InterruptedException e) {
				Log.d("Mazec", "error: " + e);
			}
		}
	}

    // RACContextインスタンスを生成する。
	public RACContext createContext(String dirLang, MessageHandler handlerObj) {
		
		// The context is built on the caller's thread but is not yet activated; activation happens
		// later on the background thread.
		RACContext  racContext = new RACContext(mCtx);

    	// Message 21 carries the new context and dirLang; because messages are handled in order,
    	// requests posted after this one see the context already activated.
    	sendMessage(obtainMessage(21, new MessageParam(racContext, handlerObj, dirLang)));
    	
    	// 作成したRACContextインスタンスを返す。
    	// ※戻ってきたRACContextはdirLangで指定した辞書ディレクトリの関連リソース設定が入っていない点に注意
    	return(racContext);
	}
	
	//-------------------------------------------------------------------------------------------//
	
	// ★★★★★★ destroyHandlerメッセージの処理 ★★★★★★
	private void handleMessageDestroyHandler(MessageParam params) {
		// Deletes each context that was activated and not later deactivated, before the thread is
		// told to stop.
		for (RACContext racContext : mRACContexts) {
			racContext.delete();
		}
		
		quitHandler();
	}

	// ★★★★★★ initHandlerメッセージの処理 ★★★★★★
	private void handleMessageInitHandler(MessageParam params) {
	}
	
	//--------------------------------------------------------------//
	
	// ★★★★★★ activateContextメッセージの処理 ★★★★★★
	private void handleMessageActivateContext(RACContext racContext, MessageParam params) {
		// 辞書名を取得
		String dirLang = (String) params.obj;
		
		// With a null directory the context is neither activated nor tracked, so destroy will not
		// delete it.
		if (dirLang != null) {
			// 指定された辞書ディレクトリ(言語)設定でRACContextインスタンスを初期化する。
			racContext.activate(dirLang);
			
			// Tracking lets the destroy message delete the context later.
			mRACContexts.add(racContext);
		}
	}

	//--------------------------------------------------------------// 
	
	// ★★★★★★ deactivateContextメッセージの処理 ★★★★★★
	private void handleMessageDeactivateContext(RACContext racContext, MessageParam params) {
		// Code 22 is only dispatched for an active context; the context is deleted first and then
		// dropped from the list so destroy does not delete it twice.
		racContext.delete();

		mRACContexts.remove(racContext);
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ setLang メッセージの処理 ★★★★★★
	private void handleMessageHwSetLang(RACContext racContext, MessageParam params) {
		// 言語切替
		racContext.setLang((String) params.obj);
	}

	//--------------------------------------------------------------// 
	
	// ★★★★★★ hwChangeFilterメッセージの処理 ★★★★★★
	private void handleMessageHwChangeFilter(RACContext racContext, MessageParam params) {
		// フィルタ切替
		racContext.changeFilter((Integer) params.obj);
	}

	//--------------------------------------------------------------// 

	// ★★★★★★ mmjiHwHwSetCandidateSelection メッセージの処理 ★★★★★★
	private void handleMessageHwSetCandidateLetterSelection(RACContext racContext, MessageParam params) {
		// obj is expected as {HwCandidates, String}; a null array is ignored, while a different
		// layout throws a ClassCastException that handleMessage logs, and no reply is sent.
		Object[] objAry = (Object[]) params.obj;
		
		if (objAry != null) {
			HwCandidates	hwCands = (HwCandidates) objAry[0];
			String word		= (String) objAry[1];
			
			HwRecognitionContext hwrContext = racContext.getHwrContext();
			if (hwrContext != null) {
				hwrContext.setHwCandidateSelection(hwCands, word);
			}
		}
	}

	private void handleMessageHwSetCandidateBlockSelection(RACContext context, MessageParam params) {
		// The raw list is handed on unchanged; the block selection itself is applied by the
		// recognition context.
		List blockInfos = (List) params.obj;

		if (blockInfos != null) {
			HwRecognitionContext hwrContext = context.getHwrContext();
			if (hwrContext != null) {
				hwrContext.setHwBlockSelection(blockInfos);
			}
		}
	}

	// ★★★★★★ hwClearCandidateSelectionメッセージの処理 ★★★★★★
	private void handleMessageHwClearCandidateSelections(RACContext racContext, MessageParam params) {
		HwRecognitionContext hwrContext = racContext.getHwrContext();
		if (hwrContext != null) {
			hwrContext.clearHwSelection();
		}
	}

	//--------------------------------------------------------------// 

	// ★★★★★★ predictメッセージの処理 ★★★★★★
	private void handleMessageCnvPredict(RACContext racContext, MessageParam params) {
		// obj is {input string, recognition result, exec context}; a null input, a missing
		// converter or a null ConvertResult each end the request without any reply.
		Object[]					objAry = (Object[]) params.obj;
		
		if (objAry != null) {
			String						inputString   = (String) objAry[0];
			HwRecognitionResult recog   = (HwRecognitionResult) objAry[1];
			RACExecContext				rac		   = (RACExecContext) objAry[2];
			
			if (inputString != null) {
				ConvertEngine converter = racContext.getConverter();
				RACConfig config = racContext.getConfig();
				
				// 入力文字列の変換処理
				if (converter != null) {
					// 変換結果検索
					ConvertResult retInfo = converter.predict(config, inputString, recog, rac);
					if (retInfo != null) {
						// バージョン名
						if (inputString != null) {
							// A version query adds one extra candidate after the normal
							// prediction. Case and spaces are removed first, so "? VER ?" becomes
							// "?ver?" and matches one of the three accepted spellings.
							if (inputString.startsWith("?")) {
								// Lower-casing with a fixed English locale keeps the comparison
								// independent of the device language.
								String checkStr = inputString.toLowerCase(Locale.ENGLISH).replaceAll("[ ]", "");
								if (checkStr.equals("?version?") ||
									checkStr.equals("?ver?") ||
									checkStr.equals("?\u0432\u0435\u0440\u0441\u0438\u044f?")) {
									// The version lookup is wrapped so that any failure there is
									// only logged and the prediction reply below is still sent.
									try {
										LangResouceManager r = LangResouceManager.getInstance(mCtx);
										LangResouceManager.VersionInfo version = r.getVersion(racContext.getLang());
										
										// Major 2 and minor 5 give "2.05"; the minor part is
										// always padded to two digits.
										String ver = String.format(Locale.US, "%d.%02d", version.mVerMajor, version.mVerMinor);
										HwRecognitionContext hwrContext = racContext.getHwrContext();
										if (hwrContext != null) {
											String versionShaping = hwrContext.getVersion();
											if (versionShaping != null) {
												// When the recognizer reports its own version it is
												// appended in parentheses, so "2.05" with "x"
												// becomes "2.05(x)".
												ver = new StringBuilder(ver).append("(").append(versionShaping).append(")").toString();
											}
										}

										// The extra candidate is built from the formatted version
										// and the untouched query input, then added to the same
										// result.
										MmjiWord word0 = new MmjiWord(ver, inputString);
										
										retInfo.addAditionalCandidate(word0);
										
									} catch(Exception ex) {
										Log.w("Mazec", "get version error", ex);
									}
								}
							}
						}
						
						//★UI-Threadへの送り返しの部分
						params.obj = retInfo;
						// Reply code 4 carries the request's own MessageParam, with obj now
						// holding the ConvertResult.
						mMainHandler.sendMessage(mMainHandler.obtainMessage(4, params));
					}
				}
			}
		}
	}

	// ★★★★★★ convertメッセージの処理 ★★★★★★
	private  void handleMessageCnvConvert(RACContext racContext, MessageParam params) {
		// Uses the same array layout as predict, but index 1 is never read; a null result sends
		// nothing, otherwise reply code 3 follows.
		Object[]			objAry = (Object[]) params.obj;
		
		if (objAry != null) {
			ConvertEngine converter = racContext.getConverter();
			RACConfig config = racContext.getConfig();
			String						inputString   = (String) objAry[0];
			RACExecContext				rac		   = (RACExecContext) objAry[2];
			
			// 入力文字列の変換処理 
			if (converter != null) {
				// 変換結果検索
				ConvertResult retInfo = converter.convert(config, inputString, rac);
				if (retInfo != null) {
					//★UI-Threadへの送り返しの部分
					params.obj = retInfo;
					mMainHandler.sendMessage(mMainHandler.obtainMessage(3, params));
				}
			}
		}
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ commitWordメッセージの処理 ★★★★★★
	private void handleMessageCnvCommitWord(RACContext racContext, MessageParam params) {
		// obj is {MmjiWord, Boolean}; the word is committed through the converter and nothing is
		// sent back to the main thread.
		Object[]	objAry  = (Object[]) params.obj;
		MmjiWord	word	= (MmjiWord) objAry[0];
		Boolean		commit  = (Boolean) objAry[1];
		
		if (word != null) {
			ConvertEngine converter = racContext.getConverter();
			if (converter != null) {
				// commit処理
				converter.commit(racContext.getConfig(), word, commit);
			}
		}
	}

	//--------------------------------------------------------------// 
	
	// ★★★★★★ breakSequenceメッセージの処理 ★★★★★★
	private void handleMessageCnvBreakSequence(RACContext racContext, MessageParam params) {
		ConvertEngine converter = racContext.getConverter();
		if (converter != null) {
			converter.breakSequence();
		}
	}
	
	//--------------------------------------------------------------// 

	// ★★★★★★ enableLearningメッセージの処理 ★★★★★★
	private void handleMessageCnvEnableLearning(RACContext racContext, MessageParam params) {
		// Only the context's config changes; no reply is posted, and a null flag or config leaves
		// the setting as it was.
		Boolean		enabled = (Boolean) params.obj;
		if (enabled != null) {
			RACConfig racConfig = racContext.getConfig();
		
			if (racConfig != null) {
				racConfig.setConversionLearningEnabled(enabled);
			}
		}
	}
	
	//--------------------------------------------------------------//
	
	// ★★★★★★ enableConversionメッセージの処理 ★★★★★★
	private void handleMessageCnvEnableConversion(RACContext racContext, MessageParam params) {
		// Same pattern as enableLearning, but for the conversion switch.
		Boolean		enabled = (Boolean) params.obj;
		if (enabled != null) {
			RACConfig racConfig = racContext.getConfig();
			if (racConfig != null) {
				racConfig.setConversionEnabled(enabled);
			}
		}
	}

	//--------------------------------------------------------------//

	private void handleMessageHwRecognizeString(RACContext racContext, MessageParam params) {
		try {
			// Set inside the try so the finally resets it whichever way the method ends.
			mHandlingRecognizeString = true;
			// 認識処理
			HwRecognitionContext.RecognitionParam recognitionParam = (HwRecognitionContext.RecognitionParam)params.obj;
			if (recognitionParam != null) {
				HwRecognitionContext hwrContext = racContext.getHwrContext();
				if (hwrContext != null) {
					// Recognition runs synchronously here, so the request may be cancelled while
					// it is running; the cancel flag is checked again afterwards and a cancelled
					// result is dropped without a reply.
					HwRecognitionResult recognitionResult = hwrContext.recognize(recognitionParam);
					// キャンセルされていないかチェック
					if (!params.isCanceled()) {
						if (recognitionResult != null) {
							recognitionResult.getCandidatesList();
						}
						params.obj = recognitionResult;
						// Reply code 2; obj is null when the recognizer returned no result, and
						// the main thread still gets the reply.
						mMainHandler.sendMessage(mMainHandler.obtainMessage(2, params));
					}
				}
			}
		} finally {
			mHandlingRecognizeString = false;
		}
	}

	// ★★★★★★ clearStrokesメッセージの処理 ★★★★★★
	private void handleMessageHwClearStrokes(RACContext racContext, MessageParam params) {
		HwRecognitionContext hwrContext = racContext.getHwrContext();
		if (hwrContext != null) {
			hwrContext.clearStrokes();
		}
	}

	//--------------------------------------------------------------//

	// ★★★★★★ setWordspacingCoefメッセージの処理 ★★★★★★
	private void handleMessageHwSetWordspacingCoef(RACContext racContext, MessageParam params) {
		// Unboxed when passed on; a null value skips the change.
		Float value = (Float) params.obj;
		
		if (value != null) {
			HwRecognitionContext hwrContext = racContext.getHwrContext();
			if (hwrContext != null) {
				hwrContext.setWordspacingCoef(value);
			}
		}
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ resetConverterメッセージの処理 ★★★★★★
	private void handleMessageCnvResetConverter(RACContext racContext, MessageParam params) {
		ConvertEngine converter = racContext.getConverter();
		if (converter != null) {
			converter.reset();
		}
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ learnSelectedRecogCandメッセージの処理 ★★★★★★
	private void handleMessageHwLearnSelectedRecogCand(RACContext racContext, MessageParam params) {
		HwRecognitionContext hwrContext = racContext.getHwrContext();
		HwRecognizer recognizer	= racContext.getRecognizer();
		// The candidate string is passed through as given, and nothing is sent back.
		String candidate = (String) params.obj;
		
		// 選択学習の実行
		if (recognizer != null && hwrContext != null) {
			recognizer.learnSelectedRecogCand(hwrContext, candidate);
		}
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ clearRecogntionLearningメッセージの処理 ★★★★★★
	private void handleMessageHwClearRecogntionLearning(RACContext racContext, MessageParam params) {
		HwRecognizer recognizer = racContext.getRecognizer();
		// Unboxing a null obj throws a NullPointerException, which handleMessage logs, and then no
		// reply is sent.
		int type = (Integer) params.obj;
		
		if (recognizer != null) {
			// Without a recognizer obj keeps the requested type, yet reply 265 below is still
			// posted, so the receiver may get an Integer type rather than a reset result.
			params.obj = recognizer.resetLearning(type);
		}
		
		mMainHandler.sendMessage(mMainHandler.obtainMessage(265, params));
	}
	
	//--------------------------------------------------------------//
	
	// ★★★★★★ getRecognitionLearningCountメッセージの処理 ★★★★★★
	private void handleMessageHwGetRecognitionLearningCount(RACContext racContext, MessageParam params) {
		HwRecognizer recognizer = racContext.getRecognizer();
		
		if (recognizer != null) {
			// The counts for learning types 1 and 2 go into a two-element list in that order; for
			// example, counts 4 and 0 give [4, 0].
			int count_0 = recognizer.getLearingCount(1);
			int count_1 = recognizer.getLearingCount(2);

			List<Integer> list = new ArrayList<>();
			
			list.add(Integer.valueOf(count_0));
			list.add(Integer.valueOf(count_1));
			
			params.obj = list;
		}
		
		// Reply 266 is posted even without a recognizer, and obj is then left unchanged.
		mMainHandler.sendMessage(mMainHandler.obtainMessage(266, params));
	}

	//--------------------------------------------------------------//
	
	// ★★★★★★ learnCharRecognitionメッセージの処理 ★★★★★★
	private void handleMessageHwLearnCharRecognition(RACContext racContext, MessageParam params) {
		HwRecognizer recognizer = racContext.getRecognizer();
		
		if (recognizer != null) {
			// obj goes in as a LearnCharacterParam and comes back as the learning result; without
			// a recognizer it keeps the parameter, and reply 267 is sent either way.
			params.obj = recognizer.learnCharacter((HwRecognizer.LearnCharacterParam)params.obj);
		}
		
		mMainHandler.sendMessage(mMainHandler.obtainMessage(267, params));
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ deleteLearnedEntryメッセージの処理 ★★★★★★
	private void handleMessageHwDeleteLearnedEntry(RACContext context, MessageParam params) {
		HwRecognizer recognizer = context.getRecognizer();
		if (recognizer != null) {
			HwRecognitionLearningInfo info = (HwRecognitionLearningInfo)params.obj;
			// A non-zero return marks the same info object with error -1, and that object goes
			// back on reply 268.
			int ret = recognizer.deleteLearnedEntry(info);
			if (ret != 0) {
				info.setError(-1);
			}
			params.obj = info;
		}
		
		mMainHandler.sendMessage(mMainHandler.obtainMessage(268, params));
	}
	
	//--------------------------------------------------------------// 
	
	// ★★★★★★ getRecognitionLearnedEntriesメッセージの処理 ★★★★★★
	private void handleMessageHwGetRecognitionLearnedEntries(RACContext racContext, MessageParam params) {
		HwRecognizer recognizer = racContext.getRecognizer();
		
		if (recognizer != null) {
			int				type    = (Integer) params.obj;
			
			// Entries are fetched by index from 0 up to the count minus one for the given type, so
			// a count of 3 yields entries 0, 1 and 2, in that order.
			int				nrItems = recognizer.getLearingCount(type);
			List<HwRecognitionLearningInfo> items	= new ArrayList<>(nrItems);

			// アイテム取得
			for (int i = 0; i < nrItems; ++i) {
				HwRecognitionLearningInfo item = recognizer.getLearnedEntry(type, i);
				items.add(item);
			}
			
			params.obj = items;
		}
		
		// Reply 269 is posted whether or not a recognizer exists.
		mMainHandler.sendMessage(mMainHandler.obtainMessage(269, params));
	}
	
	//---------------------------------------------------------//
	
	// Messageの処理
	@Override
	public void handleMessage(Message msg) {
		
		MessageParam params = (MessageParam) msg.obj;
		
		// Requests with no MessageParam, or already cancelled, are dropped before dispatch and
		// never produce a reply.
		if ((params != null) && (!params.isCanceled())) {
			try {
				RACContext racContext = params.racContext;
				
				// Operation codes run only for an active context; any other code with an active
				// context, or an operation code with a null or inactive context, is ignored.
				if (racContext != null && racContext.isActive()) {
					switch (msg.what) {
					// 複軌メッセージ
					case 55:
						handleMessageHwClearStrokes(racContext, params);
						break;
						
					// 認識メッセージ
					case 53:
						handleMessageHwRecognizeString(racContext, params);
						break;
						
					// コンバートメッセージ
					case 104:
						handleMessageCnvConvert(racContext, params);
						break;
					case 102:
						handleMessageCnvPredict(racContext, params);
						break;
					case 106:
						handleMessageCnvCommitWord(racContext, params);
						break;
					case 107:
						handleMessageCnvBreakSequence(racContext, params);
						break;
					
					// コンバータ・オプションの変更
					case 110:
						handleMessageCnvEnableLearning(racContext, params);
						break;
					case 111:
						handleMessageCnvEnableConversion(racContext, params);
						break;
					
					// コンテキストの無効化
					case 22:
						handleMessageDeactivateContext(racContext, params);
						break;

					// 辞書変更
					case 58:
						handleMessageHwSetLang(racContext, params);
						break;
					
					case 59:
						handleMessageHwChangeFilter(racContext, params);
						break;
					
					// 学習・候補変更
					case 63:
						handleMessageHwSetWordspacingCoef(racContext, params);
						break;
					case 109:
						handleMessageCnvResetConverter(racContext, params);
						break;
					case 64:
						handleMessageHwLearnSelectedRecogCand(racContext, params);
						break;
					case 65:
						handleMessageHwClearRecogntionLearning(racContext, params);
						break;
					case 66:
						handleMessageHwGetRecognitionLearningCount(racContext, params);
						break;
					case 67:
						handleMessageHwLearnCharRecognition(racContext, params);
						break;
					case 68:
						handleMessageHwDeleteLearnedEntry(racContext, params);
						break;
					case 69:
						handleMessageHwGetRecognitionLearnedEntries(racContext, params);
						break;
					case 60:
						handleMessageHwSetCandidateLetterSelection(racContext, params);
						break;
					case 61:
						handleMessageHwSetCandidateBlockSelection(racContext, params);
						break;
					case 62:
						handleMessageHwClearCandidateSelections(racContext, params);
						break;
					}
				} else {
					// 初期化・終了時におけるライフサイクルメッセージ
					switch (msg.what) {
						case 11:
							handleMessageInitHandler(params);
							break;
						// Activation arrives here because a context made by createContext is not
						// yet active when its message 21 is handled.
						case 21:
							handleMessageActivateContext(racContext, params);
							break;
						// Destroy is only matched in this branch, so its MessageParam must carry a
						// null or inactive context; with an active context the message is ignored.
						case 12:
							handleMessageDestroyHandler(params);
							break;
					}
				}
			} catch (Exception e) {
				// Exceptions from any handler, including bad casts of obj, are logged and
				// swallowed so the thread keeps serving later messages; the failed request gets no
				// reply.
				Log.d("Mazec", "error: " + e);
				e.printStackTrace();
			}
		}
	}
}
