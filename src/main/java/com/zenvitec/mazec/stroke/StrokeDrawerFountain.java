/*
 * Fountain-pen drawer built on the pen path of StrokeDrawerCIStandard. It shares the Q2b
 * interpolator's bezierPoints and penAttrArray lists with a FountainFactory, which turns them into
 * filled shapes. attachHwStroke loads the stroke style's fountain properties into the factory and
 * starts a new PathShapes. Each base-class update then adds one shape covering a window of the
 * latest bezier points. drawableForStroke re-solves a finished stroke and builds its shapes in one
 * pass.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.cm.share.Path;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.stroke.drawable.PathShapes;

import java.util.List;

public class StrokeDrawerFountain extends StrokeDrawerCIStandard {
	
	private FountainFactory mFountainFactory = null;
	private PathShapes mCurShapes;
	
	// =========================================================
	// public:
	// =========================================================

	public StrokeDrawerFountain() {
		// true selects Q2bInterpolator, which the next lines need to be non-null.
		super(true);

		mFountainFactory = new FountainFactory();
		// The factory is given the interpolator's own list objects, not copies.
		mFountainFactory.bezierPoints = this.mQ2bInterpolator.bezierPoints;
		mFountainFactory.penAttrArray = this.mQ2bInterpolator.penAttrArray;
		
		mFountainFactory.strongCouplingDistance = MazecConfig.getFountainPenStrongCouplingDistance();
		mFountainFactory.weakCouplingDistance = MazecConfig.getFountainPenWeakCouplingDistance();
	}

	// オーバーライド
	@Override
	public void attachHwStroke( HwStroke hwStroke )
	{
		super.attachHwStroke( hwStroke );

		if( hwStroke != null )
		{
			StrokeFountainProperties property = mHwStroke.getStrokeStyle().getFountainProperties();
			if( property != null ){
				// A zero trans is skipped, which avoids division by zero and leaves
				// highDensityFatness at its previous value; a trans of 0.5 gives 2.0.
				if( property.getTrans() != 0.0){
					mFountainFactory.highDensityFatness = 1.0 / property.getTrans();
				}
				mFountainFactory.mu  = property.getBeginStay();
				mFountainFactory.mu0 = property.getBeginRun();
				mFountainFactory.nu  = property.getTailStay();
				mFountainFactory.nu0 = property.getTailRun();
				mFountainFactory.omega  = property.getEndStay();
				mFountainFactory.omega0 = property.getEndRun();
				mFountainFactory.muRate = property.getBeginStayRate();
				mFountainFactory.muDelta = property.getBeginStayDelta();
				mFountainFactory.mu0Rate = property.getBeginRunRate();
				mFountainFactory.mu0Delta = property.getBeginRunDelta();
				mFountainFactory.nuRate = property.getTailStayRate();
				mFountainFactory.nuDelta = property.getTailStayDelta();
				mFountainFactory.nu0Rate = property.getTailRunRate();
				mFountainFactory.nu0Delta = property.getTailRunDelta();
				mFountainFactory.omegaRate = property.getEndStayRate();
				mFountainFactory.omegaDelta = property.getEndStayDelta();
				mFountainFactory.omega0Rate = property.getEndRunRate();
				mFountainFactory.omega0Delta = property.getEndRunDelta();
				// Without fountain properties the factory keeps its earlier settings and is not
				// reset.
				mFountainFactory.reset( );
			}
			// attachHwStroke 呼び出し毎に更新されるワーク領域を作成している。
			mCurShapes = new PathShapes();
		}
		else
		{
			mCurShapes = null;
		}
	}


	// オーバーライド
	@Override
	public boolean canDraw( StrokeStyle style )
	{
		return( style.getPenType() == StrokeConstants.PENTYPE_FOUNTAIN );
	}
	
	// オーバーライド
	@Override
	protected void updateCurrrentDrawable( List<PointF> bezierPoints, int nBezierPoint, RectF outBezierPathRect, boolean bEndStroke )
	{
		// The base class gets a null rectangle and skips its bounds; updateFountain fills the
		// rectangle from the fountain shape instead.
		super.updateCurrrentDrawable(bezierPoints, nBezierPoint, null, bEndStroke);
		updateFountain( mCurShapes, nBezierPoint, mHwStroke.getStrokeStyle(), outBezierPathRect, bEndStroke );
	}
	
	private void updateFountain( PathShapes shapes, int nBezierPoint, StrokeStyle style, RectF outBezierPathRect, boolean bEndStroke )
	{
		// The width is recomputed on every update from the style through mStyleResolver.
		mFountainFactory.penWidth = mStyleResolver.getAbsoluteLineWidth( style );

		Path fountainPath = null;

		// Whole-stroke case used by drawableForStroke: after reset, the no-argument createPath is
		// used.
		if( nBezierPoint == 0 && bEndStroke )
		{
			mFountainFactory.reset();
			fountainPath = mFountainFactory.createPath();
		}
		else 
		{
			// The window starts 6 points before the first new one, moves 2 further back when
			// positive, is rounded down to even and is clamped at 0. For example, nBezierPoint 11
			// gives 5, then 3, then 2; 7 gives 1, -1, -2, then 0.
			int startPoint = nBezierPoint - 6;
			if( 0 < startPoint ) startPoint -= 2;
			
			if( 0 != startPoint % 2 )
			{
				startPoint--;
			}
			if( startPoint < 0 ) startPoint = 0;
			
			int endPoint = mFountainFactory.bezierPoints.size() - 1;
			
			// While the stroke is open, no shape is made until at least 6 points follow the start;
			// start 2 needs an endPoint of 8.
			if( (endPoint < startPoint + 6) && !bEndStroke )
			{
				fountainPath = null;
			}
			else
			{
				// The last argument is true while the stroke is still open.
				fountainPath = mFountainFactory.createPath( startPoint, endPoint, !bEndStroke );
			}
		}


		if( fountainPath != null )
		{
			android.graphics.Path rastPath = fountainPath.resolve();
			shapes.addShape( rastPath );

			if( outBezierPathRect != null )
			{
				if( bEndStroke )
				{
					// Masks the top byte (alpha) of the ARGB color. When it is nonzero the
					// rectangle covers every shape of the stroke, otherwise only the new path.
					int penRed = style.getLineColor() & 0xFF000000;
					if( penRed != 0 )
					{
						// アルファ成分がある色では描画中の全シェイプの範囲を使う
						mCurShapes.getBounds( outBezierPathRect );
					}
					else
					{
						rastPath.computeBounds( outBezierPathRect, false );
					}
				}
				else
				{
					rastPath.computeBounds( outBezierPathRect, false );
				}
			}
		}
	}
	
	// オーバーライド
	@Override
	public Drawable getCurrentDrawable()
	{
		// null while no stroke is attached.
		return( mCurShapes );
	}

	// オーバーライド
	@Override
	public Drawable drawableForStroke( HwStroke hwStroke )
	{
		// Rebinds this drawer to hwStroke, replacing mHwStroke and mCurShapes and loading its
		// fountain properties, before solving.
		attachHwStroke( hwStroke );
		solveCurve( hwStroke );

		PathShapes fountain = new PathShapes();
		// nBezierPoint 0 with bEndStroke true takes the whole-stroke branch, and the null
		// rectangle skips bounds.
		updateFountain(fountain, 0, hwStroke.getStrokeStyle(), null, true);
		return fountain;
	}
}
