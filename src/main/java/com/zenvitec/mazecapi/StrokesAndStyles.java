/*
 * Gathers one or more Strokes groups, plus the distinct styles, inks and pen infos their strokes
 * use, and turns the whole set into an Android Parcel and back. setStrokes and setStrokesList
 * replace the content and scan every stroke to fill the three sets. writeToParcel writes a version
 * number, then each set with a numeric ID per entry, then the groups; each stroke names its style
 * and pen info by ID rather than repeating them. The private Parcel constructor reads the same
 * sequence in the same order and rebuilds the ID tables, so a change to one order must be made in
 * the other. The version number decides whether each stroke carries a delta and pen attributes.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 線群と、その線群で使用している付加情報を格納する Parcelable クラスです。<br>
 * <p>
 * スタイル、インク、ペン採用情報は ID で参照する形で Parcel に出力されます。<br>
 */
public class StrokesAndStyles implements Parcelable
{
    /* Creator */
    /**
     * Parcelable化する際に使用するメソッドが定義されている、creator クラスです。
	 * parcel と Strokes の相互変換で利用されています
     */
    public static final Parcelable.Creator<StrokesAndStyles> CREATOR = new Parcelable.Creator<StrokesAndStyles>()
    {
        // Called by the Android framework when unparceling; hands the stream to the private
        // reading constructor.
        public StrokesAndStyles createFromParcel(Parcel in){
            return new StrokesAndStyles(in);
        }

        public StrokesAndStyles[] newArray(int size){
            return new StrokesAndStyles[size];
        }
    };

    //---------------------------------------------------------------------------------------
    //public methods

    /**
     * ストアされている全ての内容をクリアします
     */
    public void clear(){
        // The data version is left as it is, so a cleared instance still writes in the format
        // chosen at construction.
        _strokesList.clear();
        _styles.clear();
        _penInfos.clear();
        _inks.clear();
    }

    /**
     * 線の集合を取得します。
     *
     *  @return 線の集合
     */
    public List<Strokes> getStrokesList(){
        return _strokesList;
    }

    /**
     * 線の集合をセット
     *
     *  @param strokesList 線の集合
     */
    public void setStrokesList( List<Strokes> strokesList ){
        // Copies the input before clearing, because the caller may pass the list from
        // getStrokesList, which is this object's own list; clearing first would empty it and lose
        // the groups. A null argument makes the ArrayList constructor throw NullPointerException.
        List<Strokes> newList = new ArrayList<Strokes>(strokesList);
        clear();
        _strokesList.addAll(newList);
        // Rebuilds the three sets from scratch, so entries used only by the previous content drop
        // out. Styles that are equal by StrokeStyle.equals but belong to different strokes merge
        // into one set entry, and so into one ID when written.
        for(Strokes strokes : _strokesList) {
            scanStrokes(strokes);
        }
    }

    /**
     * 指定されたストロークを設定します
     *
     *  @param strokes 設定したいストロークです
     *
     */
    public void setStrokes( Strokes strokes )
    {
        List<Strokes> list = new ArrayList<Strokes>();
        list.add( strokes );
        setStrokesList( list );
    }

    /**
     * スタイルセットを取得します
     *
     *  @return スタイルセットです
     *
     */
    public Set<StrokeStyle> getStyles()
    {
        // Returns the live set rather than a copy; changes made through it change what
        // writeToParcel writes. The same holds for the pen-info and ink getters.
        return  _styles;
    }

    /**
     * ペン採用情報セットを取得します
     *
     *  @return ペン採用情報セットです
     *
     */
    public Set<StrokePenInfo> getPenInfos()
    {
        return _penInfos;
    }

    /**
     * インクセットを取得します
     *
     *  @return インクセットです
     *
     */
    public Set<StrokeInk> getInks()
    {
        return _inks;
    }

    //---------------------------------------------------------------------------------------
    //private methods
    /**
     *  線の集合内のデータをスキャンします
     */
    private void scanStrokes( Strokes strokes ){
        for(Stroke stroke : strokes) {
            scanStroke(stroke);
        }
    }
    /**
     *  線内のデータをスキャンします
     */
    private void scanStroke( Stroke stroke )
    {
        // Every stroke must have a style: scanStyle reads the style's ink without a null check,
        // and writeStroke later needs the style in the ID map. The pen info may be null.
        scanStyle(stroke.getStyle());
        scanPenInfo(stroke.getPenInfo());
    }
    /**
     *  スタイル内のデータをスキャンします
     */
    private void scanStyle( StrokeStyle style ){
        // A null ink is skipped by scanInk, so only inks actually in use receive an ID.
        _styles.add(style);
        scanInk(style.getInk());
    }

