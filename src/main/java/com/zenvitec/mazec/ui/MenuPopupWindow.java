/*
 * Builds and shows the candidate screen's pop-up menu, which holds language, input mode,
 * recognition filter, settings, Mushroom and input-method controls. The constructor first asks the
 * subclass's loadView for the layout and then wires each control found in it to a MazecIms call,
 * hiding any that the current input mode, build vendor or available intents rule out. popup sizes
 * the window from the display and the anchor, and calls the subclass's arrange just before showing
 * it. Most selections close the menu through delayedDismiss, and the rest call dismiss at once.
 */
package com.zenvitec.mazec.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.util.AddonStoreUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 候補画面のメニュー画面.
 */
abstract public class MenuPopupWindow extends PopupWindow {
	/**
	 * コンストラクタ.
	 * @param ims 入力メソッド
	 * @param curText 現在のテキスト
	 */
	public MenuPopupWindow(final MazecIms ims, final String curText) {
		super(ims);

		// レイアウトを読み込んでいく
		View contentView = this.loadView( ims );

		// メニュー外をタッチした場合は終了する
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the content view itself, such as its padding, close the menu. Touches
				// inside the panel are consumed first by the linearLayoutTop listener below, so
				// they never reach this one.
				MenuPopupWindow.this.dismiss();
				return true;
			}
		});

        // タッチが透過されないようにするリスナ
        View linearLayout1 = contentView.findViewById(RHelper.getResource("id.linearLayoutTop"));
        // Returning true swallows touches on the panel's empty areas, so they don't fall through
        // to the dismissing listener above. Buttons deeper in the panel still get their own
        // clicks.
        if (linearLayout1 != null) {
            linearLayout1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        }

		// 各ボタンに対してリスナをセットしたり対応言語以外を不可にする
		MazecPreferences prefs = MazecIms.getInstance().getPrefs();

        // 利用可能な言語の一覧を取得する
        List<String> langs;
        // The available languages are copied one by one into a separate list before it is handed
        // to the language arranger.
        LangResouceManager lrm = LangResouceManager.getInstance(ims);
        langs = lrm.getAvailableLanguages(true, true);
        List<String> dicList = new ArrayList<String>();
        Iterator< String > itr = langs.iterator();
    	while (itr.hasNext()) {
    		String lang = itr.next();
    		dicList.add(lang);
    	}
    	Resources resources;
        // 多言語選択ボタンの設定を行う
        final MenuSelectLanguageArranger langArranger = (MenuSelectLanguageArranger)contentView.findViewById( RHelper.getResource("id.im_menu_select_language_arranger") );
        // The language row shows only outside keyboard mode. Its select and buy listeners are set
        // only when the arranger reports the matching part as visible.
        if(ims.getInputMode() != MazecIms.INPUT_MODE_KEYBOARD){
            langArranger.setVisibility(View.VISIBLE);
            langArranger.initView(dicList);
            if (langArranger.isLanguageMenuVisible()) {
                langArranger.setLanguageSelectedListener(new MenuSelectBase.OnSelectListener() {
                    @Override
                    public void onSelect(int index) {
                        // The language comes from the arranger rather than from the index, and the
                        // menu closes with the 300 ms delay.
                        ims.setLanguage( langArranger.getSelectedLanguage() );
                        delayedDismiss();
                    }
                });
            }
            if (langArranger.isBuyButtonVisible()) {
                langArranger.setBuyLanguageButtonListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a Kindle the add-on store opens as a dialog. Otherwise the store
                        // activity in this app's package is started.
                        if(LbInAppPurchaseUtils.isKindle()) {
                            AddonStoreUtil.showAddonStoreDialog();
                        }else {
                            Intent intent = new Intent();
                            intent.setClassName(ims.getApplicationContext().getPackageName(), MazecConfig.ADDON_STORE_ACTIVITY_CLASS_NAME);
                            // NEW_TASK is needed because the activity is started from the input
                            // method service, not from an activity. CLEAR_TASK and SINGLE_TOP make
                            // it replace any task already showing.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ims.startActivity(intent);
                        }
                        MenuPopupWindow.this.dismiss();
                    }
                } );
            }
        }else{
            langArranger.setVisibility(View.GONE);
        }

		// 入力モード関連の設定をする
		MenuSelectInputMode msim = (MenuSelectInputMode)contentView.findViewById( RHelper.getResource("id.menu_select_input_mode") );
		// The index passed back by the input-mode control is itself the new input mode, so it goes
		// straight to setInputMode.
		if( msim != null ) {
			msim.initView( ims.getInputMode() );
			msim.setOnSelectListener( new MenuSelectBase.OnSelectListener() {
				@Override
				public void onSelect(int index) {
					// The menu closes at once, before the mode changes, rather than after the 300
					// ms delay used by other rows.
					MenuPopupWindow.this.dismiss();
					ims.setInputMode( index );
				}
			});
		}

		// フィルタ種別のリスナを設定する
		final MenuSelectFilter msf = (MenuSelectFilter)contentView.findViewById( RHelper.getResource("id.menu_select_filter") );
		if( msf != null ) {
			// フィルタの表示可能状態を設定する
			if( ims.getInputMode() == MazecIms.INPUT_MODE_TEXT ) {
				String lang = ims.getLanguage();
				msf.initView(prefs.getFilter(lang), lang);
				msf.setOnSelectListener( new MenuSelectBase.OnSelectListener() {
					@Override
					public void onSelect(int index) {
						ims.setRecognizeFilter( msf.getSelectedFilter() );
						delayedDismiss();
					}
				});
			}
			else {
				msf.setVisibility( View.GONE );
			}
		}

		// 設定ボタン
		View modeSettings = contentView.findViewById( RHelper.getResource("id.menu_settings") );
		if( modeSettings != null ) {
			// A disabled settings button is made INVISIBLE, not GONE, so it still takes up its
			// space in the layout.
			if( ims.isSettingsEnabled() ) {
				modeSettings.setVisibility( View.VISIBLE );
				modeSettings.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MenuPopupWindow.this.dismiss();
						ims.showSettings();
					}
				});
			}
			else {
				modeSettings.setVisibility( View.INVISIBLE );
			}
		}

		// Mushroomボタン
		View menuMushroom = contentView.findViewById( RHelper.getResource("id.menu_mushroom") );
		if( menuMushroom != null ) {
			// The Mushroom button needs at least one matching intent and a non-Amazon build.
			// Otherwise it is removed.
			if( MushProxyActivity.hasMushIntents( MazecIms.getInstance() ) && BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.AMAZON ) {
				menuMushroom.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MenuPopupWindow.this.dismiss();
						ims.startMushroom(curText);
					}
				});
			}
			else {
				menuMushroom.setVisibility( View.GONE );
			}
		}

		// システムキーボードへの切り替えボタン
		View menuInputMethod = contentView.findViewById( RHelper.getResource("id.menu_input_method") );
		if( menuInputMethod != null ) {
			// Switching to the system input method is offered on all builds except the Amazon
			// vendor.
			if( BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.AMAZON) {
				menuInputMethod.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MenuPopupWindow.this.dismiss();
						ims.switchInputMethod();
					}
				});
			}
			else {
				menuInputMethod.setVisibility( View.GONE );
			}
		}

		// パディングの設定を入力モードに応じて変更する
		resources = ims.getResources();
		// The top padding is the same in every mode, while keyboard mode uses its own bottom
		// padding dimension.
		contentView.setPadding(
				0,
				resources.getDimensionPixelSize(RHelper.getResource("dimen.menu_popup_padding_top")),
				0,
				(ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD)?
						resources.getDimensionPixelSize(RHelper.getResource("dimen.menu_popup_padding_bottom_keyboard")):
						resources.getDimensionPixelSize( RHelper.getResource("dimen.menu_popup_padding_bottom"))
				);

		// 設定する
		setContentView(contentView);
		// With no background the window's edges are the content view's. Outside touches reach the
		// window, and clipping is off so it may extend past the screen edges.
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
		setClippingEnabled(false);
	}

	/**
	 * 各ボタンにリスナで呼び出す選択終了処理.
	 */
	protected void delayedDismiss() {
		// Pending dismissals are removed before posting a new one, so several quick selections
		// still close the menu only once, 300 ms after the last.
		Handler handler = MazecIms.getInstance().getHandler();
		handler.removeCallbacks(mDismissExecuter);
		handler.postDelayed(mDismissExecuter, 300);
	}
	/**
	 * This is a single shared runnable, so removeCallbacks can find and cancel the earlier post.
	 */
	private Runnable mDismissExecuter = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	/**
	 * メニュー表示.
	 *
	 * @param anchor 関連View
	 */
	public void popup(View anchor) {
        // ディスプレイのサイズを取得
        int gWidth, gHeight, wHeight;
		// The display size is read through the input method's window service, not the anchor's
		// window.
		WindowManager wm = (WindowManager)MazecIms.getInstance().getSystemService(Service.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		/* ディスプレイの幅 */
		gWidth = display.getWidth();
        /* ディスプレイの高さ */
		gHeight = display.getHeight();

		/* アンカーのウィンドウの表示領域を取得 */
		Rect gRectWindowFrame = new Rect();
		// The visible frame excludes areas such as system bars. If the display is 1920 high and
		// the frame 1800, wHeight is 120 and the pre-P window height becomes 1800.
		anchor.getWindowVisibleDisplayFrame(gRectWindowFrame);
		// 表示領域外の高さを計算
		wHeight = gHeight - gRectWindowFrame.height();

        // The same Rect is reused to hold the anchor's on-screen bounds. If no part of the anchor
        // is visible, the menu is not shown.
        if (anchor.getGlobalVisibleRect(gRectWindowFrame)) {
            // 表示前にポップアップの再配置をする
            arrange();

            // From Android P on, the window is pinned to the top and sized to the anchor's visible
            // bounds instead of the display.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
	            this.showAtLocation(anchor, Gravity.TOP, 0, 0);
	            this.update(gRectWindowFrame.width(), gRectWindowFrame.height());
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				this.showAtLocation(anchor, Gravity.TOP, 0, 0);
				// From Android N, it is anchored at the top with the display width and the visible
				// height.
				this.update(anchor, 0, 0, gWidth, gHeight - wHeight);
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                this.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                // From KitKat, it is anchored at the bottom and shifted up by the anchor's height.
                this.update(anchor, 0, -anchor.getHeight(), gWidth, gHeight - wHeight);
            }else{
                this.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                // On older versions, it is anchored at the bottom and only resized.
                this.update(gWidth, gHeight - wHeight);
            }
        }
	}

	/**
	 * メニュー表示前の再配置処理.
	 */
	abstract protected void arrange();
	/**
	 * レイアウトを読み込んで返す.
	 */
	abstract protected View loadView(MazecIms ims);
}
