/*
 * Draws a fixed sample stroke onto a canvas to preview a pen style. createPenPreview makes a
 * square bitmap and hands it to drawPenPalettePreviewStrokeImage. That method picks a built-in
 * point set from the style's type and, for fountain pens, its beginRun value.
 * drawPenPreviewStrokeImage then scales the set to the canvas, reduces and interpolates it, and
 * draws it either as a filled shape from a factory or as a stroked quadratic path. Point sets are
 * built lazily and cached per instance, and both Paint objects are reused and re-coloured on every
 * draw, so drawing is not meant to run concurrently on one instance.
 */
package com.zenvitec.nt.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.ci.CurveInterpolator;
import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.LineReducer;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.List;

public class NtPenPreview {
	/**
	 * Shared instance; getInstance replaces it whenever a different mazecUse flag is requested,
	 * which also drops every cached point set.
	 */
	private static NtPenPreview instance_;
	
	/** プレビュー画像を描画する領域の幅 */
	private final int PREVIEW_POINTS_AREA_POINT_WIDTH = 100;
	/** プレビュー画像を描画する領域の左右マージン */
	private final int PREVIEW_POINTS_AREA_HMARGNIN = (int)((160 - PREVIEW_POINTS_AREA_POINT_WIDTH) / 2.0f);
	/** プレビュー画像を描画する領域の幅 */
	private final int PREVIEW_POINTS_AREA_WIDTH	= PREVIEW_POINTS_AREA_POINT_WIDTH + PREVIEW_POINTS_AREA_HMARGNIN * 2;
	
	/** プレビュー画像を描画する領域の幅 */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH = 250;
	/** プレビュー画像を描画する領域の左右マージン */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN = (int)((400 - FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH) / 2.0f);
	/** プレビュー画像を描画する領域の幅 */
	private final int FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH	= FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN * 2;

	/**
	 * Lazily built point sets, in area units. Each fountain set has a time list of the same
	 * length, index for index.
	 */
	private List<PointF> mStandardPreviewPoints = null;
	private List<PointF> mCalliPreviewPoints	= null;
	private List<PointF> mFountainPreviewPointsA = null;
	private List<Long>   mFountainPreviewTimesA  = null;
    private List<PointF> mFountainPreviewPointsB = null;
    private List<Long>   mFountainPreviewTimesB  = null;
    private List<PointF> mFountainPreviewPointsC = null;
    private List<Long>   mFountainPreviewTimesC  = null;
	
	/**
	 * When true, "markerpen" styles are drawn like "standard" ones, and the line-dash lookup is
	 * skipped.
	 */
	private boolean mMazecUse = false;
	/**
	 * Stroke paint for plain lines; round joins and caps give smooth sample curves.
	 */
	private Paint   mPaintForCurve = null;
	/**
	 * Fill paint for the outlines built by the calligraphy and fountain factories.
	 */
	private Paint   mPaintForShapes = null;

	
	private NtPenPreview(boolean mazecUse) {
		this.mPaintForCurve = new Paint();
		this.mPaintForCurve.setAntiAlias(true);
		this.mPaintForCurve.setStyle(Paint.Style.STROKE);
		this.mPaintForCurve.setStrokeJoin(Paint.Join.ROUND);
		this.mPaintForCurve.setStrokeCap(Paint.Cap.ROUND);
		this.mPaintForShapes = new Paint();
		this.mPaintForShapes.setAntiAlias(true);
		this.mPaintForShapes.setStyle(Paint.Style.FILL);
		this.mPaintForShapes.setStrokeJoin(Paint.Join.ROUND);
		this.mPaintForShapes.setStrokeCap(Paint.Cap.ROUND);
		this.mMazecUse = mazecUse;
	}

	public static NtPenPreview getInstance(boolean mazecUse) {
		// Compares the flag as well as null, so callers alternating between flags get a fresh
		// instance each time rather than one with the wrong marker handling.
		if(NtPenPreview.instance_ == null || NtPenPreview.instance_.mMazecUse != mazecUse) {
			NtPenPreview.instance_ = new NtPenPreview(mazecUse);
		}
		return NtPenPreview.instance_;
	}
	

	public Bitmap createPenPreview(NtPenStyle style, float lineWidth, float radius) {
		
		// Widths below one are raised to 1.0 before any scaling.
		if(lineWidth < 1.0f) {
			lineWidth = 1.0f;
		}
		
		// The bitmap is square with side (int)(2 * radius), e.g. radius 40.5 gives 81;
		// Bitmap.createBitmap rejects a side of zero or less.
		int diameter = (int)(radius * 2.0f);
		Bitmap retval  = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retval);
		this.drawPenPalettePreviewStrokeImage(canvas, style, lineWidth);

