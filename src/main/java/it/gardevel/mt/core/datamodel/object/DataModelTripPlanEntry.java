/*
 * Maps trip-plan entries to rows of T_TripPlanEntries. Each entry points to a data object by type
 * and id, and also holds a creation timestamp and an assigned day. readFromRecordset fills an
 * instance from a row, and the instance methods build insert, update and delete statements keyed
 * on id. The static methods build the table DDL, a bulk delete by object and day, and queries that
 * join entries with T_Objects for one language or list referenced objects missing in that
 * language. Every value passes through db.quote, and dates are stored as ISO 8601 text.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Database;
import it.up.core.database.Recordset;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Date;

public class DataModelTripPlanEntry extends DataModelEntity {
	/* database-persistable fields */
	public String id;
	/**
	 * Together with dataObjectType this identifies the referenced object; the pair is matched
	 * against O_Id and O_Type of T_Objects, and each column holds up to 16 characters.
	 */
	public String dataObjectId;
	public String dataObjectType;
	public Date creationDateTime;
	/**
	 * Only the day is persisted, as ISO 8601 date text in a 12-character column, while
	 * creationDateTime keeps date and time.
	 */
	public Date assignedDate;
	
	
	/**
	 * Absent columns read as empty strings, and a date string that does not parse becomes
	 * DateTimeUtils.NullDate rather than null. The result is false when id, dataObjectId or
	 * dataObjectType is empty, so incomplete rows can be skipped.
	 */
	@Override
	public boolean readFromRecordset(Recordset rs) {
		id = rs.stringField("TPE_Id", "");
		dataObjectId = rs.stringField("TPE_DataObjectId", "");
		dataObjectType = rs.stringField("TPE_DataObjectType", "");
		creationDateTime = DateTimeUtils.stringToDate(rs.stringField("TPE_CreationDateTime", ""), DateTimeUtils.Format.FormatISO8601DateTime, DateTimeUtils.NullDate);
		assignedDate = DateTimeUtils.stringToDate(rs.stringField("TPE_AssignedDate", ""), DateTimeUtils.Format.FormatISO8601Date, DateTimeUtils.NullDate);
		return (!StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(dataObjectId) && !StringUtils.isNullOrEmpty(dataObjectType));
	}
	
	public DataModelTripPlanEntry() {
	}
	
	public static String sqlForDatabaseTableCreation() {
		return "create table T_TripPlanEntries(" +
				"TPE_Id varchar(24)," +
				"TPE_DataObjectType varchar(16)," +
				"TPE_DataObjectId varchar(16)," +
				"TPE_CreationDateTime varchar(24)," +
				"TPE_AssignedDate varchar(12)," +
				"primary key(TPE_Id))";
	}
	
	public static String sqlForDatabaseTableDrop() {
		return "drop table T_TripPlanEntries";
	}
	
	public String sqlForDatabaseDelete(Database db) {
		return String.format("delete from T_TripPlanEntries where TPE_Id='%s'", db.quote(id));
	}
	
	public static String sqlForDatabaseDeleteByDataObjectAndDate(Database db, String szDataObjectType, String szDataObjectId, Date dtDate) {
		// The date is formatted with the same ISO 8601 date format that insert and update write,
		// so the text comparison matches stored rows; every entry for that object on that day is
		// removed, whatever its id.
		return String.format("delete from T_TripPlanEntries where TPE_DataObjectType='%s' and TPE_DataObjectId='%s' and TPE_AssignedDate='%s'", db.quote(szDataObjectType), db.quote(szDataObjectId), db.quote(DateTimeUtils.dateToString(dtDate, DateTimeUtils.Format.FormatISO8601Date)));
	}
	
	public String sqlForDatabaseUpdate(Database db) {
		return String.format("update T_TripPlanEntries set TPE_DataObjectType='%s',TPE_DataObjectId='%s',TPE_CreationDateTime='%s',TPE_AssignedDate='%s' where TPE_Id='%s'", db.quote(dataObjectType), db.quote(dataObjectId), db.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)), db.quote(DateTimeUtils.dateToString(assignedDate, DateTimeUtils.Format.FormatISO8601Date)), db.quote(id));
	}
	
	public String sqlForDatabaseInsert(Database db) {
		return String.format("insert into T_TripPlanEntries(TPE_Id,TPE_DataObjectType,TPE_DataObjectId,TPE_CreationDateTime,TPE_AssignedDate) values ('%s','%s','%s','%s','%s')", db.quote(id), db.quote(dataObjectType), db.quote(dataObjectId), db.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)), db.quote(DateTimeUtils.dateToString(assignedDate, DateTimeUtils.Format.FormatISO8601Date)));
	}
	
	public static String sqlForDatabaseSelectAllJoinedWithDataObjects(Database db, String szLanguage) {
		// The left join keeps entries whose object has no row in the given language; for those
		// rows the O_ columns come back null.
		return String.format("select * from T_TripPlanEntries left join T_Objects on TPE_DataObjectId=O_Id and TPE_DataObjectType=O_Type and O_Language='%s'", db.quote(szLanguage));
	}
	
	public static String sqlForMissingDataObjectFetch(Database db, String szLanguage) {
		// Type and id are concatenated on both sides, so type "poi" with id "12" is looked up as
		// "poi12" among O_Type||O_Id of that language. Entries with a null or empty type or id are
		// excluded, and results use the aliases Type and Id.
		return String.format("select TPE_DataObjectType as Type,TPE_DataObjectId as Id from T_TripPlanEntries where ((TPE_DataObjectType || TPE_DataObjectId) not in (select (O_Type || O_Id) from T_Objects where O_Language='%s')) and TPE_DataObjectType is not null and TPE_DataObjectType <> '' and TPE_DataObjectId is not null and TPE_DataObjectId <> ''", db.quote(szLanguage));
	}
	
	public String sqlForDatabaseSelectAll(Database db) {
		return "select * from T_TripPlanEntries";
	}
}
