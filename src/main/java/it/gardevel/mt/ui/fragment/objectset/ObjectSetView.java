/*
 * Base view for a list of data-model objects with an empty-state placeholder and Add and Map
 * action-bar items. A subclass constructs it and must then call init with its fragment and
 * Options. init builds the list, lets the subclass fill it through rebuildEntries, works out
 * whether any entry has coordinates, and shows or hides the empty view. It also registers for like
 * and check-in events, which cleanup removes. The empty-view state and the coordinates flag decide
 * which menu items onSetupActionBar adds. Item clicks go to handleAddAction or showMap, and list
 * actions go to handleObjectAction.
 */
package it.gardevel.mt.ui.fragment.objectset;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;

import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.map.MapFragment;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.gardevel.mt.ui.view.EmptyStuffView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry;
import it.up.core.i18n.I18n;
import it.up.core.ui.view.GridLayoutView;

import java.util.ArrayList;

//E' fondamentale passare un parametro Options
public abstract class ObjectSetView extends GridLayoutView implements DataModelObjectListView.OnObjectActionListener, MenuItem.OnMenuItemClickListener , DataModel.OnLikePerformedListener, DataModel.OnCheckInPerformedListener{
	/**
	 * Options is a non-static inner class, so an instance needs an enclosing ObjectSetView, for
	 * example created through this.new Options().
	 */
	public class Options{
		public int emptyViewBackgroundResource = 0;
		public int emptyViewForegroundResource = 0;
		public String emptyViewText = "";
		public boolean enableItemLongClickDeleteOption = true;
		public boolean enableItemLongClickCheckInOption = true;
		public boolean enableItemLongClickEditOption = true;
	}
	Options m_oOptions;
	
	private DataModelObjectListView m_oListView;
	private EmptyStuffView m_oEmptyView = null;
	private ObjectSetFragment m_oFragment = null;
	
