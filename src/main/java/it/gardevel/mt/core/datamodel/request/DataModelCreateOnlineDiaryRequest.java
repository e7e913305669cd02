package it.gardevel.mt.core.datamodel.request;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonObject;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.tools.ByteArray;
import it.up.core.utils.StringUtils;

import java.nio.charset.Charset;

/**
 * Creates an online diary for a Facebook user. After success urlKey holds the key returned by the
 * service.
 */
public class DataModelCreateOnlineDiaryRequest extends DataModelRequest {
	/* OUTPUT PARAMETERS */
	// provided by the service: the online diary url-key identifier
	public String urlKey;

	/* INPUT PARAMETERS */
	// the facebook id that identifies the user
	public String facebookId;
	
	// the first name of the given user
	public String facebookFirstName;

	// the last name of the given user
	public String facebookLastName;
	
	/* CONSTRUCTION */
	public DataModelCreateOnlineDiaryRequest() {
	}
	
	@Override
	public String requestType() {
		return "createOnlineDiary";
	}
	
	/**
	 * Id and names are URL-encoded before being placed in the JSON body, so the server receives
	 * them in encoded form. The login token travels in the query string.
	 */
	@Override
	public boolean buildHttpRequest(JsonHttpRequest r) {
		String szBody = String.format(
				"{\n" +
				"\"fbid\": \"%s\",\n" +
				"\"fbname\": \"%s\",\n" +
				"\"fbsurn\": \"%s\"\n" +
				"}",
				URLUtils.URLEncode(facebookId),
				URLUtils.URLEncode(facebookFirstName),
				URLUtils.URLEncode(facebookLastName)
				);

		// set input data
		r.setMethod(HttpRequest.Method.Post);
		r.setInputData(new ByteArray(szBody.getBytes(Charset.forName("UTF-8"))));
		r.setContentType("application/json");
		
		// create url
		r.setURL(Globals.gardevelDataServiceAPIURL() + "/diario/?" +
				"token=" + URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken())
				);
		
		return true;
	}
	
	/**
	 * A response without "status" counts as OK. Any other status fails with the server's "error"
	 * text, or "Unknown error" when that field is absent.
	 */
	@Override
	public void handleHttpResponse(JsonHttpRequest r) {
		// non-json errors
		if (r.result() != HttpRequest.Result.Succeded) {
			MT.log("ERROR: Online diary creation request failed: " + r.error());
			requestFailed(r.error());
			return;
		}
		
		// verify JSON response
		JsonObject oJson = r.jsonObject();
		if (oJson == null) {
			MT.log("ERROR: Online diary creation request didn't return a valid JSON object");
			requestFailed(I18n.trc("Invalid server response", "DataModelCreateOnlineDiaryRequest"));
			return;
		}
		
		// read result
		if (!oJson.stringField("status", "OK").equals("OK")) {
			String szError = oJson.stringField("error", "Unknown error");
			MT.log("ERROR: Online diary creation request failed: " + szError);
			requestFailed(szError);
			return;
		}
		
		// read url-key of the created diary
		urlKey = oJson.stringField("url_key", "");
		// An OK status without a url_key still fails. So urlKey is non-empty whenever
		// requestSucceeded is reached; on this failure it is left as an empty string.
		if (StringUtils.isNullOrEmpty(urlKey)) {
			MT.log("ERROR: Online diary creation request succeeded but the server didn't provide a valid url_key");
			requestFailed(I18n.trc("Server didn't provide a valid online diary url-key", "DataModelCreateOnlineDiaryRequest"));
			return;
		}
		
		// done
		requestSucceeded();
	}
}
