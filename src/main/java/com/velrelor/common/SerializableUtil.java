/*
 * Writes RectF and PointF coordinates as plain floats to object streams and reads them back into
 * caller-supplied objects, for classes with custom serialization hooks; each read must follow its
 * matching write.
 */
package com.velrelor.common;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtil {

	
	/**
	 * serialize the RectF object 
	 *
	 */
	public static void writeRectF(ObjectOutputStream out, RectF r)
			throws IOException {
		// Order is left, top, right, bottom; readRectF consumes the same four floats in this
		// order.
		out.writeFloat(r.left);
		out.writeFloat(r.top);
		out.writeFloat(r.right);
		out.writeFloat(r.bottom);
	}

	/**
	 * deserialize the RectF object 
	 *
	 */
	public static void readRectF(ObjectInputStream in, RectF out_r)
			throws IOException {
		out_r.left = in.readFloat();
		out_r.top = in.readFloat();
		out_r.right = in.readFloat();
		out_r.bottom = in.readFloat();
	}

	/**
	 * serialize the PointF object 
	 *
	 */
	public static void writePointF(ObjectOutputStream out, PointF pt)
			throws IOException {
		out.writeFloat(pt.x);
		out.writeFloat(pt.y);
	}

	/**
	 * deserialize the point object 
	 *
	 */
	public static void readPointF(ObjectInputStream in, PointF out_pt)
			throws IOException {
		// Reads x then y into the given point, matching the order of writePointF.
		out_pt.x = in.readFloat();
		out_pt.y = in.readFloat();
	}
}
