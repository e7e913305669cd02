package it.gardevel.mt.core.datamodel.request;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelGPX;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonArray;
import it.up.core.json.JsonObject;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * Fetches GPX descriptors for one language, optionally filtered by route type. results is replaced
 * only once the response passes every check.
 */
public class DataModelGPXRequest extends DataModelRequest {
	/* OUTPUT PARAMETERS */
	// ArrayList<DataModelGPX>: the list of returned items
	public ArrayList<DataModelGPX> results;
	
	/* INPUT PARAMETERS */
	// the language in which results should be downloaded;
	// if null or empty, the global language obtained from the DataModel will be used
	public String language;
	
	// the type-of-route filter to be applied to the results;
	// -1: do not apply the iTipoPercorso filter
	public int iTipoPercorso;
	
	
	/* CONSTRUCTION */
	public DataModelGPXRequest() {
		super();
		iTipoPercorso = -1;
	}
	
	@Override
	public String requestType() {
		return "gpx";
	}
	
	/**
	 * Example: language "it" and iTipoPercorso 2 give
	 * ".../gpx/?q=lang:it&token=...&tipopercorso=2". The language is not URL-encoded. Only -1
	 * disables the filter, so 0 is sent as a filter value.
	 */
	@Override
	public boolean buildHttpRequest(JsonHttpRequest r) {
		// create descriptor query, only requesting items of the given language
		String szLanguage = language;
		if (StringUtils.isNullOrEmpty(szLanguage)) {
			szLanguage = DataModel.instance().language();
		}
		String szUrl = Globals.gardevelDataServiceAPIURL() + "/gpx/?" +
				"q=lang:" + szLanguage + 
				"&token=" + URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken())
				;
		
		// add tipo-percorso filter
		if (iTipoPercorso != -1) {
			szUrl += "&tipopercorso=" + Integer.toString(iTipoPercorso);
		}
		
		r.setURL(szUrl);
		return true;
	}
	
	@Override
	public void handleHttpResponse(JsonHttpRequest r) {
		// non-json errors
		if (r.result() != HttpRequest.Result.Succeded) {
			MT.log("ERROR: GPX request failed: " + r.error());
			requestFailed(r.error());
			return;
		}
		
		// verify JSON response
		JsonObject oJson = r.jsonObject();
		if (oJson == null) {
			MT.log("ERROR: GPX request didn't return a valid JSON object");
			requestFailed(I18n.trc("Invalid server response", "DataModelGPXRequest"));
			return;
		}
		
		// read result
		if (!oJson.stringField("status", "OK").equals("OK")) {
			String szError = oJson.stringField("error", "Unknown error");
			MT.log("ERROR: GPX request failed: " + szError);
			requestFailed(szError);
			return;
		}
		
		// get meta
		JsonObject oMeta = oJson.objectField("meta");
		// "meta" must be present for the response to be accepted, even though none of its fields
		// are read.
		if (oMeta == null) {
			MT.log("ERROR: GPX request didn't return a 'meta' sub-object");
			requestFailed(I18n.trc("Invalid server response", "DataModelGPXRequest"));
			return;
		}
		
		// get objects array
		JsonArray oObjects = oJson.arrayField("objects");
		if (oObjects == null) {
			MT.log("ERROR: GPX request didn't return an 'objects' sub-array");
			requestFailed(I18n.trc("Invalid server response", "DataModelGPXRequest"));
			return;
		}

		// objects
		results = new ArrayList<DataModelGPX>();
		int l = oObjects.count();
		for (int i=0; i<l; i++) {
			// get ob
			JsonObject oo = oObjects.objectEntry(i);
			if (oo == null) {
				MT.log("WARNING: GPX request returned a null object at index " + Integer.toString(i));
				continue;
			}
			DataModelGPX ob = new DataModelGPX();
			if (!ob.readFromJSON(oo)) {
				MT.log("WARNING: GPX request returned an unparsable object at index " + Integer.toString(i));
				continue;
			}

			// add ob
			if (!StringUtils.isNullOrEmpty(language)) {
				// caller specifically requested language
				ob.language = language;
			}
			else {
				// set object's language to the global language
				ob.language = DataModel.instance().language();
			}
			results.add(ob);
		}
		
		// done
		requestSucceeded();
	}
}