	/**
	 * The list view is created only by init; until init runs, any method that uses the list would
	 * hit a null.
	 */
	public ObjectSetView(Context context) {
		super(context);
	}
	protected void init(ObjectSetFragment oFragment, ObjectSetView.Options oOptions) {
		m_oOptions = oOptions;
		m_oFragment = oFragment;
		// The list, the fragment and the options must all be set before rebuildEntries and
		// showOrHideEmptyView, which use them.
		m_oListView = new DataModelObjectListView(getContext());
		m_oListView.setOnObjectActionListener(this);
		m_oListView.setShowCheckInsInSecondaryLabel(true);
		m_oListView.setShowLikesInSecondaryLabel(true);
		m_oListView.setShowDescriptionInSecondaryLabel(true);
		m_oListView.setEnableItemLongClickDeleteOption(oOptions.enableItemLongClickDeleteOption);
		m_oListView.setEnableItemLongClickCheckInOption(oOptions.enableItemLongClickCheckInOption);
		m_oListView.setEnableItemLongClickEditOption(oOptions.enableItemLongClickEditOption);
		
		addView(m_oListView, 0, 0);
		
		setBackgroundColor(Color.WHITE);
		rebuildEntries();
		checkIfHaveEntriesWithCoordinates();
		showOrHideEmptyView();
		// Listeners are registered last; each init call adds this view once more to DataModel's
		// listener lists.
		DataModel.instance().addOnLikePerformedListener(this);
		DataModel.instance().addOnCheckInPerformedListener(this);
	}
	@Override
	public void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}
	public void cleanup(){
		DataModel.instance().removeOnLikePerformedListener(this);
		DataModel.instance().removeOnCheckInPerformedListener(this);
	}
	
	protected DataModelObjectListView listView(){
		return m_oListView;
	}
	
	protected abstract void rebuildEntries();
	
	public void showOrHideEmptyView(){
		ArrayList<DataModelObjectListViewEntry> l = m_oListView.entries();
		// A null or empty entry list counts as empty. The placeholder is created at most once and
		// removed once entries appear.
		if (l != null && l.size()>0){
			if (m_oEmptyView != null){
				m_oEmptyView.setVisibility(GONE);
				removeView(m_oEmptyView);
				m_oEmptyView = null;
			}
		}
		else{
			if (m_oEmptyView == null){
				m_oEmptyView = new EmptyStuffView(getContext(), m_oOptions.emptyViewBackgroundResource, m_oOptions.emptyViewForegroundResource, m_oOptions.emptyViewText, null);
				addView(m_oEmptyView, 0, 0);
			}
		}
		// Runs on every call, so the Add item follows the placeholder: it is present only while
		// the list is empty.
		m_oFragment.invalidateActionBar();
	}
	
	private MenuItem m_oAddMenuItem = null;
	private MenuItem m_oMapMenuItem = null;
	
	public void onSetupActionBar(Menu oMenu){
		//Add Menu Item
		if (m_oEmptyView != null){
			// Items are recreated on each setup, and the fields keep the latest references so
			// onMenuItemClick can compare by identity.
			m_oAddMenuItem = oMenu.add(I18n.trc("Add", "ObjectSetView"));
			m_oAddMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_oAddMenuItem.setOnMenuItemClickListener(this);
		}
		else{
			m_oAddMenuItem = null;
		}
		
		//Map Menu Item
		if (m_bHaveEntriesWithCoordinates){
			m_oMapMenuItem = oMenu.add(I18n.trc("Map", "ObjectSetView"));
			m_oMapMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_oMapMenuItem.setOnMenuItemClickListener(this);
		}
		else{
			m_oMapMenuItem = null;
		}
	}
	
	
	//Handle message (itemclick, itemlongclick)
	//SUBCLASS DEVONO RiMPLEMEnTARE handleObjectAction per gestire le azioni ricevute dalle ObjectList
	@Override
	public void onObjectAction(DataModelObjectListView.ObjectAction eAction, DataModelObjectListViewEntry e) {
		// Passes list clicks and long clicks straight to the subclass.
		handleObjectAction(eAction, e);
	}
	
	protected abstract void handleObjectAction(DataModelObjectListView.ObjectAction eAction, DataModelObjectListViewEntry e);
	
	//REBUILD ENTRIES
	protected void entriesChanged(boolean bAddedOrRemoved){
		// Entries are always rebuilt. The coordinates flag and the placeholder are refreshed only
		// when entries were added or removed, because edits in place cannot change whether the
		// list is empty.
		rebuildEntries();
		if (bAddedOrRemoved){
			//Controllo se la presenza di entries con localizzazione è cambiata
			boolean bOldValue = m_bHaveEntriesWithCoordinates;
			checkIfHaveEntriesWithCoordinates();
			if (bOldValue != m_bHaveEntriesWithCoordinates){
				// Rebuilds the menu only when the coordinates flag changes; showOrHideEmptyView
				// still rebuilds it right after.
				m_oFragment.invalidateActionBar();
			}
			showOrHideEmptyView();
		}
	}
	private boolean m_bHaveEntriesWithCoordinates = false;
	private void checkIfHaveEntriesWithCoordinates(){
		m_bHaveEntriesWithCoordinates = false;
		ArrayList<DataModelObjectListViewEntry> l = m_oListView.entries();
		if (l != null){
			for(DataModelObjectListViewEntry e: l){
				if (e.dataObject == null) continue;
				// An entry counts as located when either coordinate is non-zero, so latitude 45.15
				// with longitude 0 still counts.
				if (e.dataObject.longitude == 0 && e.dataObject.latitude == 0) continue;
				m_bHaveEntriesWithCoordinates = true;
				break;
			}
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem oItem) {
		// Returning true consumes the click for the two known items; any other item returns false.
		if (oItem == m_oAddMenuItem){
			handleAddAction();
			return true;
		}
		if (oItem == m_oMapMenuItem){
			showMap();
			return true;
		}
		return false;
	}
	protected abstract void handleAddAction();
	
	private void showMap(){
		ArrayList<DataModelObjectListViewEntry> entries = m_oListView.entries();
		// Uses the same filter as checkIfHaveEntriesWithCoordinates, so the map gets only entries
		// with at least one non-zero coordinate.
		if (entries == null) return;
		
		ArrayList<DataModelObject> l = new ArrayList<DataModelObject>();
		for(DataModelObjectListViewEntry e: entries){
			if (e.dataObject == null) continue;
			if (e.dataObject.longitude == 0 && e.dataObject.latitude == 0) continue;
			l.add(e.dataObject);
		}
		BaseActivityLevel5WithFragmentSupport a = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
		// A null result means the hosting activity cannot push fragments; the map is then skipped
		// and only a log line is written.
		if (a == null){
			MT.log("ERROR: ObjectSetView is placed in wrong activity type!");
		}
		else{
			MapViewParams oParams = new MapViewParams();
			oParams.dataModelObjects = l;
			oParams.limitScrollableAreaToMantovaRegion = true;
			oParams.gpx = null;
			oParams.mayUseGoogleMaps = false;
			a.pushFragment(new MapFragment(a, oParams), "push.map.fragment");
		}
	}
	
	//LISTENER
	//AGGIORNO LE VIEW SE iLike viene changeato
	@Override
	public void onCheckInPerformed(){
		// Redraws the rows so the check-in and like counts shown in the secondary labels are
		// refreshed.
		m_oListView.invalidateViews();
	}
	@Override
	public void onLikePerformed(){
		m_oListView.invalidateViews();		
	}
}
