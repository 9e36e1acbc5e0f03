/*
 * Lays out, draws and hit-tests handwriting-recognition candidate widgets. Each instance serves
 * one group of recognized strokes and holds an upper strip of candidate tiles above those strokes
 * and a lower button near the editor bottom. Static init must run first, because it loads the
 * bitmaps and dimensions that every instance shares. Static calcSelectorPositions then builds one
 * instance per HwCandidates: it sizes the tiles from text widths, fits a tile count into the
 * stroke span and spreads overlapping strips over two rows, or builds only lower buttons when the
 * upper part is off. After that, draw, contains and click work from the stored coordinates, and
 * click reports through OnClickListener.
 */
package com.zenvitec.mazec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.List;

/**
 * 認識候補リスト選択ウィジェット
 */
public class HwrCandidateSelector {
  /**
   * click routes both tile taps and button taps through this one callback; the two cases are told
   * apart only by whether text is null.
   */
  public interface OnClickListener {
    /**
     * 認識候補リストが選択された際に呼び出される。
     * @param candIndex targetにより指定されたストローク群のHwCandidatesの順番を示す
     * @param text      上部の候補タイルを選択した場合に、選択された候補の文字列。下部の候補リストがタッチされた場合nullが入る。
     */
    void onClick(int candIndex, String text);
  }

  // ---
  public static final int CONTAINS_NONE        = 0x000000000;
  /**
   * contains returns exactly one of these values and never combines them; the upper strip is
   * tested first, so a point inside both areas counts as upper.
   */
  public static final int CONTAINS_UPPER       = 0x000000001;
  public static final int CONTAINS_LOWER       = 0x000000002;

  private OnClickListener mOnClickListener = null;
  private HwCandidates mHwCandidates = null;
  /**
   * Position of this HwCandidates in the list given to calcSelectorPositions; it is handed back
   * unchanged to the listener.
   */
  private int mCandIndex = -1;
  /**
   * These arrays only ever grow, so their length can exceed mCount; only the first mCount entries
   * belong to the current layout.
   */
  private String[] mTexts = null;
  private int[] mCategories = null;
  private int mCount = 0;
  /**
   * Tile width without the gap; tiles step by mUnitSize + mRectPadding in both draw and click.
   */
  private int mUnitSize = 0;
  /**
   * The upper strip bounds are set by initUpperPart and may later be shifted or moved to another
   * row by calcSelectorPositions.
   */
  private float mLeft;
  private float mRight;
  private float mTop;
  private float mBottom;
  /**
   * The lower button bounds are set by initLowerPart and are in the coordinates of the editor
   * passed to it.
   */
  private float mButtonLeft;
  private float mButtonRight;
  private float mButtonTop;
  private float mButtonBottom;
  /**
   * Created lazily on the first Latin width measurement and reused on later calls for this
   * instance.
   */
  private Paint mPaintForTextMeasure = null;

  // ---
  private static Bitmap mImgRestHwrCandidates = null;
  /**
   * Static images are shared by every instance and filled only by init; nothing releases them.
   */
  private static Bitmap mImgAllHwrCandidatesButton = null;
  /**
   * Nine-patch backgrounds for the lower button, one of which draw picks by category; they are
   * loaded only in init's smartphone branch.
   */
  private static NinePatchDrawable mImgAllHwrCandidatesSymbol = null;
  private static NinePatchDrawable mImgAllHwrCandidatesNumber = null;
  private static NinePatchDrawable mImgAllHwrCandidatesAlphabet = null;
  private static NinePatchDrawable mImgAllHwrCandidatesAlphabetJa = null;
  private static NinePatchDrawable mImgAllHwrCandidatesKatakana = null;
  private static NinePatchDrawable mImgAllHwrCandidatesHiragana = null;
  private static NinePatchDrawable mImgAllHwrCandidatesKanji = null;
  private static NinePatchDrawable mImgAllHwrCandidates = null;
  private static Drawable mImgCandidatesArrow = null;
  /**
   * Width reserved in a strip for the image that marks more candidates; calcSelectorPositions
   * subtracts it when not every candidate fits.
   */
  private static int mRestImgWidth;
  private static int mRestImgHeight;
  private static int mAllImgWidth;
  private static int mAllImgHeight;
  /**
   * Extra hit margin around the tap areas, derived from the button image width in init.
   */
  private static float mClickSensitivity;
  /**
   * Translucent gray drawn over the lower button while it is highlighted.
   */
  private static int mColorTouched;

  // ---
  private static float mTextSize;
  /**
   * Tile height; it also sets both row heights and the height invalidated at the top.
   */
  private static int mRectSize;
  private static int mRectPadding;

  /**
   * Language code that chooses the button layout in initLowerPart, the backgrounds in draw and the
   * categories.
   */
  private static String mLang = MazecConfig.DEFAULT_LANG;

