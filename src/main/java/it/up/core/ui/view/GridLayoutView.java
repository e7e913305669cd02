package it.up.core.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.up.core.ui.control.MultiLineTextEditor;
import it.up.core.ui.control.SingleLineTextEditor;

import java.util.ArrayList;

// a grid that will set the width and height of each child to adapt them to their available space following an internal algorithm.
// can be used to create liquid designs.
public class GridLayoutView extends ViewGroup
{
	// members
	public static final boolean bDebugLayout = true; //for debuging purpose
			private int m_iLayoutWidth = 0;
			private int m_iLayoutHeight = 0;
			private int m_iTopMargin = 0;
			private int m_iLeftMargin = 0;
			private int m_iRightMargin = 0;
			private int m_iBottomMargin = 0;
			private int m_iVerticalSpacing = 0;
			private int m_iHorizontalSpacing = 0;
			/**
			 * Margins, active-column minimums and spacing: the least the grid needs.
			 */
			private int m_iComputedMinimumWidth = 0;
			private int m_iComputedMinimumHeight = 0;
			/**
			 * Both default to filling what the parent offers under AT_MOST.
			 */
			private MeasurePolicy m_eHorizontalMeasurePolicy = MeasurePolicy.TakeMaximumSpace;
			private MeasurePolicy m_eVerticalMeasurePolicy = MeasurePolicy.TakeMaximumSpace;
			private ArrayList<LayoutItem> m_aItems = new ArrayList<LayoutItem>();
			private int m_iRowCount = 0;
			private int m_iColumnCount = 0;
			private ArrayList<LayoutRow> m_aRows = new ArrayList<LayoutRow>(); 
			private ArrayList<LayoutColumn> m_aColumns = new ArrayList<LayoutColumn>();
			DisplayMetrics m_oDisplayMetrics = new DisplayMetrics(); //stored here to avoid allocating a new DisplayMetrics for each calculation
			/**
			 * When false, coreLayout runs in full every time and onMeasure stores nothing.
			 */
			private boolean m_bEnableLayoutCaching = true;
			private boolean m_bCoreLayoutCacheDirty = true;
			/**
			 * Layout size of the last full coreLayout run, compared to decide whether to reuse it.
			 */
			private int m_iCachedLayoutWidth = 0;
			private int m_iCachedLayoutHeight = 0;
			private int m_iCachedComputedMinimumWidth = 0;
			private int m_iCachedComputedMinimumHeight = 0;
			/**
			 * Null means empty; every change that affects layout resets it to null.
			 */
			private ArrayList<MeasureCacheEntry> m_aMeasureCacheEntries = null;
	//default values
	public static final int DEFAULT_ROW_WEIGHT = 100;
	public static final int DEFAULT_COLUMN_WEIGHT = 100;
	public static final int DEFAULT_ROW_MINIMUM_HEIGHT = 0;
	/**
	 * 65535 serves as the no-maximum value; item, row and column maximums start at it.
	 */
	public static final int DEFAULT_ROW_MAXIMUM_HEIGHT = 65535;
	public static final int DEFAULT_COLUMN_MINIMUM_WIDTH = 0;
	public static final int DEFAULT_COLUMN_MAXIMUM_WIDTH = 65535;
	//nested
	public enum MeasurePolicy
	{
		TakeMinimumSpace,
		TakeMaximumSpace
	}
	public enum SizePolicy
	{
		MinimumPreferred, //view needs heigth or width and can give more if given. something like a textview
		MinimumExpanding, //view needs height of width and can give more if given. something like a textedit
		Preferred, //view can use any height or width but can give more if given. something like an imageview
		Expanding, //view can use any height or width and can give more if given. something like a horizontalscrollview
		MaximumPreferred, //view can use as little as desired but doesn't need more (typically that's right). something like a checkbox
		MaximumShrinking, //just what you think (not wise to use). something like radiobuttons
		Fixed, //just what you think. something like a button
		Ignore //just what you think (not wise to use). something like nothing, say a blank spacer
	}
	/**
	 * Decides in which phase a row or column gives or takes space: Encouraged first, Possible
	 * second. Forbidden ones change only in the phases that take any active row or column.
	 */
	enum SizeVariationPolicy {
		Encouraged,
		Possible,
		Forbidden
	}
	/**
	 * One remembered onMeasure result for an exact spec pair.
	 */
	private class MeasureCacheEntry {
        public int iWidthSpec;
        public int iHeightSpec;
        public int iMeasuredWidth;
        public int iMeasuredHeight;
    }
	/**
	 * One placed child: its cell range, size policies, bounds derived each layout run, and its
	 * final rectangle relative to this grid.
	 */
	private final class LayoutItem
	{
		View oView = null;
		int iRow = 0;
		int iRowSpan = 1;
		int iColumn = 0;
		int iColumnSpan = 1;
		boolean viewIsBrokenAndNeedsExactMeasureCallBeforeLayout = false;
		SizePolicy eHorizontalSizePolicy = SizePolicy.MinimumPreferred;
		SizePolicy eVerticalSizePolicy = SizePolicy.MinimumPreferred;
		int iMinimumWidth = 0;
		int iMinimumHeight = 0;
		int iPreferredWidth = 0;
		int iPreferredHeight = 0;
		int iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		int iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
			/**
			 * Inclusive; set in addLayoutItem as start plus span minus 1.
			 */
			int iLastRow;
			int iLastColumn;
			int iActualX;
			int iActualY;
			int iActualWidth;
			int iActualHeight;				
	}
	/**
	 * User settings (weight, bounds) plus working values that coreLayout overwrites on every full
	 * run.
	 */
	private class LayoutRow
	{
		int iWeight = DEFAULT_ROW_WEIGHT;
		int iMinimumHeight = 0;
		int iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		/**
		 * Number of items spanning this row; divisor of the preferred-height average.
		 */
		int iViewCount = 0;
		int iActualMinimumHeight = 0;
		int iActualMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		int iActualPreferredHeight = 0;
		int iActualHeight = 0;
		int iActualY = 0;
		SizeVariationPolicy eExpandPolicy = SizeVariationPolicy.Possible;
		SizeVariationPolicy eShrinkPolicy = SizeVariationPolicy.Possible;
		boolean bActive = false;
		boolean bFollowedBySpacing = false;
	}
	private class LayoutColumn
	{
		int iWeight = DEFAULT_COLUMN_WEIGHT;
		int iMinimumWidth = 0;
		int iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		int iViewCount = 0;
		int iActualMinimumWidth = 0;
		int iActualMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		int iActualPreferredWidth = 0;
		int iActualWidth = 0;
		int iActualX = 0;
		SizeVariationPolicy eExpandPolicy = SizeVariationPolicy.Possible;
		SizeVariationPolicy eShrinkPolicy = SizeVariationPolicy.Possible;
		boolean bActive = false;
		boolean bFollowedBySpacing = false;						
	}
	/**
	 * Returned by minimumSize().
	 */
	public class Size
	{
		public int iWidth = 0;
		public int iHeight = 0;
	}
	
	public GridLayoutView(Context oContext) 
	{ 
		super(oContext); 
	} 
	
