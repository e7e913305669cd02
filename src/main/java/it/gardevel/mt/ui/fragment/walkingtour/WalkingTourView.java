/*
 * Lists the shared DataModel's walking tour entries as object rows, with check-in and delete
 * offered on long click. rebuildEntries turns the model's entry map into rows for the list view.
 * handleObjectAction either deletes from the model and reports the change, or starts a check-in
 * through the main activity. Add leads to the explore screen.
 */
package it.gardevel.mt.ui.fragment.walkingtour;

import android.content.Context;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.object.DataModelWalkingTourEntry;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry;
import it.up.core.i18n.I18n;

import java.util.ArrayList;
import java.util.HashMap;

public class WalkingTourView extends ObjectSetView
{
	public WalkingTourView( Context context, WalkingTourFragment oFragment )
	{
		super( context );
		
		// These options set the empty-state drawables and text and choose which long-click options
		// the list offers; init receives them together with the fragment.
		Options o = new Options();
		
		o.emptyViewBackgroundResource = R.drawable.walking_tour_empty_background;
		o.emptyViewForegroundResource = R.drawable.walking_tour_large_icon;
		o.emptyViewText = I18n.trc( "Tap on the 'Add' button to add a new walking tour entry.", "WalkingTourView" );
		
		o.enableItemLongClickCheckInOption = true;
		o.enableItemLongClickDeleteOption = true;
		// Edit stays off, and handleObjectAction ignores Edit to match.
		o.enableItemLongClickEditOption =  false;
		
		init( oFragment, o );
	}

	@Override
	protected void rebuildEntries()
	{
		// Convert entries into DataModelObjectListViewEntry entries
		HashMap<String,DataModelWalkingTourEntry> oEntries = DataModel.instance().walkingTourEntries();
		
		// Layout items into list view entries
		ArrayList<DataModelObjectListViewEntry> listEntries = new ArrayList<DataModelObjectListViewEntry>();
		// Rows follow the HashMap's iteration order, which is unspecified, because nothing sorts
		// them. Only entries whose payload class is exactly DataModelObject become rows; an
		// instance of a subclass fails the getClass comparison and is skipped.
		for( DataModelWalkingTourEntry e : oEntries.values() )
		{
			// Check type
			if( (e.payload != null) && (e.payload.getClass() == DataModelObject.class) )
			{
				// Build entry
				DataModelObjectListViewEntry lve = new DataModelObjectListViewEntry();

				// Add object
				DataModelObject ob = (DataModelObject)e.payload;
				
				lve.dataObject = ob;
				lve.text = null;	// No text when using objects
				lve.type = DataModelObjectListViewEntry.Type.Object;
				// The walking tour entry itself is stored as the row's payload.
				lve.payload = e;

				// Add object
				listEntries.add( lve );
			}
		}

		// Set into list view
		listView().setEntries( listEntries );
	}

	@Override
	protected void handleObjectAction( DataModelObjectListView.ObjectAction eAction, DataModelObjectListViewEntry e )
	{
		// Check action
		switch( eAction )
		{
			// Deletion looks up the entry by the row's data object, not by the entry held in the
			// payload.
			case Delete:
			{
				// Remove from walking tour entries
				DataModel.instance().removeWalkingTourEntryByDataObject( e.dataObject );
				entriesChanged( true );
			}
			break;
	
			case Edit: // Not available
			break;
	
			case CheckIn:
			{
				// The second argument is left null here, as in the trip plan screen's check-in.
				MainActivity.instance().executeUntrackedCheckInAction( e.dataObject, null );
			}
			break;
			
			default: break;
		}
	}

	@Override
	protected void handleAddAction()
	{
		MainActivity.instance().switchToExploreFragment();
	}
}
