/*
 * Opens a SQLite database file and brings its tables up to schema user version 5. init opens the
 * file and then runs update, which reads the stored user version and, below 5, drops and recreates
 * five data model tables in a fixed order. Each creation goes through executeUpdateCode, which
 * also writes version 5; the first failure is logged and makes init return false.
 */
package it.gardevel.mt.core.datamodel.internal;

import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.core.datamodel.object.DataModelFavoriteEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.object.DataModelTripPlanEntry;
import it.gardevel.mt.core.datamodel.object.DataModelWalkingTourEntry;
import it.up.core.database.sqlite.SQLiteDatabase;

public class Database extends SQLiteDatabase
{
	//
	// PRIVATE API
	//
	
	/** Performs the database update instructions. */
	private boolean update()
	{
		boolean bResult = false;
		
		// ----- Load the user version -----
		
		int iVersion = userVersion();
		// A negative version is treated as a read failure, so no table is touched and false is
		// returned.
		if(iVersion < 0)
			MT.log("ERROR: Could not fetch database user version: " + lastError());
		else 
		{
			// ----- Check if we need to update the table structure -----
			
			if(iVersion < 5)
			{
				// Trip plans
				
				executeUpdateCodeIgnoreErrors(DataModelObject.sqlForDatabaseTableDrop());
				
				// Drops ignore errors so an absent table does not block creation; a failed
				// creation returns false at once and skips the remaining tables.
				if(!executeUpdateCode(DataModelObject.sqlForDatabaseTableCreation(),5))
					return bResult; // Error logged already
				
				// Trip plan entries
				
				executeUpdateCodeIgnoreErrors(DataModelTripPlanEntry.sqlForDatabaseTableDrop());
				
				if(!executeUpdateCode(DataModelTripPlanEntry.sqlForDatabaseTableCreation(),5))
					return bResult; // Error logged already
				
				// Diary entries
				
				executeUpdateCodeIgnoreErrors(DataModelDiaryEntry.sqlForDatabaseTableDrop());
				
				if(!executeUpdateCode(DataModelDiaryEntry.sqlForDatabaseTableCreation(),5))
					return bResult; // Error logged already
				
				// Walking tour stage entries
				
				executeUpdateCodeIgnoreErrors(DataModelWalkingTourEntry.sqlForDatabaseTableDrop());
				
				if(!executeUpdateCode(DataModelWalkingTourEntry.sqlForDatabaseTableCreation(),5))
					return bResult; // Error logged already
				
				// Favorite stage entries
				
				executeUpdateCodeIgnoreErrors(DataModelFavoriteEntry.sqlForDatabaseTableDrop());
				
				if(!executeUpdateCode(DataModelFavoriteEntry.sqlForDatabaseTableCreation(),5))
					return bResult; // Error logged already
			}
			
			// ----- Return -----
			
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Returns the result of execute, which the drop steps in update discard.
	 */
	private boolean executeUpdateCodeIgnoreErrors(String szSQL)
	{
		return execute(szSQL);
	}
	/**
	 * Runs szSQL, then writes iUserVersion; returns true only if both succeed, and otherwise logs
	 * which step failed.
	 */
	private boolean executeUpdateCode(String szSQL, int iUserVersion)
	{
		boolean bResult = false;
		
		if(!execute(szSQL))
			MT.log("ERROR: Failed to update the db to user version " + Integer.toString(iUserVersion) + ": " + lastError());
		else if(!setUserVersion(iUserVersion))
			MT.log("ERROR: Failed to set the user version on the database: " + lastError());
		else
			bResult = true;
		
		return bResult;
	}
	
	//
	// PUBLIC API
	//
	
	public boolean init(String szFilePath)
	{
		boolean bResult;
		if(!open("file=" + szFilePath))
		{
			MT.log("ERROR: Could not open the database: " + lastError());
			bResult = false;
		}
		else
		{
			// The result is true only when open succeeded and update finished without error.
			bResult = update();
		}
		return bResult;
	}
}
