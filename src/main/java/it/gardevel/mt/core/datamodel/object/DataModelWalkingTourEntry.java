/*
 * Maps walking-tour entries to rows of T_WalkingTourEntries. Each entry points to a data object by
 * type and id and has a creation timestamp, but no assigned day. Rows are read through
 * readFromRecordset, and the other methods build SQL strings for DDL, keyed insert, update and
 * delete, and deleting by object. They also build a join with T_Objects in one language and a list
 * of referenced objects absent in that language.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Database;
import it.up.core.database.Recordset;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Date;

public class DataModelWalkingTourEntry extends DataModelEntity {
	/* database-persistable fields */
	public String id;
	public String dataObjectId;
	public String dataObjectType;
	/**
	 * Stored as ISO 8601 date-time text in a 24-character column; insert, update and read all use
	 * FormatISO8601DateTime.
	 */
	public Date creationDateTime;
	
	
	/**
	 * Missing columns become empty strings and an unparsable timestamp becomes
	 * DateTimeUtils.NullDate. It returns false unless id, dataObjectId and dataObjectType are all
	 * non-empty.
	 */
	@Override
	public boolean readFromRecordset(Recordset rs) {
		id = rs.stringField("WTE_Id", "");
		dataObjectId = rs.stringField("WTE_DataObjectId", "");
		dataObjectType = rs.stringField("WTE_DataObjectType", "");
		creationDateTime = DateTimeUtils.stringToDate(rs.stringField("WTE_CreationDateTime", ""), DateTimeUtils.Format.FormatISO8601DateTime, DateTimeUtils.NullDate);
		return (!StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(dataObjectId) && !StringUtils.isNullOrEmpty(dataObjectType));
	}
	
	public DataModelWalkingTourEntry() {
	}
	
	public static String sqlForDatabaseTableCreation() {
		return "create table T_WalkingTourEntries(" +
				"WTE_Id varchar(24)," +
				"WTE_DataObjectType varchar(16)," +
				"WTE_DataObjectId varchar(16)," +
				"WTE_CreationDateTime varchar(24)," +
				"primary key(WTE_Id))";
	}
	
	public static String sqlForDatabaseTableDrop() {
		return "drop table T_WalkingTourEntries";
	}
	
	public String sqlForDatabaseDelete(Database db) {
		return String.format("delete from T_WalkingTourEntries where WTE_Id='%s'", db.quote(id));
	}
	
	public static String sqlForDatabaseDeleteByDataObject(Database db, String szDataObjectType, String szDataObjectId) {
		// Matches on type and id only, so every entry referring to that object is deleted in one
		// statement, whatever its id.
		return String.format("delete from T_WalkingTourEntries where WTE_DataObjectType='%s' and WTE_DataObjectId='%s'", db.quote(szDataObjectType), db.quote(szDataObjectId));
	}
	
	public String sqlForDatabaseUpdate(Database db) {
		return String.format("update T_WalkingTourEntries set WTE_DataObjectType='%s',WTE_DataObjectId='%s',WTE_CreationDateTime='%s' where WTE_Id='%s'", db.quote(dataObjectType), db.quote(dataObjectId), db.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)), db.quote(id));
	}
	
	public String sqlForDatabaseInsert(Database db) {
		return String.format("insert into T_WalkingTourEntries(WTE_Id,WTE_DataObjectType,WTE_DataObjectId,WTE_CreationDateTime) values ('%s','%s','%s','%s')", db.quote(id), db.quote(dataObjectType), db.quote(dataObjectId), db.quote(DateTimeUtils.dateToString(creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime)));
	}
	
	public static String sqlForDatabaseSelectAll(Database db) {
		return "select * from T_WalkingTourEntries";
	}

	public static String sqlForDatabaseSelectAllJoinedWithDataObjects(Database db, String szLanguage) {
		// Entries whose object lacks a row in the requested language are still returned, with null
		// O_ columns.
		return String.format("select * from T_WalkingTourEntries left join T_Objects on WTE_DataObjectId=O_Id and WTE_DataObjectType=O_Type and O_Language='%s'", db.quote(szLanguage));
	}
	
	public static String sqlForMissingDataObjectFetch(Database db, String szLanguage) {
		// The concatenation example: type "poi" and id "12" are compared as "poi12" with
		// O_Type||O_Id. Rows with a null or empty type or id are left out, and the output columns
		// are aliased Type and Id.
		return String.format("select WTE_DataObjectType as Type,WTE_DataObjectId as Id from T_WalkingTourEntries where ((WTE_DataObjectType || WTE_DataObjectId) not in (select (O_Type || O_Id) from T_Objects where O_Language='%s')) and WTE_DataObjectType is not null and WTE_DataObjectType <> '' and WTE_DataObjectId is not null and WTE_DataObjectId <> ''", db.quote(szLanguage));
	}
}
