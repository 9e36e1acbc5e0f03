/*
 * Turns a stroke into calligraphy-pen outlines. The inherited standard drawer smooths points into
 * Bézier points, and a CalligraphyFactory converts those into filled shapes using the pen width,
 * angle and rate from the stroke style. The factory is initialized once with the interpolator's
 * bezierPoints, and later solves get only a region-of-interest start, no points. attachHwStroke
 * loads the pen settings and a fresh PathShapes, updateCurrrentDrawable appends one new shape per
 * update and reports its bounds, and drawableForStroke reruns the whole process for a stored
 * stroke.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.cm.share.Path;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathShapes;

import java.util.List;

public class StrokeDrawerCICalligraphy extends StrokeDrawerCIStandard
{
    private CalligraphyFactory  mCalliFactory = null;

    private PathShapes          mCurShapes;

    public StrokeDrawerCICalligraphy() {
        super( false );
        
        mCalliFactory = new CalligraphyFactory();
        // solve calls below pass no points, so the factory works from what it is given here.
        mCalliFactory.init( super.mCurveInterpolator.bezierPoints );
    }

    @Override
    public void attachHwStroke( HwStroke aHwStroke )
    {
        super.attachHwStroke( aHwStroke );
        
        if( aHwStroke != null ) {
            StrokeStyle style = super.mHwStroke.getStrokeStyle();
            // Pen geometry is set per stroke from its style.
            mCalliFactory.penAngle = style.getCalliAngle();
            mCalliFactory.penRate  = style.getCalliRate();

            mCurShapes = new PathShapes();
        } else {
            // Cleared so getCurrentDrawable returns null while no stroke is attached.
            mCurShapes = null;
        }
    }

    // ペン種別 3: 筆ペン
    @Override
    public boolean canDraw( StrokeStyle aStyle )
    {
        return ( aStyle.getPenType() == StrokeConstants.PENTYPE_CALLIGRAPHY );
    }
    
    @Override
    protected void updateCurrrentDrawable( List<PointF> aPoints, int aLastPointIndex, RectF aSharedDrawRect, boolean aFinishStroke )
    {
        // スムージングされたベジエの各ポイント記録
        super.updateCurrrentDrawable( aPoints, aLastPointIndex, null, aFinishStroke );
        
    	// Passing null to the superclass leaves the calligraphy step as the only writer of
    	// aSharedDrawRect.
    	updateCalligraphy( this.mCurShapes, aLastPointIndex, mHwStroke.getStrokeStyle(), aSharedDrawRect, aFinishStroke );
    }

    
    
    private void updateCalligraphy( PathShapes aShapes, int aLastPointIndex, StrokeStyle aStyle, RectF aSharedDrawRect, boolean aFinishStroke )
    {
        //aLastPointIndex を引数にしてインクリメンタルなアップデートになっているが
        //ストローク終了時は全体の矩形を更新する
        int roiStart = aLastPointIndex - 3;
        // Recomputation starts three Bézier points back, so index 10 starts at 7, and anything
        // below 3 starts at 0.
        if( roiStart < 0 ) {
            roiStart = 0;
        }
        
        //-----
        // ROIの開始点を指定してインクリメンタルに計算。
        
        mCalliFactory.penWidth = mStyleResolver.getAbsoluteLineWidth( aStyle );
        // Width is resolved from the style on every update.
        mCalliFactory.roiReset();
        mCalliFactory.roiStart = roiStart;
        
        //-----
        // （ベジエに変換した）座標群と太さ変換に基づいて太さ情報付き塗り図形に変換。
        
        mCalliFactory.solve();
        
        //-----
        // 成果取得

        List<Path> shapes = mCalliFactory.shapes;

        //-----
        // 履歴追加

        if( shapes.size() > 0 ) {
            
            // Path を取得
            android.graphics.Path path = shapes.get( 0 ).resolve();
            
            // Only the first resulting shape is kept, appended as one more piece of the stroke.
            aShapes.addShape( path );
            
            if( aSharedDrawRect != null ) {
                // At the end of a stroke whose line colour has a nonzero alpha byte, the rectangle
                // covers all shapes in mCurShapes; otherwise it covers only the newest shape.
                if( aFinishStroke ) {
                    // 線の色の不透明度から矩形算出方法を変える
                    if( (aStyle.getLineColor() & 0xff000000) != 0x00000000 ) {
                        // 線有り
                        mCurShapes.getBounds( aSharedDrawRect );
                    } else {
                        path.computeBounds( aSharedDrawRect, false /* self-intersect calculation is not relevant */ );
                    }
                } else {
                    path.computeBounds( aSharedDrawRect, false /* self-intersect calculation is not relevant */ );
                }
            }
        }
    }
    
    
    @Override
    public Drawable getCurrentDrawable() {
        // Returns the live shape collection itself, not a copy.
        return this.mCurShapes;
    }
    
    
    
    //--------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Drawable drawableForStroke( HwStroke aStroke )
    {
        // Attaching here reloads the pen settings from aStroke and replaces mCurShapes, so any
        // live stroke this drawer was building is dropped.
        attachHwStroke( aStroke ); // 新規
        solveCurve( aStroke ); // トータル計算

        int lastPointIndex     = 0;
        PathShapes  pathShapes = new PathShapes();

        // Index 0 recomputes the whole stroke, and the null rectangle skips bounds work.
        updateCalligraphy( pathShapes, lastPointIndex, aStroke.getStrokeStyle(), null, true );

        return pathShapes;
    }

}
