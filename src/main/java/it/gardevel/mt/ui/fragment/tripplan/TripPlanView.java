package it.gardevel.mt.ui.fragment.tripplan;

import android.content.Context;
import android.content.DialogInterface;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.object.DataModelTripPlanEntry;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists trip plan entries grouped under date headers, and receives the date picker result when an
 * entry's date is edited.
 */
public class TripPlanView extends ObjectSetView implements DialogUtils.OnDatePickerDialogButtonClickListener
{
	public TripPlanView( Context context, TripPlanFragment oFragment )
	{
		super( context );
		
		Options o = new Options();
		
		o.emptyViewBackgroundResource = R.drawable.trip_plan_empty_background;
		o.emptyViewForegroundResource = R.drawable.trip_plan_large_icon;
		o.emptyViewText = I18n.trc( "Tap on the 'Add' to add a new activity.", "TripPlanView" );
		
		o.enableItemLongClickCheckInOption = true;
		o.enableItemLongClickDeleteOption = true;
		o.enableItemLongClickEditOption =  true;
		
		init( oFragment, o );
	}

	@Override
	protected void rebuildEntries()
	{
		// Convert entries into DataModelObjectListViewEntry entries
		HashMap<String,DataModelTripPlanEntry> oEntries = DataModel.instance().tripPlanEntries();
		
		// Build a list per date
		HashMap<String,ArrayList<DataModelTripPlanEntry>>	hDates = new HashMap<String,ArrayList<DataModelTripPlanEntry>>();
		// Each key is added once, in hash iteration order, and then sorted. ISO yyyy-MM-dd keys
		// sort chronologically as strings, e.g. "2015-03-09" before "2015-10-01".
		ArrayList<String> 									lDates = new ArrayList<String>();
		
		// Iterate entries
		for( DataModelTripPlanEntry e : oEntries.values() )
		{
			// Check type
			if( (e.payload != null) && (e.payload.getClass() == DataModelObject.class) )
			{
				// Get assigned date
				String szDateKey = null;
				// A null date and the epoch (0, stored by "Set no date") both count as undated.
				// "9999-99-99" sorts after every real date key, so undated entries form the last
				// group.
				if( (e.assignedDate == null) || ( e.assignedDate.getTime() <= 0 ) )
				{
					// No date
					szDateKey = "9999-99-99";
				}
				else
				{
					// Get a key for the date we addressed
					szDateKey = DateTimeUtils.dateToString(e.assignedDate, DateTimeUtils.Format.FormatISO8601Date);
				}

				// Get existing list or create a new list
				ArrayList<DataModelTripPlanEntry> lEntries = hDates.get(szDateKey);
				// The first entry for a date creates its list and records the key, so lDates never
				// holds duplicates.
				if( lEntries == null )
				{
					// No existing list, create a new one
					lEntries = new ArrayList<DataModelTripPlanEntry>();

					// Map new list
					hDates.put( szDateKey, lEntries );

					// Add date key
					lDates.add( szDateKey );
				}
				
				// Add to the array
				lEntries.add( e );
			}
		}
		
		// Sort dates
		Collections.sort( lDates );
		
		// Layout items into list view entries
		ArrayList<DataModelObjectListViewEntry> listEntries = new ArrayList<DataModelObjectListViewEntry>();
		// Within one date, entries keep the map's iteration order, which is not defined.
		for( String szDate : lDates )
		{
			// Get entries list for this date
			ArrayList<DataModelTripPlanEntry> lEntries = hDates.get(szDate);
			
			// Is it empty?
			if( lEntries.isEmpty() == false )
			{
				// Add a header before each date list
				DataModelObjectListViewEntry lveHeader = new DataModelObjectListViewEntry();
				// Header entries carry no data object or payload, and handleObjectAction ignores
				// them.
				lveHeader.dataObject = null;
				// The sentinel key shows as "-". Real keys are parsed back from ISO and shown
				// day-first.
				lveHeader.text = szDate.equals("9999-99-99") ? "-" : DateTimeUtils.dateToString( DateTimeUtils.stringToDate( szDate, DateTimeUtils.Format.FormatISO8601Date), DateTimeUtils.Format.FormatVisibleDateDayFirst );
				lveHeader.type = DataModelObjectListViewEntry.Type.Header;
				lveHeader.payload = null;	// Add another kind of payload here if needed
				
				// Add header
				listEntries.add( lveHeader );

				// Iterate entries
				for( DataModelTripPlanEntry e : lEntries )
				{
					// Check type
					if( (e.payload != null) && (e.payload.getClass() == DataModelObject.class) )
					{
						// Build entry
						DataModelObjectListViewEntry lveObject = new DataModelObjectListViewEntry();

						// Add object
						DataModelObject ob = (DataModelObject)e.payload;
						
						// Only payloads whose class is exactly DataModelObject get here.
						// Subclasses are skipped in both loops.
						lveObject.dataObject = ob;
						lveObject.text = null;	// No text when using objects
						lveObject.type = DataModelObjectListViewEntry.Type.Object;
						// The trip plan entry is kept as payload so actions can reach the entry
						// itself, not just its object.
						lveObject.payload = e;

						// Add object
						listEntries.add( lveObject );
					}
				}
			}
		}

		// Set into list view
		listView().setEntries( listEntries );
	}

