/*
 * Converts handwritten stroke collections between the app's HwStrokes/HwStroke model and two
 * outside forms: MMJHandwriteStrokes/MMJHandwriteStroke, and the Strokes/Stroke types in
 * com.zenvitec.mazecapi (the NA side). Each direction works top-down: the collection converter
 * copies the top and base guidelines, converts each stroke in order, and then copies the outer
 * bounds. On the NA path, the list-level entry points create three lookup maps per call, for
 * style, ink and pen info, and pass them down through every stroke. As a result, equal source
 * objects in one batch all map to one shared converted object. Converting to MMJ needs each
 * stroke's pen type to be 1, and it reduces any stroke that is not yet reduced.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velrelor.common.stroke.MMJHandwriteStroke;
import com.velrelor.common.stroke.MMJHandwriteStrokes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

/**
 * Only stateless static helpers; the only shared state is the caching maps that callers pass in,
 * so separate calls never share conversion results.
 */
public class StrokeUtil {

	// ************************** 7notes ***********************

	//-------------------------
	public static HwStrokes convertStrokesFrom7notes(MMJHandwriteStrokes strokes7notes)
	{
		// The guidelines are set on the new collection before any stroke is added.
		HwStrokes hwStrokes = new HwStrokes();

		hwStrokes.setGuidelinesWithTop(strokes7notes.yTopLine(), strokes7notes.yBaseLine());

		// Strokes are read by index, so the result keeps the source drawing order.
		int n = strokes7notes.strokeCount();
		for (int i=0 ; i < n ; i++) {
			MMJHandwriteStroke stroke = strokes7notes.strokeAtIndex(i);
			HwStroke hwStroke = convertStrokeFrom7notes(stroke);
			hwStrokes.addStroke(hwStroke);
		}
		// Hands over a new RectF copied from the source bounds, not the source rectangle object
		// itself.
		hwStrokes.setOuterBounds(new RectF(strokes7notes.bounds()));
		return hwStrokes;
	}

	//-------------------------
	public static HwStroke convertStrokeFrom7notes(MMJHandwriteStroke stroke)
	{
		// The style comes from the stroke colour and the plain int value of its line width type;
		// the granularity type also goes into the constructor as its int value.
		StrokeStyle style = StrokeStyle.sevenNotes1ageStrokeStyle(stroke.color(), stroke.lineWidthType().getValue());
		HwStroke newStroke = new HwStroke(style, stroke.granularityType().getValue());
		List<PointF> points7notes = stroke.points();
		int nPoints = points7notes.size();
		// Each point is copied into a new PointF, so moving points in the result never moves
		// points in the MMJ stroke, and the reverse is also true.
		List<PointF> points = new ArrayList<PointF>(nPoints);
		for (int i = 0; i < nPoints; ++i) {
			PointF srcPt = points7notes.get(i);
			PointF dstPt = new PointF(srcPt.x, srcPt.y);
			points.add(dstPt);
		}
		newStroke.setPoints(points);
		return newStroke;
	}

	//-------------------------
	public static MMJHandwriteStrokes convertStrokesTo7note(HwStrokes strokes)
	{
		// Here the guidelines go into the constructor; the reverse direction sets them on an empty
		// HwStrokes instead.
		MMJHandwriteStrokes strokes7note = new MMJHandwriteStrokes(strokes.topLine(), strokes.baseLine());
		// The collection is always marked FDI_HIGH, whatever the source was. This matches the
		// per-stroke granularity that convertStrokeTo7Notes uses.
		strokes7note.setGranularityType(MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);
		List<HwStroke> src = strokes.getStrokes();
		// Converted strokes are appended to the list obtained from the new collection, not passed
		// through an add method.
		List<MMJHandwriteStroke> dst = strokes7note.getStrokes();

		int n = src.size();
		for (int i = 0; i < n; ++i) {
			HwStroke hwStroke = src.get(i);
			MMJHandwriteStroke stroke7note = convertStrokeTo7Notes(hwStroke);
			dst.add(stroke7note);
		}
		// RectF.set copies the four edge values into the collection's existing bounds rectangle,
		// so the result does not keep a reference to the source rectangle.
		strokes7note.bounds().set(strokes.outerBounds());
		return strokes7note;
	}

