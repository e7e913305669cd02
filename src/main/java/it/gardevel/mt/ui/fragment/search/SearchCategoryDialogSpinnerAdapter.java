/*
 * ArrayAdapter of SearchCategoryDescriptor entries for the category dialog's spinners. It builds
 * each row, collapsed or in the dropdown, as a padded TextView showing the entry's text, and it
 * keeps the id so findPosition can map a category id back to a position.
 */
package it.gardevel.mt.ui.fragment.search;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.up.core.ui.utils.Display;

public class SearchCategoryDialogSpinnerAdapter extends ArrayAdapter<SearchCategoryDescriptor>
{
	private int m_iViewPadding = 0;

	public SearchCategoryDialogSpinnerAdapter(Context context)
	{
		// Resource id 0 is passed because both getView and getDropDownView create their own
		// TextViews instead of inflating a layout.
		super(context, 0);
		
		// The row padding of 0.25 cm is converted to pixels once per adapter and reused for every
		// row.
		m_iViewPadding = Display.instance(context).centimetersToPixels(0.25f);
	}
	
	/**
	 * Wraps the id and text in a new descriptor and appends it after the existing entries.
	 */
	public void add (String szCategoryId, String szText)
	{
		SearchCategoryDescriptor d = new SearchCategoryDescriptor();
		d.id = szCategoryId;
		d.text = szText;
		
		add(d);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		TextView tv = null;
		
		if (position >= 0 && position <= getCount())
		{
			SearchCategoryDescriptor d = getItem(position);
	
			if (d != null)
			{
				// A recycled view is reused only when its class is exactly TextView. Any other
				// view, including a TextView subclass, is replaced by a new one with the fixed 3.2
				// mm text size and padding.
				if (convertView != null && convertView.getClass() == TextView.class)
				{
					tv = (TextView)convertView;
				}			
				else
				{
					tv = new TextView(getContext());
					tv.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.2f);
					tv.setPadding(m_iViewPadding, m_iViewPadding, m_iViewPadding, m_iViewPadding);
				}
			
				tv.setText(d.text);
			}
		}
		
		return tv;
	}
	
	/**
	 * Linear search by id that returns the first match. A null or missing id returns 0, which is
	 * the "All" entry in adapters built by the dialog.
	 */
	public int findPosition(String szId)
	{
		int count = getCount();
		
		for (int i=0; i<count; ++i)
		{
			if (getItem(i).id.equals(szId))
			{
				return i;
			}
		}
		
		return 0;
	}
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent)
	{
		// Dropdown rows reuse the collapsed-row rendering.
		return getView(position, convertView, parent);
	}

	public class CategoryDescriptor
	{
		public String id;
		public String text;
	}
}
