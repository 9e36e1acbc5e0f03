/*
 * Describes a stroke's ink as a type constant plus a colour array, with value equality over both.
 */
package com.zenvitec.mazecapi;

public class StrokeInk {
	
	/**
	 * Ink type codes; the constructor stores any int without checking it against these.
	 */
	public static final int TYPE_PLAIN = 1;
	public static final int TYPE_GRADIATION = 2;
	public static final int TYPE_CUBIC2SURFACE =3;
	
	private int _inkType;
	private int[] _colors;
	
	public StrokeInk(int inkType, int[] colors){
		_inkType = inkType;
		// Cloning detaches the ink from the caller's array, and a null array throws
		// NullPointerException; getColors hands out this internal copy directly.
		_colors = colors.clone();
	}
	
	public int getType(){
		return _inkType;
	}
	
	public int[] getColors(){
		return _colors;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof StrokeInk)) return false;
		StrokeInk other = (StrokeInk)obj;
		if (_inkType != other._inkType) return false;
		int size = _colors.length;
		if (size != other._colors.length) return false;
		for (int i=0; i<size; i++) {
			if (_colors[i] != other._colors[i]) return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Arrays.hashCode matches the element-by-element comparison in equals, so equal inks hash
		// alike.
		return _inkType ^ java.util.Arrays.hashCode(_colors);
	}

}
