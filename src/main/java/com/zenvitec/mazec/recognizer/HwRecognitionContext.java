/*
 * Wraps a native recognition context handle and forwards each operation to MazecRACLibJNI with
 * that handle. A caller builds a RecognitionParam holding strokes, guidelines, word spacing,
 * filter, split and join positions and an execution context, then passes it to recognize.
 * recognize flattens the strokes into parallel primitive arrays for the native call and wraps the
 * returned handle in an HwRecognitionResult. The selection methods send the stroke orders held by
 * HwCandidates to the engine, so a chosen candidate or block is recorded against the same context.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.List;

/** 共通JavaDOC
  * @~ <h4>多言語対応、クラス名</h4>
  * <ul>
  *   <li>日本語：HwRecognitionContext</li>
  *   <li>英語：HwRecognitionContext</li>
  * </ul>
  * 
  * @~ <h4>説明</h4>
  * <ul>
  *   <li>日本語：認識に使用するネイティブの認識コンテキストを保持します。</li>
  *   <li>英語：Holds the native recognition context used for the recognition. </li>
  * </ul>
  */
public class HwRecognitionContext {
  /**
   * Holds the inputs of one recognize call; the constructor clones strokes and guidelines and
   * copies the position lists into new ArrayLists. strokes and guidelines must be non-null,
   * guidelines needs at least four entries because recognize reads indices 0 to 3, and the exec
   * context must be non-null because recognize calls getHandle on it.
   */
  public static class RecognitionParam{
    private HwStrokes 			    mStrokes;
    private int 				    mFilter;
    private float[] 		        mGuidelines;
    private float			        mWordspacingCoef;
    private List<Float>        mSplitPositions;
    private List<Float>        mJoinPositions;
	private RACExecContext		mRACExecContext;

    public RecognitionParam(
        HwStrokes strokes, int filter, float[] guidelines, float wordspaceCoef, 
        List<Float> splitPositions, List<Float> joinPositions, RACExecContext ersc){
    	mStrokes = strokes.clone();
    	mFilter = filter;
    	mGuidelines = guidelines.clone();
    	mWordspacingCoef = wordspaceCoef;
    	mRACExecContext = ersc;
    	// A null list stays null; toString then omits its line and recognize passes null for it.
    	mSplitPositions = (splitPositions == null)? null:new ArrayList<Float>(splitPositions);
    	mJoinPositions	= (joinPositions == null)? null:new ArrayList<Float>(joinPositions);
    }

	public com.zenvitec.mazec.RACExecContext execContext() {
		return mRACExecContext;
	}
	
	/**
	 * Dumps the stroke count, then for each stroke its index, point count and, if it has points,
	 * first and last point and bounds to two decimals, then filter, guidelines and any position
	 * lists that are set.
	 */
	@Override
	public String toString(){
	  StringBuilder sb = new StringBuilder();
	  
	  sb.append("Strokes:"); 
	  sb.append("count:");
	  sb.append(mStrokes.strokeCount());
	  sb.append("\n");
	  int strokesCount = mStrokes.strokeCount();
	  for(int i=0;strokesCount>i;i++){
	    HwStroke stroke = mStrokes.getStroke(i);
	    sb.append(i);
	    sb.append("-");
	    
	    int ptc =stroke.countOfPoints();
	    sb.append("pc:");
	    sb.append(ptc);
	    // Empty strokes print only their count, since get(0) and get(ptc-1) would throw on an
	    // empty list.
	    if(ptc>0){
	      List<PointF> points = stroke.points();
	      PointF s = points.get(0);
	      PointF e = points.get(ptc-1);
	      sb.append(String.format(" sp:[%.02f, %.02f] ep:[%.02f, %.02f]",s.x,s.y,e.x,e.y));
	      
	      RectF bb = stroke.bounds();
	      sb.append(" bounds:");
	      // Bounds print as left, top, width, height, not right and bottom.
	      sb.append(String.format("[%.02f, %.02f, %.02f, %.02f]",bb.left,bb.top,bb.width(),bb.height()));
	    }
	    
	    sb.append("\n");
	  }
	  
	  // filterをテキストで
	  sb.append("filter:");
	  sb.append(mFilter);
	  sb.append("\n");
	  
	  if(mGuidelines != null){
		  sb.append("guidelines:");
		  for(float gl:mGuidelines){
			  sb.append(gl);
			  sb.append(" ");
		  }
		  sb.append("\n");
	  }
	  
	  if(mSplitPositions != null){
		  sb.append("splitpos:");
		  for(float pos :mSplitPositions){
			  sb.append(pos);
			  sb.append(" ");
		  }
		  sb.append("\n");
	  }
	  
	  if(mJoinPositions != null){
		  sb.append("joinpos:");
		  for(float pos :mJoinPositions){
			  sb.append(pos);
			  sb.append(" ");
		  }
		  sb.append("\n");
	  }
	  
	  return sb.toString();
	}
  }
  /**
   * Native context handle from the constructor; every method passes it to the native layer
   * unchanged.
   */
  private long hContext;

  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionContext#コンストラクター/認識ResourceContextを生成</li>
   *   <li>英語：HwRecognitionContext#constructor/To generate the recognition ResourceContext</li>
   * </ul>
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Generate recognition ResourceContext.</li>
   * </ul>
   *
   * @param nativeHandle 認識ResourceContextの参照をnativeのコードから渡される値で受け取る。
   */
  //! create recognition context instance.
  public HwRecognitionContext(long nativeHandle) {
    hContext = nativeHandle;
  }

