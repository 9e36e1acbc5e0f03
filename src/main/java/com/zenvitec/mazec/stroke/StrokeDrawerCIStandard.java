/*
 * Turns touch input into a smoothed stroke and its on-screen path for the standard pen. Each touch
 * goes through mSampler, and the new sampling points are appended to the attached HwStroke. The
 * interpolator reads the line reducer's output lists and extends its bezierPoints, and those new
 * points are appended to mCurPath as quadratic segments while a dirty rectangle is computed. The
 * constructor picks Q2bInterpolator when usePen is true and CurveInterpolator otherwise, leaving
 * the other null. attachHwStroke must come before addPoint and endStroke, and endStroke or
 * cancelStroke resets the sampler, reducer and interpolator for the next stroke.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.mazec.stroke.drawable.Dot;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathCurve;

import java.util.ArrayList;
import java.util.List;

public class StrokeDrawerCIStandard extends StrokeDrawer
{
	/**
	 * Tolerance given to CurveInterpolator.delta; used only when the drawer is built without the
	 * pen.
	 */
	private static final double CURVEINTERPOLATOR_DELTA = 0.75;

	/**
	 * attachHwStroke で更新される作業領域です。
	 * このインスタンス以外で使わないのが原則です。
	 */
	private Path mCurPath;


	/**
	 * Every touch passes through this sampler; addPoint and endStroke find the points a call
	 * produced by comparing the list size before and after it.
	 */
	private StrokePointSampler mSampler;
	/**
	 * Kept as its own field so endStroke can give its sampling points, rather than the raw
	 * touches, to the stroke.
	 */
	private StrokePointSamplerMidPoint mSamplerMidPoint;

	protected Q2bInterpolator mQ2bInterpolator ;
	protected CurveInterpolator mCurveInterpolator ;
	private LineReducer mLineReducer;

	/**
	 * A single instance that getCurrentDrawable re-points at mCurPath on each call, so callers
	 * share it.
	 */
	private PathCurve mWorkCurrentDrawable = new PathCurve();

