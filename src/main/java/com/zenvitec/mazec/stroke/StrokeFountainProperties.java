/*
 * Holds nineteen double parameters: a trans value, then begin, end and tail groups of six values
 * each, read only through getters after construction. Instances come from the package-private
 * constructor, from fountainPropertiesFromPenStyle (which copies the same-named fields of an
 * NtPenStyle) or from clone. equals compares every field exactly, hashCode folds a few low bits of
 * each field, and isValid treats a zero trans as unusable.
 */
package com.zenvitec.mazec.stroke;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokeFountainProperties {
	/**
	 * This is the only field that isValid looks at; a zero here marks the whole set as not valid.
	 */
	private double mTrans;
	
	/**
	 * The end and tail groups below repeat this six-field layout, and the constructor, factory,
	 * equals, hashCode, clone and toString all walk the groups in this same order.
	 */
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
	 * All nineteen parameters are positional doubles in field order, so two swapped arguments
	 * still compile and silently store values in the wrong fields.
	 */
	StrokeFountainProperties(
			double trans,
			
			double beginStay,
			double beginStayRate,
			double beginStayDelta,
			double beginRun,
			double beginRunRate,
			double beginRunDelta,
			
			double endStay,
			double endStayRate,
			double endStayDelta,
			double endRun,
			double endRunRate,
			double endRunDelta,

			double tailStay,
			double tailStayRate,
			double tailStayDelta,
			double tailRun,
			double tailRunRate,
			double tailRunDelta
			
			) {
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
	public double getBeginStay() {
		return mBeginStay;
	}
	public double getBeginStayRate() {
		return mBeginStayRate;
	}
	public double getBeginStayDelta() {
		return mBeginStayDelta;
	}
	public double getBeginRun() {
		return mBeginRun;
	}
	public double getBeginRunRate() {
		return mBeginRunRate;
	}
	public double getBeginRunDelta() {
		return mBeginRunDelta;
	}
	public double getEndStay() {
		return mEndStay;
	}
	public double getEndStayRate() {
		return mEndStayRate;
	}
	public double getEndStayDelta() {
		return mEndStayDelta;
	}
	public double getEndRun() {
		return mEndRun;
	}
	public double getEndRunRate() {
		return mEndRunRate;
	}
	public double getEndRunDelta() {
		return mEndRunDelta;
	}
	public double getTailStay() {
		return mTailStay;
	}
	public double getTailStayRate() {
		return mTailStayRate;
	}
	public double getTailStayDelta() {
		return mTailStayDelta;
	}
	public double getTailRun() {
		return mTailRun;
	}
	public double getTailRunRate() {
		return mTailRunRate;
	}
	public double getTailRunDelta() {
		return mTailRunDelta;
	}
	/**
	 * Copies the pen style field by field into a new instance, and a null penStyle throws
	 * NullPointerException at the first field read. The doubles are copied by value, so later
	 * changes to penStyle do not reach the result.
	 */
	public static StrokeFountainProperties fountainPropertiesFromPenStyle(NtPenStyle penStyle) {
		return new StrokeFountainProperties(
				penStyle.trans,
				penStyle.beginStay,
				penStyle.beginStayRate,
				penStyle.beginStayDelta,
				penStyle.beginRun,
				penStyle.beginRunRate,
				penStyle.beginRunDelta,
				penStyle.endStay,
				penStyle.endStayRate,
				penStyle.endStayDelta,
				penStyle.endRun,
				penStyle.endRunRate,
				penStyle.endRunDelta,
				penStyle.tailStay,
				penStyle.tailStayRate,
				penStyle.tailStayDelta,
				penStyle.tailRun,
				penStyle.tailRunRate,
				penStyle.tailRunDelta);
	}
	
	@Override
	public boolean equals(Object o) {
		// Anything that is not a StrokeFountainProperties, including null, is unequal; matching
		// instances go to the private overload below.
		if(o instanceof StrokeFountainProperties) {
			return equals((StrokeFountainProperties)o);
		}		
		return false;
	}
	/**
	 * Compares each field with != and returns false at the first difference. A NaN field therefore
	 * makes an object unequal to any other instance, even a clone, and 0.0 and -0.0 compare equal.
	 */
	private boolean equals(StrokeFountainProperties sfp) {
		if(this == sfp) {
			return true;
		}
		if(sfp == null) {
			return false;
		}
		if(mTrans != sfp.mTrans) {
			return false;
		}
		
		if(mBeginStay != sfp.mBeginStay) {
			return false;
		}
		if(mBeginStayRate != sfp.mBeginStayRate) {
			return false;
		}
		if(mBeginStayDelta != sfp.mBeginStayDelta) {
			return false;
		}
		if(mBeginRun != sfp.mBeginRun) {
			return false;
		}
		if(mBeginRunRate != sfp.mBeginRunRate) {
			return false;
		}
		if(mBeginRunDelta != sfp.mBeginRunDelta) {
			return false;
		}

		if(mEndStay != sfp.mEndStay) {
			return false;
		}
		if(mEndStayRate != sfp.mEndStayRate) {
			return false;
		}
		if(mEndStayDelta != sfp.mEndStayDelta) {
			return false;
		}
		if(mEndRun != sfp.mEndRun) {
			return false;
		}
		if(mEndRunRate != sfp.mEndRunRate) {
			return false;
		}
		if(mEndRunDelta != sfp.mEndRunDelta) {
			return false;
		}
		if(mTailStay != sfp.mTailStay) {
			return false;
		}
		if(mTailStayRate != sfp.mTailStayRate) {
			return false;
		}
		if(mTailStayDelta != sfp.mTailStayDelta) {
			return false;
		}
		if(mTailRun != sfp.mTailRun) {
			return false;
		}
		if(mTailRunRate != sfp.mTailRunRate) {
			return false;
		}
		if(mTailRunDelta != sfp.mTailRunDelta) {
			return false;
		}

		return true;
	}
	@Override
	public int hashCode() {
		int hashCode = 0;
		// Each term is the int remainder after the cast, so it lies between -255 and 255. For
		// example, trans 1.5 gives 384 % 256 = 128, while trans -0.5 gives -128, whose sign bits
		// fill the upper bits of the OR. The delta fields are not scaled by 256, so only their
		// integer part counts: 3.7 gives 3. Only field values feed in, so objects that are equal
		// under equals get equal hashes.
		hashCode |= (int) (mTrans * 256) % 256;
		hashCode |= (int) (mBeginStay * 256) % 256;
		hashCode |= (int) (mBeginStayRate * 256) % 256;
		hashCode |= (int) (mBeginStayDelta) % 256;
		hashCode |= (int) (mBeginRun * 256) % 256;
		hashCode |= (int) (mBeginRunRate * 256) % 256;
		hashCode |= (int) (mBeginRunDelta) % 256;
		
		hashCode |= (int) (mEndStay * 256) % 256;
		hashCode |= (int) (mEndStayRate * 256) % 256;
		hashCode |= (int) (mEndStayDelta) % 256;
		hashCode |= (int) (mEndRun * 256) % 256;
		hashCode |= (int) (mEndRunRate * 256) % 256;
		hashCode |= (int) (mEndRunDelta) % 256;

		hashCode |= (int) (mTailStay * 256) % 256;
		hashCode |= (int) (mTailStayRate * 256) % 256;
		hashCode |= (int) (mTailStayDelta) % 256;
		hashCode |= (int) (mTailRun * 256) % 256;
		hashCode |= (int) (mTailRunRate * 256) % 256;
		hashCode |= (int) (mTailRunDelta) % 256;

		return hashCode;
		
	}
	@Override
	public StrokeFountainProperties clone() {
		// Builds a fresh instance through the constructor, passing the fields in constructor
		// order, so the copy compares equal to the original unless a field is NaN.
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
				mTailRunDelta);               
	}                                               
	public boolean isValid() {
		// True for any nonzero trans, including negative values and NaN, since NaN != 0 holds.
		return (mTrans != 0) ? true : false;
	}
	@Override
	public String toString() {
		// Each field prints with three decimals and no separator between entries, so the text runs
		// together like trans:1.000beginStay:0.500. The prefix is the Class object's own toString
		// inside brackets.
		String str = String.format("[%s] ", this.getClass()) +
				String.format("trans:%.03f", mTrans) +
				String.format("beginStay:%.03f", mBeginStay) +
				String.format("beginStayRate:%.03f", mBeginStayRate) +
				String.format("beginStayDelta:%.03f", mBeginStayDelta) +
				String.format("beginRun:%.03f", mBeginRun) +
				String.format("beginRunRate:%.03f", mBeginRunRate) +
				String.format("beginRunDelta:%.03f", mBeginRunDelta) +
				String.format("endStay:%.03f", mEndStay) +
				String.format("endStayRate:%.03f", mEndStayRate) +
				String.format("endStayDelta:%.03f", mEndStayDelta) +
				String.format("endRun:%.03f", mEndRun) +
				String.format("endRunRate:%.03f", mEndRunRate) +
				String.format("endRunDelta:%.03f", mEndRunDelta) +
				String.format("tailStay:%.03f", mTailStay) +
				String.format("tailStayRate:%.03f", mTailStayRate) +
				String.format("tailStayDelta:%.03f", mTailStayDelta) +
				String.format("tailRun:%.03f", mTailRun) +
				String.format("tailRunRate:%.03f", mTailRunRate) +
				String.format("tailRunDelta:%.03f", mTailRunDelta);
		return str;
	}
}
