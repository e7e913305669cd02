/*
 * Shows a paged, scrolling list of data-model objects of one type and category, with an optional
 * search-parameters header above it. The constructor works out which header controls and
 * action-bar items appear from the startup parameters, falling back to defaults keyed on the type
 * and category strings. It also registers for like and check-in events, which cleanup removes.
 * startSearch sends the first request using a snapshot of the header's parameters, and onScroll
 * calls continueSearch for later pages, offset by the number of rows already held.
 * onDataModelRequestCompleted merges the results, updates the total and refreshes the list, while
 * clicks either push an object fragment or hand the object back and finish the activity.
 */
package it.gardevel.mt.ui.fragment.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.request.DataModelObjectSearchRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.map.MapFragment;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.up.core.i18n.I18n;
import it.up.core.location.LatLong;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewItemProvider;
import it.up.core.ui.view.listview.SimpleListViewItemView;
import it.up.core.ui.view.listview.SimpleListViewSpinnerView;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * Serves as its own list item provider and as the listener for list clicks, scrolling, touches,
 * menu items, dialog buttons and data-model events, so all of these read and write the same fields
 * below.
 */
public class SearchView extends GridLayoutView implements DataModelRequest.OnDataModelRequestListener, SimpleListViewItemProvider, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnTouchListener, MenuItem.OnMenuItemClickListener, DialogUtils.OnDialogButtonClickListener, DataModel.OnLikePerformedListener, DataModel.OnCheckInPerformedListener
{
	/**
	 * Selects what onItemClick does with a tapped object; any value other than
	 * StoreObjectInGlobalsAndFinishActivity falls to the default branch and pushes an object
	 * fragment.
	 */
	public enum ItemClickAction
	{
		PushObjectFragment,
		StoreObjectInGlobalsAndFinishActivity
	}

	private SimpleListView m_oListView;
	private String m_szObjectType = "";
	private String m_szObjectCategory1 = "";
	/**
	 * Request in flight, or null; onScroll treats null as permission to ask for another page, and
	 * every completion resets it.
	 */
	private DataModelObjectSearchRequest m_oSearch = null;
	/**
	 * Rows loaded so far across all pages; null until the first successful search, which
	 * getItemCount treats as an empty list.
	 */
	private ArrayList<DataModelObject> m_aObjects = null;
	private int m_iMinimumItemHeight = 0;
	private int m_iItemLabelMargin = 0;
	private ProgressDialog m_oProgressDialog = null;
	/**
	 * Total reported by the last successful search; while it exceeds the loaded count, the list
	 * shows one extra spinner row and scrolling to the end loads more.
	 */
	private int m_iTotalRecordCount = 0;
	private SearchParametersView m_oHeader = null;
	private SearchFragment m_oFragment = null;
	/**
	 * Snapshot of the header's parameters taken at construction and on each searchActionTriggered,
	 * so paging keeps the criteria that produced the current rows even if the header is edited in
	 * the meantime.
	 */
	private SearchParametersView.Parameters m_oLastSearchParameters = null;
	private boolean m_bShowCallCenterButton = false;
	private boolean m_bShowLikesInSecondaryLabel = true;
	private boolean m_bShowCheckInsInSecondaryLabel = true;
	private boolean m_bShowDescriptionInSecondaryLabel = true;
	/**
	 * Spinner row view last handed out by getItemView; a successful completion stops it and clears
	 * the reference.
	 */
	private SimpleListViewSpinnerView m_oSpinnerItem = null;
	private MenuItem m_oCallCenterMenuItem = null;
	private MenuItem m_oMapMenuItem = null;
	/**
	 * True when any loaded object has a nonzero latitude or longitude; decides whether
	 * onSetupActionBar adds the map item.
	 */
	private boolean m_bHaveItemsWithCoordinates = false;
	private boolean m_bFilterItinerariesForSightSeeing = false;
	private ItemClickAction m_eItemClickAction = ItemClickAction.PushObjectFragment;

	@Override
	public void finalize() throws Throwable
	{
		// Releases listeners, the pending request and the dialog when the view is collected
		// without an explicit cleanup call.
		cleanup();

		super.finalize();
	}

