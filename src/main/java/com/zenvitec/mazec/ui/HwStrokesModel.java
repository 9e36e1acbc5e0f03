/*
 * Keeps the handwritten strokes and the four guideline values for the writing area, and tells
 * registered listeners about every change. Most editing methods first take a clone of the strokes
 * as a "before" snapshot, change the live strokes, advance the change counter, and then report the
 * strokes added and removed by comparing stroke orders against that snapshot. Strokes written
 * against a different top and base line are rescaled into the model's band before they are stored.
 * diviededStrokesListByStrokeBlocks cuts the strokes into per-word or per-character groups,
 * line-reduces any stroke that still holds its original points, and moves each group into local
 * coordinates.
 */
package com.zenvitec.mazec.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.LineReducer;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeTouch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HwStrokesModel {

	/**
	 * Delta given to the LineReducer that diviededStrokesListByStrokeBlocks uses for strokes that
	 * still carry their original points.
	 */
	static private final double INPUT_LINEREDUCER_DELTA = 0.75;

	/**
	 * Multiplier on the editing-area height (guideline bottom minus guideline top) that gives the
	 * width limit setStrokes passes to mergeStrokesArray.
	 */
	public static final int MAX_VIEW_WIDTH_COEF = 10;
	

    private HwStrokes mStrokes = null;

    private ArrayList<HwStrokeListener> mListeners = new ArrayList<HwStrokeListener>();
    
    /**
     * Starts at the wall-clock time in milliseconds, but after that it only grows by one per
     * change, so it works as an increasing change stamp and not as a real time.
     */
    private long mLastStrokeRelatedActionTime = System.currentTimeMillis();
    
    /**
     * The top line and base line bound the writing band that strokes are normalized into, 0 to 100
     * by default; the guideline top and bottom bound the whole editing area.
     */
    private float mTopLine     = 0.0f;
    private float mBaseLine    = 100.0f;
    private float mGuidelineTop    = 0.0f;
    private float mGuidelineBottom = 100.0f;
    
    
    public HwStrokesModel()
    {
        mStrokes = new HwStrokes();
        mStrokes.setGuidelinesWithTop(mTopLine, mBaseLine);
    }
    
    public void addListener(HwStrokeListener listener)
    {
        mListeners.add(listener);
    }
    
    public void removeListener(HwStrokeListener listener)
    {
        mListeners.remove(listener);
    }
    
    public void clearListeners()
    {
    	mListeners.clear();
    }

    /**
     * Increments the value instead of reading the clock, so two changes made within the same
     * millisecond still get different stamps.
     */
    public long updateLastStrokeRelatedActionTime(){
        ++mLastStrokeRelatedActionTime;
        
        return mLastStrokeRelatedActionTime;
    }
    
    public long getLastStrokeRelatedActionTime(){
        return mLastStrokeRelatedActionTime;
    }
    

    public boolean hasStrokes() {
    	return mStrokes.strokeCount() > 0;
    }
    
    public HwStrokes getHwStrokes() {
    	return mStrokes;
    }

    /**
     * The transform is applied to a clone, so the model's own strokes keep their coordinates; a
     * null matrix gives an untransformed copy.
     */
    public HwStrokes getHwStrokes(Matrix matrix)
    {
        HwStrokes result = mStrokes.clone();
        if (matrix == null) {
            return result;
        }
        result.transform(matrix);
        
        return result;
    }
    
    /**
     * Maps the stroke from the caller's band into the model's band: shift its top line to 0, scale
     * both axes by the ratio of band heights, then shift to mTopLine. For a caller band of 20..60
     * and a model band of 0..100, k = 100/40 = 2.5, so y = 40 becomes (40-20)*2.5+0 = 50.
     * Listeners receive the added stroke with a null removal list, not a diff.
     */
    public void addStroke(HwStroke stroke, float topLine, float baseLine)
    {
        if (mTopLine != topLine || mBaseLine != baseLine) {
            float y, k;
            Matrix matrix = new Matrix();
            k = (mBaseLine - mTopLine) / (baseLine - topLine);
            y = - topLine;
            matrix.setTranslate(0, y);
            matrix.postScale(k, k);
            y = mTopLine;
            matrix.postTranslate(0, y);
            stroke = stroke.transform(matrix);
        }
        
        mStrokes.addStroke(stroke);
        updateLastStrokeRelatedActionTime();
        
        List<HwStroke> strokesAdded = new ArrayList<HwStroke>();
        strokesAdded.add(stroke);
        for (HwStrokeListener listener : mListeners) {
            listener.notifyStrokeUpdated(strokesAdded, null);
        }
    }
    
    /**
     * Unlike the overload above, this one does no rescaling and leaves the change counter as it
     * is.
     */
    public void addStroke(HwStroke stroke)
    {
        mStrokes.addStroke(stroke);

        List<HwStroke> strokesAdded = new ArrayList<HwStroke>();
        strokesAdded.add(stroke);
        for (HwStrokeListener listener : mListeners) {
            listener.notifyStrokeUpdated(strokesAdded, null);
        }
    }
    

    /**
     * A positive gap groups the strokes into word blocks; zero or a negative gap gives
     * per-character blocks.
     */
    public List<StrokeBlock> getStrokeBlocks(float wordGap) {
        
        if (wordGap > 0) {
            return mStrokes.divideToWordStrokes(wordGap);
        } else {
            return mStrokes.divideToCharStrokes();
        }
        
    }
    
    public List<HwStrokes> diviedeStrokesListForKakinagashi(float gap) {
        
        List<StrokeBlock> strokeBlocks = getStrokeBlocks(gap);
        
        return diviededStrokesListByStrokeBlocks(strokeBlocks);
    }
    
    public List<HwStrokes> diviededStrokesListByStrokeBlocks(List<StrokeBlock> strokeBlocks) 
    {
        return diviededStrokesListByStrokeBlocks(mStrokes, strokeBlocks);
    }

    /**
     * Builds one HwStrokes per block, carrying the model's guidelines and the block's strokes
     * looked up by stroke order. Orders that src does not hold are skipped. The result list keeps
     * the same order as strokeBlocks.
     */
    public List<HwStrokes> diviededStrokesListByStrokeBlocks(HwStrokes src, List<StrokeBlock> strokeBlocks) 
    {
        int charCount = strokeBlocks.size();
        ArrayList<HwStrokes> result = new ArrayList<HwStrokes>(charCount);

        float adjustLeft = 0.0f;
        float adjustBottom = -mBaseLine;

        Matrix matrix = new Matrix();

        // A single reducer is created on first need and reused for every later stroke, with
        // initSequential resetting it for each one. Its pen-attribute list is created only if the
        // stroke that triggers creation has pen type 4.
        LineReducer lineReducer = null;

        for (StrokeBlock charStrokeBlock : strokeBlocks) {

            HwStrokes charHwStrokes = new HwStrokes();
            charHwStrokes.setGuidelinesWithTop(mTopLine, mBaseLine);

            
            for (long strokeOrder : charStrokeBlock.strokeOrders) {

                HwStroke srcStroke = src.getStrokeByStrokeOrder(strokeOrder);
                if (srcStroke == null) {
                    continue;
                }
                
                int pentype = srcStroke.getStrokeStyle().getPenType();

                List <StrokeTouch> lineReduceOriginalPoints = srcStroke.getLineReduceOriginalPoints();
                if (lineReduceOriginalPoints != null) {
                	if (lineReducer == null) {
                		lineReducer = new LineReducer();
                		lineReducer.reducedPoints = new ArrayList<PointF>();
                		lineReducer.segmentAttr = new ArrayList<Byte>();
                		
                		if (pentype == 4) {
                			lineReducer.penAttr = new ArrayList<Byte>();
                		}
                		
                        lineReducer.delta = INPUT_LINEREDUCER_DELTA; 

                	}
                	
            		lineReducer.initSequential();

                	// For pen type 4, the touch times are passed along with the points.
                	if (pentype == 4) {
			    		lineReducer.reducePoints(StrokeTouch.convertToPoints(lineReduceOriginalPoints),
			    								 StrokeTouch.convertToTimes(lineReduceOriginalPoints));
	                } else {
                		lineReducer.reducePoints(StrokeTouch.convertToPoints(lineReduceOriginalPoints));
	                }


    				// The reduced data goes onto a clone, not onto the stroke object taken from
    				// src. Original points are cleared so the result is not reduced again.
    				srcStroke = srcStroke.clone();

    				srcStroke.setLineReduceDelta((float)lineReducer.delta);
    				srcStroke.setPoints(lineReducer.reducedPoints);
                    srcStroke.setLineReduceSegmentAttr(lineReducer.segmentAttr);
                    srcStroke.setLineReducePenAttr(lineReducer.penAttr);
    				srcStroke.setLineReduceOriginalPoints(null);
                }

                charHwStrokes.addStroke(srcStroke);
            }

            

            RectF outerBounds = charStrokeBlock.outerBounds;            
            charHwStrokes.setOuterBounds(new RectF(outerBounds));
                        
            adjustBottom = - mBaseLine;
            matrix.reset();
            // shift by the right edge of the previous block
            matrix.setTranslate(- adjustLeft, adjustBottom);
            charHwStrokes.transform(matrix);
            adjustLeft = outerBounds.right;
            
            result.add(charHwStrokes);
 
        }

        return result;
    }

    
    /**
     * Order: area top, top line, base line, area bottom.
     */
    public float[] getGuidelines()
    {
        float[] guidelines = new float[4];
        
        guidelines[0] = mGuidelineTop;
        guidelines[1] = mTopLine;
        guidelines[2] = mBaseLine;
        guidelines[3] = mGuidelineBottom;
        
        return guidelines;
    }
    
    public float getGuideline1() {
        return mGuidelineTop;
    }

    public float getGuideline2() {
        return mTopLine;
    }
    
    public float getTopLine() {
        return mTopLine;
    }

    public float getGuideline3() {
        return mBaseLine;
    }

    public float getBaseLine() {
        return mBaseLine;
    }
    
    public float getGuideline4() {
        return mGuidelineBottom;
    }

    public float getHeight() {
        return mGuidelineBottom - mGuidelineTop;
    }
    
    /**
     * Does nothing when all four values are unchanged, so listeners get no notification and the
     * counter stays put. Otherwise the new band is pushed into the stored strokes.
     */
    public void setGuidelines(float guideTop, float guide1, float guide2, float guideBottom)
    {
        if (mTopLine == guide1 && mBaseLine == guide2 && mGuidelineTop == guideTop && mGuidelineBottom == guideBottom) {
            return;
        }
        
        mTopLine = guide1;
        mBaseLine = guide2;
        mGuidelineTop = guideTop;
        mGuidelineBottom = guideBottom;

        mStrokes.updateGuidelinesWithTop(mTopLine, mBaseLine);

        updateLastStrokeRelatedActionTime();
        
        for (HwStrokeListener listener : mListeners) {
            listener.notifyGuidelineUpdated();
        }
    }
    

    /**
     * Shifts the strokes of character charIndex and of every later character in recogResult. It
     * returns silently on a zero shift, a null result or an index out of range.
     */
    public void shiftStrokes(float shiftAmount, int charIndex, HwRecognitionResult recogResult)
    {
        if (shiftAmount == 0) {
            return;
        }
        
        if (recogResult == null) {
            return;
        }

        int nCharacterCount = recogResult.getCount();
        if (charIndex < 0 || charIndex >= nCharacterCount) {
            return;
        }

        Object context = getStrokeUpdateContext();
        ArrayList<HwStroke> targetStrokes = new ArrayList<HwStroke>(nCharacterCount);
        for (int i = charIndex; i < nCharacterCount; ++i) {
            HwStrokes strokes = recogResult.getCandidates(i).getTargetStrokes(mStrokes);
            targetStrokes.addAll(strokes.getStrokes());
        }

        this.mStrokes.shiftStrokes(shiftAmount, targetStrokes);


        updateLastStrokeRelatedActionTime();
        
        // The start position reported is the left edge of the first collected stroke, or NaN when
        // no strokes were collected.
        fireStrokeShiftedAndUpdated(targetStrokes.size() > 0 ? targetStrokes.get(0).bounds().left : Float.NaN, shiftAmount, context);
    }
    
    

    /**
     * Strokes are split at the cursor first, so the pieces on each side can move independently;
     * listeners get the positive shift amount.
     */
    public void insertSpace(float cursorPos, float shiftAmount, Map<HwStroke, HwStroke[]> splitedHwImg)
    {
        if (shiftAmount == 0) {
            return;
        }
        
        Object context = getStrokeUpdateContext();

        splitStroke(splitedHwImg);

        mStrokes.insertSpace(cursorPos, shiftAmount);

        updateLastStrokeRelatedActionTime();
        
        fireStrokeShiftedAndUpdated(cursorPos, shiftAmount, context);
    }

    public void deleteSpace(float cursorPos, float shiftAmount, Map<HwStroke, HwStroke[]> splitedHwImg)
    {
        if (shiftAmount == 0) {
            return;
        }
        
        Object context = getStrokeUpdateContext();

        splitStroke(splitedHwImg);
        
        mStrokes.deleteSpace(cursorPos, shiftAmount);

        updateLastStrokeRelatedActionTime();
        
        // Reported as a negative shift so listeners see the strokes move left.
        fireStrokeShiftedAndUpdated(cursorPos, -shiftAmount, context);
    }

    
    /**
     * The map sends each original stroke to the pieces that replace it. After the replacements,
     * every stroke whose order is at or above the smallest replaced order is re-cloned with a new
     * stroke order, so the order-based diff in getStrokeDiffOnUpdate lists those strokes as
     * removed and added instead of unchanged.
     */
    private void splitStroke(Map<HwStroke, HwStroke[]> splitedHwImg){
        if (splitedHwImg != null && splitedHwImg.size() != 0)
        {
            // Holds the smallest stroke order among the replaced keys; starting from
            // Long.MAX_VALUE makes the first key's order always win.
            long maxFixedStrokeOrder = Long.MAX_VALUE;
            
            Set<Entry<HwStroke, HwStroke[]>> entries = splitedHwImg.entrySet();

            for (Entry<HwStroke, HwStroke[]> entry : entries){
            
                mStrokes.replaceStroke(entry.getKey(), entry.getValue());
                
                long strokeOrder = entry.getKey().strokeOrder();
                if(maxFixedStrokeOrder > strokeOrder){
                  maxFixedStrokeOrder = strokeOrder;
                }
                
            }
            
            int strokeCount = mStrokes.strokeCount();
            
            for(int i = 0; i < strokeCount; ++i){
                minimumEditStrokeOrder:
                    for(int t = 0;  t < splitedHwImg.size(); ++t){                                               
                        HwStroke oldStroke = mStrokes.getStroke(i);
                        if(oldStroke.strokeOrder() >= maxFixedStrokeOrder){
                            HwStroke newStroke = oldStroke.cloneWithNewStrokeOrder();
                            mStrokes.replaceStroke(oldStroke, newStroke);
                            break minimumEditStrokeOrder;
                        }
                    }

            }

        }
    }
    
    /**
     * Removes the last stroke and returns false if there was none. With overflowRemove, a stroke
     * wider than the band height loses only its tail: the scan walks back from the last point
     * until the x range reaches half the band height, and the points before that index are added
     * back as a new stroke with fake times 10 ms apart. With band 0..100 the tail cut is about 50
     * units wide. If the scan runs out, or stops at index 3 or lower, nothing is added back.
     */
    public boolean deleteLastStroke(boolean overflowRemove, boolean isShiftMode)
    {
        Object context = getStrokeUpdateContext();

        HwStroke lastRecvStroke = mStrokes.removeLastStroke();
        if (lastRecvStroke == null){
        	return false;
        }

        if (overflowRemove) {
            float edityHeight = mBaseLine - mTopLine;
            RectF bbox = lastRecvStroke.bounds();

            if (bbox.width() > edityHeight) {
                float overflow = edityHeight / 2;
                List<PointF> sourcePoints = lastRecvStroke.points();
                
                int pn = sourcePoints.size();
                float minX = sourcePoints.get(pn - 1).x;
                float maxX = minX;
                float lineX;
                
                for (pn -= 2; pn >= 0; --pn) {
                    lineX = sourcePoints.get(pn).x;
                    if (lineX < minX) {
                        minX = lineX;
                    } else if (maxX < lineX) {
                        maxX = lineX;
                    }

                    if (maxX - minX >= overflow)
                        break;
                }

                if (pn > 3) {
                    StrokeStyle strokeStyle = lastRecvStroke.getStrokeStyle();
                    HwStroke newStroke = new HwStroke(strokeStyle, lastRecvStroke.granularityType());
                    List<StrokeTouch> cutPoints = StrokeTouch.makeStrokeTouchsWithFakeTime(sourcePoints.subList(0, pn), 10L);
                    newStroke.setPointsBeforeReduced(cutPoints);
                    mStrokes.addStroke(newStroke);
                }
            }
        }
        
        updateLastStrokeRelatedActionTime();

        if (isShiftMode) {
            trim();
        }

        fireStrokeUpdate(context);

        return true;
    }
    
    /**
     * Removes only the last non-empty block. It returns false if there are no blocks, if the
     * blocks' stroke total differs from the model's stroke count (so the blocks do not match the
     * strokes), or if every block is empty.
     */
    public boolean deleteLastStrokeBlock(List<StrokeBlock> strokeBlocks, boolean isShiftMode)
    {
        int blockNum = strokeBlocks.size();
        if (blockNum == 0) {
            return false;
        }
        
        int allStrokeCount = 0;
        for (StrokeBlock strokeBlock : strokeBlocks) {
            allStrokeCount += strokeBlock.strokeOrders.length;
        }
        
        if (allStrokeCount != mStrokes.strokeCount()) {
            return false;
        }
        
        Object context = getStrokeUpdateContext();

        for (int i = blockNum - 1; i >= 0; i--) {
            StrokeBlock block = strokeBlocks.get(i);
            
            int blockSize = block.strokeOrders.length;
            
            if (blockSize == 0) {
                continue;
            }

            for (int j = 0; j < blockSize; j++) {
                mStrokes.removeStroke(block.strokeOrders[j]);
            }

            updateLastStrokeRelatedActionTime();
            
            if (isShiftMode) {
                trim();
            }
            
            fireStrokeUpdate(context);
            
            return true;
        }
        return false;
    }

    public void deleteStrokes(HwStrokes strokes, boolean isShiftMode)
    {
        Object context = getStrokeUpdateContext();

        int strokesCount = strokes.strokeCount();
        HwStroke stroke;
        for (int i = 0; i < strokesCount; ++i) {
            stroke = strokes.getStroke(i);
            mStrokes.removeStroke(stroke);
        }

        updateLastStrokeRelatedActionTime();
        
        if (isShiftMode) {
            trim();
        }

        fireStrokeUpdate(context);
    }
    
    /**
     * When the leftmost ink starts beyond x = 50, shifts everything left so it starts at 50; a
     * left edge of 80 gives a shift of -30. The counter is advanced again in that case.
     */
    private void trim(){

        RectF bbox = mStrokes.innerBounds();


        if (bbox.left > 50){
            mStrokes.shift(50 - bbox.left);
            updateLastStrokeRelatedActionTime();
            
        }
    }

    /**
     * Replaces all strokes with the merged list and returns mergeStrokesArray's count, or 0 for a
     * null list. The width limit is area height times 10, for example 1000 for a height of 100.
     */
    public int setStrokes(List<HwStrokes> arrayStrokeHwr)
    {
        Object context = getStrokeUpdateContext();

        int count = 0;

        mStrokes.removeAllStrokes();
        if (arrayStrokeHwr != null) {
            float editH = mGuidelineBottom - mGuidelineTop;
            count = mStrokes.mergeStrokesArray(arrayStrokeHwr, editH*MAX_VIEW_WIDTH_COEF);
        }

        updateLastStrokeRelatedActionTime();

        fireStrokeUpdate(context);

        return count;
    }
    
    public void clear()
    {
        Object context = getStrokeUpdateContext();

        mStrokes.removeAllStrokes();
        updateLastStrokeRelatedActionTime();

        fireStrokeUpdate(context);
    }
    
    /**
     * The clone is the "before" state used for diffing, so it must be taken before any change is
     * made.
     */
    private Object getStrokeUpdateContext(){
        return mStrokes.clone();
    }
    
    
    private void fireStrokeUpdate(Object context){
        ArrayList<HwStroke> addStrokeList = new ArrayList<HwStroke>();
        ArrayList<HwStroke> removeStrokeList = new ArrayList<HwStroke>();

        getStrokeDiffOnUpdate((HwStrokes) context, addStrokeList, removeStrokeList);

        for (HwStrokeListener listener : mListeners) {
            listener.notifyStrokeUpdated(addStrokeList, removeStrokeList);
        }
    }
    
    private void fireStrokeShiftedAndUpdated(float startPos, float shiftAmount, Object context)
    {
        ArrayList<HwStroke> addStrokeList = new ArrayList<HwStroke>();
        ArrayList<HwStroke> removeStrokeList = new ArrayList<HwStroke>();

        getStrokeDiffOnUpdate((HwStrokes)context, addStrokeList, removeStrokeList);
        
        for (HwStrokeListener listener : mListeners) {
            // Each listener gets the shift, with the pre-change snapshot, before the add/remove
            // diff.
            listener.notifyStrokeShifted(startPos, shiftAmount, (HwStrokes) context);
            listener.notifyStrokeUpdated(addStrokeList, removeStrokeList);
        }
    }
    
    /**
     * Compares by stroke order in O(n*m): strokes now present but not in the snapshot are added,
     * and snapshot strokes no longer present are removed. A stroke that only moved keeps its order
     * and appears in neither list.
     */
    private void getStrokeDiffOnUpdate(HwStrokes context, List<HwStroke> addedStrokes, List<HwStroke> removedStrokes){

        boolean bFound;
        int nStrokesCount = mStrokes.strokeCount();
        int nOldCount = context.strokeCount();
        HwStroke stroke;
        
        for (int i = 0; i < nStrokesCount; ++i) {
            stroke = mStrokes.getStroke(i);
            bFound = false;
            for (int j = 0; j < nOldCount; ++j) {
                if (context.getStroke(j).strokeOrder() == stroke.strokeOrder()) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                addedStrokes.add(stroke);
            }
        }
        
        nOldCount = context.strokeCount();
        for (int i = 0; i < nOldCount; ++i){
            stroke = context.getStroke(i);
            bFound = false;
            nStrokesCount = mStrokes.strokeCount();
            for (int j = 0; j < nStrokesCount; ++j) {
                HwStroke stroke2 = mStrokes.getStroke(j);
                if (stroke2.strokeOrder() == stroke.strokeOrder()) {
                    bFound = true;
                    break;
                }
            }
            if (bFound == false) {
                removedStrokes.add(stroke);
            }
        }

    }
}
