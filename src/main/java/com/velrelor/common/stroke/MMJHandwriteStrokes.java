package com.velrelor.common.stroke;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.common.SerializableUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * MMJHandwriteStrokes.
 * A set of handwriting strokes with top and base guide lines.
 */

public class MMJHandwriteStrokes implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	// line width ratios
	public static final float LINEWIDTH_RATIO_NORMAL = 0.033f;
	public static final float LINEWIDTH_RATIO_THIN = 0.025f;
	public static final float LINEWIDTH_RATIO_SEMIBOLD = 0.045f;
	public static final float LINEWIDTH_RATIO_BOLD = 0.065f;

	// Parcelable method definition
	public static final Parcelable.Creator<MMJHandwriteStrokes> CREATOR = new Parcelable.Creator<MMJHandwriteStrokes>() {
		public MMJHandwriteStrokes createFromParcel(Parcel in) {
			return new MMJHandwriteStrokes(in);
		}

		public MMJHandwriteStrokes[] newArray(int size) {
			return new MMJHandwriteStrokes[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	// write control
	private void writeObject(ObjectOutputStream out) throws IOException {		
		// Only the outer bounds are transient; the stroke list is written by default
		// serialization, each stroke through its own writeObject.
		out.defaultWriteObject();
		
		SerializableUtil.writeRectF(out, mOuterBounds);
	}
	
	// read control
	private void readObject(ObjectInputStream in) throws IOException,java.lang.ClassNotFoundException {	
		in.defaultReadObject();

		mOuterBounds = new RectF();
		SerializableUtil.readRectF(in, mOuterBounds);
	}
	
	// stroke granularity definition
	MMJHandwriteStroke.StrokePointsGranularityType mGranularityType;

	// outer-bounds
	private transient RectF mOuterBounds;

	// the base line
	private float mBaseLine;

	// the top line
	private float mTopLine;

	// handwrite object strokes
	private ArrayList<MMJHandwriteStroke> mStrokes;

	public MMJHandwriteStrokes() {
		// Both guide lines start at zero.
		this(0f, 0f);
	}

	public MMJHandwriteStrokes(float topLine, float baseLine) {
		this.mTopLine = topLine;
		this.mBaseLine = baseLine;

		mStrokes = new ArrayList<MMJHandwriteStroke>();
		mOuterBounds = new RectF();
	}

	public float yTopLine() {
		return this.mTopLine;
	}

	public float yBaseLine() {
		return this.mBaseLine;
	}

	public void setGuideLine(float topLine, float baseLine) {
		mTopLine = topLine;
		mBaseLine = baseLine;
	}

	/**
	 * Builds a new list on each call, but the PointF objects are shared with the strokes, so
	 * editing them edits the strokes.
	 */
	public List<PointF> points() {
		// store all points
		ArrayList<PointF> pointsList = new ArrayList<PointF>();

		// add all point on the list
		for (MMJHandwriteStroke strokeItem : mStrokes) {
			pointsList.addAll(strokeItem.points());
		}

		return pointsList;
	}

	/**
	 * Returns the live RectF, not a copy.
	 */
	public RectF bounds() {
		return this.mOuterBounds;
	}

	public void setOuterBounds(RectF boundsRectF) {
		// Copies the values, so the caller's rectangle is not kept.
		this.mOuterBounds.set(boundsRectF);
	}

	public int strokeCount() {
		return mStrokes.size();
	}

	public MMJHandwriteStroke strokeAtIndex(int index) {
		return mStrokes.get(index);
	}

	public List<MMJHandwriteStroke> getStrokes() {
		return mStrokes;
	}

	public void addStroke(MMJHandwriteStroke stroke) {
		mStrokes.add(stroke);
	}

	public MMJHandwriteStroke.StrokePointsGranularityType getGranularityType() {
		return mGranularityType;
	}

	public void setGranularityType(
			MMJHandwriteStroke.StrokePointsGranularityType granularityType) {
		this.mGranularityType = granularityType;
	}

	/**
	 * write the parcel for Parcelable serialization
	 * 
	 * @param dest
	 *            : parcel that will receive serialized output
	 * @param flags
	 *            : if used
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in exactly the order the parcel constructor reads them.
		dest.writeTypedList(mStrokes);
		dest.writeFloat(mTopLine);
		dest.writeFloat(mBaseLine);
		dest.writeParcelable(mOuterBounds, flags);
		// an unset granularity is written as -1, which reads back as null
		dest.writeInt(mGranularityType != null ? mGranularityType.getValue() : -1);
	}

	/**
	 * replacements for Parcelable deserialization
	 * 
	 * @param in
	 *            : deserialized parcel containing this object
	 */
	private MMJHandwriteStrokes(Parcel in) {
		mStrokes = new ArrayList<MMJHandwriteStroke>();
		in.readTypedList(mStrokes, MMJHandwriteStroke.CREATOR);
		this.mTopLine = in.readFloat();
		this.mBaseLine = in.readFloat();
		this.mOuterBounds = in.readParcelable(RectF.class.getClassLoader());
		// -1 and any other unknown value read back as null.
		this.mGranularityType = MMJHandwriteStroke.StrokePointsGranularityType
				.createByValue(in.readInt());
	}

}