// =========================================================
// public:
// =========================================================

	StrokeDrawerCIStandard( boolean usePen )
	{
		// Pen input merges with length 1 and other input with 4; the value goes only to the
		// midpoint sampler.
		int mergeLength   = usePen ?  1 :  4;

		// addPoint で受け取ったタッチ情報間の中点補間。
		mSamplerMidPoint    = new StrokePointSamplerMidPoint( 4, mergeLength );

		// reducedPoints and segmentAttr always get new lists, penAttr only with the pen; otherwise
		// it is not set here.
		mLineReducer = new LineReducer();
		mLineReducer.reducedPoints = new ArrayList<>();
		mLineReducer.segmentAttr   = new ArrayList<>();
		if(usePen) {
			mLineReducer.penAttr       = new ArrayList<>();
		}
		mLineReducer.delta         = usePen ? 0.75 : 9.999999747378752e-05;
		mLineReducer.initSequential();

		StrokePointSamplerLR spsLR = new StrokePointSamplerLR(mLineReducer, usePen);

		if( usePen )
		{
			mSampler = new StrokePointSamplerCombine( mSamplerMidPoint, spsLR);

			// Q2b がメインのパスで、 Q2b の入力は以下の通り。
			// シンプル入力即ち、mLineReducer.reducedPointsをそのままQ2bに使わせている。

			mQ2bInterpolator	= new Q2bInterpolator();
			// The Q2b interpolator is given the reducer's own list objects, not copies.
			mQ2bInterpolator.reducedPoints   = mLineReducer.reducedPoints;
			mQ2bInterpolator.segmentAttr   = mLineReducer.segmentAttr;
			mQ2bInterpolator.bezierPoints    = new ArrayList<>();
			mQ2bInterpolator.penAttr 	   = mLineReducer.penAttr;
			// penAttrArray is an output list; StrokeDrawerFountain hands this same list to its
			// FountainFactory.
			mQ2bInterpolator.penAttrArray    = new ArrayList<>();

			mCurveInterpolator = null;
		}
		else
		{
			mSampler = new StrokePointSamplerCombine(mSamplerMidPoint, spsLR);

			// CurveInterpolatorがメインのパス。

			mCurveInterpolator = new CurveInterpolator();
			mCurveInterpolator.bezierPoints = new ArrayList<PointF>();
			mCurveInterpolator.delta = CURVEINTERPOLATOR_DELTA;
			// Binds the curve interpolator to the reducer's lists in the same way, through init.
			mCurveInterpolator.init( mLineReducer.reducedPoints, mLineReducer.segmentAttr );

			mQ2bInterpolator	= null;
		}

	}

	// オーバーライド
	@Override
	public void attachHwStroke( HwStroke hwStroke )
	{
		super.attachHwStroke( hwStroke );

		// attachHwStroke 呼び出し毎に更新されるワーク領域を作成している。
		mCurPath = ( hwStroke == null ) ? null : new Path();

		// drawableForStroke leaves the interpolator on that stroke's lists, so a new stroke binds
		// it to the reducer's lists again.
		if( hwStroke != null )
		{
			if( mCurveInterpolator != null )
			{
				mCurveInterpolator.init( mLineReducer.reducedPoints, mLineReducer.segmentAttr );
			}
			if( mQ2bInterpolator != null )
			{
				mQ2bInterpolator.reducedPoints = mLineReducer.reducedPoints;
				mQ2bInterpolator.segmentAttr   = mLineReducer.segmentAttr;
				mQ2bInterpolator.penAttr       = mLineReducer.penAttr;
				mQ2bInterpolator.reset();
			}
		}
	}

	// オーバーライド
	@Override
	public RectF addPoint( StrokeTouch touch )
	{
		RectF result = StrokeConstants.RectNull;

		// Sampling-point count before the touch. For example, 5 before and 7 after means indices 5
		// and 6 are added to the stroke.
		int nPointCount = mSampler.getSamplingPoints().size();

		mSampler.addPoint( touch );

		int                    nNewPointCount = mSampler.getSamplingPoints().size();
		// With no new sampling point there is nothing to draw, so RectNull is returned.
		if( nPointCount >= nNewPointCount ) return( result );
		
		List<StrokeTouch> pointList = mSampler.getSamplingPoints();
		for( int i = nPointCount; i < nNewPointCount; i++ )
		{
			StrokeTouch point = pointList.get( i );
			mHwStroke.addPoint( new PointF( point.x, point.y ) );
		}

		
		// The same before-and-after count is taken on the bezier list; only points from
		// nBezierPoint onward are appended to the path and bounded.
		int nBezierPoint = getInterpolatorBezierPoints().size();
		// false tells the interpolator the stroke is still open.
		updateInterpolator(false);
		if ( nBezierPoint >= getInterpolatorBezierPoints().size() ) return( result );
		List<PointF> bezierPoints = getInterpolatorBezierPoints();
		result = new RectF();
		updateCurrrentDrawable( bezierPoints, nBezierPoint, result, false );
		return( result );
	}


	@Override
	public boolean canDraw( StrokeStyle style )
	{
		return( style.getPenType() == StrokeConstants.PENTYPE_STANDARD );
	}


	@Override
	public RectF endStroke()
	{
		RectF result;

		// Points flushed by mSampler.endStroke are found by index, as in addPoint.
		int nPointCount = mSampler.getSamplingPoints().size();

		mSampler.endStroke();


		List<StrokeTouch> pointList = mSampler.getSamplingPoints();
		int                    nNewPointCount = pointList.size();

		for( int i = nPointCount; i < nNewPointCount; i++ )
		{
			StrokeTouch point = pointList.get( i );
			mHwStroke.addPoint( new PointF( point.x, point.y ) );
		}

		// The stroke is closed before the final interpolator update and before the reduce
		// attributes are stored below.
		mHwStroke.endStroke();


		{
			int nBezierPoint = getInterpolatorBezierPoints().size();
			// true marks this as the final update of the stroke.
			updateInterpolator( true );
			if ( nBezierPoint >= getInterpolatorBezierPoints().size() ) {
				result = StrokeConstants.RectNull;
			} else {
				List<PointF> bezierPoints = getInterpolatorBezierPoints();
				result = new RectF();
				updateCurrrentDrawable( bezierPoints, nBezierPoint, result, true );
			}
		}

		// 後は画面描画以外のお掃除
		if( mHwStroke.points().size() == 1 )
		{
			// pointが一個だけになっているとき
			mHwStroke.setGranularityType(StrokeConstants.GRANULARITY_RAW);
		}
		else
		{
			// With two or more points the stroke keeps the reducer's segment and pen attributes,
			// which solveCurve reads back when drawableForStroke rebuilds the curve.
			mHwStroke.setLineReduceSegmentAttr( mLineReducer.segmentAttr );
			mHwStroke.setLineReducePenAttr( mLineReducer.penAttr );
			mHwStroke.setGranularityType(StrokeConstants.GRANULARITY_CI);
			// 元座標点ではなく、mSamplerMidPoint のサンプリング点を使う
			List<StrokeTouch> samplingPoints = mSamplerMidPoint.getSamplingPoints();
			mHwStroke.setLineReduceOriginalPoints(samplingPoints);
		}

		// Readies the drawer for the next stroke; the interpolator is bound to the reducer again
		// after initSequential, as in attachHwStroke.
		mSampler.reset();
		mLineReducer.initSequential();

		if( mCurveInterpolator != null )
		{
			mCurveInterpolator.init( mLineReducer.reducedPoints, mLineReducer.segmentAttr );
		}

		if( mQ2bInterpolator != null )
		{
			mQ2bInterpolator.reset();
		}
		return( result );
	}


	// オーバーライド
	@Override
	public void cancelStroke()
	{
		// Discards the sampled state without touching mHwStroke, so points already added by
		// addPoint stay on the stroke.
		mSampler.reset();

		mLineReducer.initSequential();

		if( mCurveInterpolator != null )
		{
			mCurveInterpolator.init( mLineReducer.reducedPoints, mLineReducer.segmentAttr );
		}

		if( mQ2bInterpolator != null )
		{
			mQ2bInterpolator.reset();
		}
	}


	@Override
	public Drawable drawableForStroke( HwStroke hwStroke )
	{
		List<PointF> strokePoints = hwStroke.points();

		if( ( strokePoints == null ) || ( strokePoints.size() == 0 ) )
		{
			// 描画に使えるポイントがなければ何もしない
			return( null );
		}
		else if( strokePoints.size() == 1 )
		{
			// ポイントが１つのときはドット
			PointF point = strokePoints.get( 0 );
			return( new Dot( point.x, point.y ) );
		}
		else
		{
			// CurveInterpolator を初期化から始めて走らせる。
			solveCurve(hwStroke);
			
			// The full curve is built from index 0 into a fresh path, leaving mCurPath unchanged.
			Path cardinalPath = new Path();
			updateBezierPath( cardinalPath, getInterpolatorBezierPoints(), 0 );

			return( new PathCurve( cardinalPath ) );
		}
	}


    /**
     * Re-runs the interpolator over a finished stroke's stored points and attributes. Afterwards
     * the interpolator refers to the stroke's lists, not to mLineReducer's, until the next
     * attachHwStroke.
     */
    protected void solveCurve(HwStroke stroke) {
    	List<PointF> strokePoints = stroke.points();

		if (mCurveInterpolator != null) {
			mCurveInterpolator.init(strokePoints, stroke.getLineReduceSegmentAttr());
			mCurveInterpolator.solve();
		}

    	if (mQ2bInterpolator != null) {
    		// 曲線属性を再設定
    		mQ2bInterpolator.segmentAttr = stroke.getLineReduceSegmentAttr();
    		mQ2bInterpolator.reducedPoints = strokePoints;
    		mQ2bInterpolator.penAttr = stroke.getLineReducePenAttr();
       	    // 一度に最後まで補間
    		mQ2bInterpolator.solve();
		}
    }

    /**
     * Appends the new segments to mCurPath and, when a rectangle is given, fills it with the
     * bounds of the changed bezier points. For example, nBezierPoint 7 with 9 points bounds
     * indices 5 to 8. StrokeDrawerFountain passes null here and fills its own rectangle.
     */
    protected void updateCurrrentDrawable(List<PointF> bezierPoints, int nBezierPoint, RectF outBezierPathRect, boolean bEndStroke) {
		updateBezierPath( mCurPath, bezierPoints, nBezierPoint );
		if ( outBezierPathRect != null ) {
			int startIndex = nBezierPoint < 2 ? 0 : nBezierPoint - 2;//nBezierPoint - 2 以降が描き変わっているのみなので、描き直し矩形を求めるためのポイントのスタートを取得
			getRectNeedsDisplay( bezierPoints, startIndex, bezierPoints.size() - 1, outBezierPathRect );
		}
    }


	/**
	 * Expects a start point followed by control/end pairs. For example, [p0,c1,p2,c3,p4] from
	 * index 0 gives moveTo p0, quadTo(c1,p2) and quadTo(c3,p4). An incremental call must start at
	 * a control-point index: going from 5 to 7 points with start 5 adds quadTo(get(5), get(6)).
	 * With one or two points the path restarts at the first point whatever nStartIndex is.
	 */
	private void updateBezierPath( Path path, List<PointF> bezierPoints, int nStartIndex ) {
		int     pointCount = bezierPoints.size();
		// An empty list leaves the path unchanged.
		if( pointCount == 0 ) return;
		
		if( pointCount == 1 )
		{
			PointF point = bezierPoints.get( 0 );
			path.moveTo( point.x, point.y );
		}
		else if( pointCount == 2 )
		{
			PointF point = bezierPoints.get( 0 );
			path.moveTo( point.x, point.y );
			point = bezierPoints.get( 1 );
			path.lineTo( point.x, point.y );
		}
		else
		{
			PointF point;

			// 3点以上、という事はベジエ曲線の定義が作れるね
			for( int pointIndex = nStartIndex; ( pointIndex < pointCount ); pointIndex++ )
			{
				if( pointIndex == 0 ) {
					// move to, first point
					point               = bezierPoints.get( pointIndex );
					pointIndex++;
					path.moveTo( point.x, point.y );
				}

				PointF controlPoint = bezierPoints.get( pointIndex ); pointIndex++;
				point               = bezierPoints.get( pointIndex );

				path.quadTo( controlPoint.x, controlPoint.y, point.x, point.y );
			}
		}
	}

	/**
	 * Bounds the points from startIndex to endIndex inclusive, writing the result into
	 * outBezierPathRect.
	 */
	private void getRectNeedsDisplay( List<PointF> bezierPoints, int startIndex, int endIndex, RectF outBezierPathRect) {

		// All four start as NaN, so every comparison with the first point is false and that point
		// sets all four.
		float maxX = Float.NaN;
		float maxY = Float.NaN;
		float minX = Float.NaN;
		float minY = Float.NaN;

		for( int pointIndex = startIndex; ( pointIndex <= endIndex ); pointIndex++ )
		{
			PointF point = bezierPoints.get( pointIndex );

			// 式中のNaNも満たしてよい条件全て
			if( maxX <= point.x == false )
			{
				maxX = point.x;
			}
			if( maxY <= point.y == false )
			{
				maxY = point.y;
			}
			if( minX >= point.x == false )
			{
				minX = point.x;
			}
			if( minY >= point.y == false )
			{
				minY = point.y;
			}
		}

		// NaN remains only if no point was visited, for example when startIndex is greater than
		// endIndex.
		if( Float.isNaN( maxX ) )
		{
			outBezierPathRect.setEmpty();
		}
		else
		{
			// This argument order gives left and top the smallest coordinates and right and bottom
			// the largest.
			outBezierPathRect.set( maxX, maxY, minX, minY );
		}
	}


	@Override
	public Drawable getCurrentDrawable()
	{
		// mCurPath is null while no stroke is attached.
		mWorkCurrentDrawable.set( mCurPath );
		return( mWorkCurrentDrawable );
	}


	/**
	 * The constructor sets one interpolator and nulls the other; if both are set,
	 * CurveInterpolator is used.
	 */
	private List<PointF> getInterpolatorBezierPoints() {
		if ( mCurveInterpolator != null ) {
			return mCurveInterpolator.bezierPoints;
		} else if(mQ2bInterpolator != null) {
			return mQ2bInterpolator.bezierPoints;
		}
		return null;
	}

	private void updateInterpolator(boolean isEndedStroke) {
		if (mCurveInterpolator != null) {
			mCurveInterpolator.update(isEndedStroke);
		} else if(mQ2bInterpolator != null) {			
			mQ2bInterpolator.update(isEndedStroke);
		}
	}
}
