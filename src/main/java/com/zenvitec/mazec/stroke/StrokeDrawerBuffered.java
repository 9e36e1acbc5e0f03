/*
 * Draws a pen stroke by buffering raw touches and smoothing them in small overlapping batches
 * before storing them in the HwStroke. It then appends to the live Path only the segments the new
 * stored points make possible. addPoint fills a three-slot buffer; once full,
 * incrementallyDrawPath flushes it through flushPointsBufferWithFinish, extends mCurPath with
 * pathForPoints in incremental mode, and returns the bounds of the changed region. mLastIndex,
 * mPrevLastIndex and mLastAngleDelta carry where the path stopped between calls, and
 * attachHwStroke resets them, so it must run before each stroke. endStroke flushes what remains
 * and finishes the path, while pathForStroke and drawableForStroke rebuild a path for any stored
 * stroke in one pass.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.List;

public class StrokeDrawerBuffered extends StrokeDrawer
{
    private Path            mCurPath;

    /**
     * Raw touches awaiting smoothing. After a mid-stroke flush, its first two slots keep the last
     * two touches, so from then on every single touch fills it and triggers drawing.
     */
    private PointF[]        mPointsBuffer;
    /**
     * Output array for the smoothing call, sized at twice the buffer capacity.
     */
    private PointF[]        mWorkSmoothed;
    /**
     * Rectangle returned by incrementallyDrawPath; the same object is reused on every call.
     */
    private RectF           mWorkRect;

    private static final int POINT_BUFFER_SIZE = 3;

    private int             mNumberOfBufferedPoints;

    // 途中描画の引き継ぎ情報
    private double          mLastAngleDelta;
    /**
     * Index in the stored points where the next incremental pathForPoints pass resumes, alongside
     * the index of the point processed just before it.
     */
    private int             mLastIndex;
    private int             mPrevLastIndex;

    
    public StrokeDrawerBuffered()
    {
        mPointsBuffer           = new PointF[POINT_BUFFER_SIZE];
        mWorkSmoothed           = new PointF[POINT_BUFFER_SIZE * 2];
        mWorkRect               = new RectF();
        mNumberOfBufferedPoints = 0;
    }
    
    
    @Override
    public void attachHwStroke( HwStroke aHwStroke )
    {
        super.attachHwStroke( aHwStroke );
        
        mCurPath                = (aHwStroke == null) ? null : new Path();
        
        mNumberOfBufferedPoints = 0;
        // Resume index 0 means no segment has been drawn, so the next incremental pass starts with
        // a moveTo the first stored point.
        mPrevLastIndex = -1;
        mLastIndex = 0;
        mLastAngleDelta = 0;
    }
    
    
    // ペン種別 1: ボールペン
    @Override
    public boolean canDraw(StrokeStyle aStyle)
    {
        return(aStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE);
    }


    /*
     * タッチ座標を追加してstrokeを延長
     */
    @Override
    public RectF addPoint( final StrokeTouch aPoint )
    {
        final PointF    pt          = aPoint.getPoint();
        
        // The buffer holds at most two points on entry, since reaching three flushes it at once
        // and each flush leaves zero or two.
        mPointsBuffer[ mNumberOfBufferedPoints++ ] = pt;
        
        if( mNumberOfBufferedPoints == POINT_BUFFER_SIZE ) {
            return incrementallyDrawPath(false);
        }
        
        // Until the first three touches arrive nothing is stored or drawn, so callers receive the
        // null rectangle constant.
        return StrokeConstants.RectNull;
    }
    
    
    /*
     * strokeを終了
     */
    @Override
    public RectF endStroke()
    {
        //-----
        // バッファに残っているポイントを追記
        
        RectF updatedBounds = incrementallyDrawPath(true);
        
        // The finishing flush above has already stored every buffered point before the stroke is
        // closed.
        mHwStroke.endStroke();
        
        return updatedBounds;
    }
   

    
    //--------------------------------------------------------------------------------------------------------------------------------------------
    
    
    /*
     * path変化点を追加
     */
    private RectF incrementallyDrawPath(boolean aFinishStroke)
    {
        final List<PointF> points      = mHwStroke.points();
        
        // Comparing sizes before and after the flush tells whether smoothing stored anything new.
        final int numOfPointsBefore = points.size();
        
        flushPointsBufferWithFinish(aFinishStroke);
        
        final int numOfPoints = points.size();
        
        // Smoothing may store no points, in which case nothing changes on screen.
        if( numOfPointsBefore >= numOfPoints ) {
            return StrokeConstants.RectNull;
        }
       
        // パスを生成
        // バッファの変化点とそこへ至る制御点のみを追加
        if (aFinishStroke && (numOfPoints <= 2)) {
            // pathForPoints draws nothing below three points, so a short stroke ending now gets
            // its whole path rebuilt as a nub or a straight line.
            mCurPath = pathForStroke(mHwStroke);
        } else {
            // Appends to mCurPath in place, so the returned path is not needed. Mid-stroke, fewer
            // than three stored points leave the path untouched until more arrive.
            pathForPoints(points, true, aFinishStroke);
        }

        //-----
        // ポイント更新
        final int startIndex     = ((numOfPointsBefore - 2) >= 0) ? numOfPointsBefore - 2 : 0;
        // The box starts two stored points back because the new segments are shaped by earlier
        // points used as controls. For example, with 5 points before and 7 after, it spans indices
        // 3 to 6.
        final PointF firstPoint  = points.get( startIndex );
        
        float left  = firstPoint.x;
        float top   = firstPoint.y;
        float right = left;
        float bottom= top;

        for( int i = startIndex + 1; i < numOfPoints; i++ ) {
            final PointF point = points.get( i );
            // right never falls below left, so a value beyond one bound cannot also pass the
            // other, and one branch per axis suffices.
            if( right < point.x ) {
                right = point.x;
            } else if( left > point.x ) {
                left = point.x;
            }
            if( bottom < point.y ) {
                bottom = point.y;
            } else if( top > point.y ) {
                top = point.y;
            }
        }


        //----
        // もう1つ前とこの前までの矩形

        mWorkRect.set(left, top, right + 1, bottom + 1);        

        return mWorkRect;
    }



    /*
     * buffer内の点をスムージングしHwStrokeに追加
     */
    private void flushPointsBufferWithFinish(boolean aFinishStroke)
    {
        if( mNumberOfBufferedPoints == 0 ) {
            return;
        }
        
        final HwStroke      strk   = mHwStroke;
        final List<PointF>  points = strk.points();
        final PointF[]      wsm    = mWorkSmoothed;
        
        // An empty stroke before this batch means its first smoothed point becomes the start
        // point.
        int lastIndexBefore = points.size();
        
        // 追加された範囲のスムージング
        int count = StrokeSmoothUtil.MMJmiddlePointSmooth( mPointsBuffer, 0, mNumberOfBufferedPoints - 1, wsm );

        // A non-positive count stores nothing and discards the buffered touches.
        if( count <= 0 ) {
            mNumberOfBufferedPoints = 0;
            return;
        }
        
        if( lastIndexBefore == 0 ) {
            // wsm[0] is stored only as the start of an empty stroke; in every batch the loops
            // below begin at index 1.
            strk.setStartPoint( wsm[ 0 ] );
        }
        
        //----
        // バッファ内のスムージング済みポイントを前から（終点直前まで）追加
        
        int i = 1;
        // Mid-stroke, the last two smoothed points are held back. For example, count 5 stores
        // wsm[1] and wsm[2], and only a finishing flush also stores wsm[3] and wsm[4].
        for( ; i < (count - 2); i++ ) {
            strk.addPoint( wsm[i] );
        }
        
        if (aFinishStroke) {
            //----
            // 最後のスムージング済みポイントは終端であるのでそれまでも追加。
            for( ; i < count; i++ ) {
                strk.addPoint( wsm[i] );
            }
            
            mNumberOfBufferedPoints = 0;
        } else {
            //----
            // 途中段階での処理。
            
            // Bufferの最後の2点を起点として、処理を終了
            mPointsBuffer[0] = mPointsBuffer[mNumberOfBufferedPoints - 2];
            // The last two raw touches become the start of the next batch, so consecutive
            // smoothing windows overlap.
            mPointsBuffer[1] = mPointsBuffer[mNumberOfBufferedPoints - 1];
            mNumberOfBufferedPoints = 2;
        }
    }
    
    
    
    //--------------------------------------------------------------------------------------------------------------------------------------------


    /*
     * タッチ図形のパスを返却
     */
    public Path pathForStroke( HwStroke aStroke )
    {
        final List<PointF>  points     = aStroke.points();
        final int           count      = points.size();
        Path                path;
       
        // An empty stroke yields a null path, which drawableForStroke still wraps in a PathCurve.
        if( count == 0 ) {
            path = null;
        } else if( count <= 2 ) {
            // ポイントが1つの場合2ポイントに拡張。

            path = new Path();
            
            final PointF startPoint;
            startPoint = points.get( 0 );
            
            path.moveTo( startPoint.x, startPoint.y );
            
            if( count == 1 ) {
                    // A single point is stretched into a 2-pixel diagonal so it renders.
                    path.lineTo( startPoint.x + 2, startPoint.y + 2 );
            } else {
                final PointF endPoint = points.get( 1 );
                path.lineTo( endPoint.x, endPoint.y );
            }
        } else {
            // Three or more points get a full non-incremental rebuild that leaves mCurPath and the
            // resume fields alone.
            path = pathForPoints(points, false, true);
        }
        return path;
    }    
   
    @Override
    public Drawable drawableForStroke( HwStroke aStroke )
    {
        Drawable drawable = new PathCurve(pathForStroke(aStroke));
        return drawable;
    }    
    

    /*
     * pathForStroke()内でも使われるが、描画途中のpathへの追記にも利用されている。
     */
    private Path pathForPoints( List<PointF> points, boolean aIncremental, boolean aFinishStroke )
    {
        Path path;

        final int numOfPoints = points.size();
        // Fewer than three points return null without touching mCurPath, even in incremental mode.
        if (numOfPoints <= 2) {
            // ポイントが少なすぎる場合はnull
            return null;
        }

        //-----
        // ポイントが3つ以上の場合
        
        int startIndex;
        int   mPrevIndex    = -1;
        double mLastAngle      = 0.0;
        // Turns at or beyond this angle get a sharp corner instead of a curve.
        double middlePointAngleMin = Math.PI / 2;   // 90度
        
        if( !aIncremental ) {
            path = new Path();
            
            PointF p = points.get(0);
            path.moveTo(p.x, p.y);
            startIndex     = 0;
        } else {
            path = mCurPath;
            startIndex = mLastIndex;
            // Resume index 0 means nothing has been drawn yet, so the path must first move to the
            // first stored point.
            if (startIndex == 0) {
                // 始まり指定
                PointF p = points.get(0);
                path.moveTo(p.x, p.y);
            } else {
                // 途中から。前回値も引き継ぐ
                mPrevIndex = mPrevLastIndex;
                // The previous point's index is restored so the turn at the resume point is
                // measured against the correct incoming segment.
                mLastAngle = mLastAngleDelta;
            }
        }
        
        int index;
        for( index = startIndex; index < numOfPoints - 1; index++ ) {
            
            // point0 を制御点として、point0 と point1 の中間点までの曲線を引く
            
            final PointF point0 = points.get(index);
            final PointF point1 = points.get(index + 1);
            final float midX1 = (point0.x + point1.x) / 2;
            final float midY1 = (point0.y + point1.y) / 2;
            
            // The first segment is straight to the midpoint of points 0 and 1, because there is no
            // incoming direction yet.
            if (index == 0) {
                // 最初のポイント
                
                path.lineTo(midX1, midY1);
                
                // 記録
                mPrevIndex    = index;
            } else {
                
                // index > 0
                //  point2 は1つ前のポイント
                
                final PointF point2 = points.get(mPrevIndex);
                final float midX0 = (point2.x + point0.x) / 2;
                final float midY0 = (point2.y + point0.y) / 2;
                
                // 角度で判定
                
                final double dx0 = (double)(point0.x - point2.x);
                final double dy0 = (double)(point0.y - point2.y);
                final double dx1 = (double)(point1.x - point0.x);
                final double dy1 = (double)(point1.y - point0.y);
                final double a0 = Math.atan2(dy0, dx0);
                final double a1 = Math.atan2(dy1, dx1);

                // Turn at point0 between the incoming segment from point2 and the outgoing one to
                // point1, folded into [-π, π]. For example, point2 (0,0), point0 (10,0) and point1
                // (10,10) give -π/2, a right-angle turn.
                final double a  = a0 - a1;
                // -360 < a < 360
                mLastAngle = a;
                if (a > Math.PI) {
                    // -180 < a < 180
                    mLastAngle = (a - (2 * Math.PI));
                } else if (a < -Math.PI) {
                    mLastAngle = (a + (2 * Math.PI));
                }
                double angle = Math.abs(mLastAngle);
                
                // A near-reversal ends the current run at point0 and restarts the path at the
                // midpoint back toward point2, so no curve bends around the reversal.
                if ((angle >= 3.12413936106985)) {    // ほぼ180度
                    // 一定以上の角度を持つポイントでベジエの流れを切る。
                    path.lineTo(point0.x, point0.y);
                    path.moveTo(midX0, midY0);
                    
                } else if ((angle >= middlePointAngleMin)) {    // デフォルト：90度
                    
                    // 制御点（元座標）までラインを引き、
                    // そこから中間点までラインを引く。
                    path.lineTo(point0.x, point0.y);
                    // Turns of 90 degrees or more, like the example above, keep a sharp corner
                    // through point0 instead of rounding it.
                    path.lineTo(midX1, midY1);
                    
                } else {
                    // Gentler turns curve with point0 as control and end at the next midpoint, so
                    // segments join at midpoints. For example, the same start with point1 at
                    // (20,5) turns about 0.46 rad.
                    path.quadTo(point0.x, point0.y, midX1, midY1);
                }
                
                //-----
                // 次記録
                mPrevIndex    = index;
            }
        }
        
        // Mid-stroke, the stop index and its predecessor are saved for the next call and the path
        // stays open at the last midpoint; otherwise a line to the last point closes it.
        if( aIncremental && !aFinishStroke ) {
            mLastIndex = index;
            mPrevLastIndex = mPrevIndex;
            mLastAngleDelta = mLastAngle;
        } else {
            // 終点
            PointF lp = points.get(numOfPoints - 1);
            path.lineTo(lp.x, lp.y);
        }
        
        return path;
    }


    @Override
    public Drawable getCurrentDrawable() {
        // Wraps the live path, which is null while no stroke is attached.
        return new PathCurve( this.mCurPath );
    }    

    
    //--------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void cancelStroke() {
        // Do nothing
    }
    
}
