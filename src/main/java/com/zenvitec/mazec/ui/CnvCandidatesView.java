/*
 * Lays out conversion candidates as a wrapping grid of cells, then draws them and hit-tests
 * touches on them. initView measures each candidate and packs cells left to right into rows up to
 * the display width. A candidate too wide for an empty row is split over several text lines in a
 * row of its own, and each finished row is then widened or aligned under the row above. The
 * resulting cell list, line list and total size are shared state read by onMeasure, onDraw and the
 * touch handlers. Sizes, paddings and background and border painting come from hooks that
 * subclasses override.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

public abstract class CnvCandidatesView extends View {

	// テキストの色
	private int mTextColor = Color.BLACK;
	
	// 	その他プロパティ
	private OnSelectListener mOnSelectListener = null;	// 選択された時のイベントリスナ
	/**
	 * One cell per candidate, in candidate order, so a candidate's index is also its cell index;
	 * rows are contiguous runs of this list.
	 */
	private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();
	/**
	 * Each entry holds the start index and count of one row's cells in mCells, plus the row's
	 * bounding box filled in at the end of initView.
	 */
	private ArrayList<CandidatesLine> mLines = new ArrayList<CandidatesLine>();
	private int mCurCandIndex = -1;				// 現在の候補位置（未選択の時は-1）
	private int mTouchedCellIndex = -1;			// タッチ中のインデックス（未選択の時は-1）
	private boolean mTouchedCellOn = false;		// タッチ中が領域内か否か（mTouchedCellIndex≧0の時有効）
	
	// 以下の内容は候補変更の都度算出する
	private int mWidth = 0;
	/**
	 * mHeight is the last row's bottom plus the bottom padding; onMeasure reports both values.
	 */
	private int mHeight = 0;

	private float mTextSize;
	private int mRowHeight;
	private int mTextPadding;
	private int mCurLineColor;
	private int mCurLineHeight;
	private int mLeftPadding;
	private int mTopPadding;
	private int mRightPadding;
	private int mBottomPadding;
	private int mLinePadding;
	private int mCellPadding;
	
	// ワーク/キャッシュ
	private TextPaint mTextPaint;
	private Paint mPaint1;
	private Rect mWorkRect = new Rect();
	/**
	 * Half of ascent plus descent, with ascent negative, so a slot's center minus this value is a
	 * baseline that centers the glyphs: ascent -30 and descent 8 give -11, so a 60-pixel row gets
	 * baseline 30 + 11 = 41.
	 */
	private float mFontDeltaY;
	
	public CnvCandidatesView(Context context) {
		super(context);
		init();
	}

	public CnvCandidatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from the superclass constructors, so overrides of init and of the size hooks must not
	 * rely on subclass fields set by field initializers.
	 */
	protected void init() {
		Resources res = MazecIms.getInstance().getResources();
		
		// 各種サイズなど表示に必要なものを算出 
		mRowHeight = getRowHeight(res);
		mTextSize = getTextSize(res);
		mTextPadding = getTextPadding(res);
		mCurLineColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_cur_line"));
		mCurLineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));
		
		mLeftPadding = getLeftPadding(res);
		mTopPadding = getTopPadding(res);
		mRightPadding = getRightPadding(res);
		mBottomPadding = getBottomPadding(res);
		
		mLinePadding = getLinePadding(res);
		mCellPadding = getCellPadding(res);

		
		// 各パレットの作成
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(mTextSize);
		p.setColor(mTextColor);
		mPaint1 = p;
		// The TextPaint copies mPaint1's settings, so StaticLayout measures and draws with the
		// same size and color as drawText.
		mTextPaint = new TextPaint(mPaint1);

		// ベスト位置の調整
		Paint.FontMetrics fm = mPaint1.getFontMetrics();
		mFontDeltaY = (fm.ascent + fm.descent) / 2;
	}
	
	/**
	 * Only surrogate positions are checked; at a low surrogate, codePointAt returns that lone
	 * char, which lies outside the range below, so each pair is decided at its high half.
	 */
	private boolean includeEmoji(String text) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
				int codePoint = text.codePointAt(i);
				// このコードポイント範囲を絵文字として扱う
				if (codePoint < 0xF3000 || codePoint > 0xFEBA1) {
					continue;
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Rebuilds both lists from scratch for dispWidth and resets the current and touched indexes,
	 * since those are cell indexes; a null result or no candidates leaves the lists empty, which
	 * onDraw treats as nothing to draw.
	 */
	public void initView(ConvertResult result, int[] forkedOffs, final int dispWidth) {
		ArrayList<CandidateCell> cells = mCells;
		ArrayList<CandidatesLine> lines = mLines;
		cells.clear();
		lines.clear();
		
		mCurCandIndex = -1;
		mTouchedCellIndex = -1;
		mTouchedCellOn = false;
		
		if (result == null) {
			return;
		}
		
		List<MmjiWord> candidates = result.getCandidates(forkedOffs);
		int candCount = candidates.size();
		if (candCount == 0) {
			return;
		}
		
		Paint p = mPaint1;
		p.setTextAlign(Paint.Align.LEFT);
	
		// 各種サイズなど表示に必要なものは予め計算しているが念のためここでも取得 
		final int rowHeight = mRowHeight;
		final int padding = mTextPadding;
		final int biPadding = padding * 2;
		final int rightPadding = mRightPadding;
		final int linePadding = mLinePadding;
		// Horizontal starting coordinate.
		int x = mLeftPadding;
		// Vertical starting coordinate.
		int y = mTopPadding;
		// The width entire lines.
		final int maxWidth = dispWidth - rightPadding;
		// Number of cells on the line that is being scanned.
		int numCells = 0;
		// Index of the first candidate on the line that is being scanned.
		int lastBreakIndex = 0;
		// Number of cells on the previous line.
		int prevNumCells = 0;
		
		// 各幅等を計算
		for (int i = 0; i < candCount; i++) {
			// ここで各候補項目後の表示サイズを計算する
			MmjiWord word = candidates.get(i);
			final String text = word.getCandidate();
			int width;
			final int len = text.length();
			
			final boolean includeEmoji = includeEmoji(text);
			if (includeEmoji) {
				// Emoji text is measured through StaticLayout with mTextPaint, the same path later
				// used to draw it.
				width = (int) Math.ceil(StaticLayout.getDesiredWidth(text, mTextPaint));
			} else {
				width = (int) Math.ceil(p.measureText(text, 0, len));
			}

			// Update the cell width with padding.
			width += biPadding;
			// A one-character candidate gets one extra padding, which copyPreRowWidths allows for;
			// with padding 8 and text width 20 the cell is 20 + 16 + 8 = 44 wide.
			if (len == 1) {
				width += padding;
			}

			final int right = x + width;
			// 位置の調整及びはみ出している場合の処理などを行う
			if (right > maxWidth) {
				// The candidate then fills a row alone, from mLeftPadding to maxWidth, with each
				// StaticLayout line kept as its own string and layout.
				if (numCells == 0) {
					// 今まで入っている文字セルが無い場合＝文字セルよりも一つが大きい場合は
					// 文字を複数行に分けて表示させる
					p.getTextBounds(text, 0, len, mWorkRect);
					// Height of one wrapped text line: the unwrapped text's bounds height plus 2
					// pixels.
					final int cellHeight = mWorkRect.height() + 2;
					ArrayList<String> textList = new ArrayList<String>(2);
					ArrayList<Layout> layouts = new ArrayList<Layout>(2);

					float maxTextWidth = 0;
					final int textWidth = dispWidth - biPadding;
					StaticLayout slayout = new StaticLayout(text, mTextPaint,
							textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					int lineCount = slayout.getLineCount();
					for (int j = 0; j < lineCount; ++j) {
						int start = slayout.getLineStart(j);
						int end = slayout.getLineEnd(j);
						String txt = text.substring(start, end);
						textList.add(txt);
						float lineWidth = slayout.getLineWidth(j);
						if (maxTextWidth < lineWidth) {
							maxTextWidth = lineWidth;
						}
						StaticLayout tmpLayout = new StaticLayout(txt,
								mTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						layouts.add(tmpLayout);
					}

					// Save the text.
					CandidateCell cell = new CandidateCell();
					cell.left = mLeftPadding;
					cell.top = y;
					// The parts start rowHeight minus one line height below cell.top, so rowHeight
					// 60, cellHeight 30 and 3 parts put the bottom at top + 30 + 90 = top + 120.
					y += (rowHeight - cellHeight);
					cell.right = maxWidth;
					cell.bottom = y + textList.size() * cellHeight;
					cell.word = word;
					cell.textParts = textList;
					cell.layouts = layouts;
					cell.lineHeight = cellHeight;
					// Centers the widest wrapped part within textWidth.
					cell.paddingLeft = padding + (int) (textWidth - maxTextWidth) / 2;
					cells.add(cell);
					y = cell.bottom + linePadding;
					// Counts as a one-cell row, so prevNumCells becomes 1 for the next row's width
					// copying.
					numCells = 1;
				} else {
					// 前行とセル数が異なるか、前行の幅をコピーできない場合は
					// 残り幅をセルに分配する
					if (numCells != prevNumCells || 
						copyPreRowWidths(prevNumCells, numCells, cells) == false) {
						// 候補があふれた時の調整処理
						int displayWidthForText = dispWidth - x + 4;
						// The overflowing candidate is not yet in cells, so the last numCells
						// entries are exactly the finished row; x is just past its last cell and
						// cell padding.
						divideRestWidth(dispWidth, displayWidthForText, numCells, cells);
					}
					updateEmojiLayouts(numCells, cells);
					// Retries the same candidate at the start of the next row, where it either
					// fits or, because numCells is then 0, becomes a wrapped cell.
					--i;
					y += linePadding + rowHeight;
				}
				x = mLeftPadding;
				CandidatesLine cl = new CandidatesLine();
				cl.start = lastBreakIndex;
				// After the retry step, i is the closed row's last candidate, so the count
				// excludes the retried one; in the wrapped case it includes the wrapped candidate.
				cl.count = i + 1 - lastBreakIndex;
				lines.add(cl);
				lastBreakIndex = i + 1;
				
				prevNumCells = numCells;
				numCells = 0;
			} else {
				// 行に収まる場合
				CandidateCell cell = new CandidateCell();
				cell.left = x;
				cell.top = y;
				cell.right = right;
				cell.bottom = y + rowHeight;
				cell.word = word;
				// 絵文字を含む場合はStaticLayoutで描画する
				if (includeEmoji) {
					cell.layouts = new ArrayList<Layout>(1);
					StaticLayout layout = new StaticLayout(text, mTextPaint,
							cell.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
					cell.layouts.add(layout);
				}
				cells.add(cell);
				numCells++;
				// 次の要素を追加の準備
				x = cell.right + mCellPadding;
			}
		}
		
		// 末尾の調整
		int numLines = lines.size();
		// lines が空でない かつ 最後の行の候補数が全候補数と同一ならば一行ある
		boolean needSetLastLine = numLines <= 0 || lines.get(numLines - 1).start + lines.get(numLines - 1).count < candCount;
		// The final row is already recorded only when the last candidate was a wrapped cell.
		if (needSetLastLine) {
			CandidatesLine cl = new CandidatesLine();
			cl.start = lastBreakIndex;
			cl.count = candCount - lastBreakIndex;
			lines.add(cl);
			++numLines;
		}
		
		// The last row copies widths when the row above has at least as many cells, aligning under
		// its first cells; otherwise leftover width is spread only when it is under biPadding plus
		// 10, so a short last row keeps its natural widths.
		if (numCells <= 0 || prevNumCells < numCells || 
			copyPreRowWidths(prevNumCells, numCells, cells) == false) {
			int displayWidthForText = dispWidth - x + 4;
			if (displayWidthForText < biPadding + 10) {
				divideRestWidth(dispWidth, displayWidthForText, numCells, cells);
			}

			updateEmojiLayouts(numCells, cells);
		}
		
		// 各行の領域を設定
		for (CandidatesLine cl : lines) {
			// Each row's box runs from its first cell's left and top to its last cell's right and
			// bottom; onDraw's clip test and drawLineBorder use it.
			CandidateCell cellStart = cells.get(cl.start);
			CandidateCell cellEnd = cells.get(cl.start + cl.count - 1);
			cl.left = cellStart.left;
			cl.top = cellStart.top;
			cl.right = cellEnd.right;
			cl.bottom = cellEnd.bottom;
		}
		CandidatesLine lastLine = lines.get(numLines - 1);
		
		mWidth = dispWidth;
		// 高さの設定
		mHeight = lastLine.bottom + mBottomPadding;
	}

	/**
	 * 画面幅に収まらなかった分を等分して配置セルに対して割り振る
	 * @param displayWidth
	 * @param displayWidthForText
	 * @param numCells
	 * @param cells
	 */
	private void divideRestWidth(int displayWidth, int displayWidthForText, int numCells, ArrayList<CandidateCell> cells) {
		// The cell at row position k moves its left edge by k shares and its right edge by k+1
		// shares, keeping the gaps, and the last cell is stretched to displayWidth; 3 cells and 30
		// pixels give shares of 10, so edges move by 0/10, 10/20 and 20/end.
		float restWidth = (float)displayWidthForText / (float)numCells;
		float ajustWidth = 0;
		int startCellIndex = cells.size() - numCells;
		for (int i = startCellIndex; i < cells.size() - 1; ++i) {
			CandidateCell cell = cells.get(i);
			cell.left += (int)ajustWidth;
			ajustWidth += restWidth;
			cell.right += (int)ajustWidth;
		}
		CandidateCell cell = cells.get(cells.size() -1);
		cell.left += (int)ajustWidth;
		cell.right = displayWidth;
	}

	/**
	 * Emoji layouts were built for the measured width; of the last numCells cells, one whose width
	 * changed afterwards gets a new centered layout so its text stays centered.
	 */
	private void updateEmojiLayouts(int numCells, ArrayList<CandidateCell> cells) {
		int startCellIndex = cells.size() - numCells;
		for (int i = startCellIndex; i < cells.size(); ++i) {
			CandidateCell cell = cells.get(i);
			if (cell.layouts == null) {
				continue;
			}
			// Cells whose layouts hold several entries are wrapped cells with one layout per text
			// line and keep them.
			if (cell.layouts.size() != 1) {
				continue;
			}
			int layoutWidth = cell.layouts.get(0).getWidth();
			if (layoutWidth != cell.width()) {
				cell.layouts.remove(0);
				StaticLayout layout = new StaticLayout(cell.word.getCandidate(), mTextPaint,
						cell.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
				cell.layouts.add(layout);
			}
		}
	}

	/**
	 * 前行の候補のサイズ等をコピーするかを判定
	 * @param prevCount
	 * @param curCount
	 * @param cells
	 * @return コピーした場合はtrue
	 */
	private boolean copyPreRowWidths(int prevCount, int curCount, ArrayList<CandidateCell> cells) {
		// The current row is the last curCount cells, and i - prevCount is the same column one row
		// up; with the row above at 0..2 and the current row at 3..4, cell 3 is compared with 0
		// and 4 with 1. Copying is all or nothing.
		int end = cells.size();
		int start = end - curCount;
		for (int i = start; i < end; ++i) {
			CandidateCell cellHere = cells.get(i);
			CandidateCell cellUpStair = cells.get(i - prevCount);
			if (cellHere.width() <= cellUpStair.width()) {
				continue;
			}
			if ((cellHere.word.getCandidate().length() == 1)
					&& (cellHere.width() - mTextPadding) <= cellUpStair.width()) {
				// "padding"はアップさせる為のものなので、それを除いた幅が小さければ比較対象とする
				continue;
			}
			return false;
		}
		
		// Every cell fits its upper neighbor, so each takes that neighbor's edges and the columns
		// line up.
		for (int i = start; i < end; ++i) {
			CandidateCell cellHere = cells.get(i);
			CandidateCell cellUpStair = cells.get(i - prevCount);
			cellHere.left = cellUpStair.left;
			cellHere.right = cellUpStair.right;
		}
		return true;
	}

	//========================================
	// Override functions
	//========================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and reports the size computed by the last initView.
		setMeasuredDimension(mWidth, mHeight);		//各候補のサイズを含めたサイズが設定されている
	}

	public int getDispWidth() {
		return mWidth;
	}
	
	public int getDispHeight() {
		return mHeight;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		MazecIms.getInstance().notifyInputViewTouched();

		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:			/* まず必ず1度呼ばれる */
			onTouchStart(me);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(me);
			break;
		case MotionEvent.ACTION_UP:
			onTouchEnd(me);
			break;
		case MotionEvent.ACTION_CANCEL: 
			onTouchCancel(me);
			break;
		}

		// Returns true for every event, so this view keeps receiving MOVE and UP after DOWN.
		return true;
	}

	private void onTouchStart(MotionEvent me) {
		float x = me.getX();
		float y = me.getY();
		ArrayList<CandidateCell> cells = mCells;
		int cellCount = cells.size();
		for (int i = 0; i < cellCount; i++) {
			CandidateCell cell = cells.get(i);
			// Cells are ordered by row and then left to right, so the first cell whose bottom is
			// at or below the touch and whose right edge is at or past it wins; gaps and paddings
			// above or left of a cell count for that cell.
			if(y <= cell.bottom /* 領域外も広めに */ && x <= cell.right){
				mTouchedCellIndex = i;
				mTouchedCellOn = true;
				invalidateCell(mTouchedCellIndex);
				break;
			}
		}
	}
	
	private void onTouchEnd(MotionEvent me) {
		if(mTouchedCellIndex >= 0 /* 選択せず外のセルでタッチしている可能性あり */) {
			CandidateCell cellTouched = mCells.get(mTouchedCellIndex);
			if(mTouchedCellOn){
				invalidateCell(mTouchedCellIndex);
			}
			mTouchedCellIndex = -1;
			mTouchedCellOn = false;
			
			// セル内なら候補を選択する
			if (cellTouched.containsPoint(me.getX(), me.getY()) && mOnSelectListener != null) {
				playSoundEffect(AudioManager.FX_KEY_CLICK);
				mOnSelectListener.onSelect(cellTouched.word);
			}
		}
	}

	private void onTouchMove(MotionEvent me){
		if(mTouchedCellIndex >= 0){	// 選択せず外のセルでタッチしている可能性あり
			CandidateCell cellTouched = mCells.get(mTouchedCellIndex);
		
			boolean contains = cellTouched.containsPoint(me.getX(), me.getY());
			// Redraws only when the finger crosses the cell's edge, so the pressed highlight
			// follows whether the finger is inside.
			if(mTouchedCellOn != contains){
				mTouchedCellOn = contains;
				invalidateCell(mTouchedCellIndex);
			}
		}
	}

	private void onTouchCancel(MotionEvent me) {
		if(mTouchedCellIndex >= 0){	// 選択せず外のセルでタッチしている可能性あり
			if(mTouchedCellOn){
				invalidateCell(mTouchedCellIndex);
			}
			mTouchedCellIndex = -1;
			mTouchedCellOn = false;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// The clip bounds let onDraw skip rows wholly outside the dirty area, such as a single
		// invalidated cell.
		canvas.getClipBounds(mWorkRect);
		int width = getWidth();
		int rowHeight = mRowHeight;
		
		ArrayList<CandidateCell> cells = mCells;
		
		Paint paint = mPaint1;
		paint.setTextAlign(Paint.Align.CENTER);
		float posY = (rowHeight / 2.0f) - mFontDeltaY;
		
		int cellCount = cells.size();
		// 候補が０の場合ここで終り
		if (cellCount == 0) {
			return;
		}

		int maxLine = mLines.size() - 1;
		int lineNum = 0;
		for (CandidatesLine cl : mLines) {
			if (cl.bottom < mWorkRect.top || mWorkRect.bottom < cl.top) {
				++lineNum;
				continue;
			}
			// Draw background of cell.
			int maxCellIndex = cl.start + cl.count - 1;
			for (int i = cl.start; i <= maxCellIndex; ++i) {
				CandidateCell cell = cells.get(i);
				int cellIndex = i - cl.start;
				boolean touched = (i == mTouchedCellIndex) && mTouchedCellOn;
				drawCellBackground(canvas, cell, cellIndex, touched);
				// 現在の変換・選択候補の下線を表示 
				if (i == mCurCandIndex) {
					int color = paint.getColor();
					paint.setColor(mCurLineColor);
					// The current-candidate bar is mCurLineHeight tall and ends one pixel above
					// the cell bottom; the text paint's color is restored afterwards.
					canvas.drawRect(cell.left, cell.bottom - 1 - mCurLineHeight, cell.right, cell.bottom - 1, paint);
					paint.setColor(color);
				}
				if (cell.textParts == null) {
					String text = cell.word.getCandidate();
					if (cell.layouts != null) {
						paint.setTextAlign(Paint.Align.LEFT);
						Layout layout = cell.layouts.get(0);
						canvas.save();
						// A single-layout cell is centered vertically in rowHeight; the layout
						// itself centers the text across the cell width.
						int y = cell.top + (rowHeight - layout.getHeight()) / 2;
						canvas.translate(cell.left, y);
						layout.draw(canvas);
						canvas.restore();
						paint.setTextAlign(Paint.Align.CENTER);
					} else {
						canvas.drawText(text, 0, text.length(), (cell.left + cell.right) / 2f, cell.top + posY, paint);
					}
				} else {
					paint.setTextAlign(Paint.Align.LEFT);
					int lines = cell.textParts.size();
					int heightSum = cell.lineHeight * lines;
					int height = cell.bottom - cell.top;
					// Wrapped parts form a block centered vertically in the cell, each part drawn
					// in its own lineHeight slot.
					int y = cell.top + (height - heightSum) / 2;
					if (cell.layouts != null) {
						for (int line = 0; line < lines; line++) {
							Layout layout = cell.layouts.get(line);
							canvas.save();
							// The x offset is mTextPadding from the view's left edge, not from
							// cell.left.
							canvas.translate(mTextPadding, y + (cell.lineHeight - layout.getHeight()) / 2);
							layout.draw(canvas);
							canvas.restore();
							y += cell.lineHeight;
						}
					} else {
						float posHY = (cell.lineHeight / 2.0f) - mFontDeltaY;
						for (int line = 0; line < lines; line++) {
							String text = cell.textParts.get(line);
							canvas.drawText(text, 0, text.length(), cell.paddingLeft, y + posHY, paint);
							y += cell.lineHeight;
						}
					}
					paint.setTextAlign(Paint.Align.CENTER);
				}
				boolean head = i == cl.start;
				// tail is set only for a row's last cell when that cell reaches the view's right
				// edge.
				boolean tail = i == maxCellIndex && width <= cell.right;
				drawCellBorder(canvas, cell, head, tail);
			}
			// lineNum also counts skipped rows, so head and tail mark the first and last rows of
			// mLines.
			boolean head = lineNum == 0;
			boolean tail = lineNum == maxLine;
			drawLineBorder(canvas, cl, head, tail);
			++lineNum;
		}
	}

	//========================================
	// Public Functions
	//========================================

	public void setOnSelectListener(OnSelectListener listener) {
		mOnSelectListener = listener;
	}
	
	public void setCurrentCandidateIndex(int index) {
		// Redraws both the old and the new cell; an index of -1 or out of range invalidates
		// nothing.
		invalidateCell(mCurCandIndex);
		mCurCandIndex = index;		
		invalidateCell(mCurCandIndex);
	}
	
	private void invalidateCell(int index){
		Rect rectCand = getCandidateRect(index);
		if(rectCand != null){
			invalidate(rectCand);
		}
	}
		
	public Rect getCandidateRect(int index) {
		if(index < 0 || mCells.size() <= index) {
			return null;
		}
		CandidateCell cell = mCells.get(index);
		// A new Rect is built on each call.
		return new Rect(cell.left, cell.top, cell.right, cell.bottom);
	}
	
	//========================================
	// Sub classes
	//========================================


	// コールバック定義に該当するクラス
	public interface OnSelectListener {
		public void onSelect(MmjiWord word);
	}
	
	// 各候補リストに該当するクラス
	protected static class CandidateCell {
		int left;
		int top;
		int right;
		int bottom;
		MmjiWord word;

		int lineHeight;
		ArrayList<String> textParts;
		ArrayList<Layout> layouts;
		int paddingLeft;
		
		public int width() {
			return right - left;
		}
		
		public boolean containsPoint(float x, float y) {
			// Left and right edges are inclusive but the bottom edge is exclusive.
			return left <= x && x <= right && top <= y && y < bottom;
		}
	}

	protected static class CandidatesLine {
		int left;
		int top;
		int right;
		int bottom;
		
		int start;
		int count;
	}

	/**
	 * Size hooks read once in init; the padding hooks default to 0.
	 */
	protected abstract int getRowHeight(Resources res);
	protected int getLeftPadding(Resources res) {
		return 0;
	}
	protected int getTopPadding(Resources res) {
		return 0;
	}
	protected int getRightPadding(Resources res) {
		return 0;
	}
	protected int getBottomPadding(Resources res) {
		return 0;
	}
	protected int getLinePadding(Resources res) {
		return 0;
	}
	protected int getCellPadding(Resources res) {
		return 0;
	}
	protected abstract float getTextSize(Resources res);
	protected abstract int getTextPadding(Resources res);
	
	/**
	 * Drawing hooks called from onDraw, which draw nothing unless overridden.
	 */
	protected void drawLineBorder(Canvas canvas, CandidatesLine line, boolean head, boolean tail) {
	}
	
	protected void drawCellBackground(Canvas canvas, CandidateCell cell, int cellIndex, boolean touched) {
	}
	
	protected void drawCellBorder(Canvas canvas, CandidateCell cell, boolean head, boolean tail) {
	}
	
}
