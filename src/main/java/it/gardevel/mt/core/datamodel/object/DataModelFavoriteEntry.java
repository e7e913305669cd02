/*
 * Maps a favorite entry to and from T_FavoriteEntries and builds its SQL in the same shape as the
 * diary entries: single-row statements keyed on FE_Id, a left join to cached T_Objects rows of one
 * language, and a query listing referenced objects not yet cached. Favorites can also be deleted
 * by the object they point at instead of by their own id.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Database;
import it.up.core.database.Recordset;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Date;

public class DataModelFavoriteEntry extends DataModelEntity
{

	public String	id;

	public String	dataObjectId;

	public String	dataObjectType;

	public Date	   creationDateTime;

	@Override public boolean readFromRecordset(Recordset oRecordset)
	{
		id            = oRecordset.stringField("FE_Id", "");
		dataObjectId  = oRecordset.stringField("FE_DataObjectId", "");
		dataObjectType  = oRecordset.stringField("FE_DataObjectType", "");
		creationDateTime   = DateTimeUtils.stringToDate(oRecordset.stringField("FE_CreationDateTime", ""), DateTimeUtils.Format.FormatISO8601DateTime, DateTimeUtils.NullDate);

		// Stricter than the diary entry: a row is accepted only when the id and both parts of the
		// object reference are non-empty.
		return !StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(dataObjectId) && !StringUtils.isNullOrEmpty(dataObjectType);
	}

	public static String sqlForDatabaseTableCreation()
	{
		return  "create table T_FavoriteEntries(" +
				"FE_Id varchar(24)," +
				"FE_DataObjectType varchar(16)," +
				"FE_DataObjectId varchar(16)," +
				"FE_CreationDateTime varchar(24)," +
				"primary key(FE_Id))";
	}

	public static String sqlForDatabaseTableDrop()
	{
		return "drop table T_FavoriteEntries";
	}

	public String sqlForDatabaseDelete(Database oDatabase)
	{
		return String.format("delete from T_FavoriteEntries where FE_Id='%s'",
				oDatabase.quote(id));
	}

	/**
	 * Returns Type and Id columns for each favorite whose type text followed by id text matches no
	 * T_Objects row in szLanguage. Null or empty references are excluded.
	 */
	public static String sqlForMissingDataObjectFetch(Database oDatabase, String szLanguage)
	{
		return String.format("select FE_DataObjectType as Type,FE_DataObjectId as Id from T_FavoriteEntries " +
						"where ((FE_DataObjectType || FE_DataObjectId) not in " +
							"(select (O_Type || O_Id) from T_Objects where O_Language='%s'" +
						")) and FE_DataObjectType is not null and FE_DataObjectType <> '' and FE_DataObjectId is not null and FE_DataObjectId <> ''",
				oDatabase.quote(szLanguage));
	}

	/**
	 * Removes every favorite whose type and id both match, whatever its FE_Id, so repeated
	 * favorites of one object go together.
	 */
	public static String sqlForDatabaseDeleteByDataObject(Database oDatabase, String szDataObjectType, String szDataObjectId)
	{
		return String.format("delete from T_FavoriteEntries where FE_DataObjectType='%s' and FE_DataObjectId='%s'",
				oDatabase.quote(szDataObjectType),
				oDatabase.quote(szDataObjectId));
	}

	public String sqlForDatabaseUpdate(Database oDatabase)
	{
		return String.format("update T_FavoriteEntries set FE_DataObjectType='%s',FE_DataObjectId='%s',FE_CreationDateTime='%s' where FE_Id='%s'",
				oDatabase.quote(dataObjectType),
				oDatabase.quote(dataObjectId),
				oDatabase.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)),
				oDatabase.quote(id));
	}

	public String sqlForDatabaseInsert(Database oDatabase)
	{
		return String.format("insert into T_FavoriteEntries(FE_Id,FE_DataObjectType,FE_DataObjectId,FE_CreationDateTime) values ('%s','%s','%s','%s')",
				oDatabase.quote(id),
				oDatabase.quote(dataObjectType),
				oDatabase.quote(dataObjectId),
				oDatabase.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)));

	}

	public static String sqlForDatabaseSelectAll(Database oDatabase)
	{
		return "select * from T_FavoriteEntries";
	}

	public static String sqlForDatabaseSelectAllJoinedWithDataObjects(Database oDatabase, String szLanguage)
	{
		// The left join keeps favorites whose object has no T_Objects row in szLanguage, with
		// their O_ columns null. There is no order by, so row order is left to the database.
		return String.format("select * from T_FavoriteEntries left join T_Objects on FE_DataObjectId=O_Id and FE_DataObjectType=O_Type and O_Language='%s'",
				oDatabase.quote(szLanguage)
		);
	}

}
