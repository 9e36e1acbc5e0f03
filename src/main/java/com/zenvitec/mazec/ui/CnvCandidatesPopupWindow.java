/*
 * Shows the candidate list in a PopupWindow laid over an anchor view and records which word the
 * user picks. The constructor inflates the layout, dismisses on touches that reach the root
 * outside the inner layout, consumes touches inside that inner layout, and dismisses from an
 * optional close button. popup sizes the inner layout to the anchor's height, binds the
 * ConvertResult to the CnvCandidatesView at 90% of the anchor width, registers itself as that
 * view's select listener and shows the window at the anchor's screen position. onSelect stores the
 * word and dismisses, so callers read getSelectedWord once the window is closed.
 */
package com.zenvitec.mazec.ui;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

/**
 * 変換結果の候補 Viewを包む PopupWindow
 */
public class CnvCandidatesPopupWindow extends PopupWindow implements CnvCandidatesView.OnSelectListener {
    /**
     * スクロールしたときのフェードの色
     */
    static private int mScrollerEdgeColor = MazecIms.getInstance().getResources()
            .getColor(RHelper.getResource("color.color_cnv_candidates_fading_edge"));

    /**
     * 変換候補スクロールView
     */
    private ExtScrollView mScrollView = null;
    /**
     * 変換候補View
     */
    private CnvCandidatesView mCnvCandView = null;
    /**
     * 選択されたMmjiWord
     */
    private MmjiWord mSelectedWord = null;

    /**
     * Constructor
     */
    public CnvCandidatesPopupWindow(MazecIms context) {
        super(context);
        View popView = context.getLayoutInflater().inflate(RHelper.getResource("layout.cnv_candidates_popup_na"), null);

        // Popupの範囲外の領域にタッチした場合、ここに来る。Popupを閉じる
        popView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reached only for touches not consumed by the inner layout, and closes the popup.
                dismiss();
                return true;
            }
        });

        LinearLayout linearLayoutTop = (LinearLayout) popView.findViewById(RHelper.getResource("id.linearLayoutTop"));

        // Popup内のタッチは消費して閉じないようにする
        linearLayoutTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming here keeps touches inside the inner layout from reaching the root
                // listener that dismisses.
                return true;
            }
        });

        setContentView(popView);

        //============================================================
        // 背景とタッチイベント発行可否の設定
        //============================================================
        setBackgroundDrawable(null);
        setTouchable(true);
        // Outside touches are delivered to the window as well.
        setOutsideTouchable(true);

        //============================================================
        // 各ビュー取得
        //============================================================
        TextView closeButton = (TextView) popView.findViewById(RHelper.getResource("id.btn_candi_close"));
        // The close button is optional in the layout; without it only outside touches or a
        // selection close the popup.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        mScrollView = (ExtScrollView) popView.findViewById(RHelper.getResource("id.scrollView"));
        if (mScrollView != null) {
            mScrollView.setFadingEdgeColor(mScrollerEdgeColor);
        }
        mCnvCandView = (CnvCandidatesView) popView.findViewById(RHelper.getResource("id.cnv_candidates_view"));
    }

    /**
     * 選択された Word の取得
     *
     * @return MmjiWord
     */
    public MmjiWord getSelectedWord() {
        return mSelectedWord;
    }

    /**
     * PopupWindowを表示する
     *
     * @param anchor : PopupWindowを表示する View
     * @param convResult : PopupWindowに表示する変換候補
     * @param listType : 候補リスト表示タイプ
     */
    public void popup(View anchor, ConvertResult convResult, int[] listType) {
        // The candidate view gets 90% of the anchor width, e.g. anchor 1000 px gives candWidth
        // 900.
        int widthHeightRate = 90;
        int popUpWidth = 0;
        int popUpHeight = 0;
        int heightOffset = 0;

        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            // The extra height is added only for the vendor selected in BuildConfig.
            heightOffset = MazecIms.getInstance().getResources()
                    .getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
        }

        popUpWidth = anchor.getWidth();
        popUpHeight = anchor.getHeight() + heightOffset;

        int candWidth = popUpWidth * widthHeightRate / 100;

        Rect anchorRect = new Rect();
        // Nothing is bound or shown when the anchor has no visible area on screen.
        if (anchor.getGlobalVisibleRect(anchorRect)) {
            LinearLayout linearLayouTop = (LinearLayout) this.getContentView().findViewById(
                    RHelper.getResource("id.linearLayoutTop"));
            {
                ViewGroup.LayoutParams params = linearLayouTop.getLayoutParams();
                params.height = popUpHeight;
                linearLayouTop.setLayoutParams(params);
            }

            mCnvCandView.initView(convResult, listType, candWidth);
            mCnvCandView.setOnSelectListener(this);

            // Clipping is disabled so the window keeps the anchor's global top-left coordinates,
            // which NO_GRAVITY uses as is.
            setClippingEnabled(false);
            showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.top);
            // The window size is applied after showing: anchor width and the possibly enlarged
            // height.
            this.update(popUpWidth, popUpHeight);
        }
    }

    /**
     * 変換候補が選択されたときのイベントハンドラ
     */
    @Override
    public void onSelect(MmjiWord mmjiWord) {
        // The word is stored before dismiss so getSelectedWord already returns it once the window
        // has closed.
        mSelectedWord = mmjiWord;
        dismiss();
    }

    /**
     * カレントの候補のインデックスを設定し、現在の位置まで自動的にスクロールさせる
     *
     * @param index : カレントの候補インデックス
     */
    public void setCurrentCandidateIndex(int index) {
        mCnvCandView.setCurrentCandidateIndex(index);
        Rect cellRect = mCnvCandView.getCandidateRect(index);
        if (cellRect != null) {
            // Scrolls only as far as needed to bring the cell into view, animated rather than
            // immediate; an index with no cell is ignored.
            mScrollView.requestChildRectangleOnScreen(mCnvCandView, cellRect, false);
        }
    }
}
