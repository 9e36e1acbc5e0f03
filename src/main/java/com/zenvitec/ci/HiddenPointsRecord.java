/*
 * Reads and writes one hidden-points record in a List<Byte>, using the magic byte to decide
 * whether the offset float is present.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

/**
 * A record is a magic byte and six little-endian floats (point1, point2, param, offset): 25
 * bytes. An old record omits offset and is 21 bytes.
 */
class HiddenPointsRecord {
	PointF point1;
	PointF point2;
	byte magic;
	float param , offset;

	HiddenPointsRecord(){

	}
	/**
	 * True when either CI head or tail check accepts n.
	 */
	boolean isRegalMagic(byte n){
		return (CI.isHiddenHeadRecord(n) || CI.isHiddenTailRecord(n));
	}
	/**
	 * Assembles four bytes starting at offset, lowest first, into float bits; masking with 0xFF
	 * stops negative bytes from sign-extending.
	 */
	float bytesToFloat(List<Byte> bytes , int offset){
		return Float.intBitsToFloat(
						(bytes.get(offset + 0) & 0xFF) |
						(bytes.get(offset + 1) & 0xFF) << 8 |
						(bytes.get(offset + 2) & 0xFF) << 16 |
						(bytes.get(offset + 3) & 0xFF) << 24
		);
	}
	HiddenPointsRecord(List<Byte> bytes , int offset){
		int n = offset;
		magic = bytes.get(n++);
		float a = bytesToFloat(bytes , n ); n+=4;
		float b = bytesToFloat(bytes , n ) ; n+=4;
		point1 = new PointF(a , b);
		a = bytesToFloat(bytes , n ) ; n+=4;
		b = bytesToFloat(bytes , n ) ; n+=4;
		point2 = new PointF(a , b);
		param = bytesToFloat(bytes , n ) ; n += 4;
		// Old records stop after param, leaving offset at 0.
		if (!CI.isHiddenOldRecord(magic)){
			this.offset = bytesToFloat(bytes , n ) ;
		}
	}
	void floatToBytes(float l , List<Byte> bytes){
		int k = Float.floatToIntBits(l);
		bytes.add((byte)(k    ));
		bytes.add((byte)(k>>8 ));
		bytes.add((byte)(k>>16));
		bytes.add((byte)(k>>24));
	}
	void toBytes(List<Byte> bytes){
		bytes.add(magic);
		floatToBytes(point1.x , bytes);
		floatToBytes(point1.y , bytes);
		// A missing point2 is written as two zero floats, keeping the record length fixed.
		if (point2 == null){
			floatToBytes(0 , bytes);
			floatToBytes(0 , bytes);
		}
		else{
			floatToBytes(point2.x , bytes);
			floatToBytes(point2.y , bytes);
		}
		floatToBytes(param , bytes);
		if (!CI.isHiddenOldRecord(magic)){
			floatToBytes(offset , bytes);
		}
	}
}
