package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.StrokeBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 共通JavaDOC
  * @~ <h4>多言語対応、クラス名</h4>
  * <ul>
  *   <li>日本語：HwRecognitionResult</li>
  *   <li>英語：HwRecognitionResult</li>
  * </ul>
  * 
  * @~ <h4>説明</h4>
  * <ul>
  *   <li>日本語：入力されたストローク列に対し、候補の集合、ストロークブロック分割情報、トップ候補文字列を返します。　また、選択状態を再設定するためのsetActiveメソッドも用意されています。</li>
  *   <li>英語：Corresponding to an input stroke columns, the candidates, the stroke block division and the top candidate text string are returned. In addition, setActive method for resetting the selection state is also available.  </li>
  * </ul>
  */
public class HwRecognitionResult {
  
  /**
   * The value is 0 once the native result has been destroyed. Every later native call receives
   * that 0.
   */
  private long hHwrResult = 0;
  
  private StrokeBlock[] mStrokeBlocks = null;
  private String mTopCandidateString = null;
  /**
   * The candidates, blocks and top string are read from native lazily by the first getter.
   * setActive and selectCandidate clear this flag so the next getter reads them again.
   */
  private boolean mRetrievedFlag = false;

  private ArrayList<HwCandidates> mCandidatess;
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#コンストラクター/ネイティブから渡されたハンドルを元に、候補リストを準備・生成</li>
   *   <li>英語：HwRecognitionResult#constructor/Prepare the candidate list for the handle passed from the native layer</li>
   * </ul>
   *  @~ <en>
   * @param hResult ネイティブのオブジェクトに対応するアドレス
   */
  //! constructor
  public HwRecognitionResult(long hResult)
  {
    hHwrResult = hResult;
    mCandidatess = new ArrayList<HwCandidates>();    
  }
  
  @Override
  public void finalize(){
    // destroy zeroes the handle, so an explicit destroy followed by finalization releases the
    // native result only once.
    destroy();
  }
  
  public void destroy(){
    if(hHwrResult != 0){
      MazecRACLibJNI.HwRecognitionResult_destroy(hHwrResult);
      hHwrResult = 0;
    }
  }
  
  //! get native object's handler
  public long getHandle()
  {
    return hHwrResult;
  }

  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/ネイティブの認識結果を取得</li>
   *   <li>英語：HwRecognitionResult#getter/Acquire the native recognition result</li>
   * </ul>
   * @~ <en>
   * 内部属性Candidates、StrokeBlocks、トップ候補文字列を再設定します。
   * <p>
   * 取得に失敗した場合は空の値を設定します。
   * </p>
   */
  private void retrieveResult()
  {
    // The list is cleared first so that a repeated retrieval replaces the candidates instead of
    // appending to them.
    mCandidatess.clear();
    int num = MazecRACLibJNI.HwRecognitionResult_getCandidatesCount(hHwrResult);
    for(int i=0;i< num;i++){
      HwCandidates candis
          = MazecRACLibJNI.HwRecognitionResult_getCandidatesAt(hHwrResult, i);
      if(candis == null){
        // Retrieval stops at the first null. The size check below then sees the shortfall and
        // empties everything.
        break;
      }
      mCandidatess.add(candis);
    }

    // インスタンス、変数の初期化
    mStrokeBlocks = MazecRACLibJNI.HwRecognitionResult_getStrokeBlocks(hHwrResult);
    // The top candidate string joins blocks with a single space.
    mTopCandidateString = MazecRACLibJNI.HwRecognitionResult_getTopCandidateString(hHwrResult, " ");

    // ネイティブコードからのリターン値が正しく取れなかったとき
    if (mCandidatess.size()!= num ||
    	mStrokeBlocks == null ||
    	mTopCandidateString == null) {
    	// 認識結果返却値を空に設定する
    	mCandidatess.clear();
    	// A partial failure empties every cached value rather than leaving some of them filled, so
    	// the getters never return null.
    	mStrokeBlocks = new StrokeBlock[0];
    	mTopCandidateString = "";
    }
    
    // The flag is set even after a failure, so the native layer is not queried again until
    // setActive or selectCandidate clears it.
    mRetrievedFlag = true;
  }
  