  /**
   * Read once in init from the preferences; because it is static, a changed preference takes
   * effect only after init runs again.
   */
  private static boolean mEnableUpperPart;

  private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

  // ---------------------------------------------------------------------
  // 初期化・終了・状態
  // ---------------------------------------------------------------------

  public HwrCandidateSelector(HwCandidates hwCandidates, int candIndex) {
    // Stores references only; contains, click and draw are meaningful only after initUpperPart
    // and/or initLowerPart have run.
    mHwCandidates = hwCandidates;
    mCandIndex = candIndex;
  }

  /**
   * 本コンポーネントが使用するリソースを初期化(読込)する。
   * リソース解放処理はない。
   */
  static void init() {
    // Must run before any layout or drawing, since calcSelectorPositions and draw read every
    // static value set here.
    MazecIms ims = MazecIms.getInstance();
    mEnableUpperPart = ims.getPrefs().showCnvCandidates;

    BitmapFactory.Options bfo = null;
    // Samsung builds turn off density scaling, so the button bitmap decodes at its stored pixel
    // size; elsewhere bfo stays null and decoding uses default scaling.
    if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
      bfo = new BitmapFactory.Options();
      bfo .inScaled = false;
    }
    Resources res = ims.getResources();
    // Smartphone builds size the images from dimension resources and load the per-category
    // nine-patches; other builds take the sizes from the decoded bitmaps themselves.
    if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE && (
        BuildConfig.DEVICE_NAME == BuildOption.DeviceName.NONE || BuildConfig.DEVICE_NAME == BuildOption.DeviceName.KINDLEFIRE)) {
      mRestImgWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_next_hwr_candidates"));
      mRestImgHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_next_hwr_candidates"));
      mImgRestHwrCandidates = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.next_candidates_n"));
      // Replaces the decoded bitmap with a filtered copy at exactly the dimension-resource size,
      // so mRestImgWidth matches what is drawn.
      mImgRestHwrCandidates = Bitmap.createScaledBitmap(mImgRestHwrCandidates, mRestImgWidth, mRestImgHeight, true);
      mAllImgWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_hwr_candidates"));
      mAllImgHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_hwr_candidates"));
      mImgAllHwrCandidatesSymbol = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_symbol"));
      mImgAllHwrCandidatesNumber = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_number"));
      mImgAllHwrCandidatesAlphabet = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet"));
      mImgAllHwrCandidatesAlphabetJa = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet_ja"));
      mImgAllHwrCandidatesKatakana = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_katakana"));
      mImgAllHwrCandidatesHiragana = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_hiragana"));
      mImgAllHwrCandidatesKanji = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_kanji"));
      mImgAllHwrCandidates = (NinePatchDrawable)res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_other"));
      mImgCandidatesArrow = res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_arrow"));
    } else {
      // In this branch the image sizes come from the bitmaps as decoded, and only the Samsung
      // button decode uses the bfo options.
      mImgRestHwrCandidates = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.next_candidates_n"));
      mRestImgWidth = mImgRestHwrCandidates.getWidth();
      mRestImgHeight = mImgRestHwrCandidates.getHeight();
      mImgAllHwrCandidatesButton = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.show_all_hwr_candidates"), bfo);
      mAllImgWidth = mImgAllHwrCandidatesButton.getWidth();
      mAllImgHeight = mImgAllHwrCandidatesButton.getHeight();
    }
    // Alpha 0x80 gives the half-transparent overlay used for the touched button.
    mColorTouched = Color.argb(0x80, 0x80, 0x80, 0x80);
    mTextSize = res.getDimension(RHelper.getResource("dimen.hwr_list_text_size"));
    mRectSize = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_size"));
    mRectPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_padding"));
    // For example, a 90 px button image gives a 30 px margin on the sides of the hit tests in
    // contains and click.
    mClickSensitivity = mAllImgWidth / 3.0f;
  }

  /**
   * 使用言語を設定し、言語依存設定を更新する
   * @param lang 言語(ja_JPなど)
   */
  static public void setLang(String lang) {
    // Only stores the value; it affects layouts, categories and draws made after this call.
    mLang = lang;
  }

  /**
   * 上部の候補表示領域設定を取得する
   * @return 設定有効無効
   */
  static public boolean enableUpperPart() {
    return mEnableUpperPart;
  }

  /**
   * ローカル座標での侵入判定
   * @param x ローカル座標x
   * @param y ローカル座標y
   * @return {@link #CONTAINS_NONE}: 範囲内なし、{@link #CONTAINS_UPPER}: 上部候補内含む、{@link #CONTAINS_LOWER}: 下部ボタン内含む
   */
  public int contains(float x, float y) {
    // The upper area widens by the margin only vertically; for example, with mTop 20 and margin
    // 30, a tap at y = -10 still counts, but x must stay inside mLeft..mRight.
    if (mEnableUpperPart && mLeft <= x && mTop - mClickSensitivity <= y && x < mRight && y < mBottom + mClickSensitivity) {
      return CONTAINS_UPPER;
    }
    // The button area is padded by the margin on all four sides.
    if (mButtonLeft - mClickSensitivity <= x && mButtonTop - mClickSensitivity <= y && x < mButtonRight + mClickSensitivity && y < mButtonBottom + mClickSensitivity) {
      return CONTAINS_LOWER;
    }
    return CONTAINS_NONE;
  }

  /**
   * 候補index取得
   * @return 候補index
   */
  public int getCandidatesIndex() {
    return mCandIndex;
  }

  /**
   * 上部表示の初期化。
   * @param count 候補数
   * @param unitSize 候補一つ分の幅（px）
   * @param left ミノ選択バーに対してのローカル座標
   * @param top ミノ選択バーに対してのローカル座標
   * @param right ミノ選択バーに対してのローカル座標
   * @param bottom ミノ選択バーに対してのローカル座標
   * @param prevCategory 左隣のカテゴリID
   * @param type 変換種類
   */
  public void initUpperPart(int count, int unitSize, float left, float top, float right, float bottom, int prevCategory, int type) {
    // The arrays are reallocated only when count rises; for example, count 5 and then 3 keeps
    // length-5 arrays with mCount set to 3.
    if (mCount != count) {
      if (mCount < count) {
        // 必要数が現状より多ければ、再確保、毎度やってもいいがオーバーヘッドの問題で判別して実行する
        mTexts = new String[count];
        mCategories = new int[count];
      }
      mCount = count;
    }
    // calcSelectorPositions passes its padded unit minus the padding, so this is the bare tile
    // width.
    mUnitSize = unitSize;
    mLeft = left;
    mTop = top;
    mRight = right;
    mBottom = bottom;

    // 最有力候補が上部の候補に含まれないときは末尾に割り当てる
    String mostProbable = mHwCandidates.getMostProbableCandidate().text;
    // Requires HwCandidates to hold at least mCount entries, because each index up to mCount is
    // read.
    boolean containsMostProbable = false;
    for (int i = 0; i < mCount; i++) {
      String text = mHwCandidates.getCandidateAt(i).text;
      mTexts[i] = text;
      if (mostProbable.equals(text)) {
        containsMostProbable = true;
      }
    }
    // If the best candidate is not among the first count texts, it overwrites the last tile; for
    // example, A,B,C with best D becomes A,B,D.
    if (!containsMostProbable && count > 0) {
      mTexts[count - 1] = mostProbable;
    }

    // 候補カテゴリ算出
    updateCandCategories(prevCategory, type);
  }

  /**
   * 下部表示の初期化
   * エディタ上での位置を設定する。
   */
  public void initLowerPart(float editViewOriginY, float editViewLeft, float editViewRight, float left, float top, float right, float bottom) {
    if (LocaleUtil.isCJKLanguage(mLang)) {
      mButtonLeft = left + (right - left - mAllImgWidth) / 2.0f;
      // For CJK languages the button keeps the image width and is centred on the stroke span; its
      // top sits above editViewOriginY by an integer fraction of the image height, for example 60
      // px height gives 70 px (7/6) or 75 px (5/4).
      if (mEnableUpperPart) {
        // 上部の候補表示あり
        mButtonTop = editViewOriginY - mAllImgHeight * 7 / 6;
      } else {
        // 上部の候補表示なし
        mButtonTop = editViewOriginY - mAllImgHeight * 5 / 4;
      }
      mButtonRight = mButtonLeft + mAllImgWidth;
      mButtonBottom = mButtonTop + mAllImgHeight;
    } else if (LocaleUtil.isLatinLanguage(mLang)) {
      // 上部の候補表示の有無で位置が変わる
      if (mEnableUpperPart) {
        // With the upper strip shown, a Latin button starts at the stroke left and spans the
        // strokes, but is never narrower than the image.
        mButtonLeft = left;
        // 上部の候補表示あり
        mButtonTop = editViewOriginY - mAllImgHeight * 7 / 6;
        mButtonRight = right > left + mAllImgWidth ? right : left + mAllImgWidth;
        mButtonBottom = mButtonTop + mAllImgHeight;
      } else {
        // 上部の候補表示なし
        float w;
        // Without the upper strip, the width follows mTexts[0]; for example, text size 20 and a
        // measured 45 px for "abc" gives 85 px, which is widened to the 90 px image minimum.
        if (mTexts != null && mTexts.length > 0) {
          String text = mTexts[0]; // 最初の文字がMostProbable
          // The measuring paint uses the same text size that static draw applies, so the measured
          // width matches the drawn text.
          if (mPaintForTextMeasure == null) {
            mPaintForTextMeasure = new Paint();
            mPaintForTextMeasure.setAntiAlias(true);
            mPaintForTextMeasure.setDither(true);
            mPaintForTextMeasure.setTextSize(mTextSize);
          }
          w = mPaintForTextMeasure.measureText(text);
          if (text.length() > 1) {
            // 複数文字の場合は前後の余白を足す
            w += mTextSize * 2;
          }
        } else {
          // Without texts the button spans the strokes, which is then checked against the image
          // minimum.
          w = right - left;
        }
        if (w < mAllImgWidth) {
          // 最小の大きさより小さければ大きさを広げる
          w = mAllImgWidth;
        }
        // Centres the button on the strokes; for example, left 100, right 200 and w 90 give 105.
        mButtonLeft = (left + right - w) / 2.0f;
        mButtonTop = editViewOriginY - mAllImgHeight * 5 / 4;
        mButtonRight = mButtonLeft + w;
        mButtonBottom = mButtonTop + mAllImgHeight;
      }
    } else {
      // For any other language nothing is placed, the bounds keep their previous values and the
      // edge correction below is skipped.
      return;
    }

    // Left overflow: if the button fits between the editor left and the stroke right, it is
    // centred there, for example (0 + 150 - 90) / 2 = 30; otherwise its right edge is aligned to
    // the stroke right.
    if (mButtonLeft < editViewLeft) {
      // 左にはみ出した場合
      float w = mButtonRight - mButtonLeft;
      if (editViewLeft + w < right) {
        mButtonLeft = (int)((editViewLeft + right - w) / 2.0);
      } else {
        mButtonLeft = right - w;
      }
      mButtonRight = mButtonLeft + w;
    } else if (mButtonRight > editViewRight) {
      // 右にはみ出した場合
      float w = mButtonRight - mButtonLeft;
      // Right overflow: if the editor-aligned left stays past the stroke left, the button is
      // centred between the stroke left and the editor right; else it aligns to the editor right
      // when the strokes end inside, and otherwise starts at the stroke left.
      float newLeft = editViewRight - w;
      if (newLeft > left) {
        mButtonLeft = (int)((left + editViewRight - w) / 2.0);
      } else
      if (right < editViewRight) {
        mButtonLeft = newLeft;
      } else {
        mButtonLeft = left;
      }
      mButtonRight = mButtonLeft + w;
    }
  }

  /**
   * @param editViewOriginY タッチキャラクタ左下を原点とし、エディタ座標系に変換した上で下寄せ配置の上限高さ
   * @param editViewLeft エディタ座標系
   * @param editViewRight エディタ座標系
   * @param left エディタ座標系
   * @param top エディタ座標系
   * @param right エディタ座標系
   * @param bottom エディタ座標系
   */
  private void initLowerPartLowerOnly(float editViewOriginY, float editViewLeft, float editViewRight, float left, float top, float right, float bottom, int prevCategory, int type) {
    // Keeps a single text, the best candidate, which is all that the lower button shows; fresh
    // instances have mCount 0, so this allocates arrays of length 1.
    int count = 1;
    if (mCount != count) {
      if (mCount < count) {
        // 必要数が現状より多ければ、再確保、毎度やってもいいがオーバーヘッドの問題で判別して実行する
        mTexts = new String[count];
        mCategories = new int[count];
      }
      mCount = count;
    }
    mTexts[0] = mHwCandidates.getMostProbableCandidate().text;

    // 候補カテゴリ算出
    updateCandCategories(prevCategory, type);

    // Runs after mTexts[0] is filled, because the Latin width calculation measures that text.
    initLowerPart(editViewOriginY, editViewLeft, editViewRight, left, top, right, bottom);
  }

  /**
   * Computes one category per shown text from its string, the conversion type, the previous
   * group's category and the language; it must run after mTexts is filled.
   */
  private void updateCandCategories(int prevCategory, int type) {
    for (int i = 0, n = mCount; i < n; i++) {
      String strCand = mTexts[i];
      mCategories[i] = HwrCandidatesView.getCategory(strCand, type, prevCategory, mLang);
    }
  }

  /**
   * 描画。事前にcanvasの拡大・縮小・回転は設定しておくこと。
   * @param canvas 描画対象
   * @param paint 描画設定
   * @param selected タッチ中ハイライトするか下部リストが選択された直後
   */
  public void draw(Canvas canvas, Paint paint, boolean selected) {
    // An instance that has no candidates draws nothing.
    if (mHwCandidates == null) {
      return;
    }

    // Each part is drawn only if it meets the clip; the +1 on the right and bottom covers the
    // truncation of float edges to int.
    Rect clip = canvas.getClipBounds();
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Baseline at the tile's vertical middle minus half of ascent plus descent, which centres the
    // glyphs because ascent is negative.
    if (mEnableUpperPart && clip.intersects((int)mLeft, (int)mTop, (int)mRight + 1, (int)mBottom + 1)) {
      MazecIms ims = MazecIms.getInstance();
      int count = mCount;
      int rectSize = mRectSize;
      int unitSize = mUnitSize;
      int rectPadding = mRectPadding;

      // 通常候補
      String mostProbable = mHwCandidates.getMostProbableCandidate().text;
      // 文面の表示位置
      float textOffsetY = mTop + rectSize / 2.0f - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
      // 矩形周辺(分離)
      float x = mLeft;
      // Tiles are drawn left to right with a gap of rectPadding between them; click uses the same
      // stride to map x back to an index.
      for (int cand = 0; cand < count; cand++) {
        paint.setColor(HwrCandidatesView.category2bkcolor(ims, mCategories[cand], mLang));
        // The shadow is cleared right after the rectangle so that the text drawn next has none.
        paint.setShadowLayer(2.0f, 2.0f, 2.0f, mShadowColor);
        canvas.drawRect(x, mTop, x + unitSize, mTop + rectSize, paint);
        paint.clearShadowLayer();
        String text = mTexts[cand];
        // The best candidate's text uses the selected colour wherever it sits in the row.
        paint.setColor(mostProbable.equals(text) ? HwrCandidatesView.colorSelectedCandidate : HwrCandidatesView.colorUnselectedCandidate);
        // Horizontal centring relies on the CENTER alignment that static draw sets on this paint.
        canvas.drawText(text, 0, text.length(), x + unitSize / 2.0f, textOffsetY, paint);
        x += unitSize + rectPadding;
      }
      // The more-candidates image goes right after the last gap when fewer texts are shown than
      // exist, with its bottom aligned to the tile bottom.
      if (mCount < mHwCandidates.getCount()) {
        // 残り候補ありの画像を最後の候補の右に出す
        canvas.drawBitmap(mImgRestHwrCandidates, (int)x, (int)mTop + rectSize - mRestImgHeight, null);
      }
    }

    if (clip.intersects((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight + 1, (int)mButtonBottom + 1)) {
      // With the upper strip shown, the button is a plain bitmap: Samsung builds translate it by a
      // matrix and keep the float position, others truncate the position to int.
      if (mEnableUpperPart) {
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
          Matrix matrix = new Matrix();
          matrix.setTranslate(mButtonLeft, mButtonTop);
          canvas.drawBitmap(mImgAllHwrCandidatesButton, matrix, null);
        } else {
          canvas.drawBitmap(mImgAllHwrCandidatesButton, (int)mButtonLeft, (int)mButtonTop, null);
        }
      } else {
        // 最有力候補のカテゴリに応じた背景を選ぶ
        NinePatchDrawable drawable;
        // The category of the best candidate picks the background: 2 katakana, 8 number, 4
        // alphabet (Latin or Japanese variant), 32 kanji only for "ja_JP" and otherwise hiragana,
        // 1 and 256 hiragana, 16 symbol, and anything else the default.
        int category = mCategories[0];
        if (category == 2) {
          drawable = mImgAllHwrCandidatesKatakana;
        } else if (category == 8) {
          drawable = mImgAllHwrCandidatesNumber;
        } else if (category == 4) {
          if (LocaleUtil.isLatinLanguage(mLang)) {
            drawable = mImgAllHwrCandidatesAlphabet;
          } else {
            drawable = mImgAllHwrCandidatesAlphabetJa;
          }
        } else if (category == 32) {
          if (mLang.equals("ja_JP")) {
            drawable = mImgAllHwrCandidatesKanji;
          } else {
            drawable = mImgAllHwrCandidatesHiragana;
          }
        } else if (category == 1) {
          drawable = mImgAllHwrCandidatesHiragana;
        } else if (category == 256) {
          drawable = mImgAllHwrCandidatesHiragana;
        } else if (category == 16) {
          drawable = mImgAllHwrCandidatesSymbol;
        } else {
          drawable = mImgAllHwrCandidates;
        }
        // The nine-patch stretches to the full button bounds, whose width may exceed the image
        // width in the Latin layout.
        drawable.setBounds((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight, (int)mButtonBottom);
        drawable.draw(canvas);

        // ハイライト
        if (selected) {
          // The overlay is drawn after the background but before the arrow and text, so those stay
          // unshaded.
          RectF rect = new RectF(mButtonLeft, mButtonTop, mButtonRight, mButtonBottom);
          paint.setColor(mColorTouched);
          canvas.drawRoundRect(rect, 3, 3, paint);
        }

        // The arrow gets a square with side mAllImgHeight, centred horizontally on the button.
        mImgCandidatesArrow.setBounds((int)((mButtonLeft + mButtonRight) / 2.0 - mAllImgHeight / 2.0), (int)mButtonTop, (int)((mButtonLeft + mButtonRight) / 2.0 + mAllImgHeight / 2.0), (int)mButtonBottom);
        mImgCandidatesArrow.draw(canvas);

        paint.setColor(Color.BLACK);
        // ボタンの高さの3/5の位置を文字の中心にする
        float textOffsetY = mButtonTop + ((mButtonBottom - mButtonTop) * 3.0f) / 5.0f - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
        // For example, a button from 0 to 60 puts the text centre at 36, and x is the button
        // centre under CENTER alignment.
        canvas.drawText(mTexts[0], (mButtonLeft + mButtonRight) / 2.0f, textOffsetY, paint);
      }
    }
  }

  /**
   * 認識候補選択時に呼び出されるハンドラを設定する
   * @param onClickListener 設定するハンドラ
   */
  public void setOnClickListener(OnClickListener onClickListener) {
    mOnClickListener = onClickListener;
  }

  /**
   * 押下処理
   * @param x ローカル座標x
   * @param y ローカル座標y
   */
  public void click(float x, float y) {
    // Quick rejection; the checks below repeat the same area tests to tell the two parts apart.
    if (contains(x, y) == CONTAINS_NONE) {
      return;
    }
    if (mEnableUpperPart && mLeft <= x && mTop - mClickSensitivity <= y && x < mRight && y < mBottom + mClickSensitivity) {
      if (mOnClickListener != null) {
        // The tile index comes from the tile stride; for example, mLeft 10, unit 40, padding 4 and
        // x 100 give 90 / 44 = 2. An index at or past the array length reports null text.
        int selectedCandCount = (int)((x - mLeft) / (mUnitSize + mRectPadding));
        mOnClickListener.onClick(mCandIndex, selectedCandCount < mTexts.length ? mTexts[selectedCandCount] : null);
      }
    } else if (mButtonLeft - mClickSensitivity <= x && mButtonTop - mClickSensitivity <= y && x < mButtonRight + mClickSensitivity && y < mButtonBottom + mClickSensitivity) {
      if (mOnClickListener != null) {
        // Button taps always report null text with this group's index.
        mOnClickListener.onClick(mCandIndex, null);
      }
    }
  }

  /**
   * 再描画対象領域の無効化を行う
   * @param invalidateTarget 無効化対象
   * @param left EditView基準
   * @param right EditView基準
   * @param paddingBottomEditView EditViewの高さを設定
   */
  public static void invalidate(View invalidateTarget, int left, int right, float paddingBottomEditView) {
    if (mEnableUpperPart) {
      // The top band runs from 0 to 2 * rectSize + 2, which covers the first row (bottom rectSize)
      // and the second row (top rectSize + 2, height rectSize).
      invalidateTarget.invalidate(left, 0, right, mRectSize + 2 + mRectSize);
    }
    // The bottom band covers 1.5 button heights above paddingBottomEditView, wider than any button
    // offset used in initLowerPart (at most 5/4).
    invalidateTarget.invalidate(left, (int)(paddingBottomEditView - mAllImgHeight * 1.5), right, (int)paddingBottomEditView);
  }
  /**
   * 再描画対象領域の無効化を行う(下部選択ボタンのみ）
   * @param invalidateTarget 無効化対象（EditViewまたはPaddedEditView）
   */
  public void invalidateLowerButton(View invalidateTarget) {
    // The float bounds are truncated to int, matching how the button is placed when drawn without
    // a matrix.
    invalidateTarget.invalidate((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight, (int)mButtonBottom);
  }

  // ---------------------------------------------------------------------
  // 上部スペースの予算配分計算
  // ---------------------------------------------------------------------

  /**
   * 上部候補に列幅を割り当て、各候補選択ウィジェットのインスタンスのうち
   * 現時点の表示に必要な情報を初期化する。
   * @param candsList       描画対象の候補群リスト
   * @param type            変換種類
   * @param targetStroke    入力ストローク
   * @param editViewOriginY 下部ボタン配置の基準となる高さ
   * @param listener        リスト選択時に呼ばれるハンドラ
   * @param selectorList    生成したインスタンスの格納先
   * @param minLeft         下部ボタン表示範囲の左端
   * @param maxRight        下部ボタン表示範囲の右端
   * @param paint           文字幅の計測用
   */
  public static void calcSelectorPositions(List<HwCandidates> candsList, int type, HwStrokes targetStroke, float editViewOriginY, HwrCandidateSelector.OnClickListener listener, List<HwrCandidateSelector> selectorList, float minLeft, float maxRight, Paint paint) {

    // With the upper strip off, only lower buttons are built and the row assignment is skipped.
    if (!HwrCandidateSelector.enableUpperPart()) {
      calcSelectorPositionsLowerOnly(candsList, type, targetStroke, editViewOriginY, minLeft, maxRight, listener, selectorList);
      return;
    }

    // The output list is reused: it is emptied and rebuilt in candsList order, so selector i pairs
    // with candsList i.
    selectorList.clear();

    // 単位幅を計算
    int rectSize = HwrCandidateSelector.mRectSize;
    int rectPadding = HwrCandidateSelector.mRectPadding;

    // 要素を算出
    float firstRowTop = 0.0f;
    // firstRowBottom always equals rectSize; for example, rectSize 48 gives a first-row height of
    // 16, a bottom of 48 and a second-row top of 50.
    float firstRowHeight = rectSize / 3.0f;
    float firstRowBottom = firstRowTop + firstRowHeight + (rectSize - firstRowHeight);

    float secondRowTop = firstRowBottom + 2;

    // 候補カテゴリを算出し、持っておく

    int[] categories = HwrCandidatesView.getCategory(candsList, type, mLang);
    // One selector is built for each group of strokes.
    int n = candsList.size();
    for (int i = 0; i < n; i++) {
      HwCandidates cands = candsList.get(i);
      // The unit starts at rectSize and widens to the widest multi-character candidate of the
      // whole group plus padding on both sides, then adds one gap; for example, 48, padding 4 and
      // "hello" at 61.3 px give 62 + 8 = 70, then 74.
      int unitSize = rectSize;

      for (int c = 0, m = cands.getCount(); c < m; c++) {
        String text = cands.getCandidateAt(c).text;
        int len = text.length();
        if (len > 1) { // 複数文字の場合は文字幅を測る
          int newSize = ((int)Math.ceil(paint.measureText(text, 0, len))) + rectPadding * 2; // 左右のpadding分を加える
          if (newSize > unitSize) {
            unitSize = newSize;
          }
        }
      }
      unitSize += rectPadding;

      // The stroke bounds of this group and of the next group limit where this strip may go.
      RectF targetRect = cands.getTargetStrokes(targetStroke).innerBounds();
      RectF nextTargetRect = null;
      if (i < n - 1) {
        nextTargetRect = candsList.get(i + 1).getTargetStrokes(targetStroke).innerBounds();
      }

      // 利用可能範囲を直近ストロークのleft基準で正規化
      float minWidth = targetRect.left;
      // The usable span runs from this stroke's left to its right, cut at the next group's left
      // edge when the two overlap.
      float maxWidth = targetRect.right;
      if (i < n - 1) {
        if (nextTargetRect.left < maxWidth) {
          // 次の候補群のストロークと重なる場合はその左端までにする
          maxWidth = nextTargetRect.left;
        }
      }

      // 1行で表示できるか確認して表示（上部に出す候補は最大8個）

      int count;
      // Shows at most 8 tiles; if they do not all fit, the more-candidates image is subtracted.
      // For example, span 300, unit 74, 6 candidates and a 30 px image give (300 - 30 - 4) / 74 =
      // 3.
      if (Math.min((int)(maxWidth - minWidth) / unitSize, 8) < cands.getCount()) {
        // 全候補が入らない場合は省略アイコン分を除いた幅に入る数にする
        count = Math.min((int)(maxWidth - minWidth - HwrCandidateSelector.mRestImgWidth - rectPadding) / unitSize, 8);
      } else {
        // 全候補が入るなら全て出す
        count = cands.getCount();
      }

      // 2個未満しか出せない場合はストロークの幅を基準に数え直す
      if (count < 2 && count < cands.getCount()) {
        // If fewer than 2 tiles fit the clipped span, it recounts against the full stroke width,
        // then forces at least 2 unless this is not the last group and the clipped span cannot
        // hold 2, and never more than exist.
        count = Math.min((int)targetRect.width() / unitSize, 8);
        if (count < cands.getCount()) {
          count = Math.min((int)(targetRect.width() - HwrCandidateSelector.mRestImgWidth - rectPadding) / unitSize, 8);
        }
        if (count < 2) {
          if (i != n - 1 && (int)(maxWidth - minWidth - HwrCandidateSelector.mRestImgWidth - rectPadding) / unitSize < 2) {
            count = 1;
          } else {
            count = 2;
          }
        }
        if (cands.getCount() < count) {
          count = cands.getCount();
        }
      }

      // The strip width includes the more-candidates image and its gap when some candidates are
      // hidden.
      float width = count * unitSize;
      if (count < cands.getCount()) {
        width += HwrCandidateSelector.mRestImgWidth + rectPadding;
      }
      HwrCandidateSelector selector = new HwrCandidateSelector(cands, i);

      // The strip starts a third of a tile down; the row pass below may move it to row 0 or to the
      // second row. The first group passes -1 as its previous category.
      selector.initUpperPart(count, unitSize - rectPadding, minWidth, firstRowTop + firstRowHeight, minWidth + width, firstRowHeight + rectSize, i == 0 ? -1 : categories[i - 1], type);
      // The lower button is placed from the stroke bounds, not from the strip.
      selector.initLowerPart(editViewOriginY, minLeft, maxRight, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom); // こちらはStroke範囲渡し

      // 整形
      float dx = 0.0f;
      // A strip narrower than its strokes is shifted right by half the difference so that it sits
      // centred over them.
      if (selector.mRight - selector.mLeft < targetRect.width() ) {
        // 候補の幅がストローク範囲より狭い場合はストローク範囲の中央に寄せる
        dx = (targetRect.width() - (selector.mRight - selector.mLeft)) / 2.0f;
        selector.mLeft += dx;
        selector.mRight += dx;
      }

      selector.setOnClickListener(listener);

      // Listに追加
      selectorList.add(selector);
    }

    // 重なる候補は1行目と2行目に振り分ける

    float firstRowRight = 0.0f;
    float secondRowRight = 0.0f;
    // firstRowRight and secondRowRight hold the rightmost edge used so far in each row; selectors
    // are taken in list order.
    for (int i = 0, n1 = n; i < n1; i++) {
      HwrCandidateSelector selector = selectorList.get(i);
      // An overlapping strip goes to the row with the smaller used right edge and is pushed right
      // past that edge while keeping its width.
      if (firstRowRight > selector.mLeft || secondRowRight > selector.mLeft) {
        // 既に配置した候補と重なっている
        if (firstRowRight < secondRowRight) {
          // 1行目のほうが余裕があれば1行目にする
          selector.mTop = firstRowTop;
          selector.mBottom = firstRowBottom;

          if (selector.mLeft < firstRowRight) {
            // はみ出た分を押し出して寄せる
            selector.mRight += firstRowRight - selector.mLeft;
            selector.mLeft = firstRowRight;
          }
          if (firstRowRight < selector.mRight) {
            firstRowRight = selector.mRight;
          }
        } else {
          // ２行目にする
          selector.mTop = secondRowTop;
          // The second row is one tile tall and starts 2 px below the first.
          selector.mBottom = secondRowTop + rectSize;

          if (selector.mLeft < secondRowRight) {
            // はみ出た分を押し出して寄せる
            selector.mRight += secondRowRight - selector.mLeft;
            selector.mLeft = secondRowRight;
          }
          if (secondRowRight < selector.mRight) {
            secondRowRight = selector.mRight;
          }
        }
      } else {
        // A strip clear of everything to its left reserves its right edge in both rows if it does
        // not reach the next strip; otherwise it moves to the first row and reserves only that
        // row. The last strip keeps its initial position.
        if (i < n - 1) { // 最後は1行でいい
          HwrCandidateSelector next = selectorList.get(i + 1);
          if (selector.mRight <= next.mLeft) {
            if (firstRowRight < selector.mRight) {
              // 右隣と重ならない場合、両方の行で自分の場所をブロックする
              firstRowRight = selector.mRight;
            }
            if (secondRowRight < selector.mRight) {
              secondRowRight = selector.mRight;
            }
          } else {
            // 右隣の候補と重なる場合

            // 1行目に出す
            selector.mTop = 0.0f;
            selector.mBottom = firstRowBottom;

            if (firstRowRight < selector.mRight) {
              firstRowRight = selector.mRight;
            }
          }
        }
      }
    }
  }

  /**
   * 下部のみの候補選択を行う。
   */
  private static void calcSelectorPositionsLowerOnly(List<HwCandidates> hwCandidatesList, int type,
      HwStrokes targetStroke, float editViewOriginY, float editViewLeft, float editViewRight,
      HwrCandidateSelector.OnClickListener onClickListener, List<HwrCandidateSelector> outHwrCandidateSelectorList) {
    // Builds lower-only selectors in list order; if a group has no target strokes, it stops and
    // leaves only the selectors built so far.
    outHwrCandidateSelectorList.clear();
    int [] categories = HwrCandidatesView.getCategory(hwCandidatesList, type, mLang);
    int n = hwCandidatesList.size();
    for (int i = 0; i < n; i++) {
      HwCandidates cands = hwCandidatesList.get(i);
      HwStrokes s = cands.getTargetStrokes(targetStroke);
      if (s == null) {
        return;
      }
      RectF targetRect = s.innerBounds();

      HwrCandidateSelector selector = new HwrCandidateSelector(cands, i);
      // The previous group's category is passed on, with -1 for the first group, just as in the
      // upper layout.
      selector.initLowerPartLowerOnly(editViewOriginY, editViewLeft, editViewRight, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom, i == 0 ? -1 : categories[i - 1], type);

      selector.setOnClickListener(onClickListener);

      outHwrCandidateSelectorList.add(selector);
    }
  }

  /**
   * calcSelectorPositionsで初期化したインスタンスをcanvasにdrawする
   * @param canvas 描画先
   * @param paint 描画設定
   * @param selectorList 描画する対象の集合
   * @param selectedIndex ハイライトする項目のindex
   */
  public static void draw(Canvas canvas, Paint paint, List<HwrCandidateSelector> selectorList, int selectedIndex) {
    // Sets the CENTER alignment and text size that instance draw depends on; only the selector at
    // selectedIndex gets the highlight, and an index outside the list highlights none.
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(mTextSize);

    for (int i = 0, n = selectorList.size(); i < n; i++) {
      HwrCandidateSelector selector = selectorList.get(i);
      selector.draw(canvas, paint, i == selectedIndex);
    }
  }
  
  
}