    private void scanPenInfo( StrokePenInfo penInfo ){
        if( penInfo != null ){
            _penInfos.add(penInfo);
        }
    }

    private void scanInk( StrokeInk ink ){
        if( ink != null ){
            _inks.add(ink);
        }
    }

    //---------------------------------------------------------------------------------------
    //private fields
    /** 線群 */
    private List<Strokes> _strokesList;

    /** 情報を保持するための各種 Set */
    private Set<StrokeStyle> _styles;
    /**
     * Filled by the scan or while reading a Parcel; being HashSets, they merge entries that are
     * equal by equals and hashCode.
     */
    private Set<StrokePenInfo> _penInfos;
    private Set<StrokeInk> _inks;

    //---------------------------------------------------------------------------------------
    //constructor
    /**
     * インスタンス化する際に利用されるコンストラクタです。
     */
    public StrokesAndStyles(){
        // New instances use the current format, version 1, which writes a delta and pen attributes
        // per stroke.
        _dataVer = DATA_VER_CUR;
        this._strokesList = new ArrayList<Strokes>();
        _styles = new HashSet<StrokeStyle>();
        _penInfos = new HashSet<StrokePenInfo>();
        _inks = new HashSet<StrokeInk>();
    }

    /**
     * dataVer 指定のコンストラクタです
     */
    public StrokesAndStyles( int dataVer )
    {
        this();
        // Any requested version below 2 selects format 0; 2 or more keeps the current format 1.
        // For example, passing 1 gives format 0 and passing 5 gives format 1.
        if( dataVer < 2 )
        {
            _dataVer = DATA_VER_1ST;
        }
    }

    /**
     * 指定された strokes で StrokesAndStyles を生成します
     *
     *  @param strokes 線群
     */
    public StrokesAndStyles( Strokes strokes )
    {
        this();
        setStrokes( strokes );
    }

    /**
     * 指定された strokesList で StrokesAndStyles を生成します
     *
     *  @param strokesList 線群のリスト
     */
    public StrokesAndStyles( List<Strokes> strokesList )
    {
        this();
        setStrokesList( strokesList );
    }

    /**
     * 指定された dataVer, strokes で StrokesAndStyles を生成します
     */
    public StrokesAndStyles( int dataVer, Strokes strokes )
    {
        this( dataVer );
        setStrokes( strokes );
    }

    /**
     * 指定された dataVer, strokesList で StrokesAndStyles を生成します
     */
    public StrokesAndStyles( int dataVer, List<Strokes> strokesList )
    {
        this( dataVer );
        setStrokesList( strokesList );
    }

    /**
     * Parcel で構成された StrokesAndStyles を読み込み、再構築します
     */
    private StrokesAndStyles( Parcel in )
    {
        this();

        // The version is read first. Only a version above the current one is rejected; older ones
        // are accepted and steer readStroke.
        _dataVer = in.readInt();
        if( DATA_VER_CUR < _dataVer )
        {
            throw new RuntimeException( "Invalid data" );
        }

        // Follows writeToParcel's order: pen infos and inks first, then styles, which resolve ink
        // IDs through the inks table, then the groups, which resolve style and pen-info IDs.
        SparseArray<StrokePenInfo> penInfos = readPenInfos( in );
        SparseArray<StrokeInk> inks = readInks( in );
        SparseArray<StrokeStyle> styles = readStyles( in, inks );
        int numStrokes = in.readInt();
        for( int s = 0; s < numStrokes; s++ )
        {
            Strokes strokes = readStrokes( in, styles, penInfos );
            _strokesList.add( strokes );
        }
    }

    //---------------------------------------------------------------------------------------
    // implements Parcelable
    //---------------------------------------------------------------------------------------
    public int describeContents(){
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * 線を Parcel に出力します
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt( _dataVer );

        // Inks must be written before styles, because writeStyle replaces each ink with the ID
        // given to it here. Styles and pen infos must be numbered before the strokes that refer to
        // them.
        Map<StrokePenInfo,Integer> penInfoIds = writePenInfos( out );
        Map<StrokeInk,Integer> inkIds = writeInks( out );
        Map<StrokeStyle,Integer> styleIds = writeStyles( out, inkIds );

        out.writeInt( _strokesList.size() ); // 線群の数
        for( Strokes strokes : _strokesList ) {
            writeStrokes( out, flags, strokes, styleIds, penInfoIds );
        }
    }

