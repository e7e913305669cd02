/*
 * Shared base for the weather HTTP requests: it holds the requested coordinates, the response
 * language and the last error message, and supplies two parsers that each turn one JSON weather
 * entry into a WeatherData. Subclasses build their endpoint URL in setup() through setURL. In
 * parseResponse() they pick the parser that matches their response layout and pass each entry
 * object in. Both parsers return null only when the required temperature block is missing, and
 * they write that reason into error; every other absent field falls back to a default value.
 */
package it.gardevel.mt.core.weather.request;

import android.content.Context;

import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.up.core.json.JsonArray;
import it.up.core.json.JsonObject;
import it.up.core.location.LatLong;
import it.up.core.net.http.JsonHttpRequest;

import java.util.Date;

//-----------------------------------------------
//
// WeatherRequest
//
//-----------------------------------------------
public abstract class WeatherRequest extends JsonHttpRequest
{
	/**
	 * Requested coordinates; subclasses put them into the URL and into the resulting
	 * WeatherLocation.
	 */
	public
	LatLong location;
	public
	String language;
	/**
	 * Starts empty and is set to a readable message whenever a parse step returns null; nothing
	 * here ever clears it.
	 */
	public
	String error = "";

	public WeatherRequest (
							   Context oContext,
							   double dbLatitude,
							   double dbLongitude,
							   String szLanguage
							  )
	{
		super (oContext);

		location = new LatLong (dbLatitude, dbLongitude);
		language = szLanguage;
	}

	/**
	 * Implementations pass the full endpoint to setURL; the boolean is their success flag.
	 */
	public abstract boolean setup();

	// Used for the current weather and the three-hour forecast JSON layout
	protected WeatherData parseStandardWeatherDataJSON (JsonObject oWeatherData)
	{
		WeatherData oWeatherEntry;
		JsonObject oObj;
		JsonArray oArray;
		long uDate;

		oWeatherEntry = new WeatherData();

		// Without the main block there are no temperatures, so the entry is rejected instead of
		// being filled with defaults.
		oObj = oWeatherData.objectField ("main");
		if (oObj == null)
		{
			error = "The weather data doesn't contain a 'main' sub-object";
			return null;
		}
		
		// Temperatures, pressure and humidity come from the nested main object, and any absent key
		// yields -1.
		oWeatherEntry.temperature = oObj.doubleField ("temp", -1);
		oWeatherEntry.temperatureMax = oObj.doubleField ("temp_max", -1);
		oWeatherEntry.temperatureMin = oObj.doubleField ("temp_min", -1);
		oWeatherEntry.pressure = oObj.doubleField ("pressure", -1);
		oWeatherEntry.humidity = oObj.doubleField ("humidity", -1);

		oObj = oWeatherData.objectField ("wind");
		// When the whole wind block is absent, speed and direction are assigned directly instead
		// of being read.
		if (oObj != null)
		{
			oWeatherEntry.windSpeed = oObj.doubleField ("speed", -1);
			oWeatherEntry.windDirection = oObj.doubleField ("deg", -999.9);
		}
		else
		{
			oWeatherEntry.windSpeed = -1;
			oWeatherEntry.windDirection = -999;
		}

		// Defaults are set first, so an absent or empty weather array, or a first element that is
		// not an object, still leaves text and code 0.
		oWeatherEntry.description = "?";
		oWeatherEntry.detailedDescription = "?";
		oWeatherEntry.code = 0;
		oArray = oWeatherData.arrayField ("weather");
		if (oArray != null && oArray.count() > 0)
		{
			// Only the first condition element is used. The detailed text falls back to the short
			// one, so both fields are set even when description is missing.
			oObj = oArray.objectEntry (0);
			if (oObj != null)
			{
				oWeatherEntry.description = oObj.stringField ("main", "?");
				oWeatherEntry.detailedDescription = oObj.stringField ("description", oWeatherEntry.description);
				oWeatherEntry.code = oObj.intField ("id", 0);
			}
		}

		// Clouds default to -1, but snow and rain default to 0, so a missing precipitation block
		// or 3h key reads as a zero amount.
		oWeatherEntry.clouds = oWeatherData.subObjectDoubleField ("clouds", "all", -1);
		oWeatherEntry.snow = oWeatherData.subObjectDoubleField ("snow", "3h", 0);
		oWeatherEntry.rain = oWeatherData.subObjectDoubleField ("rain", "3h", 0);

		// dt is in seconds and Date takes milliseconds, so dt=60 becomes Date(60000). A missing or
		// non-positive dt falls back to the current time.
		uDate = oWeatherData.longField ("dt", 0);
		if (uDate > 0)
			oWeatherEntry.date = new Date (uDate * 1000);
		else
			oWeatherEntry.date = new Date();

		return oWeatherEntry;
	}

	// This is used for DailyForecast only (slightly easier / compact JSON)
	protected WeatherData parseCompactWeatherDataJSON (JsonObject oWeatherData)
	{
		WeatherData oWeatherEntry;
		JsonObject oObj;
		JsonArray oArray;
		long uDate;

		oWeatherEntry = new WeatherData();

		oObj = oWeatherData.objectField ("temp");
		// A missing temp block is the only case that rejects the entry.
		if (oObj == null)
		{
			error = "The weather data doesn't contain a 'temp' sub-object";
			return null;
		}
		
		oWeatherEntry.temperature = oObj.doubleField ("day", -1);
		oWeatherEntry.temperatureMax = oObj.doubleField ("max", -1);
		oWeatherEntry.temperatureMin = oObj.doubleField ("min", -1);
		oWeatherEntry.pressure = oWeatherData.doubleField ("pressure", -1);
		oWeatherEntry.humidity = oWeatherData.doubleField ("humidity", -1);
		oWeatherEntry.windSpeed = oWeatherData.doubleField ("speed", -1);
		// Daily entries have no separate wind block, so an absent speed or direction simply takes
		// its default.
		oWeatherEntry.windDirection = oWeatherData.doubleField ("deg", -999.9);

		oWeatherEntry.description = "?";
		oWeatherEntry.detailedDescription = "?";
		oWeatherEntry.code = 0;
		oArray = oWeatherData.arrayField ("weather");
		if (oArray != null && oArray.count() > 0)
		{
			oObj = oArray.objectEntry (0);
			if (oObj != null)
			{
				oWeatherEntry.description = oObj.stringField ("main", "?");
				oWeatherEntry.detailedDescription = oObj.stringField ("description", oWeatherEntry.description);
				oWeatherEntry.code = oObj.intField ("id", 0);
			}
		}

		// Clouds, snow and rain are plain numbers here rather than sub-objects; the same -1 and 0
		// defaults apply.
		oWeatherEntry.clouds = oWeatherData.doubleField ("clouds", -1);
		oWeatherEntry.snow = oWeatherData.doubleField ("snow", 0);
		oWeatherEntry.rain = oWeatherData.doubleField ("rain", 0);

		// Seconds are converted to milliseconds as in the standard parser, and a missing dt uses
		// the current time.
		uDate = oWeatherData.longField ("dt", 0);
		if (uDate > 0)
			oWeatherEntry.date = new Date (uDate * 1000);
		else
			oWeatherEntry.date = new Date();

		return oWeatherEntry;
	}

	/**
	 * Returns the built data set, or null after storing a message in error.
	 */
	public abstract
	WeatherDataSet parseResponse();
}