	//-------------------------
	public static MMJHandwriteStroke convertStrokeTo7Notes(HwStroke stroke)
	{
		// Only pen type 1 is accepted. JUnit's assertEquals throws AssertionError for any other
		// pen type, so a calligraphy or fountain style (3 or 4) stops the whole collection
		// conversion part way through.
		StrokeStyle style = stroke.getStrokeStyle();

		// pen type 1 is the 7notes 1age pen
		Assert.assertEquals("PenType must be 7notes1age", 1L, style.getPenType());

		// The line width type is rebuilt from its int value with createByValue, and granularity is
		// fixed to FDI_HIGH to match the collection.
		MMJHandwriteStroke strokes7note = new MMJHandwriteStroke(style.getLineColor(),
																 MMJHandwriteStroke.LineWidthType.createByValue(style.getLineWidthType()),
																 MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);


		List<PointF> src = stroke.points();
		List<PointF> dst = strokes7note.points();

		// Reduced points are added as the same PointF objects, so the two strokes share those
		// point instances.
		if (stroke.reduced()) {
			dst.addAll(src);
		}
		else {
			// not reduced yet: reduce the points with FDI before copying
			PointF[] outPoints = StrokeFDI.fdiReduce(src);
			// Arrays.asList only wraps the reduced array, and addAll copies its references into
			// the stroke's list.
			dst.addAll(Arrays.asList(outPoints));
		}

		// Bounds are copied by value from the source stroke; they are not recomputed from the
		// points that were added.
		strokes7note.bounds().set(stroke.bounds());
		return strokes7note;
	}

    // ************************** mazecapi ***********************

    public static List<com.zenvitec.mazecapi.Strokes> convertStrokesListToNA(List<HwStrokes> strokesList) {
        // A null list gives null, not an empty list; an empty list gives an empty list.
        List<com.zenvitec.mazecapi.Strokes> result = null;
        if (strokesList != null) {
            result = new ArrayList<com.zenvitec.mazecapi.Strokes>();
            // The three maps live for the whole batch. For example, if two HwStrokes use an equal
            // StrokeStyle, the first lookup builds an NA style and stores it, and the second
            // returns that same object. Hits depend on the key types' equals and hashCode.
            HashMap<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokeStyleMap = new HashMap<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle>();
            HashMap<StrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeInkMap = new HashMap<StrokeInk, com.zenvitec.mazecapi.StrokeInk>();
            HashMap<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> strokePenInfoMap = new HashMap<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>();
            for (HwStrokes strokes : strokesList) {
                com.zenvitec.mazecapi.Strokes naStrokes = convertStrokesToNA(strokes, strokeStyleMap, strokeInkMap, strokePenInfoMap);
                result.add(naStrokes);
            }
        }
        return result;
    }

    /**
     * Mirror of convertStrokesListToNA: null in gives null out, and the three reverse maps are
     * shared across every collection in the list.
     */
    public static List<HwStrokes> convertStrokesListFromNA(List<com.zenvitec.mazecapi.Strokes> naStrokesList) {
        List<HwStrokes> result = null;
        if (naStrokesList != null) {
            result = new ArrayList<HwStrokes>();
            HashMap<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> strokeStyleMap = new HashMap<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle>();
            HashMap<com.zenvitec.mazecapi.StrokeInk, StrokeInk> strokeInkMap = new HashMap<com.zenvitec.mazecapi.StrokeInk, StrokeInk>();
            HashMap<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> strokePenInfoMap = new HashMap<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo>();
            for (com.zenvitec.mazecapi.Strokes naStrokes : naStrokesList) {
                HwStrokes strokes = convertStrokesFromNA(naStrokes, strokeStyleMap, strokeInkMap, strokePenInfoMap);
                result.add(strokes);
            }
        }
        return result;
    }