    //---------------------------------------------------------------------------------------
    //private functions

    /**
     * 字粋で用いるペン情報を Parcel に出力します
     */
    private Map<StrokePenInfo, Integer> writePenInfos( Parcel out ){
        Map<StrokePenInfo, Integer> penInfoIds = new HashMap<StrokePenInfo, Integer>();

        // IDs start at 1 so that 0 stays free to mean "no pen info". HashSet iteration order is
        // unspecified, but each entry is written next to its ID, so reading never depends on
        // position. With three pen infos the stream holds 3, then ID 1 and its two strings, ID 2
        // and its strings, and ID 3 and its strings.
        int penInfoId = ID_FIRST;
        out.writeInt( _penInfos.size() ); // ペン採用情報の数
        for( StrokePenInfo penInfo : _penInfos )
        {
            out.writeInt( penInfoId ); // ID

            writePenInfo( out, penInfo );
            penInfoIds.put( penInfo, penInfoId );
            penInfoId++;
        }
        return penInfoIds;
    }

    /**
     * 字粋で用いるペン情報を Parcel から取得します
     */
    private SparseArray<StrokePenInfo> readPenInfos( Parcel in ){
        SparseArray<StrokePenInfo> penInfos = new SparseArray<StrokePenInfo>();

        int numPenInfos = in.readInt();
        for( int i = 0; i < numPenInfos; i++ )
        {
            int penInfoId = in.readInt(); // ID
            StrokePenInfo penInfo = readPenInfo( in );
            // Each entry read is also added to the set, so getPenInfos on the rebuilt object
            // reflects what was written.
            _penInfos.add( penInfo );
            penInfos.put( penInfoId, penInfo );
        }
        return penInfos;
    }

    /**
     * 字粋で用いるペン情報を Parcel に出力します
     */
    private void writePenInfo( Parcel out, StrokePenInfo penInfo ){
        // Two strings per pen info, which readPenInfo reads back in the same order.
        out.writeString( penInfo.getPenID() );
        out.writeString( penInfo.getInkID() );
    }

    /**
     * 字粋で用いるペン情報を Parcel から取得します
     */
    private StrokePenInfo readPenInfo( Parcel in ){
        String penID = in.readString();
        String inkID = in.readString();

        return new StrokePenInfo( penID, inkID );
    }

    /**
     * 線で用いるインク情報を Parcel に出力します
     */
    private Map<StrokeInk, Integer> writeInks( Parcel out )
    {
        Map<StrokeInk, Integer> inkIds = new HashMap<StrokeInk, Integer>();

        // Numbered the same way as pen infos: IDs 1 to n in set iteration order, with 0 kept for a
        // missing ink.
        int inkId = ID_FIRST;
        out.writeInt( _inks.size() ); // インクの数
        for( StrokeInk ink : _inks )
        {
            out.writeInt( inkId ); // ID

            writeInk( out, ink );
            inkIds.put( ink, inkId );
            inkId++;
        }
        return inkIds;
    }

    /**
     * 線で用いるインク情報を Parcel から取得します
     */
    private SparseArray<StrokeInk> readInks( Parcel in )
    {
        SparseArray<StrokeInk> inks = new SparseArray<StrokeInk>();

        int numInks = in.readInt();
        for( int i = 0; i < numInks; i++ )
        {
            int inkId = in.readInt(); // ID

            StrokeInk ink = readInk( in );
            _inks.add( ink );
            inks.put( inkId, ink );
        }
        return inks;
    }

    /**
     * 線で用いるインク情報を Parcel に出力します
     */
    private void writeInk( Parcel out, StrokeInk ink )
    {
        // Type first, then the colors; createIntArray in readInk consumes the length prefix that
        // writeIntArray adds.
        out.writeInt( ink.getType() );
        out.writeIntArray( ink.getColors() );
    }

    /**
     * 線で用いるインク情報を Parcel から取得します
     */
    private StrokeInk readInk( Parcel in )
    {
        int type = in.readInt();
        int[] colors = in.createIntArray();

        return new StrokeInk( type, colors );
    }