	public void cleanup()
	{
		// Unregisters from the shared DataModel singleton, which otherwise keeps holding this view
		// as a listener.
		DataModel.instance().removeOnLikePerformedListener(this);
		DataModel.instance().removeOnCheckInPerformedListener(this);

		if (m_oSearch != null)
		{
			m_oSearch.abort(true);
			m_oSearch = null;
		}

		if (m_oProgressDialog != null)
		{
			m_oProgressDialog.dismiss();
			m_oProgressDialog = null;
		}

		if (m_oHeader != null)
		{
			m_oHeader.cleanup();
			m_oHeader = null;
		}

		// Restores the default soft-input mode in place of the SOFT_INPUT_ADJUST_NOTHING that the
		// constructor set.
		Activity oActivity = m_oFragment.getActivity();
		if (oActivity != null)
		{
			Window oWindow = oActivity.getWindow();
			if (oWindow != null)
			{
				oWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
			}
		}
	}

	public SearchView(Context oContext, SearchFragment oFragment, SearchViewStartupParameters oParams)
	{
		super(oContext);

		Activity oActivity;
		Window oWindow;
		Display oDisplay;
		int iRow = 0;
		boolean bShowAroundMeSwitch = false;
		boolean bActivateAroundMeSwitchOnStartup = false;
		boolean bShowFiltersButton = false;

		m_oFragment = oFragment;
		m_szObjectType = oParams.objectType;
		m_szObjectCategory1 = oParams.objectCategory1;
		m_bFilterItinerariesForSightSeeing = oParams.filterItinerariesForSightSeeing;

		// Always and Never force the around-me switch; any other state hides it for type
		// "itinerari" or category "cose_da_fare" and shows it otherwise.
		switch (oParams.showAroundMeSwitchState)
		{
			case Always:
				bShowAroundMeSwitch = true;
				break;

			case Never:
				bShowAroundMeSwitch = false;
				break;

			default:
				if (m_szObjectType.equals("itinerari"))
					bShowAroundMeSwitch = false;
				else if (m_szObjectCategory1.equals("cose_da_fare"))
					bShowAroundMeSwitch = false;
				else
					bShowAroundMeSwitch = true;
				break;
		}

		// By default the switch starts switched on only for the categories "mangiare" and
		// "dormire".
		switch (oParams.activateAroundMeSwitchOnStartupState)
		{
			case Always:
				bActivateAroundMeSwitchOnStartup = true;
				break;

			case Never:
				bActivateAroundMeSwitchOnStartup = false;
				break;

			default:
				if (m_szObjectCategory1.equals("mangiare"))
					bActivateAroundMeSwitchOnStartup = true;
				else if (m_szObjectCategory1.equals("dormire"))
					bActivateAroundMeSwitchOnStartup = true;
				else
					bActivateAroundMeSwitchOnStartup = false;
				break;
		}

		// By default the filters button is hidden for type "itinerari" and category "mangiare" and
		// shown for everything else.
		switch (oParams.showFiltersButtonState)
		{
			case Always:
				bShowFiltersButton = true;
				break;

			case Never:
				bShowFiltersButton = false;
				break;

			default:
				if (m_szObjectType.equals("itinerari"))
					bShowFiltersButton = false;
				else if (m_szObjectCategory1.equals("mangiare"))
					bShowFiltersButton = false;
				else
					bShowFiltersButton = true;
				break;
		}

		// By default the call center item appears for type "itinerari" and categories
		// "cose_da_fare" and "attrazioni"; the device check below can still turn it off, even when
		// Always is requested.
		switch (oParams.showCallCenterButtonState)
		{
			case Always:
				m_bShowCallCenterButton = true;
				break;

			case Never:
				m_bShowCallCenterButton = false;
				break;

			default:
				if (m_szObjectType.equals("itinerari"))
					m_bShowCallCenterButton = true;
				else if (m_szObjectCategory1.equals("cose_da_fare"))
					m_bShowCallCenterButton = true;
				else if (m_szObjectCategory1.equals("attrazioni"))
					m_bShowCallCenterButton = true;
				else
					m_bShowCallCenterButton = false;
				break;
		}

		// The call center button is only offered on devices able to place calls
		if (m_bShowCallCenterButton)
		{
			TelephonyManager oTelephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (oTelephonyManager == null)
			{
				m_bShowCallCenterButton = false;
			}
			else
			{
				String szPhoneNumber = oTelephonyManager.getLine1Number();
				int iPhoneType = oTelephonyManager.getPhoneType();

				// A null line number or a phone type of PHONE_TYPE_NONE hides the item.
				if (szPhoneNumber == null)
					m_bShowCallCenterButton = false;
				else if (iPhoneType == TelephonyManager.PHONE_TYPE_NONE)
					m_bShowCallCenterButton = false;
			}
		}

		m_eItemClickAction = oParams.itemClickAction;
		// The header is built even when it is hidden, because the search parameters are read from
		// it at the end of the constructor and on every search action.
		m_oHeader = new SearchParametersView(oContext, this, m_szObjectCategory1, bShowFiltersButton, bShowAroundMeSwitch, bActivateAroundMeSwitchOnStartup, oParams.allowFilteringForEuroVelo8, oParams.description);

		// When shown, the header takes row 0 and the list moves to row 1, since iRow is
		// incremented only in this branch.
		if (oParams.showSearchHeader)
			addView(m_oHeader, iRow++, 0, 1, 1, SizePolicy.Fixed, SizePolicy.Expanding);
		else
			m_oHeader.setVisibility(View.GONE);

		m_oListView = new SimpleListView(oContext, this);
		m_oListView.setOnItemClickListener(this);
		m_oListView.setOnScrollListener(this);
		addView(m_oListView, iRow, 0, SizePolicy.Expanding, SizePolicy.Expanding);
		// The heavy weight on the list row makes it, rather than the header row, take the spare
		// space.
		setRowWeight(iRow, 1000);

		setBackgroundColor(0xffffffff);

		oDisplay = Display.instance(oContext);
		// Rows are at least 1.4 cm tall on any screen density, and the same pixel value is used as
		// the thumbnail load size in getItemView.
		m_iMinimumItemHeight = oDisplay.centimetersToPixels(1.4f);
		m_iItemLabelMargin = oDisplay.centimetersToPixels(0.15f);

		oActivity = m_oFragment.getActivity();
		oWindow = oActivity.getWindow();
		// Stops the window from resizing for the keyboard until cleanup. The fragment must already
		// be attached here, since its activity and window are dereferenced without null checks.
		oWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		setOnTouchListener(this);

		DataModel.instance().addOnLikePerformedListener(this);
		DataModel.instance().addOnCheckInPerformedListener(this);

		// The initial snapshot lets a startSearch made before any search action use the header's
		// starting state, including an around-me switch turned on at startup.
		m_oLastSearchParameters = m_oHeader.getParameters();
	}

