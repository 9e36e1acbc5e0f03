/*
 * Holds one stroke: its point list, its per-segment and pen attribute bytes, a delta value that
 * defaults to 0.75, and optional style and pen information. setPoints copies the given lists into
 * new ArrayLists, but the getters return those internal lists directly, so changes made through a
 * getter alter the stroke.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** 一筆書きのストローク情報 */
public class Stroke {
	private  double _delta;
	private  List<PointF> _points;
	private  List<Byte> _attrs;
	private  ArrayList<Byte> _penAttrs;

	private  StrokeStyle _style;
	private  StrokePenInfo _penInfo;
	
	public static final  double DELTA_DEFAULT = 0.75; 

	public Stroke(){
		_delta = DELTA_DEFAULT;
	}

	/** delta を取得する */
	public double getDelta(){
		return _delta;
	}

	/** ストロークの点列を取得する */
	public List<PointF> getPoints(){
		return _points;
	}

	/** ストローク属性を返す */
	public List<Byte> getSegmentAttr() {
		return _attrs;
	}
	
	public List<Byte> getPenAttr() {
		return _penAttrs;
	}

	/** ストロークの点列を設定する */
	public void setPoints(double delta, 
			List<PointF> points, List<Byte> attrs, List<Byte> penAttrs){
		_delta = delta;
		// A null points list throws NullPointerException from the ArrayList copy, while null
		// attribute lists stay null. Only the lists are copied; the PointF objects are shared with
		// the caller.
		_points = new ArrayList<PointF>(points);
		_attrs = (attrs!=null)?(new ArrayList<Byte>(attrs)):null;
		_penAttrs = (penAttrs!=null)?(new ArrayList<Byte>(penAttrs)):null;
	}
	
	/** ストロークの点列を設定する */
	public void setPoints(List<PointF> points,  List<Byte> attrs){
		setPoints(Stroke.DELTA_DEFAULT,points,attrs,null);
	}
	
	/**ストロークのスタイルを取得する*/
	public StrokeStyle getStyle(){
		return _style;
	}

	/**ストロークのスタイルを設定する*/
	public void setStyle(StrokeStyle style){
		_style = style;
	}
	
	public StrokePenInfo getPenInfo() {
	  return _penInfo;
	}
	
	public void setPenInfo(StrokePenInfo penInfo) {
	  _penInfo = penInfo;
	}
}