  public void setGuidelines(float guide1,float guide2,float guide3,float guide4){
    MazecRACLibJNI.setGuidelines(hContext, guide1, guide2, guide3, guide4);
  }

  public void setFilter(int filter) {
    MazecRACLibJNI.setFilter(hContext, filter);    
  }

  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionContext#recognize/手書きストローク列(と、ガイドラインなどの関連情報)を認識</li>
   *   <li>英語：HwRecognitionContext#recognize/To recognize handwriting strokes (and the related informations such as guideline)</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Recognizes the strokes in the given parameter and returns the result, or null if the recognition failed.</li>
   * </ul>
   * 
   * @param param
   *          ストローク列、ガイドライン(４つの要素)、フィルター、分割位置、結合位置、実行コンテキストなどの認識パラメータ
   */
  //! recognize return HwRecognitionResult instance. Don't forget to destroy it after use.
  public HwRecognitionResult recognize(RecognitionParam param){
    // The native call takes only primitive arrays, so the stroke list becomes a point count and
    // stroke order per stroke plus all x and all y values concatenated stroke after stroke.
    List<HwStroke> strokes = param.mStrokes.getStrokes();
	int strokesCount = strokes.size();
	
	// 各ストロークの点の数、ストロークID(画順)の配列を作成
	int[] ptv_count = new int[strokesCount];
	long[] strokeOrders = new long[strokesCount];
	int countSum = 0;
	// Example: strokes of 3 and 2 points give ptv_count {3, 2} and countSum 5, and later p_x[0..2]
	// come from the first stroke and p_x[3..4] from the second.
	for(int i=0;strokesCount>i;i++){
	  HwStroke stroke = strokes.get(i);
	  int pointCount = stroke.points().size();
	  ptv_count[i] = pointCount;
	  strokeOrders[i] = stroke.strokeOrder();
	  countSum += pointCount;
	}
	// X,Y座標を分離して配列に
	int index = 0;
	// countSum sizes both coordinate arrays exactly, so the second pass ends with index equal to
	// countSum.
	float[] p_x = new float[countSum];
	float[] p_y = new float[countSum];
	for(int i = 0;strokesCount > i; i++){
	  List<PointF> points = strokes.get(i).points();
	  int count = points.size();
	  for(int j=0;count > j;j++){
		PointF point = points.get(j);
		p_x[index] = point.x;
		p_y[index] = point.y;
		index++;
	  }
	}
	// 分割位置の配列化
	float splitpos[] = null;
	// A null or empty list both become a null array, so the native side sees no split positions
	// either way; index is reset because the coordinate loop used it.
	if(param.mSplitPositions != null &&
	   param.mSplitPositions.size() > 0){
      splitpos = new float[param.mSplitPositions.size()];
      index = 0;
      for(float pos:param.mSplitPositions){
    	splitpos[index] = pos;
     	index++;
      }
	}
	// 結合位置の配列化
	float joinpos[] = null;
	if(param.mJoinPositions != null &&
	   param.mJoinPositions.size() > 0){
      joinpos = new float[param.mJoinPositions.size()];
      index = 0;
      for(float pos:param.mJoinPositions){
    	joinpos[index] = pos;
     	index++;
      }
	}
	
	// 文字認識
    long nativeResult 
    	= MazecRACLibJNI.recognize(hContext, 
    							        p_x, p_y, ptv_count, strokeOrders,
    							        null,
    							        strokesCount,
    							        param.mGuidelines[0],
    							        param.mGuidelines[1],
    							        param.mGuidelines[2],
    							        param.mGuidelines[3],
    									param.mWordspacingCoef,
    									param.mFilter,
    									splitpos, joinpos,
    									param.mRACExecContext.getHandle());
    
    // A zero handle means recognition failed and null is returned; otherwise the new
    // HwRecognitionResult takes the handle and frees it in destroy or finalize.
    HwRecognitionResult result = null;
    
    if(nativeResult != 0){
      result = new HwRecognitionResult(nativeResult);
    }
    
    return result;
  }
  
  
  
