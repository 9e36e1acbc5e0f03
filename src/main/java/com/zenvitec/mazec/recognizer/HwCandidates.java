package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

/** 共通JavaDOC
 * @~ <h4>多言語対応、クラス名</h4>
 * <ul>
 *   <li>日本語：HwCandidates</li>
 *   <li>英語：HwCandidates</li>
 * </ul>
 * 
 * @~ <h4>説明</h4>
 * <ul>
 *   <li>日本語：一定数の連続した手書きストロークで構成された候補の集合、複数の候補から使用者が選択した候補を返します。</li>
 *   <li>英語：A set of contiguous handwriting strokes, consisting of a certain number of candidates, or returns the candidate that a user selects from multiple candidates. </li>
 * </ul>
 */
public class HwCandidates {
  
  private int mFirstStrokeIndex;
  private int mLastStrokeIndex;
  private HwCandidate[] mCandidates;
  private long[] mStrokeOrders;
  private int mSelectedIndex;
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#コンストラクター(二)/テキストと入力ストローク列の関係を記録し、HwCandidatesを返す</li>
   *   <li>英語：HwCandidates#constructor(2)/To record the relation between the texts and input stroke columns, and return HwCandidates</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>The candidates and stroke orders are copied into new arrays.</li>
   * <li>If selectedIndex is out of range of the candidates, 0 is used instead.</li>
   * </ul>
   * 
   * @param firstStrokeIndex 先頭ストロークのインデクス
   * @param lastStrokeIndex 末尾ストロークのインデクス
   * @param candidates 候補 一つの連続したストローク列について複数の候補がある場合をカバーするために配列とした
   * @param strokeOrders テキストと入力ストローク列の関係を記録するために、ストローク列とその画順の情報を保持する
   * @param selectedIndex 複数の候補のうち選択している候補のインデクス
   */
  //! constructor
  public HwCandidates(int firstStrokeIndex, int lastStrokeIndex, HwCandidate[] candidates, long[] strokeOrders
      ,int selectedIndex) {
    mFirstStrokeIndex = firstStrokeIndex;
    mLastStrokeIndex = lastStrokeIndex;
    // Only the arrays are copied, so later changes to the caller's arrays do not reach this
    // object, but the HwCandidate elements are shared. A null candidates or strokeOrders throws
    // NullPointerException.
    mCandidates = new HwCandidate[candidates.length];
    System.arraycopy(candidates, 0, mCandidates, 0, candidates.length);
    mStrokeOrders = new long[strokeOrders.length];
    System.arraycopy(strokeOrders, 0, mStrokeOrders, 0, strokeOrders.length);
    // An out-of-range index falls back to 0. For example, with 3 candidates an index of 5 or -1
    // becomes 0. With no candidates the index is still 0, so readers must check the length before
    // indexing.
    mSelectedIndex = 
        ((selectedIndex < 0) || (candidates.length <= selectedIndex))? 
            0 : 
              selectedIndex;    
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#clone/Objectを複製し、同じ値を持つ新しいHwCandidatesを生成</li>
   *   <li>英語：HwCandidates#clone/Duplicate Object and create new HwCandidates which has the same values</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>By using this method, create HwCandidates that has the same values as the object and return.</li>
   * </ul>
   * @return 生成した HwCandidates を返す。
   * 
   */
  //! Clone
  public HwCandidates clone() {
    // Going through the constructor copies both arrays again, so the clone and this object never
    // share arrays.
    return  new HwCandidates(
        mFirstStrokeIndex, mLastStrokeIndex, 
        mCandidates, mStrokeOrders, mSelectedIndex);    
  }  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#getter/再認識のために、選択候補に対応するストローク列を得る</li>
   *   <li>英語：HwCandidates#getter/For re-recognition, get stroke orders that correspond to the selected candidate</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Creates a new HwStrokes with the guidelines of the given strokes, holding the strokes whose stroke orders belong to this candidate set.</li>
   * <li>If any of those strokes is not found in the given strokes, null is returned.</li>
   * </ul>
   * 
   * @return 対応するストローク列
   */
   //! Gets target strokes ids.
  public HwStrokes getTargetStrokes(HwStrokes strokes){
    HwStrokes result = new HwStrokes();
    
    // ガイドラインの複製
    result.setGuidelinesWithTop(strokes.topLine() , strokes.baseLine());
    
    // ストロークの複製    
    int size = mStrokeOrders.length;
    // Strokes are added in the order of mStrokeOrders, not their order in the given strokes.
    for(int i=0;i < size;i++){
      HwStroke stroke = strokes.getStrokeByStrokeOrder(mStrokeOrders[i]);
      
      if(stroke != null){
        result.addStroke(stroke);
      }else{
        // A single missing stroke drops the whole result, so callers get either every stroke or
        // none. With no stroke orders the result is an empty HwStrokes that still carries the
        // guidelines.
        return null;
      }
    }
    
    return result;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#getter/最も確からしい候補を返す</li>
   *   <li>英語：HwCandidates#getter/To estimate and return the candidate which is most likely</li>
   * </ul>
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Returns the candidate at the selected index, or null if there are no candidates.</li>
   * </ul>
   * 
   * @return HwCandidate 最も確からしい候補文字列を含んだHwCandidate
   */
  //! Gets the most probable candidate or null if none.
  public HwCandidate getMostProbableCandidate(){
    // The length check is required because mSelectedIndex is 0 even when there are no candidates.
    if(mCandidates==null||mCandidates.length==0){
      return null;
    }
    return mCandidates[mSelectedIndex];
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#getter/選択されている候補文字列を返す</li>
   *   <li>英語：HwCandidates#getter/To return the selected candidate text</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Returns the text of the selected candidate, or an empty string if the selected index is out of range.</li>
   * </ul>
   * 
   * @return 選択されている候補文字列
   */
  //! Returns selected candidate's text.
  public String getSelectedString(){
    // With no candidates this returns an empty string instead of throwing.
    if(mSelectedIndex>=0&&mCandidates.length>mSelectedIndex){
      return mCandidates[mSelectedIndex].text;
    }
    return "";
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwCandidates#getter/候補の個数を返す</li>
   *   <li>英語：HwCandidates#getter/To return a number of candidates</li>
   * </ul>
   * 
   * @~<en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Returns the number of HwCandidate held by this HwCandidates.</li>
   * </ul>
   * @return 候補の個数
   */
  //! Returns candidate count.
  public int getCount(){
    return mCandidates.length;
  }  
  
  /**
   * 指定された位置にある候補を得ます。
   * 
   * @param index
   *          指定する候補位置
   * @return
   *          候補
   */
  public HwCandidate getCandidateAt(int index){
    if(index >= 0 && mCandidates.length > index){
      return mCandidates[index];
    }else{
      return null;
    }
  }
  
  public int firstStrokeIndex(){
    return mFirstStrokeIndex;
  }
  
  public int lastStrokeIndex(){
    return mLastStrokeIndex;
  }
  
  /**
   * This returns the internal array itself, so writing to it changes this object and every caller
   * that uses it.
   */
  public long[] getStrokeOrders(){
    return mStrokeOrders;
  }
}
