/*
 * Shows a list of header rows and data-object rows, and acts as its own item provider, click
 * listener and dialog listener. setEntries supplies the rows. getItemCount, getItemType and
 * getItemView then build or refill header views and thumbnail rows whose lower label combines like
 * count, check-in count and a description. Tapping an object row opens it in the main activity.
 * Long-pressing one shows a dialog of the enabled actions, and the chosen position is mapped back
 * through stored option indices and passed, with the remembered entry, to the action listener.
 */
package it.gardevel.mt.ui.view.datamodelobjectlistview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.i18n.I18n;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewHeaderView;
import it.up.core.ui.view.listview.SimpleListViewItemProvider;
import it.up.core.ui.view.listview.SimpleListViewItemView;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;

public class DataModelObjectListView extends SimpleListView implements SimpleListViewItemProvider, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener
{
	/**
	 * Receives the action picked in the long-press dialog together with the entry that was
	 * long-pressed.
	 */
	public static interface OnObjectActionListener
	{
		void onObjectAction(ObjectAction eAction, DataModelObjectListViewEntry oEntry);
	}

	public static enum ObjectAction
	{
		Delete,
		Edit,
		CheckIn
	}

	/**
	 * Rows in display order, kept by reference as passed to setEntries; null counts as an empty
	 * list in getItemCount.
	 */
	private ArrayList<DataModelObjectListViewEntry> m_oEntries = null;
	/**
	 * Minimum row height in pixels, also used as the square load size for thumbnails.
	 */
	private int m_iMinimumItemHeight = 0;
	private int m_iItemLabelMargin = 0;

	// Long click options handling
	private DataModelObjectListViewEntry m_oLongClickedEntry = null;
	/**
	 * Each enabled flag adds one option to the long-press dialog, in the order check-in, edit,
	 * delete.
	 */
	private boolean m_bEnableItemLongClickDeleteOption = true;
	private boolean m_bEnableItemLongClickEditOption = false;
	private boolean m_bEnableItemLongClickCheckInOption = true;
	/**
	 * Dialog positions of the options, rebuilt on every long press of an object; -1 marks an
	 * option left out of the dialog, so it never equals a clicked position.
	 */
	private int m_iLongClickDeleteOptionIndex = 0;
	private int m_iLongClickEditOptionIndex = 0;
	private int m_iLongClickCheckInOptionIndex = 0;
	private OnObjectActionListener m_oOnObjectActionListener = null;

	// Secondary label options
	private boolean m_bShowLikesInSecondaryLabel = true;
	/**
	 * These flags are read only while a row is being filled, so a change shows once rows are
	 * redrawn.
	 */
	private boolean m_bShowCheckInsInSecondaryLabel = true;
	private boolean m_bShowDescriptionInSecondaryLabel = true;

	public DataModelObjectListView(Context context)
	{
		super(context);
		
		// Registering itself as provider and as both click listeners sends every row callback
		// below back to this object.
		setItemProvider(this);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		
		Display dpy = Display.instance(context);
		
		// Sizes are given in centimeters and converted to pixels through Display for this context.
		m_iMinimumItemHeight = dpy.centimetersToPixels(1.4F);
		m_iItemLabelMargin = dpy.centimetersToPixels(0.15F);
	}
	
	public void setShowLikesInSecondaryLabel(boolean bShow)
	{
		m_bShowLikesInSecondaryLabel = bShow;
	}

	public void setShowCheckInsInSecondaryLabel(boolean bShow)
	{
		m_bShowCheckInsInSecondaryLabel = bShow;
	}

	public void setShowDescriptionInSecondaryLabel(boolean bShow)
	{
		m_bShowDescriptionInSecondaryLabel = bShow;
	}

	public void setOnObjectActionListener(OnObjectActionListener oListener)
	{
		m_oOnObjectActionListener = oListener;
	}

	public void setEnableItemLongClickDeleteOption(boolean bEnabled)
	{
		m_bEnableItemLongClickDeleteOption = bEnabled;
	}

	public void setEnableItemLongClickEditOption(boolean bEnabled)
	{
		m_bEnableItemLongClickEditOption = bEnabled;
	}

	public void setEnableItemLongClickCheckInOption(boolean bEnabled)
	{
		m_bEnableItemLongClickCheckInOption = bEnabled;
	}
	
	/**
	 * Replaces the row list, then asks the list to rebuild and redraw its rows.
	 */
	public void setEntries(ArrayList<DataModelObjectListViewEntry> aEntries)
	{
		m_oEntries = aEntries;
		
		notifyDataSetChanged();
		invalidateViews();
	}
	
	/**
	 * Returns the same list last passed to setEntries, or null if none was set.
	 */
	public ArrayList<DataModelObjectListViewEntry> entries()
	{
		return m_oEntries;
	}

	@Override
	public int getItemCount()
	{
		return (m_oEntries == null) ? 0 : m_oEntries.size();
	}

