/*
 * Holds the per-language recognition and conversion objects. activate builds a RACConfig, a
 * HwRecognizer with its context and a ConvertEngine; setLang rebuilds the recognizer and converter
 * but keeps the config; delete releases everything. Getters return null before activate or after
 * delete.
 */
package com.zenvitec.mazec;

import android.content.Context;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognizer;

public class RACContext {

	private Context mCtx;

	private String mLang = null;

	private RACConfig mConfig = null;

	private HwRecognizer mRecognizer = null;
	private HwRecognitionContext mHwrContext = null;

	private ConvertEngine mConverter = null;

	private int mConvertMethodId = 0;
	private int mHandwritingMethodId = 0;

	private boolean mIsActive;

	public RACContext(Context ctx) {
		mCtx = ctx;
		mIsActive = false;
	}

	/**
	 * Does nothing when already active or when lang is null; the resource directory is set before
	 * the recognizer is created.
	 */
	public void activate(String lang) {
		if (mIsActive == true)
			return;

		if (lang == null)
			return;

		MazecRACLibJNI.setIMResourceDirectory(MazecIms.getInstance().getLangDicDir());

		mLang = lang;
		mConfig = new RACConfig();
		mConfig.setLanguage(lang);

		// 現時点では、日本語のみ認識モードを変更する。
		int recognizerType = 4;
		// For example "ja_JP" picks type 1, and any other code such as "en_US" picks 4.
		if (lang.equals("ja_JP")) {
			recognizerType = 1;
		}

		mRecognizer = HwRecognizer.createRecognizer(mCtx, recognizerType, lang);
		mHwrContext = mRecognizer.createContext();
		mConverter = ConvertEngine.createConverter(mCtx, lang);

		mIsActive = true;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void delete() {
		// The context is destroyed before the recognizer it came from, and the recognizer is
		// destroyed only inside this branch, that is, when a context exists.
		if (mHwrContext != null) {
			mRecognizer.destroyContext(mHwrContext);
			mHwrContext = null;
			mRecognizer.destroy();
			mRecognizer = null;
		}
		if (mConverter != null) {
			mConverter.destroy();
			mConverter = null;
		}
		if (mConfig != null) {
			mConfig.dispose();
			mConfig = null;
		}
		mIsActive = false;
	}

	public void setLang(String lang) {
		if (isActive() == false)
			return;

		// A null lang skips this check and disables recognition: objects are destroyed, the config
		// gets null, and the context stays active with null getters.
		if (lang != null) {
			if (lang.equals(mLang) == true)
				return;
		}

		if (mHwrContext != null) {
			mRecognizer.destroyContext(mHwrContext);
			mHwrContext = null;
			mRecognizer.destroy();
			mRecognizer = null;
		}
		if (mConverter != null) {
			mConverter.destroy();
			mConverter = null;
		}

		mLang = lang;
		mConfig.setLanguage(mLang);

		if (mLang == null) {
			// disable
			return;
		}

		// 現時点では、日本語のみ認識モードを変更する。
		int recognizerType = 4;
		if (mLang.equals("ja_JP")) {
			recognizerType = 1;
		}

		mRecognizer = HwRecognizer.createRecognizer(mCtx, recognizerType, mLang);
		mHwrContext = mRecognizer.createContext();
		mConverter = ConvertEngine.createConverter(mCtx, mLang);
		return;
	}

	public String getLang() {
		return mLang;
	}

	/**
	 * Needs mConfig, which exists only between activate and delete.
	 */
	public void changeFilter(int filter) {
		mConfig.setFilter(filter);
	}

	public RACConfig getConfig() {
		return mConfig;
	}

	public HwRecognitionContext getHwrContext() {
		return mHwrContext;
	}

	public HwRecognizer getRecognizer() {
		return mRecognizer;
	}

	public ConvertEngine getConverter() {
		return mConverter;
	}

	public boolean isActive() {
		return mIsActive;
	}

	/**
	 * Each call returns one more than the last, starting at 1; synchronized so concurrent callers
	 * never get the same id.
	 */
	public synchronized int newConvertMethodId() {
		++mConvertMethodId;
		return mConvertMethodId;
	}

	public synchronized int getConvertMethodId() {
		return mConvertMethodId;
	}

	public synchronized int newHandwritingMethodId() {
		++mHandwritingMethodId;
		return mHandwritingMethodId;
	}

	public synchronized int getHandwritingMethodId() {
		return mHandwritingMethodId;
	}

}
