/*
 * Shows the recognizer's candidates for one handwritten character as a popup of coloured cells and
 * reports which one the user taps. initView must run first: it fills mCells with rectangles and
 * sets mWidth and mHeight, using wrapped variable-width rows for Latin locales and, for other
 * locales, a fixed grid of square cells with an optional last row of multi-character alternatives.
 * Each background colour comes from a character category, resolved against the previous stroke's
 * category and mapped to colours loaded once into static fields. onDraw paints mCells, and a press
 * and release in one cell records its text or alternatives and notifies the listener.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidate;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwCharacterCategorizer;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HwrCandidatesView extends View {
    /**
     * Guards the one-time load of the static colours below; once it is set, later contexts are
     * never read.
     */
    private static boolean initColors = false;
    /**
     * Filled by initColors the first time category2bkcolor runs and shared by all instances; they
     * read 0 before that.
     */
    public static int colorKanji;
    public static int colorHiragana;
    public static int colorKatakana;
    public static int colorAlphabetJa;
    public static int colorAlphabetEn;
    public static int colorNumber;
    public static int colorSymbol;
    public static int colorUndefined;
    public static int colorSelectedCandidate;
    public static int colorUnselectedCandidate;
    public static int colorKanjiChinese;
    public static int colorHangul;

    /**
     * Grey used for the drop shadow under each cell's background in onDraw.
     */
    private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

    /**
     * This is the view's own listener type, not View.OnClickListener; while it is null a tap still
     * records the selection, but no sound plays and no callback fires.
     */
    private OnClickListener mOnClickListener = null;
    /**
     * Created only by the non-Latin layout when alternatives exist; it maps each alternative cell
     * to the candidate list it stands for. CandidateCell keeps Object's equals and hashCode, so
     * lookups match by cell identity.
     */
    private HashMap<CandidateCell, List<HwCandidates>> mAltCandidatessMap = null;

    /**
     * Cells in layout order; hit-testing and drawing both walk this list, so the first cell
     * containing a point wins.
     */
    private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();
    /**
     * Popup size set by initView and reported by onMeasure; both stay 0 until initView runs.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mColCnt;
    private int mRowCnt;
    private float mTextSize;
    private int mRectSize;
    private int mRectPadding;
    private Paint mPaint;
    private float mFontDeltaY; // baseline offset from the cell top that centers the text vertically
    /**
     * Result of the last tap: either mSelectedStr holds a normal cell's text and mAltCandidates is
     * null, or the reverse for an alternative cell.
     */
    private String mSelectedStr = null;
    private List<HwCandidates> mAltCandidates = null;

    /**
     * Index in mCells of the cell hit on ACTION_DOWN, or -1 when the press missed every cell.
     */
    private int mTouchedCellIndex;

    /**
     * Loads every static colour from resources on the first call only; later calls return at once,
     * whatever context they pass.
     */
    private static void initColors(Context context) {
        if (!initColors) {
            Resources r = context.getResources();
            colorKanji = r.getColor(RHelper.getResource("color.bkcolor_kanji"));
            colorHiragana = r.getColor(RHelper.getResource("color.bkcolor_hiragana"));
            colorKatakana = r.getColor(RHelper.getResource("color.bkcolor_katakana"));
            colorAlphabetJa = r.getColor(RHelper.getResource("color.bkcolor_alphabet_ja"));
            colorAlphabetEn = r.getColor(RHelper.getResource("color.bkcolor_alphabet_en"));
            colorNumber = r.getColor(RHelper.getResource("color.bkcolor_number"));
            colorSymbol = r.getColor(RHelper.getResource("color.bkcolor_symbol"));
            colorUndefined = r.getColor(RHelper.getResource("color.bkcolor_undefined"));
            
            colorSelectedCandidate   = r.getColor(RHelper.getResource("color.txtcolor_selected_hw_candidate"));
            colorUnselectedCandidate = r.getColor(RHelper.getResource("color.txtcolor_unselected_hw_candidate"));

            colorKanjiChinese = r.getColor(RHelper.getResource("color.bkcolor_kanji_chinese"));
            colorHangul = r.getColor(RHelper.getResource("color.bkcolor_hangul"));

            initColors = true;
        }
    }

    public HwrCandidatesView(Context context) {
        super(context);
        init(context);
    }

    public HwrCandidatesView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    /**
     * Reads the grid shape, text size and cell metrics from resources and builds the single Paint
     * used for both fills and centred text.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        mColCnt = res.getInteger(RHelper.getResource("integer.hwr_candidates_popup_col_count"));
        mRowCnt = res.getInteger(RHelper.getResource("integer.hwr_candidates_popup_row_count"));
        mTextSize = res.getDimension(RHelper.getResource("dimen.hwr_candidates_popup_text_size"));
        mRectSize = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_size"));
        mRectPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_padding"));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mTextSize);
        // Centre alignment lets onDraw pass the cell's horizontal midpoint as the text x.
        paint.setTextAlign(Paint.Align.CENTER);
        mPaint = paint;

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so with rectSize 40, ascent -20 and descent 5 this gives 20 + 7.5 =
        // 27.5, placing the glyph box from 7.5 to 32.5, centred on 20.
        mFontDeltaY = mRectSize/2.0f - (fm.ascent + fm.descent)/2.0f;
    }

    /**
     * Builds the cell layout for the candidates of stroke strokeIndex; x is the width Latin rows
     * may use and is ignored by the grid layout, while preBkcolor is handed to the categorizer
     * when colours are chosen.
     */
    public void initView(HwRecognitionResult result, int strokeIndex, int preBkcolor, int x, String locale) {
        if (LocaleUtil.isLatinLanguage(locale)) {
            initViewForLatin(result, strokeIndex, preBkcolor, x, locale);
        } else {
            initViewForJAJP(result, strokeIndex, preBkcolor, locale);
        }
    }

    /**
     * Lays candidates left to right in at most mRowCnt rows, each cell as wide as its text plus 10
     * pixels but no narrower than mRectSize; candidates still left after the last row are not
     * shown.
     */
    private void initViewForLatin(HwRecognitionResult result, int strokeIndex, int preBkcolor, int x, String locale) {
        final MazecIms _mazecIms = MazecIms.getInstance();
        List<HwCandidates> candidatesL = result.getCandidatesList();
        HwCandidates candidates = candidatesL.get(strokeIndex);

        String mpc = candidates.getMostProbableCandidate().text;
        // Category of the previous stroke's best candidate, or -1 for the first stroke; it breaks
        // ties when a candidate fits several categories.
        int pre = -1;
        if (0 < strokeIndex) {
            pre = getCategory(candidatesL, strokeIndex-1, preBkcolor, locale);
        }

        int rectSize = mRectSize;
        int rectPadding = mRectPadding;
        int candIdx = 0;
        int candCnt = candidates.getCount();
        int rowCnt = mRowCnt;

        int left, top, right;
        top = rectPadding;

        int maxWidth = 0;
        String cand;
        boolean forExit = false;
        for (int row = 0; row < rowCnt && !forExit; ++row) {
            left = rectPadding;

            while (true) {
                if (candIdx >= candCnt) {
                    // done
                    forExit = true;
                    break;
                }
                cand = candidates.getCandidateAt(candIdx).text;
                final int length = cand.length();
                float textWidth = mPaint.measureText(cand, 0, length);
                // Example: text measuring 33.2 gives 34 + 10 = 44, which is kept because it
                // exceeds a rectSize of 40; text measuring 12 gives 22 and is raised to 40.
                int width = (int)Math.ceil(textWidth) + 10;
                if (width < rectSize) {
                    width = rectSize;
                }
                right = left + width;
                // A cell overflows when its right edge plus the trailing padding passes x.
                boolean overwidth = right + rectPadding > x;
                // An overflowing cell that is not first in its row moves to the next row without
                // being consumed; if it is first, it is placed anyway so the loop always advances.
                if (overwidth && left != rectPadding) {
                    // continue on the next row
                    break;
                }

                CandidateCell cell = new CandidateCell();
                cell.text = cand;
                cell.bkColor = getBkColor(_mazecIms, cand, preBkcolor, pre, locale);
                cell.txtColor = (mpc.equals(cand)? colorSelectedCandidate : colorUnselectedCandidate);
                cell.left = left;
                cell.top = top;
                cell.right = right;
                cell.bottom = cell.top + rectSize;
                mCells.add(cell);

                ++candIdx;
                // Setting left to x makes this row count as full width in maxWidth and ends the
                // row.
                if (overwidth) {
                    // a candidate wider than the view takes the whole row
                    left = x;
                    break;
                }
                left = cell.right + rectPadding;
            }
            // This also runs for the row in which the candidates ran out, so that row's width
            // still reaches maxWidth.
            top += rectSize + rectPadding;
            // left is now the next free x, trailing padding included, so maxWidth becomes the
            // widest row's extent.
            if (maxWidth < left) maxWidth = left;
        }
         
        // The popup is at least 80% of x wide: with x 500 the floor is 400, so rows reaching 300
        // give 402 and rows reaching 450 give 452.
        int maxWidthLimit = (int)(x * 0.8); // Relax margin:0.8
        if (maxWidth > maxWidthLimit) {
            mWidth = maxWidth + 2; // Margin:1*2
        } else {
            mWidth = maxWidthLimit + 2; // Margin:1*2 
        }
        // Height always covers mRowCnt rows, even when fewer are filled.
        mHeight = rectPadding + (rectSize + rectPadding) * mRowCnt;
    }

    /**
     * Places candidates row by row into a grid of mColCnt square cells per row; when the
     * recognizer offers alternatives for this character's stroke range, the last row is kept for
     * them.
     */
    private void initViewForJAJP(HwRecognitionResult result, int strokeIndex, int preBkcolor, String locale) {
        final MazecIms _mazecIms = MazecIms.getInstance();
        List<HwCandidates> candidatesL = result.getCandidatesList();
        HwCandidates candidates = candidatesL.get(strokeIndex);

        /** calculate to display */
        String mpc = candidates.getMostProbableCandidate().text;
        List<List<HwCandidates>> altCandidatesL = result.getAltCandidates(candidates.firstStrokeIndex(), candidates.lastStrokeIndex());

        // An empty list means no alternative row, and the map stays null.
        boolean dispAltCandidates = (0 < altCandidatesL.size() ? true : false);
        if (dispAltCandidates) mAltCandidatessMap = new HashMap<CandidateCell, List<HwCandidates>>();
        int pre = -1;
        if (0 < strokeIndex) {
            pre = getCategory(candidatesL, strokeIndex-1, preBkcolor, locale);
        }

        int rectSize = mRectSize;
        int rectPadding = mRectPadding;
        int cellSize = rectSize + rectPadding;
        int candIdx = 0;
        int candCnt = candidates.getCount();
        int rowCnt = mRowCnt;
        int colCnt = mColCnt;
        int left, top;

        left = rectPadding;
        top = rectPadding;
        HwCandidate cand;
        int row = 0, col = 0;
        boolean forExit = false;
        // The loop's ++row still runs after the inner break, so row ends as the first row without
        // candidate cells, whether the candidates ran out mid-row, at a row start, or filled every
        // allowed row.
        for (row = 0; row < (dispAltCandidates? rowCnt - 1: rowCnt) && !forExit; ++row) {
            for (col = 0; col < colCnt; ++col) {
                if (candIdx < candCnt) {
                    cand = candidates.getCandidateAt(candIdx);
                    candIdx += 1;
                } else {
                    if (col == 0) {
                        // the empty row is reused for the alternative candidates
                        --row;
                    }
                    forExit = true;
                    break;
                }

                CandidateCell cell = new CandidateCell();
                cell.text = cand.text;
                cell.bkColor = getBkColor(_mazecIms, cand.text, preBkcolor, pre, locale);
                cell.txtColor = (mpc.equals(cand.text)? colorSelectedCandidate : colorUnselectedCandidate);
                cell.left = left + col * cellSize;
                cell.top  = top  + row * cellSize;
                cell.right  = cell.left + rectSize;
                cell.bottom = cell.top  + rectSize;
                mCells.add(cell);
            }
        }
        // Row width limit for alternatives, one cellSize per column: with cellSize 44 and 5
        // columns, no cell may end past 220.
        int maxWidth = cellSize * colCnt;

        int candIdx2 = 0;
        int candCnt2 = altCandidatesL.size();
        StringBuilder sb = new StringBuilder();
        // Starts at the first row without candidate cells and runs to mRowCnt; left restarts at
        // the padding on each row.
        for (; row < rowCnt; ++row) {
            left = rectPadding;
            top = rectPadding;
            // col only bounds the attempts per row; each pass places at most one alternative,
            // packed by its own width.
            for (col = 0; col < colCnt; ++col) {
                if (candIdx2 < candCnt2) {
                    List<HwCandidates> alts = altCandidatesL.get(candIdx2);
                    sb.setLength(0);
                    // The alternative's label joins the best candidate of each of its segments.
                    for (HwCandidates alt: alts) {
                        sb.append(alt.getMostProbableCandidate().text);
                    }
                    String altCandStr = sb.toString();
                    final int length = altCandStr.length();

                    int width;
                    // A one-character label keeps the square size without being measured.
                    if (length == 1) {
                        width = rectSize;
                    } else {
                        float textWidth = mPaint.measureText(altCandStr, 0, length);
                        width = (int)Math.ceil(textWidth) + 10;
                    }
                    if (width < rectSize) {
                        width = rectSize;
                    }
                    // A label that does not fit the rest of this row is not consumed, so it is
                    // tried again from the row start on the next row.
                    if (left + width > maxWidth) {
                        continue;
                    }

                    CandidateCell cell = new CandidateCell();
                    cell.text   = altCandStr;
                    // -1 is opaque white in Android's ARGB ints, so alternative cells do not use a
                    // category colour.
                    cell.bkColor = -1;
                    cell.txtColor = colorUnselectedCandidate;
                    cell.left   = left;
                    cell.top    = top + row * cellSize;
                    cell.right  = left + width;
                    cell.bottom = top + row * cellSize + rectSize; 
                    mCells.add(cell);
                    left += (width + rectPadding);
                    // Registers the cell so that a tap on it returns this alternative list instead
                    // of text.
                    mAltCandidatessMap.put(cell, alts); 
                    candIdx2++;
                }
            }
        }
         
        // The size depends only on the configured grid, not on how many cells were filled.
        mWidth = cellSize * mColCnt + rectPadding + 2; // Margin:1*2
        mHeight = rectPadding + cellSize * mRowCnt;
    }

    /**
     * Ignores the parent's constraints and asks for exactly the size initView computed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    public int getDispWidth() {
        return mWidth;
    }

    public int getDispHeight() {
        return mHeight;
    }

    /**
     * Notifies the input method of every touch and consumes all events; only down and up are acted
     * on, so a tap counts only if it starts and ends in one cell.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MazecIms.getInstance().notifyInputViewTouched();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchEnd(event);
                break;
        }
        return true;
    }

    /**
     * Hit-tests the press against each cell's half-open rectangle and keeps the first match.
     */
    private void onTouchStart(MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();
        mTouchedCellIndex = -1;

        ArrayList<CandidateCell> cells = mCells;
        int cln = cells.size();

        for (int i = 0; i < cln; ++i) {
            CandidateCell c = cells.get(i);
            if (c.left <= ex && ex < c.right && c.top <= ey && ey < c.bottom) {
                mTouchedCellIndex = i;
                break;
            }
        }
    }

    /**
     * Acts only when the release is still inside the cell that was pressed; the selection is
     * updated even without a listener, but the click sound and callback need one.
     */
    private void onTouchEnd(MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();
        if (0 <= mTouchedCellIndex) {
            CandidateCell _cell = mCells.get(mTouchedCellIndex);
            if (_cell.left <= ex && ex < _cell.right &&
                _cell.top  <= ey && ey < _cell.bottom) {
                if (mAltCandidatessMap != null && mAltCandidatessMap.containsKey(_cell)) {
                    mSelectedStr = null;
                    mAltCandidates = mAltCandidatessMap.get(_cell);
                } else {
                    mSelectedStr = _cell.text;
                    mAltCandidates = null;
                }
                if (mOnClickListener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    mOnClickListener.onClick(this);
                } 
            }
        }
    }


    /**
     * Returns the chosen category of each list's best text, one entry per list, filled by the
     * recursive helper starting from the last index; an empty list gives an empty array.
     */
    public static int[] getCategory(List<HwCandidates> candidatesL, int strokeIndex, String locale) {
        int[] catL = new int[candidatesL.size()];

        if (0 < catL.length) {
            getCategory(catL, candidatesL, catL.length - 1, strokeIndex, locale);
        }
        return catL;
    }

    /**
     * Fills catL[0..index] and returns catL[index]. An unambiguous text, or the first one, takes
     * its first category but still recurses so that earlier slots are filled; an ambiguous one
     * takes the category equal to its predecessor's when that is offered, else its first. Example:
     * options {4, 8} after a predecessor of 8 give 8.
     */
    private static int getCategory(int[] catL, List<HwCandidates> candidatesL, int index, int preBkcolor, String locale) {
        String cand = candidatesL.get(index).getMostProbableCandidate().text;
        int[] categories = HwCharacterCategorizer.categoryForText(cand, locale, preBkcolor);
        int nCategories = categories.length;

        if (nCategories == 1 || index == 0) {
            catL[index] = categories[0];
            if (0 < index) {
                getCategory(catL, candidatesL, index - 1, preBkcolor, locale);
            } 
            return catL[index];
        } 

        int pre = getCategory(catL, candidatesL, index - 1, preBkcolor, locale);
        for (int j = 0; j < nCategories; ++j) {
            if (categories[j] == pre) {
                catL[index] = categories[j];
                return pre;
            }
        }
        catL[index] = categories[0];
        return catL[index];
    }

    /**
     * Makes the same choice as the recursive helper without filling an array: it returns the
     * category of stroke strokeIndex's best text, or -1 for a negative index, and recurses to
     * earlier strokes only while the text is ambiguous.
     */
    public static int getCategory(List<HwCandidates> candidatesL, int strokeIndex, int preBkcolor, String locale) {
        if (strokeIndex < 0) {
            return -1;
        }

        String cand = candidatesL.get(strokeIndex).getMostProbableCandidate().text;
        int[] categories = HwCharacterCategorizer.categoryForText(cand, locale, preBkcolor);
        int nCategories = categories.length;

        if (nCategories == 1 || strokeIndex == 0) {
            return categories[0];
        }
          
        int pre = getCategory(candidatesL, strokeIndex - 1, preBkcolor, locale);
        for (int j = 0; j < nCategories; ++j) {
            if (categories[j] == pre) {
                return pre;
            }
        }
        return categories[0];
    }

    /**
     * Maps a candidate to its background colour: secondPreBkColor goes to the categorizer and
     * prePreBkColor resolves ties. The layouts pass a MazecIms as the context, which also supplies
     * the resources for the static colours.
     */
    public static int getBkColor(Context context, String cand, int secondPreBkColor, int prePreBkColor, String locale) {
        int category = getCategory(cand, secondPreBkColor, prePreBkColor, locale);
        return category2bkcolor(context, category, locale);
    }

    /**
     * Returns the only category of an unambiguous text; otherwise returns the one equal to
     * prePreBkColor, or else the first offered. With options {2, 1}, a prePreBkColor of 1 gives 1
     * and a prePreBkColor of 4 gives 2.
     */
    protected static int getCategory(String text, int secondPreBkColor, int prePreBkColor, String locale) {
        int[] categories = HwCharacterCategorizer.categoryForText(text, locale, secondPreBkColor);
        int nCategories = categories.length;

        if (nCategories == 1) {
            return categories[0];
        }

        int pre = prePreBkColor;
        for (int j = 0; j < nCategories; ++j) {
            if (categories[j] == pre) {
                return pre;
            }
        }
        return categories[0];
    }

    /**
     * Translates a category code into a background colour, loading the colours first if needed;
     * codes without a case get colorUndefined.
     */
    protected static int category2bkcolor(Context context, int category, String locale) {
        initColors(context);

        switch (category) {
            case 1:
                return colorHiragana;
            case 2:
                return colorKatakana;
            case 4:
                // alphabet
                if (LocaleUtil.isLatinLanguage(locale)) {
                    return colorAlphabetEn;
                }
                if (LocaleUtil.isCJKLanguage(locale)) {
                    return colorAlphabetJa;
                }
                return colorUndefined;
            case 8:
                return colorNumber;
            case 16:
                return colorSymbol;
            case 32:
                // Only the exact locale string ja_JP gets the Japanese kanji colour for code 32;
                // every other locale gets the Chinese one.
                if (locale.equals("ja_JP")) {
                    return colorKanji;
                } else {
                    return colorKanjiChinese;
                }
            case 64:
                return colorKanji;
            case 128:
                return colorHiragana;
            case 256:
                return colorHangul;
            default:
                return colorUndefined;
        }
    }

    /**
     * Draws the cells in list order, each as a shadowed rectangle with its text centred on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        ArrayList<CandidateCell> cells = mCells;
        Paint paint = mPaint;
        final int cln = cells.size();

        for (int i = 0; i < cln; ++i) {
            CandidateCell c = cells.get(i);
            paint.setColor(c.bkColor);
            // The shadow is set only for the fill and cleared before the text, so the glyphs are
            // drawn without it.
            paint.setShadowLayer(2, 2, 2, mShadowColor);
            canvas.drawRect(c.left, c.top, c.right, c.bottom, paint);
            paint.clearShadowLayer();
            paint.setColor(c.txtColor);
            // x is the cell's midpoint because the paint is centre-aligned; the baseline sits
            // mFontDeltaY below the cell top.
            canvas.drawText(c.text, 0, c.text.length(), (c.left + c.right) / 2.0f, c.top + mFontDeltaY, paint);
        }
    }


    /**
     * One laid-out candidate: its label, its colours and the half-open pixel rectangle used for
     * both drawing and hit-testing.
     */
    private static class CandidateCell {
        int bkColor;
        int txtColor;
        String text;
        int left;
        int top;
        int right;
        int bottom;
    }

    /**
     * Callback for a completed tap on a cell; call getSelectedString or getAltCandidates inside
     * it.
     */
    public interface OnClickListener {
        public void onClick(HwrCandidatesView view);
    }

    public String getSelectedString() {
        return mSelectedStr;
    }

    public List<HwCandidates> getAltCandidates() {
        return mAltCandidates;
    }

    /**
     * Overloads View.setOnClickListener with this view's own listener type; the touch handling
     * here never calls performClick, so a View click listener is not fired by taps.
     */
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}
