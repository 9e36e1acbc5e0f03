/*
 * Thins a polyline by dropping runs of points that stay close to a straight chord. fdiReduce
 * copies the list into an array, returns it as is for two or fewer points, and otherwise calls
 * DeFitDEx with fixed constants. DeFitDEx scans windows at stride 4 and then 2, flags dropped
 * indices in an int array and copies the unflagged points, in order, into a new array. check_range
 * decides for each coordinate whether a point lies within the tolerance band.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import java.util.List;

public class StrokeFDI {
	   /* THRESHOLDS */
	   private static final double  FDI_WEIGHT         = 16.0;
	   private static final float   FDI_REDUCE_THRESHOLD_DEFAULT  = 1.0F;
	   private static final float   FDI_EPS_DEFAULT   = 1.5F;
	   private static final float   FDI_EPS_DASH      = 0.0F;
	   private static final float   FDI_ALPHA_DEFAULT = 1.0F;
	   private static final int   FDI_DIVISION_FACTOR     = 4;

	   public static PointF[] fdiReduce(List<PointF> Points){
		   return fdiReduce(Points, 18);
	   }

	   // FDI
		public static PointF[] fdiReduce( List<PointF> Points, int Threshold){
			PointF[] pntData = Points.toArray(new PointF[0]);
			PointF[] pnReducePoints = null;
			int nLength = pntData.length;
			if( nLength <= 2 ){
				pnReducePoints = pntData;
				return pnReducePoints;
			}		
			pnReducePoints = DeFitDEx(pntData, FDI_WEIGHT, FDI_EPS_DEFAULT, FDI_EPS_DASH, FDI_ALPHA_DEFAULT, FDI_REDUCE_THRESHOLD_DEFAULT, FDI_DIVISION_FACTOR, nLength);
			return pnReducePoints;
		}	   
		
	   private static PointF[] DeFitDEx(PointF[] pntData, double Weight, float Eps, float EpsDash, float Alpha, float Threshold, int division_factor, int data_len)
	   {
		  int cnt, start_pnt, mid_pnt, end_pnt, next_pnt, i, j, division;
		  PointF[] pnReducePoints = null;
		  int reduce_len;	
		  int[] array;
		  boolean drop;

		  // The flag array has at least 256 entries and at least one per point, so indices up to
		  // end_pnt stay in range.
		  int array_len = 256;
		  if(data_len > array_len){
			  array_len = data_len;		  
		  }
		  array = new int[array_len];
		  
		  double tmp;
		  double x0 ,y0 ,x1 ,y1 ,x2 ,y2;
		  double wx1 ,wx2, wy1, wy2, wt, t, ax, ay;

		  double weight_inv = 1.0/ Weight;

		  reduce_len = 0;

		  // The stride loop runs for division 4 and then 2. With 10 points, stride 4 visits
		  // (start, mid, end, next) windows (0,0,4,8) and (0,4,8,8), and stride 2 visits
		  // (0,0,2,4), (0,2,4,6), (2,4,6,8) and (4,6,8,8).
		  for (division=division_factor; division>1; division>>=1){
			  for(i=0;i<data_len-division;i+=division){
				  if(i == 0){
					  if(division*2 < data_len){
						  // Stride 4 is skipped entirely with 8 or fewer points, and stride 2 with
						  // 4 or fewer.
						  start_pnt = 0; mid_pnt = 0; end_pnt = division; next_pnt = division*2;
					  }
					  else{
						  break;
					  }
				  }
				  else if(division*2+i > data_len -1){
					  // Near the end, next_pnt reuses end_pnt so no index passes the last point.
					  start_pnt = i - division; mid_pnt = i; end_pnt = i + division; next_pnt = end_pnt;
				  }
				  else{
					  if(i == data_len-1){
						  continue;
					  }
					  start_pnt = i - division; mid_pnt = i; end_pnt = i + division; next_pnt = division*2+i;
				  }

				// 既に間引き済みの区間は判定しない
				if ( array[mid_pnt+1] == 1 )
				{
				  division = (division << 1) - division;
				}
				else
				{
				  x0 = pntData[start_pnt].x;    y0 = pntData[start_pnt].y;
				  x1 = pntData[mid_pnt].x;      y1 = pntData[mid_pnt].y;
				  x2 = pntData[end_pnt].x;      y2 = pntData[end_pnt].y;

				  // Equals (x1 - x0) - (xnext - x2): the step into the window minus the step after
				  // it, which measures the bend.
				  wx1 = x1 + x2 - x0 - pntData[next_pnt].x;
				  wy1 = y1 + y2 - y0 - pntData[next_pnt].y;

				  wt = wx1 * wx1 + wy1 * wy1;
				  // With the fixed constants the bound is 1 * 1 * 16 * 16 * 4 = 1024, so a window
				  // is tested only when the bend length is at most 32.
				  if(wt > Threshold * Threshold * FDI_WEIGHT * FDI_WEIGHT * FDI_DIVISION_FACTOR)
				  {
					  drop = false;
				  }
				  else
				  {
					  drop = true;

					  for(j=mid_pnt + 1;j<end_pnt && drop;j++)
					  {
						  ax = pntData[j].x;        ay = pntData[j].y;

						  wx2 = x2 - x1;
						  wy2 = y2 - y1;

						  // t projects point j onto the line from the mid point to the end point;
						  // the exact values 0, 1 and 0.5 use the end points or midpoint directly.
						  t = (wx2 *( ax - x1) + wy2 * (ay - y1) )/ (Math.pow(wx2, 2)+Math.pow(wy2, 2));
						  if( t == 0.0 )
						  {
							  ax = x1;
							  ay = y1;
						  }
						  else if( t == 1.0 )
						  {
							  ax = x2;
							  ay = y2;
						  }
						  else if( t == 0.5 )
						  {
							  ax = (x1 + x2 )/2.0;
							  ay = (y1 + y2) / 2.0;
						  }
						  else 
						  {
							  // When the mid and end points coincide, t is NaN (0/0), no branch
							  // matches, and the point is passed over unchecked.
							  if( x1 != x2 || y1 != y2 )
							  {
								  tmp = x1 + ( x2 - x1) * t;
								  ax  = tmp;
								  tmp = y1 + ( y2 - y1) * t;
								  ay  = tmp;
							  }
							  else
							  {
								  continue;
							  }
						  }
						  
						  // Both coordinates must pass; once drop turns false the inner loop
						  // stops.
						  drop = drop && check_range(weight_inv, Eps, EpsDash, Alpha, wx1, ax, pntData[j].x);
						  drop = drop && check_range(weight_inv, Eps, EpsDash, Alpha, wy1, ay, pntData[j].y);
					  }

					  if( drop == true )
					  {
						  // Every interior point of the window is flagged and counted; the count
						  // sets the output length.
						  for(j=mid_pnt + 1;j<end_pnt;j++)
						  {
							  array[j] = 1;	
							  reduce_len++;
						  }
					  }
				  }
				}
			  }
		  }

		  pnReducePoints = new PointF[data_len - reduce_len];

		  cnt = 0;
		  for(i=0;i<data_len;i++)
		  {
			  if( array[i] == 0 )
			  {
				
				PointF pnt = new PointF();
				pnt.set( pntData[i] );
				pnReducePoints[cnt] = pnt;
				cnt ++;
			  }
		  }

		  return pnReducePoints;
	   }
	   
		
	   private static boolean check_range(double Weight_Inv, double Eps, double EpsDash, float Alpha, double width, double ax, double px)
	   {
	      // A coordinate within Alpha of its projection always passes. Otherwise, for width >= 0
	      // it must lie between ax - EpsDash*width and ax + Eps*width/Weight; with the defaults
	      // and width 32 that band is ax to ax+3.
	      if( Alpha > Math.abs(ax - px) )
	      {
	    	  return true;
	      }
	      else if( 0 <= width )
	      {
	    	  return px >= ax - EpsDash * width && px <= Eps*width*Weight_Inv+ax;
	      }
	      else
	      {
	    	  // For a negative width the band lies below ax: width -32 gives ax-3 to ax.
	    	  return px >= Eps*width*Weight_Inv+ax && px <= ax - EpsDash*width;
	      }
	   }
}
