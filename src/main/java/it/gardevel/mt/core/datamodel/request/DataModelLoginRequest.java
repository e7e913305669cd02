/*
 * Builds and handles the login call to the data service. buildHttpRequest sends the device's
 * unique id on the login URL. handleHttpResponse checks the reply in stages: transport result,
 * JSON body, success flag, then token. It stops at the first problem with requestFailed, and only
 * a non-empty token is handed to DataModel before requestSucceeded is called.
 */
package it.gardevel.mt.core.datamodel.request;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonObject;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.utils.StringUtils;

public class DataModelLoginRequest extends DataModelRequest
{
  /*========================
    === Methods overrides ==
    ========================*/
  
  @Override
  public String requestType()
  {
    return "login";
  }

  
  @Override
  public boolean buildHttpRequest(JsonHttpRequest r)
  {
    //  Create the login request with high priority
    r.setPriority(1000);
    
    //  Build the URL
    r.setURL(Globals.GardevelDataServiceLoginURL + "?apikey=YOUR_API_KEY&id_device=" + URLUtils.URLEncode(DataModel.instance().uniqueDeviceId()));
    
    //  Success
    return true;
  }

  
  @Override
  public void handleHttpResponse(JsonHttpRequest r)
  {
    String szLoginToken;
    JsonObject oJson;
    String szError;
    
    //  If the request failed report the error and return
    if (r.result() != HttpRequest.Result.Succeded)
    {
      MT.log("ERROR: Login request failed: " + r.error());
      requestFailed(r.error());
      return;
    }
    
    //  Extract the valid JSON object
    oJson = r.jsonObject();
    if (oJson == null)
    {
      MT.log("ERROR: Login request didn't return a valid JSON object");
      requestFailed(I18n.trc("Invalid server response", "DataModelLoginRequest"));
      return;
    }
    
    //  Check the result
    if (oJson.booleanField("success", false) == false)
    {
      szError = oJson.stringField("error", "Unknown error");
      MT.log("ERROR: Login request failed: " + szError);
      requestFailed(szError);
      return;
    }
    
    //  Extract the token value
    szLoginToken = oJson.stringField("token", "");
    // A successful reply without a token field also ends here, since the default value is the
    // empty string.
    if (StringUtils.isNullOrEmpty(szLoginToken))
    {
      MT.log("ERROR: The gardevel data service did't return a token");
      requestFailed(I18n.trc("Invalid server response", "DataModelLoginRequest"));
      return;
    }
    
    //  Finally store the login token
    DataModel.instance().loginSucceeded(szLoginToken);
    
    //  Done
    requestSucceeded();
  }
}
