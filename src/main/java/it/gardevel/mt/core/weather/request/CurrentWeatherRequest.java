/*
 * Builds a current-conditions request for one coordinate pair and turns the provider's single JSON
 * object into a one-entry WeatherDataSet. setup() formats the query URL from the inherited
 * location and language plus the API key in Globals. parseResponse() then reads the parsed body,
 * hands field extraction to the shared standard parser and labels the location with the place name
 * from the response.
 */
package it.gardevel.mt.core.weather.request;

import android.content.Context;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.gardevel.mt.core.weather.WeatherLocation;
import it.up.core.json.JsonObject;

import java.util.Date;
import java.util.Locale;

//-----------------------------------------------
//
// CurrentWeatherRequest
//
//-----------------------------------------------
public class CurrentWeatherRequest extends WeatherRequest
{
	public CurrentWeatherRequest (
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
		// Locale.US keeps the decimal separator a dot whatever the device locale; %f prints six
		// decimals, so a latitude of 45.5 becomes lat=45.500000.
		String szUrl = 
			String.format
				(
					Locale.US,
					"http://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f&lang=%s&APPID=%s",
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
		JsonObject oWeatherObj;

		oWeatherObj = jsonObject();
		if (oWeatherObj == null)
		{
			error = "The weather provider didn't return a valid JSON response";
			return null;
		}

		// A null here means the standard parser has already stored its own reason in error, so it
		// is not overwritten.
		oWeatherData = parseStandardWeatherDataJSON (oWeatherObj);
		if (oWeatherData == null)
			return null;

		oDataSet = new WeatherDataSet();

		oDataSet.lastUpdate = new Date();
		// The place name comes from the top-level name field, or is empty when that field is
		// absent; the coordinates are the requested ones, not any the provider returns.
		oDataSet.location = new WeatherLocation
								(
									location.latitude,
									location.longitude,
									oWeatherObj.stringField ("name", "")
								);
		oDataSet.data.add (oWeatherData);

		return oDataSet;
	}
}
