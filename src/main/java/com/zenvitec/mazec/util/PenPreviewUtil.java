/*
 * Renders preview bitmaps for pen styles and scales drawable resources to a given size.
 * createPenPreview makes a square bitmap twice the scale on a side and draws a sample stroke in
 * the style's color and alpha. A "standard" style gets a wavy path, and a "calligraphy" style gets
 * the shapes solved by CalligraphyFactory. Then, for gradation ink with at least two colors, the
 * drawn pixels are recolored with a horizontal gradient. Other style types draw no stroke, so
 * their preview stays transparent.
 */
package com.zenvitec.mazec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class PenPreviewUtil {

    public static Bitmap createPenPreview(NtPenStyle style, float penWidth, float scale) {
        // Widths below one pixel are raised to one so the stroke still shows.
        if (penWidth < 1f) {
            penWidth = 1f;
        }
        // The side length is truncated to whole pixels; a scale of 24.5 gives a 49-pixel square.
        float sc = 2.0f * scale;
        int imageSize = (int) sc;
        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // color
        int alpha = (int)(0xff * style.getLineAlpha());
        int color = style.getLineColor();
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // prime style
        if (style.getType().equals("standard")) {
            if(style.isPenId() && style.getPenId().equals("com.zenvitec.pen.builtin.standard2")) {
                // standard2 ペンは破線で描く
                float[] pukulPenWidth = { penWidth + 2.0f, penWidth + 1.0f };
                paint.setPathEffect(new DashPathEffect(pukulPenWidth, 0));
            }
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(penWidth);
            Path path = new Path();

            // The stroke spans 25%–75% of the side across and 42%–58% down. A side of 100 gives
            // the box (25,42)–(75,58).
            RectF rectF = new RectF(sc * 0.25f, sc * 0.42f, sc - sc * 0.25f, sc - sc * 0.42f);
            path.moveTo(rectF.left, rectF.top);
            // There are two relative cubic segments, each advancing half the box width and height,
            // so the path ends at the box's bottom-right corner. The first segment's control
            // points lie below the straight line and the second's above it, which draws a wave.
            path.rCubicTo(rectF.width()/6f, rectF.height()/2f + rectF.width()/6f, rectF.width()/2f - rectF.width()/6f, rectF.height()/2f + rectF.width()/6f, rectF.width()/2f, rectF.height()/2f);
            path.rCubicTo(rectF.width()/6f, -rectF.width()/6f, rectF.width()/2f - rectF.width()/6f, -rectF.width()/6f, rectF.width()/2f, rectF.height()/2f);

            // The style is switched from the fill set earlier to stroke, so the path is outlined
            // rather than filled.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);

        } else if (style.getType().equals("calligraphy")) {
            // The translation is undone before the gradation pass, which works in the untranslated
            // coordinates.
            canvas.save();

            // Points are laid out in units of a = 0.7 × scale after a 0.3 × scale shift. x runs
            // from 0.44 to 1.56 times the scale, inside the 2 × scale side.
            float a = scale * 0.7f;
            float corner = scale * 0.3f;
            canvas.translate(corner, corner);

            // 振り方向に応じて片方に寄せる。
            double angle = style.penAngle * (float)Math.PI / 180f;
            // The degrees are converted to radians, and half the pen width is projected onto x and
            // y. A pen angle of 0 shifts every point left by half the width and leaves y
            // unchanged.
            float xoffset = -penWidth * (float)Math.cos(angle) / 2f;
            float yoffset = penWidth * (float)Math.sin(angle) / 2f;

            List<PointF> stroke = new ArrayList<PointF>();
            stroke.add(new PointF(xoffset + a * 0.2f, yoffset + a * 0.9f));
            stroke.add(new PointF(xoffset + a * 0.6f, yoffset + a * 1.7f));
            stroke.add(new PointF(xoffset + a * 1f, yoffset + a * 1f));
            stroke.add(new PointF(xoffset + a * 1.4f, yoffset + a * 0.3f));
            stroke.add(new PointF(xoffset + a * 1.8f, yoffset + a * 1.1f));

            CalligraphyFactory factory = new CalligraphyFactory();
            // The factory is given the points first, then the pen settings, and solve runs before
            // its shapes are read and drawn.
            factory.init(stroke);
            factory.penWidth = penWidth;
            factory.penAngle = style.penAngle;
            factory.penRate  = style.penRate;
            factory.type = 1;
            factory.roiReset();
            factory.solve();
            for(com.zenvitec.cm.share.Path shape : factory.shapes) {
                canvas.drawPath(shape.resolve(), paint);
            }

            canvas.restore();
        }

        List<Integer> inkColors = style.getInkColors();
        // Gradation needs at least two colors, and only the first two are used.
        if (inkColors != null && inkColors.size() > 1) {
            if (style.getInkType().equals("gradation")) {
                // SRC_IN keeps only pixels already drawn, so the gradient recolors the stroke and
                // leaves the background transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                alpha = (int)(0xff * style.lineAlpha);

                int startColor = inkColors.get(0);
                startColor = Color.argb(alpha, Color.red(startColor), Color.green(startColor), Color.blue(startColor));

                int endColor = inkColors.get(1);
                endColor = Color.argb(alpha, Color.red(endColor), Color.green(endColor), Color.blue(endColor));

                // Both y values are 0, so the gradient is horizontal from 10% to 90% of the side.
                // CLAMP extends the end colors beyond that span.
                Point startPoint = new Point((int)(sc * 0.1f), 0);
                Point endPoint = new Point((int)(sc * 0.9f), 0);
                LinearGradient shader = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, startColor,
                                                           endColor, Shader.TileMode.CLAMP);
                paint.setShader(shader);

                // drawPaint covers the whole canvas, but the transfer mode limits the change to
                // the stroke pixels.
                canvas.drawPaint(paint);

            }

        }

        return bitmap;
    }

    /**
     * Loads the drawable named by rid and stretches the whole image to width × height with
     * filtering, without keeping its aspect ratio.
     */
    public static Bitmap createBitmap(String rid, int width, int height)
    {
        final MazecIms ims = MazecIms.getInstance();
        int resourceId = RHelper.getResource(rid);
        Bitmap src = BitmapFactory.decodeResource(ims.getResources(), resourceId);
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        Rect rct = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect rcd = new Rect(0, 0, width,  height);
        canvas.drawBitmap(src, rct, rcd, paint);
        return dst;
    }
}