	@Override
	public View getItemView(int iItemIndex, View oConvertView, ViewGroup oParent)
	{
		if (m_oEntries == null)
			return null;
		
		if (iItemIndex > m_oEntries.size())
			return null;
		
		View vView = null;
		DataModelObjectListViewEntry e = m_oEntries.get(iItemIndex);
		
		// Header and Object rows use different view classes; a recycled view is reused only when
		// its class matches exactly, otherwise a new one is built and styled once.
		switch (e.type)
		{
			case Header:
				assert e.dataObject == null;
				
				SimpleListViewHeaderView vHeaderView = null;
				if (oConvertView != null && oConvertView.getClass() == SimpleListViewHeaderView.class)
					vView = vHeaderView = (SimpleListViewHeaderView)oConvertView;
				else
				{
					vView = vHeaderView = new SimpleListViewHeaderView(getContext());			
					vHeaderView.setShowsLowerLabel(false);
					vHeaderView.upperLabel().setTypeface(FontUtils.sansSerifLightTypeface());
					vHeaderView.setVerticalLabelAlignment(SimpleListViewHeaderView.VerticalAlignment.Top);
					vHeaderView.setHorizontalLabelAlignment(SimpleListViewHeaderView.HorizontalAlignment.Left);
					vHeaderView.setLabelMargins(m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin);
				}
				
				// Only the text is refreshed on each call, because styling was applied when the
				// view was created.
				vHeaderView.upperLabel().setText(e.text);
				break;

			case Object:
				assert e.dataObject != null;
				
				SimpleListViewItemView vItemView = null;
				if (oConvertView != null && oConvertView.getClass() == SimpleListViewItemView.class)
					vView = vItemView = (SimpleListViewItemView)oConvertView;
				else
				{
					// New object rows get a thumbnail view that loads through the data model's
					// cached image downloader.
					RemoteImageView riv = new RemoteImageView(getContext(), DataModel.instance().cachedImageDownloader());
					riv.setPreferredImageLoadSize(m_iMinimumItemHeight, m_iMinimumItemHeight);
					vView = vItemView = new SimpleListViewItemView(getContext(), riv);
					vItemView.setMinimumHeight(m_iMinimumItemHeight);
					vItemView.setShowsLowerLabel(true);
					vItemView.setVerticalLabelAlignment(SimpleListViewItemView.VerticalAlignment.Top);
					vItemView.setLabelMargins(m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin);
					// Background is picked by index parity.
					vItemView.setBackgroundColor((iItemIndex % 2 == 0) ? 0xFFF7F7F7 : 0xFFF2F2F2);
					vItemView.lowerLabel().setTextColor(0xFF606060);
				}

				RemoteImageView riv = (RemoteImageView)vItemView.imageView();
				// Sets the thumbnail URL together with a placeholder drawable resource.
				riv.setImageURL(e.dataObject.thumbnailURL, R.drawable.data_object_view_thumbnail_placeholder);
				
				// Handle upper label
				if (!StringUtils.isNullOrEmpty(e.text))
					vItemView.upperLabel().setText(e.text);
				else 
					vItemView.upperLabel().setText(e.dataObject.title);
				
				// Handle lower label
				String szLowerLabelText = "";
				
				// With translated formats equal to their keys, 2 likes, 1 check-in and a
				// description give "[2 likes, 1 check-in] description"; zero counts are left out.
				if (m_bShowLikesInSecondaryLabel && e.dataObject.likeCount > 0)
				{
					if (e.dataObject.likeCount == 1)
						szLowerLabelText += String.format(I18n.trc("%d like", "DataModelObjectListView"), e.dataObject.likeCount);
					else
						szLowerLabelText += String.format(I18n.trc("%d likes", "DataModelObjectListView"), e.dataObject.likeCount);
				}
				
				if (m_bShowCheckInsInSecondaryLabel && e.dataObject.checkInCount > 0)
				{
					// The comma goes in only when the likes part already wrote text.
					if (szLowerLabelText.length() > 0)
						szLowerLabelText += ", ";
																					
						if (e.dataObject.checkInCount == 1)
							szLowerLabelText += String.format(I18n.trc("%d check-in", "DataModelObjectListView-singular"), e.dataObject.checkInCount);
						else
							szLowerLabelText += String.format(I18n.trc("%d check-in", "DataModelObjectListView-plural"), e.dataObject.checkInCount);
				}

				if (m_bShowDescriptionInSecondaryLabel)
				{
					// Counts are bracketed only in this branch, where a description may follow;
					// with descriptions off they stay bare.
					if (szLowerLabelText.length() > 0)
						szLowerLabelText = "[" + szLowerLabelText  + "] ";
					
					String szDescription;
					// Objects whose cat1 custom field is "dormire" show the tipologia and stelle
					// extra fields instead of the short description, e.g. tipologia "A" and stelle
					// "3" give "A 3 stars" before translation.
					if (e.dataObject.customFieldAsString("cat1", "").equals("dormire"))
					{
						szDescription = e.dataObject.extraFieldAsString("tipologia", "");						
						String szStars = e.dataObject.extraFieldAsString("stelle", "");
						if (!szStars.isEmpty())
						{
							if (!szDescription.isEmpty())
								szDescription += " ";

							szDescription += szStars + " " + I18n.trc("stars", "");
						}
					}
					else
						szDescription = StringUtils.convertHTMLToText(e.dataObject.shortDescription);
					
					// An empty description or the literal text null is not appended.
					if (!szDescription.isEmpty() && !szDescription.equals("null"))
						szLowerLabelText += szDescription;
				}
				
				vItemView.lowerLabel().setText(szLowerLabelText);
				break;

			default:
				break;
		}
		
		return vView;
	}

