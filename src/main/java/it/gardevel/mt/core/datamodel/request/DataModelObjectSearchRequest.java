/*
 * Builds a search query from the public filter fields, sends it with the stored login token, and
 * parses the paged reply into DataModelObject results. Callers set the filter fields before the
 * request is built. buildHttpRequest joins each set filter as a "name:value" block through
 * mergeQueryString, always includes a language block, and appends offset, page size, token and,
 * when known, the device's last location. handleHttpResponse updates recordOffset and
 * totalRecordCount from the reply's meta object, fills results, and optionally passes them through
 * DataModel's object cache before notifying listeners.
 */
package it.gardevel.mt.core.datamodel.request;

import android.location.Location;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.up.core.i18n.I18n;
import it.up.core.json.JsonArray;
import it.up.core.json.JsonObject;
import it.up.core.location.LatLong;
import it.up.core.net.URLUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DataModelObjectSearchRequest extends DataModelRequest
{
  /*========================
    === Inner classes     ==
    ========================*/

  public class TypeAndId
  {
    public String type;
    public String id;
  }
  
  /*========================
    === Member data       ==
    ========================*/

  public String                      type                         = "";
  public ArrayList<TypeAndId>        objectTypesAndIds            = null;
  public String                      category1                    = "";
  public String                      category2                    = "";
  public String                      category3                    = "";
  public boolean                     filterItinerariesForSightSeeing = false;
  public String                      keywords                     = "";
  public String                      language                     = "";
  public LatLong                     locationToSortByDistanceFrom = null;
  public LatLong                     boundingBoxSouthWest         = null;
  public LatLong                     boundingBoxNorthEast         = null;
  public int                         recordOffset                 = 0;
  public int                         recordsPerPage               = 50;
  /**
   * With 1 the query asks for filterflag 2, and with any other value except -1 it asks for 1|2
   * (see buildHttpRequest).
   */
  public int                         euroVelo8Filter              = -1; // -1: No filter 
  public boolean                     autoCacheResults             = true;
  
  /**
   * Filled by handleHttpResponse; it stays null until a reply with an objects array arrives.
   */
  public ArrayList<DataModelObject>  results                      = null;
  /**
   * Read from the reply's meta.total_count, defaulting to 1 when that field is absent.
   */
  public int                         totalRecordCount             = 0;
  
  
  /*========================
    === Methods overrides ==
    ========================*/
  
  @Override
  public String requestType()
  { return "search"; }
  
  
  public TypeAndId createTypeAndId(String szType, String szId)
  {
	TypeAndId tai = new TypeAndId();
	tai.type = szType;
	tai.id = szId;
	
	return tai;
  } 

  
  /**
   * Appends "name:data" to the comma-separated query. For example, merging ("", "cat1", "x") gives
   * "cat1:x", and then merging "key" with "a|b" gives "cat1:x,key:a|b".
   */
  private String mergeQueryString(String szQuery, String szParameter, String szData)
  {
    String szBlock;
    
    //  Build the query block
    szBlock = szParameter + ":" + szData;
    
    //  Append the block
    if (StringUtils.isNullOrEmpty(szQuery) == false)
      szQuery = szQuery + "," + szBlock;
    else
      szQuery = szBlock;
    
    //  Done
    return szQuery;
  }
  
  
  @Override
  public boolean buildHttpRequest(JsonHttpRequest r)
  {
    String szURL;
    String szQuery;
    String szBlock;
    String[] aKeywords;
    String szKeys;
    Location l;
    String szLL;
    String szToken;
    
    //  Prepare the query string
    szQuery = "";
    if (StringUtils.isNullOrEmpty(type) == false)
      szQuery = mergeQueryString(szQuery, "tipo", URLUtils.URLEncode(type));
    if (StringUtils.isNullOrEmpty(category1) == false)
      szQuery = mergeQueryString(szQuery, "cat1", URLUtils.URLEncode(category1));
    if (StringUtils.isNullOrEmpty(category2) == false)
      szQuery = mergeQueryString(szQuery, "cat2", URLUtils.URLEncode(category2));
    if (StringUtils.isNullOrEmpty(category3) == false)
      szQuery = mergeQueryString(szQuery, "cat3", URLUtils.URLEncode(category3));
    if (StringUtils.isNullOrEmpty(keywords) == false)
    {
      szKeys = "";
      // Keywords are split on runs of spaces and the characters , | & / :, so "bike, lake" becomes
      // "bike" and "lake" and is sent as "key:bike|lake".
      aKeywords = keywords.split("[ ,|&/:]+");
      for (String k : aKeywords)
      {
        if (szKeys.isEmpty() == false)
          szKeys += "|";
        szKeys += URLUtils.URLEncode(k);
      }
      szQuery = mergeQueryString(szQuery, "key", szKeys);
    }

    // The filterflag block is never added for the ReggeDeiGonzaga app kind.
    if (Globals.ApplicationKind != Globals.AppKind.ReggeDeiGonzaga)
    {
      // For sightseeing, the value -1 gives filterflag 0|1. Otherwise 1 gives 2, and any other
      // value gives 1|2.
      if (filterItinerariesForSightSeeing)
      {
    	  if (euroVelo8Filter != -1)
    		  szQuery = mergeQueryString(szQuery, "filterflag", euroVelo8Filter==1?"2":"1|2");
    	  else
    		  szQuery = mergeQueryString(szQuery, "filterflag", "0|1");
      }
      else
      {
      
    	  // Without the sightseeing filter, filterflag is added only when euroVelo8Filter is not
    	  // -1.
    	  if (euroVelo8Filter != -1)
    		  
    	  szQuery = mergeQueryString(szQuery, "filterflag", euroVelo8Filter==1?"2":"1|2"); 
      
      }
    }
    
    
    
    // Both corners are needed, and Locale.US forces a dot as decimal separator, keeping the comma
    // free as the block separator. Values go longitude first: SW (lat 45, lon 11) and NE (lat
    // 45.5, lon 11.5) give "bbox:11.000000|45.000000|11.500000|45.500000".
    if ((boundingBoxNorthEast != null) && (boundingBoxSouthWest != null))
      szQuery = mergeQueryString(szQuery, "bbox", String.format(Locale.US, "%f|%f|%f|%f", 
          boundingBoxSouthWest.longitude, boundingBoxSouthWest.latitude,
          boundingBoxNorthEast.longitude, boundingBoxNorthEast.latitude));
    if (locationToSortByDistanceFrom != null)
      szQuery = mergeQueryString(szQuery, "dist", String.format(Locale.US, "%f|%f", 
          locationToSortByDistanceFrom.longitude, locationToSortByDistanceFrom.latitude));
    
    //  If the query isn't empty add the language spec
    if (StringUtils.isNullOrEmpty(szQuery) == false)
    {
      if (StringUtils.isNullOrEmpty(this.language) == false)
        szQuery = mergeQueryString(szQuery, "lang", this.language);
      else
        szQuery = mergeQueryString(szQuery, "lang", DataModel.instance().language());
    }
    
    // Each pair becomes its own "lang:..,tipo:..,id:.." block, and blocks are joined with "%25",
    // an encoded percent sign. With language it and no filters, the pairs (poi,7) and (poi,9) give
    // "lang:it,tipo:poi,id:7%25lang:it,tipo:poi,id:9".
    if (objectTypesAndIds != null && objectTypesAndIds.size()>0)
    {

      for(TypeAndId tai : objectTypesAndIds)
      {
    	szBlock = "";
    	
    	if (StringUtils.isNullOrEmpty(this.language) == false)
            szBlock = mergeQueryString(szBlock, "lang", this.language);
          else
        	szBlock = mergeQueryString(szBlock, "lang", DataModel.instance().language());
    	
    	szBlock = mergeQueryString(szBlock, "tipo", tai.type);
    	szBlock = mergeQueryString(szBlock, "id", tai.id);
    	
    	if (StringUtils.isNullOrEmpty(szQuery) == false)
            szQuery = szQuery + "%25";
        szQuery = szQuery + szBlock;
      }
    }
    
    
    // The query is still empty here only when no filter and no pairs were given, so the request
    // still carries a language.
    if (StringUtils.isNullOrEmpty(szQuery))
    {
      if (StringUtils.isNullOrEmpty(this.language) == false)
          szQuery = mergeQueryString(szQuery, "lang", this.language);
        else
          szQuery = mergeQueryString(szQuery, "lang", DataModel.instance().language());
    }
    
    
    
    szLL = "";
    // The last known location, when available, is sent as ll with longitude first.
    l = MT.instance().lastKnownLocation();
    if (l != null)
      szLL = String.format(Locale.US, "&ll=%f|%f", l.getLongitude(), l.getLatitude());

    
    //  Build the URL
    szToken = URLUtils.URLEncode(DataModel.instance().gardevelServiceLoginToken());
    // The token is URL-encoded, and the same encoded form is used below to mask it in the log
    // line.
    szURL = 
      Globals.gardevelDataServiceAPIURL() + "/elementi/?" + 
      "q="       + szQuery + 
      "&offset=" + Integer.toString(recordOffset) + 
      "&limit="  + Integer.toString(recordsPerPage) +
      "&token="  + szToken + szLL;
    
    //  For debugging (the login token is masked)
    if (Globals.EnableLogging)
      MT.log("Starting search for '" + szURL.replace("&token=" + szToken, "&token=***") + "'");
      
    r.setURL(szURL);
    
    //  Done
    return true;
  }

  
  @Override
  public void handleHttpResponse(JsonHttpRequest r)
  {
    JsonObject oJson;
    JsonObject oMeta;
    JsonArray oObjects;
    JsonObject oo;
    DataModelObject ob;
    String szError;
    int l, i;
    
    //  If the request failed report the error and return
    if (r.result() != HttpRequest.Result.Succeded)
    {
      MT.log("ERROR: Search request failed: " + r.error());
      requestFailed(r.error());
      return;
    }
    
    //  Extract the valid JSON object
    oJson = r.jsonObject();
    if (oJson == null)
    {
      MT.log("ERROR: Search request didn't return a valid JSON object");
      requestFailed(I18n.trc("Invalid server response", "DataModelObjectSearchRequest"));
      return;
    }
    
    //  Check the result
    if (oJson.stringField("status", "OK").equals("OK") == false)
    {
      // A missing status field counts as OK; only an explicitly different value fails the request.
      szError = oJson.stringField("error", "Unknown error");
      MT.log("ERROR: Search request failed: " + szError);
      requestFailed(szError);
      return;
    }
    
    //  Extract the 'meta' sub-object and store some values
    oMeta = oJson.objectField("meta");
    if (oMeta == null)
    {
      MT.log("ERROR: Search request didn't return a 'meta' sub-object");
      requestFailed(I18n.trc("Invalid server response", "DataModelObjectSearchRequest"));
      return;
    }
    // If meta lacks an offset, the current recordOffset is kept.
    this.recordOffset    = oMeta.intField("offset",      this.recordOffset);
    this.totalRecordCount = oMeta.intField("total_count", 1);
    
    //  Extract the data series
    oObjects = oJson.arrayField("objects");
    // The meta values are already stored at this point, so they stay updated even if the objects
    // array turns out to be missing.
    if (oObjects != null)
    {
      this.results = new ArrayList<DataModelObject>();
      
      l = oObjects.count();
      for (i = 0; i < l; i++)
      {
        oo = oObjects.objectEntry(i);
        // Null or unparsable entries are skipped with a warning, so results can be shorter than
        // the objects array.
        if (oo == null)
        {
          MT.log("WARNING: Search request returned a null object at index " + Integer.toString(i));
          continue;
        }
        
        //  Parse the object
        ob = new DataModelObject();
        if (ob.readFromJSON(oo) == false)
        {
          MT.log("WARNING: Search request returned an unparsable object at index " + Integer.toString(i));
          continue;
        }
        
        //  Store the (requested) language
        if (StringUtils.isNullOrEmpty(this.language) == false)
          ob.language = this.language;
        else
          ob.language = DataModel.instance().language();
        
        //  Store the object
        this.results.add(ob);
      }
      
      //  If the function is enabled automatically update or insert the results in the object cache
      if ((this.autoCacheResults) && (this.results.size() > 0))
        this.results = DataModel.instance().updateOrInsertObjectList(this.results, DataModel.UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN | DataModel.UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN);
    }
    else
    {
      // A reply without an objects array counts as a failure and leaves results as it was before.
      MT.log("ERROR: Search request didn't return an 'objects' sub-array");
      requestFailed(I18n.trc("Invalid server response", "DataModelObjectSearchRequest"));
      return;
    }
    
    //  Finally report the success of the search request
    requestSucceeded();
  }
}
