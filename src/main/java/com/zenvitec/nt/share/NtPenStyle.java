/*
 * Holds one pen stroke style as a mutable value object: line look, pen and ink identifiers,
 * nineteen stroke-shape numbers, and fill and arrow settings. An unset property is marked by a
 * sentinel, null for objects and -1 for floats, which the is*() checks test and toString uses to
 * skip whole groups. Values come in through setters, the copy constructor, a string-keyed map in
 * setPropertiesFrom, or an Android Parcel, where the type is written first and decides whether the
 * shape numbers follow. lineColor and inkColors are kept linked: setting ink colors or a map
 * lineColor rewrites the other field. Equality is split into a general part, a stroke-shape part
 * and a fill-and-arrow part that callers can also use alone.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ペンスタイル
 */
public class NtPenStyle implements Parcelable {

    // プロパティ
    public String type = null;
    /**
     * -1 marks this as unset, but isLineAlpha treats any negative value as unset, so -0.5 also
     * counts as not set.
     */
    public float lineAlpha = -1;
    /**
     * Private so it can only change through setLineColor, setInkColors or setPropertiesFrom; null
     * means unset, and getLineColor then returns black.
     */
    private Integer lineColor = null;
    /**
     * Starts as an empty list, which isLineDash reports as false; setPropertiesFrom never leaves
     * an empty list here, it stores null instead.
     */
    public List<Float> lineDash = new ArrayList<Float>();
    public float lineWidth = -1;
    public float penAngle = -1;
    public float penRate = -1;
    public String penId = null;
    public String inkId = null;
    public String inkType = null;
    /**
     * Private because setInkColors also rewrites lineColor from its first element; reading and
     * writing both fields through the setters keeps them in step.
     */
    private List<Integer> inkColors = null;
    /**
     * This field and the eighteen begin/end/tail fields below use -1 as "unset", tested by exact
     * comparison in the is*() checks; they travel through a Parcel only when type is
     * "fountainpen".
     */
    public float trans = -1;
    public float beginStay = -1;
    public float beginStayRate = -1;
    public float beginStayDelta = -1;
    public float beginRun = -1;
    public float beginRunRate = -1;
    public float beginRunDelta = -1;
    public float endStay = -1;
    public float endStayRate = -1;
    public float endStayDelta = -1;
    public float endRun = -1;
    public float endRunRate = -1;
    public float endRunDelta = -1;
    public float tailStay = -1;
    public float tailStayRate = -1;
    public float tailStayDelta = -1;
    public float tailRun = -1;
    public float tailRunRate = -1;
    public float tailRunDelta = -1;
    /**
     * Only when true does toString print the fill section; fillType, fillColors and fillAlpha keep
     * their values either way.
     */
    public boolean hasFill = false;
    public String fillType = null;
    public List<Integer> fillColors = null;
    public float fillAlpha = -1;
    public boolean hasArrow = false;
    public String arrowType = null;
    public String arrowKinds = null;

    /**
     * 空のインスタンスを生成します
     */
    public NtPenStyle() {
        super();
    }

    /**
     * ペンスタイルのコピーを生成します
     */
    public NtPenStyle(NtPenStyle nfPenStyle) {
        // The three lists are copied into new ArrayLists, so adding to or removing from a list on
        // either object does not reach the other; strings and boxed numbers are immutable, so the
        // copy shares them directly.
        this.type = nfPenStyle.type;
        this.lineAlpha = nfPenStyle.lineAlpha;
        this.lineColor = nfPenStyle.lineColor;
        this.lineDash = (nfPenStyle.lineDash == null) ? null : new ArrayList<Float>(nfPenStyle.lineDash);
        this.lineWidth = nfPenStyle.lineWidth;
        this.penAngle = nfPenStyle.penAngle;
        this.penRate = nfPenStyle.penRate;
        this.penId = nfPenStyle.penId;
        this.inkId = nfPenStyle.inkId;
        this.inkType = nfPenStyle.inkType;
        this.inkColors = (nfPenStyle.inkColors == null) ? null : new ArrayList<Integer>(nfPenStyle.inkColors);
        this.trans = nfPenStyle.trans;
        this.beginStay = nfPenStyle.beginStay;
        this.beginStayRate = nfPenStyle.beginStayRate;
        this.beginStayDelta = nfPenStyle.beginStayDelta;
        this.beginRun = nfPenStyle.beginRun;
        this.beginRunRate = nfPenStyle.beginRunRate;
        this.beginRunDelta = nfPenStyle.beginRunDelta;
        this.endStay = nfPenStyle.endStay;
        this.endStayRate = nfPenStyle.endStayRate;
        this.endStayDelta = nfPenStyle.endStayDelta;
        this.endRun = nfPenStyle.endRun;
        this.endRunRate = nfPenStyle.endRunRate;
        this.endRunDelta = nfPenStyle.endRunDelta;
        this.tailStay = nfPenStyle.tailStay;
        this.tailStayRate = nfPenStyle.tailStayRate;
        this.tailStayDelta = nfPenStyle.tailStayDelta;
        this.tailRun = nfPenStyle.tailRun;
        this.tailRunRate = nfPenStyle.tailRunRate;
        this.tailRunDelta = nfPenStyle.tailRunDelta;
        this.hasFill = nfPenStyle.hasFill;
        this.fillType = nfPenStyle.fillType;
        this.fillColors = (nfPenStyle.fillColors == null) ? null : new ArrayList<Integer>(nfPenStyle.fillColors);
        this.fillAlpha = nfPenStyle.fillAlpha;
        this.hasArrow = nfPenStyle.hasArrow;
        this.arrowType = nfPenStyle.arrowType;
        this.arrowKinds = nfPenStyle.arrowKinds;
    }

