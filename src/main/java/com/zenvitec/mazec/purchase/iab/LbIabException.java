/*
 * A checked exception that carries an LbIabResult. Every constructor ends in the (result, cause)
 * one, which takes the exception message from the result.
 */
package com.zenvitec.mazec.purchase.iab;

/**
 * 例外情報を保持します.<br>
 */
public class LbIabException extends Exception {
	/** 例外情報のシリアルバージョンID */
	private static final long serialVersionUID = 1L;
	
	/** レスポンスコード情報. */
	LbIabResult mResult;
	
	//// PUBLIC METHODS /////////////////////////////////////////////////////////
	public LbIabException(LbIabResult r) {
		this(r,null);
	}
	
	public LbIabException(int response, String message) {
		// The int and message forms wrap their values in a new LbIabResult first, so getResult is
		// set on every path.
		this(new LbIabResult(response,message));
	}
	
	public LbIabException(LbIabResult r, Exception cause) {
		super(r.getMessage(),cause);
		mResult = r;
	}
	
	public LbIabException(int response, String message, Exception cause) {
		this(new LbIabResult(response,message),cause);
	}

	/** レスポンスコード情報取得処理. */
	public LbIabResult getResult() { return mResult; }

}
