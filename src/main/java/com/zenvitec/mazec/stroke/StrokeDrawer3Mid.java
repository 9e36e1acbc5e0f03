/*
 * Builds an on-screen pen stroke from touch points by smoothing them through three cascaded levels
 * of midpoints and drawing the result as quadratic Bézier segments. attachHwStroke must come
 * first, because it sets up the HwStroke and a fresh Path. addPoint then extends both: it stores
 * the second-level midpoints in the stroke, while the live Path follows the third-level ones, and
 * it returns the dirty rectangle. endStroke closes the curve out to the last raw touch, and
 * drawableForStroke rebuilds a Path from a stroke's stored points with one more midpoint pass. The
 * returned RectF is one shared instance that each call overwrites.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.List;

public class StrokeDrawer3Mid extends StrokeDrawer
{
    /**
     * Raw coordinates of the previous touch, used to form the first-level midpoint with the next
     * touch and as the true end point in endStroke.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Dirty rectangle returned by addPoint and endStroke; the same object is reused, so a caller
     * that keeps it must copy it first.
     */
    private RectF mDrawRect;

    // midX1, midY1 は最後のポイント
    // midX2, midY2 はその1つ前のポイント
    // midX3, midY3 はその2つ前のポイント
    private float mLastMidX1, mLastMidY1;
    /**
     * Going by addPoint, mLastMid1 holds the midpoint of the last two raw touches, mLastMid2 the
     * midpoint of that level with the one before, and mLastMid3 the third-level point the live
     * Path currently ends at.
     */
    private float mLastMidX2, mLastMidY2;
    private float mLastMidX3, mLastMidY3;
    
    /**
     * Live path for the attached stroke; it is null while detached, so addPoint and endStroke need
     * an attached stroke.
     */
    private Path mCurPath;

    @Override
    public void attachHwStroke(HwStroke hwStroke)
    {
        super.attachHwStroke(hwStroke);
        if( hwStroke == null ) {
            this.mCurPath = null;
        } else {
            // A fresh Path per stroke keeps segments of the previous stroke out of the new one.
            this.mCurPath   = new Path();
        }

        this.mDrawRect  = new RectF();
    }
    
    // ペン種別 1: ボールペン
    @Override
    public boolean canDraw(StrokeStyle aStyle)
    {
        return aStyle.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE;
    }
    

    /*
     * タッチ座標を追加してstrokeを延長
     */
    @Override
    public RectF addPoint( final StrokeTouch aPoint )
    {
        final Path      path    = this.mCurPath;
        
        final HwStroke  stroke  = super.mHwStroke;
        final float x = aPoint.x;
        final float y = aPoint.y;

        // This is the count before this touch is stored, so 0 means the first touch and 1 means
        // the stroke holds only its start point.
        final int numOfPoints = stroke.countOfPoints();
        final PointF pt = aPoint.getPoint();

        if( numOfPoints == 0 ) {
                    
            //--------------------------------------------------------
            // 最初のポイント

            stroke.setStartPoint( pt );

            // 新しいポイントが始点
            path.moveTo( x, y );

            // 描画矩形は空
            this.mDrawRect.setEmpty();

            // 記録
            this.mLastMidX1 = x;    this.mLastMidY1 = y;
            // Seeding all three levels with the first touch makes the first cascade pull toward
            // that touch and not toward the origin.
            this.mLastMidX2 = x;    this.mLastMidY2 = y;
            this.mLastMidX3 = x;    this.mLastMidY3 = y;
                    
        } else {
            //--------------------------------------------------------
            
            final float midX4 = (mLastX + x) / 2;
            // Three cascaded halvings: with the previous touch at (0,0), a new touch at (4,0) and
            // all stored levels at (0,0), mid4 is (2,0), mid5 is (1,0) and mid6 is (0.5,0).
            final float midY4 = (mLastY + y) / 2;
            
            final float midX5 = (mLastMidX1 + midX4) / 2;
            final float midY5 = (mLastMidY1 + midY4) / 2;
            
            final float midX6 = (mLastMidX2 + midX5) / 2;
            final float midY6 = (mLastMidY2 + midY5) / 2;

            // ストローク構造のポイントもスムージングされたものを使用する
            pt.x = midX5;
            pt.y = midY5;
            
            // The touch's point object is overwritten with the second-level midpoint before it is
            // stored, so the HwStroke receives smoothed points, not raw touches.
            stroke.addPoint( pt );

            // With only the start point stored there is no prior control point, so the first
            // segment is straight; later segments use mLastMid2 as control and end at the new
            // third-level point, so consecutive segments join at mLastMid3.
            if( numOfPoints == 1 ) {
                // 最初の区間はラインで引く。
                path.lineTo(midX6, midY6);
            } else {
                // 前回のポイントを制御点としてスムージングされたポイントまで二次ベジエを引く
                path.quadTo( mLastMidX2, mLastMidY2, midX6, midY6 );
            }
            
            //-----
            // ポイント更新
                    
            // 前回
            {
                float l, t, r, b;
                // Bounds of the new segment from its start (mLastMid3), control (mLastMid2) and
                // end (mid6); a quadratic curve stays inside its control polygon, so this box
                // covers it. In the example above it becomes (0,0)-(1.5,1) after the +1 below.
                if( mLastMidX3 < mLastMidX2 ) {
                    l = mLastMidX3; r = mLastMidX2;
                } else if( mLastMidX3 > mLastMidX2 ) {
                    l = mLastMidX2; r = mLastMidX3;
                } else {
                    l = r = mLastMidX3;
                }
                if( mLastMidY3 < mLastMidY2 ) {
                    t = mLastMidY3; b = mLastMidY2;
                } else if( mLastMidY3 > mLastMidY2 ) {
                    t = mLastMidY2; b = mLastMidY3;
                } else {
                    t = b = mLastMidY3;
                }
                    
                // l <= r holds here, so a value beyond r cannot also be below l, and one branch
                // per axis suffices.
                if( r < midX6 ) {
                    r = midX6;
                } else if( l > midX6 ) {
                    l = midX6;
                }
                if( b < midY6 ) {
                    b = midY6;
                } else if( t > midY6 ) {
                    t = midY6;
                }
                
                //----
                // もう1つ前とこの前までの矩形
                mDrawRect.set(l, t, r + 1, b + 1);
            }

            //----
            // 現在の点
            mLastMidX1 = midX4;
            // Every level shifts down one step for the next touch; the order of these assignments
            // is free because all new values were computed into locals first.
            mLastMidY1 = midY4;

            // 1つ前の点
            mLastMidX2 = midX5;
            mLastMidY2 = midY5;
            
            // 2つ前の点
            mLastMidX3 = midX6;
            mLastMidY3 = midY6;
        }

        // Kept for every touch, including the first, since the next midpoint and endStroke both
        // need the raw previous position.
        this.mLastX = x;
        this.mLastY = y;

        return mDrawRect;
    }
    
    
    
    
    /*
     * strokeを終了
     */
    @Override
    public RectF endStroke()
    {
        final Path      path    = this.mCurPath;
        
        final int numOfPoints = mHwStroke.countOfPoints();
       
        // Zero points means no touch reached addPoint. One point means only the start was stored,
        // so a 2-pixel diagonal nub keeps a tap visible, with a dirty rectangle of
        // (x,y)-(x+3,y+3).
        if( numOfPoints <= 1 ) {
            
            if( numOfPoints == 0 ) {
                
                // ポイントがない
                
                mHwStroke.endStroke();
                
                return StrokeConstants.RectNull;
            }
            
            // 以降 numOfPoints == 1 点を伸ばす。
                    
            mHwStroke.addPoint( new PointF( mLastX + 2, mLastY + 2) );
            
            path.lineTo(mLastX + 2, mLastY + 2);
    
                    
            // 前回までの制約
            mDrawRect.set( mLastX, mLastY, mLastX + 3, mLastY + 3);

        } else {
            
            final float mX = mLastX;
            final float mY = mLastY;
            // Closes the curve with a final midpoint between the last touch and mLastMid1. A quad
            // with mLastMid2 as control reaches it, then a straight line runs to the raw last
            // touch, so the stroke ends exactly where the finger lifted.
            final float mMidX = (mX + mLastMidX1) / 2;
            final float mMidY = (mY + mLastMidY1) / 2;
            
            // スムージングされたポイントを追加して
            // スムージング前のポイントまで引く。
            mHwStroke.addPoint( new PointF(mMidX, mMidY) );
            mHwStroke.addPoint( new PointF(mX, mY) );
            
            // 前回のポイントを制御点としてスムージング後の最後のポイントまでベジエを引き、
            // そこから真の最後のポイントまでラインを引く
            path.quadTo(mLastMidX2, mLastMidY2, mMidX, mMidY);
            path.lineTo(mX, mY);


            // 最後までの制約
            float l, t, r, b;
            if( mLastMidX3 < mLastMidX2 ) {
                l = mLastMidX3;
                r = mLastMidX2;
            } else if( mLastMidX3 > mLastMidX2 ) {
                l = mLastMidX2;
                r = mLastMidX3;
            } else {
                l = r = mLastMidX3;
            }
            if( mLastMidY3 < mLastMidY2 ) {
                t = mLastMidY3;
                b = mLastMidY2;
            } else if( mLastMidY3 > mLastMidY2 ) {
                t = mLastMidY2;
                b = mLastMidY3;
            } else {
                t = b = mLastMidY3;
            }

            // The box starts from the last quad's start and control and grows to include the
            // closing midpoint and the raw end point.
            if( r < mMidX ) {
                r = mMidX;
            } else if( l > mMidX ) {
                l = mMidX;
            }
            if( b < mMidY ) {
                b = mMidY;
            } else if( t > mMidY ) {
                t = mMidY;
            }
            if( r < mX ) {
                r = mX;
            } else if( l > mX ) {
                l = mX;
            }
            if( b < mY ) {
                b = mY;
            } else if( t > mY ) {
                t = mY;
            }

            mDrawRect.set( l, t, r + 1, b + 1);
        }

        //-----
        // End

        mHwStroke.endStroke();
                
        return mDrawRect;
    }
    
   
    @Override
    public Drawable drawableForStroke( HwStroke aStroke )
    {
        final List< PointF > points   = aStroke.points();
        
        Path path = new Path();

        final int numOfPoints = points.size();
        // A stroke with no stored points yields null, not an empty drawable.
        if( numOfPoints == 0 ) {
        	return null;
        }
        
        final PointF startPoint = points.get( 0 );
        path.moveTo( startPoint.x, startPoint.y );
        
        // A single point becomes a 2-pixel diagonal line so it renders, matching the nub endStroke
        // adds.
        if( numOfPoints == 1 ) {

            // ポイントが1つの場合2ポイントに拡張。
            
            path.lineTo( startPoint.x + 2, startPoint.y + 2);
       
        } else {

            //-----
            // ポイントが2つ以上の場合
            
            PointF  point1  = points.get( 1 );
            float   mX, mY;
            
            // 1つめと2つめから2つめに至るスムージングポイントを算出
            mX = (startPoint.x + point1.x) / 2;
            // Each loop step uses the previous stored point as control and ends at the midpoint to
            // the next point, so segments join at midpoints. For example, points (0,0),(4,0),(4,4)
            // give a line to (2,0), then a quad with control (4,0) ending at (4,2), then a line to
            // (4,4).
            mY = (startPoint.y + point1.y) / 2;
            
            path.lineTo(mX, mY);
            
            for( int i = 2; i < numOfPoints; i++ ) {
                
                final PointF wp = points.get( i );
                final float  cX = point1.x; // 制御点
                final float  cY = point1.y;
                final float  nX = wp.x;
                final float  nY = wp.y;

                //-----
            
                final float midX = (cX + nX) / 2;
                final float midY = (cY + nY) / 2;
                
                path.quadTo( cX, cY, midX, midY );
                
                //-----
                // 次へ

                point1 = wp;
            }
            // 終点
            path.lineTo(point1.x, point1.y);          
        }
        
        return new PathCurve( path );
    }

    @Override
    public Drawable getCurrentDrawable() {
        // Wraps the live path, so it shows the stroke as drawn so far.
        return new PathCurve( this.mCurPath );
    }    
    
    
    /**
     * Leaves all state in place; attachHwStroke replaces the path and rectangle for the next
     * stroke.
     */
    @Override
    public void cancelStroke() {
        // Do nothing
    }

}