    protected static com.zenvitec.mazecapi.Strokes convertStrokesToNA(HwStrokes strokes,
                                                                      Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> mapForStrokeStyle,
                                                                      Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> mapForStrokeInk,
                                                                      Map<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> mapForStrokePenInfo) {
        // The NA collection takes its top and base lines in its constructor; strokes are then
        // added in source order.
        com.zenvitec.mazecapi.Strokes naStrokes = new com.zenvitec.mazecapi.Strokes(strokes.topLine(), strokes.baseLine());
        for (HwStroke stroke : strokes.getStrokes()) {
            com.zenvitec.mazecapi.Stroke naStroke = convertStrokeToNA(stroke, mapForStrokeStyle, mapForStrokeInk, mapForStrokePenInfo);
            naStrokes.addStroke(naStroke);
        }
        RectF rect = strokes.outerBounds();
        naStrokes.setOuterBounds(rect);

        return naStrokes;
    }

    protected static HwStrokes convertStrokesFromNA(com.zenvitec.mazecapi.Strokes naStrokes,
                                                    Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> mapForStrokeStyle,
                                                    Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> mapForStrokeInk,
                                                    Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> mapForStrokePenInfo) {
        HwStrokes strokes = new HwStrokes();
        strokes.setGuidelinesWithTop(naStrokes.getTopLine(), naStrokes.getBaseLine());
        // The NA Strokes object is iterated directly, so it yields its Stroke items in their
        // stored order.
        for (com.zenvitec.mazecapi.Stroke naStroke : naStrokes) {
            HwStroke stroke = convertStrokeFromNA(naStroke, mapForStrokeStyle, mapForStrokeInk, mapForStrokePenInfo);
            strokes.addStroke(stroke);
        }
        // The NA outer bounds are copied into a new RectF before being stored in the HwStrokes.
        RectF rect = new RectF(naStrokes.getOuterBounds());
        strokes.setOuterBounds(rect);
        return strokes;
    }

    protected static com.zenvitec.mazecapi.Stroke convertStrokeToNA(HwStroke stroke,
                                                                    Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> mapForStrokeStyle,
                                                                    Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> mapForStrokeInk,
                                                                    Map<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> mapForStrokePenInfo) {
        com.zenvitec.mazecapi.Stroke naStroke = new com.zenvitec.mazecapi.Stroke();
        // The points travel together with the line-reduce delta and the segment and pen
        // attributes, all in one setPoints call.
        naStroke.setPoints(stroke.getLineReduceDelta(),
                stroke.points(),
                stroke.getLineReduceSegmentAttr(),
                stroke.getLineReducePenAttr());
        // Style and pen info go through the cached helpers, so strokes that share a source object
        // get the same NA object.
        naStroke.setStyle(convertStrokeStyleToNA(stroke.getStrokeStyle(), mapForStrokeStyle, mapForStrokeInk));
        naStroke.setPenInfo(convertStrokePenInfoToNA(stroke.getPenInfo(), mapForStrokePenInfo));

        return naStroke;
    }

    protected static HwStroke convertStrokeFromNA(com.zenvitec.mazecapi.Stroke naStroke,
                                                  Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> mapForStrokeStyle,
                                                  Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> mapForStrokeInk,
                                                  Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> mapForStrokePenInfo) {
        // The HwStroke is built from its converted style alone; points, segment attribute and pen
        // info are set on it afterwards.
        HwStroke stroke = new HwStroke(convertStrokeStyleFromNA(naStroke.getStyle(), mapForStrokeStyle, mapForStrokeInk));
        stroke.setPoints(naStroke.getPoints());
        stroke.setLineReduceSegmentAttr(naStroke.getSegmentAttr());
        stroke.setPenInfo(convertStrokePenInfoFromNA(naStroke.getPenInfo(), mapForStrokePenInfo));

        return stroke;
    }

