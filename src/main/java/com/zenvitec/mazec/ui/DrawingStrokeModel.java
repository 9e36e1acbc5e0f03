/*
 * Holds the stroke being drawn, feeds touch points to a StrokeDrawer and tells registered
 * HwStrokeListeners about each phase. The expected order is addStartPoint, then startStroking,
 * then addNextPoint any number of times, then endStroke or cancelStroke. setStrokeDrawer must come
 * first, because addStartPoint, addNextPoint, endStroke and getCurrentDrawable use the drawer
 * without a null check. The stroking and ended events are only sent once startStroking has set
 * mIsStroking.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeTouch;
import com.zenvitec.mazec.stroke.drawable.Drawable;

import java.util.ArrayList;

public class DrawingStrokeModel {
	/**
	 * Null whenever no stroke is in progress; addNextPoint and endStroke do nothing while it is
	 * null.
	 */
	private HwStroke mCurStroke = null;
	/**
	 * Set only by startStroking, so a stroke that is never started still collects points but sends
	 * no stroking or ended events.
	 */
	private boolean mIsStroking = false;
	
	// リスナの登録
	private ArrayList<HwStrokeListener> mListeners = new ArrayList<HwStrokeListener>();
	
	private StrokeStyle mStrokeStyle = StrokeStyle.sevenNotes1ageStrokeStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 0);
	/**
	 * Passed to every new HwStroke; nothing in this class changes it, so each stroke gets 0.
	 */
	private int mGranularityType = 0;
	
	// ストローク表示
	private StrokeDrawer mStrokeDrawer = null;
	
	// constructor
	public DrawingStrokeModel() {
	}
	
	
	/**
	 * ストローク開始のイベントリスナを追加する
	 */
	public void addListener(HwStrokeListener l) {
		mListeners.add(l);
	}
	
	/**
	 * ストローク開始のイベントリスナを削除する
	 */
	public void removeListener(HwStrokeListener l) {
		mListeners.remove(l);
	}

	
	/**
	 * イベントリスナを全て削除する
	 */
	public void clearListeners() {
		mListeners.clear();
	}
	
	

	/**
	 * ストロークの描画者を設定する
	 * 
	 * @param strokeDrawer
	 */
	public void setStrokeDrawer(StrokeDrawer strokeDrawer) {
		mStrokeDrawer = strokeDrawer;
	}

	
	/**
	 * 現在の HwStroke を返す
	 * 
	 * @return HwStroke ニブタッチされていない場合は null を返す
	 */
	public HwStroke getCurrentStroke() {
		return mCurStroke;
	}
	
	/**
	 * 現在の Drawable を返す
	 * 
	 * @return Drawable 
	 */
	public Drawable getCurrentDrawable() {
		return mStrokeDrawer.getCurrentDrawable();
	}
	
	/**
	 * ストローク用のスタイルを設定する
	 * 
	 * @param strokeStyle
	 */
	public void setStrokeStyle(StrokeStyle strokeStyle) {
		mStrokeStyle = strokeStyle.cloneImmutable();
	}
	
	/**
	 * ストローク用のスタイルを返す
	 * <p>
	 * ニブタッチ中にスタイルを変更しても反映しないので注意！
	 *  
	 * @return
	 */
	public StrokeStyle getStrokeStyle() {
		return mStrokeStyle;
	}
	
	/**
	 * 新しいストロークを作る
	 * <p>
	 * 新しいストロークを作る準備をする。
	 * 
	 * @param strokeTouch
	 */
	public void addStartPoint(StrokeTouch strokeTouch) {
		// 新しいストロークを生成
		mCurStroke = new HwStroke(mStrokeStyle, mGranularityType);
		// The stroke is attached before the first point is added so that the point goes to the new
		// stroke. A second call replaces mCurStroke without ending the earlier stroke.
		mStrokeDrawer.attachHwStroke(mCurStroke);
		// ストローク開始点を追加
		mStrokeDrawer.addPoint(strokeTouch);
		
		// ストローク開始を通知
		for (HwStrokeListener l : mListeners) {
			// Listeners must not add or remove listeners from these callbacks, because changing an
			// ArrayList while it is iterated throws ConcurrentModificationException.
			l.notifyStrokePrepared();
		}
	}
	
	/**
	 * ストローク作成中の状態にし、ストローク開始をリスナに通知する
	 */
	public void startStroking() {
		mIsStroking = true;

		// ストローク開始を通知
		for (HwStrokeListener l : mListeners) {
			l.notifyStrokeStarted();
		}
	}

	/**
	 * ストロークのモーションイベントに従ってストロークを構成する
	 * <p>
	 * addStartPoint 後にタッチパネル中のモーションイベントに従ってポイントを追加する。
	 */
	public void addNextPoint(StrokeTouch strokeTouch) {
		if (mCurStroke != null) {
			// ストローク生成
			RectF updatedRF = mStrokeDrawer.addPoint(strokeTouch);

			// タッチ移動中のストローク表示更新イベント
			// ストローク作成中でなければ notifyStroking を発火しない
			if (mIsStroking == true) {
				for (HwStrokeListener l : mListeners) {
					l.notifyStroking(updatedRF);
				}
			}
		}
	}

	/**
	 * ストロークが終了したことを通知
	 */
	public void endStroke() {
		if (mCurStroke != null) {
			// mStrokeDrawer のストローク作成に終了を通知
			RectF updatedRF = mStrokeDrawer.endStroke();
			// 作成したストロークを退避
			HwStroke tmpStroke = mCurStroke;
			mCurStroke = null;
			mStrokeDrawer.attachHwStroke(null);

			// 後処理
			if (mIsStroking == true) {
				mIsStroking = false;
				// タッチ終了ストローク追加イベント
				for (HwStrokeListener l : mListeners) {
					l.notifyStrokeEnded(tmpStroke, updatedRF);
				}
			}
		}
	}
	
	/**
	 * ストローク描画キャンセルを通知
	 */
	public void cancelStroke() {
		// Cancelling sends no listener event. The drawer is cancelled even when no stroke is
		// current, but it is not detached with attachHwStroke(null) as it is in endStroke.
		if (mCurStroke != null) {
			// 途中のデータは無視
			mCurStroke = null;
			mIsStroking = false;
		}
		// 内部状態クリア
		if (mStrokeDrawer != null) {
			mStrokeDrawer.cancelStroke();
		}
	}
	
	/**
	 * ストローク作成中か（ニブタッチ中か）を返す
	 * 
	 * @return true  ストローク作成中
	 *         false ストローク非作成中（タッチ無し）
	 */
	public boolean isDrawing() {
		return mIsStroking;
	}
}
