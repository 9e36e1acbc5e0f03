package com.velrelor.common.stroke;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrelor.common.SerializableUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * MMJHandwriteStroke.
 * A handwriting stroke: a sequence of points with its bounds, color,
 * line width and point granularity.
 */


public class MMJHandwriteStroke implements Parcelable, Serializable {
	/**
	 * Changing this makes streams written with the current value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	// handwrite constants
	public static final int GRANULARITY_RAW = 0;
	/**
	 * Must equal StrokePointsGranularityType.FDI_HIGH's value.
	 */
	public static final int GRANULARITY_FDI_HIGH = 18;
	private static final int REDUCE_METHOD_FDI = 16;

	// stroke point max count
	private static final int STROKE_POINT_MAX = 10000;

	// line type
	public static final int LINEWIDTHTYPE_NORMAL = 0;
	/**
	 * These constants mirror the LineWidthType values one for one.
	 */
	public static final int LINEWIDTHTYPE_THIN = 1;
	public static final int LINEWIDTHTYPE_SEMIBOLD = 2;
	public static final int LINEWIDTHTYPE_BOLD = 3;

	// line type definition
	public enum LineWidthType {
		/**
		 * The int values are what parcels carry, so renumbering breaks reading parcels already
		 * written.
		 */
		NORMAL(0), THIN(1), SEMIBOLD(2), BOLD(3);

		private final int value;

		private LineWidthType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static LineWidthType createByValue(int value) {
			for (LineWidthType t : values()) {
				if (t.getValue() == value) {
					return t;
				}
			}

			// An unknown value gives null rather than an exception; the parcel constructor stores
			// that null as is.
			return null;
		}
	};

	// stroke points granularity definition
	public enum StrokePointsGranularityType {
		RAW(0), FDI_HIGH(18);

		private final int value;

		private StrokePointsGranularityType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static StrokePointsGranularityType createByValue(int value) {
			for (StrokePointsGranularityType t : values()) {
				if (t.getValue() == value) {
					return t;
				}
			}

			return null;
		}
	};

