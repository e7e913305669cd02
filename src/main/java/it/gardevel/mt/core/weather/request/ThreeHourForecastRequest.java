/*
 * Requests a forecast in three-hour steps for one coordinate pair and converts every element of
 * the response's list array into a WeatherData entry. The flow matches the daily request, except
 * that each entry has the same nested layout as a current-weather reply, so the standard parser is
 * reused. A missing body, list or entry makes parseResponse() return null with a message left in
 * error.
 */
package it.gardevel.mt.core.weather.request;

import android.content.Context;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.gardevel.mt.core.weather.WeatherLocation;
import it.up.core.json.JsonArray;
import it.up.core.json.JsonObject;

import java.util.Date;
import java.util.Locale;

//-----------------------------------------------
//
// ThreeHourForecastRequest
//
//-----------------------------------------------
public class ThreeHourForecastRequest extends WeatherRequest
{
	public ThreeHourForecastRequest (
								   Context oContext,
								   double dbLatitude,
								   double dbLongitude,
								   String szLanguage
								  )
	{
		super (oContext, dbLatitude, dbLongitude, szLanguage);
	}

	@Override
	public boolean setup()
	{
		// Locale.US formatting keeps the decimal separator a dot; the endpoint path is the only
		// difference from the other two requests.
		String szUrl = 
			String.format
				(
					Locale.US,
					"http://api.openweathermap.org/data/2.5/forecast?lat=%f&lon=%f&lang=%s&APPID=%s",
					location.latitude,
					location.longitude,
					language,
					Globals.OpenWeatherMapsAPIKey
				);

		setURL (szUrl);

		return true;
	}

	@Override
	public WeatherDataSet parseResponse()
	{
		WeatherData oWeatherData;
		WeatherDataSet oDataSet;
		JsonObject oObj, oWeatherObj;
		JsonArray oArray;
		String szCity;
		int c, i;

		oWeatherObj = jsonObject();
		if (oWeatherObj == null)
		{
			error = "The weather provider didn't return a valid JSON response";
			return null;
		}

		// A missing city block still allows parsing and leaves the location name empty.
		szCity = "";
		oObj = oWeatherObj.objectField ("city");
		if (oObj != null)
			szCity = oObj.stringField ("name", "");

		oArray = oWeatherObj.arrayField ("list");
		if (oArray == null)
		{
			error = "The weather provider didn't return a valid JSON response (missing list)";
			return null;
		}

		oDataSet = new WeatherDataSet();
		c = oArray.count();
		// Entries keep response order. An empty list gives an empty but valid data set, while one
		// unreadable entry aborts the whole parse.
		for (i=0; i<c; i++)
		{
			oObj = oArray.objectEntry (i);
			if (oObj == null)
			{
				error = "The weather provider didn't return a valid JSON response (missing list entry)";
				return null;
			}

			oWeatherData = parseStandardWeatherDataJSON (oObj);
			if (oWeatherData == null)
				return null;

			oDataSet.data.add (oWeatherData);
		}

		// The timestamp records when parsing finished, not any time the provider reports.
		oDataSet.lastUpdate = new Date();
		oDataSet.location = new WeatherLocation (location.latitude, location.longitude, szCity);

		return oDataSet;
	}
}
