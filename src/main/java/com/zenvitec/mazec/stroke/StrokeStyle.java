/*
 * Describes how a stroke is drawn: pen type, ARGB color, optional ink, a width ratio, an optional
 * dash pattern, and settings used only by calligraphy or fountain pens. The static factories start
 * from the default constructor and set the pen type plus the fields that type uses.
 * strokeStyleFromPenStyle chooses a factory from an NtPenStyle's type string. equals and hashCode
 * read the same fields under the same pen-type conditions. Calligraphy fields count only for the
 * calligraphy type. The width type counts only for PENTYPE_7NOTES1AGE, where it replaces ink,
 * width ratio, dash and fountain settings.
 */
package com.zenvitec.mazec.stroke;

import android.util.Log;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.Arrays;
import java.util.List;

public class StrokeStyle {
	// StyledGeometry properties
	protected int mPenType;
	/**
	 * Null means no special ink, which is what getInkFromPenStyle returns for standard, missing or
	 * unknown ink types.
	 */
	protected StrokeInk mInk;
	protected int mLineColor;
	/**
	 * Width relative to STANDARD_HEIGHT; getLineWidthForHeight turns it into an absolute width.
	 */
	protected double mLineWidthRatio;
	/**
	 * Null when there is no dash pattern; the copy constructor duplicates it and getLineDash hands
	 * out a clone.
	 */
	protected double[] mLineDash = null;
	
	// StyledGeometry constants
	public static final float  DEFAULT_LINE_WIDTH_RATIO = 0.4f;
	
	// Mutable Stroke properties
	protected int mLineWidthType;
	
	// Calligraphy properties and constants
	protected double mCalliRate;
	protected double mCalliAngle;
	protected int mCalliPaintType;
	
	// Fountain pen
	protected StrokeFountainProperties mFountainProps;

	/**
	 * Divisor in getLineWidthForHeight, so the ratio itself is the width at this height.
	 */
	private static final double STANDARD_HEIGHT = 12.0;

	// ---------------------------------------------------------------------- //
	// constructor
	// ---------------------------------------------------------------------- //
	
	StrokeStyle() {
		// Defaults to the standard pen in opaque black (ARGB 0xFF000000) with the default width
		// ratio; width type and calligraphy fields stay zero.
		mPenType = 2; // standard pen
		mLineColor = 0xFF000000;
		mInk = null;
		mLineWidthRatio = DEFAULT_LINE_WIDTH_RATIO;
		mLineDash = null;
		mFountainProps = null;
	}

	/**
	 * Copies every field; the dash array is duplicated, but ink and fountain properties stay
	 * shared references with the source.
	 */
	StrokeStyle(StrokeStyle other) {
		mPenType = other.mPenType;
		mInk = other.mInk;
		mLineColor = other.mLineColor;
		mLineWidthRatio = other.mLineWidthRatio;
		if(other.mLineDash != null){
			mLineDash = new double[other.mLineDash.length];
			System.arraycopy(other.mLineDash, 0, mLineDash, 0, other.mLineDash.length);
		}

		mLineWidthType = other.mLineWidthType;

		mCalliAngle = other.mCalliAngle;
		mCalliRate = other.mCalliRate;
		mCalliPaintType = other.mCalliPaintType;
		
		mFountainProps = other.mFountainProps;
	}
	
	public MutableStrokeStyle cloneMutable(){
		return new MutableStrokeStyle(this);
	}
	
	/**
	 * Returns the same instance, not a copy.
	 */
	public StrokeStyle cloneImmutable(){
		return this;
	}

	static public StrokeStyle standartStyle(int lineColor, double lineWidthRatio, StrokeInk ink){
		StrokeStyle inst = new StrokeStyle();
		inst.mPenType = 2; // standard pen
		inst.mLineColor = lineColor;
		inst.mLineWidthRatio = lineWidthRatio;
		inst.mInk = ink;
		return inst;
	}

	/**
	 * Angle, rate and paint type are read by equals, hashCode and toString only when the pen type
	 * is calligraphy.
	 */
	static public StrokeStyle calligraphyStyle(int mainPaint,double calliAngle,double calliRate,int lineColor, double lineWidthRatio, StrokeInk ink){
		StrokeStyle inst = new StrokeStyle();
		inst.mPenType = 3; // calligraphy pen
		inst.mCalliPaintType = mainPaint;
		inst.mCalliAngle = calliAngle;
		inst.mCalliRate = calliRate;
		inst.mLineColor = lineColor;
		inst.mLineWidthRatio = lineWidthRatio;
		inst.mInk = ink;
		return inst;
	}
	
	static public StrokeStyle fountainStyle(int lineColor, double lineWidthRatio, StrokeInk ink, StrokeFountainProperties props){
		StrokeStyle inst = new StrokeStyle();
		inst.mPenType = 4; // fountain pen
		inst.mLineColor = lineColor;
		inst.mLineWidthRatio = lineWidthRatio;
		inst.mInk = ink;
		inst.mFountainProps = props;
		return inst;
	}
	
