/*
 * Wraps a native recognizer handle and shares one instance per engine type and engine JSON through
 * a static map, using that map as the lock. createRecognizer either returns the cached instance or
 * creates a native handle. For a new handle it sets learning limits and dictionary paths when the
 * config enables them, then caches it. Each call adds one to a reference count, and destroy takes
 * one away, releasing the handle and the map entry when the count reaches zero. The other methods
 * pass the handle to native calls for contexts and learning, and learnCharacter first flattens the
 * strokes into coordinate arrays.
 */
package com.zenvitec.mazec.recognizer;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.HashMap;
import java.util.List;

public class HwRecognizer {
    /** 
     * キーはエンジン種別とエンジンJSONを連結した文字列としている
     */
	private static HashMap<String, HwRecognizer> mRecognizerMap = new HashMap<String, HwRecognizer>();
	
    /**
     * Set to 0 by destroy once the native object is released, so it is not destroyed a second
     * time.
     */
    private long hRecognizer;
    /**
     * Number of createRecognizer calls that returned this instance and have not yet been matched
     * by destroy.
     */
    private int  mRefCount;
    private String mEngineId;   //!< mRecognizerMapのキー
    
    /**
     * @param hRecognizer ネイティブのリコグナイザハンドル
     * @param engineId   mRecognizerMapのキー
     */
	public HwRecognizer(String engineId, long hRecognizer) {
		this.hRecognizer = hRecognizer;
		this.mRefCount = 0;
		mEngineId = engineId;
	}

    public static HwRecognizer createRecognizer(Context context, int engineType, String engineJson)
    {
    	synchronized (mRecognizerMap) {
    		// The type and JSON are joined with no separator, e.g. type 1 and JSON "x" give the
    		// key "1x".
    		String key = Integer.toString(engineType) + engineJson;
    		
    		HwRecognizer recognizer = null;
    		if (mRecognizerMap.containsKey(key)) {
        		recognizer = mRecognizerMap.get(key);
    		} else {
    			long hRecognizer = MazecRACLibJNI.createRecognizer (engineType, engineJson);
    			// When native creation fails, nothing is cached, the count is untouched and null
    			// is returned.
    			if (hRecognizer != 0) {
    				recognizer = new HwRecognizer(key, hRecognizer);

                    // 学習をサポートしている場合のみ学習関連の設定を行う (1:暗黙学習, 2:明示学習)
                    if( MazecConfig.isRecognitionLearningAvailable(engineJson) ){
                        if( MazecConfig.isRecognitionImplicitLearningEnabled(engineJson) ){
                            MazecRACLibJNI.setRecognitionLearningLimit(engineJson, 1, MazecConfig.getRecognitionImplicitLearningLimit(engineJson));
                        	MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, 1,
                        		MazecConfig.getRecognitionImplicitLearningDictionary(context, engineJson).getAbsolutePath());
                        }

                        if( MazecConfig.isRecognitionExplicitLearningEnabled(engineJson) ){
                            MazecRACLibJNI.setRecognitionLearningLimit(engineJson, 2, MazecConfig.getRecognitionExplicitLearningLimit(engineJson));
                        	MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, 2,
                        		MazecConfig.getRecognitionExplicitLearningDictionary(context, engineJson).getAbsolutePath());
                        }
                    }
    				// The instance is cached only after learning setup, so a cache hit always
    				// returns a configured recognizer.
    				mRecognizerMap.put(key, recognizer);
    			}
    		}
    		// Counted on both a cache hit and a new creation, so every caller must call destroy
    		// exactly once.
    		if (recognizer != null)
    			recognizer.mRefCount++;
    		