	@Override
	public int getItemType(int iItemIndex)
	{
		// Type 0 is an object row and 1 a header; getItemTypeCount returns 2 so that both values
		// are covered.
		int iItemType = 0;
		
		if (!(m_oEntries == null || iItemIndex > m_oEntries.size()))
		{
			DataModelObjectListViewEntry e = m_oEntries.get(iItemIndex);
			
			switch (e.type)
			{
				case Header:
					iItemType = 1;
					break;
				
				default:
					break;
			}
		}
		
		return iItemType;
	}

	@Override
	public int getItemTypeCount()
	{
		return 2;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Returns true for any position that passes the check, consuming the long press even when
		// no dialog appears.
		boolean bResult = false;
		
		if (m_oEntries != null && position <= m_oEntries.size())
		{
			// Kept so onClick, which runs later when a dialog option is picked, can pass this same
			// entry to the listener.
			m_oLongClickedEntry = m_oEntries.get(position);
			
			switch (m_oLongClickedEntry.type)
			{
				case Object:
					onObjectLongClicked(m_oLongClickedEntry);
					// falls through
				case Header:
					onHeaderLongClicked(m_oLongClickedEntry);
					break;
				
				default:
					break;
			}
			
			bResult = true;
		}
		
		return bResult;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (m_oEntries != null && position <= m_oEntries.size())
		{
			DataModelObjectListViewEntry e = m_oEntries.get(position);
			
			switch (e.type)
			{
				case Header:
					onHeaderClicked(e);
					break;
					
				case Object:
					onObjectClicked(e);
					onHeaderClicked(e);
					break;
					
				default:
					break;
			}
		}
	}

	protected void onObjectClicked(DataModelObjectListViewEntry e)
	{
		// Opens the object in its own fragment through the shared MainActivity instance.
		MainActivity.instance().pushObjectFragment(e.dataObject);
	}
	
	protected void onHeaderClicked(DataModelObjectListViewEntry e)
	{
		// Do nothing...
	}

	protected void onObjectLongClicked(DataModelObjectListViewEntry e)
	{
		// Without a listener no dialog is built, since nothing could receive the choice.
		if (m_oOnObjectActionListener != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());      
			ArrayList<CharSequence> aList = new ArrayList<CharSequence>();
			// All three indices are reset first, so an option disabled now cannot keep a position
			// from an earlier dialog. Example: with check-in and delete enabled and edit off,
			// check-in gets 0, edit -1 and delete 1.
			m_iLongClickCheckInOptionIndex = m_iLongClickEditOptionIndex = m_iLongClickDeleteOptionIndex = -1;
	
	        if (m_bEnableItemLongClickCheckInOption)
	        {
	        	m_iLongClickCheckInOptionIndex = aList.size();	        		
	        	aList.add(I18n.trc("CheckIn", "DataModelObjectListView"));
	        }

	        if (m_bEnableItemLongClickEditOption)
	        {
	        	m_iLongClickEditOptionIndex = aList.size();	        	
	        	aList.add(I18n.trc("Edit", "DataModelObjectListView"));
	        }

	        if (m_bEnableItemLongClickDeleteOption)
	        {
	        	m_iLongClickDeleteOptionIndex = aList.size();	        	
	        	aList.add(I18n.trc("Delete", "DataModelObjectListView"));
	        }

	        // No dialog is shown when every option is disabled.
	        if (aList.size() >= 1)
	        {
		        builder.setTitle(e.dataObject.title);
		        // This view is the dialog's click listener, so the choice arrives in onClick as a
		        // zero-based position.
		        builder.setItems(aList.toArray(new CharSequence[0]), this);
		        builder.show();
	        }
		}
	}

	protected void onHeaderLongClicked(DataModelObjectListViewEntry e)
	{
		// Do nothing...
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The position is matched against the indices stored when the dialog was built; a position
		// matching none does nothing.
		if (which == m_iLongClickCheckInOptionIndex)
		{
			if (m_oOnObjectActionListener != null)
				m_oOnObjectActionListener.onObjectAction(ObjectAction.CheckIn, m_oLongClickedEntry);
		}
		else if (which == m_iLongClickEditOptionIndex)
		{
			if (m_oOnObjectActionListener != null)
				m_oOnObjectActionListener.onObjectAction(ObjectAction.Edit, m_oLongClickedEntry);
		}
		else if (which == m_iLongClickDeleteOptionIndex)
		{
			if (m_oOnObjectActionListener != null)
				m_oOnObjectActionListener.onObjectAction(ObjectAction.Delete, m_oLongClickedEntry);
		}
	}
}