  /**
   * エンジン内認識対象となっている手書きストローク列および認識時のガイドラインなどの関連情報をすべてクリアする。
   */
  //! clear handwriting input stroke row
  public void clearStrokes(){
    MazecRACLibJNI.clearStrokes(hContext);
  }

  /**
   * 認識時の単語間隔係数を設定する
   */ 
  public void setWordspacingCoef(float coef)
  {
    MazecRACLibJNI.setWordspacingCoef(hContext,coef);
  }

  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionContext#setter/１つのstroke列に対する文字候補の選択を行う</li>
   *   <li>英語：HwRecognitionContext#setter/To select the character candidate for one stroke column</li>
   * </ul>
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Passes the stroke orders of the given candidates and the selected text to the recognition engine.</li>
   * </ul>
   *
   */
  //! 1つのstroke列に対する文字候補の選択を行う
  public void setHwCandidateSelection(HwCandidates selCandidates, String text)
  {
            
    // Only the set's stroke orders go to the engine, together with text, not its candidates or
    // selected index; getStrokeOrders returns the internal array, which is only read here.
    long[]	order = selCandidates.getStrokeOrders();
    MazecRACLibJNI.setHwCandidateSelection(hContext, order, order.length, text, -1);
  }
  
  
  //! 連続する複数のstroke列に対する文字候補の選択を行う
  public void setHwBlockSelection(List<HwCandidates> selCandidatesList)
  {
    // 候補数とストロークオーダーの総数を取得し配列をnew
    int size = selCandidatesList.size();
    // sliceCounts[i] holds the stroke-order count of the i-th set and orders holds all sets'
    // orders end to end. Example: sets with 2 and 3 orders give sliceCounts {2, 3} and a
    // five-element orders whose first two come from the first set. An empty list sends empty
    // arrays and size 0.
    int[] sliceCounts = new int[size];
    int i = 0;
    int nSliceOrdersSum = 0;
    for(HwCandidates candidates:selCandidatesList){
      int count = candidates.getStrokeOrders().length;
      sliceCounts[i] = count;
      nSliceOrdersSum += count;
      i++;
    }
    long [] orders = new long[nSliceOrdersSum];
    
    // ストロークオーダーをコピー
    int t = 0;
    for(HwCandidates candidates:selCandidatesList){
      long[]	order = candidates.getStrokeOrders();
      int count = order.length;
      System.arraycopy(order, 0, orders, t, count);
      // t is the write offset, advanced by each set's length so the slices follow the order of
      // sliceCounts.
      t += count;
    }
    
    MazecRACLibJNI.setHwBlockSelection(hContext, orders, sliceCounts, size);
  }

  /**
   * 手書き文字候補の直前に選択された選択候補をクリアする
   */
  //! clear handwriting character candidate selection
  public void clearHwSelection()
  {
    MazecRACLibJNI.clearHwSelection(hContext);
  }
  
  public String getVersion(){
    return MazecRACLibJNI.getVersion(hContext);
  }
    
  //! get native object's handler
  public long getNativeContext()
  {
    return hContext;
  }
  
  /**
   * Does nothing, so the native context is not released when this object is collected.
   */
  @Override
  protected void finalize(){
  }
}