    protected static com.zenvitec.mazecapi.StrokeStyle convertStrokeStyleToNA(StrokeStyle strokeStyle,
                                                                              Map<StrokeStyle, com.zenvitec.mazecapi.StrokeStyle> mapForStrokeStyle,
                                                                              Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> mapForStrokeInk) {
        // Check the cache first, and build only on a miss. The new style is stored only after
        // every field is filled, so a later hit never sees a half-built style.
        com.zenvitec.mazecapi.StrokeStyle naStrokeStyle = mapForStrokeStyle.get(strokeStyle);
        if (naStrokeStyle == null) {
            naStrokeStyle = new com.zenvitec.mazecapi.StrokeStyle();
            // The pen type is normalized: 3 and 4 pass through, and every other value becomes 2.
            naStrokeStyle.setPenType(convertPenTypeToNA(strokeStyle.getPenType()));
            naStrokeStyle.setInk(convertInkToNA(strokeStyle.getInk(), mapForStrokeInk));
            naStrokeStyle.setLineColor(strokeStyle.getLineColor());
            // The width ratio and, below, the calligraphy angle and rate are narrowed from double
            // to float.
            naStrokeStyle.setLineWidthRatio((float)strokeStyle.getLineWidthRatio());
            naStrokeStyle.setLineDash(convertLineDashToNA(strokeStyle.getLineDash()));

            // The switch uses the source pen type. Only 3 sets the calligraphy fields and only 4
            // sets the fountain properties; for any other type these NA fields are not set here.
            switch (strokeStyle.getPenType()) {
                case 3: // calligraphy
                    naStrokeStyle.setCalliAngle((float)strokeStyle.getCalliAngle());
                    naStrokeStyle.setCalliRate((float)strokeStyle.getCalliRate());
                    naStrokeStyle.setCalliPaintType(convertCalligraphicPaintTypeToNA(strokeStyle.getCalliPaintType()));
                    break;
                case 4: // fountain
                    naStrokeStyle.setFountainProperties(convertFountainPropertiesToNA(strokeStyle.getFountainProperties()));
                    break;
                default: // No Operation
                    break;
            }
            mapForStrokeStyle.put(strokeStyle, naStrokeStyle);
        }

        return naStrokeStyle;
    }

    protected static StrokeStyle convertStrokeStyleFromNA(com.zenvitec.mazecapi.StrokeStyle naStrokeStyle,
                                                          Map<com.zenvitec.mazecapi.StrokeStyle, StrokeStyle> mapForStrokeStyle,
                                                          Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> mapForStrokeInk) {
        StrokeStyle strokeStyle = mapForStrokeStyle.get(naStrokeStyle);
        if (strokeStyle == null) {
            // The normalized pen type picks the factory, so any unknown NA pen type ends up in the
            // standard branch, since it was turned into 2.
            int penType = convertPenTypeFromNA(naStrokeStyle.getPenType());
            StrokeInk ink = convertInkFromNA(naStrokeStyle.getInk(), mapForStrokeInk);

            switch (penType) {
                case 3: // calligraphy
                    // The calligraphy paint type always arrives as 0, because
                    // convertCalligraphicPaintTypeFromNA ignores its input.
                    strokeStyle = StrokeStyle.calligraphyStyle(convertCalligraphicPaintTypeFromNA(naStrokeStyle.getCalliPaintType()),
                            naStrokeStyle.getCalliAngle(),
                            naStrokeStyle.getCalliRate(),
                            naStrokeStyle.getLineColor(),
                            naStrokeStyle.getLineWidthRatio(),
                            ink);
                    break;
                case 4: // fountain
                    strokeStyle = StrokeStyle.fountainStyle(naStrokeStyle.getLineColor(),
                            naStrokeStyle.getLineWidthRatio(),
                            ink,
                            convertFountainPropertiesFromNA(naStrokeStyle.getFountainProperties()));
                    break;
                default: // standard
                    // A standard style is built from colour, width ratio and ink only. No
                    // calligraphy or fountain data is read in this branch.
                    strokeStyle = StrokeStyle.standartStyle(naStrokeStyle.getLineColor(),
                            naStrokeStyle.getLineWidthRatio(),
                            ink);
                    break;
            }
            // The cache key is the NA style object, so later strokes that point to an equal NA
            // style get this same StrokeStyle.
            mapForStrokeStyle.put(naStrokeStyle, strokeStyle);
        }

        return strokeStyle;
    }

    protected static com.zenvitec.mazecapi.StrokeInk convertInkToNA(StrokeInk strokeInk,
                                                                    Map<StrokeInk, com.zenvitec.mazecapi.StrokeInk> mapForStrokeInk) {
        // A null ink gives null and leaves the map unchanged.
        com.zenvitec.mazecapi.StrokeInk naStrokeInk = null;
        if (strokeInk != null) {
            naStrokeInk = mapForStrokeInk.get(strokeInk);
            if (naStrokeInk == null) {
                // The NA ink gets the normalized ink type and the colours array that getColors
                // returns.
                naStrokeInk = new com.zenvitec.mazecapi.StrokeInk(convertInkTypeToNA(strokeInk.getType()), strokeInk.getColors());
                mapForStrokeInk.put(strokeInk, naStrokeInk);
            }
        }

        return naStrokeInk;
    }

