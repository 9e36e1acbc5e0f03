/*
 * Holds nineteen double parameters for fountain-pen strokes: a trans value plus stay and run
 * settings for the begin, end and tail of a stroke, each given as a value, a rate and a delta.
 * Instances are filled once, through the constructor or copied from an NtPenStyle, and expose only
 * getters. equals compares field by field, hashCode is built from the same fields, and isValid
 * treats a zero trans as no pen.
 */
package com.zenvitec.mazecapi;

import com.zenvitec.nt.share.NtPenStyle;

/**
 * 万年筆関連データ
 */
public class StrokeFountainProperties {
  /**
   * Zero marks these properties as unusable as a pen; see isValid.
   */
  private double mTrans;
  private double mBeginStay;
  private double mBeginStayRate;
  private double mBeginStayDelta;
  private double mBeginRun;
  private double mBeginRunRate;
  private double mBeginRunDelta;
  private double mEndStay;
  private double mEndStayRate;
  private double mEndStayDelta;
  private double mEndRun;
  private double mEndRunRate;
  private double mEndRunDelta;
  private double mTailStay;
  private double mTailStayRate;
  private double mTailStayDelta;
  private double mTailRun;
  private double mTailRunRate;
  private double mTailRunDelta;
  
  /**
   * Arguments are assigned in field order. Because every one is a double, a swapped argument still
   * compiles and is silently stored in the wrong field, so callers such as
   * fountainPropertiesFromPenStyle must keep this exact order.
   */
  public StrokeFountainProperties(double trans, double beginStay, double beginStayRate, double beginStayDelta, double beginRun, double beginRunRate, double beginRunDelta,
		  double endStay, double endStayRate, double endStayDelta, double endRun, double endRunRate, double endRunDelta,
		  double tailStay, double tailStayRate, double tailStayDelta, double tailRun, double tailRunRate, double tailRunDelta) {
	  mTrans = trans;
	  mBeginStay = beginStay;
	  mBeginStayRate = beginStayRate;
	  mBeginStayDelta = beginStayDelta;
	  mBeginRun = beginRun;
	  mBeginRunRate = beginRunRate;
	  mBeginRunDelta = beginRunDelta;
	  mEndStay = endStay;
	  mEndStayRate = endStayRate;
	  mEndStayDelta = endStayDelta;
	  mEndRun = endRun;
	  mEndRunRate = endRunRate;
	  mEndRunDelta = endRunDelta;
	  mTailStay = tailStay;
	  mTailStayRate = tailStayRate;
	  mTailStayDelta = tailStayDelta;
	  mTailRun = tailRun;
	  mTailRunRate = tailRunRate;
	  mTailRunDelta = tailRunDelta;
  }
  
  public double getTrans() {
	  return mTrans;
  }
  
  public double getBeginStay(){
	  return mBeginStay;
  }
   
  public double getBeginStayRate(){
	  return mBeginStayRate;
  }
   
  public double getBeginStayDelta(){
	  return mBeginStayDelta;
  }
   
  public double getBeginRun(){
	  return mBeginRun;
  }
   
  public double getBeginRunRate(){
	  return mBeginRunRate;
  }
   
  public double getBeginRunDelta(){
	  return mBeginRunDelta;
  }
   
  public double getEndStay(){
	  return mEndStay;
  }
   
  public double getEndStayRate(){
	  return mEndStayRate;
  }
   
  public double getEndStayDelta(){
	  return mEndStayDelta;
  }
   
  public double getEndRun(){
	  return mEndRun;
  }
   
  public double getEndRunRate(){
	  return mEndRunRate;
  }
   
  public double getEndRunDelta(){
	  return mEndRunDelta;
  }
   
  public double getTailStay(){
	  return mTailStay;
  }
   
  public double getTailStayRate(){
	  return mTailStayRate;
  }
   
  public double getTailStayDelta(){
	  return mTailStayDelta;
  }
   
  public double getTailRun(){
	  return mTailRun;
  }
   
  public double getTailRunRate(){
	  return mTailRunRate;
  }
   
  public double getTailRunDelta(){
	  return mTailRunDelta;
  }
  
  /**
   * Copies the nineteen matching public fields of the pen style in constructor order; a null
   * penStyle throws NullPointerException.
   */
  public static StrokeFountainProperties fountainPropertiesFromPenStyle(NtPenStyle penStyle){
	  return new StrokeFountainProperties(penStyle.trans, penStyle.beginStay, penStyle.beginStayRate, penStyle.beginStayDelta,
			  							  penStyle.beginRun,penStyle.beginRunRate,penStyle.beginRunDelta,
			  							  penStyle.endStay, penStyle.endStayRate, penStyle.endStayDelta,
			  							  penStyle.endRun,penStyle.endRunRate,penStyle.endRunDelta,
			  							  penStyle.tailStay, penStyle.tailStayRate, penStyle.tailStayDelta,
			  							  penStyle.tailRun,penStyle.tailRunRate,penStyle.tailRunDelta);
  }
  /** 等価メソッド定義 */
  public boolean equals(Object other) 
  {
      // instanceof also rejects null, so the private overload is reached only with a non-null
      // instance.
      if (!(other instanceof StrokeFountainProperties)) 
      {
          return false;
      }

      return equals((StrokeFountainProperties) other);
  }
  
