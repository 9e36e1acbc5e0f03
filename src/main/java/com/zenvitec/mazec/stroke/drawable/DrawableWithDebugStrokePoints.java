/*
 * Wraps another Drawable and, outside preview, overlays lists of points as small filled circles,
 * each list in its own color. mPointsList and mColors are parallel lists that addPoints keeps in
 * step, so the i-th color belongs to the i-th point list. transform works on a clone: it maps the
 * wrapped Drawable and every stored point through the matrix and returns the copy, leaving this
 * instance unchanged. getBounds reports only the wrapped Drawable, so the overlay circles are not
 * counted.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * リサンプルしたポイントリストを描画する拡張機能を提供するクラス<br>
 * 他のDrawableクラスを複合することも可能です
 *
 */
public class DrawableWithDebugStrokePoints implements Drawable
{
    /**
     * Paint
     */
    private Paint mPaint;
    
    /**
     * リサンプルのポイント
     */
    private List<List<PointF>> mPointsList;
    
    /**
     * リサンプルに対する色
     */
    private List<Integer> mColors;
    
    /**
     * Drawable、基本描画を行う
     */
    private Drawable mDrawable;
    
    /**
     * コンストラクタ
     */
    private DrawableWithDebugStrokePoints() {
        initPaint();
        this.mPointsList = new ArrayList<List<PointF>>();
        this.mColors = new ArrayList<Integer>();
    }
    
    /**
     * コンストラクタ
     * @param drawable<br>
     * 他の描画処理
     */
    public DrawableWithDebugStrokePoints(Drawable drawable) {
    	// The wrapped Drawable must be non-null, since draw, transform, clone and getBounds all
    	// call it without checking.
    	this();
        this.mDrawable = drawable;
    }
    
    private void initPaint() {
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mPaint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean preview) {
        this.mDrawable.draw(canvas, style, strokeStyleResolver, preview);
        
        // プレビュー以外ではポイントを色付きの円で描画する
        if (!preview) {
            int i = 0;
            for (List<PointF> points : mPointsList) {
                mPaint.setColor(mColors.get(i).intValue());
                for (PointF point : points) {
                    // Each point gets a fixed radius of 2 in canvas units, whatever the stroke
                    // style.
                    canvas.drawCircle(point.x, point.y, 2.0f, mPaint);
                }
                i++;
            }
        }
    }
    
    /**
     * 指定したMatrixで変換した新しいDrawableを作成します。<br>
     * 基となるDrawableを変換した結果を取得するので、既存のDrawableは変更されないことに注意して下さい。
     * @param matrix
     * 変換に使用するMatrix
     * @return
     * 変換後のDrawable
     */
    public Drawable transform(Matrix matrix) {
        // Cloning first matters: the clone holds its own outer and inner lists, so replacing
        // points below with points.set does not touch this instance's lists.
        DrawableWithDebugStrokePoints ret = (DrawableWithDebugStrokePoints) clone();
        ret.mDrawable = ret.mDrawable.transform(matrix);
        
        for (List<PointF> points : ret.mPointsList) {
            int size = points.size();
            // Points are packed as x,y pairs because Matrix.mapPoints works on a flat float array;
            // for example, three points give an array of length 6.
            float[] f = new float[size*2];
            
            int i = 0;
            for (PointF point : points) {
                f[i*2]   = point.x;
                f[i*2+1] = point.y;
                i++;
            }
            
            matrix.mapPoints(f);
            
            for (int k = 0; k < size; k++) {
                PointF newPoint = new PointF(f[k*2], f[k*2+1]);
                // A new PointF is stored instead of changing the old one, because clone's shallow
                // list copies share the PointF objects with the original.
                points.set(k, newPoint);
            }
        }
        
        return ret;
    }
    
    @Override
    public Drawable clone() {
        DrawableWithDebugStrokePoints ret = new DrawableWithDebugStrokePoints();
        ret.mDrawable = this.mDrawable.clone();
                
        List<List<PointF>> newPointsList = new ArrayList<List<PointF>>(this.mPointsList.size());
        for (List<PointF> points : this.mPointsList) {
            newPointsList.add(new ArrayList<PointF>(points));
        }
        ret.mPointsList = newPointsList;
        
        ret.mColors = new ArrayList<Integer>(this.mColors);
        
        return ret;
    }
    
    @Override
    public void getBounds(RectF outBounds) {
        this.mDrawable.getBounds(outBounds);
    }
    
    // デバッグ用
    public void addPoints(List<PointF> points, int color) {
        // The list is stored by reference, so later changes the caller makes to it show up in
        // drawing.
        this.mPointsList.add(points);
        this.mColors.add(Integer.valueOf(color));
    }
    
    // デバッグ用
    public void setPathShapes(PathShapes pathShapes) {
        this.mDrawable = pathShapes;
    }
}
