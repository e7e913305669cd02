/*
 * Builds a GPX track description from one JSON object, turning its file, PDF and thumbnail names
 * into absolute URLs.
 */
package it.gardevel.mt.core.datamodel.object;

import it.up.core.database.Recordset;
import it.up.core.json.JsonObject;
import it.up.core.utils.StringUtils;

public class DataModelGPX extends DataModelEntity
{

	public String	language;

	public String	gpxURL;

	public String	pdfURL;

	public String	thumbnailURL;

	public String	title;

	public String	description;

	@Override public boolean readFromRecordset(Recordset oRecordset)
	{
		return false;
	}

	public boolean readFromJSON(JsonObject oObject)
	{

		boolean bResult = false;

		if (oObject != null) {
			gpxURL = StringUtils.unescapeHTML(oObject.stringField("file", ""));
			if (!StringUtils.isNullOrEmpty(gpxURL)) {
				if (!gpxURL.startsWith("http://") && !gpxURL.startsWith("https://")) {
					gpxURL = "http://www.regional-portal.example/" + gpxURL;
				}
				title = StringUtils.unescapeHTML(oObject.stringField("titolo", ""));
				description = StringUtils.unescapeHTML(oObject.stringField("descrizione", ""));
				pdfURL = StringUtils.unescapeHTML(oObject.stringField("pdf", ""));
				if (!StringUtils.isNullOrEmpty(pdfURL)) {
					if (!pdfURL.startsWith("http://") && !pdfURL.startsWith("https://")) {
						pdfURL = "http://www.regional-portal.example/" + pdfURL;
					}
				}
				String szThumbName = StringUtils.unescapeHTML(oObject.stringField("foto", ""));
				if (StringUtils.isNullOrEmpty(szThumbName))szThumbName = StringUtils.unescapeHTML(oObject.stringField("thumbnail", ""));
				if (StringUtils.isNullOrEmpty(szThumbName)) {
					thumbnailURL = "";
				} else if (!szThumbName.startsWith("http://") && !szThumbName.startsWith("https://")) {
					thumbnailURL = "http://www.regional-portal.example/" + szThumbName;
				} else {
					thumbnailURL = szThumbName;
				}
				bResult = true;
			}
		}

		return bResult;
	}

}
