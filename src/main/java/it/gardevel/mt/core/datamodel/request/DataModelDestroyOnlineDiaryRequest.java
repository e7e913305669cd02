/*
 * Sends an HTTP DELETE to the data service's diario endpoint for the online diary whose url key
 * OnlineDiaryManager holds, passing the login token as a query parameter. The response is then
 * mapped to requestSucceeded or requestFailed. Three cases fail: a transport result other than
 * Succeded, a body that is not a JSON object, and a status field other than OK.
 */
package it.gardevel.mt.core.datamodel.request;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.internal.OnlineDiaryManager;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonObject;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.utils.StringUtils;

public class DataModelDestroyOnlineDiaryRequest extends DataModelRequest {
	@Override
	public String requestType() {
		return "createOnlineDiary";
	}
	
	@Override
	public boolean buildHttpRequest(JsonHttpRequest r) {
		// set method
		r.setMethod(HttpRequest.Method.Delete);
		
		// flag a missing online diary; the request is still built
		String szUrlKey = OnlineDiaryManager.instance().onlineDiaryUrlKey();
		if (StringUtils.isNullOrEmpty(szUrlKey)) {
			error = I18n.trc("There is no online diary to destroy", "DataModelDestroyOnlineDiaryRequest");
		}
		
		// create url
		r.setURL(Globals.gardevelDataServiceAPIURL() + "/diario/" + szUrlKey + "/?" +
				"token=" + URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken())
				);
		
		return true;
	}
	
	@Override
	public void handleHttpResponse(JsonHttpRequest r) {
		// non-json errors
		if (r.result() != HttpRequest.Result.Succeded) {
			MT.log("ERROR: Online diary deletion request failed: " + r.error());
			// The transport error text is passed on unchanged as the failure message.
			requestFailed(r.error());
			return;
		}
		
		// verify JSON response
		JsonObject oJson = r.jsonObject();
		if (oJson == null) {
			MT.log("ERROR: Online diary deletion request didn't return a valid JSON object");
			requestFailed(I18n.trc("Invalid server response", "DataModelDestroyOnlineDiaryRequest"));
			return;
		}
		
		// read result
		if (!oJson.stringField("status", "OK").equals("OK")) {
			// An absent status defaults to OK, so only an explicit non-OK status reaches here; an
			// absent error field yields Unknown error.
			String szError = oJson.stringField("error", "Unknown error");
			MT.log("ERROR: Online diary deletion request failed: " + szError);
			requestFailed(szError);
			return;
		}
		
		// done
		requestSucceeded();
	}
}