    /**
     * ストロークが用いるスタイルを Parcel に出力します
     */
    private Map<StrokeStyle,Integer> writeStyles( Parcel out, Map<StrokeInk,Integer> inkIds )
    {
        Map<StrokeStyle,Integer> styleIds = new HashMap<StrokeStyle,Integer>();

        int styleId = ID_FIRST;
        out.writeInt( _styles.size() ); // スタイルの数
        for( StrokeStyle style : _styles )
        {
            out.writeInt( styleId ); // ID

            writeStyle( out, inkIds, style );
            styleIds.put( style, styleId );
            styleId++;
        }
        return styleIds;
    }

    /**
     * ストロークが用いるスタイルを Parcel から取得します
     */
    private SparseArray<StrokeStyle> readStyles( Parcel in, SparseArray<StrokeInk> inks )
    {
        SparseArray<StrokeStyle> styles = new SparseArray<StrokeStyle>();

        int numStyles = in.readInt();
        for( int i = 0; i < numStyles; i++ )
        {
            int styleId = in.readInt(); // ID

            StrokeStyle style = readStyle( in, inks );
            _styles.add( style );
            styles.put( styleId, style );
        }
        return styles;
    }

    /**
     * ストロークが用いるスタイルを Parcel に出力します
     */
    private void writeStyle( Parcel out, Map<StrokeInk,Integer> inkIds, StrokeStyle style )
    {
        // 線の種類
        int penType = style.getPenType();
        out.writeInt( penType );
        {
            StrokeInk ink = style.getInk();
            int inkId = ID_NULL; // null は ID 無し
            // An ink that has no ID in the map, including a null ink, is written as 0 and reads
            // back as no ink.
            if( ink != null && inkIds.containsKey( ink ) ) inkId = inkIds.get( ink );
            out.writeInt( inkId ); // ID
        }
        {
            out.writeInt( style.getLineColor() );
        }
        {
            out.writeFloat( style.getLineWidthRatio() );
        }
        {
            float lineDash[] = style.getLineDash();
            // Null and empty arrays are both written as count 0 with no array data, so an empty
            // dash array reads back as null after a round trip.
            if( lineDash == null || lineDash.length == 0 )
            {
                out.writeInt( 0 );
            }
            else
            {
                // The length goes out here and again inside writeFloatArray; readStyle uses this
                // first count only to decide whether an array follows and leaves the second count
                // to createFloatArray.
                out.writeInt( lineDash.length );
                out.writeFloatArray( lineDash );
            }
        }
		// The trailing data depends on the pen type: type 4 adds 19 fountain doubles, type 3 adds
		// angle, rate and paint type, and any other type adds nothing. readStyle switches on the
		// same values, so the two switches must stay in step.
		switch( penType ) {
		case 4: // 万年筆
			// Pen type 4 needs non-null fountain properties, because writeFountainProps calls
			// their getters directly.
			writeFountainProps( out, style.getFountainProperties() );
			break;

        case 3: // 筆ペン
			out.writeFloat( style.getCalliAngle() );
			out.writeFloat( style.getCalliRate() );
			out.writeInt( style.getCalliPaintType() );
			break;
		}
    }

    /**
     * ストロークが用いるスタイルを Parcel から取得します
     */
    private StrokeStyle readStyle( Parcel in, SparseArray<StrokeInk> inks )
    {
        StrokeStyle style = new StrokeStyle();

        {
            int penType = in.readInt();
            style.setPenType( penType );
        }{
            int inkId = in.readInt();
            if( inkId != ID_NULL ){
                // SparseArray.get returns null for an unknown ID, so in that case the style ends
                // up without ink.
                StrokeInk ink = inks.get( inkId );
                style.setInk( ink );
            }
        }{
            int lineColor = in.readInt();
            style.setLineColor( lineColor );
        }{
            float lineWidthRatio = in.readFloat();
            style.setLineWidthRatio( lineWidthRatio );
        }{
            int lineDashLen = in.readInt();
            // A count of zero means no array follows, and the style keeps its null dash.
            if( 0 < lineDashLen )
            {
                float[] lineDash = in.createFloatArray();
                style.setLineDash( lineDash );
            }
        }
		switch( style.getPenType() ) {
		case 4: // 万年筆
			style.setFountainProperties( readFountainProps( in ) );
			break;

        case 3: // 筆ペン
			{
				float calliAngle = in.readFloat();
				style.setCalliAngle( calliAngle );
			}
			{
				float calliRate = in.readFloat();
				style.setCalliRate( calliRate );
			}
			{
				int calliPaintType = in.readInt();
				style.setCalliPaintType( calliPaintType );
			}
			break;
		}
        return style;
    }