    protected static StrokeInk convertInkFromNA(com.zenvitec.mazecapi.StrokeInk naStrokeInk,
                                                Map<com.zenvitec.mazecapi.StrokeInk, StrokeInk> mapForStrokeInk) {
        StrokeInk strokeInk = null;
        if (naStrokeInk != null) {
            strokeInk = mapForStrokeInk.get(naStrokeInk);

            if (strokeInk == null) {
                int type = convertInkTypeFromNA(naStrokeInk.getType());
                // Only type 2 produces an ink. Types 1 and 3 leave the result null and store
                // nothing, so each later lookup of such an ink repeats this check and again
                // returns null.
                switch (type) {
                    case 2: // gradation
                        int[] colors = naStrokeInk.getColors();
                        // Only the first two colours are used. An array with fewer than two
                        // entries throws ArrayIndexOutOfBoundsException here.
                        strokeInk = StrokeInk.strokeInkGradation(colors[0], colors[1]);
                        mapForStrokeInk.put(naStrokeInk, strokeInk);
                        break;
                    default: // No Operation
                        break;
                }
            }
        }

        return strokeInk;
    }

    /**
     * Null stays null, an empty array gives an empty array, and each element is narrowed from
     * double to float.
     */
    protected static float[] convertLineDashToNA(double[] array) {
        float[] lineDash = null;
        if (array != null) {
            lineDash = new float[array.length];
            for (int i = 0; i < array.length; i++) {
                lineDash[i] = (float)array[i];
            }
        }

        return lineDash;
    }

    protected static double[] convertLineDashFromNA(float[] lineDash) {
        double[] array = null;
        if (lineDash != null) {
            array = new double[lineDash.length];
            // The indexes i and j always move together, so this is a plain element-by-element
            // widening copy from float to double.
            for (int i = 0, j = 0; j < lineDash.length; i++, j++) {
                array[i] = lineDash[j];
            }
        }

        return array;
    }

    /**
     * The properties are copied field by field into 19 arguments: trans, then a stay and a run for
     * begin, end and tail, each with its value, rate and delta. Argument order must match the NA
     * constructor exactly. A null input throws NullPointerException, and the style converter calls
     * this only for pen type 4.
     */
    protected static com.zenvitec.mazecapi.StrokeFountainProperties convertFountainPropertiesToNA(StrokeFountainProperties strokeFPro) {
        return new com.zenvitec.mazecapi.StrokeFountainProperties(strokeFPro.getTrans(),
                strokeFPro.getBeginStay(),
                strokeFPro.getBeginStayRate(),
                strokeFPro.getBeginStayDelta(),
                strokeFPro.getBeginRun(),
                strokeFPro.getBeginRunRate(),
                strokeFPro.getBeginRunDelta(),
                strokeFPro.getEndStay(),
                strokeFPro.getEndStayRate(),
                strokeFPro.getEndStayDelta(),
                strokeFPro.getEndRun(),
                strokeFPro.getEndRunRate(),
                strokeFPro.getEndRunDelta(),
                strokeFPro.getTailStay(),
                strokeFPro.getTailStayRate(),
                strokeFPro.getTailStayDelta(),
                strokeFPro.getTailRun(),
                strokeFPro.getTailRunRate(),
                strokeFPro.getTailRunDelta());
    }

    protected static StrokeFountainProperties convertFountainPropertiesFromNA(com.zenvitec.mazecapi.StrokeFountainProperties naStrokeFPro) {
        // The arguments use the same 19-field order as convertFountainPropertiesToNA, so a round
        // trip keeps each value in its field only while both constructors keep that order.
        return new StrokeFountainProperties(naStrokeFPro.getTrans(),
                naStrokeFPro.getBeginStay(),
                naStrokeFPro.getBeginStayRate(),
                naStrokeFPro.getBeginStayDelta(),
                naStrokeFPro.getBeginRun(),
                naStrokeFPro.getBeginRunRate(),
                naStrokeFPro.getBeginRunDelta(),
                naStrokeFPro.getEndStay(),
                naStrokeFPro.getEndStayRate(),
                naStrokeFPro.getEndStayDelta(),
                naStrokeFPro.getEndRun(),
                naStrokeFPro.getEndRunRate(),
                naStrokeFPro.getEndRunDelta(),
                naStrokeFPro.getTailStay(),
                naStrokeFPro.getTailStayRate(),
                naStrokeFPro.getTailStayDelta(),
                naStrokeFPro.getTailRun(),
                naStrokeFPro.getTailRunRate(),
                naStrokeFPro.getTailRunDelta());
    }

