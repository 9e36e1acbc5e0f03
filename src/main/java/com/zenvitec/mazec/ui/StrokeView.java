/*
 * Displays a handwritten-stroke model as a FrameLayout, draws a solid base guideline and a dashed
 * top guideline, and records new strokes from touch input. Touch events feed a DrawingStrokeModel,
 * and its listener repaints the stroke in progress and adds each finished stroke to the
 * HwStrokesModel. Stored strokes are mapped into view pixels by mMatrixModel2View, which
 * onSizeChanged rebuilds from the view height over the model height. When horizontal centering is
 * on, the strokes are rescaled to the view's guideline band and moved to the view's horizontal
 * centre.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeDrawerFactory;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;
import com.zenvitec.mazec.stroke.StrokeTouch;

import java.util.ArrayList;
import java.util.List;

/***
 * {@link HwStrokesModel}オブジェクトをViewに表示します。<br>
 * モデル座標からView座標への変換は、X・Y共通のスケール値で行われます。
 */
public class StrokeView extends FrameLayout implements StrokeStyleResolver {

	/**
	 * When false, onTouchEvent returns false without recording anything, so touches pass on to
	 * other handlers.
	 */
	private boolean mEditable = true;

    private static final float DEFAULT_STROKES_MODEL_HEIGHT = 144f;

    private List<StrokeDrawer> mStrokeDrawers;

    private HwStrokesModel mModel;

    private DrawingStrokeModel mDrawingStroke;

    /**
     * Maps model coordinates to view pixels with one scale for X and Y. It is only valid after
     * onSizeChanged has run.
     */
    private Matrix mMatrixModel2View;

    private Paint mPaintForGuidelines;
    /**
     * Last accepted touch position, used to drop repeated points. It is NaN between gestures, and
     * NaN compares unequal to every coordinate, so the first point is never treated as a repeat.
     */
    private float mLastTouchPointY;
    private float mLastTouchPointX;

    private DashPathEffect mDashPathEffect;

    private boolean mHCentering; //文字の水平方向位置の調整（筆記する文字の大きさ・ポジション）

