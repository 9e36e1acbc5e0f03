/*
 * Maps a drawer kind or a pen type to a new StrokeDrawer and gives it the style resolver; any
 * other value throws UnsupportedOperationException.
 */
package com.zenvitec.mazec.stroke;

public class StrokeDrawerFactory
{
	public static final int DRAWER_BUFFERED  = 1;
	public static final int DRAWER_SIMPLE    = 2;
	public static StrokeDrawer getDrawer( int which, StrokeStyleResolver styleResolver )
	{
		StrokeDrawer drawer;
		// The two drawer constants are checked before the pen types, so a pen-type value equal to
		// 1 or 2 takes those branches.
		if( which == DRAWER_BUFFERED )
		{
			drawer = new StrokeDrawer3Mid();
		}
		else if( which == DRAWER_SIMPLE )
		{
			// false builds the non-pen CurveInterpolator path.
			drawer = new StrokeDrawerCIStandard(false);
		}
		else if( which == StrokeConstants.PENTYPE_CALLIGRAPHY )
		{
			drawer = new StrokeDrawerCICalligraphy();
		}
		else if( which == StrokeConstants.PENTYPE_FOUNTAIN )
		{
			drawer = new StrokeDrawerFountain();
		}
		else
		{
			throw( new UnsupportedOperationException( String.format( "StrokeDrawerFactory unknown penType:%d", which ) ) );
		}

		drawer.setStrokeStyleResolver( styleResolver );
		return( drawer );
	}
}
