/*
 * Keeps the x coordinates where recognized word blocks should be split or joined, tied to the
 * recognition result and per-word stroke blocks last given to setRecogResult. The add methods look
 * up the block area around x and drop positions of the opposite kind inside it. They then record x
 * only when it lies within the given strokes' horizontal bounds. setRecogResult drops positions
 * right of all blocks, shift moves positions at or after a coordinate, and ClearWithStrokes drops
 * positions covered by given strokes. isPositionContainedInSpace walks the candidates and blocks
 * together to test whether x lies in an empty block between two words.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.StringChecker;

import java.util.ArrayList;
import java.util.List;

public class RecognitionSegmentation {
	private List<Float> mSplitPositions = null;		// 単語分割する場所x座標リスト
    private List<Float> mJoinPositions = null;		// 単語結合する場所x座標リスト
    /**
     * Null until setRecogResult; while null, both add methods return false. Blocks with zero
     * strokes stand for spaces between words.
     */
    private List<HwStrokes> mStrokeBlocks = null;
    private HwRecognitionResult mRecogResult = null;
    
    public RecognitionSegmentation() {
    	mSplitPositions = new ArrayList<Float>();
        mJoinPositions   = new ArrayList<Float>();
    }
    
    /**
     * 指定x座標について、前後のブロックを一つに結合するよう設定する
     */
	public boolean addJoinPosition(float x, HwStrokes strokes)
	{
	    // Area of a pair of neighbouring non-empty blocks around x; empty means there is no such
	    // pair, so nothing changes and false is returned.
	    RectF areaForXPos = leftAndRightSideBlockAreaForXPos(x, mStrokeBlocks);
	    if ( areaForXPos.isEmpty() ) {
	        return false;
	    }
	    
	    // Split positions inside the pair are removed, so the same region is not both split and
	    // joined.
	    clearSplitPositionInRect(areaForXPos);
	    
	    RectF rect = strokes.innerBounds();
	    if ( rect.left<=x && x<=rect.right ) {
	    	mJoinPositions.add(x);
	    }
	    
	    // True is returned even when x lay outside the strokes and was not added, because the
	    // clearing above has already been done.
	    return true;
	}

    /**
     * 指定x座標について、そのブロック内で単語分割するよう設定する
     */
    public boolean addSplitPosition(float x, HwStrokes strokes)
    {
        // Only one non-empty block whose bounds contain x qualifies; an x in the gap between
        // blocks gives an empty area and false.
        RectF areaForXPos = containingBlockAreaForXPos(x, mStrokeBlocks);
        if ( areaForXPos.isEmpty() ) {
            return false;
        }
        
        clearJoinPositionInRect(areaForXPos);
        
        RectF rect = strokes.innerBounds();
        if (rect.left <=x && x<=rect.right) {
            mSplitPositions.add(x);
        }
        
        return true;
    }
    
    /**
     * 単語分割するx座標一覧を取得する
     */
    public List<Float> getSplitPosition()
    {
        // The live list is returned; shift later replaces it with a new list, so a reference kept
        // from here no longer tracks changes.
        return mSplitPositions;
    }
    
    /**
     * 単語統合するx座標一覧を取得する
     */
    public List<Float> getJoinPosition()
    {
    	return mJoinPositions;
    }
    
	/**
	 * 空白領域のx座標か否かを取得する
	 * @return true 空白領域内
	 */
	public boolean isPositionContainedInSpace(float xpos)
	{
	    if ( mStrokeBlocks == null ) {
	        return false;
	    }
	    return isPositionContainedInSpace(xpos, mRecogResult, mStrokeBlocks);
	}

	/**
	 * 指定x座標が、単語同士の間にある空白ブロック(画数0のブロック)の領域内にあるか判定する。
	 * @return true 空白領域内
	 */
	private static boolean isPositionContainedInSpace(float xpos, HwRecognitionResult recogResult, List<HwStrokes> strokeBlocks)
	{
	    // Candidates and blocks are walked in step: a candidate with empty text skips one block
	    // without updating prevText, and any other candidate consumes the zero-stroke blocks
	    // before its own block.
	    int size = strokeBlocks.size();
	    int blockIndex = 0;
	    String prevText = null;
	    boolean found = false;
	    HwStrokes foundBlock = null;
	    for ( HwCandidates candidates: recogResult.getCandidatesList() ) {
	        String text = candidates.getMostProbableCandidate().text;
	        if ( text.length() == 0 ) {
	            blockIndex++;
	            continue;
	        }
	        
	        // Consumes the zero-stroke blocks, remembering the last one, then consumes the first
	        // block that has strokes.
	        while ( blockIndex < size ) {
	            HwStrokes strokes = strokeBlocks.get(blockIndex++);
	            if ( strokes.strokeCount() > 0 ) {
	                break;
	            }
	            foundBlock = strokes;
	            found = true;
	        }
	        
	        // Accepts x only after a zero-stroke block, when this text is not a single space and
	        // the StringChecker checks pass for the previous and current text; the left edge is
	        // exclusive and the right edge inclusive.
	        if ( !text.equals(" ") && found && prevText!=null && StringChecker.tailWordString(prevText) && StringChecker.headWordString(text) ){
	            RectF rect = foundBlock.outerBounds();
	            if ( rect.left<xpos && xpos<=rect.right ) {
	                return true;
	            }
	        }
	        // Resets so that a space block counts only for the candidate directly after it.
	        found = false;
	        prevText = text;
	    }
	    
	    return false;
	}
    
    /**
     * クリア
     */
    public void Clear() {
    	if (mJoinPositions != null) {
            mJoinPositions.clear();
        }
        if (mSplitPositions != null) {
            mSplitPositions.clear();
        }
    }
    
	/**
     * 指定したストローク領域に関し単語分割／統合位置をクリアする。
     */
    public void ClearWithStrokes(HwStrokes strokes)
    {
        // Clears both kinds of position inside the horizontal range of the given strokes.
        RectF rect = strokes.innerBounds();
        clearSplitPositionInRect(rect);
        clearJoinPositionInRect(rect);

        if ( mStrokeBlocks == null ) {
            return;
        }
        
        // Also clears join positions inside any block that shares a stroke with the given strokes,
        // matched by stroke order, even where that block extends beyond their bounds.
        for ( HwStrokes block: mStrokeBlocks ) {
            int count = block.strokeCount();
            for ( int index=0; index<count; index++ ) {
                if ( strokes.getStrokeByStrokeOrder(block.getStroke(index).strokeOrder()) != null ) {
                    clearJoinPositionInRect(block.innerBounds());
                }
            }
        }
    }
    
    /**
     * 認識結果を設定する。
     * @param recogResult 認識結果
     * @param strokeBlocks 各単語のストローク一覧
     */
	public void setRecogResult(HwRecognitionResult recogResult, List<HwStrokes> strokeBlocks)
    {
        mRecogResult = recogResult;
        mStrokeBlocks = strokeBlocks;
        // Runs after both fields are set, so the rightmost block edge comes from the new blocks.
        cleanup();
    }
	
	/**
     * 指定した xpos 以降の領域に関し、単語分割／統合位置をシフトする。
     */
    public void shift(float delta, float xpos, List<Float> exceptions)
    {
        // Exceptions are matched by Float equality and keep their value. E.g. positions {10, 50},
        // xpos 30 and delta 5 with no exceptions become {10, 55}. exceptions must not be null.
        if ( mSplitPositions != null ) {
            List<Float> dst = new ArrayList<Float>(mSplitPositions.size());
            for ( float x: mSplitPositions ) {
                if ( exceptions.indexOf(x) >= 0 ) {
                    dst.add(x);
                } else if ( x >= xpos ) {
                    dst.add(x+delta);
                } else {
                    dst.add(x);
                }
            }
            mSplitPositions = dst;
        }
        
        if ( mJoinPositions != null ) {
            List<Float> dst = new ArrayList<Float>(mJoinPositions.size());
            for ( float x: mJoinPositions ) {
                if ( exceptions.indexOf(x) != -1 ) {
                    dst.add(x);
                } else if ( x >= xpos ) {
                    dst.add(x+delta);
                } else {
                    dst.add(x);
                }
            }
            mJoinPositions = dst;
        }
    }
    
    private void cleanup()
    {
        if ( mStrokeBlocks == null ) {
            return;
        }
        // Rightmost right edge over all blocks, starting from 0.
        float position = 0;
        for ( HwStrokes block: mStrokeBlocks ) {
            RectF rect = block.innerBounds();
            if ( position < rect.right ) {
                position = rect.right;
            }
        }
        // Band from that edge to 10000 beyond it; the clear methods test x only, so the zero
        // height does not matter, and a position exactly on the edge is also removed.
        RectF rect = new RectF(position, 0, position+10000, 0);
        clearJoinPositionInRect(rect);
        clearSplitPositionInRect(rect);
    }

    private void clearSplitPositionInRect(RectF rect)
    {
        if ( mSplitPositions == null ) {
            return;
        }
        // Matches are collected first and removed afterwards so the list is not changed while
        // being indexed; remove(Object) drops one equal entry for each collected match.
        List<Float> removePositions = new ArrayList<Float>();
        for ( int ii=0,size=mSplitPositions.size(); ii<size; ++ii ) {
        	float x = mSplitPositions.get(ii);
            if ( rect.left<=x && x<=rect.right ) {
                removePositions.add(mSplitPositions.get(ii));
            }
        }
        
        for ( float removePosition: removePositions ) {
        	mSplitPositions.remove(removePosition);
        }
    }
    
    private void clearJoinPositionInRect(RectF rect)
    {
        if ( mJoinPositions == null ) {
            return;
        }
        List<Float> removePositions = new ArrayList<Float>();
        for ( int ii=0,size=mJoinPositions.size(); ii<size; ++ii ) {
        	float x = mJoinPositions.get(ii);
            if ( rect.left<=x && x<=rect.right ) {
                removePositions.add(mJoinPositions.get(ii));
            }
        }
        
        for ( float removePosition: removePositions ) {
        	mJoinPositions.remove(removePosition);
        }
    }
    
    
    /**
     * 指定x座標を内包する単語ブロックの領域を返す
     */
    private static RectF containingBlockAreaForXPos(float xpos, List<HwStrokes> strokeBlocks)
    {
        if ( strokeBlocks == null ) {
            return new RectF();
        }
        
        // Zero-stroke (space) blocks are ignored when searching.
        List<HwStrokes> validBlocks = new ArrayList<HwStrokes>(strokeBlocks.size());
        for ( HwStrokes strokes: strokeBlocks ) {
            if ( strokes.strokeCount() > 0 ) {
                validBlocks.add(strokes);
            }
        }
        
        for ( HwStrokes strokes: validBlocks ) {
            RectF rect = strokes.innerBounds();
            if ( rect.left<=xpos && xpos<=rect.right ) {
                return rect;
            }
        }
        return new RectF();
    }
    
    /**
     * 指定x座標近辺にあるブロック領域を返す
     * 　隣接するブロック2つを含む領域x座標の中点が近い方を返す
     */
    private static RectF leftAndRightSideBlockAreaForXPos(float xpos, List<HwStrokes> strokeBlocks)
    {
        if ( strokeBlocks == null ) {
            return new RectF();
        }
        
        List<HwStrokes> validBlocks = new ArrayList<HwStrokes>(strokeBlocks.size());
        for ( HwStrokes strokes: strokeBlocks ) {
            if ( strokes.strokeCount() > 0 ) {
                validBlocks.add(strokes);
            }
        }

        int blockCount = validBlocks.size();
        if ( blockCount == 0 ) {
            return new RectF();
        } else if ( blockCount == 1 ) {
            RectF rect = validBlocks.get(0).innerBounds();
            if ( rect.left<=xpos && xpos<=rect.right ) {
                return rect;
            } else {
                return new RectF();
            }
        }
        
        // At most two pairs can be kept, because an x inside a middle block falls in both the pair
        // to its left and the pair to its right.
        RectF[] areaList = new RectF[2];
        int foundNum = 0;
        for ( int index=1; index < blockCount; index++ ) {
            HwStrokes validBlock0 = validBlocks.get(index-1);
            HwStrokes validBlock1 = validBlocks.get(index);
            RectF rect0 =  validBlock0.innerBounds();
            // A copy is made so the union does not change the rect obtained from innerBounds.
            RectF rect = new RectF(rect0.left, rect0.top, rect0.right, rect0.bottom);
            rect.union(validBlock1.innerBounds());
            if ( rect.left <= xpos && xpos <= rect.right ) {
                areaList[foundNum++] = rect;
                if ( foundNum == 2 ) {
                    break;
                }
            }
        }
        
        if ( foundNum == 0 ) {
            return new RectF();
        } else if ( foundNum == 1 ) {
            return areaList[0];
        }
        
        // Picks the pair whose midpoint is closer to x, preferring the left pair on a tie; e.g.
        // pairs spanning 0-100 and 60-160 with x=70 have midpoints 50 and 110, distances 20 and
        // 40, so the first pair is returned.
        float xpos0 = (areaList[0].left+areaList[0].right)/2;
        float xpos1 = (areaList[1].left+areaList[1].right)/2;
        if ( Math.abs(xpos-xpos0) <= Math.abs(xpos-xpos1) ) {
            return areaList[0];
        } else {
            return areaList[1];
        }
    }
}
