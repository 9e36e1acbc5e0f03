/*
 * Holds the drawing settings of one stroke: pen type, optional ink, color, width ratio, dash
 * pattern, brush angle, squash rate and paint type, and optional fountain properties, each behind
 * a plain getter and setter. equals and hashCode let styles with the same values stand in for each
 * other, so a HashSet of styles, like the ones StrokesAndStyles fills, keeps one entry per
 * distinct style. The brush fields count in both methods only when the pen type is 3.
 */
package com.zenvitec.mazecapi;

/**
 * 線スタイルを格納するクラスです。<br>
 * <p>
 * 設定可能な情報は、字粋タイプ、スタイルに依存する特定値(ex. 万年筆のインク情報)、
 * 字粋の種類に依存しない一般情報です。<br>
 * <br>
 * 字粋の種類に依存しない一般情報は、線の色、線の幅、線の間隔等の情報です。<br>
 * <br>
 * このクラスは使用されない可能性のあるメンバを含んでいます。使用されるメンバは原則、
 * 字粋種別を示すメンバに依存します。
 */
public class StrokeStyle
{
    //---------------------------------------------------------------------------------------
    //public methods
    //---------------------------------------------------------------------------------------

    /**
     * 字粋の種類を取得します。
     *
     *  @return 字粋の種類です。
     */
    public int getPenType(){
        return _penType;
    }

    /**
     * 字粋の種類を設定します。
     *
     *  @param penType 字粋の種類
     */
    public void setPenType(int penType){
        _penType = penType;
    }

    /**
     * インク情報を取得します。
     *
     *  @return インク情報です。
     */
    public StrokeInk getInk(){
        return _ink;
    }

    /**
     * インク情報を設定します。
     *
     *  @param ink インク情報<br>
     */
    public void setInk(StrokeInk ink){
        _ink = ink;
    }

    /**
     * 線の色を取得します。
     *
     *  @return 線の色
     */
    public int getLineColor(){
        return _lineColor;
    }

    /**
     * 線の色を設定します。
     *
     *  @param lineColor 線の色
     */
    public void setLineColor(int lineColor){
        _lineColor = lineColor;
    }

    /**
     * 線の幅を取得します。
     *
     *  @return 線の幅。
     */
    public float getLineWidthRatio(){
        return _lineWidthRatio;
    }

    /**
     * 線の幅を設定します。
     *
     *  @param lineWidthRatio 線の幅。
     */
    public void setLineWidthRatio(float lineWidthRatio){
        _lineWidthRatio = lineWidthRatio;
    }

    /**
     * 線種を取得します。
     *
     *  @return 線種
     */
    public float[] getLineDash(){
        return _lineDash;
    }

    /**
     * 線種を設定します。
     *
     *  @param lineDash 線種<br>
     */
    public void setLineDash(float[] lineDash){
        // Stores a copy, so later changes to the caller's array do not alter this style.
        // getLineDash returns the stored array itself, so writes made through that array do change
        // this style's equality and hash.
        _lineDash = (lineDash != null) ? lineDash.clone() : lineDash;
    }

    /**
     * 筆の角度を取得します。
     *
     *  @return 筆の角度です。<br>
     */
    public float getCalliAngle(){
        return _calliAngle;
    }

    /**
     * 筆の角度を設定します。
     *
     *  @param calliAngle 筆の角度です。
     */
    public void setCalliAngle(float calliAngle){
        _calliAngle = calliAngle;
    }

    /**
     * 筆のつぶれ率を取得します。
     *
     *  @return 筆のつぶれ率です。<br>
     */
    public float getCalliRate(){
        return _calliRate;
    }

    /**
     * 筆のつぶれ率を設定します。
     *
     *  @param calliRate 筆のつぶれ率です。
     */
    public void setCalliRate(float calliRate){
        _calliRate = calliRate;
    }

    /**
     * 筆ペンの場合の筆の種類を取得します。
     *
     *  @return 筆の種類です。<br>
     */
    public int getCalliPaintType(){
        return _calliPaintType;
    }

    /**
     * 筆ペンの場合の筆の種類を設定します。
     *
     *  @param calliPaintType 筆の種類です。<br>
     */
    public void setCalliPaintType(int calliPaintType){
        _calliPaintType = calliPaintType;
    }

    /**
     * 万年筆のスタイル情報を取得します。
     *
     *  @return 万年筆のスタイル情報です。
     */
    public StrokeFountainProperties getFountainProperties(){
        return _fountainProps;
    }

    /**
     * 万年筆のスタイル情報を設定します。
     *
     *  @param properties 万年筆のスタイル情報です。<br>
     */
    public void setFountainProperties(StrokeFountainProperties properties){
        _fountainProps = properties;
    }

