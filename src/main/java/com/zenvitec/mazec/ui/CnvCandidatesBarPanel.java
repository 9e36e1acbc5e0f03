/*
 * Shows conversion candidates as a horizontal strip of cells and turns taps into selections.
 * setCnvResult takes the candidate list from a ConvertResult and lays cells out left to right,
 * each recording its pixel span, optionally stopping once a width is passed; getCandidateCellAt
 * lays out the remaining cells when it is asked for one that is not laid out yet. onMeasure sizes
 * the view to the last laid-out cell, and onDraw paints, in order, the background, the pressed
 * cell, the current-candidate underline, then text and separators. A press is tracked on one cell
 * and reported through Listener.onSelect only if the finger lifts inside that same cell, while the
 * current index can be stepped, reset and committed through the public methods. init must run
 * before any layout or drawing because it creates the Paints and reads the sizes.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

/**
 * 変換候補の表示を行うパネル (View)
 */
public class CnvCandidatesBarPanel extends View {
    /**
     * 内部クラス 1 候補分を表す
     */
    private static class CandidateCell {
        /**
         * left and right are pixel bounds in panel coordinates, with right exclusive in hit tests;
         * layout leaves a 4-pixel gap between one cell's right and the next cell's left.
         */
        int left;    ///< セルの左端
        int right;    ///< セルの右端
        /**
         * word is what the listener receives on selection; the layout field below is built only
         * for strings that contain emoji and stays null otherwise, and onDraw uses that null to
         * choose drawText instead.
         */
        MmjiWord word;    ///< 文字

        /**
         * テキストレイアウト
         */
        Layout layout;
    }

    //================================================
    /** セルのリスナー */
    public interface Listener {
        /**
         * 変換候補が選択された
         *
         * @param word : MmjiWord 選ばれた変換結果
         */
        public abstract void onSelect(MmjiWord word);

        /**
         * カレントの変換候補が変更された
         *
         * @param index : カレントの変換候補のインデックス (0 始まり)
         */
        public abstract void onCurrentCandidateChanged(int index);
    }
    //================================================

    /**
     * 選択された変換結果を通知する Listener
     */
    private Listener mListener = null;
    /**
     * 変換結果セルのレイアウト
     */
    private ArrayList<CandidateCell> mCandidatesLayout = new ArrayList<CandidateCell>();
    /**
     * 変換結果セルの個数
     */
    private int mCandsCount = 0;
    /**
     * 変換結果の候補リスト
     */
    List<MmjiWord> mCandidates = null;
    /**
     * 変換ベース
     */
    ConvertResult mConvResult;
    /**
     * 候補リスト表示タイプ
     */
    int[] mListType;

    /**
     * 現在の変換候補インデックス
     */
    private int mCurCandIndex = -1;
    /**
     * 最後に押した変換候補セルのインデックス
     */
    private int mTouchedCellIndex = -1;
    /**
     * タッチ押下中状態
     */
    private boolean mTouchedCellOn = false;

    /**
     * Work 用Rect
     */
    private Rect mWorkRect = new Rect();

    /**
     * 描画処理に使う Paint
     */
    private Paint mPaint;
    /**
     * StaticLayout の描画に使う TextPaint
     */
    private TextPaint mTextPaint;
    /**
     * preferable height (pixel): 表示に必要なおすすめの高さ
     */
    private int mPrefHeight;
    /**
     * 通常時の文字色
     */
    private int mTextColorNormal;
    /**
     * CorrectionList時の文字色
     */
    private int mTextColorCorrection;
    /**
     * 候補文字のサイズ
     */
    private float mTextSize;
    /**
     * 変換候補セルの左右マージン
     */
    private int mTextPadding;

    /**
     * 背景の色 (通常)
     */
    private int mBkColorNormal;
    /**
     * 背景の色 (タッチ中)
     */
    private int mBkColorTouched;
    /**
     * 背景の影の色
     */
    private int mShadowColor;