  public List<HwCandidates> getCandidatesList(){
    if(!mRetrievedFlag){retrieveResult();}
    return mCandidatess;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#setter/表示を再現するために選択、非選択の状態を設定する</li>
   *   <li>英語：HwRecognitionResult#setter/Set the selection and non-selection state in order to reproduce the Display</li>
   * </ul>
   * 
   * @~<en> 
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>The stroke orders of all given candidates are joined into one array together with the count per candidate and passed to the native layer. The cached result is invalidated.</li>
   * </ul>
   * 
   * @param selects
   *          選択状態にする位置を設定したHwCandidatesのリスト
   * @return 設定されたか否かbool型（true：設定した、false：設定に失敗）
   */
  public boolean setActive(List<HwCandidates> selects){
    // Stroke orders are flattened the same way as in HwRecognitionContext.setHwBlockSelection. For
    // example, 2 and 3 orders give candiCount {2,3} and a 5-element orders array.
    int nSelectsLen = selects.size();
    int[] candiCount = new int[nSelectsLen];
    int nSliceOrdersSum = 0;
    for(int i=0;i < nSelectsLen;i++){
      int orderCount = selects.get(i).getStrokeOrders().length;
      candiCount[i] = orderCount;
      nSliceOrdersSum += orderCount;
    }
    long [] orders = new long[nSliceOrdersSum];  
    int t=0;
    for(HwCandidates candidates:selects){
      long[]  order = candidates.getStrokeOrders();
      int count = order.length;
      System.arraycopy(order, 0, orders, t, count);
      t += count;
    }
    
    // The cache is invalidated before the native call, so it is re-read even when the call returns
    // false.
    mRetrievedFlag = false;
    mTopCandidateString = null;
    return MazecRACLibJNI.HwRecognitionResult_setActive(hHwrResult, orders, candiCount, nSelectsLen);
  }
      

  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/サイズを取得</li>
   *   <li>英語：HwRecognitionResult#getter/Acquire size</li>
   * </ul>
   * @~<en> 
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Return the number of HwCandidates.</li>
   * </ul>
   * 
   * @return 候補のcount
   */
  //! Returns HwCandidatess count.
  public int getCount(){
    if(!mRetrievedFlag){retrieveResult();}
    
    return mCandidatess.size();
  }
  
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/指定した位置のHwCandidatesを戻す</li>
   *   <li>英語：HwRecognitionResult#getter/Return the HwCandidates of the specified position</li>
   * </ul>
   * @~<en> 
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Return the candidates of the specified position, or null if it is out of range.</li>
   * </ul>
   *
   * @param position
   *          指定位置
   * @return HwCandidates
   */
  public HwCandidates getCandidates(int position){
    if(!mRetrievedFlag){retrieveResult();}
    HwCandidates candidates = null;
    if(position >= 0 && 
        position < mCandidatess.size()){
      candidates = mCandidatess.get(position);
    }
    return candidates;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#setter/指定位置の候補として文字列を選択する</li>
   *   <li>英語：HwRecognitionResult#setter/Select the given text as the candidate at the specified position</li>
   * </ul>
   * 
   * @~ <en>
   * @param index
   * 			HwCandidiatesセットでのインデックス位置
   * @param text
   * 			選択する文字列
   * @return boolean
   * 			選択されたか否か
   */
  //! select candidate text at the specified index.
  public boolean selectCandidate(int index, String text){
    // The cache is invalidated before the native call, so the next getter re-reads it whether or
    // not the selection succeeded.
    mRetrievedFlag = false;
    return MazecRACLibJNI.HwRecognitionResult_selectCandidate(hHwrResult, index, text, -1);
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/入力ストローク群のブロック分割状態の取得</li>
   *   <li>英語：HwRecognitionResult#getter/Acquire the block division status of the input stroke group</li>
   * </ul>
   * 
   * @return 入力ストローク群のブロック分割状態
   */
  //! get stroke blocks.
  public List<StrokeBlock> getStrokeBlocks(){
    if(!mRetrievedFlag){retrieveResult();}
    // The list is a fixed-size view over the cached array; add and remove throw.
    return Arrays.asList(mStrokeBlocks);
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/トップ候補文字列を取得</li>
   *   <li>英語：HwRecognitionResult#getter/Acquire a candidate</li>
   * </ul>
   * @~ <en>
   * @~ <h4>Description in English</h4>
   * <ul>
   * <li>Return the top candidate text string, with blocks separated by a space.</li>
   * </ul>
   * 
   * @return トップ候補文字列
   */
  //! get candidate string.
  public String getTopCandidateString(){
    if(!mRetrievedFlag){retrieveResult();}
    return mTopCandidateString;
  }
  
  /** 共通JavaDOC
   * @~ <h4>多言語対応、メソッド名/機能</h4>
   * <ul>
   *   <li>日本語：HwRecognitionResult#getter/stとedの範囲の代替候補ブロックのリストを取得</li>
   *   <li>英語：HwRecognitionResult#getter/Acquire the alternative candidate blocks for the range st to ed</li>
   * </ul>
   * 
   * @~ <en>
   * @param st
   * 			始点インデックス値
   * @param ed
   * 			終点インデックス値
   * @return List<List<HwCandidates>>
   * 			指定した範囲内でのHwCandidatesのリストを要素としたリスト
   */
  public List<List<HwCandidates>> getAltCandidates(int st, int ed){
    // 戻り値インスタンス
    List<List<HwCandidates>> retBlocks = new ArrayList<List<HwCandidates>>();
    // 各ブロック内の候補リスト取得
    int g_altBlocksCount = MazecRACLibJNI.HwRecognitionResult_getAltBlocksCount(hHwrResult, st, ed);
    // This is not cached and does not use mRetrievedFlag, so each call queries native again. A
    // count of 0 or less gives an empty list.
    if(g_altBlocksCount > 0){
      for(int i=0; i < g_altBlocksCount;i++){
        // 各ブロック毎
        HwCandidates[] candidatesArray =
            MazecRACLibJNI.HwRecognitionResult_getAltBlocks(hHwrResult, i);
        // Null blocks are skipped, so the result can be shorter than the count and positions in it
        // do not always equal native block indices.
        if(candidatesArray != null){
          retBlocks.add(Arrays.asList(candidatesArray));
        }
      }
    }
    
    return retBlocks;
  }
}
