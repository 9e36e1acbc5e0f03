package com.zenvitec.mazecapi;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 字粋の集合を格納するクラスです。このクラスの役割は、線群を保持し、その線群に外接長方
 * 形等の属性を付加することに利用します。<br>
 * <p>
 * Strokes オブジェクトには属性情報として、外接長方形を持たせる事ができます。<br>
 * 外接長方形は setOuterBounds メソッドで設定し、 getOuterBounds メソッドで取得します。<br>
 */
public class Strokes implements Iterable<Stroke>
{
    //---------------------------------------------------------------------------------------
    //public methods

    /**
     * 外接長方形を取得します。
     *
     * @return 外接長方形
     */
    public RectF getOuterBounds(){
        return _outerBounds;
    }

    /**
     * 外接長方形を設定します。
     *
     * @param bounds 外接長方形
     */
    public void setOuterBounds(RectF bounds){
        _outerBounds = bounds;
    }

    /**
     * 天地の天の線分Yを取得します。
     *
     *  @return 天地の「天」の線分Yです。
     */
    public float getTopLine(){
        return _topLine;
    }

    /**
     * 天地の地の線分Yを取得します。
     *
     *  @return 天地の「地」の線分Yです。
     */
    public float getBaseLine(){
        return _baseLine;
    }

    /**
     * 字粋の数を取得します。
     *
     *  @return 字粋の数です。
     */
    public int getStrokeCount(){
        // This count is written before the strokes themselves in a parcel.
        return _strokes.size();
    }

    /**
     * イテレータを取得します
     *
     *  @return イテレータです。<br>
     */
    @Override
    public Iterator<Stroke> iterator(){
        // This is the list's own iterator, so strokes come out in the order they were added.
        // StrokesAndStyles relies on this order when scanning and writing.
        return _strokes.iterator();
    }

    //---------------------------------------------------------------------------------------
    //private fields
    /** 字粋の集合 */
    private List<Stroke> _strokes;
    /** 外接長方形 */
    private RectF _outerBounds;
    /** 天の線分Y */
    private float _topLine;
    /** 地の線分Y */
    private float _baseLine;

    //---------------------------------------------------------------------------------------
    //constructor
    public Strokes( float topLine, float baseLine ){
        _strokes = new ArrayList<Stroke>();
        // Bounds stay null until setOuterBounds is called; StrokesAndStyles writes a null value
        // and reads it back as null.
        _outerBounds = null;
        // The top and base lines have no setters, so a parcel restores them through this
        // constructor.
        _topLine = topLine;
        _baseLine = baseLine;
    }

    //---------------------------------------------------------------------------------------
    //public methods
    /**
     *  字粋を追加します
     */
    public void addStroke( Stroke stroke ){
        _strokes.add(stroke);
    }
}