    		return recognizer;
    	}
    }
    
    public void destroy()
    {
    	synchronized (mRecognizerMap) {
			// At zero the handle is released and the key is removed, so a later createRecognizer
			// with the same key builds a new native recognizer.
			if (--mRefCount <= 0) {
				if (hRecognizer != 0) {
					MazecRACLibJNI.destroyRecognizer(hRecognizer);
					hRecognizer = 0;
				}
				mRecognizerMap.remove(mEngineId);
			}
    	}
    }
    
    public HwRecognitionContext createContext()
    {
        // Returns null instead of a wrapper when native context creation yields 0.
        long hContext = MazecRACLibJNI.createContext(hRecognizer);
		if (hContext != 0) {
			HwRecognitionContext context = new HwRecognitionContext(hContext);
			return context;
		}
		return null;
    }
    
    public void destroyContext(HwRecognitionContext context)
    {
        MazecRACLibJNI.destroyContext(hRecognizer, context.getNativeContext());
    }
    
    public HwRecognitionLearningInfo learnCharacter(LearnCharacterParam param) {
    	HwStrokes strokes = param.getStrokes();
    	// First pass records the point count of each stroke and the total, which sizes the flat
    	// arrays.
    	int strokeNum = strokes.strokeCount();
    	int[] pointNums = new int[strokeNum];
    	int pointNum = 0;
    	for( int i=0; i<strokeNum; i++ ){
    		int num = strokes.getStroke(i).points().size();
    		pointNums[i] = num;
    		pointNum = pointNum+num;
    	}

    	// Second pass concatenates all strokes in order; e.g. strokes of 3 and 2 points give
    	// pointNums {3,2}, and indices 0-2 of pointXs/pointYs hold the first stroke.
    	float[] pointXs = new float[pointNum];
    	float[] pointYs = new float[pointNum];
    	int pointIndex = 0;
    	for( int i=0; i<strokeNum; i++ ){
    		List<PointF> points = strokes.getStroke(i).points();
    		int num = points.size();
    		for( int j=0; j<num; j++ ){
    			PointF point = points.get(j);
    			pointXs[pointIndex] = point.x;
    			pointYs[pointIndex] = point.y;
    			pointIndex++;
    		}
    	}

		HwRecognitionLearningInfo info =  MazecRACLibJNI.recognizer_learnCharacter( hRecognizer, param.getCharacter(), pointXs, pointYs, pointNums, strokes.topLine(), strokes.baseLine(), param.getDeviceTag(), param.getLearningType());
        // A failure is only logged; null or an error-carrying info is still returned, so callers
        // must check it.
        if( info==null || info.getError()!=0 ){
        	Log.e("Mazec", String.format("Failed to learn character %s", param.toString()));
        }
        return info;
    }
    
    public void learnSelectedRecogCand(HwRecognitionContext context, String word) {
    	MazecRACLibJNI.recognizer_learnSelectedRecogCand(hRecognizer, context.getNativeContext(), word);
    }

    public int deleteLearnedEntry(HwRecognitionLearningInfo info) {
    	return MazecRACLibJNI.recognizer_deleteLearnedEntry(hRecognizer, info);
    }

    public int resetLearning(int type) {
    	return MazecRACLibJNI.recognizer_resetLearning(hRecognizer, type);
    }

    public int getLearingCount(int type) {
    	return MazecRACLibJNI.recognizer_getLearingCount(hRecognizer, type);
    }

    public HwRecognitionLearningInfo getLearnedEntry(int type, int index) {
    	return MazecRACLibJNI.recognizer_getLearnedEntry(hRecognizer, type, index);
    }
    

    /**
     * Argument bundle for learnCharacter, set once in the constructor; its toString is what the
     * failure log prints.
     */
    public static class LearnCharacterParam {
    	private String mCharacter;
    	private HwStrokes mStrokes;
    	private int mLearningType;
    	private String mDeviceTag;
    	public LearnCharacterParam(String character, HwStrokes strokes, int learningType, String deviceTag) {
    		mCharacter = character;
    		mStrokes = strokes;
    		mLearningType = learningType;
    		mDeviceTag = deviceTag;
    	}
    	
    	public String getCharacter() {
    		return mCharacter;
    	}
    	public HwStrokes getStrokes() {
    		return mStrokes;
    	}
    	public int getLearningType() {
    		return mLearningType;
    	}
    	public String getDeviceTag() {
    		return mDeviceTag;
    	}
    	
    	@Override
    	public String toString() {
    		String result = "";
    		result += "character:" + ((mCharacter==null)?"null":mCharacter);
    		result += "strokes:" + ((mStrokes==null)?"null":mStrokes.toString());
    		result += "learningType:" + mLearningType;
    		result += "deviceTag:" + ((mDeviceTag==null)?"null":mDeviceTag);
    		return result;
    	}
    	
    }
}