	public MeasurePolicy horizontalMeasurePolicy() { return m_eHorizontalMeasurePolicy; }
	public void setHorizontalMeasurePolicy(MeasurePolicy ePolicy)
	{
		m_eHorizontalMeasurePolicy = ePolicy;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 		
	}
	public MeasurePolicy verticalMeasurePolicy() { return m_eVerticalMeasurePolicy; }
	public void setVerticalMeasurePolicy(MeasurePolicy ePolicy)
	{
		m_eVerticalMeasurePolicy = ePolicy;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public void setRowMaximumHeight(int iRow, int iMaximumHeight)
	{
		// Setting a property beyond the grid grows the row count and pads with default rows, so
		// the setting holds before any view is placed there.
		if (m_iRowCount <= iRow) m_iRowCount = iRow + 1;
		while (m_aRows.size() < m_iRowCount) m_aRows.add(new LayoutRow());
		m_aRows.get(iRow).iMaximumHeight = iMaximumHeight;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int rowMaximumHeight(int iRow)
	{
		// Indices outside the grid report the defaults without growing it.
		return iRow < m_iRowCount && iRow < m_aRows.size() ? m_aRows.get(iRow).iMaximumHeight : DEFAULT_ROW_MAXIMUM_HEIGHT;
	}
	public void setColumnMaximumWidth(int iColumn, int iMaximumWidth)
	{
		if (m_iColumnCount <= iColumn) m_iColumnCount = iColumn + 1;
		while (m_aColumns.size() < m_iColumnCount) m_aColumns.add(new LayoutColumn());
		m_aColumns.get(iColumn).iMaximumWidth = iMaximumWidth;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int columnMaximumWidth(int iColumn)
	{
		return iColumn < m_iColumnCount && iColumn < m_aColumns.size() ? m_aColumns.get(iColumn).iMaximumWidth : DEFAULT_COLUMN_MAXIMUM_WIDTH;
	}
	public void setRowMinimumHeight(int iRow, int iMinimumHeight)
	{
		if (m_iRowCount <= iRow) m_iRowCount = iRow + 1;
		while (m_aRows.size() < m_iRowCount) m_aRows.add(new LayoutRow());
		m_aRows.get(iRow).iMinimumHeight = iMinimumHeight;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int rowMinimumHeight(int iRow)
	{
		return iRow < m_iRowCount && iRow < m_aRows.size() ? m_aRows.get(iRow).iMinimumHeight : DEFAULT_ROW_MINIMUM_HEIGHT;
	}
	public void setColumnMinimumWidth(int iColumn, int iMinimumWidth)
	{
		if (m_iColumnCount <= iColumn) m_iColumnCount = iColumn + 1;
		while (m_aColumns.size() < m_iColumnCount) m_aColumns.add(new LayoutColumn());
		m_aColumns.get(iColumn).iMinimumWidth = iMinimumWidth;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int columnMinimumWidth(int iColumn)
	{
		return iColumn < m_iColumnCount && iColumn < m_aColumns.size() ? m_aColumns.get(iColumn).iMinimumWidth : DEFAULT_COLUMN_MINIMUM_WIDTH;
	}	
	/**
	 * Weight 0 gives the row a zero share in every phase, so only row and item bounds decide its
	 * height. It is still active if it holds views.
	 */
	public void setRowFixedHeight(int iRow, int iHeight) // also sets the row weight to 0
	{
		setRowMaximumHeight(iRow, iHeight);
		setRowMinimumHeight(iRow, iHeight);
		setRowWeight(iRow, 0);
	}
	public void setColumnFixedWidth(int iColumn, int iWidth) // also sets the column weight to 0
	{
		setColumnMaximumWidth(iColumn, iWidth);
		setColumnMinimumWidth(iColumn, iWidth);
		setColumnWeight(iColumn, 0);
	}
	/**
	 * Weights are relative: a row of 200 gets twice the share of a row of 100, and rows above 100
	 * are stretched first.
	 */
	public void setRowWeight(int iRow, int iWeight) // 100 => same as other rows, in turn 0 => not participating
	{
		if (m_iRowCount <= iRow) m_iRowCount = iRow + 1;
		while (m_aRows.size() < m_iRowCount) m_aRows.add(new LayoutRow());
		m_aRows.get(iRow).iWeight = iWeight;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int rowWeight(int iRow)
	{
		return iRow < m_iRowCount && iRow < m_aRows.size() ? m_aRows.get(iRow).iWeight : DEFAULT_ROW_WEIGHT;
	}
	public void setColumnWeight(int iColumn, int iWeight) // 100 => same as other columns, in turn 0 => not participating
	{
		if (m_iColumnCount <= iColumn) m_iColumnCount = iColumn + 1;
		while (m_aColumns.size() < m_iColumnCount) m_aColumns.add(new LayoutColumn());
		m_aColumns.get(iColumn).iWeight = iWeight;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int columnWeight(int iColumn)
	{
		return iColumn < m_iColumnCount && iColumn < m_aColumns.size() ? m_aColumns.get(iColumn).iWeight : DEFAULT_COLUMN_WEIGHT;
	}
	public void setMargin(int iMargin)
	{
		m_iTopMargin = iMargin;
		m_iLeftMargin = iMargin;
		m_iRightMargin = iMargin;
		m_iBottomMargin = iMargin;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public void setMargins(int iLeftMargin, int iTopMargin, int iRightMargin, int iBottomMargin)
	{
		m_iTopMargin = iTopMargin;
		m_iLeftMargin = iLeftMargin;
		m_iRightMargin = iRightMargin;
		m_iBottomMargin = iBottomMargin;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public void setSpacing(int iSpacing)
	{
		m_iVerticalSpacing = iSpacing;
		m_iHorizontalSpacing = iSpacing;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public void setSpacings(int iVerticalSpacing, int iHorizontalSpacing)
	{
		m_iVerticalSpacing = iVerticalSpacing;
		m_iHorizontalSpacing = iHorizontalSpacing;
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 	
	}
	public int rowCount()
	{
		return m_iRowCount;
	}
	public int columnCount()
	{
		return m_iColumnCount;
	}
	/**
	 * Every add path ends here. Indices are clamped again, and the grid grows to cover the item's
	 * last row and column. Each spanned row and column counts the item once in iViewCount, the
	 * divisor of the preferred-size average. Example: row 1 with span 3 gives last row 3 and at
	 * least 4 rows.
	 */
	private void addLayoutItem(LayoutItem l)
	{
		if (l.iRow < 0) l.iRow = 0;
		if (l.iColumn < 0) l.iColumn = 0;
		if (l.iRowSpan < 1) l.iRowSpan = 1;
		if (l.iColumnSpan < 1) l.iColumnSpan = 1;
		l.iLastColumn = l.iColumn + l.iColumnSpan - 1;
		l.iLastRow = l.iRow + l.iRowSpan - 1;
		if (m_iRowCount <= l.iLastRow) m_iRowCount = l.iLastRow + 1;
		if (m_iColumnCount <= l.iLastColumn) m_iColumnCount = l.iLastColumn + 1;
		m_aItems.add(l);
		while (m_aRows.size() < m_iRowCount) m_aRows.add(new LayoutRow());
		while (m_aColumns.size() < m_iColumnCount) m_aColumns.add(new LayoutColumn());
		int j;
		for (j = l.iRow; j <= l.iLastRow; j++)
		{
			LayoutRow r = m_aRows.get(j);
			r.iViewCount += 1; 
		}
		for (j = l.iColumn; j <= l.iLastColumn; j++)
		{
			LayoutColumn c = m_aColumns.get(j);
			c.iViewCount += 1; 				
		}
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 				
	}
    private void inferSizePolicy(View v, LayoutItem l)
    {		
    	 // Tested first, so this editor gets a fixed height even if it also matches a later type.
    	 if (v instanceof SingleLineTextEditor)
    	 {
    		 l.eHorizontalSizePolicy = SizePolicy.Expanding;
    		 l.eVerticalSizePolicy = SizePolicy.Fixed;
    	 }
    	 else
    	 {
    		 if (v instanceof MultiLineTextEditor)
    		 {		      			
    			 l.eHorizontalSizePolicy = SizePolicy.Expanding;
    			 l.eVerticalSizePolicy = SizePolicy.MinimumPreferred;
    		 }
    		 if (v instanceof EditText)
    		 {
    			 l.eHorizontalSizePolicy = SizePolicy.Expanding;
    			 l.eVerticalSizePolicy = SizePolicy.MinimumPreferred;
    		 }
    		 else if (v instanceof TextView)
    		 {
    			 l.eHorizontalSizePolicy = SizePolicy.Expanding;
    			 l.eVerticalSizePolicy = SizePolicy.MinimumPreferred;
    		 }
    		 else if (v instanceof ImageView)
    		 {
    			 l.eHorizontalSizePolicy = SizePolicy.Preferred;
    			 l.eVerticalSizePolicy = SizePolicy.Preferred;
    		 }
    		 else
    		 {
    			 l.eHorizontalSizePolicy = SizePolicy.MinimumPreferred;
    			 l.eVerticalSizePolicy = SizePolicy.MinimumPreferred;
    		 }
    	 }
    }   
    public void inferViewIsBrokenAndNeedsExactMeasureCall(View v, LayoutItem l) // views that only draw correctly after an exact measure call right before layout
    {
    	// Matched by exact class name, so the check needs no import of the maps library.
    	// Subclasses of that map view do not match.
    	l.viewIsBrokenAndNeedsExactMeasureCallBeforeLayout = v instanceof TextView || v instanceof ViewPager
    			|| v instanceof ViewGroup && v.getClass().getName().equals("com.google.android.gms.maps.MapView"); 
     }
	/**
	 * Policy arguments come vertical first, then horizontal. Explicit policies skip inference, and
	 * the exact-measure flag is taken as given.
	 */
	public void addView(View v, int iRow, int iColumn, int iRowSpan, int iColumnSpan, SizePolicy eVerticalSizePolicy, SizePolicy eHorizontalSizePolicy, boolean viewIsBrokenAndNeedsExactMeasureCallBeforeLayout)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = iRow < 0 ? 0 : iRow;
		l.iColumn = iColumn < 0 ? 0 : iColumn;
		l.iRowSpan = iRowSpan <= 0 ? 1 : iRowSpan;
		l.iColumnSpan = iColumnSpan <= 0 ? 1 : iColumnSpan;
		l.eHorizontalSizePolicy = eHorizontalSizePolicy;
		l.eVerticalSizePolicy = eVerticalSizePolicy;
		l.viewIsBrokenAndNeedsExactMeasureCallBeforeLayout = viewIsBrokenAndNeedsExactMeasureCallBeforeLayout;
		addLayoutItem(l);
		// super.addView goes through ViewGroup's own overloads, none of which this class
		// overrides, so the item is registered only once.
		super.addView(v);	
	}
	public void addView(View v, int iRow, int iColumn, int iRowSpan, int iColumnSpan, SizePolicy eVerticalSizePolicy, SizePolicy eHorizontalSizePolicy)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = iRow < 0 ? 0 : iRow;
		l.iColumn = iColumn < 0 ? 0 : iColumn;
		l.iRowSpan = iRowSpan <= 0 ? 1 : iRowSpan;
		l.iColumnSpan = iColumnSpan <= 0 ? 1 : iColumnSpan;
		l.eHorizontalSizePolicy = eHorizontalSizePolicy;
		l.eVerticalSizePolicy = eVerticalSizePolicy;
		inferViewIsBrokenAndNeedsExactMeasureCall(v, l);
		addLayoutItem(l);
		super.addView(v);	
	}
	/**
	 * Both policies and the exact-measure flag are inferred from the view type.
	 */
	public void addView(View v, int iRow, int iColumn, int iRowSpan, int iColumnSpan)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = iRow < 0 ? 0 : iRow;
		l.iColumn = iColumn < 0 ? 0 : iColumn;
		l.iRowSpan = iRowSpan <= 0 ? 1 : iRowSpan;
		l.iColumnSpan = iColumnSpan <= 0 ? 1 : iColumnSpan;
		inferViewIsBrokenAndNeedsExactMeasureCall(v, l);
		inferSizePolicy(v, l);
		addLayoutItem(l);
		super.addView(v);	
	}
	public void addView(View v, int iRow, int iColumn, SizePolicy eVerticalSizePolicy, SizePolicy eHorizontalSizePolicy)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = iRow < 0 ? 0 : iRow;
		l.iColumn = iColumn < 0 ? 0 : iColumn;
		l.iRowSpan = 1;
		l.iColumnSpan = 1;
		l.eHorizontalSizePolicy = eHorizontalSizePolicy;
		l.eVerticalSizePolicy = eVerticalSizePolicy;
		inferViewIsBrokenAndNeedsExactMeasureCall(v, l);
		addLayoutItem(l);
		super.addView(v);	
	}
	/**
	 * This overrides ViewGroup.addView(View, int, int), whose two ints are width and height; here
	 * they are row and column.
	 */
	@Override
	public void addView(View v, int iRow, int iColumn)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = iRow < 0 ? 0 : iRow;
		l.iColumn = iColumn < 0 ? 0 : iColumn;
		l.iRowSpan = 1;
		l.iColumnSpan = 1;
		inferViewIsBrokenAndNeedsExactMeasureCall(v, l);
		inferSizePolicy(v, l);
		addLayoutItem(l);
		super.addView(v);	
	}
	@Override
	public void addView(View v)
	{
		LayoutItem l = new LayoutItem();
		l.oView = v;
		l.iRow = 0;
		l.iColumn = 0;
		l.iRowSpan = 1;
		l.iColumnSpan = 1;
		inferViewIsBrokenAndNeedsExactMeasureCall(v, l);
		inferSizePolicy(v, l);
		addLayoutItem(l);
		super.addView(v);		
	}
	@Override
	public void removeView(View v)
	{
		// Only the first item holding the view is removed. Breaking right after the remove stops
		// the for-each from going on over a modified list, which can throw
		// ConcurrentModificationException.
		for (LayoutItem l : m_aItems)
		{
			if (l.oView == v)
			{
				for (int j = l.iRow; j <= l.iLastRow; j++) m_aRows.get(j).iViewCount -= 1;
				for (int j = l.iColumn; j <= l.iLastColumn; j++) m_aColumns.get(j).iViewCount -= 1;
				m_aItems.remove(l);
				break;
			}
		}
		super.removeView(v);
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 				
	}
	@Override
	public void removeAllViews()
	{
		// Row and column settings survive; only clear() resets them.
		m_aItems.clear();
		super.removeAllViews();
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 				
	}
	@Override
	public void removeAllViewsInLayout()
	{
		// removeAllViews comes through here as well, so the counts are reset for both.
		m_aItems.clear();
		for (LayoutRow r : m_aRows) r.iViewCount = 0;
		for (LayoutColumn c : m_aColumns) c.iViewCount = 0;
		super.removeAllViewsInLayout();
		m_bCoreLayoutCacheDirty = true;
		m_aMeasureCacheEntries = null; 		
	}
	public void clear()
	{
		// Views go first, then the grid definition, so weights, bounds and counts return to their
		// defaults.
		removeAllViews();
		m_aColumns.clear();
		m_aRows.clear();
		m_iColumnCount = 0;
		m_iRowCount = 0;
	}
	protected void coreLayout()
	{
		// The cache is keyed on the layout size only. A trial run from onMeasure at the same size
		// as the later onLayout call is reused. Every setter, add or remove, and requestLayout
		// sets the dirty flag to force a full run. On a hit, row, column and item positions stay
		// as the last full run left them.
		if (!m_bEnableLayoutCaching || m_bCoreLayoutCacheDirty || m_iCachedLayoutWidth != m_iLayoutWidth || m_iCachedLayoutHeight != m_iLayoutHeight) // recompute unless the cached results are still valid
		{		
			int i, j;
			LayoutItem item;
			//remove superfluous columns
			int iItemCount = m_aItems.size();
			while (m_aColumns.size() > m_iColumnCount) m_aColumns.remove(m_aColumns.size() - 1);
			//initialize columns
			for(i = 0; i < m_iColumnCount; i++)
			{
				LayoutColumn c = m_aColumns.get(i);
				c.iActualMaximumWidth = c.iMaximumWidth;
				c.iActualMinimumWidth = c.iMinimumWidth;
				c.iActualPreferredWidth = 0;
				// A weight above 100 marks the column Encouraged to expand before any item is
				// seen; an item can still make it Forbidden.
				c.eExpandPolicy = c.iWeight > DEFAULT_COLUMN_WEIGHT ? SizeVariationPolicy.Encouraged : SizeVariationPolicy.Possible;
				c.eShrinkPolicy = SizeVariationPolicy.Possible;		
			}
			//for each view receive an actualwidth minimum, maximum, and preference
		    //now find the minimum amount of actual width each item needs (and we also need to know if it can expand / shrink more and if so how much more)
		    //for each item...
			for (i = 0; i < iItemCount; i++)
			{
				item = m_aItems.get(i);
			    //let's ask about this item what are his sizehint props
				item.oView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // fill natural preferredwidth and preferredheight
		       	item.iPreferredWidth = item.oView.getMeasuredWidth();
		       	SizeVariationPolicy eExpandPolicy, eShrinkPolicy;
		       	switch (item.eHorizontalSizePolicy)
		        {
		       		case MinimumPreferred: //view needs heigth and can give more if given. something like a textview
		       			// Each policy sets the item's bounds from its measured width: Minimum
		       			// policies never go below it, Maximum policies never above it, and Fixed
		       			// does both. 0 and 65535 mean no bound.
		       			item.iMinimumWidth = item.iPreferredWidth;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       			break;
		       		case MinimumExpanding: //view needs heigth and can give more if given. something like a texedit
		       			item.iMinimumWidth = item.iPreferredWidth;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       			eExpandPolicy = SizeVariationPolicy.Encouraged;
		       			eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       			break;
		       		case Preferred: //view can use any heigth but can give more if given. something like an imageview
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       		    eShrinkPolicy = SizeVariationPolicy.Possible;
		       		    break;
		       		case Expanding: //view can use any width and can give more if given. something like a horizontalscrollview
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       		    eExpandPolicy = SizeVariationPolicy.Encouraged;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		case MaximumPreferred: //view can use as little heigth as desired but doesn't need to give more. typically that's right. something like a checkbox
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = item.iPreferredWidth;
		       			eExpandPolicy = SizeVariationPolicy.Forbidden;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		case MaximumShrinking: //view can use as little width as desired and doesn't care giving more. something like radiobuttons
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = item.iPreferredWidth;
		       		    eExpandPolicy = SizeVariationPolicy.Forbidden;
		       			eShrinkPolicy = SizeVariationPolicy.Encouraged;
		       			break;
		       		case Fixed: //view needs exactly sizehint's width and doesn't give more. Something like a button
		       			item.iMinimumWidth = item.iPreferredWidth;
		       			item.iMaximumWidth = item.iPreferredWidth;
		       			eExpandPolicy = SizeVariationPolicy.Forbidden;
		       		    eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       		    break;
		       		case Ignore: //view can use any heigth and can give more if given. doesn't care about sizehint's width.
		       			// Keeps the view's measured size out of the column average; it contributes
		       			// 1 pixel.
		       			item.iPreferredWidth = 1;
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		default:
		       			item.iMinimumWidth = DEFAULT_COLUMN_MINIMUM_WIDTH;
		       			item.iMaximumWidth = DEFAULT_COLUMN_MAXIMUM_WIDTH;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;		       			
		         }
		         //OK, now impact this view's needs on involved columns
		         if (item.iColumnSpan >= 2)
		         {
		        	 //compute weight sum of involved columns
		        	 int iTotalWeight = 0;
		        	 for (j = item.iColumn; j <= item.iLastColumn; j++)
		        	 {
		        		 LayoutColumn c = m_aColumns.get(j);
		        		 iTotalWeight = iTotalWeight + c.iWeight; 
		        	 }
		        	 // Guards the division when all spanned columns have weight 0; every share is
		        	 // then 0.
		        	 if (iTotalWeight < 1) iTotalWeight = 1; //security against insanity
		        	 //compute current actual needs and add item's size needs (for good if minimum widths, max if maximum, and proportionnally if preferences
		        	 for (j = item.iColumn; j <= item.iLastColumn; j++)
		        	 {
		        		 LayoutColumn c = m_aColumns.get(j);
		        		 // A spanning item's bounds are split over its columns by weight with
		        		 // integer division. Example: minimum 300 over weights 100 and 200 gives
		        		 // 100 and 200. Minimum 100 over three columns of weight 100 gives 33
		        		 // each, 99 in total. A zero-weight column in the span gets a local
		        		 // maximum of 0, which the averaging step raises back to its minimum.
		        		 int iLocalMinimum = (item.iMinimumWidth * c.iWeight) / iTotalWeight;
		        		 if (c.iActualMinimumWidth < iLocalMinimum) c.iActualMinimumWidth = iLocalMinimum;
		        		 int iLocalMaximum = (item.iMaximumWidth * c.iWeight) / iTotalWeight;
		        		 if (c.iActualMaximumWidth > iLocalMaximum) c.iActualMaximumWidth = iLocalMaximum;
		        		 int iActualPreference = (item.iPreferredWidth * c.iWeight) / iTotalWeight;
		        		 c.iActualPreferredWidth = c.iActualPreferredWidth + iActualPreference;
		        		 // Merge rule per column: Forbidden from any item wins and is never
		        		 // undone, Encouraged only upgrades Possible, and Possible leaves the
		        		 // column as it is. So one Fixed view keeps its column out of both
		        		 // Encouraged and Possible phases.
		        		 switch (eShrinkPolicy)
		        		 {
		        		 	case Possible:
		        		 		break;
		        		 	case Encouraged:
		        		 		if (c.eShrinkPolicy == SizeVariationPolicy.Possible) c.eShrinkPolicy = SizeVariationPolicy.Encouraged;
		        		 		break;
		        		 	default:
		        		 		c.eShrinkPolicy = SizeVariationPolicy.Forbidden;
		        		 		break;
		        		 }
		        		 switch (eExpandPolicy)
		        		 {
		        		 	case Possible:
		        		 		break;
		        		 	case Encouraged:
		        		 		if (c.eExpandPolicy == SizeVariationPolicy.Possible) c.eExpandPolicy = SizeVariationPolicy.Encouraged;
		        		 		break;
		        		 	default:
		        		 		c.eExpandPolicy = SizeVariationPolicy.Forbidden;
		        		 		break;
		        		 }
		        	 }
		         }
		         else
		         {
		        	 //compute current actual needs and add item's size needs (for good if minimum widths, max if maximum, and proportionnally if preferences
		        	 LayoutColumn c = m_aColumns.get(item.iColumn);
		        	 if (c.iActualMinimumWidth < item.iMinimumWidth) c.iActualMinimumWidth = item.iMinimumWidth;
		        	 if (c.iActualMaximumWidth > item.iMaximumWidth) c.iActualMaximumWidth = item.iMaximumWidth;
		        	 // A single-column item adds its whole preferred width.
		        	 c.iActualPreferredWidth = c.iActualPreferredWidth + item.iPreferredWidth;
	        		 switch (eShrinkPolicy)
	        		 {
	        		 	case Possible:
	        		 		break;
	        		 	case Encouraged:
	        		 		if (c.eShrinkPolicy == SizeVariationPolicy.Possible) c.eShrinkPolicy = SizeVariationPolicy.Encouraged;
	        		 		break;
	        		 	default:
	        		 		c.eShrinkPolicy = SizeVariationPolicy.Forbidden;
	        		 		break;
	        		 }
	        		 switch (eExpandPolicy)
	        		 {
	        		 	case Possible:
	        		 		break;
	        		 	case Encouraged:
	        		 		if (c.eExpandPolicy == SizeVariationPolicy.Possible) c.eExpandPolicy = SizeVariationPolicy.Encouraged;
	        		 		break;
	        		 	default:
	        		 		c.eExpandPolicy = SizeVariationPolicy.Forbidden;
	        		 		break;
	        		 }
		         }
		    }
			//transform columns sums of items' preferred widths into average
			for (i = 0; i < m_iColumnCount; i++)
			{
				LayoutColumn c = m_aColumns.get(i);
				// If an item's minimum exceeds another item's maximum, the minimum wins.
				if (c.iActualMaximumWidth < c.iActualMinimumWidth) c.iActualMaximumWidth = c.iActualMinimumWidth; // take min anyway instead of painc
				if (c.iViewCount > 0)
				{
					// The preferred width is the sum of contributions divided by the number of
					// items touching the column, spanning ones included. Example: single-column
					// items preferring 80 and 120 give 100. A spanning item adds only its weighted
					// share but still counts as one.
					c.iActualPreferredWidth = c.iActualPreferredWidth / c.iViewCount;
				}
				else
				{
					c.iActualPreferredWidth = 0;
				}
				// The average is clamped into the column's range, so it never falls under what
				// some item requires.
				if (c.iActualPreferredWidth < c.iActualMinimumWidth) c.iActualPreferredWidth = c.iActualMinimumWidth;
				if (c.iActualPreferredWidth > c.iActualMaximumWidth) c.iActualPreferredWidth = c.iActualMaximumWidth;
			}
			// compute actual widths
			m_iComputedMinimumWidth = m_iLeftMargin + m_iRightMargin;
			int iActualWidth = m_iComputedMinimumWidth;
			int iActiveColumnWeightSum = 0;
			int iEncouragedExpandingWeightSum = 0;
			int iPossibleExpandingWeightSum = 0;
			int iEncouragedShrinkingWeightSum = 0;
			int iPossibleShrinkingWeightSum = 0;
			for (i = 0; i < m_iColumnCount; i++)
			{
				LayoutColumn c = m_aColumns.get(i);
				// Every column starts at its preferred width; the phases below only adjust from
				// there.
				c.iActualWidth = c.iActualPreferredWidth;
				iActualWidth = iActualWidth + c.iActualPreferredWidth;
				m_iComputedMinimumWidth = m_iComputedMinimumWidth + c.iActualMinimumWidth;
				// A column takes part in sizing if it has a preferred width, holds items, or has a
				// non-default weight. An inactive column gets no width and no spacing, and every
				// shrink and stretch phase skips it.
				if (c.iActualWidth > 0 || c.iViewCount > 0 || c.iWeight != DEFAULT_COLUMN_WEIGHT)
				{
					// this variable is only used internally and is not meant to be directly exposed as when user change a weight afterwards the value will change indeed
					// and we don't want that, we just want the active state to be computed when the view is laid out and persist until layout ends
					c.bActive = true;
					iActiveColumnWeightSum = iActiveColumnWeightSum + c.iWeight;
					switch (c.eExpandPolicy)
					{
						case Encouraged:
							iEncouragedExpandingWeightSum = iEncouragedExpandingWeightSum + c.iWeight;
							break;
						case Possible:
							iPossibleExpandingWeightSum = iPossibleExpandingWeightSum + c.iWeight;
							break;
					}
					switch (c.eShrinkPolicy)
					{
						case Encouraged:
							iEncouragedShrinkingWeightSum = iEncouragedShrinkingWeightSum + c.iWeight;
							break;
						case Possible:
							iPossibleShrinkingWeightSum = iPossibleShrinkingWeightSum + c.iWeight;
							break;
					}
					// Spacing follows every active column except the one at the last index. So if
					// trailing columns are inactive, the last active column is still followed by
					// spacing.
					if (i < (m_iColumnCount - 1))
					{
						c.bFollowedBySpacing = true;
						iActualWidth = iActualWidth + m_iHorizontalSpacing;
						m_iComputedMinimumWidth = m_iComputedMinimumWidth + m_iHorizontalSpacing;
					}
				}
				else
				{
					c.bActive = false;
					c.bFollowedBySpacing = false;
				}
			}
			// Clamping to 1 only avoids dividing by zero. A sum of 0 means the group is empty or
			// has only zero-weight columns, so every share in that phase is 0 anyway.
			if (iActiveColumnWeightSum < 1) iActiveColumnWeightSum = 1; 							 //prevent insanity: never divide by 0
			if (iEncouragedExpandingWeightSum < 1) iEncouragedExpandingWeightSum = 1; 	 	 //prevent insanity: never divide by 0
			if (iPossibleExpandingWeightSum < 1) iPossibleExpandingWeightSum = 1;         	 //prevent insanity: never divide by 0
			if (iEncouragedShrinkingWeightSum < 1) iEncouragedShrinkingWeightSum = 1; 		 //prevent insanity: never divide by 0
			if (iPossibleShrinkingWeightSum < 1) iPossibleShrinkingWeightSum = 1; 			 //prevent insanity: never divide by 0
			// A negative spare means preferred widths, margins and spacings do not fit. Zero goes
			// to the stretch branch, where no loop runs.
			int iSpareWidth = m_iLayoutWidth - iActualWidth;
			if (iSpareWidth < 0)
			{
				//shrink the items!
				int iInitialSpareWidth = iSpareWidth;
				//first use encouraged shrinkable columns
				i = 0;
				// Shrinking runs four phases in order: Encouraged columns, Possible columns, any
				// active column down to its minimum, then any active column ignoring minimums.
				// Each phase splits the deficit left at its start by weight, so shares stay fixed
				// while columns consume it. Example: a deficit of 90 over Encouraged columns of
				// weight 100 and 200 asks 30 and 60. A phase stops as soon as the deficit is
				// covered, so later columns may give nothing.
				while (iSpareWidth < 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive && c.eShrinkPolicy == SizeVariationPolicy.Encouraged)
					{
						//shrink it as per weight
						int iMissingWidthAsPerWeight = -(int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iEncouragedShrinkingWeightSum);
						// A column that would land at or below its minimum gives only what lies
						// above its minimum. The rest of the deficit passes to the next phase.
						if ((c.iActualWidth - iMissingWidthAsPerWeight) > c.iActualMinimumWidth)
						{
							//shrink the item with no problem
							c.iActualWidth = c.iActualWidth - iMissingWidthAsPerWeight;
							iSpareWidth = iSpareWidth + iMissingWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth > c.iActualMinimumWidth) // clamp to the minimum width
							{
								int iDiff = c.iActualWidth - c.iActualMinimumWidth;
								c.iActualWidth = c.iActualWidth - iDiff;
								iSpareWidth = iSpareWidth + iDiff;
							}
						}
					}
					i++;
				}
				//then use possibly shrinkable columns
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				while (iSpareWidth < 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive && c.eShrinkPolicy == SizeVariationPolicy.Possible)
					{
						//shrink it as per weight
						int iMissingWidthAsPerWeight = -(int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iPossibleShrinkingWeightSum);
						if ((c.iActualWidth - iMissingWidthAsPerWeight) > c.iActualMinimumWidth)
						{
							//shrink the item with no problem
							c.iActualWidth = c.iActualWidth - iMissingWidthAsPerWeight;
							iSpareWidth = iSpareWidth + iMissingWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth > c.iActualMinimumWidth) // clamp to the minimum width
							{
								int iDiff = c.iActualWidth - c.iActualMinimumWidth;
								c.iActualWidth = c.iActualWidth - iDiff;
								iSpareWidth = iSpareWidth + iDiff;
							}
						}
					}
					i++;
				}
				//then shrink any active column if space is still missing
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				// This phase also reaches columns whose items forbid shrinking, still stopping at
				// each column's minimum.
				while (iSpareWidth < 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive)
					{
						//shrink it as per weight
						int iMissingWidthAsPerWeight = -(int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iActiveColumnWeightSum);
						if ((c.iActualWidth - iMissingWidthAsPerWeight) > c.iActualMinimumWidth)
						{
							//shrink the item with no problem
							c.iActualWidth = c.iActualWidth - iMissingWidthAsPerWeight;
							iSpareWidth = iSpareWidth + iMissingWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth > c.iActualMinimumWidth) // clamp to the minimum width
							{
								int iDiff = c.iActualWidth - c.iActualMinimumWidth;
								c.iActualWidth = c.iActualWidth - iDiff;
								iSpareWidth = iSpareWidth + iDiff;
							}
						}
					}
					i++;
				}
				//then anyway take what we can
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				// Minimums are ignored here, so columns can end narrower than their minimum.
				// Shares use integer division, truncated toward zero, so a few pixels can stay
				// unassigned. Example: a deficit of 7 over three columns of weight 100 takes 2
				// from each and leaves 1.
				while (iSpareWidth < 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive)
					{
						//shrink it as per weight
						int iMissingWidthAsPerWeight = -(c.iWeight * iInitialSpareWidth) / iActiveColumnWeightSum;
						c.iActualWidth = c.iActualWidth - iMissingWidthAsPerWeight;
						iSpareWidth = iSpareWidth + iMissingWidthAsPerWeight;
					}
					i++;
				}
			}
			else
			{
				//stretch the items
				int iInitialSpareWidth = iSpareWidth;
				//first use encouraged expandable columns
				i = 0;
				// Stretching mirrors shrinking: Encouraged columns first (weight above 100 or an
				// Encouraged item), then Possible, then any active column up to its maximum, then
				// any active column past it. Rounded shares can together exceed the spare.
				// Example: a spare of 5 over two weight-100 columns gives 3 and 3, leaving -1, and
				// the remaining loops then stop.
				while (iSpareWidth > 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive && c.eExpandPolicy == SizeVariationPolicy.Encouraged)
					{
						//stretch it as per weight
						int iAdditionalWidthAsPerWeight = (int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iEncouragedExpandingWeightSum);
						// Strict less-than: a column reaching its maximum exactly takes the clamp
						// branch, which gives the same width.
						if ((c.iActualWidth + iAdditionalWidthAsPerWeight) < c.iActualMaximumWidth)
						{
							//stretch the item with no problem
							c.iActualWidth = c.iActualWidth + iAdditionalWidthAsPerWeight;
							iSpareWidth = iSpareWidth - iAdditionalWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth < c.iActualMaximumWidth) // clamp to the maximum width
							{
								//stretch the item to its maximum value
								int iDiff = c.iActualMaximumWidth - c.iActualWidth;
								c.iActualWidth = c.iActualWidth + iDiff;
								iSpareWidth = iSpareWidth - iDiff;
							}
						}
					}
					i++;
				}
				//then use possibly expandable columns
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				while (iSpareWidth > 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive && c.eExpandPolicy == SizeVariationPolicy.Possible)
					{
						//stretch it as per weight
						int iAdditionalWidthAsPerWeight = (int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iPossibleExpandingWeightSum);
						if ((c.iActualWidth + iAdditionalWidthAsPerWeight) < c.iActualMaximumWidth)
						{
							//stretch the item with no problem
							c.iActualWidth = c.iActualWidth + iAdditionalWidthAsPerWeight;
							iSpareWidth = iSpareWidth - iAdditionalWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth < c.iActualMaximumWidth) // clamp to the maximum width
							{
								//stretch the item to its maximum value
								int iDiff = c.iActualMaximumWidth - c.iActualWidth;
								c.iActualWidth = c.iActualWidth + iDiff;
								iSpareWidth = iSpareWidth - iDiff;
							}
						}
					}
					i++;
				}
				//then stretch any active column if space is still left
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				while (iSpareWidth > 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive)
					{
						//stretch it as per weight
						int iAdditionalWidthAsPerWeight = (int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iActiveColumnWeightSum);
						if ((c.iActualWidth + iAdditionalWidthAsPerWeight) < c.iActualMaximumWidth)
						{
							//stretch the item with no problem
							c.iActualWidth = c.iActualWidth + iAdditionalWidthAsPerWeight;
							iSpareWidth = iSpareWidth - iAdditionalWidthAsPerWeight;
						}
						else
						{
							if (c.iActualWidth < c.iActualMaximumWidth) // clamp to the maximum width
							{
								//stretch the item to its maximum value
								int iDiff = c.iActualMaximumWidth - c.iActualWidth;
								c.iActualWidth = c.iActualWidth + iDiff;
								iSpareWidth = iSpareWidth - iDiff;
							}
						}
					}
					i++;
				}
				//then anyway take what we can
				iInitialSpareWidth = iSpareWidth;
				i = 0;
				// Maximums are ignored here, so columns can end wider than their maximum when no
				// bounded column can take the space.
				while (iSpareWidth > 0 && i < m_iColumnCount)
				{
					LayoutColumn c = m_aColumns.get(i);
					if (c.bActive)
					{
						//stretch it as per weight
						int iAdditionalWidthAsPerWeight = (int)Math.round((double)iInitialSpareWidth * c.iWeight / (double)iActiveColumnWeightSum);
						c.iActualWidth = c.iActualWidth + iAdditionalWidthAsPerWeight;
						iSpareWidth = iSpareWidth - iAdditionalWidthAsPerWeight;
					}
					i++;
				}
			}
			// apply the computed widths to the columns
			int iX = m_iLeftMargin;
			// Each column gets an X even when inactive, but only active columns and their spacing
			// advance it, so an inactive column shares its X with the next one.
			for (i = 0; i < m_iColumnCount; i++)
			{
				LayoutColumn c = m_aColumns.get(i);
				c.iActualX = iX;
				if (c.bActive) iX = iX + c.iActualWidth;					
				if (c.bFollowedBySpacing) iX = iX + m_iHorizontalSpacing;
			}
			// apply the computed width and autocompute the size along the way
			for (i = 0; i < iItemCount; i++)
			{
				item = m_aItems.get(i);
				item.iActualX = m_aColumns.get(item.iColumn).iActualX;
				item.iActualWidth = 0;
				// An item's width sums its spanned columns plus the spacing between them, never
				// the spacing after its last column.
				for (j = item.iColumn; j <= item.iLastColumn; j++)
				{
					LayoutColumn c = m_aColumns.get(j);
					item.iActualWidth = item.iActualWidth + c.iActualWidth;
					if (c.bFollowedBySpacing && j < item.iLastColumn) item.iActualWidth = item.iActualWidth + m_iHorizontalSpacing;
				}
			}
			//repeat the same operation for rows.
			//remove superfluous rows
			while (m_aRows.size() > m_iRowCount) m_aRows.remove(m_aRows.size() - 1);
			//initialize rows
			for(i = 0; i < m_iRowCount; i++)
			{
				LayoutRow r = m_aRows.get(i);
				r.iActualMaximumHeight = r.iMaximumHeight;
				r.iActualMinimumHeight = r.iMinimumHeight;
				r.iActualPreferredHeight = 0;
				// Same rule as for columns.
				r.eExpandPolicy = r.iWeight > DEFAULT_ROW_WEIGHT ? SizeVariationPolicy.Encouraged : SizeVariationPolicy.Possible;
				r.eShrinkPolicy = SizeVariationPolicy.Possible;			
			}
			//for each view receive an actualheight minimum, maximum, and preference
			//now find the minimum amount of actual height each item needs (and we also need to know if it can expand / shrink more and if so how much more)
			//for each item...
			for (i = 0; i < iItemCount; i++)
			{
				item = m_aItems.get(i);
				//let's ask about this item what are his sizehint props
				item.oView.measure(MeasureSpec.makeMeasureSpec(item.iActualWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED); //we pass the Width!!
				item.iPreferredHeight = item.oView.getMeasuredHeight();
				SizeVariationPolicy eExpandPolicy, eShrinkPolicy;
		       	switch (item.eVerticalSizePolicy)
		        {
		       		case MinimumPreferred: //view needs heigth and can give more if given. something like a textview
		       			item.iMinimumHeight = item.iPreferredHeight;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       			break;
		       		case MinimumExpanding: //view needs heigth and can give more if given. something like a texedit
		       			item.iMinimumHeight = item.iPreferredHeight;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       			eExpandPolicy = SizeVariationPolicy.Encouraged;
		       			eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       			break;
		       		case Preferred: //view can use any heigth but can give more if given. something like an imageview
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       		    eShrinkPolicy = SizeVariationPolicy.Possible;
		       		    break;
		       		case Expanding: //view can use any heigth and can give more if given. something like a horizontalscrollview
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       		    eExpandPolicy = SizeVariationPolicy.Encouraged;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		case MaximumPreferred: //view can use as little heigth as desired but doesn't need to give more. typically that's right. something like a checkbox
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = item.iPreferredHeight;
		       			eExpandPolicy = SizeVariationPolicy.Forbidden;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		case MaximumShrinking: //view can use as little heigth as desired and doesn't care giving more. something like radiobuttons
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = item.iPreferredHeight;
		       		    eExpandPolicy = SizeVariationPolicy.Forbidden;
		       			eShrinkPolicy = SizeVariationPolicy.Encouraged;
		       			break;
		       		case Fixed: //view needs exactly sizehint's heigth and doesn't give more. Something like a button
		       			item.iMinimumHeight = item.iPreferredHeight;
		       			item.iMaximumHeight = item.iPreferredHeight;
		       			eExpandPolicy = SizeVariationPolicy.Forbidden;
		       		    eShrinkPolicy = SizeVariationPolicy.Forbidden;
		       		    break;
		       		case Ignore: //view can use any heigth and can give more if given. doesn't care about sizehint's heigth.
		       			item.iPreferredHeight = 1;
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       		default:
		       			item.iMinimumHeight = DEFAULT_ROW_MINIMUM_HEIGHT;
		       			item.iMaximumHeight = DEFAULT_ROW_MAXIMUM_HEIGHT;
		       			eExpandPolicy = SizeVariationPolicy.Possible;
		       			eShrinkPolicy = SizeVariationPolicy.Possible;
		       			break;
		       	}
		       	//OK, now impact this view's needs on involved rows
		       	if (item.iRowSpan >= 2)
		       	{
		       		//compute weight sum of involved rows
		       		int iTotalWeight = 0;
		       		for (j = item.iRow; j <= item.iLastRow; j++)
		       		{
		       			LayoutRow r = m_aRows.get(j); 
		       			iTotalWeight = iTotalWeight + r.iWeight;		        		
		       		}
		       		if (iTotalWeight < 1) iTotalWeight = 1; //security against insanity
		       		//compute current actual needs and add item's size needs (for good if minimum heights, max if maximum, and proportionnally if preferences
		       		for (j = item.iRow; j <= item.iLastRow; j++)
		       		{
		       			LayoutRow r = m_aRows.get(j);
		       			int iLocalMinimum = (item.iMinimumHeight * r.iWeight) / iTotalWeight;
		       			if (r.iActualMinimumHeight < iLocalMinimum) r.iActualMinimumHeight = iLocalMinimum;
		       			int iLocalMaximum = (item.iMaximumHeight * r.iWeight) / iTotalWeight;
		       			if (r.iActualMaximumHeight > iLocalMaximum) r.iActualMaximumHeight = iLocalMaximum;
		       			int iActualPreference = (item.iPreferredHeight * r.iWeight) / iTotalWeight;
		       			r.iActualPreferredHeight = r.iActualPreferredHeight + iActualPreference;
		       			switch (eShrinkPolicy)
		       			{
		       				case Possible:
		       					break;
		       				case Encouraged:
		       					if (r.eShrinkPolicy == SizeVariationPolicy.Possible) r.eShrinkPolicy = SizeVariationPolicy.Encouraged;
		       					break;
		       				default:
		       					r.eShrinkPolicy = SizeVariationPolicy.Forbidden;
		                		 break;
		       			 }
		        		 switch (eExpandPolicy)
		        		 {
		        		 	case Possible:
		        		 		break;
		        		 	case Encouraged:
		        		 		if (r.eExpandPolicy == SizeVariationPolicy.Possible) r.eExpandPolicy = SizeVariationPolicy.Encouraged;
			        		 	break;
			        		default:
			        		 	r.eExpandPolicy = SizeVariationPolicy.Forbidden;
		        		 		break;
		        		 }
		        	 }
		         }
		         else
		         {
		        	 //compute current actual needs and add item's size needs (for good if minimum heights, max if maximum, and proportionnally if preferences
		        	 LayoutRow r = m_aRows.get(item.iRow);
		        	 if (r.iActualMinimumHeight < item.iMinimumHeight) r.iActualMinimumHeight = item.iMinimumHeight;
		        	 if (r.iActualMaximumHeight > item.iMaximumHeight) r.iActualMaximumHeight = item.iMaximumHeight;
		        	 r.iActualPreferredHeight = r.iActualPreferredHeight + item.iPreferredHeight;
	        		 switch (eShrinkPolicy)
	        		 {
	        		 	case Possible:
	        		 		break;
	        		 	case Encouraged:
	        		 		if (r.eShrinkPolicy == SizeVariationPolicy.Possible) r.eShrinkPolicy = SizeVariationPolicy.Encouraged;
	        		 		break;
	        		 	default:
	        		 		r.eShrinkPolicy = SizeVariationPolicy.Forbidden;
	        		 		break;
	        		 }
	        		 switch (eExpandPolicy)
	        		 {
	        		 	case Possible:
	        		 		break;
	        		 	case Encouraged:
	        		 		if (r.eExpandPolicy == SizeVariationPolicy.Possible) r.eExpandPolicy = SizeVariationPolicy.Encouraged;
	        		 		break;
	        		 	default:
	        		 		r.eExpandPolicy = SizeVariationPolicy.Forbidden;
	        		 		break;
	        		 }
		         }
		     }
			//transform rows sums of items' preferred heights into average
			for (i = 0; i < m_iRowCount; i++)
			{
				LayoutRow r = m_aRows.get(i);
				if (r.iActualMaximumHeight < r.iActualMinimumHeight) r.iActualMaximumHeight = r.iActualMinimumHeight; // take min anyway instead of painc
				if (r.iViewCount > 0)
				{	
					r.iActualPreferredHeight = r.iActualPreferredHeight / r.iViewCount;
				}
				else
				{
					r.iActualPreferredHeight = 0;
				}
				if (r.iActualPreferredHeight < r.iActualMinimumHeight) r.iActualPreferredHeight = r.iActualMinimumHeight;
				if (r.iActualPreferredHeight > r.iActualMaximumHeight) r.iActualPreferredHeight = r.iActualMaximumHeight;
			}
			//compute actual height
			m_iComputedMinimumHeight = m_iTopMargin + m_iBottomMargin;
			int iActualHeight = m_iComputedMinimumHeight;
			int iActiveRowWeightSum = 0;
			iEncouragedExpandingWeightSum = 0;
			iPossibleExpandingWeightSum = 0;
			iEncouragedShrinkingWeightSum = 0;
			iPossibleShrinkingWeightSum = 0;
			for (i = 0; i < m_iRowCount; i++)
			{
				LayoutRow r = m_aRows.get(i);
				r.iActualHeight = r.iActualPreferredHeight;
				iActualHeight = iActualHeight + r.iActualPreferredHeight;
				m_iComputedMinimumHeight = m_iComputedMinimumHeight + r.iActualMinimumHeight;
				if (r.iActualHeight > 0 || r.iViewCount > 0 || r.iWeight != DEFAULT_ROW_WEIGHT)
				{
					//this variable is only used internally and is not meant to be directly exposed as when user change a weight afterwards the value will change indeed
					//and we don't want that, we just want the active state to be computed when the view is laid out and persist until layout ends
					r.bActive = true;
					iActiveRowWeightSum = iActiveRowWeightSum + r.iWeight;
					switch (r.eExpandPolicy)
					{
						case Encouraged:
							iEncouragedExpandingWeightSum = iEncouragedExpandingWeightSum + r.iWeight;
							break;
						case Possible:
							iPossibleExpandingWeightSum = iPossibleExpandingWeightSum + r.iWeight;
							break;
					}
					switch (r.eShrinkPolicy)
					{
						case Encouraged:
							iEncouragedShrinkingWeightSum = iEncouragedShrinkingWeightSum + r.iWeight;
							break;
						case Possible:
							iPossibleShrinkingWeightSum = iPossibleShrinkingWeightSum + r.iWeight;
							break;
					}
					if (i < (m_iRowCount - 1))
					{
						r.bFollowedBySpacing = true;
						iActualHeight = iActualHeight + m_iVerticalSpacing;
						m_iComputedMinimumHeight = m_iComputedMinimumHeight + m_iVerticalSpacing;
					}
				}
				else
				{
					r.bActive = false;
					r.bFollowedBySpacing = false;
				}
			}
			if (iActiveRowWeightSum < 1) iActiveRowWeightSum = 1; 						  //prevent insanity: never divide by 0
			if (iEncouragedExpandingWeightSum < 1) iEncouragedExpandingWeightSum = 1; 	  //prevent insanity: never divide by 0
			if (iPossibleExpandingWeightSum < 1) iPossibleExpandingWeightSum = 1;         //prevent insanity: never divide by 0
			if (iEncouragedShrinkingWeightSum < 1) iEncouragedShrinkingWeightSum = 1; 	  //prevent insanity: never divide by 0
			if (iPossibleShrinkingWeightSum < 1) iPossibleShrinkingWeightSum = 1; 	 	  //prevent insanity: never divide by 0
			// Height distribution repeats the width phases against the layout height.
			int iSpareHeight = m_iLayoutHeight - iActualHeight;
			if (iSpareHeight < 0)
			{
				//shrink the items!
				int iInitialSpareHeight = iSpareHeight;
				//first use encouraged shrinkable rows
				i = 0;
				while (iSpareHeight < 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive && r.eShrinkPolicy == SizeVariationPolicy.Encouraged)
					{
						//shrink it as per weight
						int iMissingHeightAsPerWeight = -(int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iEncouragedShrinkingWeightSum);
						if ((r.iActualHeight - iMissingHeightAsPerWeight) > r.iActualMinimumHeight)
						{
							//shrink the item with no problem
							r.iActualHeight = r.iActualHeight - iMissingHeightAsPerWeight;
							iSpareHeight = iSpareHeight + iMissingHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight > r.iActualMinimumHeight) //clamp to the minimum height
							{
								int iDiff = r.iActualHeight - r.iActualMinimumHeight;
								r.iActualHeight = r.iActualHeight - iDiff;
								iSpareHeight = iSpareHeight + iDiff;
							}
						}
					}
					i++;
				}
				//then use possibly shrinkable rows
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight < 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive && r.eShrinkPolicy == SizeVariationPolicy.Possible)
					{
						//shrink it as per weight
						int iMissingHeightAsPerWeight = -(int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iPossibleShrinkingWeightSum);
						if ((r.iActualHeight - iMissingHeightAsPerWeight) > r.iActualMinimumHeight)
						{
							//shrink the item with no problem
							r.iActualHeight = r.iActualHeight - iMissingHeightAsPerWeight;
							iSpareHeight = iSpareHeight + iMissingHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight > r.iActualMinimumHeight) //clamp to the minimum height
							{
								int iDiff = r.iActualHeight - r.iActualMinimumHeight;
								r.iActualHeight = r.iActualHeight - iDiff;
								iSpareHeight = iSpareHeight + iDiff;
							}
						}
					}
					i++;
				}
				//then shrink any active row if space is still missing
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight < 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive)
					{
						//shrink it as per weight
						int iMissingHeightAsPerWeight = -(int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iActiveRowWeightSum);
						if ((r.iActualHeight - iMissingHeightAsPerWeight) > r.iActualMinimumHeight)
						{
							//shrink the item with no problem
							r.iActualHeight = r.iActualHeight - iMissingHeightAsPerWeight;
							iSpareHeight = iSpareHeight + iMissingHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight > r.iActualMinimumHeight) //clamp to the minimum height
							{
								int iDiff = r.iActualHeight - r.iActualMinimumHeight;
								r.iActualHeight = r.iActualHeight - iDiff;
								iSpareHeight = iSpareHeight + iDiff;
							}
						}
					}
					i++;
				}
				//then anyway take what we can
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight < 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive)
					{
						//shrink it as per weight
						int iMissingHeightAsPerWeight = -(int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iActiveRowWeightSum);
						r.iActualHeight = r.iActualHeight - iMissingHeightAsPerWeight;
						iSpareHeight = iSpareHeight + iMissingHeightAsPerWeight;
					}
					i++;
				}
			}
			else
			{
				//stretch the items
				int iInitialSpareHeight = iSpareHeight;
				//first use encouraged expandable rows
				i = 0;
				while (iSpareHeight > 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive && r.eExpandPolicy == SizeVariationPolicy.Encouraged)
					{
						//stretch it as per weight
						int iAdditionalHeightAsPerWeight = (int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iEncouragedExpandingWeightSum);
						if ((r.iActualHeight + iAdditionalHeightAsPerWeight) < r.iActualMaximumHeight)
						{
							//stretch the item with no problem
							r.iActualHeight = r.iActualHeight + iAdditionalHeightAsPerWeight;
							iSpareHeight = iSpareHeight - iAdditionalHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight < r.iActualMaximumHeight) //clamp to the maximum height
							{
								//stretch the item to its maximum value
								int iDiff = r.iActualMaximumHeight - r.iActualHeight;
								r.iActualHeight = r.iActualHeight + iDiff;
								iSpareHeight = iSpareHeight - iDiff;
							}
						}
					}
					i++;
				}
				//then use possibly expandable rows
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight > 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive && r.eExpandPolicy == SizeVariationPolicy.Possible)
					{
						//stretch it as per weight
						int iAdditionalHeightAsPerWeight = (int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iPossibleExpandingWeightSum);
						if ((r.iActualHeight + iAdditionalHeightAsPerWeight) < r.iActualMaximumHeight)
						{
							//stretch the item with no problem
							r.iActualHeight = r.iActualHeight + iAdditionalHeightAsPerWeight;
							iSpareHeight = iSpareHeight - iAdditionalHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight < r.iActualMaximumHeight) //clamp to the maximum height
							{
								//stretch the item to its maximum value
								int iDiff = r.iActualMaximumHeight - r.iActualHeight;
								r.iActualHeight = r.iActualHeight + iDiff;
								iSpareHeight = iSpareHeight - iDiff;
							}
						}
					}
					i++;
				}
				//then stretch any active row if space is still left
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight > 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive)
					{
						//stretch it as per weight
						int iAdditionalHeightAsPerWeight = (int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iActiveRowWeightSum);
						if ((r.iActualHeight + iAdditionalHeightAsPerWeight) < r.iActualMaximumHeight)
						{
							//stretch the item with no problem
							r.iActualHeight = r.iActualHeight + iAdditionalHeightAsPerWeight;
							iSpareHeight = iSpareHeight - iAdditionalHeightAsPerWeight;
						}
						else
						{
							if (r.iActualHeight < r.iActualMaximumHeight) //clamp to the maximum height
							{
								//stretch the item to its maximum value
								int iDiff = r.iActualMaximumHeight - r.iActualHeight;
								r.iActualHeight = r.iActualHeight + iDiff;
								iSpareHeight = iSpareHeight - iDiff;
							}
						}
					}
					i++;
				}
				//then anyway take what we can
				iInitialSpareHeight = iSpareHeight;
				i = 0;
				while (iSpareHeight > 0 && i < m_iRowCount)
				{
					LayoutRow r = m_aRows.get(i);
					if (r.bActive)
					{
						//stretch it as per weight
						int iAdditionalHeightAsPerWeight = (int)Math.round((double)iInitialSpareHeight * r.iWeight / (double)iActiveRowWeightSum);
						r.iActualHeight = r.iActualHeight + iAdditionalHeightAsPerWeight;
						iSpareHeight = iSpareHeight - iAdditionalHeightAsPerWeight;
					}
					i++;
				}
			}
			//apply the computed heights to the rows
			int iY = m_iTopMargin;
			for (i = 0; i < m_iRowCount; i++)
			{
				LayoutRow r = m_aRows.get(i);
				r.iActualY = iY;
				if (r.bActive) iY = iY + r.iActualHeight;
				if (r.bFollowedBySpacing) iY = iY + m_iVerticalSpacing;
			}
			//apply the computed height and autocompute the size along the way
			for (i = 0; i < iItemCount; i++)
			{
				item = m_aItems.get(i);
				item.iActualY = m_aRows.get(item.iRow).iActualY;
				item.iActualHeight = 0;
				for (j = item.iRow; j <= item.iLastRow; j++)
				{
					LayoutRow r = m_aRows.get(j);			
					item.iActualHeight = item.iActualHeight + r.iActualHeight;
					if (r.bFollowedBySpacing && j < item.iLastRow) item.iActualHeight = item.iActualHeight + m_iVerticalSpacing;
				}
			}
			// Only full runs refresh the cache. With caching off, the dirty flag is never cleared.
			if (m_bEnableLayoutCaching)
			{
				m_iCachedLayoutWidth = m_iLayoutWidth;
				m_iCachedLayoutHeight = m_iLayoutHeight;
				m_iCachedComputedMinimumWidth = m_iComputedMinimumWidth;
				m_iCachedComputedMinimumHeight = m_iComputedMinimumHeight;
				m_bCoreLayoutCacheDirty = false;
			}
		}
		else
		{
			//do not change anything, but provide user with desired info
			m_iComputedMinimumWidth = m_iCachedComputedMinimumWidth;
			m_iComputedMinimumHeight = m_iCachedComputedMinimumHeight;
		}
	}
	private void repositionChildren()
	{
		int i;
		LayoutItem item;
		int iItemCount = m_aItems.size();
		for (i = 0; i < iItemCount; i++)
		{
			item = m_aItems.get(i);
			if (item.viewIsBrokenAndNeedsExactMeasureCallBeforeLayout) // these views need an exact measure call right before layout to draw correctly
			{
				// Other views keep the measurement from the height pass, made with an unspecified
				// height. Flagged views get a final exact measure at the assigned cell size right
				// before being placed.
				item.oView.measure(MeasureSpec.makeMeasureSpec(item.iActualWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(item.iActualHeight, MeasureSpec.EXACTLY));
			}
			item.oView.layout(item.iActualX, item.iActualY, item.iActualX + item.iActualWidth, item.iActualY + item.iActualHeight);
		}
	}
    /**
     * coreLayout must run first so the iActual fields match the new size; repositionChildren only
     * reads them.
     */
    private void performLayout(int left, int top, int width, int height)
	{
    	m_iLayoutWidth = width;
    	m_iLayoutHeight = height;
    	coreLayout();
    	repositionChildren();
	}
    /**
     * Measure results are cached per exact pair of width and height specs, up to 10 pairs, oldest
     * dropped first. Any setter or requestLayout discards them.
     */
    @SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int iWidthMeasureSpec, int iHeightMeasureSpec) // Measure pass: measure() calls onMeasure
	{
    	if (m_bEnableLayoutCaching && m_aMeasureCacheEntries != null)
    	{
    		for (MeasureCacheEntry e : m_aMeasureCacheEntries)
    		{
    			if (e.iWidthSpec == iWidthMeasureSpec && e.iHeightSpec == iHeightMeasureSpec)
    			{
    				setMeasuredDimension(e.iMeasuredWidth, e.iMeasuredHeight);
    				// A hit returns without running coreLayout or touching the layout fields.
    				return;
    			}		
    		}
    	}
		// Sets a default measured size; setMeasuredDimension below replaces it.
		super.onMeasure(iWidthMeasureSpec, iHeightMeasureSpec);
		int iRequestedWidth = MeasureSpec.getSize(iWidthMeasureSpec);
		int iRequestedHeight = MeasureSpec.getSize(iHeightMeasureSpec);
		int iWidthMode = MeasureSpec.getMode(iWidthMeasureSpec);
		int iHeightMode = MeasureSpec.getMode(iHeightMeasureSpec);
		//we need to compute our needed real size to handle difference between what is asked by caller and what we are OK to display
		//save current layout infos
		int iSavedWidth = m_iLayoutWidth; 
		// The trial layout must not change the size onLayout last used. The rows, columns and
		// items, however, keep the trial results until the next layout run.
		int iSavedHeight = m_iLayoutHeight;
		//compute the layout for the requested size, or for the screen size when none is given
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(m_oDisplayMetrics);
		// A zero size, as UNSPECIFIED specs often carry, is replaced by the display size so
		// stretching has a bounded space to fill.
		m_iLayoutWidth = iRequestedWidth > 0 ? iRequestedWidth : m_oDisplayMetrics.widthPixels;
		m_iLayoutHeight = iRequestedHeight > 0 ? iRequestedHeight : m_oDisplayMetrics.heightPixels;
		coreLayout();
		//restore current layout infos
		m_iLayoutWidth = iSavedWidth;
		m_iLayoutHeight = iSavedHeight;
		//set caller the results
		int iWidth, iHeight;
		// EXACTLY takes the request. AT_MOST takes the request under TakeMaximumSpace, otherwise
		// the computed minimum capped at the request. UNSPECIFIED takes the computed minimum, or
		// under TakeMaximumSpace the larger of it and the request. Example: minimum 170 with
		// AT_MOST 400 gives 170 or 400; with AT_MOST 120 it gives 120 under either policy.
		switch (iWidthMode)
		{
		case MeasureSpec.AT_MOST:
			switch (m_eHorizontalMeasurePolicy)
			{
			case TakeMinimumSpace:
				iWidth = m_iComputedMinimumWidth < iRequestedWidth ? m_iComputedMinimumWidth : iRequestedWidth;
				break;
			case TakeMaximumSpace:
				iWidth = iRequestedWidth;
				break;
			default:
				iWidth = m_iComputedMinimumWidth < iRequestedWidth ? m_iComputedMinimumWidth : iRequestedWidth;
				break;
			}
			break;
		case MeasureSpec.EXACTLY:
			iWidth = iRequestedWidth;
			break;
		default:
			switch (m_eHorizontalMeasurePolicy)
			{
			case TakeMinimumSpace:
				iWidth = m_iComputedMinimumWidth;
				break;
			case TakeMaximumSpace:
				iWidth = m_iComputedMinimumWidth > iRequestedWidth ? m_iComputedMinimumWidth : iRequestedWidth;
				break;
			default:
				iWidth = m_iComputedMinimumWidth;
				break;
			}
			break;
		}
		// Height follows the same rules as width.
		switch (iHeightMode)
		{
		case MeasureSpec.AT_MOST:
			switch (m_eVerticalMeasurePolicy)
			{
			case TakeMinimumSpace:
				iHeight = m_iComputedMinimumHeight < iRequestedHeight ? m_iComputedMinimumHeight : iRequestedHeight;
				break;
			case TakeMaximumSpace:
				iHeight = iRequestedHeight;
				break;
			default:
				iHeight = m_iComputedMinimumHeight < iRequestedHeight ? m_iComputedMinimumHeight : iRequestedHeight;
				break;
			}
			break;
		case MeasureSpec.EXACTLY:
			iHeight = iRequestedHeight;
			break;
		default:
			switch (m_eVerticalMeasurePolicy)
			{
			case TakeMinimumSpace:
				iHeight = m_iComputedMinimumHeight;
				break;
			case TakeMaximumSpace:
				iHeight = m_iComputedMinimumHeight > iRequestedHeight ? m_iComputedMinimumHeight : iRequestedHeight;
				break;
			default:
				iHeight = m_iComputedMinimumHeight;
				break;
			}
			break;
		}
		setMeasuredDimension(iWidth, iHeight);
		if (m_bEnableLayoutCaching)
		{
			if (m_aMeasureCacheEntries == null) m_aMeasureCacheEntries = new ArrayList<MeasureCacheEntry>();
			MeasureCacheEntry e = new MeasureCacheEntry();
			e.iWidthSpec = iWidthMeasureSpec;
			e.iHeightSpec = iHeightMeasureSpec;
			e.iMeasuredWidth = iWidth;
			e.iMeasuredHeight = iHeight;
			m_aMeasureCacheEntries.add(e);
			if (m_aMeasureCacheEntries.size() > 10) m_aMeasureCacheEntries.remove(0); // don't use more than 10 cache entries
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// l and t are in the parent's coordinates while children are placed relative to this view,
		// so only the size matters.
		performLayout(l, t, r - l, b - t);
	}
	public Size minimumSize()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(m_oDisplayMetrics);
		// Lays out at display size only to read the computed minimums. The last layout size is
		// restored, but rows, columns and items keep this run's results.
		int iSavedWidth = m_iLayoutWidth;
		int iSavedHeight = m_iLayoutHeight;
		m_iLayoutWidth = m_oDisplayMetrics.widthPixels;
		m_iLayoutHeight = m_oDisplayMetrics.heightPixels;
		coreLayout();
		//restore current layout infos
		m_iLayoutWidth = iSavedWidth;
		m_iLayoutHeight = iSavedHeight;	
		Size s = new Size();
		s.iWidth = m_iComputedMinimumWidth;
		s.iHeight = m_iComputedMinimumHeight;
		return s;
	}
	@Override
	public void requestLayout() 
    {
     	// A child asking for a new layout may have changed its natural size, which neither cache
     	// can see, so both are dropped before passing the request up.
     	m_bCoreLayoutCacheDirty =true;
     	m_aMeasureCacheEntries = null;
    	super.requestLayout();
    }
}
