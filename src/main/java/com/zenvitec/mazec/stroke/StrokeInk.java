/*
 * Pairs an ink type code with an array of int colors. The only factory shown builds type 2 with a
 * start color and an end color, which the gradation getters read back.
 */
package com.zenvitec.mazec.stroke;

public final class StrokeInk {
	public static StrokeInk strokeInkGradation(int startColor, int endColor) {
		// 2: gradation ink type
		return new StrokeInk(2, new int[] { startColor, endColor });
	}

	private int mInkType;
	private int[] mColors;

	private StrokeInk(int inkType, int[] colors) {
		mInkType = inkType;
		// Copies the caller's array, so later changes to that array do not alter this ink.
		mColors = new int[colors.length];
		System.arraycopy(colors, 0, mColors, 0, colors.length);
	}

	public int getType() {
		return mInkType;
	}

	/* package */int[] getColors() {
		return mColors;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof StrokeInk == false) {
			return false;
		}

		StrokeInk si = (StrokeInk) o;
		if (mInkType != si.mInkType) {
			return false;
		}
		if (mColors.length != si.mColors.length) {
			return false;
		}
		for (int i = 0, len = mColors.length; i < len; i++) {
			if (mColors[i] != si.mColors[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the type and every color, in order, with the 17/31 scheme; this matches equals,
		// which compares type, length and each color in order.
		int hash = 17;
		hash = 31 * hash + mInkType;
		for (int i = 0, len = mColors.length; i < len; i++) {
			hash = 31 * hash + mColors[i];
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("inkType:").append(mInkType).append("colors");
		boolean first = true;
		for (int color : mColors) {
			if (first == false) {
				sb.append(",");
			}
			sb.append(color);
			first = false;
		}
		return sb.toString();
	}

	public int getGradationStartColor() {
		// Only a type 2 ink with exactly two colors has gradation colors; any other ink throws
		// IllegalStateException.
		if (mInkType == 2 && mColors.length == 2) {
			return mColors[0];
		}
		throw new IllegalStateException();
	}

	public int getGradationEndColor() {
		if (mInkType == 2 && mColors.length == 2) {
			return mColors[1];
		}
		throw new IllegalStateException();
	}
}