  private boolean equals(StrokeFountainProperties other) 
  {
      // Optimization -- (参照が同じであれば true)
      if (this == other) 
      {
          return true;
      }

      // Check for null values. -- (other が null の場合は明らかに false)
      if (other == null) 
      {
          return false;
      }

      // Uses primitive != on each double: 0.0 and -0.0 compare equal, while a NaN field makes two
      // separate objects unequal even when every field matches.
      if( mTrans != other.mTrans ||
    		  mBeginStay != other.mBeginStay ||
    		  mBeginStayRate != other.mBeginStayRate ||
    		  mBeginStayDelta != other.mBeginStayDelta ||
    		  mBeginRun != other.mBeginRun ||
    		  mBeginRunRate != other.mBeginRunRate ||
    		  mBeginRunDelta != other.mBeginRunDelta ||
    		  mEndStay != other.mEndStay ||
    		  mEndStayRate != other.mEndStayRate ||
    		  mEndStayDelta != other.mEndStayDelta ||
    		  mEndRun != other.mEndRun ||
    		  mEndRunRate != other.mEndRunRate ||
    		  mEndRunDelta != other.mEndRunDelta ||
    		  mTailStay != other.mTailStay ||
    		  mTailStayRate != other.mTailStayRate ||
    		  mTailStayDelta != other.mTailStayDelta ||
    		  mTailRun != other.mTailRun ||
    		  mTailRunRate != other.mTailRunRate ||
    		  mTailRunDelta != other.mTailRunDelta )
      {
          return false; 
      }

      return true;
  }
  
  /**
   * Combines all nineteen fields with bitwise OR. Delta fields are truncated to int, every other
   * field is first scaled by 256, and each result is then taken modulo 256. For example, trans 0.5
   * gives 128, trans 1.0 gives 256 % 256 = 0, and beginStayDelta 3.7 gives 3. Equal objects hash
   * alike because the same fields feed both methods. A negative field leaves a negative remainder
   * whose high bits make the whole hash negative.
   */
  public int hashCode() {
	  return ((int)(mTrans*256)%256)
			  |(((int)(mBeginStay*256)%256))
			  |(((int)(mBeginStayRate*256)%256))
			  |(((int)(mBeginStayDelta)%256))
              |(((int)(mBeginRun*256)%256))
              |(((int)(mBeginRunRate*256)%256))
              |(((int)(mBeginRunDelta)%256))
              |(((int)(mEndStay*256)%256))
              |(((int)(mEndStayRate*256)%256))
              |(((int)(mEndStayDelta)%256))
              |(((int)(mEndRun*256)%256))
              |(((int)(mEndRunRate*256)%256))
              |(((int)(mEndRunDelta)%256))
              |(((int)(mTailStay*256)%256))
              |(((int)(mTailStayRate*256)%256))
              |(((int)(mTailStayDelta)%256))
              |(((int)(mTailRun*256)%256))
              |(((int)(mTailRunRate*256)%256))
              |(((int)(mTailRunDelta)%256));
  }
  
  /**
   * Builds a new instance through the constructor rather than Object.clone, so the class need not
   * implement Cloneable; every field is a primitive, so the copy shares nothing.
   */
  public StrokeFountainProperties clone(){
	  return new StrokeFountainProperties(
			  mTrans,
			  mBeginStay,
			  mBeginStayRate,
			  mBeginStayDelta,
			  mBeginRun,
			  mBeginRunRate,
			  mBeginRunDelta,
			  mEndStay,
			  mEndStayRate,
			  mEndStayDelta,
			  mEndRun,
			  mEndRunRate,
			  mEndRunDelta,
			  mTailStay,
			  mTailStayRate,
			  mTailStayDelta,
			  mTailRun,
			  mTailRunRate,
			  mTailRunDelta
			  );
  }
  
  /** 
   * pen 情報として有効か無効か
   * 本メソッドは、StrokeFountainProperties が pen　として使用可能か調べる時に使う 
   */
  public boolean isValid(){
	  // Only trans is checked; the other fields may hold any value.
	  return (mTrans != 0);
  }
  
  /** String 化 */
  public String toString() {
      // Each field is appended as name:value with three decimals and no separator between fields,
      // e.g. "trans:1.000beginStay:0.250". String.format uses the default locale, so the decimal
      // mark can differ by device.
      StringBuilder strb = new StringBuilder();
      strb.append(String.format("[%s] ", getClass()));
      strb.append(String.format("trans:%.03f",mTrans));
      strb.append(String.format("beginStay:%.03f",mBeginStay));
      strb.append(String.format("beginStayRate:%.03f",mBeginStayRate));
      strb.append(String.format("beginStayDelta:%.03f",mBeginStayDelta));
      strb.append(String.format("beginRun:%.03f",mBeginRun));
      strb.append(String.format("beginRunRate:%.03f",mBeginRunRate));
      strb.append(String.format("beginRunDelta:%.03f",mBeginRunDelta));
      strb.append(String.format("endStay:%.03f",mEndStay));
      strb.append(String.format("endStayRate:%.03f",mEndStayRate));
      strb.append(String.format("endStayDelta:%.03f",mEndStayDelta));
      strb.append(String.format("endRun:%.03f",mEndRun));
      strb.append(String.format("endRunRate:%.03f",mEndRunRate));
      strb.append(String.format("endRunDelta:%.03f",mEndRunDelta));
      strb.append(String.format("tailStay:%.03f",mTailStay));
      strb.append(String.format("tailStayRate:%.03f",mTailStayRate));
      strb.append(String.format("tailStayDelta:%.03f",mTailStayDelta));
      strb.append(String.format("tailRun:%.03f",mTailRun));
      strb.append(String.format("tailRunRate:%.03f",mTailRunRate));
      strb.append(String.format("tailRunDelta:%.03f",mTailRunDelta));

      return strb.toString();
  }

}
