package com.zenvitec.mazec.recognizer;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;

import java.util.ArrayList;
import java.util.List;

/** 共通JavaDOC
  * @~ <h4>多言語対応、クラス名</h4>
  * <ul>
  *   <li>日本語：HwRecognitionLearningInfo</li>
  *   <li>英語：HwRecognitionLearningInfo</li>
  * </ul>
  * 
  * @~ <h4>説明</h4>
  * <ul>
  *   <li>日本語：学習情報の文字、ストロークの点列、ガイドライン、登録日付、学習種類などを保持するクラス。</li>
  *   <li>英語：A class holding the character, stroke points, guidelines, registered date and learning type of a learning entry. </li>
  * </ul>
  */
public class HwRecognitionLearningInfo {
  /**
   * mPoints holds interleaved x,y pairs for all strokes in sequence, and mPointsCounts holds the
   * point count of each stroke. The sum of the counts times 2 must not exceed mPoints.length.
   */
  private int 		mError;
  private String 	mCharacter;
  private float[] 	mPoints;
  private int[] 	mPointsCounts;
  private float 	mTopLine;
  private float 	mBaseLine;
  private String 	mRegistedDate;
  private int 		mLearningType;
  private int 		mIndex;
  private long 		mNativeHandle;

  /**
   * The arrays are kept without copying, so they are shared with the caller. No native handle is
   * attached yet.
   */
  public HwRecognitionLearningInfo(String c,float[] points, int[] pointsCounts
	  ,float topLine ,float baseLine, String registedDate,int learningType,int index,int error){
      mCharacter = c;
      mPoints = points;
      mPointsCounts = pointsCounts;
      mTopLine = topLine;
      mBaseLine = baseLine;
      mRegistedDate = registedDate;
      mLearningType = learningType;
      mIndex = index;
      mError = error;
      mNativeHandle = 0;
  }
  