	/**
	 * Sets only color and width type; ink stays null and the width ratio keeps its default.
	 */
	public static StrokeStyle sevenNotes1ageStrokeStyle(int lineColor,int lineWidthType){
		StrokeStyle inst = new StrokeStyle();
		inst.mPenType = 1; // 7notes pen
		inst.mLineColor = lineColor;
		inst.mLineWidthType =lineWidthType;
		return inst;
	}
	
	// ---------------------------------------------------------------------- //
	// static methods
	// ---------------------------------------------------------------------- //
	public static StrokeStyle fountainStyleMedium(NtPenStyle penStyle) {
		// set properties
		StrokeFountainProperties props = new StrokeFountainProperties(0.330,1.5,0.2,35.0,0.9,0.2,35.0,1.2,0.2,35.0,1.2,0.2,35.0,0.9,0.2,35.0,0.9,0.2,35.0);
		// Fixed preset values for the fountain properties; only color, width and ink come from the
		// pen style.
		return StrokeStyle.fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), props);
	}

	public static StrokeStyle fountainStyleMouhitsu(NtPenStyle penStyle) {
		// set properties
		StrokeFountainProperties props = new StrokeFountainProperties(0.330,1.8,0.2,35.0,1.5,0.2,35.0,1.2,0.2,35.0,1.2,0.2,35.0,0.6,0.2,35.0,0.6,0.2,35.0);
		return StrokeStyle.fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), props);
	}
	
	/**
	 * "calligraphy" maps to a calligraphy style with paint type 0, "fountainpen" to a fountain
	 * style, and any other type string to the standard style.
	 */
	public static StrokeStyle strokeStyleFromPenStyle(NtPenStyle penStyle) {
		String penStyleType = penStyle.getType();
		
		if (penStyleType.equals("calligraphy")){
			return StrokeStyle.calligraphyStyle(0, penStyle.penAngle, penStyle.penRate, getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle));
		
		} else if (penStyleType.equals("fountainpen") == true){
			// A trans of exactly 0.0 is taken as missing fountain settings, so this branch logs a
			// warning and falls back to the medium preset.
			if (penStyle.trans == 0.0){
				Log.w("Mazec", "NtPenStyle fountain properties is invalid.");			
				return StrokeStyle.fountainStyleMedium(penStyle);
			} else {
				return StrokeStyle.fountainStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle), StrokeFountainProperties.fountainPropertiesFromPenStyle(penStyle));
			}
		}
		return StrokeStyle.standartStyle(getColorFromPenStyle(penStyle), penStyle.lineWidth, getInkFromPenStyle(penStyle));
	}

	/**
	 * Alpha in 0..1 is scaled to a byte and rounded, then placed in the top 8 bits over the pen's
	 * 24-bit RGB. For example, alpha 0.5 gives (int)(127.5 + 0.5) = 128, or 0x80.
	 */
	public static int getColorFromPenStyle(NtPenStyle penStyle){
		// lineAlpha
		int mulAlpha = (int)(255 * penStyle.getLineAlpha() + 0.5f);

		// lineColor
		int lineColor = ((mulAlpha & 0xFF) << 24) | ( penStyle.getLineColor() & 0x00FFFFFF );

		return lineColor;
	}

	/**
	 * Only "gradation" yields an ink, built from the first two ink colors, so that list needs at
	 * least two entries in that case.
	 */
	public static StrokeInk getInkFromPenStyle(NtPenStyle pen){
		List<Integer> inkColors = pen.getInkColors();
		String inkType = pen.getInkType();
		
		if (inkType == null){
			return null;
		} else if (inkType.equals("standard")){
			return null;
		} else if (inkType.equals("gradation")){
			return StrokeInk.strokeInkGradation(inkColors.get(0), inkColors.get(1));
		} else {
			return null;
		}
	}

	// public method
	public int getPenType(){ return mPenType; }
	public StrokeInk getInk() { return mInk; }
	public int getLineColor() { return mLineColor; }
	public double getLineWidthRatio() { return mLineWidthRatio; }
	/**
	 * For example, height 24 with ratio 0.4 gives 24 * 0.4 / 12 = 0.8.
	 */
	public double getLineWidthForHeight(double height) {
		// scales the width ratio relative to STANDARD_HEIGHT
		return height * mLineWidthRatio / STANDARD_HEIGHT;
	}
	public double[] getLineDash(){
		if(mLineDash==null){return null;}
		return mLineDash.clone();
	}
	public double getCalliAngle(){ return mCalliAngle; }
	public double getCalliRate(){ return mCalliRate; }
	public int getCalliPaintType(){ return mCalliPaintType; }
	public int getLineWidthType(){ return mLineWidthType; }
	public StrokeFountainProperties getFountainProperties(){ return mFountainProps; }
	// equals
	@Override
	public boolean equals(Object o){
		// Routes any StrokeStyle argument to the typed overload below.
		if(!(o instanceof StrokeStyle)) return false;
		return this.equals((StrokeStyle)o);
	}

	public boolean equals(StrokeStyle rhs) {
		if(this==rhs) return true;
		if(rhs==null) return false;
		if(mPenType != rhs.mPenType) return false;
		if(mLineColor!=rhs.mLineColor) return false;
		// The 7notes pen compares only its width type here. Other pens compare ink, width ratio
		// and dash, plus calligraphy fields for that type and fountain properties.
		if(mPenType==StrokeConstants.PENTYPE_7NOTES1AGE){
			if(mLineWidthType!=rhs.mLineWidthType) return false;
		}else{
			if(mInk==null){ if(rhs.mInk!=null) return false; }
			else if(rhs.mInk==null) return false;
			else if(!mInk.equals(rhs.mInk)) return false;

			if(Double.compare(mLineWidthRatio, rhs.mLineWidthRatio)!=0) return false;
			if(mLineDash==null){ if(rhs.mLineDash!=null) return false; }
			else if(rhs.mLineDash==null) return false;
			else if(mLineDash.length != rhs.mLineDash.length) return false;
			else if(mLineDash != null) {
				for(int i=0; i < mLineDash.length; i++) {
					if( Double.compare(mLineDash[i], rhs.mLineDash[i])!=0 ){
						return false;
					}
				}
			}

			if(mPenType == StrokeConstants.PENTYPE_CALLIGRAPHY){
				if( Double.compare(mCalliAngle,rhs.mCalliAngle)!=0 ) return false;
				if( Double.compare(mCalliRate,rhs.mCalliRate)!=0 ) return false;
				if( mCalliPaintType != rhs.mCalliPaintType ) return false;
			}

			// Identical references, including both null, pass. Otherwise both must be non-null and
			// equal.
			if( mFountainProps!=rhs.mFountainProps){
				if( mFountainProps == null || rhs.mFountainProps == null || !mFountainProps.equals(rhs.mFountainProps)) return false;
			}
		}

		return true;
	}

	// hashCode
	@Override
	public int hashCode()
	{
		// Mixes in the same fields equals compares, under the same pen-type conditions, so equal
		// styles hash alike.
		int hash = 17;
		hash = hash * 31 + mPenType;
		hash = hash * 31 + mLineColor;
		if(mPenType == StrokeConstants.PENTYPE_7NOTES1AGE){
			hash = hash * 31 + mLineWidthType;
		}else{
			if(mInk!=null) hash = hash * 31 + mInk.hashCode();
			long temp = Double.doubleToLongBits(mLineWidthRatio);
			hash = hash * 31 + (int)(temp ^ (temp>>>32));
			if(mLineDash != null) {
				hash = hash * 31 + Arrays.hashCode(mLineDash);
			}

			if(mPenType == StrokeConstants.PENTYPE_CALLIGRAPHY){
				temp = Double.doubleToLongBits(mCalliAngle);
				hash = hash * 31 + (int)(temp ^ (temp>>>32));
				temp = Double.doubleToLongBits(mCalliRate);
				hash = hash * 31 + (int)(temp ^ (temp>>>32));
				hash = hash * 31 + mCalliPaintType;
			}

			if(mFountainProps!=null){
				hash = hash * 31 + mFountainProps.hashCode();
			}
		}
		return hash;
	}

	// toString
	@Override
	public String toString(){
		// Labels and values are concatenated without separators between fields; the dash values
		// are comma-separated.
		StringBuilder buf = new StringBuilder();
		buf.append("penType:");
		buf.append(mPenType);
		buf.append("ink:");
		buf.append( String.valueOf(mInk) );
		buf.append("lineColor:");
		buf.append(mLineColor);
		buf.append("lineWidthRation:");
		buf.append(mLineWidthRatio);
		buf.append("lineWidthType:");
		buf.append(mLineWidthType);

		// lineDash
		buf.append("lineDash:");
		if(mLineDash != null) {
			boolean isFirst = true;
			for(double v : mLineDash) {
				if(!isFirst) buf.append(",");
				buf.append(v);
				isFirst = false;
			}
		}
		else buf.append("null");
		// calli
		if(mPenType==StrokeConstants.PENTYPE_CALLIGRAPHY){
			buf.append("calliAngle:");
			buf.append(mCalliAngle);
			buf.append("calliRate:");
			buf.append(mCalliRate);
			buf.append("calliPaintType:");
			buf.append(mCalliPaintType);
		}

		if(mFountainProps!=null){
			buf.append(mFountainProps.toString());
		}
		
		return buf.toString();
	}
	
	
}
