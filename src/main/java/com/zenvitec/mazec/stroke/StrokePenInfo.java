/*
 * Pairs a pen id string with an ink id string, made either directly or from an NtPenStyle, and
 * compares instances by both ids.
 */
package com.zenvitec.mazec.stroke;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokePenInfo {
	static public StrokePenInfo createStrokePenInfo(String penID, String inkID) {
		return new StrokePenInfo(penID, inkID);		
	} 
	static public StrokePenInfo strokePenInfoFromPenStyle(NtPenStyle penStyle) {
		return new StrokePenInfo(penStyle.penId, penStyle.inkId);
	}
	
	private String mPenId;
	private String mInkId;

	private StrokePenInfo(String penID, String inkID) {
		mPenId = penID;
		mInkId = inkID;
	}
	public  String getPenID() {
		return mPenId;
	}
	public String getInkID() {
		return mInkId;
	}	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (!(o instanceof StrokePenInfo)) return false;

        StrokePenInfo pi = (StrokePenInfo)o;
        // Each id matches when both sides are null, or when both are non-null and equal strings; a
        // null on only one side is unequal.
        return (mPenId == pi.mPenId || (null != mPenId && null != pi.mPenId && mPenId.equals(pi.mPenId))) &&
        	(mInkId == pi.mInkId || (null != mInkId && null != pi.mInkId && mInkId.equals(pi.mInkId)));
	}
	@Override
	public int hashCode() {
		// XOR of the non-null id hashes: a null id adds nothing, and identical pen and ink ids
		// cancel each other to 0.
		int hash = 0;
		if(null != mPenId) {
			hash ^= mPenId.hashCode();
		}
		if(null != mInkId) {
			hash ^= mInkId.hashCode();
		}
		return hash;
	}

}
