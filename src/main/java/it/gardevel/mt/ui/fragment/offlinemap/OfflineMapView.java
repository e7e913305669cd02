package it.gardevel.mt.ui.fragment.offlinemap;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.core.offlinemap.OfflineMapLayer;
import it.gardevel.mt.core.offlinemap.OfflineMapManager;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.i18n.I18n;
import it.up.core.tools.SimpleTimer;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewItemProvider;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import java.util.ArrayList;
import java.util.Locale;

/**
  * This class manages a list view displaying the offline map layers and their download state.
  */
public class OfflineMapView
	extends GridLayoutView
	implements SimpleListViewItemProvider,AdapterView.OnItemClickListener,SimpleTimer.SimpleTimerListener,DialogUtils.OnDialogButtonClickListener
	{
	//
	// Private members
	//

	private int                      m_iMinimumItemHeight = 0;

	/**
	 * The same margin is applied on all four sides of each item's labels.
	 */
	private int                      m_iItemLabelMargin = 0;

	private OfflineMapFragment       m_oFragment = null;

	/**
	 * List positions index this list directly, both when building rows and when handling clicks.
	 */
	private ArrayList<OfflineMapLayer> m_aLayers = null;

	private SimpleListView           m_oListView = null;

	private SimpleTimer              m_oTimer = null;

	/**
	 * Kept from the item click until the dialog answers, because the dialog callback only receives
	 * a tag. It stays null until the first click.
	 */
	private OfflineMapLayer          m_oClickedLayer = null;

	//
	// Constructor
	//

	/**
	  * Creates the offline map view, placing offline map layers in it.
	  */
	public OfflineMapView (Context context,OfflineMapFragment oFragment)
		{
		super (context);

		// Retain parameter
		m_oFragment = oFragment;

		// Get the minimum list view item height
		Display dpy = Display.instance (context);
		// The sizes are given in centimetres and converted for the display, so rows keep the same
		// physical size on any screen density.
		m_iMinimumItemHeight = dpy.centimetersToPixels (1.4f);
		m_iItemLabelMargin = dpy.centimetersToPixels (0.15f);

		// Cache the list of offline map layers
		m_aLayers = OfflineMapManager.instance ().layers ();

		// Create the list view
		m_oListView = new SimpleListView (context);
		m_oListView.setItemProvider (this);
		m_oListView.setOnItemClickListener (this);
		addView (m_oListView);

		// Set background color
		setBackgroundColor (0xffffffff);

		// Start a timer to update item views once in a while
		m_oTimer = new SimpleTimer (0xcafe,this);
		// Refreshes the visible rows periodically. cleanup() must be called to stop it.
		m_oTimer.start (1500);
		}

	//
	// Public methods
	//

	/**
	  * Cleanup.
	  *
	  * @throws Throwable
	  */
	public void finalize () throws Throwable
		{
		// A fallback in case cleanup() was never called. A second call does nothing.
		cleanup ();
		super.finalize ();
		}

	/**
	  * Cleanup.
	  */
	public void cleanup ()
		{
		// Cleanup timer
		if (m_oTimer != null)
			{
			m_oTimer.stop ();
			// Clearing the field makes later cleanup() calls, such as the one from finalize, do
			// nothing.
			m_oTimer = null;
			}
		}

	/**
	  * Setup the action bar.
	  *
	  * @param menu
	  */
	public void onSetupActionBar (Menu menu)
		{
		}

	//
	// Item provider methods
	//

	/**
	  * Return the type of item at a given position.
	  *
	  * For use by the adapter.
	  *
	  * @param iPosition
	  * @return
	  */
	public int getItemType (int iPosition)
		{
		return 0;
		}

	/**
	  * Return how many types of items are there.
	  * @return
	  */
	public int getItemTypeCount ()
		{
		return 1;
		}

	/**
	  * Implement the getCount method for the adapter.
	  *
	  * @return
	  */
	public int getItemCount ()
		{
		return m_aLayers.size ();
		}

	/**
	  * Implement the getView method for the adapter.
	  * @param iPosition
	  * @param itemView
	  * @param parentView
	  * @return
	  */
	public View getItemView (int iPosition, View itemView,ViewGroup parentView)
		{
		SimpleListViewItemView iv;

		// If we can reuse the view, do it
		if (itemView != null && itemView.getClass () == SimpleListViewItemView.class)
			iv = (SimpleListViewItemView)itemView;

		// Else create a new view
		else
			{
			iv = new SimpleListViewItemView (getContext ());
			iv.setMinimumHeight (m_iMinimumItemHeight);
			iv.setShowsLowerLabel (true);
			iv.setVerticalLabelAlignment (SimpleListViewItemView.VerticalAlignment.Top);
			iv.setLabelMargins (m_iItemLabelMargin,m_iItemLabelMargin,m_iItemLabelMargin,m_iItemLabelMargin);
			// The colour is chosen from the position at creation time: even positions get
			// 0xfff7f7f7 and odd positions get 0xfff2f2f2.
			iv.setBackgroundColor ((iPosition & 1) == 0 ? 0xfff7f7f7 : 0xfff2f2f2);
			iv.lowerLabel ().setTextColor (0xff606060);
			}

		// Setup layer item
		if (iPosition >= 0 && iPosition < m_aLayers.size ())
			{
			OfflineMapLayer l = m_aLayers.get (iPosition);
			updateLayerItem (iv,l);
			}

		// Return the filled out item view
		return iv;
		}

	/**
	  * Updates a map layer item view.
	  *
	  * @param iv
	  * @param l
	  */
	private void updateLayerItem (SimpleListViewItemView iv, OfflineMapLayer l)
		{
		// Setup layer item
		iv.upperLabel ().setText (l.description ());
		switch (l.state ())
			{
			case NotAvailableOffline:
				iv.imageView ().setImageResource (R.drawable.offline_map_not_available);
				iv.lowerLabel ().setText (I18n.trc ("Click to Download","OfflineMapView"));
				break;
			case Downloading:
				iv.imageView ().setImageResource (R.drawable.offline_map_downloading);
				// Casting to double before multiplying avoids long overflow. A zero total is
				// replaced by 1 to avoid dividing by zero. Locale.US keeps a dot as the decimal
				// separator. Example: 512000 of 2048000 bytes gives " (25.0 %)".
				iv.lowerLabel ().setText (I18n.trc ("Downloading","OfflineMapView") + String.format (Locale.US," (%.1f %%)",(double)l.downloadedBytes () * 100 / (l.totalBytes () > 0 ? l.totalBytes () : 1)));
				break;
			case AvailableOffline:
				iv.imageView ().setImageResource (R.drawable.offline_map_available);
				iv.lowerLabel ().setText (I18n.trc ("Available Offline","OfflineMapView"));
				break;
			}

		// Set item payload
		iv.setPayload (l);
		}

	/**
	  * Handles a click on a layer item.
	  *
	  * @param parent
	  * @param view
	  * @param iPosition
	  * @param lId
	  */
	public void onItemClick (AdapterView<?> parent,View view,int iPosition,long lId)
		{
		// If we can't handle the click, exit now
		if (iPosition < 0 || iPosition >= m_aLayers.size ()) return;
		Class viewClass = view.getClass ();
		if (SimpleListViewItemView.class != viewClass) return;

		// Get the layer
		OfflineMapLayer l = m_aLayers.get (iPosition);

		// Store it as the one being clicked on
		m_oClickedLayer = l;

		// Start download or ask for download abort
		switch (l.state ())
			{

			case NotAvailableOffline:
				// If the download cannot start, an alert is shown and the method returns before
				// the row is redrawn.
				if (l.startDownload ())
					GATracker.instance ().notifyEvent ("Atlante","Download","Livello " + Integer.toString (iPosition + 1));
				else
					{
					DialogUtils.showSimpleAlert (getContext (),I18n.trc ("Could not start layer download","OfflineMapView"),I18n.trc ("Layer Download Failed","OfflineMapView"));
					return;
					}
				break;

			case Downloading:
				// The tags "cancel" and "redownload" must match the strings tested in
				// onDialogButtonClicked.
				DialogUtils.show2ButtonMessageBox (getContext (),"cancel",
												   I18n.trc ("The layer is being downloaded. Do you want to cancel the download?","OfflineMapView"),I18n.trc ("Cancel Layer Download","OfflineMapView"),I18n.tr ("Yes"),I18n.tr ("No"),
												   this,DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE);
				break;

			case AvailableOffline:
				DialogUtils.show2ButtonMessageBox (getContext (),"redownload",
												   I18n.trc ("The layer is available offline. Do you want to redownload it?","OfflineMapView"),I18n.trc ("Redownload Layer","OfflineMapView"),I18n.tr ("Yes"),I18n.tr ("No"),
												   this,DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE);
				break;

			}

		// Update the layer view
		updateLayerItem ((SimpleListViewItemView)view,l);
		}

	/**
	 * Only rows currently attached to the list are refreshed. Other rows pick up the current state
	 * through getItemView when they come back into view.
	 */
	public void onSimpleTimerTimeout (SimpleTimer oTimer)
		{
		// Get the number of list view children
		int iCount = m_oListView.getChildCount ();

		// Inspect each item and update the ones that refer to a layer
		for (int i = 0;i < iCount;i++)
			{
			// Get the item view and skip it if it is not a list view item view
			View v = m_oListView.getChildAt (i);
			if (v == null || v.getClass () != SimpleListViewItemView.class) continue;

			// Get the payload and skip it if it is not an offline map layer
			Object p = ((SimpleListViewItemView)v).payload ();
			if (p == null || p.getClass () != OfflineMapLayer.class) continue;

			// Update the item
			updateLayerItem ((SimpleListViewItemView)v,(OfflineMapLayer)p);
			}
		}

	public void onDialogButtonClicked (DialogInterface dialog,String szDialogTag,DialogUtils.DialogButton eButton)
		{
		// Answers arriving before any item was clicked are ignored.
		if (m_oClickedLayer == null) return;

		if (szDialogTag.equals ("cancel"))
			{
			if (eButton == DialogUtils.DialogButton.DialogButtonPositive)
				{
				m_oClickedLayer.abortDownload ();
				// Redraw all visible rows right away instead of waiting for the next timer tick.
				m_oListView.invalidateViews ();
				}
			return;
			}

		if (szDialogTag.equals ("redownload"))
			{
			if (eButton == DialogUtils.DialogButton.DialogButtonPositive)
				{
				// On failure, show an alert and leave the rows as they are.
				if (!m_oClickedLayer.startDownload ())
					DialogUtils.showSimpleAlert (getContext (),I18n.trc ("Could not start layer download","OfflineMapView"),I18n.trc ("Layer Download Failed","OfflineMapView"));
				else
					m_oListView.invalidateViews ();
				}
			return;
			}
		}

	}