	public void setItemClickAction(ItemClickAction eAction)
	{
		m_eItemClickAction = eAction;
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

	/**
	 * Begins a fresh search from offset zero, replacing any request in flight and dropping the
	 * spinner row, and shows a modal progress dialog while it runs.
	 */
	public void startSearch()
	{
		if (m_oSearch != null)
			m_oSearch.abort(true);

		if (m_oSpinnerItem != null)
		{
			m_oSpinnerItem.stop();
			m_oSpinnerItem = null;
		}

		m_oSearch = new DataModelObjectSearchRequest();
		m_oSearch.type = m_szObjectType;
		m_oSearch.category1 = m_szObjectCategory1;
		m_oSearch.filterItinerariesForSightSeeing = m_bFilterItinerariesForSightSeeing;

		if (m_oLastSearchParameters != null)
		{
			m_oSearch.keywords = m_oLastSearchParameters.keywords;

			// Distance sorting needs a fix; with no last known location the request is sent
			// without a reference point.
			if (m_oLastSearchParameters.aroundMeSwitchSet)
			{
				Location oLocation = MT.instance().lastKnownLocation();
				if (oLocation != null)
					m_oSearch.locationToSortByDistanceFrom = new LatLong(oLocation.getLatitude(), oLocation.getLongitude());
			}

			m_oSearch.category2 = m_oLastSearchParameters.category2;
			m_oSearch.category3 = m_oLastSearchParameters.category3;
			m_oSearch.euroVelo8Filter = m_oLastSearchParameters.euroVelo8Filter;
		}

		m_oSearch.addListener(this);

		// When start() fails, the listener is detached and no dialog is shown, so the view keeps
		// its previous rows and stays idle.
		if (!m_oSearch.start())
		{
			m_oSearch.removeListener(this);
			m_oSearch = null;
		}
		else
		{
			if (!StringUtils.isNullOrEmpty(m_oSearch.keywords))
			{
				GATracker.instance().notifyEvent("Ricerca", "Keywords", m_oSearch.keywords);
			}

			// Dismisses any earlier dialog before the reference is replaced, so only one stays on
			// screen.
			if (m_oProgressDialog != null)
				m_oProgressDialog.dismiss();

			m_oProgressDialog = DialogUtils.showProgressDialog(getContext(), I18n.trc("Search in progress...", "SearchView"), I18n.trc("Please wait...", "SearchView"));
		}
	}

	/**
	 * Requests the next page with the same criteria as startSearch but without a progress dialog;
	 * the spinner row shows the progress instead.
	 */
	private void continueSearch()
	{
		if (m_oSearch != null)
			m_oSearch.abort(true);

		if (m_oSpinnerItem != null)
			m_oSpinnerItem.start();

		m_oSearch = new DataModelObjectSearchRequest();
		m_oSearch.type = m_szObjectType;
		m_oSearch.category1 = m_szObjectCategory1;
		m_oSearch.filterItinerariesForSightSeeing = m_bFilterItinerariesForSightSeeing;

		if (m_oLastSearchParameters != null)
		{
			m_oSearch.keywords = m_oLastSearchParameters.keywords;

			if (m_oLastSearchParameters.aroundMeSwitchSet)
			{
				Location oLocation = MT.instance().lastKnownLocation();
				if (oLocation != null)
					m_oSearch.locationToSortByDistanceFrom = new LatLong(oLocation.getLatitude(), oLocation.getLongitude());
			}

			m_oSearch.category2 = m_oLastSearchParameters.category2;
			m_oSearch.category3 = m_oLastSearchParameters.category3;
			m_oSearch.euroVelo8Filter = m_oLastSearchParameters.euroVelo8Filter;
		}

		// The offset is the number of rows already held, so with 20 loaded rows the request asks
		// for records from 20 onward. m_aObjects must be non-null here, which onScroll checks
		// first.
		m_oSearch.recordOffset = m_aObjects.size();

		m_oSearch.addListener(this);

		// On failure m_oSearch goes back to null, so the next scroll event at the end of the list
		// tries again.
		if (!m_oSearch.start())
		{
			m_oSearch.removeListener(this);
			m_oSearch = null;
		}
	}

	@Override
	public void onDataModelRequestCompleted(DataModelRequest oRequest)
	{
		DataModelObjectSearchRequest oSearch;
		boolean bInitialHaveItemsWithCoordinates;

		// Only exact DataModelObjectSearchRequest instances are handled; any other request class,
		// subclasses included, is ignored.
		if (oRequest.getClass() == DataModelObjectSearchRequest.class)
		{
			oSearch = (DataModelObjectSearchRequest)oRequest;
			assert (m_oSearch == oSearch);
			// Cleared on success and failure alike, which lets onScroll request another page.
			m_oSearch = null;

			if (m_oProgressDialog != null)
			{
				m_oProgressDialog.dismiss();
				m_oProgressDialog = null;
			}

			// On failure the dialog is gone, but the rows, the total and the spinner stay as they
			// were.
			if (oSearch.succeeded)
			{
				if (m_oSpinnerItem != null)
				{
					m_oSpinnerItem.stop();
					m_oSpinnerItem = null;
				}

				bInitialHaveItemsWithCoordinates = m_bHaveItemsWithCoordinates;

				// A nonzero offset appends a page. Offset zero, or no rows yet, replaces the whole
				// list and resets the coordinate flag, so it is worked out again for a new search.
				if ((m_aObjects != null) && (oSearch.recordOffset > 0))
				{
					m_aObjects.addAll(oSearch.results);
				}
				else
				{
					m_bHaveItemsWithCoordinates = false;
					m_aObjects = oSearch.results;
				}

				// Within one paging sequence the flag only moves from false to true, and once it
				// is set later pages are not scanned. An object counts as located when either
				// coordinate is nonzero, so one at exactly 0,0 does not count.
				if (!m_bHaveItemsWithCoordinates)
				{
					for (DataModelObject ob : oSearch.results)
					{
						if ((ob.latitude != 0) || (ob.longitude != 0))
						{
							m_bHaveItemsWithCoordinates = true;
							break;
						}
					}
				}

				m_iTotalRecordCount = oSearch.totalRecordCount;
				m_oListView.notifyDataSetChanged();

				// The action bar is rebuilt only when the flag changed, so the map item appears or
				// disappears with it.
				if (bInitialHaveItemsWithCoordinates != m_bHaveItemsWithCoordinates)
				{
					m_oFragment.invalidateActionBar();
				}
			}
		}
	}

	@Override
	public int getItemType(int iIndex)
	{
		// Type 1 is the trailing spinner row at index m_aObjects.size(); type 0 is an object row.
		return
			((m_aObjects == null) || (iIndex >= m_aObjects.size()))
				?1
				:0;
	}

	@Override
	public int getItemTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemCount()
	{
		// With 20 rows loaded and a total of 45, this returns 21; with 45 of 45 loaded, it returns
		// 45.
		int iCount = 0;

		if (m_aObjects == null)
			iCount = 0;
		else
		{
			iCount = m_aObjects.size();

			// One extra row for the loading spinner while more records are available
			if (m_iTotalRecordCount > iCount)
				iCount++;
		}

		return iCount;
	}

	@Override
	public View getItemView(int iIndex, View oConvertView, ViewGroup oParent)
	{
		SimpleListViewItemView oView;
		View oRetval;

		if ((m_aObjects == null) || (iIndex >= m_aObjects.size()))
		{
			// Convert views are reused only when their class matches exactly. The spinner
			// reference is updated so that a completion stops the view actually on screen.
			if ((oConvertView != null) && (oConvertView.getClass() == SimpleListViewSpinnerView.class))
				m_oSpinnerItem = ((SimpleListViewSpinnerView)oConvertView);
			else
			{
				m_oSpinnerItem = new SimpleListViewSpinnerView(getContext());
				m_oSpinnerItem.setMinimumHeight(m_iMinimumItemHeight);
			}

			oRetval = m_oSpinnerItem;
		}
		else
		{
			if ((oConvertView != null) && (oConvertView.getClass() == SimpleListViewItemView.class))
			{
				oView = (SimpleListViewItemView)oConvertView;
				oRetval = oView;
			}
			else
			{
				RemoteImageView oImageView = new RemoteImageView(getContext(), DataModel.instance().cachedImageDownloader());

				oImageView.setPreferredImageLoadSize(m_iMinimumItemHeight, m_iMinimumItemHeight);

				oView = new SimpleListViewItemView(getContext(), oImageView);
				oRetval = oView;

				oView.setMinimumHeight(m_iMinimumItemHeight);
				oView.setShowsLowerLabel(true);
				oView.setVerticalLabelAlignment(SimpleListViewItemView.VerticalAlignment.Top);
				oView.setLabelMargins(m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin);
				oView.lowerLabel().setTextColor(0xff606060);
				// The alternating shade comes from the index at creation time, and a recycled view
				// keeps the shade it was built with.
				oView.setBackgroundColor(((iIndex % 2) == 0)?0xfff7f7f7:0xfff2f2f2);
			}

			DataModelObject ob = m_aObjects.get(iIndex);
			if (ob != null)
			{
				RemoteImageView oImageView = (RemoteImageView)(oView.imageView());
				oImageView.setImageURL(ob.thumbnailURL, R.drawable.data_object_view_thumbnail_placeholder);

				oView.upperLabel().setText(ob.title);

				// Counts come first and the description after. For example, 3 likes and 1 check-in
				// with a description give "[3 likes, 1 check-in] text" in the untranslated
				// formats, and when descriptions are off the counts are not bracketed.
				String szLowerLabelText = "";

				if (m_bShowLikesInSecondaryLabel && (ob.likeCount > 0))
				{
					if (ob.likeCount == 1)
						szLowerLabelText += String.format(I18n.trc("%d like", "DataModelObjectListView"), ob.likeCount);
					else
						szLowerLabelText += String.format(I18n.trc("%d likes", "DataModelObjectListView"), ob.likeCount);
				}

				if (m_bShowCheckInsInSecondaryLabel && (ob.checkInCount > 0))
				{
					if (szLowerLabelText.length() > 0)
						szLowerLabelText += ", ";

					if (ob.checkInCount == 1)
						szLowerLabelText += String.format(I18n.trc("%d check-in", "DataModelObjectListView-singular"), ob.checkInCount);
					else
						szLowerLabelText += String.format(I18n.trc("%d check-in", "DataModelObjectListView-plural"), ob.checkInCount);
				}

				if (m_bShowDescriptionInSecondaryLabel)
				{
					String szDescription;

					// Brackets are added whenever description display is on, even if the
					// description then turns out empty.
					if (szLowerLabelText.length() > 0)
						szLowerLabelText = "[" + szLowerLabelText + "] ";

					// Objects whose custom field cat1 is "dormire" build their description from
					// the extra fields "tipologia" and "stelle": a type plus "4" gives the type, a
					// space, then "4 stars". All other objects use their short description with
					// the HTML converted to text.
					if (ob.customFieldAsString("cat1", "").equals("dormire"))
					{
						szDescription = ob.extraFieldAsString("tipologia", "");

						String szStelle = ob.extraFieldAsString("stelle", "");
						if (!szStelle.isEmpty())
						{
							if (!szDescription.isEmpty())
								szDescription += " ";

							szDescription += szStelle + " " + I18n.trc("stars", "");
						}
					}
					else
						szDescription = StringUtils.convertHTMLToText(ob.shortDescription);

					// A description that is the literal text "null" is skipped, just like an empty
					// one.
					if (!szDescription.isEmpty() && !szDescription.equals("null"))
					{
						szLowerLabelText += szDescription;
					}
				}

				oView.lowerLabel().setText(szLowerLabelText);
			}
		}

		return oRetval;
	}

	@Override
	public void onItemClick(AdapterView<?> oListView, View oItemView, int iIndex, long lID)
	{
		DataModelObject oObject;

		// Clicks on the spinner row, whose index equals the row count, fail this check and do
		// nothing.
		if ((m_aObjects != null) && (iIndex < m_aObjects.size()))
		{
			oObject = m_aObjects.get(iIndex);
			if (oObject != null)
			{
				switch (m_eItemClickAction)
				{
					case StoreObjectInGlobalsAndFinishActivity:
						// The object is handed back through the static Globals field, and
						// RESULT_OK tells the calling activity to read it from there.
						Globals.LastSelectedObjectInSearchView = oObject;

						m_oFragment.getActivity().setResult(Activity.RESULT_OK);
						m_oFragment.getActivity().finish();
						break;

					default:
						MainActivity.instance().pushObjectFragment(oObject);
						break;
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int iFirstVisibleItem, int iVisibleItemCount, int iTotalItemCount)
	{
		// Load the next page once the end of the list becomes visible
		if ((m_aObjects != null) && (m_aObjects.size() < m_iTotalRecordCount) && (m_oSearch == null) && (iFirstVisibleItem + iVisibleItemCount >= iTotalItemCount))
		{
			continueSearch();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{ }

	@Override
	public boolean onTouch(View oView, MotionEvent oMotionEvent)
	{
		// Consumes every touch that reaches this view itself, so none of them pass through to
		// views behind it.
		return true;
	}

	public void searchActionTriggered()
	{
		// Takes a fresh snapshot of the header's parameters before starting over at offset zero,
		// so later pages reuse these criteria.
		m_oLastSearchParameters = m_oHeader.getParameters();
		startSearch();
	}

	/**
	 * Adds the menu items again each time the action bar is set up. onMenuItemClick compares
	 * against the stored references, so a reference is nulled whenever its item is not added.
	 */
	public void onSetupActionBar(Menu oMenu)
	{
		if (m_bShowCallCenterButton)
		{
			m_oCallCenterMenuItem = oMenu.add(I18n.trc("Call Center", "SearchView"));
			m_oCallCenterMenuItem.setIcon(R.drawable.icon_callcenter);
			m_oCallCenterMenuItem.setOnMenuItemClickListener(this);
			m_oCallCenterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
			m_oCallCenterMenuItem = null;

		if (m_bHaveItemsWithCoordinates)
		{
			m_oMapMenuItem = oMenu.add(I18n.trc("Map", "SearchView"));
			m_oMapMenuItem.setOnMenuItemClickListener(this);
			m_oMapMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
			m_oMapMenuItem = null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem oMenuItem)
	{
		boolean bRetval = false;

		if (oMenuItem == m_oCallCenterMenuItem)
		{
			bRetval = true;

			// The "callcenter" tag routes the answer to onDialogButtonClicked, which dials only on
			// the positive button.
			DialogUtils.show3ButtonMessageBox(
				getContext(),
				"callcenter",
				String.format(I18n.trc("Do you need help? Call us at %s", "SearchView"), Globals.callCenterNumber()),
				I18n.trc("Call Center", "SearchView"),
				I18n.tr("Call"),
				I18n.tr("Cancel"),
				"",
				this,
				DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE);
		}
		else if (oMenuItem == m_oMapMenuItem)
		{
			bRetval = true;
			showMap();
		}

		return bRetval;
	}

	/**
	 * Sends only objects with a nonzero coordinate to a map fragment pushed onto the hosting
	 * activity. It does nothing when no rows are loaded or when the host is not a
	 * BaseActivityLevel5WithFragmentSupport.
	 */
	private void showMap()
	{
		ArrayList<DataModelObject> aItems;
		BaseActivityLevel5WithFragmentSupport oActivity;
		MapViewParams oParams;

		if (m_aObjects == null)
			return;

		aItems = new ArrayList<DataModelObject>();

		for (DataModelObject ob : m_aObjects)
		{
			if ((ob.longitude != 0) || (ob.latitude != 0))
				aItems.add(ob);
		}

		oActivity = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
		if (oActivity == null)
		{
			MT.log("ERROR: SearchView is placed in wrong activity type!");
			return;
		}

		oParams = new MapViewParams();
		oParams.dataModelObjects = aItems;
		oParams.limitScrollableAreaToMantovaRegion = true;
		oParams.gpx = null;
		oParams.mayUseGoogleMaps = false;

		oActivity.pushFragment(new MapFragment(oActivity, oParams), "push.map.fragment");
	}

	@Override
	public void onDialogButtonClicked(DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton)
	{
		Intent oIntent;
		Uri oURI;
		String szURI;

		if (szDialogTag.equals("callcenter"))
		{
			if (eButton == DialogUtils.DialogButton.DialogButtonPositive)
			{
				GATracker.instance().notifyEvent("Call Center", "Chiamata", Globals.callCenterNumber());

				szURI = "tel:" + Globals.callCenterNumber();
				oURI = Uri.parse(szURI);
				// ACTION_CALL places the call directly rather than opening the dialer with the
				// number filled in.
				oIntent = new Intent(Intent.ACTION_CALL, oURI);
				m_oFragment.getActivity().startActivity(oIntent);
			}
		}
	}

	@Override
	public void onCheckInPerformed()
	{
		// Like and check-in counts feed the lower labels, so the visible rows are redrawn to
		// rebuild them.
		m_oListView.invalidateViews();
	}

	@Override
	public void onLikePerformed()
	{
		m_oListView.invalidateViews();
	}
}