    /**
     * Compares field by field and returns false at the first difference; ints and floats are
     * compared with ==.
     */
    @Override
    public boolean equals(Object obj){
        // 参照が同じであれば等しい
        if (this == obj) return true;
        // キャストが失敗する場合は、等しくない
        if ((obj instanceof StrokeStyle) == false) return false;
		// キャストする
		StrokeStyle target = (StrokeStyle)obj;

		// 各フィールドを処理する
		{
			// 線の種類
			if (_penType != target._penType) return false;
		}{
            // インク情報
            if (_ink != target._ink) {
                // The references differ here, so a null on either side means unequal; otherwise
                // the ink's own equals decides.
                if (_ink == null || target._ink == null ) return false;
                if (_ink.equals(target._ink) == false) return false;
            }
        }{
			// 線の色
			if (_lineColor != target._lineColor) return false;
		}{
			// 線の幅
			if (_lineWidthRatio != target._lineWidthRatio) return false;
		}{
			// 線種
			if (_lineDash != target._lineDash) {
                // Two distinct arrays match only when both are non-null, have the same length and
                // hold the same values in order. For example, {2f,3f} matches a separate {2f,3f},
                // but {2f,3f} and {2f} fail on length, and null never matches an empty array.
                if (_lineDash == null || target._lineDash == null) return false;
				final int n = _lineDash.length;
				if (n != target._lineDash.length) return false;
				for (int i = 0; i < n; ++i) {
					if (_lineDash[i] != target._lineDash[i]) return false;
				}
			}
		}

        // 筆ペンの場合
        if( _penType == 3 )
        {
            {
                // 筆の角度
                if (_calliAngle != target._calliAngle) return false;
            } {
                // 筆の潰れ
                if (_calliRate != target._calliRate) return false;
            } {
                // 筆の種類
                if (_calliPaintType != target._calliPaintType) return false;
            }
        }
		{
			// 万年筆情報
			if (_fountainProps != target._fountainProps) {
				// Fountain properties are compared for every pen type, with the same null handling
				// as the ink.
				if (_fountainProps == null || target._fountainProps == null) return false;
				if (_fountainProps.equals(target._fountainProps) == false) return false;
			}
		}

        return true;
    }

    /**
     * XORs the int fields and the hashes of ink and fountain properties, and folds all float
     * fields into one double sum whose Double hash is XORed in; only fields that equals compares
     * are used.
     */
    @Override
    public int hashCode(){
        int hash = 0;
        {
            // 線の種類
            hash ^= _penType;
        }{
            // インク情報
            if (_ink != null) hash ^= _ink.hashCode();
        }{
            // 線の色
            hash ^= _lineColor;
        }{
            // 規定値の合計
            double total = 0;

            // 規定値を処理する
            {
                // Summing loses which field a value came from, so moving a value from one float
                // field to another keeps the hash. Example: width 1.0, dash {2,3}, and pen type 3
                // with angle 0.5 and rate 0.5 give a total of 7.0.
                total += _lineWidthRatio;                // 線の幅
            }{
                // 線種
                if (_lineDash != null) {
                    for (float lineDash : _lineDash) {
                        total += lineDash;
                    }
                }
            }

            // 筆ペンの場合
        	if( _penType == 3 )
			{
				// Uses the same pen-type-3 condition as equals, so the brush values of other pen
				// types never reach the hash.
				total += _calliAngle;    // 筆の角度
				total += _calliRate;    // 筆の潰れ
				hash ^= _calliPaintType;
			}


            // ハッシュを更新する
            Double totalObj = Double.valueOf(total);
            // Double.hashCode XORs the upper and lower 32 bits of the sum's bit pattern into one
            // int.
            hash ^= totalObj.hashCode();
        }{
			// 万年筆情報
			if (_fountainProps != null) hash ^= _fountainProps.hashCode();
		}

        return hash;
    }

    //---------------------------------------------------------------------------------------
    //private fields
    /** 線種別 */
    private int _penType;
    /** インク情報 */
    private StrokeInk _ink;

    /** 線の色 */
    private int _lineColor;
    /** 線の幅 */
    private float _lineWidthRatio;
    /** 線種類。(null で実線) */
    private float[] _lineDash = null;

    /** 筆の角度 */
    private float _calliAngle;
    /** 筆の潰れ */
    private float _calliRate;
    /** 筆ペンの種類（筆、絵筆） */
    private int _calliPaintType;

    /** 万年筆用の軌跡情報 */
    private StrokeFountainProperties _fountainProps;
}