  /**
   * Only the error is set; every other field keeps its default of null or 0. As a result
   * getStrokes returns null for such an entry.
   */
  public HwRecognitionLearningInfo(int error){
    mError = error;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/学習された文字を取得</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/Obtain the learned character</li>
   * </ul>
   *
   * @return 文字列を返す
   */
  public String getCharacter(){
    return mCharacter;
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/手書きストローク列からHwStrokes を生成して返す</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/From handwriting stroke rows, HwStrokes is newly generated and returned</li>
   * </ul>
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Builds an HwStrokes object from the stored points and guidelines. Returns null if there are no point counts.</li>
   * </ul>
   *
   * @return 手書きストローク列のオブジェクトHwStrokes を返す
   */
  public HwStrokes getStrokes(){
    HwStrokes strokes = null;
    
    if(mPointsCounts != null && mPointsCounts.length != 0){
      // Every rebuilt stroke gets the same black style of width 0.4, whatever it looked like when
      // it was written.
      StrokeStyle style = StrokeStyle.standartStyle(Color.BLACK ,(float)0.4 ,null);

      strokes = new HwStrokes();
      strokes.setGuidelinesWithTop(mTopLine,mBaseLine);
      
      int strokesCount = mPointsCounts.length;
      // pi runs across strokes and is never reset. For example, counts {2,3} make stroke 0 read
      // mPoints[0..3] and stroke 1 read mPoints[4..9], so mPoints needs at least 10 values.
      for(int strokeIndex = 0,pi = 0;strokesCount> strokeIndex;strokeIndex ++){
        int pc = mPointsCounts[strokeIndex];
        
        HwStroke stroke = new HwStroke(style);
        List<PointF> points = new ArrayList<PointF>();
        for(int i=0;pc > i;i++,pi++){
          float x = mPoints[pi * 2];
          float y = mPoints[pi * 2 + 1];
          
          points.add(new PointF(x,y));
        }
        stroke.setPoints(points);
        strokes.addStroke(stroke);
      }
    }
    return strokes;
  }
  
  
  
  public float getTopLine(){
    return mTopLine;
  }
  
  public float getBaseLine(){
    return mBaseLine;
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/学習された日付を取得</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/Obtain the date it had been finished learning</li>
   * </ul>
   *
   * @return 登録された日付の文字列
   */  
  public String getRegistedDate(){
    return mRegistedDate;
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/学習された書き順の種類を取得</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/Obtain the learned type of the writing order</li>
   * </ul>
   *
   * @return 学習された書き順の種類。
   */
  public int getLearningType(){
    return mLearningType;
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/この文字のリスト内でのインデックスを取得</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/Search and obtain the index of this character list</li>
   * </ul>
   * @return インデックス
   */
  public int getIndex(){
    return mIndex;
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#setter/書き順情報取得に失敗したかどうかを設定</li>
   *   <li>英語：HwRecognitionLearningInfo#setter/Set the information of whether the order retrieval information has failed to be obtained</li>
   * </ul>
   * 
   * @param error エラー値
   */
  public void setError(int error){
    mError = error;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionLearningInfo#getter/書き順情報取得に失敗したかどうかを取得</li>
   *   <li>英語：HwRecognitionLearningInfo#getter/Acquire the information of whether the order retrieval information has failed to be set</li>
   * </ul>
   *
   * @return エラー値
   */
  public int getError(){
    return mError;
  }
  
  /**
   * ネイティブのオブジェクトを設定する
   * @param handle　ネイティブオブジェクトのハンドル
   */
  public void setNativeHandle(long handle){
  	// Once set, the handle is released by this object's finalizer, so it must not also be
  	// destroyed elsewhere.
  	mNativeHandle = handle;
  }
  
  /**
   * ネイティブのオブジェクトを取得する
   * @return ネイティブのオブジェクトのハンドルを返す
   */
  public long getNativeHandle(){
  	return (mNativeHandle);
  }
  
	@Override
	protected void finalize(){
		// 終了処理を実行させる
		if (mNativeHandle != 0) {
			// Zeroing after the destroy keeps a second run from releasing the same handle again.
			MazecRACLibJNI.destroyRecognitionLearningInfo(mNativeHandle);
			mNativeHandle = 0;
		}
	}
	
	@Override
	public String toString(){
	  StringBuilder sb = new StringBuilder();
	  
	  sb.append("Characer:");
	  sb.append(mCharacter);
	  sb.append("\n");
	  
	  if(mPoints == null){
	    sb.append("Poinsts:null");
	  }else{
	    sb.append(String.format("Points(%d):", mPoints.length));
        if(mPointsCounts==null|| 
            mPointsCounts.length == 0){
              sb.append("Invalid data mPointsCounts must have value.");
        }else{
          
        int strokesCount = mPointsCounts.length;
        int pi = 0;
        // Points are walked the same way as in getStrokes, with pi shared across strokes.
        for(int si = 0;strokesCount > si;si++){
          int pc = mPointsCounts[si];
          sb.append(String.format("Stroke(%d) number of points:%d",si,pc));
          sb.append("\n");
          for(int i = 0;pc>i;i++,pi++){
            if(i>0){
              sb.append("\n");
            }
            sb.append("[");
            sb.append(mPoints[pi*2]);
            sb.append(",");
            sb.append(mPoints[pi*2 + 1]);
            sb.append("]");
          }
          sb.append("\n");
          
        }
          
        }
      }
	  sb.append("\n");
	  
	  sb.append("baseLine:");
	  sb.append(mBaseLine);
	  sb.append("\n");
	  
	  sb.append("topLine:");
	  sb.append(mTopLine);
	  sb.append("\n");
	  
	  sb.append("registedDate:");
	  sb.append(mRegistedDate);
	  sb.append("\n");

	  sb.append("learningType:");
	  sb.append(mLearningType);
	  sb.append("\n");

	  sb.append("index:");
	  sb.append(mIndex);
	  sb.append("\n");

	  sb.append("error:");
	  sb.append(mError);
	  
	  return sb.toString();
	}
}