    public StrokeView(Context context) {
        super(context);

        init();
    }

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Applies only to the stroke being drawn. A drawer matching the style's pen type comes from
     * the factory, with this view resolving widths and colours.
     */
    public void setStrokeStyle(StrokeStyle strokeStyle) {
        mDrawingStroke.setStrokeStyle(strokeStyle);

        mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(strokeStyle.getPenType(), this));
    }

    public StrokeStyle getStrokeStyle() {
        return mDrawingStroke.getStrokeStyle();
    }

	/**
	 * Registers a listener on the given model so the view repaints the areas of strokes that the
	 * model reports as added or removed.
	 */
	public void setStrokesModel(HwStrokesModel model) {
        mModel = model;

        mModel.addListener(new HwStrokeListenerImpl());
    }

    public HwStrokesModel getStrokesModel() {
        return mModel;
    }

    /***
     * 筆記エリア・表示エリアの水平方向位置調整(文字の大きさ・ポジション)
     * @param bool
     */
    public void setHorizentalCenterring(boolean bool) {
        // Turning centering on re-lays out the current strokes at once. Turning it off leaves them
        // where they are.
        mHCentering = bool;
        if(mHCentering) {
            HCentering();
        }
    }

    public void setStrokes(HwStrokes strokes) {
        setStrokes(strokes, true);
    }

    /**
     * Replaces every stored stroke. Each one is passed with the source's own top and base lines.
     * isTrim=false skips centering; HCentering uses that when it calls back here, so the centering
     * does not recurse.
     */
    public void setStrokes(HwStrokes strokes, boolean isTrim) {
        mModel.clear();

        float topLine = strokes.topLine();
        float baseLine = strokes.baseLine();

        int size = strokes.strokeCount();

        for (int i = 0; i < size; i++) {
            HwStroke tempStroke = strokes.getStroke(i);

            mModel.addStroke(tempStroke, topLine, baseLine);
        }

        if(mHCentering) {
        	if(isTrim){
        		HCentering();
        	}
        }
    }

    public HwStrokes getStrokes() {
        return mModel.getHwStrokes();
    }

    public void clearStrokes() {
        mModel.clear();
    }

    public boolean getEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * Order matters: the model must exist before setStrokesModel, and mDrawingStroke must exist
     * before setStrokeStyle, which dereferences it.
     */
    private void init() {
        // A FrameLayout skips onDraw by default; the guidelines and strokes are drawn there.
        setWillNotDraw(false);

        mStrokeDrawers = new ArrayList<StrokeDrawer>();

        mModel = new HwStrokesModel();

        mModel.setGuidelines(0, 31.135136f, 112.86487f, DEFAULT_STROKES_MODEL_HEIGHT);

        setStrokesModel(mModel);

        mDrawingStroke = new DrawingStrokeModel();

        mDrawingStroke.addListener(new HwStrokeListenerImpl());

        setStrokeStyle(StrokeStyle.standartStyle(Color.BLACK, 0.4f, null));

        mPaintForGuidelines = new Paint();
        mPaintForGuidelines.setStyle(Paint.Style.STROKE);
        mDashPathEffect = new DashPathEffect(new float[] { 2, 8 }, 1);

        // Starting at NaN means no point of a new gesture can equal the last one.
        mLastTouchPointY = Float.NaN;
        mLastTouchPointX = Float.NaN;

        mMatrixModel2View = new Matrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The net transform is a plain scale about the origin. Translating by -top, scaling by s
        // and translating by s*top cancel out: with h=288 and model height 144, s=2, and a model y
        // of top+10 becomes 2*top+20, which is 2*y.
        float scale = h / mModel.getHeight();

        float translateTopY = mModel.getTopLine();
        float translateY = h * mModel.getTopLine() / mModel.getHeight();

        mMatrixModel2View.reset();

        mMatrixModel2View.setTranslate(0, -translateTopY);
        mMatrixModel2View.postScale(scale, scale);
        mMatrixModel2View.postTranslate(0, translateY);

        //文字の水平方向位置と大きさの調整
        if(mHCentering) {
            HCentering();
        }
        invalidate();
    }

    //文字の大きさ・ポジション調整
    private void HCentering()
    {
		// Uses the laid-out height rather than the h passed to onSizeChanged. Before layout it is
		// 0, so the method returns and waits for the next size change.
		float tagetHeight = getBottom() - getTop();
		if(tagetHeight <=0)
		{//レイアウト前で高さが確定していない場合は何もしない
			return;
		}


		//#2 スケーリング処理　モデルのTopline-Baseline超過/不足に合わせて調整
		//#4 Viewの水平方向中央に合わせて平行移動
		HwStrokes newStrokes =  mModel.getHwStrokes().clone();

		//#2
		float initialHeight = newStrokes.baseLine() - newStrokes.topLine();
		Matrix sclingMatrix = new Matrix();
		if(initialHeight >0)
		{
			// The model's top and base lines as fractions of guideline 4. Their difference times
			// the view height is the pixel height that the strokes' topLine-to-baseLine span is
			// scaled to.
			float baseDiffFromG4= mModel.getBaseLine()/mModel.getGuideline4();
			float topDiffFromG4 = mModel.getTopLine()/mModel.getGuideline4();
			float scaleFactor= ((baseDiffFromG4 * tagetHeight)- (topDiffFromG4*tagetHeight))/initialHeight;
			sclingMatrix.setScale(scaleFactor, scaleFactor);
			newStrokes.transform(sclingMatrix);
		}

		//#4
		RectF cBound = newStrokes.innerBounds();
		// Shifts the bounds so that the free width is split evenly on both sides. For bounds
		// 30..70 in a 200-pixel-wide view, tx = -30 + (200-40)/2 = 50, which puts the strokes at
		// 80..120.
		float tx = -cBound.left + ((this.getRight() - this.getLeft()) - (cBound.right - cBound.left)) /2;
		Matrix tMatrix = new Matrix();
		tMatrix.setTranslate(tx,0);
		//描画調整
		newStrokes.transform(tMatrix);

		//描画位置確認用
		cBound = newStrokes.innerBounds();
		cBound = newStrokes.outerBounds();
		//#5
		setStrokes(newStrokes,false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The colour is set on every draw, and the dash effect is set only for the top line and
        // removed afterwards, so the base line is always solid.
        mPaintForGuidelines.setColor(Color.GRAY);

        float h = getHeight();
        float w = getWidth();

        float modelHeight = mModel.getHeight();

        float baseLine = h * mModel.getBaseLine() / modelHeight;
        canvas.drawLine(0, baseLine, w, baseLine, mPaintForGuidelines);

        float topLine = h * mModel.getTopLine() / modelHeight;

        mPaintForGuidelines.setPathEffect(mDashPathEffect);
        canvas.drawLine(0, topLine, w, topLine, mPaintForGuidelines);
        mPaintForGuidelines.setPathEffect(null);

        // Stored strokes are drawn in view space through the matrix, and the stroke in progress is
        // drawn last so it appears on top.
        drawStrokes(canvas, mModel.getHwStrokes(mMatrixModel2View));

        HwStroke stroke = mDrawingStroke.getCurrentStroke();
        if (stroke != null) {
            com.zenvitec.mazec.stroke.drawable.Drawable currentDrawable = mDrawingStroke.getCurrentDrawable();

            currentDrawable.draw(canvas, stroke.getStrokeStyle(), this, true);
        }
    }

    /**
     * Relies on consecutive strokes often sharing a style: the drawer and the padded clip
     * rectangle are recomputed only when the style changes.
     */
    private void drawStrokes(Canvas canvas, HwStrokes strokes) {
        List<HwStroke> strokeList = strokes.getStrokes();

        StrokeStyle prevStyle = null;
        StrokeDrawer drawer = null;

        RectF drawArea = new RectF();
        float halfLineWidth;
        Rect visualBounds = canvas.getClipBounds();

        int size = strokeList.size();

        for (int i = 0; i < size; i++) {
            HwStroke tempStroke = strokeList.get(i);

            RectF bounds = tempStroke.bounds();

            StrokeStyle style = tempStroke.getStrokeStyle();

            if (!style.equals(prevStyle)) {
                prevStyle = style;

                // adjust visual bounds to stroke width
                halfLineWidth = getAbsoluteLineWidth(style);

                // Pads the clip by the line width so strokes whose centreline lies just outside
                // can still be drawn. With a clip of 0..100 and a half width of 3, strokes
                // touching -3..103 are drawn.
                drawArea.set(
                        visualBounds.left - halfLineWidth,
                        visualBounds.top - halfLineWidth,
                        visualBounds.right + halfLineWidth,
                        visualBounds.bottom + halfLineWidth);

                drawer = getDrawer(style);
            }

            if (drawArea.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                drawer.draw(canvas, tempStroke);
            }
        }
    }

    /**
     * Returns the first cached drawer that accepts the style, otherwise creates one for its pen
     * type and caches it. The cache grows by one for each style that no cached drawer accepts.
     */
    private StrokeDrawer getDrawer(StrokeStyle style) {
        for (StrokeDrawer drawer : mStrokeDrawers) {
            if (drawer.canDraw(style)) {
                return drawer;
            }
        }

        StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(style.getPenType(), this);

        mStrokeDrawers.add(drawer);

        return drawer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditable) {
            return false;
        }

        // Only the primary pointer's coordinates are read. Actions other than these four fall
        // through and are still consumed.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchStart(event);
            break;

        case MotionEvent.ACTION_UP:
            onTouchEnd(event);
            break;

        case MotionEvent.ACTION_MOVE:
            onTouchMove(event);
            break;

        case MotionEvent.ACTION_CANCEL:
            onTouchCancel(event);
            break;
        }

        // Returning true for ACTION_DOWN is what keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    private void onTouchStart(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The start point is added before stroking begins, so the stroke has its first point when
        // the drawing model starts.
        mDrawingStroke.addStartPoint(new StrokeTouch(x, y, event.getEventTime()));

        mDrawingStroke.startStroking();

        mLastTouchPointX = x;
        mLastTouchPointY = y;
    }

    private void onTouchMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Repeated positions would add zero-length segments, so they are dropped.
        if (x == mLastTouchPointX && y == mLastTouchPointY) {
            return;
        }

        mDrawingStroke.addNextPoint(new StrokeTouch(x, y, event.getEventTime()));

        mLastTouchPointX = x;
        mLastTouchPointY = y;
    }

    private void onTouchEnd(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The up event often repeats the last move position. The point is added only when it
        // differs.
        if (mLastTouchPointX != x || mLastTouchPointY != y) {
            mDrawingStroke.addNextPoint(new StrokeTouch(x, y, event.getEventTime()));
        }

        // endStroke leads to notifyStrokeEnded, where the finished stroke is added to mModel.
        mDrawingStroke.endStroke();

        mLastTouchPointY = Float.NaN;
        mLastTouchPointX = Float.NaN;
    }

    private void onTouchCancel(MotionEvent event) {
        mDrawingStroke.cancelStroke();

        mLastTouchPointY = Float.NaN;
        mLastTouchPointX = Float.NaN;
    }

    //
    // StrokeStyleResolver
    //

    @Override
    public float getAbsoluteLineWidth(StrokeStyle style) {
        // Scales the model's line width for the style by the view height over the model height. A
        // width of 2 with h=288 and model height 144 gives 4 pixels.
        return mModel.getHwStrokes().lineWidthOfStrokeStyle(style) * (getHeight() / mModel.getHeight());
    }

    @Override
    public int getLineColor(StrokeStyle style, boolean visualMode) {
        int type = style.getPenType();

        // pen types 3 and 4 are drawn opaque in visual mode
        if ((type == 3 || type == 4) && visualMode) {
            // Keeps the RGB bits and forces alpha to 0xFF, so 0x80FF0000 becomes 0xFFFF0000.
            int color = style.getLineColor();
            int r = (color & 0x00FF0000) >> 16;
            int g = (color & 0x0000FF00) >> 8;
            int b = (color & 0x000000FF);

            return Color.argb(0xFF, r, g, b);
        } else {
            return style.getLineColor();
        }
    }

    @Override
    public Shader getGradient(StrokeStyle style, Path strokePath) {
        return null;
    }

    //
    //  StrokeListenerImpl
    //
    private class HwStrokeListenerImpl extends HwStrokeAdapter {

        //
        // StrokeListener
        //
        @Override
        public void notifyStroking(RectF visualUpdateRect) {
            // An empty update rectangle means nothing changed, so no repaint is requested.
            if (visualUpdateRect.isEmpty()) {
                return;
            }

            float halfLineWidth = 0;

            HwStroke stroke = mDrawingStroke.getCurrentStroke();
            if (stroke != null) {
                halfLineWidth = mModel.getHwStrokes().lineWidthOfStrokeStyle(stroke.getStrokeStyle());
            }

            // Casting to int truncates, so 1 is added to the right and bottom edges to keep the
            // last partial pixel inside the invalidated area.
            invalidate((int) (visualUpdateRect.left - halfLineWidth), (int) (visualUpdateRect.top - halfLineWidth), (int) (visualUpdateRect.right + halfLineWidth) + 1, (int) (visualUpdateRect.bottom + halfLineWidth) + 1);
        }

        @Override
        public void notifyStrokeEnded(HwStroke stroke, RectF visualUpdateRect) {
            if (stroke == null) {
                return;
            }

            // The finished stroke is in view pixels, so the model's top and base lines are
            // converted to pixels before the stroke is stored with them.
            float viewHeight = getHeight();
            float modelHeight = mModel.getHeight();

            float topLine = viewHeight * mModel.getTopLine() / modelHeight;
            float baseLine = viewHeight * mModel.getBaseLine() / modelHeight;

            mModel.addStroke(stroke, topLine, baseLine);

            float halfLineWidth = getAbsoluteLineWidth(stroke.getStrokeStyle());

            RectF bounds = stroke.bounds();

            // Pads by twice the half width on each side so the stroke's edges are sure to be
            // repainted.
            invalidate((int) (bounds.left - halfLineWidth * 2), (int) (bounds.top - halfLineWidth * 2), (int) (bounds.right + halfLineWidth * 2), (int) (bounds.bottom + halfLineWidth * 2));
        }

        @Override
        public void notifyStrokeUpdated(List<HwStroke> additions, List<HwStroke> removals) {
            // Either list may be null. Each added and each removed stroke has its padded bounds
            // repainted.
            if (additions != null) {
                for (HwStroke tempStroke : additions) {
                    float halfLineWidth = getAbsoluteLineWidth(tempStroke.getStrokeStyle());

                    RectF bounds = tempStroke.bounds();

                    invalidate((int) (bounds.left - halfLineWidth * 2), (int) (bounds.top - halfLineWidth * 2), (int) (bounds.right + halfLineWidth * 2), (int) (bounds.bottom + halfLineWidth * 2));
                }
            }
            if (removals != null) {
                for (HwStroke tempStroke : removals) {
                    float halfLineWidth = getAbsoluteLineWidth(tempStroke.getStrokeStyle());

                    RectF bounds = tempStroke.bounds();

                    invalidate((int) (bounds.left - halfLineWidth * 2), (int) (bounds.top - halfLineWidth * 2), (int) (bounds.right + halfLineWidth * 2), (int) (bounds.bottom + halfLineWidth * 2));
                }
            }
        }

    }
}