	// Parcelable method definition
	public static final Parcelable.Creator<MMJHandwriteStroke> CREATOR = new Parcelable.Creator<MMJHandwriteStroke>() {
		public MMJHandwriteStroke createFromParcel(Parcel in) {
			return new MMJHandwriteStroke(in);
		}

		public MMJHandwriteStroke[] newArray(int size) {
			return new MMJHandwriteStroke[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// write control
	private void writeObject(ObjectOutputStream out) throws IOException {		
		// Writes color, line width, granularity and the reduced flag; points and bounds are
		// transient and follow by hand, in the order readObject expects.
		out.defaultWriteObject();

		int pointCount = mPoints.size();	
		
		out.writeInt(pointCount);
		
		for(PointF point : mPoints){		
			SerializableUtil.writePointF(out, point);
		}

		SerializableUtil.writeRectF(out, mBounds);
	}
	
	// read control
	private void readObject(ObjectInputStream in) throws IOException,java.lang.ClassNotFoundException {	
		in.defaultReadObject();
		
		// Read immediately after the default fields, before the points.
		int pointCount = in.readInt();
		if (pointCount < 0) {
			throw new InvalidObjectException("negative point count");
		}
		// Capacity is capped so a large count in the stream cannot force a huge allocation up
		// front. A count of 50000 starts at 10000 and the list grows as points are read.
		mPoints = new ArrayList<PointF> (Math.min(pointCount, STROKE_POINT_MAX));
		
		for (int index=0; index < pointCount; index++){
			PointF point = new PointF();
			SerializableUtil.readPointF(in, point);
			mPoints.add(point);
		}
		
		// Transient fields are null after default reading, so the bounds object must be created
		// here.
		mBounds = new RectF();
		SerializableUtil.readRectF(in, mBounds);
	}
	

	// the bounds size of this stroke
	private transient RectF mBounds;

	// this stroke color
	private int mColor;

	// this stroke points
	private transient ArrayList<PointF> mPoints;

	// line width
	private LineWidthType mLineWidthType;

	// granularity level
	private StrokePointsGranularityType mGranularityType;

	// is or not to be reduced
	private boolean mIsReduced;

	/** 
	 * The MMJHandwriteStroke Constructor.
	 */
	public MMJHandwriteStroke() {
		this(Color.BLACK, LineWidthType.NORMAL,
				StrokePointsGranularityType.RAW);
	}

	/** 
	 * The MMJHandwriteStroke Constructor.
	 * @param color  color value
	 * @param lineType line width type
	 * @param granularityType granularity of the stroke points
	 */
	public MMJHandwriteStroke(int color, LineWidthType lineType,
			StrokePointsGranularityType granularityType) {
		mLineWidthType = lineType;
		mColor = color;
		mGranularityType = granularityType;
		// Any granularity other than RAW counts as reduced.
		mIsReduced = (granularityType != StrokePointsGranularityType.RAW);

		mPoints = new ArrayList<PointF>();
		mBounds = new RectF();
	}


	/** 
	 * The stroke bounds.
	 * @return this stroke's bounds
	 */
	public RectF bounds() {
		// Returns the live RectF; changes by the caller alter this stroke's bounds.
		return this.mBounds;
	}

	/** 
	 * The stroke color.
	 * @return this stroke's color value
	 */
	public int color() {
		return this.mColor;
	}

	/** 
	 * Set stroke color
	 * @param color set color value
	 */
	public void setColor(int color) {
		this.mColor = color;
	}

	/** 
	 * Get stroke line width
	 * @return line width
	 */
	public LineWidthType lineWidthType() {
		return this.mLineWidthType;
	}

	/** 
	 * Set stroke line width
	 * @param lineWidth line width
	 */
	public void setLineWidthType(LineWidthType lineWidth) {
		this.mLineWidthType = lineWidth;
	}

	/** 
	 * Get point list granularity type
	 * @return point granularity type
	 */
	public StrokePointsGranularityType granularityType() {
		return this.mGranularityType;
	}

	/** 
	 * Set point list granularity type
	 * @param granularityType granularity type
	 */
	public void setGranularityType(StrokePointsGranularityType granularityType) {
		this.mGranularityType = granularityType;
		mIsReduced = (mGranularityType != StrokePointsGranularityType.RAW);
	}

	/**
	 * Is this stroke reduced
	 * @return is or not include reduced strategy
	 */
	public boolean reduced() {
		return mIsReduced;
	}

	/** 
	 * Get all points of this stroke
	 * @return all of stroke's points
	 */
	public List<PointF> points() {
		// Returns the live list; adding through it skips the point cap and the bounds update.
		return mPoints;
	}

	/**  
	 * The number of points in the stroke.
	 * @return the count of points of this stroke inculded
	 */
	public int countOfPoints() {
		return mPoints.size();
	}

	/**
	 * Add first point to this stroke
	 * 
	 * @param point add start point
	 */
	public void setStartPoint(PointF point) {
		// Resets the bounds to a zero-size rectangle at this point and does not check the point
		// cap.
		mBounds.set(point.x, point.y, point.x, point.y);
		mPoints.add(point);
	}

	/**
	 * Add a point to the end of the stroke
	 * @param point : the point to add
	 */
	public void addPoint(PointF point) {
		// At 10000 points further points are dropped silently and the bounds stay as they are.
		if (mPoints.size() >= STROKE_POINT_MAX) {
			return;
		}

		// first to calculate bounds
		float left = mBounds.left;
		float top = mBounds.top;
		float right = mBounds.right;
		float bottom = mBounds.bottom;

		// resize left and top
		if (point.x < left) {
			left = point.x;
		}
		if (point.y < top) {
			top = point.y;
		}

		// resize right and bottom
		if (point.x > right) {
			right = point.x;
		}
		if (point.y > bottom) {
			bottom = point.y;
		}

		// set bounds
		mBounds.set(left, top, right, bottom);

		// add point to list
		mPoints.add(point);
	}

	/**
	 * replacements for Parcelable deserialization
	 * 
	 * @param in
	 *            : deserialized parcel containing this object
	 */
	private MMJHandwriteStroke(Parcel in) {
		// initial points list
		ArrayList<PointF> pointList = new ArrayList<PointF>();
		
		// get point array
		int len = in.readInt();
		float[] points = in.createFloatArray();
		// 2L keeps the product from overflowing int: a len of 2^30 would wrap to a negative int
		// but is 2^31 as a long.
		if (len < 0 || points == null || points.length != 2L * len) {
			throw new RuntimeException("bad array lengths");
		}

		// create PointF Object
		for (int i = 0, idx = 0; i < len; i++) {
			float x = points[idx++];
			float y = points[idx++];
			pointList.add(new PointF(x, y));
		}

		// get values
		mPoints = pointList;
		// Fields are read in exactly the order writeToParcel writes them.
		mBounds = in.readParcelable(RectF.class.getClassLoader());
		mColor = in.readInt();
		mLineWidthType = LineWidthType.createByValue(in.readInt());
		mGranularityType = StrokePointsGranularityType.createByValue(in
				.readInt());
		// Only a byte of 1 reads as true.
		mIsReduced = (in.readByte() == 1);
	}

	/**
	 * write the parcel for Parcelable serialization
	 * 
	 * @param dest
	 *            : parcel that will receive serialized output
	 * @param flags
	 *            : if used
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// get for-using point list
		ArrayList<PointF> pointList = this.mPoints;
		
		// point list size
		int len = pointList.size();
		// The count goes out ahead of the array, which carries its own length; the reader checks
		// the two against each other.
		dest.writeInt(len);

		// flatten points into x,y pairs
		float[] points = new float[len * 2];
		for (int i = 0, idx = 0; i < len; i++) {
			PointF pointF = pointList.get(i);
			points[idx++] = pointF.x;
			points[idx++] = pointF.y;
		}

		// write to memory
		dest.writeFloatArray(points);
		dest.writeParcelable(mBounds, flags);
		dest.writeInt(mColor);
		dest.writeInt(mLineWidthType.getValue());
		dest.writeInt(mGranularityType.getValue());
		dest.writeByte((byte) (mIsReduced ? 1 : 0));
	}
}