    /**
     * 万年筆のスタイル情報を Parcel に出力します
     */
    private void writeFountainProps( Parcel out, StrokeFountainProperties props )
    {
        // Nineteen doubles in a fixed order; readFountainProps passes them to the constructor in
        // that same order.
        out.writeDouble( props.getTrans() );
        out.writeDouble( props.getBeginStay() );
        out.writeDouble( props.getBeginStayRate() );
        out.writeDouble( props.getBeginStayDelta() );
        out.writeDouble( props.getBeginRun() );
        out.writeDouble( props.getBeginRunRate() );
        out.writeDouble( props.getBeginRunDelta() );
        out.writeDouble( props.getEndStay() );
        out.writeDouble( props.getEndStayRate() );
        out.writeDouble( props.getEndStayDelta() );
        out.writeDouble( props.getEndRun() );
        out.writeDouble( props.getEndRunRate() );
        out.writeDouble( props.getEndRunDelta() );
        out.writeDouble( props.getTailStay() );
        out.writeDouble( props.getTailStayRate() );
        out.writeDouble( props.getTailStayDelta());
        out.writeDouble( props.getTailRun() );
        out.writeDouble( props.getTailRunRate() );
        out.writeDouble( props.getTailRunDelta() );
    }

    /**
     * 万年筆のスタイル情報を Parcel から取得します
     */
    private StrokeFountainProperties readFountainProps( Parcel in )
    {
        // Java evaluates arguments left to right, so the nth readDouble feeds the nth constructor
        // parameter; that parameter order must match the getter order in writeFountainProps.
        return new StrokeFountainProperties(
            in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
            in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
            in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
            in.readDouble()
        );
    }

    /**
     * 線群を Parcel に出力します
     */
    private void writeStrokes( Parcel out, int flags, Strokes strokes, Map<StrokeStyle,Integer> styleIds, Map<StrokePenInfo,Integer> penInfoIds )
    {
        // 天地情報を設定する
        out.writeFloat( strokes.getTopLine() );
        // The order is top line, base line, bounds, then the stroke count and the strokes, as
        // readStrokes expects. The bounds may be null; writeParcelable records that and
        // readParcelable returns null.
        out.writeFloat( strokes.getBaseLine() );

        // 外接長方形を保存する
        out.writeParcelable( strokes.getOuterBounds(), flags );

        // 各線を出力する
        out.writeInt( strokes.getStrokeCount() ); // 線の数
        for( Stroke stroke : strokes ) {
            writeStroke( out, stroke, styleIds, penInfoIds );
        }
    }

    /**
     * 線群を Parcel から取得します
     */
    private Strokes readStrokes( Parcel in, SparseArray<StrokeStyle> styles, SparseArray<StrokePenInfo> penInfos )
    {
        // 天地情報を取得する
        float topLine = in.readFloat();
        float baseLine = in.readFloat();

        // インスタンスを作成する
        Strokes strokes = new Strokes( topLine, baseLine );

        // 外接長方形を取得する
        strokes.setOuterBounds( (RectF)in.readParcelable( getClass().getClassLoader() ) );

        // 各線を取得する
        int numStrokes = in.readInt();
        for( int i = 0; i < numStrokes; i++ ){
            // 次の要素を作成する
            Stroke stroke = readStroke( in, styles, penInfos );
            strokes.addStroke(stroke);
        }
        return strokes;

    }

    /**
     * 線を Parcel に出力します
     */
    private void writeStroke( Parcel out, Stroke stroke, Map<StrokeStyle,Integer> styleIds, Map<StrokePenInfo,Integer> penInfoIds )
    {
        // Format 1 and later write the delta before the points and the pen attributes after the
        // segment attributes; format 0 writes neither, and readStroke applies the same test.
        if( 1 <= _dataVer ){
            out.writeDouble( stroke.getDelta() );
        }
        writePoints( out, stroke.getPoints() );

        writeAttrs( out, stroke.getSegmentAttr() );

        if( 1 <= _dataVer )
        {
            writeAttrs( out, stroke.getPenAttr() );
        }

        // 参照しているスタイルの ID を出力する
        int styleId = styleIds.get( stroke.getStyle() );
        // The style must be in styleIds; a style the last scan did not collect yields null, and
        // unboxing throws NullPointerException. That happens, for example, when a stroke is added
        // to a group after setStrokes or setStrokesList.
        out.writeInt( styleId ); // スタイルの ID

        StrokePenInfo penInfo = stroke.getPenInfo();
        // Same scheme as for inks: a null pen info, or one without an ID, is written as 0.
        int penInfoId = ID_NULL; // null は ID 無し
        if( penInfo != null && penInfoIds.containsKey( penInfo ) )
        {
            penInfoId = penInfoIds.get( penInfo );
        }
        out.writeInt( penInfoId ); // ペン採用情報の ID
    }