    /**
     * ハイライトカラー
     */
    private int mHiliteColor = Color.argb(255, 255, 255, 255);

    /**
     * 候補のボーダーの色: 暗い
     */
    private int mBorderColor1;
    /**
     * 候補のボーダーの色: 明るい
     */
    private int mBorderColor2;
    /**
     * 候補のボーダーのマージン
     */
    private int mBorderMargin;

    /**
     * 現在の変換候補の下に引く線の色
     */
    private int mCurLineColor;
    /**
     * 現在の変換候補の下に引く線の高さ
     */
    private int mCurLineHeight;

    //========================================
    /**
     * 指定された文字列が絵文字を含んでいるかを返す
     */
    private static boolean includeEmoji(String s) {
        // Only surrogate chars can be part of a code point above the basic plane, so every other
        // char is skipped without decoding.
        int sLength = s.length();
        for (int i = 0; i < sLength; i++) {
            char ch = s.charAt(i);
            if (Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)) {
                // At a high surrogate followed by its low half, codePointAt returns the full
                // supplementary code point that is then range-checked.
                final int codepoint = s.codePointAt(i);
                // emoji エリア判別
                final int EMOJIS_BEGIN = 0xF3000;
                final int EMOJIS_END = 0xFEBA1;
                // Inclusive range test; the first code point inside it ends the scan with true.
                if (EMOJIS_BEGIN <= codepoint && codepoint <= EMOJIS_END) {
                    return true;
                }
            }
        }
        // Reached for strings with no surrogate in the range, including the empty string.
        return false;
    }
    //========================================

    /**
     * Constructor
     */
    public CnvCandidatesBarPanel(Context context) {
        // Neither constructor sets up paints or sizes; init has to be called before the panel is
        // laid out or drawn.
        super(context);
    }

    //======---------------------------------
    // view initialize
    //======---------------------------------

    /**
     * Constructor
     */
    public CnvCandidatesBarPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //================================================

    /**
     * Initialize
     */
    protected void init(MazecIms context) {
        Resources res = context.getResources();

        // Used by onMeasure as the desired height and returned by getPreferableHeight.
        mPrefHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_h"));

        mTextColorNormal = Color.BLACK;
        mTextColorCorrection = Color.BLUE;
        mTextSize = res.getDimension(RHelper.getResource("dimen.cnv_candates_bar_text_size"));
        mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_text_padding"));

        mBkColorNormal = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_normal"));
        mBkColorTouched = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_touched"));
        mShadowColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_shadow"));

        mBorderColor1 = res.getColor(RHelper.getResource("color.cnv_candidates_bar_border_dark"));
        mBorderColor2 = res.getColor(RHelper.getResource("color.cnv_candidates_bar_border_light"));
        // With a zero margin the separator lines in onDraw run from the top to height - 2, the
        // same as the background rect.
        mBorderMargin = 0;

        mCurLineColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_cur_line"));
        mCurLineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));

        // A single Paint is shared by measuring in layoutCandidatesInWidth and by drawing, so the
        // text size set here keeps the measured cell widths and the drawn text consistent.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mTextSize);

        mPaint = paint;
        // Constructed from mPaint after its setup, so StaticLayout measuring and drawing of emoji
        // cells uses the same text size.
        mTextPaint = new TextPaint(mPaint);
    }

    /**
     * preferable height を返す
     *
     * @return int : preferable height
     */
    public int getPreferableHeight() {
        return mPrefHeight;
    }

    /**
     * 候補文字リストを設定
     *
     * @param convResult : 変換ベース
     * @param listType : 候補リスト表示タイプ
     * @param width : 指定幅内で表示したい場合指定する<br>
     *            \e <= 0 ならすべて表示
     * @return 変換候補表示の幅
     */
    public int setCnvResult(ConvertResult convResult, int[] listType, int width) {
        // Clearing also resets the current, pressed and touched-on state, so a new result starts
        // with no current candidate unless the branch below sets one.
        clearCandidatesLayout();
        mConvResult = convResult;
        mListType = listType;
        if (mConvResult != null) {
            mCandidates = mConvResult.getCandidates(mListType);
            // mCandsCount fixes how many cells can ever be laid out or looked up for this result.
            mCandsCount = mCandidates.size();
            MazecIms mazecIms = MazecIms.getInstance();
            // The first candidate becomes current only when MazecIms is not in reedit and
            // getHwrResult returns non-null; otherwise the index stays -1 from the clear.
            if (!mazecIms.isInReedit() && mazecIms.getHwrResult() != null) {
                mCurCandIndex = 0;
            }
        } else {
            mCandsCount = 0;
            mCandidates = null;
        }
        // Lays out from an empty cell list, so the return value is the right edge of the last cell
        // laid out within width, or 0 when there are no candidates.
        return layoutCandidatesInWidth(width);
    }

    /**
     * 候補セルのリストを得る
     *
     * @return 候補セルのリスト
     */
    private List<CandidateCell> getCandidateCells() {
        return mCandidatesLayout;
    }

    /**
     * 指定位置の候補セルを得る
     *
     * @param i : 取り出す候補セルの index
     * @return 指定された候補セル (レイアウトされてない場合はレイアウトする)<br>
     *         不正な index (範囲外) なら null
     */
    private CandidateCell getCandidateCellAt(int i) {
        // An index is valid against mCandsCount, but a width-limited layout may have stopped
        // early; layoutCandidates then lays out every remaining cell with no limit, so get(i)
        // succeeds.
        if (i >= 0 && i < mCandsCount) {
            if (mCandidatesLayout.size() <= i) {
                layoutCandidates();
            }
            return mCandidatesLayout.get(i);
        } else {
            return null;
        }
    }

    /**
     * 候補リストのレイアウトをクリアして、再描画
     */
    private void clearCandidatesLayout() {
        // requestLayout is needed because onMeasure derives the view width from the last cell's
        // right edge.
        mCandidatesLayout.clear();
        mCurCandIndex = -1;
        mTouchedCellIndex = -1;
        mTouchedCellOn = false;
        requestLayout();
        invalidate();
    }

    /**
     * 候補セルをレイアウト
     */
    public void layoutCandidates() {
        // A width of -1 means no limit, so every cell not yet laid out is appended.
        layoutCandidatesInWidth(-1);
    }

    /**
     * 候補セルを指定幅内にレイアウト
     *
     * @param width : レイアウトする幅 (pixel) <br>
     *            width を超えたところでレイアウトを打ち切る<br>
     *            \c 0 以下なら全候補をレイアウト
     * @return レイアウトされた候補の右端 (pixel) <br>
     *         新たにレイアウトする候補がない場合 \c 0 を返す
     */
    public int layoutCandidatesInWidth(int width) {
        int left;
        // Starts from the number of cells already laid out, so repeated calls append to the list
        // instead of rebuilding it; when all are done it returns 0.
        int i = mCandidatesLayout.size();
        if (i < mCandsCount) {
            Paint paint = mPaint;
            paint.setTextAlign(Paint.Align.LEFT);
            int padding = mTextPadding;
            int padding2 = padding * 2;

            if (i > 0) {
                // Continues 4 pixels after the previous cell, the same gap added after each cell
                // in the loop.
                left = mCandidatesLayout.get(i - 1).right + 4;
            } else {
                left = 0;
            }
            for (; i < mCandsCount; i++) {
                // 各セルの幅を取得
                MmjiWord mmjiWord = mCandidates.get(i);
                String string = mmjiWord.getCandidate();
                int strLen = string.length();
                int cellWidth;
                boolean hasEmoji = includeEmoji(string);
                if (hasEmoji) {
                    // Emoji strings are measured with StaticLayout.getDesiredWidth on mTextPaint
                    // and others with measureText; both are rounded up with ceil and given padding
                    // on each side.
                    cellWidth = (int) Math.ceil(StaticLayout.getDesiredWidth(string, mTextPaint)) + padding2;
                } else {
                    cellWidth = (int) Math.ceil(paint.measureText(string, 0, strLen)) + padding2;
                }
                // Single-character candidates get one more padding, e.g. 20 px of text with
                // padding 6 gives 20 + 12 + 6 = 38.
                if (strLen == 1) cellWidth += padding;
                CandidateCell cell = new CandidateCell();
                cell.left = left;
                left += cellWidth;
                cell.right = left;
                cell.word = mmjiWord;
                if (hasEmoji) {
                    // 絵文字は StaticLayout で描画する
                    cell.layout = new StaticLayout(string, mTextPaint, cell.right - cell.left,
                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
                }
                mCandidatesLayout.add(cell);

                // The cell that crosses width is still added before the break, so it may end
                // beyond width; e.g. width 100 and 40-px cells give 0–40, 44–84, 88–128, and 128
                // is returned.
                if (width > 0 && width < left) break;
                left += 4;
            }
            this.requestLayout();
            this.invalidate();
            // If the loop ends without a break, the returned value includes the trailing 4-pixel
            // gap.
            return left;
        }
        return 0;
    }

    //====----------------------------------------------------
    // タッチ操作
    //====----------------------------------------------------

    /**
     * イベントオーバーライド
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action is reported to MazecIms before it is dispatched here.
        MazecIms context = MazecIms.getInstance();
        context.notifyInputViewTouched();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchEnd(event);
                break;
        }
        // Returning true for every action, including DOWN, keeps the following MOVE, UP and CANCEL
        // events of the gesture coming to this view.
        return true;
    }

    /**
     * ポジションから候補セルのインデックスを得る。<br>
     * 現状垂直はセルが一つなので無視する。
     *
     * @param x
     *          int セルを取得する X 座標 (PANEL 上)
     * @param y
     *          int セルを取得する Y 座標 (PANEL 上)
     * @return セルのインデックス (0...)<br>
     *  セルが存在しない場合は -1 を返す
     */
    private int position2cellIndex(float x, float y) {
        int cellIndex = -1;

        // A y outside the view height yields -1 whatever x is.
        if ((0 <= y) && (y < getHeight())) {
            List<CandidateCell> cellList = getCandidateCells();
            int cellNum = cellList.size();
            // Only laid-out cells are searched, and the first whose right exceeds x wins, so a
            // point in a gap maps to the next cell; e.g. cells 0–40 and 44–84 put x = 42 in cell
            // 1, and x past the last right gives -1.
            for (int i = 0; i < cellNum; i++) {
                if (x < cellList.get(i).right) {
                    cellIndex = i;
                    break;
                }
            }
        }

        return cellIndex;
    }

    /**
     * ポジションがセル範囲内か確認する。<br>
     * 現状垂直はセルが一つなので無視する。
     *
     * @param x
     *          int セルを取得する X 座標 (PANEL 上)
     * @param y
     *          int セルを取得する Y 座標 (PANEL 上)
     * @param cellIndex
     *          int 確認するセルのインデックス
     * @return true: ポジションがセル範囲内 / false: セル範囲外
     */
    private boolean positionInCell(float x, float y, int cellIndex) {
        boolean inCell = false;

        if ((0 <= y) && (y < getHeight())) {
            CandidateCell cell = getCandidateCellAt(cellIndex);
            // Unlike position2cellIndex, this needs x inside [left, right), so a gap does not
            // count; a negative or out-of-range index gets a null cell and returns false.
            if ((cell != null) && ((cell.left <= x) && (x < cell.right))) {
                inCell = true;
            }
        }

        return inCell;
    }

    /**
     * イベント呼び出し
     *
     * @param event
     *          MotionEvent
     */
    private void onTouchStart(MotionEvent event) {
        // The index is -1 when the press lands outside all cells; mTouchedCellOn is still set, but
        // invalidation and the pressed-background drawing both do nothing for -1.
        mTouchedCellIndex = position2cellIndex(event.getX(), event.getY());
        mTouchedCellOn = true;
        invalidateCellAt(mTouchedCellIndex);
    }

    /**
     * イベント呼び出し
     *
     * @param event
     *          MotionEvent
     */
    private void onTouchEnd(MotionEvent event) {
        // Nothing happens on release unless the press started on a cell.
        if (mTouchedCellIndex >= 0) {
            if (mTouchedCellOn) {
                invalidateCellAt(mTouchedCellIndex);
            }
            int index = mTouchedCellIndex;
            // Press state is cleared before the listener is called, so a call back into this panel
            // from onSelect finds no pressed cell.
            mTouchedCellIndex = -1;
            mTouchedCellOn = false;

            // The release point is tested against the cell that was pressed, so sliding onto
            // another cell and lifting there selects nothing.
            boolean inCell = positionInCell(event.getX(), event.getY(), index);

            if (inCell) {
                if (mListener != null) {
                    CandidateCell cell = getCandidateCellAt(index);
                    if (cell != null) {
                        // The click sound plays only when a listener is set and the cell exists.
                        playSoundEffect(SoundEffectConstants.CLICK);
                        mListener.onSelect(cell.word);
                    }
                }
            }
        }
    }

    /**
     * イベント呼び出し
     *
     * @param event
     *          MotionEvent
     */
    private void onTouchMove(MotionEvent event) {
        if (mTouchedCellIndex >= 0) {
            boolean inCell = positionInCell(event.getX(), event.getY(), mTouchedCellIndex);
            if (mTouchedCellOn != inCell) { // ポジションが範囲内から外 / 範囲外から内のいずれかになった
                // The pressed highlight is repainted only when the pointer crosses the cell
                // boundary, not on every move.
                mTouchedCellOn = inCell;
                invalidateCellAt(mTouchedCellIndex);
            }
        }
    }

    /**
     * イベント呼び出し
     *
     * @param event
     *          MotionEvent
     */
    private void onTouchCancel(MotionEvent event) {
        // Cancel clears the press and repaints the cell without notifying the listener.
        if (mTouchedCellIndex >= 0) {
            if (mTouchedCellOn) {
                invalidateCellAt(mTouchedCellIndex);
            }
            mTouchedCellIndex = -1;
            mTouchedCellOn = false;
        }
    }

    //====----------------------------------------------------
    // drawing
    //====----------------------------------------------------

    /**
     * イベントオーバーライド
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The clip bounds are kept in mWorkRect so the loop below draws only cells touching the
        // dirty area, such as the single column invalidated by invalidateCellAt.
        canvas.getClipBounds(mWorkRect);
        int width = this.getWidth();
        int height = this.getHeight();

        Paint paint = mPaint;

        //#### まず Back 全体をざっと描く
        canvas.drawColor(mBkColorNormal);
        // The shadow applies only to this background rect, which stops 2 pixels above the bottom;
        // clearing it afterwards keeps text and lines unshadowed.
        paint.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
        paint.setColor(mBkColorNormal);
        canvas.drawRect(0, 0, width, height-2, paint);
        paint.clearShadowLayer();

        // Samsung では highlight 線を上部に表示
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            paint.setColor(mHiliteColor);
            canvas.drawRect(0, 0, width, 1, paint);
        }

        //====#### 実際に表示させる変換

        // 0 個の場合はこれ以上のことはしない
        if (mCandsCount <= 0) {
            return;
        }

        //==== タッチ中の候補背景を表示 (カレントの候補の下に描く)
        if (mTouchedCellOn) {
            // The pressed background is drawn before the underline and text so both stay on top of
            // it.
            CandidateCell cell = getCandidateCellAt(mTouchedCellIndex);
            if (cell != null) {
                drawTouchedCandidateBack(canvas, paint, cell.left, 0, cell.right, height - 2);
            }
        }

        //==== current candidate の表示

        CandidateCell currentCell = getCandidateCellAt(mCurCandIndex);
        // The underline is drawn only when the current index is in range; -1 gives a null cell.
        if (currentCell != null) {
            // 下線
            drawCurrentCandidateBack(canvas, paint, currentCell.left, 0, currentCell.right, height - 2);
        }

        //==== 変換候補全体の表示 (current 表示の上に表示する)

        // paint の設定
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centers the text vertically; ascent is negative, e.g. height 40, ascent -15, descent 4
        // gives 20 - (-11) / 2 = 25.5.
        float baseline_y = height / 2.0f - (fm.ascent + fm.descent) / 2.0f;
        float line_top = mBorderMargin;
        // Separator lines end 2 pixels above the bottom, matching the background rect.
        float line_bottom = height - 2 - mBorderMargin;

        // ひとつ ひとつを 描く
        for (CandidateCell cell : getCandidateCells()) {
            // work rect と重なってるか
            if ((cell.right >= mWorkRect.left) && (mWorkRect.right >= cell.left)) {

                // Cells are drawn only when their span touches the clip rect, with both ends of
                // the test inclusive.
                String cand = cell.word.getCandidate();
                int right = cell.right;

                if (cell.layout != null) {
                    // align: left
                    paint.setTextAlign(Paint.Align.LEFT);
                    // color
                    paint.setColor(mTextColorNormal);
                    // translate
                    canvas.save();
                    // A StaticLayout draws from its own origin, so the canvas is moved to the
                    // cell's left edge and centered vertically with integer division, then
                    // restored so later cells are unaffected.
                    canvas.translate(cell.left, (height - cell.layout.getHeight()) / 2);
                    // draw
                    cell.layout.draw(canvas);
                    canvas.restore();
                    // align: centering
                    paint.setTextAlign(Paint.Align.CENTER);
                } else {
                    int color = mTextColorNormal;
                    // 訂正候補は別の色で描く
                    if (cell.word.getWordType() == 5) {
                        color = mTextColorCorrection;
                    }

                    paint.setColor(color);

                    // Horizontal centering relies on CENTER alignment, which is why the emoji
                    // branch switches back to it after drawing.
                    canvas.drawText(cand, 0, cand.length(), (cell.left + right) / 2f, baseline_y, paint);
                }

                float x = right + 0.5f;
                paint.setColor(mBorderColor1);
                canvas.drawLine(x, line_top, x, line_bottom, paint);
                x = right + 0.5f + 2f;
                paint.setColor(mBorderColor2);
                canvas.drawLine(x, line_top, x, line_bottom, paint);
            }
        }
    }

    /**
     * drawing internal method.<br>
     * カレントの候補の下に引く線
     */
    protected void drawCurrentCandidateBack(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
        // The underline is mCurLineHeight tall and sits on the bottom of the rect passed in, which
        // onDraw ends at height - 2; top is not used.
        paint.setColor(mCurLineColor);
        canvas.drawRect(left, bottom - mCurLineHeight, right, bottom, paint);
    }

    /**
     * drawing internal method.<br>
     * touch down 時の背景の表示
     */
    protected void drawTouchedCandidateBack(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
        // Fills the whole passed rect with the touched background color.
        paint.setColor(mBkColorTouched);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    //================================================
    // API

    /**
     * set listener
     */
    public void setListener(Listener l) {
        // The listener receives onSelect from taps and commitCurrentCandidate, and
        // onCurrentCandidateChanged from setCurrentCandidateToNext; null stops both.
        mListener = l;
    }

    /**
     * カレントの候補を確定し listener に通知する
     *
     * @return : true: 通知した<br>
     * false: カレントの候補なし、あるいは listener が設定されていない
     */
    public boolean commitCurrentCandidate() {
        // Committing neither plays a sound nor clears the current index.
        if (mListener == null) {
            return false;
        } else {
            CandidateCell cell = getCandidateCellAt(mCurCandIndex);
            if (cell == null) {
                return false;
            } else {
                mListener.onSelect(cell.word);
                return true;
            }
        }
    }

    /**
     * カレントの候補が存在する
     *
     * @return : \c カレントの候補が存在する
     */
    public boolean hasCurrentCandidate() {
        // True only for an index in 0..mCandsCount-1; the lookup may lay out all remaining cells.
        return getCandidateCellAt(mCurCandIndex) != null;
    }

    /**
     * カレントの候補を次に進める (listener に通知する)
     */
    public void setCurrentCandidateToNext() {
        // Does nothing when there are no candidates.
        if (mCandsCount > 0) {
            if (mCurCandIndex < 0) {
                // Moving from no current candidate to index 0 has no old underline to erase.
                mCurCandIndex = 0;
            } else {
                // 前の下線描画を無効化
                invalidateCellAt(mCurCandIndex);
                mCurCandIndex++;
                // Wraps around, e.g. with 3 candidates index 2 becomes 3 % 3 = 0.
                mCurCandIndex = mCurCandIndex % mCandsCount;
            }
            // 新しい下線描画を無効化
            invalidateCellAt(mCurCandIndex);

            if (mListener != null) {
                mListener.onCurrentCandidateChanged(mCurCandIndex);
            }
        }
    }

    /**
     * カレントの候補をリセット
     */
    public void resetCurrentCandidate() {
        if (mCurCandIndex >= 0) {
            // 下線を非表示にする
            invalidateCellAt(mCurCandIndex);
            // The old column is invalidated before the index is cleared, so the next draw removes
            // its underline.
            mCurCandIndex = -1;
        }
    }

    /**
     * 指定の候補を無効化する
     *
     * @param index : 無効化する候補
     */
    private void invalidateCellAt(int index) {
        // Only the cell's column is invalidated, at full height; -1 or an out-of-range index is
        // ignored.
        CandidateCell cell = getCandidateCellAt(index);
        if (cell != null) {
            this.invalidate(cell.left, 0, cell.right, getHeight());
        }
    }

    /**
     * 候補が存在するかどうか
     *
     * @return : true: 候補がある / false: 候補なし
     */
    public boolean hasCandidates() {
        // Counts candidates from the result, not cells laid out so far.
        return mCandsCount > 0;
    }

    /**
     * インデックス指定による候補 (MmjiWord) の取得<br>
     * 不正な index の場合は null
     *
     * @param index : 候補のインデックス
     */
    public MmjiWord getCandidateAt(int index) {
        // Returns null for an invalid index; a valid one may trigger layout of the remaining
        // cells.
        CandidateCell cell = getCandidateCellAt(index);
        if (cell != null) {
            return cell.word;
        } else {
            return null;
        }
    }

    /**
     * 指定された Index の候補 Rect を返す
     *
     * @param index
     *          候補のインデックス
     * @return Rect : 候補の矩形<br>
     *          指定された index の候補がない場合は null
     */
    public Rect getCandidateRectAt(int index) {
        CandidateCell cell = getCandidateCellAt(index);
        if (cell != null) {
            // A new Rect on each call, in panel coordinates, spanning the full view height.
            return new Rect(cell.left, 0, cell.right, getHeight());
        } else {
            return null;
        }
    }

    /**
     * @param widthMeasureSpec
     *          int
     * @param heightMeasureSpec
     *          int
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //================================================
        // decide width

        int width = 0;
        // mPrefHeight is the desired height; resolveSize then fits both sizes to the parent's
        // specs.
        int height = mPrefHeight;

        int count = mCandidatesLayout.size();
        if (count > 0) {
            // Only laid-out cells count, so a width-limited layout measures narrower, and with no
            // cells the desired width is 0.
            width = mCandidatesLayout.get(count - 1).right;
        }

        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