	/**
	 * Acts only on object rows whose payload is exactly a DataModelTripPlanEntry. Headers and
	 * anything else return without effect.
	 */
	@Override
	protected void handleObjectAction( DataModelObjectListView.ObjectAction eAction, DataModelObjectListViewEntry e )
	{
		// Cannot do much with headers at the moment
		if( (e.type != DataModelObjectListViewEntry.Type.Object) || (e.payload == null) || (e.payload.getClass() != DataModelTripPlanEntry.class) )
			return;
		
		// Get trip plan entry
		DataModelTripPlanEntry tpe = (DataModelTripPlanEntry)e.payload;
		
		switch( eAction )
		{
			case Delete:
			{
				// Remove from trip plan entries
				DataModel.instance().removeTripPlanEntry( tpe );
				entriesChanged( true );
			}
			break;
	
			case Edit:
			{
				editEntry( tpe );
			}
			break;
	
			case CheckIn:
			{
				MainActivity.instance().executeUntrackedCheckInAction( e.dataObject, null );
			}
			break;
			
			default: break;
		}
	}
	
	private void editEntry( DataModelTripPlanEntry e )
	{
		// Ask the user to pick a date for this entry
		m_oEditedEntry = e;
		// m_oEditedEntry must be set before showing the picker, because the callback reads it. The
		// picker starts at the assigned date if one is set (time of at least 1 ms), otherwise now.
		DialogUtils.showDatePicker( getContext(), "EditDate", I18n.trc("Please select a date for this trip plan entry", "TripPlanView"), I18n.trc("Select Date", "TripPlanView"), I18n.tr("OK"), I18n.tr("Set no date"), I18n.tr("Cancel"), (e.assignedDate != null) && (e.assignedDate.getTime() >= 1) ? e.assignedDate : new Date(), this, DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE );
	}

	@Override
	protected void handleAddAction()
	{
		MainActivity.instance().switchToExploreFragment();
	}
	
	/**
	 * The negative button is "Set no date" and stores the epoch, which rebuildEntries treats as
	 * undated. The positive button applies the picked date. Any other button leaves the entry
	 * untouched and skips the reload.
	 */
	@Override
	public void onDatePickerDialogButtonClicked( DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton, Date dtDate )
	{
		// Check edited entry
		if( m_oEditedEntry != null )
		{
			// Check operation type
			if( eButton == DialogUtils.DialogButton.DialogButtonNegative )
			{
				// Reset date
				m_oEditedEntry.assignedDate = new Date( 0 );
			}
			else
			if( eButton == DialogUtils.DialogButton.DialogButtonPositive )
			{
				// Set date from picker
				m_oEditedEntry.assignedDate = dtDate;
			}
			else
			{
				// Any other button will be a "cancel"
				return;
			}
			
			// Update
			if( DataModel.instance().updateTripPlanEntry( m_oEditedEntry ) == false )
			{
				// The list is reloaded after this alert as well.
				DialogUtils.showSimpleAlert( getContext(), I18n.trc("Ops... failed to update the trip plan entry!", "TripPlanView") );
			}
			
			// Reload
			entriesChanged( false );
		}
	}
	
	/**
	 * Entry whose date is being edited. Set by editEntry and read by the picker callback.
	 */
	private DataModelTripPlanEntry m_oEditedEntry = null;
}