    /**
     * 線を Parcel から取得します
     */
    private Stroke readStroke( Parcel in, SparseArray<StrokeStyle> styles, SparseArray<StrokePenInfo> penInfos )
    {
        Stroke stroke = new Stroke();

        // 座標情報を取得する
        double delta = (1 <= _dataVer )? in.readDouble() : 0.75;
        // Format 0 data has no delta or pen attributes, so the delta takes the fixed 0.75 and the
        // pen attributes become null.
        List<PointF> points = readPoints( in );
        List<Byte> segmentAttr = readAttrs( in );
        List<Byte> penAttr = (1 <= _dataVer )? readAttrs( in ) : null;
        stroke.setPoints( delta, points, segmentAttr, penAttr );

        // 参照しているスタイルを設定する
        int styleId = in.readInt(); // スタイルの ID
        // An unknown style ID gives a null style from SparseArray.get.
        StrokeStyle style = styles.get( styleId );
        stroke.setStyle( style );

        // ペン採用情報を設定する
        int penInfoId = in.readInt(); // ペン採用情報の ID
        // ID 0 means no pen info, so setPenInfo is not called and the stroke keeps its default.
        if( penInfoId != ID_NULL )
        {
            stroke.setPenInfo( penInfos.get( penInfoId ) );
        }

        return stroke;
    }

    /**
     * PointF のリストを Parcel に出力します
     */
    private void writePoints( Parcel out, List<PointF> points ){
        // The count, then x and y for each point; a null list throws here because size is called
        // directly.
        out.writeInt( points.size() );
        for( PointF point : points ){
            out.writeFloat( point.x );
            out.writeFloat( point.y );
        }
    }

    /**
     * PointF のリストを Parcel から取得します
     */
    private List<PointF> readPoints( Parcel in )
    {
        int numPoints = in.readInt();
        List<PointF> points = new ArrayList<PointF>();
        for( int p = 0; p < numPoints; p++ )
        {
            float x = in.readFloat();
            float y = in.readFloat();
            points.add( new PointF( x, y ) );
        }
        return points;
    }

    /**
     * バイト型のリストを Parcel に出力します
     */
    private void writeAttrs( Parcel out, List<Byte> attrs )
    {
        // Null and empty lists are both written as count 0 with no bytes after it.
        int numAttrs = ( attrs == null ) ? 0 : attrs.size();
        out.writeInt( numAttrs );
        if( 0 < numAttrs )
        {
            for( Byte attr : attrs )
            {
                out.writeByte( attr );
            }
        }
    }

    /**
     * バイト型のリストを Parcel から取得します
     */
    private List<Byte> readAttrs( Parcel in )
    {
        // Pairs with writeAttrs: a null list and an empty list both arrive here as count 0, so the
        // round trip cannot tell them apart.
        int numAttrs = in.readInt();
        if( numAttrs == 0 ) return null; // ★null が返ることがある点意識する
        List<Byte> attrs = new ArrayList<Byte>();
        for( int n = 0; n < numAttrs; n++ )
        {
            byte attr = in.readByte();
            attrs.add( attr );
        }
        return attrs;
    }
    //---------------------------------------------------------------------------------------
    //internal constants
    /** parcel から ID 無しを示す ID */
    private static final int ID_NULL		= 0;		// null は ID 無し
    /** parcel で最初に割り当てる ID */
    private static final int ID_FIRST		= 1;		// 最初の ID は 1

    /** 第1版のデータフォーマット */
    private static final int DATA_VER_1ST	= 0;
    /** 第2版のデータフォーマット */
    private static final int DATA_VER_2ND	= 1;
    /** 現在のデータフォーマット */
    private static final int DATA_VER_CUR	= DATA_VER_2ND;

    /** データのバージョン番号 */
    private int _dataVer;
}
