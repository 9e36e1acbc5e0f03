/*
 * Pen style palette that draws each style's preview onto its button. initView stores the style
 * list, binds clicks for list positions 0 to 7 and reserves one item space per style. The first
 * onLayout after that renders each preview bitmap from a frame image and an NtPenPreview stroke,
 * once per instance. The selected index is a position in the style list, and getPenPreviewWeight
 * maps a style's line width to a preview stroke weight.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.List;
import java.util.Locale;

public class MenuSelectPen extends MenuSelectWithCircleIndicator {
    // コンストラクタ
    public MenuSelectPen(Context context) {
        super(context);
    }

    // コンストラクタ
    public MenuSelectPen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private List<NtPenStyle> mPenStyles = null;

    // 初期化
    public void initView(List<NtPenStyle> penStyles, int selected) {
        super.initView(selected);

        // Kept by reference and read by onLayout and setCountOfItemSpace, so initView must run
        // before the first layout.
        mPenStyles = penStyles;

        int penCount = mPenStyles.size();
        for (int i=0; i < penCount; i++) {
            // Click handling is bound for at most the first eight styles.
            if (i < 8)
                setOnClickListener(getButtonId(i), i);
        }
        setCountOfItemSpace(mPenStyles.size());
    }

    
    /**
     * Set after the first preview pass, so later layouts, including those after another initView,
     * keep the bitmaps already drawn.
     */
    boolean mIsImageLoaded = false;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r ,int b) {
        super.onLayout(changed, l, t, r, b);
        
        // ペンのプレビュー画像を描画する。
        // 一度だけ描画するようにフラグで管理する。
        if (!mIsImageLoaded) {
            final int penCount = mPenStyles.size();
            for (int i=0; i < penCount; i++) {
                if (i < 8)
                    setPenButtonImage(getButtonId(i), mPenStyles.get(i));
            }
            mIsImageLoaded = true;
        }
    }

    private void setPenButtonImage(int buttonId, NtPenStyle penStyle) {
        ImageView buttonView = (ImageView) findViewById(buttonId);
        
        buttonView.setImageBitmap(createPenButton(buttonView, penStyle));
    }
    
    /**
     * Builds the button bitmap with the frame first and the stroke preview on top, drawn with
     * getPenPreviewWeight times mDensity times 2; for example, weight 3 at mDensity 1.0 draws with
     * 6.
     */
    private Bitmap createPenButton(ImageView buttonView, NtPenStyle penStyle) {
        // The size comes from the drawable the layout already put on the button, and the bitmap is
        // square at that width.
        Rect buttonRect = buttonView.getDrawable().getBounds(); 
        
        final int width = buttonRect.right - buttonRect.left;
        final int height = width;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG| Paint.ANTI_ALIAS_FLAG);
        Bitmap frame;

        // 下地を表示
        final int lineColor = penStyle.getLineColor() & 0x00ffffff;
        // Alpha is masked off, so any white pen, whatever its alpha, gets the gray frame.
        if (lineColor == 0x00ffffff) { // white 
            frame = BitmapFactory.decodeResource(MazecIms.getInstance().getResources(), RHelper.getResource("drawable.pen_preview_frame_gray"));
        } else {
            frame = BitmapFactory.decodeResource(MazecIms.getInstance().getResources(), RHelper.getResource("drawable.pen_preview_frame"));
        }
        // The whole frame image is scaled to fill the square.
        Rect src  = new Rect( 0, 0, frame.getWidth(), frame.getHeight());
        Rect dest = new Rect( 0, 0, width, height);
        canvas.drawBitmap(frame, src, dest, paint);
        
        // プレビューを描画
        NtPenPreview.getInstance(true).drawPenPalettePreviewStrokeImage(canvas, penStyle, getPenPreviewWeight(penStyle) * mDensity * 2);
        return bmp;
    }

    public static float getPenPreviewWeight(NtPenStyle penStyle) {
        float weight;
        // Width steps: at most 1 gives 1, at most 5 gives 3, at most 15 gives 5, otherwise 7; for
        // example, lineWidth 10 gives 5, or 7.5 for a fountain pen.
        if (penStyle.lineWidth <= 1) {
            weight = 1;
        } else if (penStyle.lineWidth <= 5) {
            weight = 3;
        } else if (penStyle.lineWidth <= 15) {
            weight = 5;
        } else {
            weight = 7;
        }
        
        String penStyleType = penStyle.getType();
        if (penStyleType.equals("calligraphy") || penStyleType.equals("fountainpen"))
            weight = weight * 1.5f; // 万年筆、カリグラフィは少しだけ太くする
        
        return weight;
    }

    @Override
    protected int getButtonId(int index) {
        // Locale.ENGLISH keeps the index in ASCII digits, so the resource name matches under any
        // default locale.
        return RHelper.getResource(String.format(Locale.ENGLISH, "id.pen_palette_%d", index));
    }

    // ダミーのスペースを充てるため、スペースの初期化をする。
    @Override
    protected void setCountOfItemSpace(int count) {
        super.setCountOfItemSpace(count);
        
        // For example, count 8 with 5 styles makes pen_palette_5 to pen_palette_7 invisible
        // spacers.
        final int dummyWidthSpaceStartIndex = mPenStyles.size();
        final int dummyWidthSpaceIndexEnd = count - dummyWidthSpaceStartIndex;
        for (int i=0; i < dummyWidthSpaceIndexEnd; i++) {
            final ImageView view = (ImageView) findViewById(getButtonId(dummyWidthSpaceStartIndex+i));
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }


}
