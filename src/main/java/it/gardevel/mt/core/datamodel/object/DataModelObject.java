/*
 * Holds one content item decoded from a JSON object, either directly or from its cached copy in
 * T_Objects, and builds the SQL for that cache table. Both read methods keep the whole JSON as
 * fullJSONObject and derive title, descriptions, image and thumbnail URLs and coordinates from it.
 * Only the recordset path also loads the like and check-in state from its own columns. Rows are
 * keyed by id, type and language together, so one item is cached once per language. The field
 * getters and preferredDescription depend on fullJSONObject, so a read method must run first.
 */
package it.gardevel.mt.core.datamodel.object;

import it.gardevel.mt.Globals;
import it.up.core.database.Database;
import it.up.core.database.Recordset;
import it.up.core.json.JsonObject;
import it.up.core.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public class DataModelObject extends DataModelEntity
{

	public String	id								= "";

	public String	type								= "";

	public String	language							= "";

	public String	title							= "";

	public String	shortDescription				= "";

	public String	description					= "";

	public String	thumbnailURL					= "";

	public String	imageURL						= "";
																
	public List<String>  imageURLs;

	/**
	 * Serialized form of fullJSONObject: insert and update write it to O_FullJSON, and
	 * readFromRecordset parses it back.
	 */
	public String	fullJSON							= "";

	public JsonObject fullJSONObject = null;

	/**
	 * Parsed lazily from the "extra" string inside fullJSONObject. Each read or copy resets it to
	 * null so it is rebuilt from the new JSON.
	 */
	public JsonObject extraJSONObject = null;

	public double	latitude							= 0.0;

	public double	longitude							= 0.0;

	public boolean	liked								= false;

	public boolean	checkedIn						= false;

	public int		likeCount						= 0;

	public int		checkInCount					= 0;

	public Object	 payload	= null;

	/**
	 * Shares the same fullJSONObject instance instead of cloning it, and resets extraJSONObject so
	 * it is parsed again on demand. A null argument leaves this object unchanged.
	 */
	public void copyFrom(DataModelObject ob)
	{
		if (ob != null) {
			fullJSON = ob.fullJSON;
			fullJSONObject = ob.fullJSONObject;
			extraJSONObject = null;
			id = ob.id;
			type = ob.type;
			language = ob.language;
			title = ob.title;
			description = ob.description;
			shortDescription = ob.shortDescription;
			imageURL = ob.imageURL;
			thumbnailURL = ob.thumbnailURL;
			checkInCount = ob.checkInCount;
			likeCount = ob.likeCount;
			checkedIn = ob.checkedIn;
			liked = ob.liked;
			latitude = ob.latitude;
			longitude = ob.longitude;
		}
	}

	/**
	 * Matches type exactly and case-sensitively, so "articolo", null or any other value falls back
	 * to "POI".
	 */
	public String googleAnalyticsCategory()
	{
		if (type == null) return "POI";
		if (type.equals("articoli")) {
			return "Articoli";
		} else if (type.equals("itinerari")) {
			return "Itinerari";
		} else {
			return "POI";
		}
	}

	/**
	 * Prefers description or shortDescription and falls back to the other when the preferred one
	 * is null or empty. Types are tested by prefix, so "articoli" and "articolo" both qualify.
	 * Needs a non-null type and, for other types, fullJSONObject for the "cat1" lookup. Example:
	 * type "poi" with cat1 "mangiare_x" prefers description, while any other cat1 prefers
	 * shortDescription.
	 */
	public String preferredDescription()
	{

		boolean bUseLongDescription = false;

		// Longer description for articles, itineraries, covers and some categories
		if (
			!type.startsWith("articol") &&
			!type.startsWith("itinerari") &&
			!type.startsWith("copertina")
		) {
			String szCat1 = customFieldAsString("cat1", "");
			if (
				szCat1.startsWith("copertina") ||
				szCat1.startsWith("articol") ||
				szCat1.startsWith("dormire") ||
				szCat1.startsWith("mangiare") ||
				szCat1.startsWith("cose_da_fare") ||
				szCat1.startsWith("itinerari")
			) {
				bUseLongDescription = true;
			}
		} else {
			bUseLongDescription = true;
		}

		String szResult;

		if (bUseLongDescription) {
			if (!StringUtils.isNullOrEmpty(description)) {
				szResult = description;
			} else {
				szResult = shortDescription;
			}
		} else {
			if (!StringUtils.isNullOrEmpty(shortDescription)) {
				szResult = shortDescription;
			} else {
				szResult = description;
			}
		}

		return szResult;
	}

	/**
	 * Reads a top-level key of fullJSONObject, which one of the read methods must have set.
	 */
	public String customFieldAsString(String szKey, String szDefault)
	{
		return fullJSONObject.stringField(szKey, szDefault);
	}

	/**
	 * The parse is cached after the first call. If decodeExtra leaves extraJSONObject null,
	 * szDefault is returned and the next call parses again.
	 */
	public String extraFieldAsString(String szKey, String szDefault)
	{
		if (extraJSONObject == null) {
			decodeExtra();
			if (extraJSONObject == null) return szDefault;
		}
		return extraJSONObject.stringField(szKey, szDefault);
	}

	private void decodeExtra()
	{
		String szExtraJSON = fullJSONObject.stringField("extra", "");
		extraJSONObject = JsonObject.parse(szExtraJSON);
	}

	/**
	 * Returns false only for a null object; any other object is accepted, even without an id.
	 * Relative image names get a gallery base URL, and thumbnails get its thumbnail subfolder.
	 * Example: image "a.jpg" with no thumbnail yields a thumbnail URL ending in thumbnail/a.jpg.
	 * language is left as it was, yet it is part of the key used by the SQL builders.
	 */
	public boolean readFromJSON(JsonObject oObject)
	{

		boolean bResult = false;

		if (oObject != null) {
			fullJSON = oObject.toString();
			fullJSONObject = oObject;
			extraJSONObject = null;

			id               = oObject.stringField("id", "");
			type             = oObject.stringField("tipo", "");
			title            = StringUtils.unescapeHTML(oObject.stringField("titolo", ""));
			description      = StringUtils.unescapeHTML(oObject.stringField("descrizione", ""));
			shortDescription = StringUtils.unescapeHTML(oObject.stringField("descrizione_breve", ""));
			String szImageName = StringUtils.unescapeHTML(oObject.stringField("immagine", ""));

			if (StringUtils.isNullOrEmpty(szImageName)) {
				imageURL = "";
			} else if (!szImageName.startsWith("http://") && !szImageName.startsWith("https://")) {
				imageURL = "http://www.media-host.example/uploads/gallerie/" + szImageName;
			} else {
				imageURL = szImageName;
			}

			// Falls back to the main image when no thumbnail is given
			String szThumbName;
			// For this application kind, a leading comma leaves an empty first entry, which then
			// falls back to the main image like a missing thumbnail.
			if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga) {
				// The thumbnail field may hold a comma-separated list; only the first entry is used
				List<String> imageThumbURLs = Arrays.asList(
						StringUtils.unescapeHTML(oObject.stringField("thumbnail", "")).split(","));
				szThumbName = imageThumbURLs.get(0);
			} else {
				szThumbName = StringUtils.unescapeHTML(oObject.stringField("thumbnail", ""));
			}
			if (StringUtils.isNullOrEmpty(szThumbName)) {
				szThumbName = szImageName;
			}
			if (StringUtils.isNullOrEmpty(szThumbName)) {
				thumbnailURL = "";
			} else if (!szThumbName.startsWith("http://") && !szThumbName.startsWith("https://")) {
				thumbnailURL = "http://www.media-host.example/uploads/gallerie/thumbnail/" + szThumbName;
			} else {
				thumbnailURL = szThumbName;
			}
			checkInCount     = oObject.intField("checkins", 0);
			likeCount        = oObject.intField("likes", 0);
			// Not read from the JSON; only readFromRecordset restores them from the cached row.
			checkedIn        = false;
			liked            = false;
			latitude         = oObject.doubleField("lat", 0.0);
			longitude        = oObject.doubleField("lon", 0.0);

			bResult          = true;
		}

		return bResult;
	}

	/**
	 * Returns true only when O_Id, O_Type and O_Language are all non-empty. If an earlier check
	 * fails, the values already assigned, such as fullJSONObject and id, stay in place. Counts and
	 * flags come from their own columns, while text, images and coordinates come from the stored
	 * JSON.
	 */
	@Override public boolean readFromRecordset(Recordset oRecordset)
	{

		boolean bResult = false;

		fullJSON = oRecordset.stringField("O_FullJSON", "");
		if (fullJSON != null) {
			fullJSONObject = JsonObject.parse(fullJSON);
			extraJSONObject = null;
			id               = oRecordset.stringField("O_Id", "");
			if (!StringUtils.isNullOrEmpty(id)) {
				type             = oRecordset.stringField("O_Type", "");
				if (!StringUtils.isNullOrEmpty(type)) {
					language         = oRecordset.stringField("O_Language", "");
					if (!StringUtils.isNullOrEmpty(language)) {
						title            = StringUtils.unescapeHTML(fullJSONObject.stringField("titolo", ""));
						description      = StringUtils.unescapeHTML(fullJSONObject.stringField("descrizione", ""));
						shortDescription = StringUtils.unescapeHTML(fullJSONObject.stringField("descrizione_breve", ""));
						String szImageName = StringUtils.unescapeHTML(fullJSONObject.stringField("immagine", ""));
						if (StringUtils.isNullOrEmpty(szImageName)) {
							imageURL = "";
						} else if (!szImageName.startsWith("http://") && !szImageName.startsWith("https://")) {
							imageURL = "http://www.media-host.example/uploads/gallerie/" + szImageName;
						} else {
							imageURL = szImageName;
						}

						// Falls back to the main image when no thumbnail is given
						String szThumbName = StringUtils.unescapeHTML(fullJSONObject.stringField("thumbnail", ""));
						if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga) {
							// The thumbnail field may hold a comma-separated list; only the first entry is used
							szThumbName = szThumbName.split(",")[0];
						}
						if (StringUtils.isNullOrEmpty(szThumbName)) {
							szThumbName = szImageName;
						}
						if (StringUtils.isNullOrEmpty(szThumbName)) {
							thumbnailURL = "";
						} else if (!szThumbName.startsWith("http://") && !szThumbName.startsWith("https://")) {
							thumbnailURL = "http://www.media-host.example/uploads/gallerie/thumbnail/" + szThumbName;
						} else {
							thumbnailURL = szThumbName;
						}
						checkInCount     = oRecordset.intField("O_CheckInCount", 0);
						likeCount        = oRecordset.intField("O_LikeCount", 0);
						checkedIn        = oRecordset.intField("O_CheckedIn", 0) != 0;
						liked            = oRecordset.intField("O_Liked", 0) != 0;
						latitude         = fullJSONObject.doubleField("lat", 0.0);
						longitude        = fullJSONObject.doubleField("lon", 0.0);

						bResult          = true;
					}
				}
			}
		}

		return bResult;

	}

	/**
	 * The key spans id, type and language, so each statement below addresses a row by all three.
	 */
	public static String sqlForDatabaseTableCreation()
	{
		return "create table T_Objects(O_Id varchar(8),O_Type varchar(16),O_Language varchar(16),O_FullJSON text,O_LikeCount int,O_CheckInCount int,O_Liked bit,O_CheckedIn bit,primary key(O_Id,O_Type,O_Language))";
	}

	public static String sqlForDatabaseTableDrop()
	{
		return "drop table T_Objects";
	}

	public String sqlForDatabaseDelete(Database oDatabase)
	{
		return String.format("delete from T_Objects where O_Id='%s' and O_Type='%s' and O_Language='%s'",
				oDatabase.quote(id),
				oDatabase.quote(type),
				oDatabase.quote(language));
	}

	/**
	 * An update matching no row changes nothing, so new items need sqlForDatabaseInsert instead.
	 */
	public String sqlForDatabaseUpdate(Database oDatabase)
	{
		return String.format("update T_Objects set O_FullJSON='%s',O_LikeCount=%d,O_CheckInCount=%d,O_Liked=%d,O_CheckedIn=%d where O_Id='%s' and O_Type='%s' and O_Language='%s'",
				oDatabase.quote(fullJSON),
				likeCount,
				checkInCount,
				liked ?1:0,
				checkedIn?1:0,
				oDatabase.quote(id),
				oDatabase.quote(type),
				oDatabase.quote(language));
	}

	/**
	 * Inserting an id, type and language that already exist fails on the composite primary key.
	 */
	public String sqlForDatabaseInsert(Database oDatabase)
	{
		return String.format("insert into T_Objects(O_Id,O_Type,O_Language,O_FullJSON,O_LikeCount,O_CheckInCount,O_Liked,O_CheckedIn) values ('%s','%s','%s','%s',%d,%d,%d,%d)",
				oDatabase.quote(id),
				oDatabase.quote(type),
				oDatabase.quote(language),
				oDatabase.quote(fullJSON),
				likeCount,
				checkInCount,
				liked?1:0,
				checkedIn?1:0);

	}

	public String sqlForDatabaseSelect(Database oDatabase)
	{
		return String.format("select * from T_Objects where O_Id='%s' and O_Type='%s' and O_Language='%s'",
				oDatabase.quote(id),
				oDatabase.quote(type),
				oDatabase.quote(language));
	}

	public static String sqlForDatabaseSelectByTypeAndLanguage(String szType, String szLanguage, Database oDatabase)
	{
		return String.format("select * from T_Objects where O_Type='%s' and O_Language='%s'",
				oDatabase.quote(szType),
				oDatabase.quote(szLanguage));
	}

	public static String sqlForDatabaseSelectByTypeIdAndLanguage(String szType, String szId, String szLanguage, Database oDatabase)
	{
		return String.format("select * from T_Objects where O_Type='%s' and O_Id='%s' and O_Language='%s'",
				oDatabase.quote(szType),
				oDatabase.quote(szId),
				oDatabase.quote(szLanguage));
	}

	public static String sqlForDatabaseDeleteByTypeAndLanguage(String szType, String szLanguage, Database oDatabase)
	{
		return String.format("delete from T_Objects where O_Type='%s' and O_Language='%s'",
				oDatabase.quote(szType),
				oDatabase.quote(szLanguage));
	}

}