    // ペンスタイルタイプの設定
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        // Changing the type also changes the Parcel layout, because writeToParcel and the Parcel
        // constructor include the nineteen stroke-shape floats only when the type equals
        // "fountainpen".
        this.type = type;
    }

    // グローバルアルファ値の取得
    public float getLineAlpha() {
        return this.lineAlpha;
    }

    // グローバルアルファ値の設定
    public void setLineAlpha(float alpha) {
        this.lineAlpha = alpha;
    }

    // 線の色の取得（未設定なら黒）
    public int getLineColor() {
        // An unset color yields opaque black, 0xFF000000 from argb(255, 0, 0, 0); callers that
        // must tell "unset" from an explicit black need isLineColor.
        if (lineColor != null) return lineColor;
        return Color.argb(255, 0, 0, 0);
    }

    // 線の色の設定
    public void setLineColor(int color) {
        this.lineColor = color;
    }

    // 線の点線の取得
    public List<Float> getLineDash() {
        // Returns the field itself, so changes made through the returned list alter this style.
        return this.lineDash;
    }

    // 線の点線の設定
    public void setLineDash(List<Float> color) {
        // Stores the caller's list itself, not a copy, so later changes to that list show up here.
        this.lineDash = color;
    }

    // 線の太さの取得
    public float getLineWidth() {
        return this.lineWidth;
    }

    // 線の太さの設定
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    // ペン角度の取得
    public float getPenAngle() {
        return this.penAngle;
    }

    // ペン角度の設定
    public void setPenAngle(float penAngle) {
        this.penAngle = penAngle;
    }

    // ペン比率の取得
    public float getPenRate() {
        return this.penRate;
    }

    // ペン比率の設定
    public void setPenRate(float penRate) {
        this.penRate = penRate;
    }

    // ペンの種類の取得
    public String getPenId() {
        return this.penId;
    }

    // ペンの種類の設定
    public void setPenId(String penId) {
        this.penId = penId;
    }

    // インクファイルIDの取得
    public String getInkId() {
        return this.inkId;
    }

    // インクファイルIDの設定
    public void setInkId(String inkId) {
        this.inkId = inkId;
    }

    // インクのタイプの取得
    public String getInkType() {
        return this.inkType;
    }

    // インクのタイプの設定
    public void setInkType(String inkType) {
        this.inkType = inkType;
    }

    // インクカラーの取得
    public List<Integer> getInkColors() {
        // Returns the field itself, not a copy; changing it does not update lineColor, which only
        // follows the list inside setInkColors.
        return this.inkColors;
    }

    // インクカラーの設定（先頭の色を線の色にする）
    public void setInkColors(List<Integer> inkColors) {
        // A non-null list must hold at least one element because its first entry is read; for
        // example [0xFFFF0000, 0xFF00FF00] makes lineColor 0xFFFF0000, while null clears lineColor
        // so getLineColor falls back to black.
        this.inkColors = inkColors;
        this.lineColor = (this.inkColors != null) ? this.inkColors.get(0) : null;
    }

    // 透明度の取得
    public float getTrans() {
        return this.trans;
    }

    // 透明度の設定
    public void setTrans(float trans) {
        this.trans = trans;
    }

    // 始点停止領域の取得
    public float getBeginStay() {
        return this.beginStay;
    }

    // 始点停止領域の設定
    public void setBeginStay(float beginStay) {
        this.beginStay = beginStay;
    }

    // 始点停止領域の補正用/短縮率 の取得
    public float getBeginStayRate() {
        return this.beginStayRate;
    }

    // 始点停止領域の補正用/短縮率 の設定
    public void setBeginStayRate(float beginStayRate) {
        this.beginStayRate = beginStayRate;
    }

    // 始点停止領域の補正用/短縮量 の取得
    public float getBeginStayDelta() {
        return this.beginStayDelta;
    }

    // 始点停止領域の補正用/短縮量 の設定
    public void setBeginStayDelta(float beginStayDelta) {
        this.beginStayDelta = beginStayDelta;
    }

    // 始点通常領域の取得
    public float getBeginRun() {
        return this.beginRun;
    }

    // 始点通常領域の設定
    public void setBeginRun(float beginRun) {
        this.beginRun = beginRun;
    }

    // 始点通常領域の補正用/比率 の取得
    public float getBeginRunRate() {
        return this.beginRunRate;
    }

    // 始点通常領域の補正用/比率 の設定
    public void setBeginRunRate(float beginRunRate) {
        this.beginRunRate = beginRunRate;
    }

    // 始点通常領域の補正用/デルタ量 の取得
    public float getBeginRunDelta() {
        return this.beginRunDelta;
    }

    // 始点通常領域の補正用/デルタ量 の設定
    public void setBeginRunDelta(float beginRunDelta) {
        this.beginRunDelta = beginRunDelta;
    }

    // 終点停止領域の取得
    public float getEndStay() {
        return this.endStay;
    }

    // 終点停止領域の設定
    public void setEndStay(float endStay) {
        this.endStay = endStay;
    }

    // 終点停止領域の補正用/短縮率 の取得
    public float getEndStayRate() {
        return this.endStayRate;
    }

    // 終点停止領域の補正用/短縮率 の設定
    public void setEndStayRate(float endStayRate) {
        this.endStayRate = endStayRate;
    }

    // 終点停止領域の補正用/短縮量 の取得
    public float getEndStayDelta() {
        return this.endStayDelta;
    }

    // 終点停止領域の補正用/短縮量 の設定
    public void setEndStayDelta(float endStayDelta) {
        this.endStayDelta = endStayDelta;
    }

    // 終点通常領域の取得
    public float getEndRun() {
        return this.endRun;
    }

    // 終点通常領域の設定
    public void setEndRun(float endRun) {
        this.endRun = endRun;
    }

    // 終点通常領域の補正用/比率 の取得
    public float getEndRunRate() {
        return this.endRunRate;
    }

    // 終点通常領域の補正用/比率 の設定
    public void setEndRunRate(float endRunRate) {
        this.endRunRate = endRunRate;
    }

    // 終点通常領域の補正用/デルタ量 の取得
    public float getEndRunDelta() {
        return this.endRunDelta;
    }

    // 終点通常領域の補正用/デルタ量 の設定
    public void setEndRunDelta(float endRunDelta) {
        this.endRunDelta = endRunDelta;
    }

    // 末尾停止領域の取得
    public float getTailStay() {
        return this.tailStay;
    }

    // 末尾停止領域の設定
    public void setTailStay(float tailStay) {
        this.tailStay = tailStay;
    }

    // 末尾停止領域の補正用/短縮率 の取得
    public float getTailStayRate() {
        return this.tailStayRate;
    }

    // 末尾停止領域の補正用/短縮率 の設定
    public void setTailStayRate(float tailStayRate) {
        this.tailStayRate = tailStayRate;
    }

    // 末尾停止領域の補正用/短縮量 の取得
    public float getTailStayDelta() {
        return this.tailStayDelta;
    }

    // 末尾停止領域の補正用/短縮量 の設定
    public void setTailStayDelta(float tailStayDelta) {
        this.tailStayDelta = tailStayDelta;
    }

    // 末尾通常領域の取得
    public float getTailRun() {
        return this.tailRun;
    }

    // 末尾通常領域の設定
    public void setTailRun(float tailRun) {
        this.tailRun = tailRun;
    }

    // 末尾通常領域の補正用/比率 の取得
    public float getTailRunRate() {
        return this.tailRunRate;
    }

    // 末尾通常領域の補正用/比率 の設定
    public void setTailRunRate(float tailRunRate) {
        this.tailRunRate = tailRunRate;
    }

    // 末尾通常領域の補正用/デルタ量 の取得
    public float getTailRunDelta() {
        return this.tailRunDelta;
    }

    // 末尾通常領域の補正用/デルタ量 の設定
    public void setTailRunDelta(float tailRunDelta) {
        this.tailRunDelta = tailRunDelta;
    }

    // 通り道図形を埋めるかの取得
    public boolean getHasFill() {
        return this.hasFill;
    }

    // 通り道図形を埋めるかの設定
    public void setHasFill(boolean hasFill) {
        this.hasFill = hasFill;
    }

    // 通り道図形の形タイプの取得
    public String getFillType() {
        return this.fillType;
    }

    // 通り道図形の形タイプの設定
    public void setFillType(String fillType) {
        this.fillType = fillType;
    }

    // 通り道図形のカラーの取得
    public List<Integer> getFillColors() {
        return this.fillColors;
    }

    // 通り道図形のカラーの設定
    public void setFillColors(List<Integer> fillColors) {
        this.fillColors = fillColors;
    }

    // 通り道図形の透明度
    public float getFillAlpha() {
        return this.fillAlpha;
    }

    // 通り道図形の透明度の設定
    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    // 矢印を表示するかの取得
    public boolean getHasArrow() {
        return this.hasArrow;
    }

    // 矢印を表示するかの設定
    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
    }

    // 矢印の形タイプの取得
    public String getArrowType() {
        return this.arrowType;
    }

    // 矢印の形タイプの設定
    public void setArrowType(String arrowType) {
        this.arrowType = arrowType;
    }

    // 矢印のタイプ（始、終、両端）の取得
    public String getArrowKinds() {
        return this.arrowKinds;
    }

    // 矢印のタイプ（始、終、両端）の設定
    public void setArrowKinds(String arrowKinds) {
        this.arrowKinds = arrowKinds;
    }


    // プロパティ毎の設定有無の確認
    public boolean isType() {
        // Each is*() check reports whether a property holds a value: object fields count when
        // non-null, float fields when they differ from their sentinel.
        return (null != this.type);
    }

    public boolean isLineAlpha() {
        // Uses 0 <= value rather than != -1, so any negative alpha counts as unset; lineWidth,
        // penAngle and penRate follow the same rule.
        return (0 <= this.lineAlpha);
    }

    public boolean isLineColor() {
        return (null != this.lineColor);
    }

    public boolean isLineDash() {
        // True for null or a non-empty list; only an empty list, such as the initial value of a
        // new instance, gives false.
        return (null == this.lineDash || 0 < this.lineDash.size());
    }

    public boolean isLineWidth() {
        return (0 <= this.lineWidth);
    }

    public boolean isPenAngle() {
        return (0 <= this.penAngle);
    }

    public boolean isPenRate() {
        return (0 <= this.penRate);
    }

    public boolean isPenId() {
        return (null != this.penId);
    }

    public boolean isInkId() {
        return (null != this.inkId);
    }

    public boolean isInkType() {
        return (null != this.inkType);
    }

    public boolean isInkColors() {
        return (null != this.inkColors);
    }

    public boolean isTrans() {
        // Only the exact value -1 counts as unset here, so -2 would report as set, unlike the 0 <=
        // test used for lineAlpha.
        return (-1 != this.trans);
    }

    public boolean isBeginStay() {
        return (-1 != this.beginStay);
    }

    public boolean isBeginStayRate() {
        return (-1 != this.beginStayRate);
    }

    public boolean isBeginStayDelta() {
        return (-1 != this.beginStayDelta);
    }

    public boolean isBeginRun() {
        return (-1 != this.beginRun);
    }

    public boolean isBeginRunRate() {
        return (-1 != this.beginRunRate);
    }

    public boolean isBeginRunDelta() {
        return (-1 != this.beginRunDelta);
    }

    public boolean isEndStay() {
        return (-1 != this.endStay);
    }

    public boolean isEndStayRate() {
        return (-1 != this.endStayRate);
    }

    public boolean isEndStayDelta() {
        return (-1 != this.endStayDelta);
    }

    public boolean isEndRun() {
        return (-1 != this.endRun);
    }

    public boolean isEndRunRate() {
        return (-1 != this.endRunRate);
    }

    public boolean isEndRunDelta() {
        return (-1 != this.endRunDelta);
    }

    public boolean isTailStay() {
        return (-1 != this.tailStay);
    }

    public boolean isTailStayRate() {
        return (-1 != this.tailStayRate);
    }

    public boolean isTailStayDelta() {
        return (-1 != this.tailStayDelta);
    }

    public boolean isTailRun() {
        return (-1 != this.tailRun);
    }

    public boolean isTailRunRate() {
        return (-1 != this.tailRunRate);
    }

    public boolean isTailRunDelta() {
        return (-1 != this.tailRunDelta);
    }

    public boolean isFillType() {
        return (null != this.fillType);
    }

    public boolean isFillColors() {
        return (null != this.fillColors);
    }

    public boolean isFillAlpha() {
        return (-1 != this.fillAlpha);
    }

    public boolean isArrowType() {
        return (null != this.arrowType);
    }

    public boolean isArrowKinds() {
        return (null != this.arrowKinds);
    }

    // ペンスタイルプロパティの設定
    public void setPropertiesFrom(Map<String, Object> obj) {
        // プロパティがnullの場合、未設定、
        // プロパティ型unboxingでNullPointerExceptionが発生することがある為、取得値はObject型で受ける
        Object      obj_tmp;
        // グローバルアルファ値
        obj_tmp = obj.get("lineAlpha");
        // Every numeric entry is cast to Number, so Integer 2 and Double 2.0 both become 2.0f,
        // while a non-numeric object such as a String throws ClassCastException; an absent or null
        // entry leaves the field as it was.
        if (null != obj_tmp) {
            this.lineAlpha = ((Number)obj_tmp).floatValue();
        }
        // 線の色
        obj_tmp = obj.get("lineColor");
        // Only an Integer is taken; a Long or Double color is ignored. Taking it also replaces
        // inkColors with a one-element list, in the same way setInkColors links the two.
        if (null != obj_tmp && obj_tmp instanceof Integer) {
            this.lineColor = (Integer) obj_tmp;
            final Object colorValue = obj_tmp;
            this.inkColors = new ArrayList<Integer>() {{add((Integer) colorValue);}};
        }
        // 線の点線
        obj_tmp = obj.get("lineDash");
        // Unlike the other keys, an absent or null lineDash clears the field to null instead of
        // keeping the current value.
        if (null == obj_tmp) {
            this.lineDash = null;
        } else {
            // A value that is not a List leaves lineDash as it was.
            if (obj_tmp instanceof List) {
                List<Float>       list_work = new ArrayList<Float>();
                for (Object element : (List<Object>) obj_tmp) {
                    if (element instanceof Integer) {
                        list_work.add(((Integer)element).floatValue());
                    } else if (element instanceof Double) {
                        list_work.add(((Double)element).floatValue());
                    } else if (element instanceof Float) {
                        list_work.add(((Float)element).floatValue());
                    } else {
                        // Any other element type goes through its text form, so a Long 3 becomes
                        // "3" and then 3.0f; text that is not a number throws
                        // NumberFormatException, and a null element throws NullPointerException at
                        // toString.
                        list_work.add(Float.valueOf(element.toString()));
                    }
                }
                // An empty input list is stored as null, not as an empty list.
                this.lineDash = (0 < list_work.size()) ? list_work : null;
            }
        }
        // 線の太さ
        obj_tmp = obj.get("lineWidth");
        if (null != obj_tmp) {
            this.lineWidth = ((Number)obj_tmp).floatValue();
        }
        // 筆入れ角度
        obj_tmp = obj.get("penAngle");
        if (null != obj_tmp) {
            this.penAngle = ((Number)obj_tmp).floatValue();
        }
        // ペン比率
        obj_tmp = obj.get("penRate");
        if (null != obj_tmp) {
            this.penRate = ((Number)obj_tmp).floatValue();
        }
        // 透明度
        obj_tmp = obj.get("trans");
        // type, penId, inkId, inkType and the fill and arrow fields are not read from the map and
        // keep their current values.
        if (null != obj_tmp) {
            this.trans = ((Number)obj_tmp).floatValue();
        }
        // 始点停止領域
        obj_tmp = obj.get("beginStay");
        if (null != obj_tmp) {
            this.beginStay = ((Number)obj_tmp).floatValue();
        }
        // 始点停止領域の補正用/短縮率
        obj_tmp = obj.get("beginStayRate");
        if (null != obj_tmp) {
            this.beginStayRate = ((Number)obj_tmp).floatValue();
        }
        // 始点停止領域の補正用/短縮量
        obj_tmp = obj.get("beginStayDelta");
        if (null != obj_tmp) {
            this.beginStayDelta = ((Number)obj_tmp).floatValue();
        }
        // 始点通常領域
        obj_tmp = obj.get("beginRun");
        if (null != obj_tmp) {
            this.beginRun = ((Number)obj_tmp).floatValue();
        }
        // 始点通常領域の補正用/比率
        obj_tmp = obj.get("beginRunRate");
        if (null != obj_tmp) {
            this.beginRunRate = ((Number)obj_tmp).floatValue();
        }
        // 始点通常領域の補正用/デルタ量
        obj_tmp = obj.get("beginRunDelta");
        if (null != obj_tmp) {
            this.beginRunDelta = ((Number)obj_tmp).floatValue();
        }
        // 終点停止領域
        obj_tmp = obj.get("endStay");
        if (null != obj_tmp) {
            this.endStay = ((Number)obj_tmp).floatValue();
        }
        // 終点停止領域の補正用/短縮率
        obj_tmp = obj.get("endStayRate");
        if (null != obj_tmp) {
            this.endStayRate = ((Number)obj_tmp).floatValue();
        }
        // 終点停止領域の補正用/短縮量
        obj_tmp = obj.get("endStayDelta");
        if (null != obj_tmp) {
            this.endStayDelta = ((Number)obj_tmp).floatValue();
        }
        // 終点通常領域
        obj_tmp = obj.get("endRun");
        if (null != obj_tmp) {
            this.endRun = ((Number)obj_tmp).floatValue();
        }
        // 終点通常領域の補正用/比率
        obj_tmp = obj.get("endRunRate");
        if (null != obj_tmp) {
            this.endRunRate = ((Number)obj_tmp).floatValue();
        }
        // 終点通常領域の補正用/デルタ量
        obj_tmp = obj.get("endRunDelta");
        if (null != obj_tmp) {
            this.endRunDelta = ((Number)obj_tmp).floatValue();
        }
        // 末尾停止領域
        obj_tmp = obj.get("tailStay");
        if (null != obj_tmp) {
            this.tailStay = ((Number)obj_tmp).floatValue();
        }
        // 末尾停止領域の補正用/短縮率
        obj_tmp = obj.get("tailStayRate");
        if (null != obj_tmp) {
            this.tailStayRate = ((Number)obj_tmp).floatValue();
        }
        // 末尾停止領域の補正用/短縮量
        obj_tmp = obj.get("tailStayDelta");
        if (null != obj_tmp) {
            this.tailStayDelta = ((Number)obj_tmp).floatValue();
        }
        // 末尾通常領域
        obj_tmp = obj.get("tailRun");
        if (null != obj_tmp) {
            this.tailRun = ((Number)obj_tmp).floatValue();
        }
        // 末尾通常領域の補正用/比率
        obj_tmp = obj.get("tailRunRate");
        if (null != obj_tmp) {
            this.tailRunRate = ((Number)obj_tmp).floatValue();
        }
        // 末尾通常領域の補正用/デルタ量
        obj_tmp = obj.get("tailRunDelta");
        if (null != obj_tmp) {
            this.tailRunDelta = ((Number)obj_tmp).floatValue();
        }
    }

    @Override
    public boolean equals(Object object) {
        // The identity shortcut also lets an object equal itself without running the
        // field-by-field comparisons below.
        if (object == this) {
            return true;
        }
        if (object == null || !(object instanceof NtPenStyle)) {
            return false;
        }
        NtPenStyle th = this;
        NtPenStyle  ot = (NtPenStyle)object;
        // TextUtils.equals treats two nulls as equal and null against a string as unequal, so
        // unset string fields compare correctly.
        if (!TextUtils.equals(th.type, ot.type)) return false;
        // Floats are compared by value, so two styles whose alpha is the -1 sentinel compare
        // equal.
        if (th.lineAlpha != ot.lineAlpha) return false;
        // The first test is a reference check; boxed Integers outside the small cached range are
        // distinct objects even when equal, for example two boxings of 0xFF000000, so the value
        // check inside is needed.
        if (th.lineColor != ot.lineColor) {
            if (th.lineColor == null || ot.lineColor == null) return false;
            if (!th.lineColor.equals(ot.lineColor)) return false;
        }
        // The same pattern works for each list: same reference or both null passes, exactly one
        // null fails, otherwise List.equals compares the elements in order.
        if (th.lineDash != ot.lineDash) {
            if (th.lineDash == null || ot.lineDash == null) return false;
            if (!th.lineDash.equals(ot.lineDash)) return false;
        }
        if (th.lineWidth != ot.lineWidth) return false;
        if (th.penAngle != ot.penAngle) return false;
        if (th.penRate != ot.penRate) return false;
        if (!TextUtils.equals(th.penId, ot.penId)) return false;
        if (!TextUtils.equals(th.inkId, ot.inkId)) return false;
        if (!TextUtils.equals(th.inkType, ot.inkType)) return false;
        if (th.inkColors != ot.inkColors) {
            if (th.inkColors == null || ot.inkColors == null) return false;
            if (!th.inkColors.equals(ot.inkColors)) return false;
        }
        // Equality also requires the stroke-shape part and the fill-and-arrow part to match; each
        // helper repeats the type check on the same object.
        if (!th.fountainEquals(object)) return false;
        if (!th.fillAndArrowEquals(object)) return false;
        return true;
    }

    /**
     * Compares only trans and the eighteen begin/end/tail numbers, so it can tell whether two
     * styles share a stroke shape whatever their colors, ids or fill.
     */
    public boolean fountainEquals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || !(object instanceof NtPenStyle)) {
            return false;
        }
        NtPenStyle th = this;
        NtPenStyle  ot = (NtPenStyle)object;
        if (th.trans != ot.trans) return false;
        if (th.beginStay != ot.beginStay) return false;
        if (th.beginStayRate != ot.beginStayRate) return false;
        if (th.beginStayDelta != ot.beginStayDelta) return false;
        if (th.beginRun != ot.beginRun) return false;
        if (th.beginRunRate != ot.beginRunRate) return false;
        if (th.beginRunDelta != ot.beginRunDelta) return false;
        if (th.endStay != ot.endStay) return false;
        if (th.endStayRate != ot.endStayRate) return false;
        if (th.endStayDelta != ot.endStayDelta) return false;
        if (th.endRun != ot.endRun) return false;
        if (th.endRunRate != ot.endRunRate) return false;
        if (th.endRunDelta != ot.endRunDelta) return false;
        if (th.tailStay != ot.tailStay) return false;
        if (th.tailStayRate != ot.tailStayRate) return false;
        if (th.tailStayDelta != ot.tailStayDelta) return false;
        if (th.tailRun != ot.tailRun) return false;
        if (th.tailRunRate != ot.tailRunRate) return false;
        if (th.tailRunDelta != ot.tailRunDelta) return false;
        return true;
    }

    /**
     * Compares only the fill and arrow fields; fillColors uses the same reference, null, then
     * element-wise check as the line lists.
     */
    public boolean fillAndArrowEquals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || !(object instanceof NtPenStyle)) {
            return false;
        }
        NtPenStyle th = this;
        NtPenStyle  ot = (NtPenStyle)object;
        if (th.hasFill != ot.hasFill) return false;
        if (!TextUtils.equals(th.fillType, ot.fillType)) return false;
        if (th.fillColors != ot.fillColors) {
            if (th.fillColors == null || ot.fillColors == null) return false;
            if (!th.fillColors.equals(ot.fillColors)) return false;
        }
        if (th.fillAlpha != ot.fillAlpha) return false;
        if (th.hasArrow != ot.hasArrow) return false;
        if (!TextUtils.equals(th.arrowType, ot.arrowType)) return false;
        if (!TextUtils.equals(th.arrowKinds, ot.arrowKinds)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of type, lineColor, penId and inkId, all of which equals compares, so
        // equal styles always hash alike; unset fields add nothing, and swapping the penId and
        // inkId values gives the same sum.
        int     hash = 0;
        if (isType()) hash += this.type.hashCode();
        if (isLineColor()) hash += this.lineColor.hashCode();
        if (isPenId()) hash += this.penId.hashCode();
        if (isInkId()) hash += this.inkId.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Builds a one-line debug text; strings print "(null)" when unset, and the shape, fill and
        // arrow groups appear only when their leading value or flag is set.
        StringBuilder   sb = new StringBuilder();

        sb.append(String.format("type=%s,",
                (null == this.type) ? "(null)" :  this.type));
        // %f prints six decimals in the default locale, so lineWidth 2 shows as "width=2.000000"
        // and some locales use a comma as the decimal separator.
        sb.append(String.format("alpha=%f,", this.lineAlpha));
        sb.append(String.format("color=%08x,", this.lineColor));
        sb.append(String.format("width=%f,", this.lineWidth));
        sb.append("dash=");
        if (null != this.lineDash) {
            sb.append('[');
            boolean first = true;
            for (float d : this.lineDash) {
                if (!first) sb.append(',');
                sb.append(String.valueOf(d));
                first = false;
            }
            sb.append(']');
        } else {
            sb.append("(null)");
        }
        sb.append(String.format(",angle=%f,", this.penAngle));
        sb.append(String.format("rate=%f,", this.penRate));
        sb.append(String.format("penId=%s,",
                (null == this.penId) ? "(null)" :  this.penId));
        sb.append(String.format("inkId=%s,",
                (null == this.inkId) ? "(null)" :  this.inkId));
        sb.append(String.format("inkType=%s,",
                (null == this.inkType) ? "(null)" :  this.inkType));
        sb.append("inkColors=");
        if (null != this.inkColors) {
            sb.append('[');
            boolean first = true;
            // Each ink color is printed as hex without padding, so 0xFF0000FF appears as ff0000ff
            // and 0x000000FF as ff.
            for (int ic : this.inkColors) {
                if (!first) sb.append(',');
                sb.append(Integer.toHexString(ic));
                first = false;
            }
            sb.append(']');
        } else {
            sb.append("(null)");
        }
        // Each group prints when its head value is set, carrying its Rate and Delta along even if
        // those are -1; beginStay 3 with nothing else set prints
        // "beginStay=(3.000000,-1.000000,-1.000000)".
        if (isTrans()) {
            sb.append(String.format("trans=%f", this.trans));
        }
        if (isBeginStay()) {
            sb.append(String.format("beginStay=(%f,%f,%f)", this.beginStay, this.beginStayRate, this.beginStayDelta));
        }
        if (isBeginRun()) {
            sb.append(String.format("beginRun=(%f,%f,%f)", this.beginRun, this.beginRunRate, this.beginRunDelta));
        }
        if (isEndStay()) {
            sb.append(String.format("endStay=(%f,%f,%f)", this.endStay, this.endStayRate, this.endStayDelta));
        }
        if (isEndRun()) {
            sb.append(String.format("endRun=(%f,%f,%f)", this.endRun, this.endRunRate, this.endRunDelta));
        }
        if (isTailStay()) {
            sb.append(String.format("tailStay=(%f,%f,%f)", this.tailStay, this.tailStayRate, this.tailStayDelta));
        }
        if (isTailRun()) {
            sb.append(String.format("tailRun=(%f,%f,%f)", this.tailRun, this.tailRunRate, this.tailRunDelta));
        }
        // The fill section depends only on the hasFill flag, not on whether fillType or fillColors
        // are set.
        if (hasFill) {
            sb.append("fill(");
            if (isFillType()) {
                sb.append(String.format("fillType=%s", this.fillType));
            }
            if (isFillColors()) {
                sb.append("fillColors=");
                if (null != this.fillColors) {
                    sb.append('[');
                    boolean first = true;
                    for (int fc : this.fillColors) {
                        if (!first) sb.append(',');
                        sb.append(Integer.toHexString(fc));
                        first = false;
                    }
                    sb.append(']');
                } else {
                    sb.append("(null)");
                }
            }
            sb.append("),");
        }
        if (hasArrow) {
            sb.append("arrow(");
            if (isArrowType()) {
                sb.append(String.format("arrowType=%s,", this.arrowType));
            }
            if (isArrowKinds()) {
                sb.append(String.format("arrowKinds=%s", this.arrowKinds));
            }
            sb.append("),");
        }
        return sb.toString();
    }
    // ========== Parcelable実装 ==========
    public int describeContents() {
        // Returns 0 because the written data contains no file descriptors.
        return 0;
    }

    public void writeToParcel (Parcel dest, int flags) {
        // The type is written first because the Parcel constructor reads it first and uses it to
        // decide whether the nineteen shape floats follow; the write order here and the read order
        // there must stay identical.
        dest.writeString(this.type);
        dest.writeFloat(this.lineAlpha);
        // writeValue is used because lineColor is a boxed Integer that may be null; readValue
        // gives back null in that case, so the color stays unset.
        dest.writeValue(this.lineColor);
        dest.writeList(this.lineDash);
        dest.writeFloat(this.lineWidth);
        dest.writeFloat(this.penAngle);
        dest.writeFloat(this.penRate);
        dest.writeString(this.penId);
        dest.writeString(this.inkId);
        dest.writeString(this.inkType);
        dest.writeList(this.inkColors);
        // 万年筆の場合のみ筆圧関連の値を書き込む
        if ("fountainpen".equals(this.type)) {
            // The nineteen floats appear in the Parcel only for the "fountainpen" type; adding or
            // reordering one means changing both this block and the matching read block.
            dest.writeFloat(this.trans);
            dest.writeFloat(this.beginStay);
            dest.writeFloat(this.beginStayRate);
            dest.writeFloat(this.beginStayDelta);
            dest.writeFloat(this.beginRun);
            dest.writeFloat(this.beginRunRate);
            dest.writeFloat(this.beginRunDelta);
            dest.writeFloat(this.endStay);
            dest.writeFloat(this.endStayRate);
            dest.writeFloat(this.endStayDelta);
            dest.writeFloat(this.endRun);
            dest.writeFloat(this.endRunRate);
            dest.writeFloat(this.endRunDelta);
            dest.writeFloat(this.tailStay);
            dest.writeFloat(this.tailStayRate);
            dest.writeFloat(this.tailStayDelta);
            dest.writeFloat(this.tailRun);
            dest.writeFloat(this.tailRunRate);
            dest.writeFloat(this.tailRunDelta);
        }
    }

    /**
     * Android rebuilds instances and arrays through this public static field, which must keep the
     * name CREATOR.
     */
    public static final Parcelable.Creator<NtPenStyle> CREATOR = new Parcelable.Creator<NtPenStyle>() {

        public NtPenStyle createFromParcel(Parcel source) {
            // Delegates to the private constructor, which reads the fields in the same order
            // writeToParcel wrote them.
            return new NtPenStyle(source);
        }

        public NtPenStyle[] newArray(int size) {
            return new NtPenStyle[size];
        }
    };

    private NtPenStyle(Parcel source) {
        this.type = source.readString();
        this.lineAlpha = source.readFloat();
        this.lineColor = (Integer)source.readValue(null);
        // Passing a null class loader is enough here because the lists hold only boxed Floats and
        // Integers.
        this.lineDash = source.readArrayList(null);
        this.lineWidth = source.readFloat();
        this.penAngle = source.readFloat();
        this.penRate = source.readFloat();
        this.penId = source.readString();
        this.inkId = source.readString();
        this.inkType = source.readString();
        this.inkColors = source.readArrayList(null);
        // Mirrors the writer: the type read above decides whether the nineteen shape floats are
        // present in the Parcel.
        if ("fountainpen".equals(this.type)) {
            this.trans = source.readFloat();
            this.beginStay = source.readFloat();
            this.beginStayRate = source.readFloat();
            this.beginStayDelta = source.readFloat();
            this.beginRun = source.readFloat();
            this.beginRunRate = source.readFloat();
            this.beginRunDelta = source.readFloat();
            this.endStay = source.readFloat();
            this.endStayRate = source.readFloat();
            this.endStayDelta = source.readFloat();
            this.endRun = source.readFloat();
            this.endRunRate = source.readFloat();
            this.endRunDelta = source.readFloat();
            this.tailStay = source.readFloat();
            this.tailStayRate = source.readFloat();
            this.tailStayDelta = source.readFloat();
            this.tailRun = source.readFloat();
            this.tailRunRate = source.readFloat();
            this.tailRunDelta = source.readFloat();
        } else {
            // When no shape floats were written, every shape field is set to the -1 sentinel, so
            // the is*() checks and toString treat them as unset.
            this.trans = -1;
            this.beginStay = -1;
            this.beginStayRate = -1;
            this.beginStayDelta = -1;
            this.beginRun = -1;
            this.beginRunRate = -1;
            this.beginRunDelta = -1;
            this.endStay = -1;
            this.endStayRate = -1;
            this.endStayDelta = -1;
            this.endRun = -1;
            this.endRunRate = -1;
            this.endRunDelta = -1;
            this.tailStay = -1;
            this.tailStayRate = -1;
            this.tailStayDelta = -1;
            this.tailRun = -1;
            this.tailRunRate = -1;
            this.tailRunDelta = -1;
        }
    }
}
