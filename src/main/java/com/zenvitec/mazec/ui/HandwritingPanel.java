/*
 * Hosts the handwriting view inside a horizontal scroller and keeps the sizes of the panel, the
 * scroller and that view in step. The constructors work out the lower and higher panel heights and
 * the panel width from preferences and resources. initView() must run next: it finds the child
 * views, wires the baseline toggle and the scroll listener, and applies the starting height. After
 * that, setHeight() resizes the panel, the scroller, the handwriting view and the baseline button
 * together. The lifecycle methods at the end forward to the handwriting view, and baseline and
 * height switching apply only to tablet builds.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

public class HandwritingPanel extends RelativeLayout {
	/**
	 * Null until initView() finds it, while most methods here dereference it, so those calls
	 * depend on initView() having run first.
	 */
	private HandWritingView mHwView = null;
	
	private TextView mInReeditLabel = null;
	
	/**
	 * The higher height is always the "high" dimension, and the lower one follows the height-rank
	 * preference; tablet code switches between the two.
	 */
	private int mHigherPanelHeight = 0;
	private int mLowerPanelHeight = 0;
	private int mPanelWidth = 0;

	private ToggleImageView mButtonBaseline = null;
	/**
	 * Static, set once when the class loads from the baseline button bitmap's height; it stays 0
	 * on non-tablet builds and is used only to place that button.
	 */
	private static int mButtonHeight = 0;

	private int mCurPanelWidth = 0;
	private int mCurPanelHeight = 0;
	
	static {
		// Runs when the class is first loaded and dereferences MazecIms.getInstance(), so the
		// service instance has to exist by then.
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			MazecIms mazec = MazecIms.getInstance();
			Resources resources = mazec.getResources();
			Bitmap bm = BitmapFactory.decodeResource(resources, RHelper.getResource("drawable.up_baseline_n"));
			mButtonHeight = bm.getHeight();
		}
	}

	public HandwritingPanel(Context context) {
		super(context);

		// Both constructors only compute sizes; child views are looked up later in initView(),
		// once they exist.
		init();
	}

	public HandwritingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	private void init() {
		MazecIms mazec = MazecIms.getInstance();
		Resources resources = mazec.getResources();
		MazecPreferences prefs = mazec.getPrefs();
		// Any rank other than high or middle falls back to low.
		if (prefs.mazecHeightRank == MazecIms.MAZEC_HEIGHT_HIGH) {
			mLowerPanelHeight = resources.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_high"));
		} else if (prefs.mazecHeightRank == MazecIms.MAZEC_HEIGHT_MIDDLE) {
			mLowerPanelHeight = resources.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_middle"));
		} else {
			mLowerPanelHeight = resources.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_low"));
		}
		// The high height is read whatever the rank is, so changePanelHeight(true) and the
		// higher-panel preference always have a size to use.
		mHigherPanelHeight = resources.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_high"));

		// 0以下の場合は画面幅からの差分として扱う
		mPanelWidth = resources.getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_width"));
		// A width of zero or less counts as an offset from the display width: -20 on a display
		// 1080 wide gives 1060, and 0 gives the full width.
		if (mPanelWidth <= 0) {
			Display display = ((WindowManager)mazec.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			mPanelWidth += display.getWidth();
		}
	}

	public void initView(MazecIms mazec) {
		// 幅を設定
		mCurPanelWidth = mPanelWidth;

		// 高さを設定
		mCurPanelHeight = mLowerPanelHeight;

		// 手書きViewを生成
		mHwView = (HandWritingView)findViewById(RHelper.getResource("id.handwriting_view"));
		// The handwriting view gets the width and the lower height before any setHeight() call;
		// mCurPanelWidth is assigned only here, so it stays at mPanelWidth.
		mHwView.initView(mazec, this, mCurPanelWidth, mCurPanelHeight);

		// 再編集中ラベルを取得
		mInReeditLabel = (TextView)findViewById(RHelper.getResource("id.in_reedit_label"));
		
		// 現在はTRIALのみ
		if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
			TextView editionLabel = (TextView)findViewById(RHelper.getResource("id.edition_label"));
			editionLabel.setVisibility(View.VISIBLE);
		}

		// ベースライン上移動ボタンの準備
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			mButtonBaseline = (ToggleImageView)findViewById(RHelper.getResource("id.updown_baseline"));
			// The layout may not contain the toggle, so each use of mButtonBaseline checks it for
			// null.
			if (mButtonBaseline != null) {
				mButtonBaseline.setOnChangeListener(new ToggleImageView.OnChangeListener() {
					@Override
					public void onChange(ToggleImageView toggleImageView) {
						// ボタンの選択状態を取り込む
						boolean isBaselineUp = toggleImageView.isChecked();

						// 設定を保存する
						MazecIms mazec = MazecIms.getInstance();
						// commit() writes the choice synchronously, and the in-memory preferences
						// copy is updated too, so getPrefs() readers see the new value;
						// upBaseline() then moves the drawing baseline and the button.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mazec);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("is_baseline_up", isBaselineUp);
						editor.commit();
						mazec.getPrefs().isBaselineUp = isBaselineUp;

						// 反映と表示更新を行う
						upBaseline(isBaselineUp);
					}
				});
			}
		}
		
		// 手書き用HorizontalScrollViewの設定
		ExtHorizontalScrollView scroller = (ExtHorizontalScrollView)findViewById(RHelper.getResource("id.handwriting_scroller"));
		// Fling is switched off and the scroll bar hidden, then the scroller is sized to the panel
		// width and the current height.
		scroller.disableFling(true);
		scroller.setHorizontalScrollBarEnabled(false);
		ViewGroup.LayoutParams viewLayout = scroller.getLayoutParams();
		viewLayout.width = mCurPanelWidth;
		viewLayout.height = mCurPanelHeight;
		scroller.setLayoutParams(viewLayout);

		final ImageView srsButton = (ImageView)findViewById(RHelper.getResource("id.scroll_right_stroke_button"));
		final ImageView slsButton = (ImageView)findViewById(RHelper.getResource("id.scroll_left_stroke_button"));
		scroller.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener() {
			@Override
			public void onScrollChanged(ExtHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
				// スクロール値を通知する
				mHwView.updateScrollX(scrollView.getScrollX());
				
				// Amazonの場合、invalidateをかけて再描画させる
				if (BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR) {
					mHwView.invalidate();
				}

				// スクロールができる場合のみターゲット方向のボタンを表示する
				if (srsButton != null) {
					// Each arrow button shows only while scrolling in its direction is still
					// possible; INVISIBLE keeps its layout space, so nothing shifts when it
					// toggles.
					srsButton.setVisibility(scrollView.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
				}
				if (slsButton != null) {
					slsButton.setVisibility(scrollView.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
				}
			}

			@Override
			public void onLayouting(ExtHorizontalScrollView scrollView) {
				// スクロールができる場合のみターゲット方向のボタンを表示する
				if (srsButton != null) {
					// The same rule is applied during layout, so the arrows are correct before any
					// scroll happens.
					srsButton.setVisibility(scrollView.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
				}
				if (slsButton != null) {
					slsButton.setVisibility(scrollView.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
		
		// 表示更新
		setHeight(mCurPanelHeight);
	}
	
	public void disposeView(MazecIms mazec) {
		mHwView.disposeView(mazec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// onMeasure can run before initView(), when mHwView is still null; the width passed on is
		// the size from the measure spec, not the measured width.
		if(mHwView != null){
			mHwView.setInitWidth(MeasureSpec.getSize(widthMeasureSpec));
		}
	}
	
	public HandWritingView getHwView() {
		return mHwView;
	}
	
	public int getPanelHeight() {
		return mCurPanelHeight;
	}
	
	public void setHeight(int height) {
		// サイズを保持する
		mCurPanelHeight = height;

		// このView自身のサイズを変更
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// LayoutParams are null until this view has a parent, and in that case only the scroller
		// and the handwriting view are resized.
		if (layoutParams != null) {
			layoutParams.height = mCurPanelHeight;
			setLayoutParams(layoutParams);
		}

		// 手書き用HorizontalScrollViewのサイズを変更
		View scroller = findViewById(RHelper.getResource("id.handwriting_scroller"));
		ViewGroup.LayoutParams scrollerParams = scroller.getLayoutParams();
		scrollerParams.height = mCurPanelHeight;
		scroller.setLayoutParams(scrollerParams);

		// 描画系クラスにもパネルサイズを設定する
		mHwView.setHeight(mCurPanelHeight);

		// ベースライン上移動ボタンの配置も設定する
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			// Placement runs after mHwView.setHeight(), so it reads the baseline the handwriting
			// view holds after the resize.
			if (mButtonBaseline != null) {
				updateBaselineButton(mButtonBaseline.isChecked());
			}
		}
	}

	public void upBaseline(boolean isBaselineUp) {
		// 描画系クラスにベースライン位置の変更を反映させる
		mHwView.upBaseline(isBaselineUp);

		// ボタンはベースライン位置に従うのでこのタイミングで更新させる
		updateBaselineButton(isBaselineUp);
	}

	private void updateBaselineButton(boolean isBaselineUp) {
		float baseline = mHwView.baseline();

		if (mButtonBaseline != null) {
			MarginLayoutParams layout = (MarginLayoutParams)mButtonBaseline.getLayoutParams();

			if (isBaselineUp) {
				// When the baseline is up the button sits above it with its bottom 2 dp below the
				// line; otherwise its top sits 2 dp above the line. For baseline 300, button
				// height 48 and density 2, that gives 256 up and 296 down, and the int cast
				// truncates any fraction.
				layout.topMargin = (int)(baseline - mButtonHeight + MazecIms.getInstance().density * 2.0f);
			} else {
				layout.topMargin = (int)(baseline - MazecIms.getInstance().density * 2.0f);
			}
			mButtonBaseline.setLayoutParams(layout);
		}
	}
	
	public int getHwScrollX() {
		View view = this.findViewById(RHelper.getResource("id.handwriting_scroller"));
		// Reads the scroll offset of the inner scroller, not of this panel.
		return view.getScrollX();
	}
	
	public void changePanelHeight(boolean higher) {
		// パネルの高さを変更する
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			// Non-tablet builds ignore the request and keep their height.
			setHeight(higher ? mHigherPanelHeight : mLowerPanelHeight);
		}
	}

	// 以下、手書きViewの同名処理を呼び出すメソッド
	void onStarting(MazecIms mazec) {
		// 設定に従って高さをセットする
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			// On tablets the height comes from the higher-panel preference and is set before the
			// handwriting view starts.
			setHeight(mazec.getPrefs().isHigherHwPanel ? mHigherPanelHeight : mLowerPanelHeight);
		}
		
		// View側の処理を呼び出す
		mHwView.starting(mazec);
	}

	void onReplacing() {
		// View側の処理を呼び出す
		mHwView.replacing();
	}

	void onClosing() {
		// View側の処理を呼び出す
		mHwView.closing();
	}

	void onUIModeChanged(MazecIms mazec) {
		// ベースライン位置ボタンの有無をこのメソッドで更新する
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			if (mButtonBaseline != null) {
				// The baseline toggle shows only in stroke input mode and is INVISIBLE otherwise.
				mButtonBaseline.setVisibility(mazec.getInputMode() == MazecIms.INPUT_MODE_STROKE ? View.VISIBLE : View.INVISIBLE);
			}
		}

		// 手書きView側の処理を呼び出す
		mHwView.onUIModeChanged(mazec);
		
		// The re-edit label shows only during re-editing; GONE frees its space the rest of the
		// time.
		mInReeditLabel.setVisibility(mazec.isInReedit() ? View.VISIBLE : View.GONE);		
	}
}