		return retval;
	}

	/**
	 * 固定の（表示用）データを使って、筆記用具エディタ画面内でプレビュー表示用のウェットインクイメージを生成する
	 *
	 * @param canvas	   描画先のキャンバス
	 * @param style		   生成するインクのスタイル
	 * @param lineWidth	   ライン生成時の線幅
	 *
	 */
	public void drawPenPalettePreviewStrokeImage(Canvas canvas, NtPenStyle style, float lineWidth) {
		
		boolean isStandard = false;
		boolean isCalli	   = false;
		boolean isFountain = false;
		String  type	   = style.getType();
		isStandard	= type.equals("standard");
		isCalli		= type.equals("calligraphy");
		isFountain  = type.equals("fountainpen");

		List<PointF> points = null;
	    List<Long>   times  = null;
		// Marker pens reuse the standard point set only in mazec mode; otherwise they match none
		// of the branches below.
		if(this.mMazecUse && type.equals("markerpen")) {
			isStandard = true;
		}
		if(isStandard) {
			this.initStandardPreviewPoints();
			points = this.mStandardPreviewPoints;
		}
		else if(isCalli) {
			this.initCalliPreviewPoints();
			points = this.mCalliPreviewPoints;
		}
		else if(isFountain) {
			// beginRun chooses the sample motion: up to 0.2 gives set C (constant speed), up to
			// 1.0 gives set A (slow at both ends), and above that gives set B (accelerating from
			// rest).
			if(style.beginRun <= 0.2f) {
				this.initFountainPreviewPointsC();
				points = this.mFountainPreviewPointsC;
				times  = this.mFountainPreviewTimesC;
			}
			else if(style.beginRun <= 1.0f) {
				this.initFountainPreviewPointsA();
			    points = this.mFountainPreviewPointsA;
			    times  = this.mFountainPreviewTimesA;
			}
			else {
				this.initFountainPreviewPointsB();
			    points = this.mFountainPreviewPointsB;
			    times  = this.mFountainPreviewTimesB;
			}
		}

		int pointsAreaWidth  = PREVIEW_POINTS_AREA_WIDTH;
		int pointsAreaHeight = PREVIEW_POINTS_AREA_WIDTH; // height==width
		// Fountain sets live in the 400-unit area; every other set uses the 160-unit area.
		if (isFountain) {
			pointsAreaWidth  = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
			pointsAreaHeight = FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH;
		}
		this.drawPenPreviewStrokeImage(canvas, style, points, times, pointsAreaWidth, pointsAreaHeight, lineWidth);
	}
	
	/**
	 * ウェットインクイメージを生成する
	 * @param canvas	   描画先のキャンバス
	 * @param style		   生成するインクのスタイル
	 * @param inputPoints  インク形状生成のラインデータ
	 * @param inputPointsTimes ラインデータの時刻データ
	 * @param inputPointsAreaWidth ラインデータのエリア幅
	 * @param inputPointsAreaHeight ラインデータのエリア高さ
	 * @param lineWidth	   ライン生成時の線幅
	 */
	private void drawPenPreviewStrokeImage(Canvas canvas, NtPenStyle style, List<PointF> inputPoints, List<Long> inputPointsTimes,
														int inputPointsAreaWidth, int inputPointsAreaHeight, float lineWidth) {
		boolean isCalli	   = false;
		boolean isFountain = false;
		String  type	   = style.getType();
		isCalli		= type.equals("calligraphy");
		isFountain  = type.equals("fountainpen");

		int resolutionSolution = canvas.getWidth();
		
		// inputPoints を実際の canvas の大きさに拡大、適応させる
		List<PointF> points;
		int canvasSolution = canvas.getHeight();
		// Vertical and horizontal scales are computed separately, so a non-square canvas stretches
		// the sample. A 320x320 canvas with the standard area gives 320 / 160 = 2 on both axes.
		float mx = canvasSolution / (float)inputPointsAreaHeight;

		float resolution = resolutionSolution / (float)inputPointsAreaWidth;
		
		// 手書きマトリックス変換行列
		Matrix matrix = new Matrix();
		matrix.setScale(resolution, mx);
		
		lineWidth = lineWidth / resolution;
		
		if(isCalli) {
			// ペン先の幅の半分だけ点列をずらす
			points = new ArrayList<PointF>(inputPoints.size());
			// Each point moves half a nib width across the nib direction: dx = sin(angle)·w and dy
			// = cos(angle)·w. For angle 0, dx = 0 and dy = w, so x shifts left by w/2 and y is
			// unchanged.
			double  t  = (style.penAngle * Math.PI / 180.0);
			double dx = Math.sin(t) * lineWidth;
			double dy = Math.cos(t) * lineWidth;
			PointF pt;
			for(int i = 0, size = inputPoints.size(); i < size; ++i) {
				pt = inputPoints.get(i);
				points.add(new PointF(
						(float)(pt.x - dy / 2.0),
						(float)(pt.y + dx / 2.0)
						));
			}
		}
		else {
			points = inputPoints;
		}
		
		// 透明度計算.
		int alpha = (int)(style.getLineAlpha() * 255.0f);
		int color = style.getLineColor();
		color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));

		final LineReducer reducer = new LineReducer();
		reducer.delta = 0.0001f;
		reducer.reducedPoints = new ArrayList<>();
		reducer.segmentAttr = new ArrayList<>();

		// 万年筆
		if (isFountain) {
			// Fountain drawing also tracks pen attributes and keeps every input point (delta 0.0).
			// Other pens reduce with a delta of 0.0001.
			reducer.penAttr = new ArrayList<>();
			reducer.delta = 0.0;

			Q2bInterpolator interpolator = new Q2bInterpolator();
			// The interpolator holds the reducer's own list objects, so reducePoints must run
			// before solve for solve to see any points.
			interpolator.reducedPoints = reducer.reducedPoints;
			interpolator.segmentAttr = reducer.segmentAttr;
			interpolator.penAttr = reducer.penAttr;
			interpolator.penAttrArray = new ArrayList<>();
			interpolator.bezierPoints = new ArrayList<>();

			// The time list supplies the speed that the fountain factory's stay and run parameters
			// respond to.
			reducer.reducePoints(points, inputPointsTimes);
			interpolator.solve();

			FountainFactory fountainFactory = new FountainFactory();
			fountainFactory.bezierPoints = interpolator.bezierPoints;
			fountainFactory.penAttrArray = interpolator.penAttrArray;
			fountainFactory.strongCouplingDistance = 5.0;
			fountainFactory.weakCouplingDistance = 20.0;
			fountainFactory.zoom = 0.8f;
			// 筆記用具スタイルからパラメータを設定
			if (style.trans != 0.0f) {
				fountainFactory.highDensityFatness = 1.0f / style.trans;
			}
			fountainFactory.mu = style.getBeginStay();
			fountainFactory.mu0 = style.getBeginRun();
			fountainFactory.nu = style.getTailStay();
			fountainFactory.nu0 = style.getTailRun();
			fountainFactory.omega = style.getEndStay();
			fountainFactory.omega0 = style.getEndRun();

			fountainFactory.muRate = style.getBeginStayRate();
			fountainFactory.muDelta = style.getBeginStayDelta();
			fountainFactory.mu0Rate = style.getBeginRunRate();
			fountainFactory.mu0Delta = style.getBeginRunDelta();

			fountainFactory.nuRate = style.getTailStayRate();
			fountainFactory.nuDelta = style.getTailStayDelta();
			fountainFactory.nu0Rate = style.getTailRunRate();
			fountainFactory.nu0Delta = style.getTailRunDelta();

			fountainFactory.omegaRate = style.getEndStayRate();
			fountainFactory.omegaDelta = style.getEndStayDelta();
			fountainFactory.omega0Rate = style.getEndRunRate();
			fountainFactory.omega0Delta = style.getEndRunDelta();

			fountainFactory.penWidth = lineWidth;
			Path path = fountainFactory.createPath();
			if (path != null) {
				path.transform(matrix);
				android.graphics.Path transformedPath = path.resolve();

				// Paints are shared between calls, so the shader is cleared before each draw and a
				// gradient from an earlier style cannot leak into this one.
				Paint paint = this.mPaintForShapes;
				paint.setColor(color);
				paint.setShader(null);

				Shader shader = this.getGradient(style, transformedPath);
				if (shader!=null) {
					paint.setShader(shader);
				}
				canvas.drawPath(transformedPath, paint);
			}
		}
		else {
			final CurveInterpolator interpolator = new CurveInterpolator();
			interpolator.bezierPoints = new ArrayList<>();
			interpolator.delta = 0.75;
			// init is passed the reducer's lists themselves before reducePoints fills them; the
			// two calls that follow depend on this shared state.
			interpolator.init(reducer.reducedPoints, reducer.segmentAttr);

			reducer.reducePoints(points);
			interpolator.solve();

			if(isCalli) {
				final CalligraphyFactory calliFactory = new CalligraphyFactory();
				calliFactory.penAngle = style.penAngle;
				calliFactory.penRate = style.penRate;
				calliFactory.init(interpolator.bezierPoints);
				calliFactory.penWidth = lineWidth;
				calliFactory.roiReset();
				calliFactory.roiStart = 0;
				
				calliFactory.solve();
				
				List<Path> paths = calliFactory.shapes;
				if(paths != null && paths.size() > 0) {
					// Only the first factory shape is drawn and scaled by the matrix, which maps
					// area units to canvas pixels.
					Path materialPath = paths.get(0);
					materialPath.transform(matrix);
					android.graphics.Path transformedPath = materialPath.resolve();

					Paint paint = this.mPaintForShapes;
					paint.setColor(color);
					paint.setShader(null);
					
					Shader shader = this.getGradient(style, transformedPath);
					if (shader!=null) {
						paint.setShader(shader);
					}
					canvas.drawPath(transformedPath, paint);
				}
			}
			else {
				// BezierPoints(PointF型)を直接Pathオブジェクトに変換する
				List<PointF> convertedPoint = interpolator.bezierPoints;
				android.graphics.Path transformedPath = new android.graphics.Path();

				int i = 0;
				int size = convertedPoint.size();
				PointF point;
				while (i < size)
				{
					if (i==0) {
						PointF ptsFirst = convertedPoint.get(i);
						transformedPath.moveTo((ptsFirst.x * resolution), (ptsFirst.y * mx));
						i++;
					}
					else {
						point = convertedPoint.get(i);
						PointF ctrl1 = new PointF((point.x * resolution), (point.y * mx));
						i++;
						point = convertedPoint.get(i);
						PointF ptsEnd = new PointF((point.x * resolution), (point.y * mx));
						i++;

						transformedPath.quadTo(ctrl1.x, ctrl1.y, ptsEnd.x, ptsEnd.y);
					}
				}

				// ライン線種
				if(!this.mMazecUse) {
					style.getLineDash();
				}

				Paint paint = this.mPaintForCurve;
				paint.setColor(color);
				paint.setStrokeWidth(lineWidth * resolution);

				canvas.drawPath(transformedPath, paint);
			}
		}
	}

	private Shader getGradient(NtPenStyle style, android.graphics.Path path) {
		String inkType = style.getInkType();
		// No ink type, or any type other than "gradation", means a flat colour.
		if(inkType == null) {
			return null;
		}
		// The gradient runs from the top-left to the bottom-right corner of the path bounds, using
		// the first and last ink colours and clamping outside. A one-colour list gives the same
		// colour at both ends, and an empty list throws on get(0).
		if(inkType.equals("gradation")) {
			RectF bounds = new RectF();
			path.computeBounds(bounds, false);
			List<Integer> colors = style.getInkColors();
			int beginColor = colors.get(0);
			int endColor = colors.get(colors.size() - 1);
			Shader shader = new LinearGradient(
					bounds.left, bounds.top,
					bounds.right, bounds.bottom,
					beginColor, endColor, Shader.TileMode.CLAMP);
			return shader;
		}
		return null;
	}
	
	/**
	 * 固定のプレビュー用の連続x座標点列を生成する.
	 */
	private void initStandardPreviewPoints() {
		if (mStandardPreviewPoints == null) {
			// The loop runs 0 to 100 inclusive, so 101 points are added: x from 30 to 130 in steps
			// of 1, all at y = 160 / 2 = 80.
			List<PointF> retval = new ArrayList<PointF>(PREVIEW_POINTS_AREA_POINT_WIDTH);

			for(int i = 0; i <= PREVIEW_POINTS_AREA_POINT_WIDTH; ++i) {
				PointF cp = new PointF((float)((double) i / PREVIEW_POINTS_AREA_POINT_WIDTH * PREVIEW_POINTS_AREA_POINT_WIDTH + PREVIEW_POINTS_AREA_HMARGNIN), PREVIEW_POINTS_AREA_WIDTH / 2);
				retval.add(cp);
			}
			mStandardPreviewPoints = retval;
		}
	}

	/**
	 * 固定のカリグラフィプレビュー用の点列を生成する.
	 */
	private void initCalliPreviewPoints() {
		if (mCalliPreviewPoints == null) {
			// N = 50, and i runs from -50 to 49. That is one full sine period with amplitude 100 ×
			// 0.2 = 20 units.
			final int N = PREVIEW_POINTS_AREA_POINT_WIDTH / 2;
			final double theta = Math.PI / 20.0;
			final double csT = Math.cos(-theta);
			// snT is sin θ and snT2 is -sin θ, so the rotation below also flips y: a point with i
			// = 0 and y = 20 maps to about (80 + 3.1, 80 - 19.8).
			final double snT = -Math.sin(-theta);
			final double csT2 = Math.cos(-theta);
			final double snT2 = Math.sin(-theta);
			final double x0 = PREVIEW_POINTS_AREA_WIDTH / 2.0;
			final double y0 = PREVIEW_POINTS_AREA_WIDTH / 2.0;

			List<PointF> retval = new ArrayList<PointF>(N * 2 + 1);

			double y;

			PointF cp;
			PointF lpt = new PointF(Float.NaN, Float.NaN);
			for(int i = -N; i < N; i++) {
				y = Math.sin(i / (double)N * Math.PI) * PREVIEW_POINTS_AREA_POINT_WIDTH * 0.2;
				cp = new PointF((float)(csT * i + snT * y + x0), (float)(-(i * snT2 + y * csT2) + y0));
				// The first and last samples are always kept, even if the last lies within 5 units
				// of the previous kept point.
				if(i == -N || i == N - 1) {
					retval.add(cp);
					lpt = cp;
				}
				else {
					// 直前の点から離れた点だけを採用する
					if((cp.x - lpt.x) * (cp.x - lpt.x) + (cp.y - lpt.y) * (cp.y - lpt.y) > 25) {
						retval.add(cp);
						lpt = cp;
					}
				}
			}
			mCalliPreviewPoints = retval;
		}
	}

	
	private void initFountainPreviewPointsA() {
	    if (mFountainPreviewPointsA == null) {
	    	final int steps = 20;
	    	double inc = 1.0 / steps;
	    	double t;
	    	double i2;

	    	List<PointF> points = new ArrayList<PointF>(steps + 1);
	    	List<Long>   times = new ArrayList<Long>(steps + 1);
	    	for (int j = 0; j <= steps; ++j)
	    	{
	    		t  = j * inc;
	    		// i2 = (1 − cos πt) / 2 eases in and out; at j = 10, t = 0.5, i2 = 0.5 and x =
	    		// 0.25·250 + 75 = 137.5. Times stay evenly spaced, so points bunched near the ends
	    		// read as slow movement there.
	    		i2 = (Math.sin(Math.PI * t + (-Math.PI / 2)) + 1.0) / 2.0;

	    		PointF cp = new PointF((float)(i2 * i2 * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN), (float)(FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2.0));
	    		points.add(cp);
	    		// Times are t·250 truncated: 0, 12, 25, 37 and so on up to 250.
	    		times.add((long)(t * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH));
	    	}
	    	mFountainPreviewPointsA = points;
	    	mFountainPreviewTimesA = times;
	    }
	}

	private void initFountainPreviewPointsB() {
	    if (mFountainPreviewPointsB == null) {
	    	final int steps = 20;
	    	double inc = 1.0 / steps;
	    	double t;

	    	List<PointF> points = new ArrayList<PointF>(steps + 1);
	    	List<Long>   times = new ArrayList<Long>(steps + 1);
	    	for (int j = 0; j <= steps; ++j)
	    	{
	    		t  = j * inc;

	    		// x = t²·250 + 75 starts slowly and speeds up; j = 10 gives 62.5 + 75 = 137.5,
	    		// with the same truncated times as set A.
	    		PointF cp = new PointF((float)(t * t * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH + FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN), (float)(FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2.0));
	    		points.add(cp);
	    		times.add((long)(t * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH));
	    	}
	    	mFountainPreviewPointsB = points;
	    	mFountainPreviewTimesB = times;
	    }
	}

	private void initFountainPreviewPointsC() {
	    if (mFountainPreviewPointsC == null) {
	    	final int steps = 20;
	    	double inc = 1.0 / steps;
	    	double x;

	    	List<PointF> points = new ArrayList<PointF>(steps + 1);
	    	List<Long>   times = new ArrayList<Long>(steps + 1);
	    	for (int j = 0; j <= steps; ++j)
	    	{
	    		// x goes from 0 to 250 in steps of 12.5, and each time is the truncated x, so the
	    		// speed is constant.
	    		x  = j * inc * FOUNTAIN_PREVIEW_POINTS_AREA_POINT_WIDTH;

	    		PointF cp = new PointF((float)(FOUNTAIN_PREVIEW_POINTS_AREA_HMARGNIN + x), (float)(FOUNTAIN_PREVIEW_POINTS_AREA_WIDTH / 2.0));
	    		points.add(cp);
	    		times.add((long)x);
	    	}
	    	mFountainPreviewPointsC = points;
	    	mFountainPreviewTimesC = times;
	    }
	}
}
