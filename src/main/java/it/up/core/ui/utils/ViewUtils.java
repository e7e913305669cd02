/*
 * Helpers that place a View at a given rectangle, read its unconstrained preferred size, and write
 * a ViewGroup hierarchy to the debug log under the ViewUtils tag.
 */
package it.up.core.ui.utils;

import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import it.up.core.tools.IntegerRect;
import it.up.core.tools.IntegerSize;

public class ViewUtils
{
	/**
	 * Measuring with EXACTLY specs before layout makes the view take exactly w by h, so its
	 * measured size agrees with the laid-out bounds; layout takes right and bottom edges, hence x
	 * + w and y + h.
	 */
	public static void setGeometry(View v, int x, int y, int w, int h, boolean bCallMeasureToForceLayout)
	{
		if (bCallMeasureToForceLayout)
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(x, y, x + w, y + h);
	}

	public static void setGeometry(View v, IntegerRect oRect, boolean bCallMeasureToForceLayout)
	{
		if (bCallMeasureToForceLayout)
			v.measure(MeasureSpec.makeMeasureSpec(oRect.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(oRect.height, MeasureSpec.EXACTLY));
		v.layout(oRect.x, oRect.y, oRect.x + oRect.width, oRect.y + oRect.height);
	}
	
	/**
	 * Both specs UNSPECIFIED with size 0 let the view report the size it wants with no limit; this
	 * replaces any earlier measurement of v.
	 */
	public static IntegerSize getPreferredSize(View v)
	{
		IntegerSize oIntegerSize;
		
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		oIntegerSize = new IntegerSize(v.getMeasuredWidth(), v.getMeasuredHeight());
		
		return oIntegerSize;
	}
	
	public static void dumpViewTree(ViewGroup v)
	{
		dumpViewTree("", v);
	}
	 
	/**
	 * Each log line shows id, class, left,top and width x height; nested ViewGroups recurse with
	 * the prefix lengthened by three spaces, while plain child Views are logged at that child
	 * prefix, so indentation follows depth.
	 */
	private static void dumpViewTree(String szPrefix, ViewGroup v)
	{
		String szLog;
		String szNewPrefix;
		View c;
		
		szLog = "ViewGroup " + Integer.toString(v.getId()) + " class " + v.getClass().getName() + " rect " + Integer.toString(v.getLeft()) + "," + Integer.toString(v.getTop()) + "-" + Integer.toString(v.getWidth()) + "x" + Integer.toString(v.getHeight()) + " description " + v.toString();
		Log.d("ViewUtils", szPrefix + szLog);
		
		// Ricorsione su tutti i figli
		szNewPrefix = szPrefix + "   ";
		for (int i = 0; i < v.getChildCount(); i++)
		{
			c = v.getChildAt(i);
			
			// View figli che sono a loro volta dei ViewGroup
			if (ViewGroup.class.isAssignableFrom(c.getClass()))
				dumpViewTree(szNewPrefix, (ViewGroup) c);
			else
			{
				szLog = "View " + Integer.toString(c.getId()) + " class " + c.getClass().getName() + " rect " + Integer.toString(c.getLeft()) + "," + Integer.toString(c.getTop()) + "-" + Integer.toString(c.getWidth()) + "x" + Integer.toString(c.getHeight()) + " description " + c.toString();
				Log.d("ViewUtils", szNewPrefix + szLog);
			}
		}
	}
}
