package it.gardevel.mt.core.datamodel.request;

import android.location.Location;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonObject;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.tools.ByteArray;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Posts a like for one data object. likeCount starts at -1 and is set only when the server returns
 * a count.
 */
public class DataModelLikeRequest extends DataModelRequest {
	/* OUTPUT PARAMETERS */
	// -1: no like or failure
	public int likeCount;
	
	/* INPUT PARAMETERS */
	// the type of resource for which like is to be added
	public String dataObjectType;
	
	// the id of the resource for which like is to be added
	public String dataObjectId;
	
	/* CONSTRUCTION */
	public DataModelLikeRequest() {
		super();
		likeCount = -1;
	}
	
	@Override
	public String requestType() {
		return "like";
	}
	
	/**
	 * Position goes in "pos" as "&ll=longitude|latitude", longitude first. Locale.US keeps a dot
	 * decimal separator. With no known location "pos" is empty. Object id and type are inserted
	 * into the JSON as given; only the device id is URL-encoded.
	 */
	@Override
	public boolean buildHttpRequest(JsonHttpRequest r) {
		String szLL = "";
		Location l = MT.instance().lastKnownLocation();
		if (l != null) {
			szLL = String.format(Locale.US, "&ll=%f|%f", Double.valueOf(l.getLongitude()), Double.valueOf(l.getLatitude()));
		}
		
		String szBody = String.format(
				"{\n" +
				"\"id\": \"%s\",\n" +
				"\"tipo\": \"%s\",\n" +
				"\"id_user\": \"%s\",\n" +
				"\"pos\": \"%s\"\n" +
				"}",
				dataObjectId,
				dataObjectType,
				URLUtils.URLEncode(DataModel.instance().uniqueDeviceId()),
				szLL
				);

		// set input data
		r.setMethod(HttpRequest.Method.Post);
		r.setInputData(new ByteArray(szBody.getBytes(Charset.forName("UTF-8"))));
		r.setContentType("application/json");
		
		// create URL
		r.setURL(Globals.gardevelDataServiceAPIURL() + "/like/?" +
				"token=" + URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken())
				);
		
		return true;
	}
	
	/**
	 * A response without "status" counts as OK, and a missing "ranking" gives 1. "duplicated like"
	 * is reported as success with likeCount at -1; any other error fails the request.
	 */
	@Override
	public void handleHttpResponse(JsonHttpRequest r) {
		// non-json errors
		if (r.result() != HttpRequest.Result.Succeded) {
			MT.log("ERROR: Like request failed: " + r.error());
			requestFailed(r.error());
			return;
		}
		
		// verify JSON response
		JsonObject oJson = r.jsonObject();
		if (oJson == null) {
			MT.log("ERROR: Like request didn't return a valid JSON object");
			requestFailed(I18n.trc("Invalid server response", "DataModelLikeRequest"));
			return;
		}
		
		// read result
		if (!oJson.stringField("status", "OK").equals("OK")) {
			String szError = oJson.stringField("error", "Unknown error");
			// those errors are accepted as successful responses
			if (szError.equals("duplicated like")) {
				likeCount = -1;
			}
			else {
				MT.log("ERROR: Search request failed: " + szError);
				requestFailed(szError);
				return;
			}
		}
		else {
			// read like count
			likeCount = oJson.intField("ranking", 1);
		}
		
		// done
		requestSucceeded();
	}
}
