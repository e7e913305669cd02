/*
 * Maps a diary entry to and from the T_DiaryEntries table and builds the SQL that creates, drops,
 * reads and writes it. readFromRecordset fills the public fields from a row. The insert, update
 * and delete builders write them back, quoting text through Database.quote and formatting dateTime
 * in the same ISO 8601 date-time format used for reading. An entry refers to a cached object by
 * type and id. The join query matches that pair against T_Objects rows of one language, and the
 * missing-object query lists pairs with no such row.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Database;
import it.up.core.database.Recordset;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class DataModelDiaryEntry extends DataModelEntity
{

	public String	id;

	/**
	 * Together with dataObjectType, this is matched against O_Id and O_Type of T_Objects. When
	 * either part is empty, sqlForMissingDataObjectFetch leaves the entry out.
	 */
	public String	dataObjectId;

	public String	dataObjectType;

	/**
	 * Kept in the table as ISO 8601 text, so the day-range filter and the ordering compare
	 * strings, which follow time order only while every value uses the same format.
	 */
	public Date	   dateTime;

	public String	title;

	public String	note;

	public String	photoPath;

	/**
	 * Written as 1 or 0 into a bit column; any nonzero value read back counts as true.
	 */
	public boolean	isCheckIn;

	@Override public boolean readFromRecordset(Recordset oRecordset)
	{
		id            = oRecordset.stringField("DE_Id", "");
		dataObjectId  = oRecordset.stringField("DE_DataObjectId", "");
		dataObjectType  = oRecordset.stringField("DE_DataObjectType", "");
		title  = oRecordset.stringField("DE_Title", "");
		note  = oRecordset.stringField("DE_Note", "");
		photoPath  = oRecordset.stringField("DE_PhotoPath", "");
		isCheckIn  = oRecordset.intField("DE_IsCheckIn", 0) != 0;
		dateTime   = DateTimeUtils.stringToDate(oRecordset.stringField("DE_DateTime", ""), DateTimeUtils.Format.FormatISO8601DateTime, DateTimeUtils.NullDate);

		// All fields are assigned whatever the outcome, but the row counts as read only when DE_Id
		// is non-empty.
		return !StringUtils.isNullOrEmpty(id);
	}

	public static String sqlForDatabaseTableCreation()
	{
		return  "create table T_DiaryEntries(" +
				"DE_Id varchar(24)," +
				"DE_DataObjectType varchar(16)," +
				"DE_DataObjectId varchar(16)," +
				"DE_DateTime varchar(24)," +
				"DE_Title text," +
				"DE_Note text," +
				"DE_PhotoPath text," +
				"DE_IsCheckIn bit," +
				"primary key(DE_Id))";
	}

	public static String sqlForDatabaseTableDrop()
	{
		return "drop table T_DiaryEntries";
	}

	public String sqlForDatabaseDelete(Database oDatabase)
	{
		return String.format("delete from T_DiaryEntries where DE_Id='%s'",
				oDatabase.quote(id));
	}

	public String sqlForDatabaseUpdate(Database oDatabase)
	{
		return String.format("update T_DiaryEntries set DE_DataObjectType='%s',DE_DataObjectId='%s',DE_DateTime='%s',DE_Title='%s',DE_Note='%s',DE_PhotoPath='%s',DE_IsCheckIn=%d where DE_Id='%s'",
				oDatabase.quote(dataObjectType),
				oDatabase.quote(dataObjectId),
				oDatabase.quote(DateTimeUtils.dateToString(dateTime, DateTimeUtils.Format.FormatISO8601DateTime)),
				oDatabase.quote(title),
				oDatabase.quote(note),
				oDatabase.quote(photoPath),
				(isCheckIn?1:0),
				oDatabase.quote(id));
	}

	public String sqlForDatabaseInsert(Database oDatabase)
	{
		return String.format("insert into T_DiaryEntries(DE_Id,DE_DataObjectType,DE_DataObjectId,DE_DateTime,DE_Title,DE_Note,DE_PhotoPath,DE_IsCheckIn) values ('%s','%s','%s','%s','%s','%s','%s',%d)",
				oDatabase.quote(id),
				oDatabase.quote(dataObjectType),
				oDatabase.quote(dataObjectId),
				oDatabase.quote(DateTimeUtils.dateToString(dateTime, DateTimeUtils.Format.FormatISO8601DateTime)),
				oDatabase.quote(title),
				oDatabase.quote(note),
				oDatabase.quote(photoPath),
				(isCheckIn?1:0));

	}

	public String sqlForDatabaseSelectAll(Database oDatabase)
	{
		return "select * from T_DiaryEntries";
	}

	/**
	 * The upper bound adds one calendar day to dt and keeps only the date part. The left join
	 * still returns entries whose object is not cached in szLanguage, with their O_ columns null.
	 */
	public static String sqlForDatabaseSelectByDateJoinedWithDataObjects(Database oDatabase, Date dt, String szLanguage)
	{
		// Calendar rolls the day over month and year ends, so the last day of a month yields the
		// first day of the next.
		Calendar oNextDay = Calendar.getInstance();
		oNextDay.setTime(dt);
		oNextDay.add(Calendar.DAY_OF_MONTH, 1);
		// Entries from the given day up to (excluding) the following day
		return String.format("select * from T_DiaryEntries left join T_Objects on DE_DataObjectId=O_Id and DE_DataObjectType=O_Type and O_Language='%s' where DE_DateTime >= '%s' and DE_DateTime < '%s' order by DE_DateTime",
				oDatabase.quote(szLanguage),
				DateTimeUtils.dateToString(dt, DateTimeUtils.Format.FormatISO8601Date),
				DateTimeUtils.dateToString(oNextDay.getTime(), DateTimeUtils.Format.FormatISO8601Date)
		);
	}

	public static String sqlForDatabaseSelectAllDatesAsXOrderedByDate(Database oDatabase) {
		// substr keeps the first ten characters, the date part of an ISO 8601 value, so distinct
		// folds all entries of one day into a single row that the caller reads as column X.
		return String.format("select distinct(substr(DE_DateTime,1,10)) as X from T_DiaryEntries order by DE_DateTime");
	}

	public static String sqlForMissingDataObjectFetch(Database oDatabase, String szLanguage)
	{
		// Type and id are concatenated on both sides, so an entry is listed when no T_Objects row
		// in szLanguage has that pair. Without distinct, a reference shared by several entries
		// comes back once per entry.
		return String.format("select DE_DataObjectType as Type,DE_DataObjectId as Id from T_DiaryEntries " +
						"where ((DE_DataObjectType || DE_DataObjectId) not in " +
							"(select (O_Type || O_Id) from T_Objects where O_Language='%s'" +
						")) and DE_DataObjectType is not null and DE_DataObjectType <> '' and DE_DataObjectId is not null and DE_DataObjectId <> ''",
				oDatabase.quote(szLanguage));
	}

}