    protected static com.zenvitec.mazecapi.StrokePenInfo convertStrokePenInfoToNA(StrokePenInfo hwPenInfo,
                                                                                  Map<StrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> mapForStrokePenInfo) {
        // Null pen info gives null; otherwise the pen ID and ink ID are copied once per distinct
        // source object and then served from the map.
        com.zenvitec.mazecapi.StrokePenInfo naPenInfo = null;

        if (hwPenInfo != null) {
            naPenInfo = mapForStrokePenInfo.get(hwPenInfo);
            if (naPenInfo == null) {
                naPenInfo = new com.zenvitec.mazecapi.StrokePenInfo(hwPenInfo.getPenID(), hwPenInfo.getInkID());
                mapForStrokePenInfo.put(hwPenInfo, naPenInfo);
            }
        }

        return naPenInfo;
    }

    protected static StrokePenInfo convertStrokePenInfoFromNA(com.zenvitec.mazecapi.StrokePenInfo naPenInfo,
                                                              Map<com.zenvitec.mazecapi.StrokePenInfo, StrokePenInfo> mapForStrokePenInfo) {
        StrokePenInfo hwPenInfo = null;

        if (naPenInfo != null) {
            hwPenInfo = mapForStrokePenInfo.get(naPenInfo);
            if (hwPenInfo == null) {
                // A miss builds the pen info with the StrokePenInfo factory from the NA pen ID and
                // ink ID, and the map stores it for later strokes.
                hwPenInfo = StrokePenInfo.createStrokePenInfo(naPenInfo.getPenID(), naPenInfo.getInkID());
                mapForStrokePenInfo.put(naPenInfo, hwPenInfo);
            }
        }

        return hwPenInfo;
    }

    // pen types: 2 standard, 3 calligraphy, 4 fountain
    protected static int convertPenTypeToNA(int penType) {
        // The default is 2, so for example 1 becomes 2, 3 stays 3, and 7 becomes 2.
        int naPenType = 2;
        switch (penType) {
            case 3:
                naPenType = 3;
                break;
            case 4:
                naPenType = 4;
                break;
            default: // No Operation
                break;
        }

        return naPenType;
    }

    protected static int convertPenTypeFromNA(int naPenType) {
        // Same mapping as convertPenTypeToNA, so a round trip of pen type 1 comes back as 2, not
        // 1.
        int penType = 2;
        switch (naPenType) {
            case 3:
                penType = 3;
                break;
            case 4:
                penType = 4;
                break;
            default: // No Operation
                break;
        }

        return penType;
    }

    // ink types 2 and 3 are kept, everything else becomes 1
    protected static int convertInkTypeToNA(int inkType) {
        // For example, 2 stays 2, and 0 or 5 become 1.
        int naInkType = 1;
        switch (inkType) {
            case 2:
                naInkType = 2;
                break;
            case 3:
                naInkType = 3;
                break;
            default: // No Operation
                break;
        }

        return naInkType;
    }

    protected static int convertInkTypeFromNA(int naInkType) {
        // Symmetric with convertInkTypeToNA, so only 1, 2 and 3 survive a round trip unchanged.
        int inkType = 1;
        switch (naInkType) {
            case 2:
                inkType = 2;
                break;
            case 3:
                inkType = 3;
                break;
            default: // No Operation
                break;
        }

        return inkType;
    }

    // every paint type maps to the default paint type 0
    protected static int convertCalligraphicPaintTypeToNA(int paintType) {
        return 0;
    }

    /**
     * Like the reverse direction, this ignores its argument, so any paint type set on the NA side
     * arrives as 0.
     */
    protected static int convertCalligraphicPaintTypeFromNA(int naPaintType) {
        return 0;
    }
}
