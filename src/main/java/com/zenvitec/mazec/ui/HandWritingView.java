/*
 * Draws handwriting on a horizontally scrollable canvas inside the input method and lets the user
 * edit it by touch. A touch can build a new stroke through DrawingStrokeModel, tap a candidate
 * selector button, or, after a long press, start a drag that inserts or deletes space or shifts
 * candidate strokes. A finished stroke is written into the shared HwStrokesModel, mapped back
 * through the inverse view matrix, and is also appended to mStrokes; stroke-update events rebuild
 * mStrokes from the model. Delayed Runnables posted on the IMS handler widen the view,
 * auto-scroll, auto-commit, position candidate buttons and group strokes into blocks, and the
 * touch handlers and clearCallbacks cancel them. initView must run before starting or any touch
 * handling, because it creates mDrawingStroke and sets mViewData. replacing saves the line height
 * and scroll in statics so that the next instance can restore a proportional scroll position.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.RecognitionSegmentation;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.MutableStrokeStyle;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeDrawerFactory;
import com.zenvitec.mazec.stroke.StrokeInk;
import com.zenvitec.mazec.stroke.StrokePenInfo;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;
import com.zenvitec.mazec.stroke.StrokeTouch;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 手書き入力を表すViewです。
 */
public class HandWritingView extends View implements
		MazecIms.OnBackListener,
		StrokeStyleResolver {
	
	// -----------------------------------------------------------------------------
    //  Constants
	// -----------------------------------------------------------------------------

	public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH = 0.6722973f;
	/**
	 * These are fractions of the view height, and adjustLayout multiplies them by mCurrentHeight
	 * to place the top guideline and the baseline. For example, a 300-pixel-high Latin view gets
	 * its top line at about 64.9 and its baseline at about 201.7.
	 */
	public static final float GUIDELINE_LATIN_TOP_LINE_COEF_HIGH = 0.21621622f;
	public static final float GUIDELINE_CJK_TOP_LINE_COEF_HIGH = GUIDELINE_LATIN_TOP_LINE_COEF_HIGH;
	public static final float GUIDELINE_CJK_BASE_LINE_COEF_HIGH = 0.7837838f;
	/**
	 * upBaseline stores this in mCurBaselineCoef when a Latin baseline is requested. adjustLayout
	 * reads mCurBaselineCoef only in its non-Latin branch, so the value affects only non-Latin
	 * languages.
	 */
	public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK = 0.7027027f;

	/** ドラッグ移動とみなす最小移動量 */
	private static final float DRAG_MOVE_THRESHOLD = 4;
	
	/**
	 * init multiplies this by screen density to get mDragStrokeSplitDistance. startDrag splits a
	 * stroke only if its nearest point lies strictly closer than that distance to the touch.
	 */
	private static final float DRAG_STROKE_SPLIT_DISTANCE = 30.0f;

	/** ブロック幅変更を反映する遅延時間（ミリ秒）*/
	private static final int DELAY_WIDTH_ENHANCE = 400;
	/** 手書き認識文字列を反映する遅延時間（ミリ秒）*/
	private static final int DELAY_RECOGNIZE_STRING = 200;
	/** 手書き認識結果を反映する遅延時間（ミリ秒）*/
	private static final int DELAY_HWR_RESULT_REFLECT = 500;
	/** 連続手書き入力の区切りを検出する遅延時間（ミリ秒）*/
	private static final int DELAY_HANDWRITE_STROKE_BLOCK_DETECTER = 500;
	/** スクロールサポートボタンを大きくする遅延時間（ミリ秒）*/
	private static final int DELAY_STROKE_BUTTON_EXPAND = 300;

	/**
	 * This fraction of the view height is reserved on the left for reference strokes.
	 * adjustStrokesRelatedVars shifts the model-to-view mapping right by that amount, which is 60
	 * pixels for a 300-pixel-high view.
	 */
	private static final float REF_STROKE_AREA_WIDTH_COEF = 0.2f;

	/**
	 * Outline color of the zigzag break band that drawDragStrokes paints at the drag position.
	 */
	private static final int mBreakLineColor = Color.rgb(0xc0, 0xc0, 0xc0);
	/** ガイドラインの色 */
	private static int mGuidelineColor;
	/** ワードスペーシングマーカーの色 */
	private static int mWordspacingColor;
	/** スクロールバーの色 */
	private static int mScrollbarColor;
	
	/** シフト処理対象ストロークの色 */
	private static int mShiftStrokeColor;
	/** 削除対象ストロークの色 */
	private static int mDeleteStrokeColor;
	
	/** ストローク入力全体のバックグラウンドカラー */
	private static int mBkColorStroke;
	/** 再編集中のバックグラウンドカラー */
	private static int mBkColorReedit;
	
	/** ワードスペーシングマーカー線の幅の基準値（dot）*/
	private static final float WORD_SPACING_LINE_WIDTH = 4.0f;
	
	/** 直前の手書き入力領域の行の高さ */
	private static float mOldLineHeight;
	/** 直前の手書き入力領域のスクロール量 */
	private static int mOldScrollX;
	
	// -----------------------------------------------------------------------------
    //  Class Static Initializer
	// -----------------------------------------------------------------------------
	
	static {
		// 色値をセットします。
		Resources resources = MazecIms.getInstance().getResources();
		// Colors are read once, when the class is loaded, from the IMS resources.
		// MazecIms.getInstance() must therefore already return an instance before this class is
		// first touched.
		mGuidelineColor = resources.getColor(RHelper.getResource("color.color_guideline"));
		mWordspacingColor = resources.getColor(RHelper.getResource("color.color_wordspacing"));
		mScrollbarColor = resources.getColor(RHelper.getResource("color.bkcolor_hwv_scrollarea"));

		mShiftStrokeColor = resources.getColor(RHelper.getResource("color.color_shift_stroke"));
		mDeleteStrokeColor = resources.getColor(RHelper.getResource("color.color_delete_stroke"));

		mBkColorStroke = resources.getColor(RHelper.getResource("color.bkcolor_hw_view_stroke"));
		mBkColorReedit = resources.getColor(RHelper.getResource("color.bkcolor_hw_view_reedit"));
		
		// 直前のviewレイアウト情報を初期化します。
		mOldLineHeight = 0.0f;
		// Zero means there is no previous layout to carry over. replacing fills these fields, and
		// initView reads them once and resets them to zero.
		mOldScrollX = 0;
	}
	
	// -----------------------------------------------------------------------------
	//  Instance Variables
	// -----------------------------------------------------------------------------
	
	/** バックグラウンドカラー */
	private int mBkColor;
	
	/** View幅（dot）*/
	private int mCurrentWidth;
	/** View高さ（dot）*/
	private int mCurrentHeight;
	
	/** 初期高さ（dot）*/
	private int mInitHeight;
	/** 初期幅（dot）*/
	private int mInitWidth;
	/** 初期表示時にスクロールされていたX */
	private int mInitScrollX;
	
	/** View最大幅（dot）*/
	private int mMaxViewWidth;
	/** 現在の幅設定に対し、新規入力に対して要求される幅（dot）*/
	private int mDemandRestWidth;
	
	/**
	 * Selects the Latin guideline coefficients, the word-based block division in the block
	 * detector, and whether drags may split strokes.
	 */
	private boolean mIsLatinLang;
	
	/**
	 * Language code used for word-spacing lookup and candidate filters. updateScrollX compares it
	 * with "ja_JP", so it must be set by initView before scrolling is reported.
	 */
	private String mLang;

	/** ラテン言語以外ではストロークの分割を禁止します */
	private boolean mStrokeSplitDisabled = false;
	
	/**
	 * Maps an original stroke to its two halves for the current space drag: index 0 is the half
	 * centered left of the touch, which stays put, and index 1 moves. The map is null whenever
	 * splitting is disabled, and onTouchEnd passes it to insertSpace and deleteSpace as it is,
	 * including when it is null.
	 */
	private HashMap<HwStroke, HwStroke[]> mSplitStrokeMap = null;

	/** ワードスペーシングマーカー */
	private RectF mWordspacingRect = null;
	
	/** Top Line（ガイドライン用）*/
	private float mCurrentTop;
	/** Baseline（ガイドライン用）*/
	private float mCurrentBase;
	/** Baselineの係数 */
	private float mCurBaselineCoef = GUIDELINE_CJK_BASE_LINE_COEF_HIGH;

	/** 背景・ガイド描画用のPaint */
	private Paint mPaintForBk;
	
	/** 罫線用のPaint */
	private Paint mPaintForRuledLine;
	
	/** 候補ボタン用のPaint */
	private Paint mPaintForSelector;
	
	/** ストローク描画の元データ（タッチ座標を管理している）*/
	private HwStrokesModel mViewData;
	
	/** ドラッグ移動用のMatrix */
	private Matrix mDragMatrix = new Matrix();
	
	/** シフト処理の対象となるストロークのセット */
	private HashSet<HwStroke> mDragShiftTargets = new HashSet<HwStroke>();
	
	/** ドラッグ処理状態 */
	private int mDragState;
	/** ドラッグ処理状態：無し*/
	private static final int DRAG_STATE_NONE = 0;
	/** ドラッグ処理状態：待ち受け*/
	private static final int DRAG_STATE_WAIT = 1;
	/** ドラッグ処理状態：ドラッグ中 */
	private static final int DRAG_STATE_DRAG = 2;
	
	/** ドラッグ処理の開始位置のX座標 */
	private float mTouchBeganPointX;
	/** ドラッグ処理の開始位置のY座標 */
	private float mTouchBeganPointY;
	/** 前回のタッチポイントX座標を保持します。 */
	private float mLastTouchPointX;
	/** 前回のタッチポイントY座標を保持します。 */
	private float mLastTouchPointY;
	/** ドラッグ処理の左端位置座標 */
	private float mDragMinX;
	/** ドラッグ処理の右端位置座標 */
	private float mDragMaxX;
	/** ドラッグ処理の認識結果列位置とタッチポイントの差分 */
	private float mDragDiff;
	
	/** 表示用のストローク全体（ビュー座標） */
	private HwStrokes mStrokes = new HwStrokes();

	/** 参照ストローク */
	private HwStrokes mRefStrokes;

	/** 候補選択肢ポップアップウィンドウ */
	private HwrCandidatesPopupWindow mPopupCandis = null;
	
	/** 選択肢表示ボタン用描画位置を保持する配列 */
	private List<HwrCandidateSelector> mCandidateSelectors = new ArrayList<HwrCandidateSelector>();
	
	/** 手書き入力用インスタンス */
	private DrawingStrokeModel mDrawingStroke;
	
	/** ストローク描画 */
	private List<StrokeDrawer> mStrokeDrawers = new ArrayList<StrokeDrawer>();
	
	/** ViewのMap用Matrix */
	private Matrix mViewMapMatrix = null;
	/** ViewのMap用Matrixの逆マトリクス */
	private Matrix mViewMapInverseMatrix = null;
	
	/** 直前に押下した候補選択肢ボタンのIndex */
	private int mPressedCandidatesIndex = -1;
	/** 直前に押下した候補選択肢ボタンのタイプ */
	private int mPressedCandidatesType = 0;
	/** ストローク入力のドラッグ処理開始を待ち受けるまでの時間（ミリ秒）*/
	private long mDragStartDuration;
	
	/** ストローク入力のドラッグ処理開始を待ち受けるために必要な移動量（ドット）*/
	private float mDragStartMoveLimit;
	
	/** ストローク入力のドラッグ処理で線分としてストロークを分割するための、ストロークからの距離（ドット）*/
	private float mDragStrokeSplitDistance = 0; // init()で計算する
	
	/** ワードスペーシングマーカーの線の太さ */
	private float mWordspacingLineWidth = 0.0f;
	
	/** 自動スクロールをする有効な値を設定します */
	private boolean mAutoScrollEnabled = true;
	
	/** 自動スクロールを起動する領域
	 * 手書き入力領域右端の mAutoScrollAreaWidth dot 分 
	 */
	// 端末の画面の短い方の辺の長さ * サイズ係数 とします
	private int mAutoScrollAreaWidth = 0;
	
	/** 自動スクロール処理の遅延時間 */
	private int mAutoScrollDelay;
	
	/** 自動スクロール処理未完了フラグ */
	private boolean mNeedAutoScroll;
	
	/** ストローク確定を自動的に呼び出すフラグ */
	private boolean mAutoCommitEnabled;
	
	/** 自動ストローク確定処理の遅延時間 */
	private int mAutoCommitDelay;
	
	/** 自動ストローク確定処理未完了であることを示すフラグ */
	private boolean mNeedAutoCommit;
	
	/** ワードスペーシングの倍率を設定します。
	 * 0以下の場合は機能しません。
	 * ワードスペーシング長＝行の高さ×ワードスペーシング倍率の長さだけ右端に空白スペースを与えます。 */
	private float mWordspacingCoef = 0.0f;
	
	/** 描画処理の可変領域 */
	private RectF mWorkRect = new RectF();
	/**
	 * Reused by onDraw to receive the canvas clip bounds on every frame instead of allocating a
	 * new Rect.
	 */
	private Rect mWorkRect2 = new Rect();
	
	// スクロール領域タッチ処理用変数
	/** スクロールボタンタッチフラグ */
	private boolean mTouchScrollButton;
	
	/** 現在の横スクロール量 */
	private int mScrollX = 0;

	/** スクロールサポートボタン */
	private ImageView mScrollLeftButton;
	/**
	 * Both buttons are found in the panel by initView. onTouchStart posts the expander for
	 * mScrollRightButton when the touch is at the left edge of the visible area, and for this
	 * button when it is at the right edge.
	 */
	private ImageView mScrollRightButton;
	
	/** スクロールサポートボタンの幅 */
	private int mScrollButtonWidth;
	
	/** スクロールサポートボタンの高さ */
	private int mScrollButtonHeight;

	/**
	 * Style given to new strokes. starting sets it from preferences, or setPenStyle sets it from a
	 * pen style. mStrokePenInfo stays null unless setPenStyle ran with a non-null style, and
	 * notifyStrokeEnded attaches it to every finished stroke.
	 */
	private StrokeStyle mStrokeStyle = null;
	private StrokePenInfo mStrokePenInfo = null;
	
	/**
	 * Groups of mStrokes, either per word or character from the block detector or per candidate
	 * from a recognition result. getGradient picks the group that overlaps a path the most, so
	 * that one gradient spans the whole group. The list is cleared on stroke updates and in
	 * clear().
	 */
	List<HwStrokes> mStrokeBlocks = new ArrayList<HwStrokes>();

	/**
	 * True only while notifyStrokeEnded writes a stroke into the model. An onStrokeUpdated
	 * delivered during that write is ignored, because the stroke is appended to mStrokes directly
	 * right afterwards.
	 */
	private boolean mIgnoreStrokeUpdate = false;
	
	// -----------------------------------------------------------------------------
    //  Constructor/Destructor
	// -----------------------------------------------------------------------------
	
	/**
	 * コンストラクタです。
	 *
	 * @param	context コンテキスト
	 */
	public HandWritingView(Context context) {
		super(context);
		// init sets up the paints and the density-scaled thresholds only. The stroke model,
		// listeners and sizes arrive later through initView.
		init();
	}

	/**
	 * コンストラクタです。
	 *
	 * @param	context コンテキスト
     * @param	attrs 属性セット
	 */
	public HandWritingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * 初期化処理です。
	 */
	private void init() {
		// Amazon端末ではViewのハードウェアアクセラレーションを無効化します。
		if (BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR) {
			// Looks up LAYER_TYPE_SOFTWARE and setLayerType by reflection at run time. If either
			// lookup or the call fails, the exception is swallowed and the view keeps its default
			// layer type.
			try {
				Field layerTypeSoftwareField = View.class.getField("LAYER_TYPE_SOFTWARE");
				int layerType = layerTypeSoftwareField.getInt(null);
				Method setLayerTypeMethod = View.class.getMethod("setLayerType", 
						new Class[] { int.class, Paint.class });
				setLayerTypeMethod.invoke(this, new Object[] { layerType, null });
			} catch (Exception e) {
				// 無視
			}
		}
		
		// 背景・ガイド描画用のPaintを初期化します。
		mPaintForBk = new Paint();
		mPaintForBk.setAntiAlias(true);
		mPaintForBk.setStyle(Paint.Style.FILL);
		mPaintForBk.setStrokeWidth(1.0f);
		mPaintForBk.setStrokeJoin(Paint.Join.ROUND);
		mPaintForBk.setStrokeCap(Paint.Cap.ROUND);
		
		// The ruled-line paint is created only for this vendor and tablet build. onDraw uses it
		// under the same build condition, so elsewhere the field stays null and is never read.
		if (BuildConfig.DEVICE_VENDOR==BuildOption.DeviceVendor.SAMSUNG &&
			BuildOption.DEVICE_TYPE==BuildOption.DeviceType.TABLET) {
			// Samsungのタブレット用の罫線用Paintを初期化します。
			mPaintForRuledLine = new Paint();
			mPaintForRuledLine.setAntiAlias(false);
			mPaintForRuledLine.setStyle(Paint.Style.FILL);
			mPaintForRuledLine.setStrokeWidth(1.0f);
			mPaintForRuledLine.setColor(Color.rgb(0xea, 0xe3, 0xab));
		}
		
		// 候補ボタン用のPaintを初期化します。
		mPaintForSelector = new Paint();
		mPaintForSelector.setAntiAlias(true);
		mPaintForSelector.setStyle(Paint.Style.FILL);
		mPaintForSelector.setStrokeWidth(1.0f);
		mPaintForSelector.setStrokeJoin(Paint.Join.ROUND);
		mPaintForSelector.setStrokeCap(Paint.Cap.ROUND);
		// DashPathEffect intervals of 2 on and 8 off with phase 1. drawGuidelines applies it only
		// to the top guideline and removes it afterwards.
		mDashPathEffect = new DashPathEffect(new float[]{2, 8}, 1);
		
		// 各種値を初期化します。
		final float density = MazecIms.getInstance().density;
		// ドラッグ処理のストローク分割するための距離
		mDragStrokeSplitDistance = DRAG_STROKE_SPLIT_DISTANCE * density;
		// ワードスペーシングマーカーの線の太さ
		mWordspacingLineWidth = WORD_SPACING_LINE_WIDTH * density;
		// ドラッグ開始処理を待ち受ける移動量
		mDragStartMoveLimit = 8 * density;
		// ドラッグ開始処理を待ち受ける待ち受け時間
		mDragStartDuration = 600L;
	}

	/**
	 * Assigned in init. Because this field has no initializer, the value init stores is not
	 * overwritten when construction continues.
	 */
	private DashPathEffect mDashPathEffect;
	

	// -----------------------------------------------------------------------------
    //  Public Methods
	// -----------------------------------------------------------------------------

	/**
	 * Viewを初期化します。
	 * @param ims MazecIms
	 * @param handwritingPanel HandwritingPanel
	 * @param initWidth Viewの初期幅
	 * @param initHeight 手書きパネルの初期の高さ
	 */
	protected void initView(MazecIms ims, HandwritingPanel handwritingPanel, int initWidth, int initHeight) {
		// StrokeBuffer の設定
		mViewData = ims.getHwStrokesModel();
		
		// ドローイングの設定を行います。
		mDrawingStroke = new DrawingStrokeModel();

		// Every client type except the one compared here gets the buffered drawer for the live
		// stroke. That one client type chooses its drawer later, in setPenStyle.
		if( ims.getClientType() != MazecIms.CLIENT_TYPE_NOTEANYTIME ) {
			// クライアント種別2以外は Drawerを変更します。
			mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(StrokeDrawerFactory.DRAWER_BUFFERED, this));
		}
		
		// This also calls adjustLayout, but mCurrentHeight is still zero on a fresh view, so the
		// model and mStrokes are left untouched. The adjustLayout call after the size assignments
		// below is the one that places the guidelines.
		updateLangRelatedSettings(ims.getLanguage(), ims.isLatinLang());

		// The scroll buttons live in the panel, not in this view, and only their pressed state and
		// width are changed from here. getParent() must be an ExtHorizontalScrollView when
		// initView runs, or the cast below throws ClassCastException.
		mScrollRightButton = (ImageView)handwritingPanel.findViewById(RHelper.getResource("id.scroll_right_stroke_button"));
		mScrollLeftButton = (ImageView)handwritingPanel.findViewById(RHelper.getResource("id.scroll_left_stroke_button"));
		
		((ExtHorizontalScrollView)getParent()).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release or cancel anywhere in the parent scroll view shrinks any pressed
				// scroll button. Returning false leaves the scroll view's own touch handling in
				// place.
				switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						resetScrollButtons();
				}
				return false;
			}});
		
		{
			Resources resources = ims.getResources();
			
			// The padding counts once per side, so a scroll button's hit box is its image size
			// plus twice the padding. For example, 10 pixels of padding and a 40-pixel image give
			// 60.
			final int margin = resources.getDimensionPixelSize(RHelper.getResource("dimen.scroll_stroke_image_padding")) * 2;
			mScrollButtonWidth = margin
					 + resources.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
			mScrollButtonHeight = margin
					+ resources.getDimensionPixelSize(RHelper.getResource("dimen.img_h_scroll_button"));
		}
		
		// 縦・横の長さを取得・計算します。
		mInitWidth = initWidth;
		mInitHeight = initHeight;
		// New input wants 80% of the initial width free to the right of the last stroke. For a
		// 1000-pixel initial width that is 800 pixels, and updateViewWidth grows the view to keep
		// that much room.
		mDemandRestWidth = (int)(mInitWidth * 0.8f);
		mCurrentWidth = mInitWidth;
		mCurrentHeight = mInitHeight;
		
		// 最大サイズを取得・計算します。
		mMaxViewWidth = 10 * mCurrentHeight;
		// The width cap is ten view heights, so a 300-pixel-high view can widen to at most 3000
		// pixels. adjustLayout now runs with the real height and pushes the guidelines to the
		// model.
		adjustLayout();
		
		int oldScrollX = mOldScrollX;
		// 直前のViewのスクロール量からスクロール量を把握します。
		// スクロール量は行の高さとの相対位置を保持します。
		if (mOldScrollX > 0) {
			// The saved scroll is rescaled by the ratio of the new line height to the old one. For
			// example, a scroll of 500 saved at line height 100 becomes 750 at line height 150. If
			// no old line height was saved, the scroll is used unscaled.
			if (mOldLineHeight > 0.0f) {
				oldScrollX = (int)(mOldScrollX
						* (mCurrentBase - mCurrentTop) / mOldLineHeight);
				mOldLineHeight = 0.0f;
			}
			
			mOldScrollX = 0;
		}
			
		// 既存のデータが存在する場合は、さらに手書き入力部分の自動スクロール位置を補正します。
		{
			HwStrokes strokes = mViewData.getHwStrokes();
			if (strokes.strokeCount() > 0) {
				// View内の右端のX位置を取得します。
				final RectF bounds = strokes.innerBounds();
				final float lastPosX = bounds.right - oldScrollX;
				
				// 現在のViewに該当の手書きストロークが表示されない場合は表示領域の70%程度に表示されるようにX位置をします。
				if (lastPosX > mInitWidth) {
					// When the rightmost stroke would fall past the visible width, the scroll is
					// chosen so that this stroke sits at 70% of the width. A right edge of 2500 in
					// a 1000-pixel view gives a scroll of 2500 − 700 = 1800.
					oldScrollX = (int)(bounds.right - mInitWidth * 0.7f);
				}				
			}
		}
		// onSizeChanged applies this scroll after the first non-empty size and then sets it back
		// to zero, so the restore happens only once.
		mInitScrollX = oldScrollX;

		// Registers the handler that stores finished strokes and schedules widening, auto-scroll,
		// auto-commit and block detection. Listeners added later through addDrawingListener share
		// the same drawing model.
		mDrawingStroke.addListener(new HwStrokeListenerImpl());
		
		// リスナを設定します。
		ims.addMazecEventListener(mMazecEventListener);
		// disposeView removes both of these registrations again.
		ims.addOnBackListener(this);
		
		// 選択肢ボタンを初期化します。
		HwrCandidateSelector.init();
	}

	/**
	 * Recomputes the width-derived limits the way initView does, but keeps the scroll and the
	 * guidelines. A call with an unchanged width does nothing.
	 */
	protected void setInitWidth(int initWidth) {
		if( mInitWidth != initWidth ) {
			mInitWidth = initWidth;
			mDemandRestWidth = (int)(mInitWidth * 0.8f);
			mCurrentWidth = mInitWidth;
			mMaxViewWidth = 10 * mCurrentHeight;

			updateViewWidth();
			// updateViewWidth requests layout only when it changes the width. This call makes
			// onMeasure pick up the reset width even when updateViewWidth changed nothing.
			requestLayout();
			
			invalidate();
		}
	}
	
	/**
	 * 言語関連の設定を行います。
	 * @param lang 設定したい言語を表す文字列
	 * @param isLatinLang ラテン言語かどうか
	 */
	private void updateLangRelatedSettings(String lang, boolean isLatinLang) {
		mLang = lang;
		mIsLatinLang = isLatinLang;

		// Only Latin languages may split strokes. The map is allocated here because startDrag
		// clears and fills it without creating it.
		mStrokeSplitDisabled = !mIsLatinLang;
		if (mStrokeSplitDisabled) {
			mSplitStrokeMap = null;
		}
		else {
			mSplitStrokeMap = new HashMap<HwStroke, HwStroke[]>();
		}

		// ワードスペースの倍率をセットします。
		setWordspacingCoef(LocaleUtil.wordSpaceCoefficientForLanguage(mLang,
				MazecIms.getInstance().getPrefs()));
		
		adjustLayout();
	}

	/**
	 * A positive coefficient makes sure the marker rectangle exists, and both onDraw and the
	 * stroke listener use that rectangle. Zero or less drops the rectangle, and onDraw then skips
	 * the marker because it tests mWordspacingCoef before using the rectangle.
	 */
	private void setWordspacingCoef(float coef) {
		mWordspacingCoef = coef;
		if (mWordspacingCoef > 0.0f) {
			if (mWordspacingRect == null) {
				mWordspacingRect = new RectF();
			}
		}
		else {
			mWordspacingRect = null;
		}
	}
	
	
	/**
	 * 手書き入力用インスタンスを破棄します。
	 */
	public void disposeView(MazecIms ims) {
		ims.removeMazecEventListener(mMazecEventListener);
		ims.removeOnBackListener(this);
	}
	
	/**
	 * 自動スクロール・自動確定を取り消します。
	 */
	public void cancelAutoActions() {
		// Clears only the two flags. An mAutoScroller or mAutoCommitter that is already posted
		// still runs, but finds its flag false and does nothing.
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;
	}
	
	/**
	 * ストローク作成リスナを追加します。
	 * @param listener リスナ
	 */
	public void addDrawingListener(HwStrokeListener listener) {
		// mDrawingStroke is created in initView, so calling this earlier throws a
		// NullPointerException.
		mDrawingStroke.addListener(listener);
	}
	
	/**
	 * レイアウト用変数を設定します。
	 */
	private void adjustStrokesRelatedVars() {
		
		// Builds mViewMapMatrix, the transform from model coordinates to view coordinates, and its
		// inverse for mapping touches back. It adds the left strip for reference strokes, fades
		// those strokes, and finally rebuilds mStrokes through the matrix.
		HwStrokes refStrokes = null;
		HwStrokesModel strokesModel = null;
		MazecIms ims;
		float strokeTopY = 0;
		float strokeBottomY = 0;
		float strokeTopX = 0;
		float strokeBottomX = 0;

		// StrokesModelからストロークの座標情報と参照ストロークの座標情報をGetし、View座標情報に変換します。
		{
			ims = MazecIms.getInstance();
			refStrokes = ims.getRefStrokes();
			
			strokesModel = ims.getHwStrokesModel();
			// The model holds four guideline values, and adjustLayout writes them as 0, top, base
			// and height.
			strokeTopY = strokesModel.getGuideline1();
			strokeBottomY = strokesModel.getGuideline2();
			strokeTopX = strokesModel.getGuideline3();
			strokeBottomX = strokesModel.getGuideline4();

			// Viewの座標を計算します。
			if (strokeTopY == 0.0f &&
				strokeBottomY == mCurrentTop &&
				strokeTopX == mCurrentBase &&
				strokeBottomX == mCurrentHeight) {
				// When the model's guidelines equal the ones this view wrote in adjustLayout,
				// model and view coordinates coincide. The matrix is then dropped, and
				// getHwStrokes receives null.
				mViewMapMatrix = null;
			}
			else {
				if (mViewMapMatrix == null) {
					mViewMapMatrix = new Matrix();
				}
				else {
					mViewMapMatrix.reset();
				}

				// Maps the model's first guideline value to mCurrentTop and its second to
				// mCurrentBase, scaling X and Y alike. With model values 0 and 100, a view top of
				// 60 and a base of 200, coef is 1.4, so model y 50 becomes 50 × 1.4 + 60 = 130.
				mViewMapMatrix.setTranslate(0.0f, -strokeTopY);
				float coef = (mCurrentBase - mCurrentTop)
						/ (strokeBottomY - strokeTopY);
				mViewMapMatrix.postScale(coef, coef);
				mViewMapMatrix.postTranslate(0.0f, mCurrentTop);
			}
			
			if (refStrokes == null) {
				// 参照ストローク座標情報が無い場合です。
				
				// 参照ストロークをクリアします。
				mRefStrokes = null;
				
				// 逆変換用のMatrixを更新します。
				if (mViewMapMatrix == null) {
					mViewMapInverseMatrix = null;
				}
				else {
					if (mViewMapInverseMatrix == null) {
						mViewMapInverseMatrix = new Matrix();
					}
					else {
						mViewMapInverseMatrix.reset();
					}
					// In both branches the inverse ends up null exactly when the matrix is null.
					// onTouchEnd and notifyStrokeEnded rely on that to decide whether to map
					// coordinates back.
					mViewMapMatrix.invert(mViewMapInverseMatrix);
				}
			}
			else {
				// The reserved left strip is 0.2 × height, so model strokes shift 60 pixels right
				// in a 300-pixel-high view. This shift is applied whether or not a scaling matrix
				// already exists.
				final float leftOffset = mCurrentHeight * REF_STROKE_AREA_WIDTH_COEF;
				
				// 参照ストロークの領域分だけ右にずらします。
				if (mViewMapMatrix == null) {
					mViewMapMatrix = new Matrix();
					mViewMapMatrix.setTranslate(leftOffset, 0.0f);
				}
				else {
					// ref.情報の左側にあたる部分に移動します。
					mViewMapMatrix.postTranslate(leftOffset, 0.0f);
				}
				if (mViewMapInverseMatrix == null) {
					mViewMapInverseMatrix = new Matrix();
				}
				else {
					mViewMapInverseMatrix.reset();
				}
				mViewMapMatrix.invert(mViewMapInverseMatrix);

				// The reference strokes are cloned at the current guidelines and then shifted so
				// that their outer right edge meets leftOffset. This fills the reserved strip from
				// its right end.
				mRefStrokes = refStrokes.clone(mCurrentTop, mCurrentBase);
				
				// 右端寄せします。
				mRefStrokes.shift(
						leftOffset - mRefStrokes.outerBounds().right);
				
				// 参照ストロークの色を薄い色にします。
				final int size = mRefStrokes.strokeCount();
				// Each reference stroke gets a cloned style whose alpha is a quarter of the
				// original, using integer division, so a fully opaque 255 becomes 63.
				for (int i = 0; i < size; i++) {
					final HwStroke stroke = mRefStrokes.getStroke(i);
					final StrokeStyle strokeStyle = stroke.getStrokeStyle();
					final MutableStrokeStyle newStrokeStyle = strokeStyle.cloneMutable();
					final int oldLineColor = strokeStyle.getLineColor();
					// Alphaレベルを下げます。
					newStrokeStyle.setLineColor(
							Color.argb(Color.alpha(oldLineColor) / 4,
									Color.red(oldLineColor),
									Color.green(oldLineColor),
									Color.blue(oldLineColor)));
					stroke.setStrokeStyle(newStrokeStyle);
				}
			}			
		}
		
		// 描画パスのキャッシュをクリアします。
		for (StrokeDrawer drawer : mStrokeDrawers) {
			// Cached paths are cleared before mStrokes is rebuilt with the new matrix, as
			// onStrokeUpdated also does.
			drawer.clearPathCache();
		}
		
		// ストロークの情報をView個別情報として生成します。
		mStrokes = mViewData.getHwStrokes(mViewMapMatrix);
		
	}

	/**
	 * HandwriteViewが起動する直前に呼び出されます。
	 * @param ims MazecIme
	 */
	void starting(MazecIms ims) {
		// Drops any popup, pending Runnables and half-built stroke left from an earlier session
		// before the preferences are read.
		clearPopup();
		clearCallbacks();
		
		mDrawingStroke.cancelStroke();

		{
			final MazecPreferences prefs = ims.getPrefs();
			mAutoScrollEnabled = prefs.autoScrollEnabled;
			mAutoScrollDelay = prefs.autoScrollDelay;
			mAutoCommitEnabled = prefs.autoCommitEnabled;
			mAutoCommitDelay = prefs.autoCommitDelay;
			// The auto-scroll strip width is a percentage of the shorter screen side, computed
			// with integer arithmetic. A 720-pixel side at 15 gives 108 pixels.
			mAutoScrollAreaWidth = ims.screenMinSize
					* prefs.autoScrollAreaWidth / 100;
			
			// ワードスペースの倍率をセットします。
			setWordspacingCoef(LocaleUtil.wordSpaceCoefficientForLanguage(mLang, prefs));
			
			// Clients other than the one compared here take style, color and width from
			// preferences. That client takes the pen style from the IMS, which also chooses the
			// drawer.
			if( ims.getClientType() != MazecIms.CLIENT_TYPE_NOTEANYTIME ) {
				// プリファレンスの設定値から線の種類・太さ・色などの設定を反映させます。
				mStrokeStyle = StrokeStyle.sevenNotes1ageStrokeStyle(prefs.lineColor, prefs.lineWidthType);
				mDrawingStroke.setStrokeStyle(mStrokeStyle);
			}else{
				// IMSの値からPenStyleをセットします。
				setPenStyle(ims.getCurrentPenStyle());
			}
		}
		
		// カラーを反映させます。
		adjustBackgroundColor(ims);
		
		// Runs after the style and background setup. The block-detector check below reads
		// mStrokes, which this call rebuilds.
		adjustStrokesRelatedVars();

		{
			if (ims.getInputMode() == MazecIms.INPUT_MODE_STROKE) {
				if (mHandwriteStrokeBlockDetecter != null &&
						mStrokes != null && 
						mStrokes.strokeCount() > 0) {
					// When the view opens in stroke mode with existing strokes, the strokes are
					// regrouped into blocks after 500 ms.
					ims.getHandler().postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);	
				}
			}
		}
		
		updateViewWidth();
	}
	
	/**
	 * 他のViewに変更する場合に呼び出されます。
	 */
	 void replacing() {
		// Saves the current line height and scroll so that the next initView can restore a
		// proportional scroll position.
		clearPopup();
		clearCallbacks();
		
		// 直前のレイアウトの行の高さ、スクロール量を保持し、
		// 次に開いたときに引き継ぎます。
		HandWritingView.mOldLineHeight = mCurrentBase - mCurrentTop;
		HandWritingView.mOldScrollX = mScrollX;
	}

	/**
	 * HandwriteViewが終わるときに呼び出されます。
	 */
	void closing() {
		clearPopup();
		clearCallbacks();
	}
	
	private void clearPopup() {
		// 候補選択肢ポップアップを消去します。
		if (mPopupCandis != null) {
			MazecIms ims = MazecIms.getInstance();
			if( ims != null ) {
				View inputView = ims.getInputView();
				if( inputView != null ) {
					((MazecView)inputView).showBarrierView(false);
				}
			}
			mPopupCandis.dismiss();
			mPopupCandis = null;
		}
	}
	
	/**
	 * 直前の呼び出し要求をクリアします。
	 */
	private void clearCallbacks() {
		// Removes every Runnable this view posts except mHwResultPositioner and the two
		// scroll-button expanders.
		Handler handler = MazecIms.getInstance().getHandler();
		handler.removeCallbacks(mLongPressDetecter);
		handler.removeCallbacks(mHwResultReflecter);
		handler.removeCallbacks(mViewWidthEnhancer);
		handler.removeCallbacks(mAutoScroller);
		handler.removeCallbacks(mAutoCommitter);
		handler.removeCallbacks(mHandwriteStrokeBlockDetecter);
	}
	
	/**
	 * Latin languages use fixed coefficients, while other languages take the baseline from
	 * mCurBaselineCoef, which upBaseline switches. The model and mStrokes receive the guidelines
	 * only when the height is positive, so a call made before sizing changes only the two fields.
	 */
	private void adjustLayout() {
		// レイアウトを調整します。
		if (mIsLatinLang) {
			mCurrentTop = mCurrentHeight * GUIDELINE_LATIN_TOP_LINE_COEF_HIGH;
			mCurrentBase = mCurrentHeight * GUIDELINE_LATIN_BASE_LINE_COEF_HIGH;
		}
		else {
			mCurrentTop = mCurrentHeight * GUIDELINE_CJK_TOP_LINE_COEF_HIGH;
			mCurrentBase = mCurrentHeight * mCurBaselineCoef;
		}
		if(mCurrentHeight > 0){
			if (mViewData != null) {
				mViewData.setGuidelines(0, mCurrentTop, mCurrentBase, mCurrentHeight);
			}
			if (mStrokes != null) {
				mStrokes.setGuidelinesWithTop(mCurrentTop, mCurrentBase);
			}
		}
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored. The size is whatever updateViewWidth, setHeight
		// or clear chose, so changing those fields must be followed by requestLayout.
		setMeasuredDimension(mCurrentWidth, mCurrentHeight);
	}
	
	/**
	 * Viewのサイズが変化します。
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Restores the scroll computed in initView once the view has a non-empty size, then zeroes
		// mInitScrollX so that later resizes do not scroll again.
		if (w > 0 &&
			h > 0  &&
			mInitScrollX > 0) {
			// 初期化時の位置に合わせた位置をスクロールします。
			ExtHorizontalScrollView parent = (ExtHorizontalScrollView)getParent();
			parent.setHorizontalScrollBarEnabled(false);
			parent.scrollTo(mInitScrollX, 0);
			mInitScrollX = 0;
		}
	}

	/**
	 * 現在のスクロール量を mScrollX に渡します。
	 * @param scrollX 現在のスクロール量を設定します。（dot値）
	 */
	public void updateScrollX(int scrollX) {
		// Candidate button positioning is debounced: every scroll change cancels the pending
		// positioner and posts it again 500 ms later. The repost is skipped while a Japanese
		// recognition request is pending.
		mScrollX = scrollX;

		MazecIms ims = MazecIms.getInstance();
		
		Handler handler = ims.getHandler();
		handler.removeCallbacks(mHwResultPositioner);

		// 日本語で認識要求中の場合は、ここでは候補位置の更新を行いません。
		if (!(mLang.equals("ja_JP") && ims.isRequesingRecognize()))
		{
			handler.postDelayed(mHwResultPositioner, DELAY_HWR_RESULT_REFLECT);
		}
	}
	
	/**
	 * HandwritePanelからの指示で手書き部の高さを変更します。
	 * @param height HWVの高さ
	 */
	public void setHeight(int height) {
		// A height change resets the width cap, the guidelines and the selector buttons. In text
		// mode with strokes present, it also asks the IMS to re-recognize after 200 ms.
		mInitHeight = height;
		mCurrentHeight = mInitHeight;
		
		mMaxViewWidth = 10 * mCurrentHeight;
		
		adjustLayout();
		
		// Viewの幅を調整します。
		updateViewWidth();
		
		// 選択肢ボタンをクリアします。
		mCandidateSelectors.clear();
		
		// 再認識を要求します。
		final MazecIms ims = MazecIms.getInstance();
		final Handler handler = ims.getHandler(); 
		handler.removeCallbacks(mHwResultReflecter);
		final int imeMode = ims.getInputMode();
		if (imeMode == MazecIms.INPUT_MODE_TEXT &&
			mViewData.hasStrokes() ) {
			ims.onEvent(MazecIms.MAZEC_CMD_RERECOGNIZE, DELAY_RECOGNIZE_STRING, null);	
		}
	}
	
	/**
	 * Baselineの位置を変更します。
	 */
	protected void upBaseline(boolean isLatinLang) {
		// Changing the baseline cancels any pending auto-scroll and auto-commit, then moves the
		// guideline through adjustLayout. In text mode with strokes, it requests re-recognition
		// after 200 ms.
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;
		
		if( isLatinLang ) {
			mCurBaselineCoef = GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK; 
		} else {
			mCurBaselineCoef = GUIDELINE_CJK_BASE_LINE_COEF_HIGH;
		}
		adjustLayout();
		
		// 再認識を要求します。
		final MazecIms ims = MazecIms.getInstance();
		final int imeMode = ims.getInputMode();
		if (imeMode == MazecIms.INPUT_MODE_TEXT && 
			mViewData.hasStrokes() ) {
			ims.onEvent(MazecIms.MAZEC_CMD_RERECOGNIZE, DELAY_RECOGNIZE_STRING, null);	
		}
		
		invalidate();
	}
	
	/**
	 * 現在Baselineの位置を返します。
	 * @return Baselineの位置
	 */
	protected float baseline() {
		return mCurrentBase;
	}
	
	// -----------------------------------------------------------------------------
    //  Private Methods
	// -----------------------------------------------------------------------------
	
	/** ストローク情報の候補を、表示のために計算します */
	private void updateCandidatesButtonRects() {
		// Selector positions are computed only for the visible span from mScrollX to mScrollX +
		// mInitWidth, using the language filter. With no recognition result the buttons are
		// cleared. The invalidate call repaints the span in both cases.
		MazecIms ims = MazecIms.getInstance();
		HwRecognitionResult result = ims.getHwrResult();
		
		if (result != null) {
			List<HwCandidates> candidateList = result.getCandidatesList();
			// 認識結果の選択肢のフィルター処理を行います。
			int inputFilters = ims.getPrefs().getFilter(mLang);			
			HwrCandidateSelector.calcSelectorPositions(
					candidateList,
					inputFilters,
					mStrokes,
					mCurrentHeight,
					mOnClickSelectorListener,
					mCandidateSelectors,
					mScrollX,
					mScrollX + mInitWidth,
					mPaintForSelector);
		}
		else {
			mCandidateSelectors.clear();
		}
		
		HwrCandidateSelector.invalidate(
				HandWritingView.this,
				mScrollX, mScrollX + mInitWidth, mCurrentHeight);
	}

	/**
	 * 認識結果に合わせてストロークブロックを更新します。
	 */
	private void updateStrokesBlockWithRecogResult() {
		// Rebuilds mStrokeBlocks with one group per recognition candidate, taking strokes
		// firstStrokeIndex to lastStrokeIndex inclusive from mStrokes. Indices at or beyond the
		// stroke count are skipped, so a result that refers to more strokes yields shorter or
		// empty groups.
		MazecIms ims = MazecIms.getInstance();
		HwRecognitionResult result = ims.getHwrResult();
		
		if (result == null) {
			return;
		}
		
		if (mStrokes == null) {
			return;
		}

		mStrokeBlocks.clear();
		
		int strokeNumber = 0;
		final int strokeCount = mStrokes.strokeCount();
		List<HwCandidates> candidatesList = result.getCandidatesList();
		
		for (HwCandidates candis : candidatesList) {
			final int beginNo = candis.firstStrokeIndex();
			final int endNo = candis.lastStrokeIndex();

			// An emptied clone of mStrokes serves as the container for each group.
			HwStrokes strokes = mStrokes.clone();
			strokes.removeAllStrokes();

			for (strokeNumber = beginNo; strokeNumber <= endNo; strokeNumber++) {
				if (strokeNumber >= strokeCount) {
					break;
				}
				
				HwStroke stroke = mStrokes.getStroke(strokeNumber);
				strokes.addStroke(stroke);
				
				// グラデーションストロークを再描画します。
				StrokeStyle style = stroke.getStrokeStyle();
				StrokeInk ink =style.getInk();
				// Ink type 2 strokes, which the comment above calls gradation strokes, are
				// repainted because getGradient sizes their gradient from these groups. The dirty
				// area is padded by the line width plus one pixel.
				if (ink != null
					&& ink.getType() == 2 ) {
					RectF bounds = stroke.bounds();
					
					float lineWidth = getAbsoluteLineWidth(style);
					
					invalidate(
							(int)(bounds.left - lineWidth), (int)(bounds.top - lineWidth),
							(int)(bounds.right + lineWidth) + 1, (int)(bounds.bottom + lineWidth) + 1);
				}
			}
			
			mStrokeBlocks.add(strokes);
		}
	}
	
    /**
     * ストローク編集内容をクリアします。
     */
    private void clear() {
    	// 候補選択肢部分をクリアします。
    	mCandidateSelectors.clear();
		// ドラッグ処理状態をクリアします。
    	mDragState = DRAG_STATE_NONE;
    	// Resets drag and selector state, empties mStrokes and cancels block detection. It then
    	// returns the view to its initial width and zero scroll, and requests layout so that
    	// onMeasure applies the width.
    	mPressedCandidatesIndex = -1;
    	
    	// ストロークをクリアします。
    	mStrokes.removeAllStrokes();

    	if (mHandwriteStrokeBlockDetecter != null) {
    		MazecIms.getInstance().getHandler().removeCallbacks(mHandwriteStrokeBlockDetecter);
    	}
    	
    	// スクロール量を0に戻します。
    	mCurrentWidth = mInitWidth;
    	mScrollX = 0;

		ExtHorizontalScrollView parent = (ExtHorizontalScrollView)getParent();
		parent.setHorizontalScrollBarEnabled(false);
		parent.scrollTo(0, 0);

		mStrokeBlocks.clear();
		
		requestLayout();
    }
    
	// -----------------------------------------------------------------------------
    //  Overriding Methods for Android Platform
	// -----------------------------------------------------------------------------

	@Override
	public void onDraw(Canvas canvas) {
		
		// Paints in layers: guidelines, ruled lines, the auto-scroll strip and reference strokes
		// first. Then comes either the drag view, or the strokes, live stroke, word-spacing marker
		// and candidate buttons. Debug segmentation marks are drawn last.
		Rect rect = mWorkRect2;
		canvas.getClipBounds(rect);
		HwStrokes strokes = mStrokes;
		
		boolean isHandwriting = 
				(MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_TEXT);
		
		// Guidelines are hidden in text mode for non-Latin languages. Otherwise they are drawn
		// only when the clip area crosses the top line or the baseline.
		if (!isHandwriting || mIsLatinLang) {
			// 入力モード2以外、またはラテン言語の場合はガイドラインを描画します。
			if (rect.top <= mCurrentTop && mCurrentTop <= rect.bottom ||
				rect.top <= mCurrentBase && mCurrentBase <= rect.bottom) {
				drawGuidelines(canvas);	
			}
		}

		// For the same vendor and tablet build as init, text mode draws a horizontal rule every 20
		// pixels, starting at y 15.
		if (BuildConfig.DEVICE_VENDOR==BuildOption.DeviceVendor.SAMSUNG &&
			BuildOption.DEVICE_TYPE==BuildOption.DeviceType.TABLET &&
			isHandwriting) {

			// 20dotごとに罫線を入れます。
			for (int y = 15; y < mCurrentHeight; y += 20) {
				canvas.drawLine(0, y, mCurrentWidth, y, mPaintForRuledLine);
			}
		}
		
		// The strip is drawn only while the visible right edge is short of mMaxViewWidth. With
		// scroll 0, width 1000 and a 108-pixel strip, it covers x 892 to the end of the view.
		if (mAutoScrollEnabled && 
		    mScrollX + mInitWidth < mMaxViewWidth) {
			// 最大値未満のときのみ自動スクロールのエリアを表示します。
			int guidelinePos = mScrollX + mInitWidth - mAutoScrollAreaWidth; 
			if (guidelinePos <= rect.right) {
				mPaintForBk.setColor(mScrollbarColor);
				canvas.drawRect(guidelinePos, 0, mCurrentWidth, mCurrentHeight, mPaintForBk);
			}
		}
		
		if (mRefStrokes != null) {
			drawStrokes(canvas, mRefStrokes);
		}
		if (mDragState == DRAG_STATE_DRAG) {
			// ドラッグ中は、専用のストローク描画処理を呼び出します。
			drawDragStrokes(canvas);

		} else {
			// When canInputStroke is false, every stroke and the live stroke are drawn with one
			// default style instead of their own.
			final boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
			StrokeStyle defaultStrokeStyle = null;
			if( useDefaultStrokeStyle ) {
				defaultStrokeStyle = getDefaultStrokeStyle();
				drawStrokes(canvas, defaultStrokeStyle, strokes);
			} else {
				drawStrokes(canvas, strokes);
			}
			
			// 入力中のストロークを描画します。
			HwStroke stroke = mDrawingStroke.getCurrentStroke();
			// In this branch the state is NONE or WAIT. During WAIT the touch may still turn into
			// a drag, so the pending stroke is not shown.
			if (stroke != null && mDragState == DRAG_STATE_NONE) {
				// ドラッグ中でない場合のみ、描画します。
				
				Drawable drawable = mDrawingStroke.getCurrentDrawable();
				if( useDefaultStrokeStyle ) {
					drawable.draw(canvas, defaultStrokeStyle, this, true);
				} else {
					drawable.draw(canvas, stroke.getStrokeStyle(), this, true);
				}
			}

			// The marker is a U shape open at the top, right of the last stroke, one line height ×
			// coefficient wide, sitting on the baseline. For example, a line height of 140 and a
			// coefficient of 0.5 give a width of 70. It is an outer rectangle two line-widths
			// tall, with an inner rectangle inset by one line width on the left, right and bottom,
			// filled with the background color.
			if (mWordspacingCoef > 0.0f &&
				!mDrawingStroke.isDrawing() &&
				mStrokes.strokeCount() > 0) {
				// ワードスペーシングマーカーを描画します。
				
				final float width = mStrokes.lineHeight() * mWordspacingCoef;
				if( useDefaultStrokeStyle ) {
					mStrokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
				} else {
					final RectF bounds = mStrokes.innerBounds();
					mWorkRect.set(bounds);
				}

				// 色付きの矩形を描画します。
				mWordspacingRect.set(mWorkRect.right,  mCurrentBase,
						mWorkRect.right + width,
						mCurrentBase + mWordspacingLineWidth * 2.0f);
				mPaintForBk.setColor(mWordspacingColor);
				canvas.drawRect(mWordspacingRect, mPaintForBk);
				
				// 内側を背景色で塗りつぶします。
				mPaintForBk.setColor(mBkColor);
				canvas.drawRect(
						mWordspacingRect.left + mWordspacingLineWidth,
						mWordspacingRect.top, 
						mWordspacingRect.right - mWordspacingLineWidth,
						mWordspacingRect.bottom - mWordspacingLineWidth,
						mPaintForBk);
			}
			
			// Candidate buttons are hidden while a stroke is being drawn. During WAIT they stay
			// only when a button was pressed, and that button's index is passed so it draws as
			// pressed.
			if (isHandwriting) {
				if (!mDrawingStroke.isDrawing()) {
					// 候補選択肢ボタンを描画します。
				
					if (mDragState == DRAG_STATE_NONE || 
						(mPressedCandidatesIndex >= 0 && mDragState == DRAG_STATE_WAIT)) {
						HwrCandidateSelector.draw(canvas, mPaintForSelector, mCandidateSelectors, 
								mDragState == DRAG_STATE_WAIT ? mPressedCandidatesIndex : -1);
					}
				}
				
			}
			
		}

		// 認識セグメンテーションのデバッグ表示
		if (MazecConfig.getDebugShowRecognitionSegmentationPoints()) {
			// Debug marks are red dots at y 5 for split positions and blue dots at y 10 for join
			// positions. A new Paint is created for each frame.
			RecognitionSegmentation segmentation = 
					MazecIms.getInstance().getRecognitionSegmentation();
			List<Float> splitList = segmentation.getSplitPosition();
			List<Float> joinList = segmentation.getJoinPosition();
			
			Paint paint = new Paint();
			paint.setStrokeWidth(5);
			if (splitList != null) {
				paint.setColor(Color.RED);
				for (Float x : splitList) {
					canvas.drawPoint(x, 5, paint);
				}				
			}
			if (joinList != null) {
				paint.setColor(Color.BLUE);
				for (Float x : joinList) {
					canvas.drawPoint(x, 10, paint);
				}				
			}
		}
	}
	
	// ストロークを描画します。
	private void drawStrokes(Canvas canvas, HwStrokes strokes) {
		// The drawer lookup and the clip padding by line width are redone only when the style
		// differs from the previous stroke's, so runs of equal styles share them. Strokes whose
		// bounds miss the padded clip are skipped.
		List<HwStroke> strokeList = strokes.getStrokes();
		RectF clip = new RectF();
		StrokeDrawer drawer = null;
		StrokeStyle previousStrokeStyle = null;

		Rect clipRect = canvas.getClipBounds();
		
		for (HwStroke stroke : strokeList) {
			RectF bounds = stroke.bounds();
			StrokeStyle strokeStyle = stroke.getStrokeStyle();
			
			if (!strokeStyle.equals(previousStrokeStyle)) {
				float lineWidth = getAbsoluteLineWidth(strokeStyle);
				clip.set(clipRect.left - lineWidth, clipRect.top - lineWidth,
						 clipRect.right + lineWidth, clipRect.bottom + lineWidth);
				drawer = getDrawer(strokeStyle);
				previousStrokeStyle = strokeStyle;
			}
			if (clip.intersects(
					bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				drawer.draw(canvas, stroke);
			}
		}
	}
	
	// ストロークを描画します。スタイルは指定したものが使われます。
	private void drawStrokes(Canvas canvas, StrokeStyle strokeStyle, HwStrokes strokes) {
		// One style applies to all strokes, so the drawer and the padded clip are computed once
		// before the loop.
		List<HwStroke> strokeList = strokes.getStrokes();
		RectF clip = new RectF();
		float lineWidth = getAbsoluteLineWidth(strokeStyle);
		Rect clipRect = canvas.getClipBounds();
		clip.set(clipRect.left - lineWidth, clipRect.top - lineWidth,
				clipRect.right + lineWidth, clipRect.bottom + lineWidth);
		StrokeDrawer drawer = getDrawer(strokeStyle);

		for (HwStroke stroke : strokeList) {
			RectF bounds = stroke.bounds();
			if (clip.intersects(
					bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				drawer.draw(canvas, strokeStyle, stroke);
			}
		}
	}

	/**
	 * Returns the first cached drawer that accepts the style; otherwise it creates one for the
	 * style's pen type and caches it. The list only grows, and clearPathCache is sent to every
	 * entry.
	 */
	private StrokeDrawer getDrawer(StrokeStyle strokeStyle) {
		for (StrokeDrawer drawer: mStrokeDrawers) {
			if (drawer.canDraw(strokeStyle)) {
				return drawer;
			}
		}
		StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(strokeStyle.getPenType(), this);
		mStrokeDrawers.add(drawer);
		return drawer;
	}
	
	/**
	 * ドラッグ処理中に画面のストロークを描画します。
	 * ドラッグ中のストローク描画処理は通常と異なるので、このメソッドで対応します。
	 * @param canvas Canvasオブジェクト
	 */
	private void drawDragStrokes(Canvas canvas) {
		
		// During a drag, paints the break band at the finger and then draws each stroke as
		// shifted, split, staying or deleted. Shifted parts are offset by mDragMatrix.
		Rect clipRect = canvas.getClipBounds();
		HwStrokes strokes = mStrokes;
		
		// ブレイクラインの計算をします。
		float heightOfLine = mCurrentHeight / 7.0f;
		float offset = heightOfLine / 4.0f;
		// The band follows the finger minus mDragDiff. For a candidate drag this keeps the band at
		// the candidate's left edge; for a plain drag mDragDiff is zero.
		Path path = getBreakLinePath(mLastTouchPointX - mDragDiff,
				mTouchBeganPointY, offset, heightOfLine);
		
		// 塗りつぶし用に色を変更します。
		mPaintForBk.setColor(Color.WHITE);
		mPaintForBk.setStyle(Paint.Style.FILL);

		// ブレイクラインの領域を描画します。
		float left = mLastTouchPointX - mDragDiff;
		// A horizontal gradient from light gray to white spans from half an offset left of the
		// band to one and a half offsets right of it, and is clamped beyond.
		LinearGradient lg = new LinearGradient(left - 0.5f * offset, 0, 
				left + 1.5f * offset, 0, 0xffdddddd,
				Color.WHITE, Shader.TileMode.CLAMP);
		mPaintForBk.setShader(lg);
		canvas.drawPath(path, mPaintForBk);

		// ブレイクラインの枠線を描画します。
		mPaintForBk.setShader(null);
		// mPaintForBk is shared with the guidelines and the marker. The shader is cleared before
		// this, and the width and style are set back to 1 and FILL after the outline.
		mPaintForBk.setStrokeWidth(2.0f);
		mPaintForBk.setColor(mBreakLineColor);
		mPaintForBk.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, mPaintForBk);
		mPaintForBk.setStrokeWidth(1.0f);
		mPaintForBk.setStyle(Paint.Style.FILL);

		final boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
		
		StrokeStyle previousStrokeStyle = null;
		StrokeStyle defaultStrokeStyle = null;
		float lineWidth = 0;

		// With the default style the padded clip is computed once. Otherwise it is recomputed
		// whenever the style changes, using the same lineWidthOfStrokeStyle that
		// getAbsoluteLineWidth calls.
		if( useDefaultStrokeStyle ) {
			defaultStrokeStyle = getDefaultStrokeStyle();
			lineWidth = getAbsoluteLineWidth(defaultStrokeStyle);
			mWorkRect.set(
					clipRect.left - lineWidth, clipRect.top - lineWidth,
					clipRect.right + lineWidth, clipRect.bottom + lineWidth);
		}
		
		final int len = strokes.strokeCount();
		
		for (int i = 0; i < len; i++) {
			HwStroke stroke = strokes.getStroke(i);
			
			if (! useDefaultStrokeStyle) {
				StrokeStyle strokeStyle = stroke.getStrokeStyle();
				if (!strokeStyle.equals(previousStrokeStyle)) {
					lineWidth = strokes.lineWidthOfStrokeStyle(strokeStyle);
					mWorkRect.set(
							clipRect.left - lineWidth, clipRect.top - lineWidth,
							clipRect.right + lineWidth, clipRect.bottom + lineWidth);
					previousStrokeStyle = strokeStyle;
				}
			}
			
			// Shift targets are drawn in the shift color, offset by mDragMatrix, without the clip
			// test.
			if (mDragShiftTargets.contains(stroke)) {
				// 移動対象のストロークはシフト用の色で描画します。
				StrokeStyle shiftStrokeStyle = getShiftStrokeStyle(stroke);
				StrokeDrawer drawer = getDrawer(shiftStrokeStyle);
				drawer.draw(canvas, shiftStrokeStyle, mDragMatrix, stroke);
				continue;
			}
			else if (mSplitStrokeMap != null &&
					 mSplitStrokeMap.containsKey(stroke) ) {
				// 分割対象のストロークの描画処理をします。
				HwStroke[] strokeSplit = mSplitStrokeMap.get(stroke);
				
				// [1]前半のストロークは位置に応じて通常表示か削除表示にします。
				HwStroke strokeBefore = strokeSplit[0];
				
				// The stationary half keeps its look if its center lies left of the finger.
				// Otherwise it is drawn in the deleting style, matching the existing remaining and
				// deleted labels.
				RectF bounds = strokeBefore.bounds();
				if (mWorkRect.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
					float cGravX = strokeBefore.xCenterOfGravity();					
					if( cGravX < mLastTouchPointX ) {
						// 残るストローク
						if( useDefaultStrokeStyle ) {
							StrokeDrawer drawer = getDrawer(defaultStrokeStyle);
							drawer.draw(canvas, defaultStrokeStyle, strokeBefore);
						}
						else {
							StrokeDrawer drawer = getDrawer(strokeBefore.getStrokeStyle());
							drawer.draw(canvas, strokeBefore);
						}
					}
					else {
						// 削除されるストローク
						StrokeStyle delStrokeStyle = getDeletingStrokeStyle(strokeBefore);
						StrokeDrawer drawer = getDrawer(delStrokeStyle);
						drawer.draw(canvas, delStrokeStyle, strokeBefore);
					}
				}
				
				// [2]後半のストロークは移動ストロークとして描画します。
				HwStroke strokeAfter = strokeSplit[1];
				StrokeStyle afterStrokeStyle = strokeAfter.getStrokeStyle();
				StrokeDrawer drawer = getDrawer(afterStrokeStyle);
				drawer.draw(canvas, afterStrokeStyle, mDragMatrix, strokeAfter);

				// [3]線分の描画処理を行います。
				{
					// A straight line joins the shared split point on both halves. If the stored
					// first half begins at the original's first point, the line runs from that
					// half's last point to the moving half's first point. Otherwise it runs from
					// the stationary half's first point to the moving half's last point. The
					// moving end is mapped through mDragMatrix.
					PointF afterLineFirstPoint = stroke.points().get(0);
					PointF beforeLineFirstPoint = strokeBefore.points().get(0);
					
					PointF afterLinePoint;
					PointF beforeLinePoint;
					if (afterLineFirstPoint.x == beforeLineFirstPoint.x && 
						afterLineFirstPoint.y == beforeLineFirstPoint.y) {
						beforeLinePoint =
								strokeBefore.points().get(strokeBefore.countOfPoints() - 1);
						afterLinePoint = strokeAfter.points().get(0);
					}
					else {
						beforeLinePoint = beforeLineFirstPoint;
						afterLinePoint =
								strokeAfter.points().get(strokeAfter.countOfPoints() - 1);
					}
					// The line is black under the default style and the original stroke's color
					// otherwise, drawn 1 pixel wide.
					mPaintForBk.setColor(useDefaultStrokeStyle ? Color.BLACK : stroke.getStrokeStyle().getLineColor()); 
					float[] array = new float[2];
					array[0] = afterLinePoint.x;
					array[1] = afterLinePoint.y;
					mDragMatrix.mapPoints(array);
					canvas.drawLine(beforeLinePoint.x, beforeLinePoint.y,
							array[0], array[1], mPaintForBk);
				}
				continue;
			}
			
			RectF bounds = stroke.bounds();
			if (mWorkRect.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				float cGravX = stroke.xCenterOfGravity();
				// During a candidate drag every stroke that is not shifted stays. In a plain drag,
				// strokes centered left of the finger stay and the rest are drawn as deleted.
				if( mPressedCandidatesIndex >= 0 || cGravX < mLastTouchPointX ) {
					// 残るストローク
					if( useDefaultStrokeStyle ) {
						StrokeDrawer drawer = getDrawer(defaultStrokeStyle);
						drawer.draw(canvas, defaultStrokeStyle, stroke);
					}
					else {
						StrokeDrawer drawer = getDrawer(stroke.getStrokeStyle());
						drawer.draw(canvas, stroke);
					}
				}
				else {
					// 削除されるストローク
					StrokeStyle delStrokeStyle = getDeletingStrokeStyle(stroke);
					StrokeDrawer drawer = getDrawer(delStrokeStyle);
					drawer.draw(canvas, delStrokeStyle, stroke);
				}
			}
		}
	}

	/**
	 * Builds a closed band about one offset wide. It zigzags down from (left, top) until y passes
	 * the bottom, steps right, and zigzags up until y is below 0. It then steps left and zigzags
	 * down until y reaches at least top − height before closing at the start. With top 100, height
	 * 40 and bottom 280, the first leg stops at y 300.
	 */
	private Path getBreakLinePath(float left, float top, float offset, float height) {
		float bottom = mCurrentHeight; 
		Path path = new Path();
		
		float x = left;
		float y = top;

		path.moveTo(x, y);
		
		// 下端までジグザグに下ります。
		while (y <= bottom) {
			offset = -offset;
			x += offset;
			y += height;
			path.lineTo(x, y);
		}
		
		x += Math.abs(offset);
		path.lineTo(x, y);

		// 上端までジグザグに上ります。
		while (y >= 0) {
			offset = -offset;
			x += offset;
			y -= height;
			path.lineTo(x, y);
		}
		
		x -= Math.abs(offset);
		path.lineTo(x, y);

		// 開始位置の手前までジグザグに下ります。
		while (y < top - height) {
			offset = -offset;
			x += offset;
			y += height;
			path.lineTo(x, y);
		}
		
		path.lineTo(left, top);
		path.close();
		
		return path;
	}

	/**
	 *	左・右スクロールボタンの{@link android.widget.ImageView} の
	 *	状態を元に戻します。
	 */
	private void resetScrollButtons() {
		// Cancels the pending expanders, then returns any pressed scroll button to its normal
		// width and unpressed state.
		MazecIms ims = MazecIms.getInstance();
		Handler handler = ims.getHandler();

		handler.removeCallbacks(mRightStrokeButtonExpander);
		handler.removeCallbacks(mLeftStrokeButtonExpander);

		Resources resources = ims.getResources();
		RelativeLayout.LayoutParams layoutParams;
		if (mScrollRightButton.isPressed()) {
			layoutParams = (RelativeLayout.LayoutParams)mScrollRightButton.getLayoutParams();
			layoutParams.width = resources.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
			mScrollRightButton.setLayoutParams(layoutParams);
			mScrollRightButton.setPressed(false);
		}
	
		if (mScrollLeftButton.isPressed()) {
			layoutParams = (RelativeLayout.LayoutParams)mScrollLeftButton.getLayoutParams();
			layoutParams.width = resources.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
			mScrollLeftButton.setLayoutParams(layoutParams);
			mScrollLeftButton.setPressed(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event is consumed. ACTION_CANCEL clears only the auto flags and leaves the drag
		// state and any stroke in progress as they are.
		MazecIms.getInstance().notifyInputViewTouched();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchStart(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(event);
				break;
			
			case MotionEvent.ACTION_CANCEL:
				// キャンセル時は自動処理を取り消します。
				mNeedAutoScroll = false;
				mNeedAutoCommit = false;
            	break;
			case MotionEvent.ACTION_UP:
				onTouchEnd(event);
				break;
		}

		return true;
	}
	
	private void onTouchStart(MotionEvent event) {

		// Resets the drag state and records the start point. Pending auto-scroll, auto-commit and
		// block detection are cancelled because a new touch has begun.
		mDragState = DRAG_STATE_NONE;
		mPressedCandidatesIndex = -1;
		float x = event.getX();
		float y = event.getY();
		mLastTouchPointX = x;
		mTouchBeganPointX = mLastTouchPointX;
		mLastTouchPointY = y;
		mTouchBeganPointY = mLastTouchPointY;

		MazecIms ims = MazecIms.getInstance();
		Handler handler = ims.getHandler();
		
		if (mAutoScrollEnabled && mNeedAutoScroll) {
			handler.removeCallbacks(mAutoScroller);
		}
		if (mAutoCommitEnabled && mNeedAutoCommit) {
			handler.removeCallbacks(mAutoCommitter);
		}
		if (mHandwriteStrokeBlockDetecter != null) {
    		handler.removeCallbacks(mHandwriteStrokeBlockDetecter);
    	}
		
		/** スクロールボタンのタッチ処理をします。 */
		if (y <= mScrollButtonHeight) {
			boolean isTapped = (mScrollX > 0 && x - mScrollX <= mScrollButtonWidth);
			if (isTapped) {
				// 右スクロールボタンがタッチされたことを表す。
				handler.postDelayed(mRightStrokeButtonExpander, DELAY_STROKE_BUTTON_EXPAND);
			}
			else {
				isTapped = (mScrollX < mCurrentWidth - mInitWidth 
						 && mScrollX + mInitWidth - mScrollButtonWidth <= x);
				if (isTapped) {
					// 左スクロールボタンがタッチされたことを表す。
					handler.postDelayed(mLeftStrokeButtonExpander, DELAY_STROKE_BUTTON_EXPAND);
				}
			}
			
			if (isTapped) {
				ExtHorizontalScrollView parent = ((ExtHorizontalScrollView)getParent());
				parent.setHorizontalScrollBarEnabled(true);
				mTouchScrollButton = true;
				// A scroll-button tap takes over the gesture: onTouchMove ignores all moves, and
				// onTouchEnd performs the scroll.
				return;
			}
		}
		{
			// スクロールボタンのタッチ処理以外の場合です。
			mTouchScrollButton = false;
			
			// 親へのタッチイベントのインターセプトを禁止させ、
			// スクロールを明示的に禁止させます。
			getParent().requestDisallowInterceptTouchEvent(true);
			
			// With no strokes there is nothing to drag or select, so drawing starts at once
			// without the long-press wait.
			if (mViewData.hasStrokes() == false) {
				// ストローク記録無しの状態では、
				// 直ちにストローク描画処理を開始します。
				mDrawingStroke.addStartPoint(new StrokeTouch(x, y, event.getEventTime()));
				mDrawingStroke.startStroking();
				return;
			}
			
			// A hit records the selector index and hit type. Any type other than 2 returns without
			// arming the long press, so only a type-2 hit or a plain touch can lead to a drag.
			int size = mCandidateSelectors.size();
			for( int i=0; i<size; i++ ) {
				HwrCandidateSelector selector = mCandidateSelectors.get(i);
				int hit = selector.contains(x, y);
				if( hit != 0 ) {
					mPressedCandidatesIndex = i;	// 押下されたボタンセレクタ番号を記憶
					mPressedCandidatesType = hit;	// ヒットしたタイプを記憶
					if(mPressedCandidatesType != 2){
						return;
					}
					selector.invalidateLowerButton(this);
					break;
				}
			}

			if (mPressedCandidatesIndex < 0) {
				// ストロークの開始点を記録します。
				mDrawingStroke.addStartPoint(new StrokeTouch(x, y, event.getEventTime()));
			}
			
			// 長押しでドラッグ処理を開始します。
			ims.getHandler().postDelayed(mLongPressDetecter, mDragStartDuration);
			mDragState = DRAG_STATE_WAIT;
		}
	}
	
	private void onTouchMove(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		
		// Moves that repeat the last position are dropped before any state check.
		if (x == mLastTouchPointX && y == mLastTouchPointY) {
			return;
		}

		if (mTouchScrollButton) {
			// スクロールボタンが押下された場合は、一切の処理をしません。
			return;
		}
		
		// In a drag, the finger X is clamped to the range from mDragMinX to mDragMaxX, and only
		// the translation changes. With a start of 300, a minimum of 100 and a finger at 50, the
		// shift is −200.
		if (mDragState == DRAG_STATE_DRAG) {
			// ドラッグ移動中は移動範囲内で表示位置だけを更新します。
			if (x < mDragMinX) {
				x = mDragMinX;
			} else if (x > mDragMaxX) {
				x = mDragMaxX;
			}
			mDragMatrix.reset();
			mDragMatrix.setTranslate(x - mTouchBeganPointX, 0);
			invalidate();
			mLastTouchPointX = x;
			mLastTouchPointY = y;
		    return;
		}
		
		// Moving more than mDragStartMoveLimit on either axis during WAIT cancels the long press.
		// A plain touch then starts its stroke with the points collected so far. A touch that
		// began on a candidate button produces no stroke, and the else-branch ignores its later
		// moves.
		if (mDragState == DRAG_STATE_WAIT) {
			// ドラッグ待ちを続けるかを判断します。
			if (Math.abs(mTouchBeganPointX - x) > mDragStartMoveLimit ||
				Math.abs(mTouchBeganPointY - y) > mDragStartMoveLimit) {
				// 移動量が閾値を超えた場合は、ドラッグ待ちを解除します。
				mDragState = DRAG_STATE_NONE;
				MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
				if (mPressedCandidatesIndex >= 0) {
					// 候補ボタン上で移動した場合は、ストローク作成を行いません。
					return;
				}
				mDrawingStroke.startStroking();
			}
		}
		else if (mPressedCandidatesIndex >= 0) {
			return;
		}
		
		// ストロークの座標を保持します。
		mDrawingStroke.addNextPoint(new StrokeTouch(x, y, event.getEventTime()));
	
		// 前回の値を更新します。
		mLastTouchPointX = x;
		mLastTouchPointY = y;
	}
	
	private void onTouchEnd(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// The buttons shrink on every release. A scroll happens only if both press and release lie
		// on the same edge button: the left-edge one scrolls back and the right-edge one scrolls
		// forward, each by 80% of the visible width, for example 800 pixels in a 1000-pixel view.
		resetScrollButtons();

		if (mTouchScrollButton && y <= mScrollButtonHeight) {
			ExtHorizontalScrollView parent = ((ExtHorizontalScrollView)getParent());
			// スクロールボタンのタッチ処理 
			if (mTouchBeganPointX - mScrollX <= mScrollButtonWidth
					&& x - mScrollX <= mScrollButtonWidth) {
				// 右スクロールボタンが押された場合
				if (parent.canScrollRight()) {
					playSoundEffect(SoundEffectConstants.CLICK);
					parent.setHorizontalScrollBarEnabled(false);
					parent.scrollBy((int)(-mInitWidth * 0.8), 0);
				} 
			} else if (mScrollX + mInitWidth - mScrollButtonWidth <= mTouchBeganPointX
					&& mScrollX + mInitWidth - mScrollButtonWidth <= x) {
				if (parent.canScrollLeft()) {
					playSoundEffect(SoundEffectConstants.CLICK);
					parent.setHorizontalScrollBarEnabled(false);
					parent.scrollBy((int)(mInitWidth * 0.8), 0);
				} 
			}
			
			// 現在のタッチ状態を初期化します。
			mTouchScrollButton = false;
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;
		    return;	
		}
		
		if (mDragState == DRAG_STATE_DRAG) {
			// ドラッグ処理の終了をします。
			if( x < mDragMinX ) {
				// 左端で止める。
				x = mDragMinX;
			}
			else if( x > mDragMaxX ) {
				// 右端で止める。
				x = mDragMaxX;
			}

			// A drag shorter than 4 pixels changes nothing. Otherwise a candidate drag passes the
			// distance to shiftStrokes, and a plain drag inserts space when moved right or deletes
			// space when moved left.
			if (Math.abs(x - mTouchBeganPointX) >= DRAG_MOVE_THRESHOLD) {
				if (mPressedCandidatesIndex >= 0) {
					float d = x - mTouchBeganPointX;
					// Only a distance is needed, so both ends of a vector starting at zero are
					// mapped and subtracted, which cancels any translation. With a view scale of
					// 1.4, a 70-pixel drag becomes 50 model units.
					if( mViewMapInverseMatrix != null ) {
						final float[] points = new float[4];
						points[0] = 0.0f;
						points[1] = 0.0f;
						points[2] = x - mTouchBeganPointX;
						points[3] = 0.0f;
						mViewMapInverseMatrix.mapPoints(points);
						d = points[2] - points[0];
					}
					mViewData.shiftStrokes(
							d,
							mPressedCandidatesIndex,
							MazecIms.getInstance().getHwrResult());
				}
				else {
					if (mTouchBeganPointX < x) {
						if( mViewMapInverseMatrix != null ) {
							final float[] points = new float[4];
							// Start and end are both mapped, so insertSpace gets a model position
							// and a positive width. Under a 60-pixel view translation, 300 and 400
							// map to 240 and 340, a width of 100.
							points[0] = mTouchBeganPointX;
							points[1] = 0.0f;
							points[2] = x;
							points[3] = 0.0f;
							mViewMapInverseMatrix.mapPoints(points);
							mViewData.insertSpace(points[0], points[2] - points[0], mSplitStrokeMap);
						}
						else {
							mViewData.insertSpace(mTouchBeganPointX, x - mTouchBeganPointX, mSplitStrokeMap);
						}
					}
					else if (mTouchBeganPointX > x) {
						if( mViewMapInverseMatrix != null ) {
							final float[] points = new float[4];
							points[0] = mTouchBeganPointX;
							points[1] = 0.0f;
							points[2] = x;
							points[3] = 0.0f;
							mViewMapInverseMatrix.mapPoints(points);
							// The start and end are swapped in the subtraction so that deleteSpace
							// also receives a positive width.
							mViewData.deleteSpace(points[0], points[0] - points[2], mSplitStrokeMap);
						}
						else {
							mViewData.deleteSpace(mTouchBeganPointX, mTouchBeganPointX - x, mSplitStrokeMap);
						}
					}
				}
			}
			mDragMatrix.reset();
			mDragShiftTargets.clear();
			
			// 自動スクロール処理をキャンセルします。
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;
			// ドラッグフラグを元に戻します。
			mDragState = DRAG_STATE_NONE;
			
			// 全て再描画します。
			invalidate();

			return;
		}

		// A tap on a candidate button clicks it only if the release hits the same part as the
		// press. The click uses the press coordinates.
		if (mPressedCandidatesIndex >= 0) {
			// 候補ボタンの上で離したときは、その候補ボタンを押したことにします。
			HwrCandidateSelector selector = mCandidateSelectors.get(mPressedCandidatesIndex);
			int hit = selector.contains(x, y);
			if( hit == mPressedCandidatesType ) {
				playSoundEffect(SoundEffectConstants.CLICK);
				selector.click(mTouchBeganPointX, mTouchBeganPointY);
			}
			// Type-2 presses had the long press armed and the lower button redrawn as pressed, so
			// both are undone here.
			if( mPressedCandidatesType == 2 ) {
				MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
				selector.invalidateLowerButton(this);
			}

			// 自動スクロール処理をキャンセルします。
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;
			mDragState = DRAG_STATE_NONE;
			return;
		}

		// A release before the long press fires turns the waiting touch into a stroke, which may
		// consist of a single point.
		if (mDragState == DRAG_STATE_WAIT) {
			// ドラッグ待ちを解除し、ストローク入力に変更します。
			mDragState = DRAG_STATE_NONE;
			MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
			mDrawingStroke.startStroking();
		}
		
		// 最後の座標を追加します。
		if (mLastTouchPointX != x || mLastTouchPointY != y) {
			mDrawingStroke.addNextPoint(new StrokeTouch(x, y, event.getEventTime()));
		}
		
		// Ends the stroke, and the model calls notifyStrokeEnded, which stores and schedules the
		// follow-up work.
		mDrawingStroke.endStroke();
	}
	
	/**
	 * 本文ドラッグモードに切り替えます。
	 */
	protected void startDrag() {
		
		// Runs from the long-press Runnable. It is ignored unless the state is still WAIT, so a
		// large move or a release before 600 ms prevents the drag.
		if (mDragState != DRAG_STATE_WAIT) {
			// ドラッグ待機状態でなければ、処理しません。
			return;
		}

		mDragState = DRAG_STATE_DRAG;
		// Collected points are discarded, and the drag origin becomes the last touch position
		// rather than the press position.
		mDrawingStroke.cancelStroke();
		HwStrokes strokes = mStrokes;

		// ドラッグ処理の開始位置を保持します。
		mTouchBeganPointX = mLastTouchPointX;
		mTouchBeganPointY = mLastTouchPointY;
		
		mDragMatrix.reset();
		
		final boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
		
		// For a candidate drag, mDragDiff is the gap from the finger to the candidate's left edge,
		// so the band draws at that edge. Every candidate from the pressed one to the last becomes
		// a shift target.
		if (mPressedCandidatesIndex >= 0) {
			// 候補文字列以降全部を移動ストローク群とします。
			
			final MazecIms ims = MazecIms.getInstance();
			final HwRecognitionResult result = ims.getHwrResult();
			final HwStrokes candidatesStrokes = result.getCandidates(mPressedCandidatesIndex).getTargetStrokes(mStrokes);
			
			if( useDefaultStrokeStyle ) {
				candidatesStrokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				RectF bounds = candidatesStrokes.innerBounds();
				mWorkRect.set(bounds);
			}

			// The band's starting Y comes from the candidate's leftmost point instead of the
			// finger.
			mTouchBeganPointY = candidatesStrokes.getLeftMostPoint().y;
			float minX = mWorkRect.left; 
			mDragDiff = mTouchBeganPointX - minX;
			
			mDragShiftTargets.clear();
			final int size = result.getCount();
			for (int i = mPressedCandidatesIndex; i < size; i++) {
				mDragShiftTargets.addAll(
						result.getCandidates(i).getTargetStrokes(mStrokes).getStrokes());
			}

			// 全ストローク範囲が 右端より 右にはみ出さないようにする
			if( useDefaultStrokeStyle ) {
				strokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				RectF strokesBounds = strokes.innerBounds();
				mWorkRect.set(strokesBounds);
			}
			// The maximum finger X keeps the rightmost stroke within mMaxViewWidth. With a start
			// of 500, a cap of 3000 and strokes ending at 2200, the finger may go to 1300, a shift
			// of 800.
			mDragMaxX = mTouchBeganPointX + mMaxViewWidth - mWorkRect.right;
			// At index 0 the candidate may move left until its left edge reaches 0. Later
			// candidates stop at the previous candidate's right edge: with a start of 600, a
			// candidate left edge of 560 and a previous right edge of 500, the minimum is 540. If
			// the candidates overlap, the minimum is capped at the start.
			if( mPressedCandidatesIndex == 0 ) {
				// 先頭を掴んだ場合
				mDragMinX = mDragDiff;		// 先頭が0の位置
			} else {
				// 前の候補文字列の右端より右にする
				HwStrokes prev = result.getCandidates(mPressedCandidatesIndex-1).getTargetStrokes(mStrokes);
				if( useDefaultStrokeStyle ) {
					prev.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
				}
				else {
					RectF prevBounds = prev.innerBounds();
					mWorkRect.set(prevBounds);
				}
				mDragMinX = mTouchBeganPointX - (minX - mWorkRect.right);
				if( mTouchBeganPointX < mDragMinX ) {
					mDragMinX = mTouchBeganPointX;	// 開始位置を超えないようにする
				}
			}
		}
		else {
			// 右寄りのストローク群のみ移動ストローク群とします。
			
			HwStrokes.getRightStrokes(strokes, mTouchBeganPointX, mDragShiftTargets);

			// For Latin languages, each stroke that passes within mDragStrokeSplitDistance of the
			// touch is cut at its nearest point. A negative distance, or one at or past the limit,
			// is skipped.
			if (!mStrokeSplitDisabled) {
				// タッチ位置の近くを通るストロークの分割処理をします。
				mSplitStrokeMap.clear();
				
				final int size = strokes.strokeCount();
				PointF nearestPoint = new PointF();
				for (int i = 0; i < size; i++) {
					HwStroke stroke = strokes.getStroke(i);
					
					float distance = stroke.nearestPointOfStroke(mTouchBeganPointX, mTouchBeganPointY, nearestPoint);
					if (distance < 0 || distance >= mDragStrokeSplitDistance) {
						continue;
					}
					
					if (distance < mDragStrokeSplitDistance) {
						// 線からの距離が分割対象の範囲内です。
						// 最近傍点で点列を前後に分けます。
						List<PointF> splitPointArray = new ArrayList<PointF>();
						List<PointF> splitPointArray2 = new ArrayList<PointF>();
						List<PointF> pList = stroke.points();
						
						HwStroke splitStroke = null;
						HwStroke splitStroke2 = null;
						
						final int pListSize = pList.size();
						{
							List<PointF> targetArray = splitPointArray;
							for (int j = 0; j < pListSize; j++) {
								final PointF targetPoint = pList.get(j);
								
								// The nearest point goes into both lists, so the two halves share
								// it. Points after it go to the second list.
								targetArray.add(targetPoint);
								if (nearestPoint.x == targetPoint.x &&
									nearestPoint.y == targetPoint.y) {
									splitPointArray2.add(targetPoint);
									targetArray = splitPointArray2;
								}
							}
						}
								
						// 擬似タイムスタンプで分割後のストロークを生成します。
						if (splitPointArray.size() > 1 &&
							splitPointArray2.size() > 1) {
							// 分割対象のストロークです。
							// １点残しにすると、動かさない方のストロークが点列になってしまうのです。
							splitStroke =  new HwStroke(stroke.getStrokeStyle(), stroke.granularityType());
							HwStroke splitStroke2nd = new HwStroke(stroke.getStrokeStyle(), stroke.granularityType());
							
							{
								splitStroke.setPointsBeforeReduced(
										StrokeTouch.makeStrokeTouchsWithFakeTime(splitPointArray, 10));
							}
							{
								splitStroke2nd.setPointsBeforeReduced(
										StrokeTouch.makeStrokeTouchsWithFakeTime(splitPointArray2, 10));
							}

							// A stroke is split only when its halves fall on opposite sides of the
							// touch X. The left half goes to index 0 and the right half to index
							// 1. The original then leaves the shift targets because
							// drawDragStrokes draws it through the map.
							if( splitStroke.xCenterOfGravity() < mTouchBeganPointX ) {
								if( splitStroke2nd.xCenterOfGravity() < mTouchBeganPointX ) {		// 分けられるストロークが両方とも移動対象じゃない場合は止める
									continue;
								}
								splitStroke2 = splitStroke2nd;
							} else {
								if( splitStroke2nd.xCenterOfGravity() >= mTouchBeganPointX ) {	// 両方とも移動対象の場合は止める
									continue;
								}
								splitStroke2 = splitStroke;
								splitStroke = splitStroke2nd;
							}
							
							HwStroke[] arrayStrokes = new HwStroke[2];
							arrayStrokes[0] = splitStroke;
							arrayStrokes[1] = splitStroke2;
							
							mSplitStrokeMap.put(stroke, arrayStrokes);
							mDragShiftTargets.remove(stroke);
						}
					}
				}

			}
			
			if( useDefaultStrokeStyle ) {
				strokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				RectF bounds = strokes.innerBounds();
				mWorkRect.set(bounds);
			}
			// A plain drag may move left to x 0 and right by the room left before mMaxViewWidth.
			// mDragDiff 0 puts the band under the finger.
			mDragMaxX = mTouchBeganPointX + mMaxViewWidth - mWorkRect.right;
			mDragMinX = 0;

			mDragDiff = 0;
		}

		invalidate();
	}

	/**
	 * 候補リストを表示します。
	 * @param strokeIndex 候補リストを表示する候補の番号
	 */
	public void onCandidatesClicked(final int strokeIndex) {
		
		// Opens the popup centered on the candidate's strokes in screen coordinates, adjusted for
		// scroll. Strokes spanning 600 to 700 with scroll 500 give x 150 plus the view's left. A
		// barrier view is shown while the popup is up and hidden on dismiss, and an OK dismissal
		// calls onSelectHwrCandidate.
		final MazecIms ims = MazecIms.getInstance();
		final HwRecognitionResult result = ims.getHwrResult();
		if (result == null) {
			return;
		}
		
		// Stored so that onSelectHwrCandidate knows which candidate the popup belongs to.
		mPressedCandidatesIndex = strokeIndex;
		
		// 選択肢一覧リストを表示します。
		int filters = ims.getPrefs().getFilter(mLang);
		
		final Rect viewRect = new Rect();
		getGlobalVisibleRect(viewRect);
		
		RectF strokesBounds = 
				result.getCandidates(strokeIndex).getTargetStrokes(mStrokes).innerBounds();
		mPopupCandis = new HwrCandidatesPopupWindow(ims);
		mPopupCandis.setOnDismissListener(
				new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						((MazecView)ims.getInputView()).showBarrierView(false);
						if (mPopupCandis != null && mPopupCandis.isOk()) {
							onSelectHwrCandidate();
						}
						mPopupCandis = null;
					}});
		
		((MazecView)ims.getInputView()).showBarrierView(true);
		mPopupCandis.popup(
				ims.getInputView(),
				viewRect.left + (strokesBounds.left + strokesBounds.right) / 2.0f - mScrollX,
				viewRect.top + (strokesBounds.top + strokesBounds.bottom) / 2.0f,
				MazecIms.getInstance().getHwrResult(),
				strokeIndex,
				filters,
				mLang);
	}

	/**
	 * 候補選択肢ウィンドウ表示結果を処理します。
	 */
	private void onSelectHwrCandidate() {
		
		if (mPopupCandis == null) {
			// ウィンドウが生成されていなければ、処理終了します。
			return;
		}
		
		MazecIms ims = MazecIms.getInstance();
		
		// 何かのタッチイベントがあったことを通知します。
		ims.notifyInputViewTouched();
		
		if (ims.getHwrResult() != null && 
			mPressedCandidatesIndex >= 0) {

			// Selected target
			String candiString = mPopupCandis.getSelectedString();
			if (candiString != null) {
				ims.onEvent(MazecIms.MAZEC_CMD_SELECT_HWR_CANDIDATE, mPressedCandidatesIndex, candiString);	
			}
			else {
				List<HwCandidates> altCandisList = mPopupCandis.getAltCandidates();
				if (altCandisList == null) {
					// 登録・取り消しはイベント経由で処理します。
					if (mPopupCandis.isRegisterButtonTapped()) {
						ims.onEvent(MazecIms.MAZEC_CMD_REGISTER_HWR_CHAR, mPressedCandidatesIndex, null);
					} 
					else {
						ims.onEvent(MazecIms.MAZEC_CMD_DELETE_HWR_CANDIDATES, mPressedCandidatesIndex, null);
					}
				}
				else {
					ims.selectAltHwrCandidate(altCandisList);
				}
			}
				
			// 変数を初期化します。
			mPressedCandidatesIndex = -1;
		}
	}

	/**
	 * 候補選択肢のクリックを処理します。
	 * @param index クリックされた候補選択肢番号
	 * @param candi クリック位置の表示文字列（nullの場合は候補リストを表示します）
	 */
	private void onClickSelector(int index, String candi) {

		// Selectors pass null to open the full candidate list and a string to select that string
		// directly.
		MazecIms ims = MazecIms.getInstance();
		if (ims.getHwrResult() == null) {
			return;
		}
		
		if (candi == null) {
			onCandidatesClicked(index);
		}
		else {
			ims.onEvent(MazecIms.MAZEC_CMD_SELECT_HWR_CANDIDATE, index, candi);	
		}
	}

	/**
	 * Draws a solid baseline and a dashed top line. The path effect is removed afterwards because
	 * mPaintForBk is also used for fills.
	 */
	private void drawGuidelines(Canvas canvas) {
		// Baselineを描画します。
		mPaintForBk.setColor(mGuidelineColor);
		canvas.drawLine(0, mCurrentBase, mCurrentWidth, mCurrentBase, mPaintForBk);
		
		// Topを描画します。
		mPaintForBk.setPathEffect(mDashPathEffect);
		canvas.drawLine(0, mCurrentTop, mCurrentWidth, mCurrentTop, mPaintForBk);
		mPaintForBk.setPathEffect(null);
	}

	/**
	 * 新規入力を行う場合の幅（View幅情報）を更新します。
	 */
	private void updateViewWidth() {
		
		// Keeps mDemandRestWidth of empty space right of the last stroke, bounded by mInitWidth
		// and mMaxViewWidth but never narrower than the strokes. A right edge of 1499.5 gives
		// rightPos 1500, and with a rest width of 800 the demand is 2300. A cap of 2000 cuts that
		// to 2000, while a cap of 1400 leaves 1500.
		HwStrokes strokes = mStrokes;
		boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
		
		if( useDefaultStrokeStyle ) {
			StrokeStyle defaultStrokeStyle = getDefaultStrokeStyle();
			
			// 全ストロークの右端Xポイントを取得します。
			strokes.boundsWithStrokeStyle(defaultStrokeStyle, mWorkRect);
		}
		else {
			RectF bounds = strokes.innerBounds();
			mWorkRect.set(bounds);
		}
		
		int rightPos = (int)mWorkRect.right + 1;
		// The method returns early only when the free space equals the rest width exactly.
		if (mCurrentWidth - rightPos == mDemandRestWidth) {
			// 適切なスペースが存在する場合、処理を終了します。
			return;
		}
		
		{
			int demandWidth = rightPos + mDemandRestWidth;
			
			if (demandWidth > mMaxViewWidth) {
				demandWidth = Math.max(mMaxViewWidth, rightPos);
			}
			else if (demandWidth < mInitWidth) {
				demandWidth = mInitWidth;
			}
			
			// レイアウトサイズ変更を要求します。
			if (mCurrentWidth != demandWidth) {
				mCurrentWidth = demandWidth;
				requestLayout();
			}
		}
	}
	
	// -----------------------------------------------------------------------------
    //  Notification Methods
	// -----------------------------------------------------------------------------
	
	@Override
	public boolean onBackPressed() {
		// 候補選択肢ウィンドウを閉じます。
		if (mPopupCandis != null && mPopupCandis.isShowing()) {
			// Back is consumed only while the popup is showing, and the barrier view is hidden
			// before the popup is dismissed.
			final MazecIms ims = MazecIms.getInstance();
			((MazecView)ims.getInputView()).showBarrierView(false);
			mPopupCandis.dismiss();
			return true;
		}
		
		return false;
	}
	
	/**
	 * UIモードが変わったときに呼び出されます。
	 * @param imeService IME Service
	 */
	void onUIModeChanged(MazecIms imeService) {
		// 自動スクロール・自動確定を取り消します。
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;
		
		// 選択肢のボタンをクリアします。
		mCandidateSelectors.clear();
		
		adjustBackgroundColor(imeService);
	}
	
	void adjustBackgroundColor(MazecIms imeService) {

		// One client type always gets the stroke background color. Otherwise re-edit mode uses its
		// own color, and anything else takes the IMS background. onDraw reuses mBkColor to hollow
		// out the word-spacing marker.
		int oldColor = mBkColor;
		
		// [1]mBkColorをセットします。
		if (imeService.getClientType() == MazecIms.CLIENT_TYPE_7NOTES) {
			// クライアント種別1の場合
			mBkColor = mBkColorStroke;
		}
		else if (imeService.isInReedit()) {
			// 再編集中の場合
			mBkColor = mBkColorReedit;
		}
		else {
			mBkColor = imeService.getBackgroundColor();
		}

		// 背景色を変更します。
		setBackgroundColor(mBkColor);

		// 再描画します。
		invalidate();
	}
	
	// -----------------------------------------------------------------------------
	// Accessors of Properties
	// -----------------------------------------------------------------------------
	/**
	 * シフト時のストロークスタイルを返します。
	 * @param stroke ストロークスタイルを決めるストローク
	 * @return strokeStyle
	 */
	private StrokeStyle getShiftStrokeStyle(HwStroke stroke) {
		// A mutable copy with the ink removed and the shift color set. Because getGradient returns
		// null without ink, moving strokes draw without a gradient.
		MutableStrokeStyle shiftStrokeStyle = stroke.getStrokeStyle().cloneMutable();
		shiftStrokeStyle.setInk(null);
		shiftStrokeStyle.setLineColor(mShiftStrokeColor);
		return shiftStrokeStyle;
	}

	/**
	 * 削除対象ストロークのストロークスタイルを返します。
	 * @param stroke ストロークスタイルを決めるストローク
	 * @return strokeStyle
	 */
	private StrokeStyle getDeletingStrokeStyle(HwStroke stroke) {
		MutableStrokeStyle delStrokeStyle = stroke.getStrokeStyle().cloneMutable();
		delStrokeStyle.setInk(null);
		{
			// 現在のストロークの色Alpha値に削除ストロークのAlpha値を反映させる。
			int lineColor = delStrokeStyle.getLineColor();
			// Keeps the stroke's own transparency scaled by the delete color's alpha and uses the
			// delete color's RGB. A stroke alpha of 200 with a delete alpha of 128 gives (int)(200
			// × 0.502 + 0.5) = 100.
			final float coef = Color.alpha(mDeleteStrokeColor) / 255.0f;
			int alpha = (int)(Color.alpha(lineColor) * coef + 0.5f);
			delStrokeStyle.setLineColor(Color.argb(alpha,
					Color.red(mDeleteStrokeColor),
					Color.green(mDeleteStrokeColor),
					Color.blue(mDeleteStrokeColor)));
		}
		return delStrokeStyle;
	}

	/**
	 * AutoCommitの設定を再設定します。
	 * @param enabled Autocommitが有効であることを示すフラグ
	 * @param delay Autocommitの遅延時間（ミリ秒）
	 */
	public void onUpdateAutoCommitSetting(boolean enabled, int delay) {
		// Only strokes ended after this call use the new values. Commits already posted keep their
		// original delay.
		mAutoCommitEnabled = enabled;
		mAutoCommitDelay = delay; 
	}

	public void setPenStyle(NtPenStyle penStyle){
		// ペンスタイルからDrawerを選択します。
		if(penStyle != null){
			// A null style changes nothing. When default styles are forced, the simple drawer is
			// used for any type. Otherwise the calligraphy and fountainpen type strings pick their
			// pen drawers, and anything else gets the simple one.
			if (useDefaultStrokeStyle()) {
				mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(StrokeDrawerFactory.DRAWER_SIMPLE, this));
			} else {
				String type = penStyle.getType();
				if(type.equals("calligraphy")){
					mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(StrokeConstants.PENTYPE_CALLIGRAPHY, this));
				}else if(type.equals("fountainpen")){
					mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(StrokeConstants.PENTYPE_FOUNTAIN, this));
				}else{
					mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(StrokeDrawerFactory.DRAWER_SIMPLE, this));
				}
			}
			// PenStyleからストロークスタイルをセットします。
			mStrokeStyle = StrokeStyle.strokeStyleFromPenStyle(penStyle);
			mDrawingStroke.setStrokeStyle(mStrokeStyle);
			mStrokePenInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
		}
	}
	
	private StrokeStyle getDefaultStrokeStyle(){
		// A new style object is built on each call, and its settings depend only on the client
		// type.
		if (MazecIms.getInstance().getClientType() == MazecIms.CLIENT_TYPE_NOTEANYTIME) {
			return StrokeStyle.standartStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 0.4f, null);
		}else{
			return StrokeStyle.sevenNotes1ageStrokeStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 0);
		}
	}
	
	private boolean useDefaultStrokeStyle() {
		// True when the IMS reports that stroke input is unavailable. Drawing then ignores each
		// stroke's own style.
		return ! MazecIms.getInstance().canInputStroke();
	}
	
	/** 
	 * グラデーションストロークの領域を再描画します。 
	 */ 
	private void invalidateGradationRect() {
		
		// Repaints every ink-type-2 stroke, padded by the line width plus one pixel, after the
		// groups used by getGradient have changed.
		final List<HwStroke> strokeList = mStrokes.getStrokes();
		
		for (HwStroke stroke : strokeList) {
			StrokeStyle style = stroke.getStrokeStyle();
			if (style == null) {
				continue;
			}
			StrokeInk ink = style.getInk();
			if (ink == null || ink.getType() != 2) {
				continue;
			}
	
			RectF bounds = stroke.bounds();
			float lineWidth = getAbsoluteLineWidth(style);
			invalidate((int)(bounds.left - lineWidth), (int)(bounds.top - lineWidth),
					(int)(bounds.right + lineWidth) + 1, (int)(bounds.bottom + lineWidth) + 1);
		}
	}

	@Override
	public float getAbsoluteLineWidth(StrokeStyle strokeStyle) {
		// Delegates to mStrokes, so the result follows the view's current stroke set.
		HwStrokes strokes = mStrokes; 
		return strokes.lineWidthOfStrokeStyle(strokeStyle);
	}
	
	@Override
	public int getLineColor(StrokeStyle strokeStyle, boolean useInk) {
		// For calligraphy and fountain pens drawn with ink, the alpha is forced to 255 and the RGB
		// is kept, so 0x80112233 becomes 0xFF112233. All other cases return the stored color.
		int penType = strokeStyle.getPenType();
		if ((penType == StrokeConstants.PENTYPE_CALLIGRAPHY
			|| penType == StrokeConstants.PENTYPE_FOUNTAIN)
			&& useInk) {
			int lineColor = strokeStyle.getLineColor();
			return Color.argb(255,
					(lineColor & 0x00ff0000) >> 16,
					(lineColor & 0x0000ff00) >> 8,
					lineColor & 0x000000ff);
		}
		return strokeStyle.getLineColor();
	}
	
	@Override
	public Shader getGradient(StrokeStyle strokeStyle, Path path) {
		// For ink type 2, picks the stroke group, or the reference strokes, whose bounds overlap
		// the path's bounds with the largest area. It spans a diagonal gradient over that group's
		// full bounds, so the strokes of one group share one gradient. With no positive-area
		// overlap it returns null.
		StrokeInk ink = strokeStyle.getInk();
		if (ink == null) {
			return null;
		}
		
		if (ink.getType() == 2) {
			List<HwStrokes> strokesList;
			if (mRefStrokes == null) {
				strokesList = mStrokeBlocks;
			}
			else {
				strokesList = new ArrayList<HwStrokes>();
				strokesList.addAll(mStrokeBlocks);
				strokesList.add(mRefStrokes);
			}
			
			RectF targetBounds = new RectF();
			path.computeBounds(targetBounds, false);
			
			RectF strokesBounds = new RectF();
			RectF bestBounds = new RectF(0, 0, 0, 0);
			
			int index = -1;
			int bestIndex = -1;
			
			for (HwStrokes strokes : strokesList) {
				index++;
				strokes.boundsWithStrokeStyle(strokeStyle, strokesBounds);
				// intersect overwrites strokesBounds with the overlap, and that overlap is what
				// the area test compares. Because bestBounds starts at zero area, an overlap must
				// be strictly larger to win.
				if (!strokesBounds.intersect(targetBounds)) {
					// 交差していない場合はスキップします。
					continue;
				}
				
				// 交差部分の面積が最大のものを選択します。
				if (bestBounds.width() * bestBounds.height() < 
						strokesBounds.width() * strokesBounds.height()) {
					bestBounds.set(strokesBounds);
					bestIndex = index; 
				}
			}
			
			// The winner's full bounds are recomputed here because the loop left only overlaps in
			// strokesBounds.
			if (bestIndex >= 0) {
				HwStrokes strokes = strokesList.get(bestIndex);
				strokes.boundsWithStrokeStyle(strokeStyle, strokesBounds);
				
				return new LinearGradient(
						strokesBounds.left, strokesBounds.top, strokesBounds.right, strokesBounds.bottom, 
						ink.getGradationStartColor(), ink.getGradationEndColor(), Shader.TileMode.CLAMP);
			}
		}
		
		return null;
	}

	// -----------------------------------------------------------------------------
    //  Listeners
	// -----------------------------------------------------------------------------
	
	/**
	 * ストローク入力の通知を処理します。
	 */
	private class HwStrokeListenerImpl extends HwStrokeAdapter {

		/**
		 * Receives the callbacks from mDrawingStroke as a stroke is prepared, started, extended
		 * and ended. This is where the view's repaints, model updates and scheduled work hang.
		 * Here the selector area is repainted when buttons exist.
		 */
		@Override
		public void notifyStrokePrepared() {
			// 候補選択肢ボタンを再描画します。
			if (mCandidateSelectors.size() > 0) {
				HwrCandidateSelector.invalidate(
						HandWritingView.this, mScrollX, mScrollX + mInitWidth, mCurrentHeight);
			}
		}

		@Override
		public void notifyStrokeStarted() {
			// 手書きの開始を通知します。
			final MazecIms ims = MazecIms.getInstance();
			// Starting to write cancels recognition, conversion, and pending reflect, widen and
			// block-detection work. It drops the buttons and repaints the stroke's first bounds
			// and the marker, which onDraw hides while drawing.
			ims.notifyHandwritingStart();

			// 各種処理をキャンセルします。
			ims.cancelRecognition();
			ims.cancelConversion();
			final Handler handler = MazecIms.getInstance().getHandler();
			handler.removeCallbacks(mHwResultReflecter);
			handler.removeCallbacks(mViewWidthEnhancer);
			handler.removeCallbacks(mHandwriteStrokeBlockDetecter);
			
			// 候補選択肢部分をクリアします。
			if (mCandidateSelectors.size() > 0) {
				mCandidateSelectors.clear();
			}

			HwStroke stroke = mDrawingStroke.getCurrentStroke();
			if (stroke != null) {
				RectF bounds = stroke.bounds();
				if (bounds != null) {
					float lineWidth = 0.0f;
					if( useDefaultStrokeStyle() ) {
						StrokeStyle strokeStyle = getDefaultStrokeStyle();
						lineWidth = mStrokes.lineWidthOfStrokeStyle(strokeStyle);
					} else {
						lineWidth = mStrokes.lineWidthOfStrokeStyle(stroke.getStrokeStyle());
					}
					
					invalidate(
							(int)(bounds.left - lineWidth), (int)(bounds.top - lineWidth),
							(int)(bounds.right + lineWidth) + 1, (int)(bounds.bottom + lineWidth) + 1);
				}
			}
			
			if (mWordspacingRect != null) {
				invalidate((int)mWordspacingRect.left, (int)mWordspacingRect.top,
						(int)mWordspacingRect.right + 1, (int)mWordspacingRect.bottom + 1);
			}
		}

		@Override
		public void notifyStroking(RectF bounds) {
			// ストローク入力中に呼ばれます。
			
			if (bounds.isEmpty()) {
				return;
			}

			float lineWidth = 0.0f;
			
			if( useDefaultStrokeStyle() ) {
				StrokeStyle strokeStyle = getDefaultStrokeStyle();
				lineWidth = mStrokes.lineWidthOfStrokeStyle(strokeStyle);
			} else {
				HwStroke stroke = mDrawingStroke.getCurrentStroke();
				if( stroke != null ) {
					lineWidth = mStrokes.lineWidthOfStrokeStyle(stroke.getStrokeStyle());
				}
			}
			
			invalidate(
					(int)(bounds.left - lineWidth), (int)(bounds.top - lineWidth),
					(int)(bounds.right + lineWidth) + 1, (int)(bounds.bottom + lineWidth) + 1);
		}

		@Override
		public void notifyStrokeEnded(HwStroke stroke, RectF strokeBounds) {

			// Pen info is attached before the stroke is stored and may be null.
			stroke.setPenInfo(mStrokePenInfo);

			// 追加したストロークをモデルに反映します。
			mIgnoreStrokeUpdate = true;
			// The model keeps model coordinates, so the view-space stroke is passed through the
			// inverse matrix when one exists. The view-space stroke itself is appended to mStrokes
			// afterwards.
			if( mViewMapInverseMatrix == null ) {
				mViewData.addStroke(stroke);
			} else {
				mViewData.addStroke(stroke.transform(mViewMapInverseMatrix));
			}
			mIgnoreStrokeUpdate = false;

			mStrokes.addStroke(stroke);
			HwStrokes strokes = mStrokes;

			MazecIms ims = MazecIms.getInstance();
			ims.notifyHandwritingEnd();
			
			final Handler handler = ims.getHandler();
			
			handler.removeCallbacks(mHwResultReflecter);
			
			{
				// 再描画処理をします。
				float lineWidth = 0.0f;
				if( useDefaultStrokeStyle() ) {
					StrokeStyle defaultStrokeStyle = getDefaultStrokeStyle();
					lineWidth = strokes.lineWidthOfStrokeStyle(defaultStrokeStyle);
				} else {
					lineWidth = strokes.lineWidthOfStrokeStyle(stroke.getStrokeStyle());
				}

				invalidate(
						(int)(strokeBounds.left - lineWidth), (int)(strokeBounds.top - lineWidth),
						(int)(strokeBounds.right + lineWidth) + 1, (int)(strokeBounds.bottom + lineWidth) + 1);
				
				// Auto-commit applies only outside text mode. If it would fire no later than
				// auto-scroll, only the width is widened. Otherwise, while the view can still
				// grow, a stroke reaching into the right strip, or one made while a scroll is
				// pending, widens the view now and schedules a scroll. Any other stroke widens the
				// view after 400 ms.
				boolean isConsiderAutoCommit;
				{
					isConsiderAutoCommit = (ims.getInputMode() != MazecIms.INPUT_MODE_TEXT &&
											mAutoCommitEnabled);				
				}
				
				if (mAutoScrollEnabled) {
					if (isConsiderAutoCommit && mAutoCommitDelay <= mAutoScrollDelay) {
					    // 自動確定が先に行われる場合はView幅だけ調整します。
						handler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
						mNeedAutoScroll = false;
						
					} else if (mScrollX + mInitWidth < mMaxViewWidth) {
						// 表示領域の右端が最大幅に達していない場合です。
						if (mNeedAutoScroll) {
							// 既に自動スクロール中の場合です。
							updateViewWidth();
							// Posts another scroller without removing the earlier one. Whichever
							// runs first scrolls and clears mNeedAutoScroll, so the later one does
							// not scroll again.
							handler.postDelayed(mAutoScroller, mAutoScrollDelay);
						}
						else {
							// 未だ自動スクロールをしていない場合です。
							stroke.boundsWithLineWidth(lineWidth, mWorkRect);
							// With scroll 0, width 1000 and a 108-pixel strip, a stroke whose
							// padded right edge passes 892 triggers auto-scroll.
							if (mScrollX + mInitWidth - mAutoScrollAreaWidth < mWorkRect.right) {
								updateViewWidth();
								
							    // 自動スクロール領域に書かれた場合です。
								handler.removeCallbacks(mAutoScroller);
								handler.postDelayed(mAutoScroller, mAutoScrollDelay);
								mNeedAutoScroll = true;
								
							} else {
								// 自動スクロールまでの空きがまだあるので、Viewの幅だけ調整します。
								handler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
							}
						}
					}
				}
				else {
					// 自動スクロールが未設定の場合は、単純にViewの幅を調整します。
					handler.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
				}

				// ストロークの自動確定を開始します。
				// 自動スクロールをする場合は、スクロールが優先です。
				if (isConsiderAutoCommit) {
					// While a scroll is pending, the commit is not posted here. mAutoScroller
					// posts mAutoCommitter after scrolling because mNeedAutoCommit is already
					// true.
					if (!mNeedAutoScroll) {
						handler.postDelayed(mAutoCommitter, mAutoCommitDelay);
					}
					mNeedAutoCommit = true;
				}
			}

			// ワードスペーシングマーカーを再描画します。
			if (mWordspacingRect != null) {
				// Repaints the marker band from the stroke's right edge to the end of the view,
				// two line-widths tall below the baseline.
				invalidate(
						(int)(strokeBounds.right), (int)mCurrentBase,
						mCurrentWidth, (int)(mCurrentBase + mWordspacingLineWidth * 2.0f) + 1);
			}
			
			if (ims.getInputMode() == MazecIms.INPUT_MODE_STROKE &&
					mHandwriteStrokeBlockDetecter != null) {
				handler.postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);
			}
		}
	}
	
	private Runnable mRightStrokeButtonExpander = new Runnable() {
		@Override
		public void run() {
			// Marks the button pressed after it has been held for 300 ms. resetScrollButtons
			// undoes this.
			mScrollRightButton.setPressed(true);
		}};

	private Runnable mLeftStrokeButtonExpander = new Runnable() {
		@Override
		public void run() {
			mScrollLeftButton.setPressed(true);
		}};
	
	/** 長押しでドラッグを開始します。 */
	private Runnable mLongPressDetecter = new Runnable() {
		// Posted by onTouchStart and removed on large moves, releases and clearCallbacks.
		@Override public void run() {
			startDrag();
		} };
		
	/** 認識結果を反映します。 */
	private Runnable mHwResultReflecter = new Runnable() {
		@Override
		public void run() {
			// Positions the buttons first, then rebuilds the per-candidate groups from the current
			// result.
			updateCandidatesButtonRects();
			updateStrokesBlockWithRecogResult();
		} };
		
	/** 選択肢リスト位置決め処理です。 */
	private Runnable mHwResultPositioner = new Runnable() {
	    // Repositions the buttons only, using the scroll stored by updateScrollX.
	    public void run() {
			// 選択肢のボタンを再描画します。
			updateCandidatesButtonRects();
		} };

	/** View幅を更新します。 */	
	private Runnable mViewWidthEnhancer = new Runnable() {
		public void run() {
			updateViewWidth();
		} };
	
	/** 自動スクロール処理 */
	private Runnable mAutoScroller = new Runnable() {
		public void run() {
			// Scrolls forward by 80% of the visible width at most once per pending request. It
			// then posts the commit if one is still pending.
			if (mNeedAutoScroll) {
				ExtHorizontalScrollView parent = ((ExtHorizontalScrollView)getParent());
				parent.setHorizontalScrollBarEnabled(false);
				parent.smoothScrollBy((int)(mInitWidth * 0.8), 0);
				mNeedAutoScroll = false;
			}
			if (mNeedAutoCommit) {
				MazecIms.getInstance().getHandler().postDelayed(mAutoCommitter, mAutoCommitDelay);
			}
		} };
	
	/** 自動確定処理を行います。 */
	private Runnable mAutoCommitter = new Runnable() {
		public void run() {
			// 確定処理を呼び出します。
			if (mNeedAutoCommit) {
				// Commits only if no touch, cancel or UI change has cleared the flag since the
				// commit was posted.
				MazecIms.getInstance().commitStrokes();
				mNeedAutoCommit = false;
			}			
		} };
		
	/** 手書き区切り検知を実行します。 */
	private Runnable mHandwriteStrokeBlockDetecter = new Runnable() {
		// Groups mStrokes into words for Latin languages, using the preference word spacing, or
		// into characters otherwise. It rebuilds mStrokeBlocks by stroke order and then repaints
		// gradient strokes. A null division leaves the blocks empty.
		public void run() {
			if (mStrokes != null ) {
				mStrokes.strokeCount();
			}
			
			List<StrokeBlock> blockList;
			if (mIsLatinLang) {
				MazecPreferences prefs = MazecIms.getInstance().getPrefs();
				blockList = mStrokes.divideToWordStrokes(prefs.wordspacingCoef);
			}
			else {
				blockList = mStrokes.divideToCharStrokes();
			}
			
			mStrokeBlocks.clear();
			
			if (blockList == null) {
				return;
			}
			
			for (StrokeBlock block : blockList) {
				HwStrokes strokes = mStrokes.clone();
				strokes.removeAllStrokes();
				for (long strokeOrder : block.strokeOrders) {
					// Stroke orders that no longer exist in mStrokes are skipped.
					HwStroke stroke = mStrokes.getStrokeByStrokeOrder(strokeOrder);
					if (stroke != null) {
						strokes.addStroke(stroke);
					}
				}
				
				mStrokeBlocks.add(strokes);
			}
			
			invalidateGradationRect();
			
		} };
	
	private HwrCandidateSelector.OnClickListener mOnClickSelectorListener = new HwrCandidateSelector.OnClickListener() {
		@Override
		public void onClick(int index, String candiString) {
			onClickSelector(index, candiString);
		}
	};
	
	/** IMS通知イベント */
	private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
		
		@Override
		public void onEvent(int event, Object arg) {
			// Events 26 and 24 both rebuild the view mapping and mStrokes. Event 24 also rebuilds
			// the selectors and per-candidate groups and repaints.
			switch (event) {
			case 26:
				adjustStrokesRelatedVars();
				break;
			case 24:
				adjustStrokesRelatedVars();

				// 候補選択肢とストロークブロックを更新します。
				mCandidateSelectors.clear();
				updateCandidatesButtonRects();
				updateStrokesBlockWithRecogResult();
				invalidate();
				break;
			}
		}
		
		/** 内容をクリアします */
		@Override
		public void onContentsCleared(MazecIms ims) {
			clear();
			invalidate();
		}

		/** 背景色を反映します。
		 * @param bkColor 新しく反映するバックグラウンドカラー
		 *  */
		@Override
		public void onBackgroundColorChanged(MazecIms ims, int bkColor) {
			adjustBackgroundColor(ims);
		}
		
		/**
		 * 認識結果が更新された時に呼び出されます。
		 * 候補選択肢が無い場合は遅延して反映させます。 
		 * @param ims IME
		 * @param result 認識結果
		 */
		@Override
		public void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result) {
			// Result updates are debounced: with buttons already shown they are refreshed at once,
			// otherwise after 500 ms.
			Handler handler = MazecIms.getInstance().getHandler();
			handler.removeCallbacks(mHwResultReflecter);

			// 手書き認識結果状態を反映させます。
			if (mCandidateSelectors.size() > 0) {
				handler.post(mHwResultReflecter);
			} 
			else {
				handler.postDelayed(mHwResultReflecter, DELAY_HWR_RESULT_REFLECT);	
			}
		}
		
		@Override
		public void onInputLineWidthTypeChanged(MazecIms ims, int lineWidthType) {
			// A mutable clone carries the change and is set back, leaving the previous style
			// object untouched.
			MutableStrokeStyle strokeStyle = mDrawingStroke.getStrokeStyle().cloneMutable();
			strokeStyle.setLineWidthType(lineWidthType);
			mDrawingStroke.setStrokeStyle(strokeStyle);
		}
		
		@Override
		public void onInputLineColorChanged(MazecIms ims, int lineColor) {
			MutableStrokeStyle strokeStyle = mDrawingStroke.getStrokeStyle().cloneMutable();
			strokeStyle.setLineColor(lineColor);
			mDrawingStroke.setStrokeStyle(strokeStyle);
		}

		/**
		 * 言語変更に対応します。
		 * @param imeService IME
		 * @param langCode 言語コード
		 * @param isLatinLang ラテン言語かどうか
		 */
		@Override
		public void onLanguageChanged(MazecIms imeService, String langCode, boolean isLatinLang) {
			updateLangRelatedSettings(langCode, isLatinLang);
			invalidate();
		}
		
		@Override
		public void onStrokeUpdated(MazecIms ims,
				List<HwStroke> targetStrokes, List<HwStroke> allStrokes) {

			// Skipped while notifyStrokeEnded is writing to the model, since mStrokes gets that
			// stroke directly.
			if( mIgnoreStrokeUpdate ) {
				return;
			}

			final Handler handler = MazecIms.getInstance().getHandler();
			
			handler.removeCallbacks(mHwResultReflecter);

			mCandidateSelectors.clear();
			
			for (StrokeDrawer drawer: mStrokeDrawers) {
				drawer.clearPathCache();
			}
			
			// Rebuilds the view strokes from the model with the current matrix, then schedules
			// block detection in stroke mode and widens the view. mStrokeBlocks is cleared last,
			// and the detector posted above runs later and refills it.
			mStrokes = mViewData.getHwStrokes(mViewMapMatrix);
			
			if (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_STROKE &&
				mHandwriteStrokeBlockDetecter != null) {
				handler.postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);
			}

			invalidate();
			updateViewWidth();
			
			mStrokeBlocks.clear();
		}
	};

}
