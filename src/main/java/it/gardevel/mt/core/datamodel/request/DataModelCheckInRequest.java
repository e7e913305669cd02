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
 * Posts a check-in for one data object. checkInCount starts at -1 and is set only when the server
 * returns a count.
 */
public class DataModelCheckInRequest extends DataModelRequest {
	/* OUTPUT PARAMETERS */
	// -1: no check-in or failure
	public int checkInCount;
	
	/* INPUT PARAMETERS */
	// the type of resource for which the check-in is to be added
	public String dataObjectType;
	
	// the id of the resource for which the check-in is to be added
	public String dataObjectId;
	
	/* CONSTRUCTION */
	public DataModelCheckInRequest() {
		super();
		checkInCount = -1;
	}
	
	@Override
	public String requestType() {
		return "checkin";
	}
	
	/**
	 * Position goes in "pos" as "&ll=longitude|latitude", longitude first. Locale.US keeps a dot
	 * separator, e.g. 12.5 rather than 12,5. With no known location "pos" is an empty string. The
	 * device id is URL-encoded inside the JSON body; the object id and type are inserted as given.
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
		r.setURL(Globals.gardevelDataServiceAPIURL() + "/checkin/?" +
				"token=" + URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken())
				);
		
		return true;
	}
	
	/**
	 * A response without "status" counts as OK, and a missing "ranking" gives 1. The "duplicated
	 * like" error is still reported as success, with checkInCount left at -1.
	 */
	@Override
	public void handleHttpResponse(JsonHttpRequest r) {
		// non-json errors
		if (r.result() != HttpRequest.Result.Succeded) {
			MT.log("ERROR: Check-in request failed: " + r.error());
			requestFailed(r.error());
			return;
		}
		
		// verify JSON response
		JsonObject oJson = r.jsonObject();
		if (oJson == null) {
			MT.log("ERROR: Check-in request didn't return a valid JSON object");
			requestFailed(I18n.trc("Invalid server response", "DataModelCheckInRequest"));
			return;
		}
		
		// read result
		if (!oJson.stringField("status", "OK").equals("OK")) {
			String szError = oJson.stringField("error", "Unknown error");
			// those errors are accepted as successful responses
			if (szError.equals("duplicated like")) {
				checkInCount = -1;
			}
			else {
				MT.log("ERROR: Check-in request failed: " + szError);
				requestFailed(szError);
				return;
			}
		}
		else {
			// read check-in count
			checkInCount = oJson.intField("ranking", 1);
		}
		
		// done
		requestSucceeded();
	}
}
