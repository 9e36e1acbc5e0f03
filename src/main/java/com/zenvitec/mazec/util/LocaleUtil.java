/*
 * Classifies language codes such as "ja_JP" as CJK or Latin, and picks out the code whose joined
 * words get a space. From that it derives the word spacing coefficient passed to the conversion
 * engine. It also builds a language button bitmap by drawing the language's symbol image inside
 * the pen preview frame. Matching uses exact strings, so codes written in another form, such as
 * "ja" or "ja-JP", count as Latin.
 */
package com.zenvitec.mazec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocaleUtil {

   /**
     * ラテン系言語かどうかを判定する。
     *
     * CJK と判定されない言語の場合はtrueを返す。
     * 言語が null の場合には true を返さない。
     */
    public static boolean isLatinLanguage(String lang){
        // Null is treated as neither Latin nor CJK. Any non-null code outside the four CJK codes
        // counts as Latin.
        if (lang == null) {
            return false;
        }
        if (isCJKLanguage(lang)) {
            return false;
        }
        return true;
    }

    /**
     * CJK言語かどうかを判定する。
     * CJK言語とは、中国語(簡)、中国語(繁)、日本語、韓国語である。
     */
    public static boolean isCJKLanguage(String lang){
        if (lang == null) {
            return false;
        }
        // These are exact, case-sensitive comparisons against four codes.
        if (lang.equals("ja_JP")) {
            return true;
        } else if (lang.equals("zh_CN")) {
            return true;
        } else if (lang.equals("zh_TW")) {
            return true;
        } else if (lang.equals("ko_KR")) {
            return true;
        } else {
            return false;
        }
    }
    
    // コネクションに対して単語間空白を入れるべきかどうか
    public static boolean isUsingWordSpaceOnConcatenationInLanguage(String lang)
    {
        // Only "ko_KR" qualifies.
        if (lang != null && lang.equals("ko_KR")) {
            return true;
        }
        return false;
    }

    // ラテン語系の場合でmazecPrefがnullでない時は設定値を、
    // 単語間空白を使う言語の場合は2/3を、それ以外は0を返す。
    // 変換エンジンに指定するので文字の大きさに対する割合(エム当たり)
    public static float wordSpaceCoefficientForLanguage(String lang, MazecPreferences mazecPref)
    {
        // ラテン系の場合
        if (LocaleUtil.isLatinLanguage(lang) && mazecPref != null) {
            // The Latin check comes first. "en_US" with a preference of 0.5 returns 0.5, and
            // "ko_KR" is CJK, so it skips this branch.
            return mazecPref.wordspacingCoef;
        }
        // 単語間一文字空白を使う言語
        if (LocaleUtil.isUsingWordSpaceOnConcatenationInLanguage(lang)) {
            // 0.66文字(x2/3)分の空白
            return 0.6666667f;
        }
        // This is reached by null, by CJK codes other than "ko_KR", and by Latin codes when
        // mazecPref is null. For example, "en_US" with null preferences gives 0.
        return 0f;
    }

    public static Bitmap getLanguageButtonImage(String lang) throws IOException
    {
        final MazecIms ims = MazecIms.getInstance();
        // The frame's pixel size sets the size of the returned bitmap.
        Bitmap frame = BitmapFactory.decodeResource(ims.getResources(), RHelper.getResource("drawable.pen_preview_frame"));
        int abs_width = frame.getWidth();
        int abs_height = frame.getHeight();
        final String imageFile = new StringBuilder(ims.getLangDicDir())
            .append(File.separator).append(lang).append(File.separator).append("images")
            .append(File.separator).append("lang_symbol@2x.png")
            .toString();

        File file = new File(imageFile);
        FileInputStream is = new FileInputStream(file);
        try {
            Bitmap thumb = BitmapFactory.decodeStream(is);
        
            Bitmap dst = Bitmap.createBitmap(abs_width, abs_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(frame, null, new Rect( 0, 0, abs_width, abs_height), (Paint) null);
        
        
            // The symbol is inset by an eighth of the size on each side, rounded. A 100-pixel-wide
            // frame gives 12.5 + 0.5, so left is 13 and right is 87. The symbol is stretched to
            // that box without keeping its aspect ratio.
            int left = (int)(abs_width/8.0f + 0.5f);
            int top = (int)(abs_height/8.0f + 0.5f);
            int right = abs_width - left;
            int bottom = abs_height - top;
        
            canvas.drawBitmap(thumb, null, new Rect(left, top, right, bottom), (Paint) null);
            return dst;
        } finally {
            is.close();
        }
    }

}
