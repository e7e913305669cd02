/*
 * Holds one weather reading in public fields and picks a drawable for it. icon() chooses the icon
 * family from code, taken in groups of hundreds, then one of four variants from the size flag and
 * whether date falls in day or night hours. Codes that match no group, such as 0, any 4xx value or
 * anything from 1000 up, fall back to the snow, rain and clouds values.
 */
package it.gardevel.mt.core.weather;

import it.gardevel.mt.terredimantova2.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherData {

	/**
	 * Must be set before icon() is called, because the hour for the day or night choice is read
	 * from it.
	 */
	public Date date;
	public double temperature;
    public double temperatureMax;
    public double temperatureMin;
    public String description;
    public String detailedDescription;
    /**
     * Codes in the 2xx, 3xx, 5xx, 6xx, 7xx, 8xx and 9xx ranges select the icon by group; any other
     * value, including the default 0, goes to the measured fallback.
     */
    public int code;
    /**
     * Read only in the fallback: a value above 60 gives broken clouds, and a value above 40 gives
     * few clouds.
     */
    public double clouds;
    /**
     * In the fallback, any positive amount selects the heavy rain icon, however small, and rain is
     * checked only after snow.
     */
    public double rain;
    /**
     * Any positive value makes the fallback choose heavy snow ahead of both rain and clouds.
     */
    public double snow;
    public double windSpeed;
    public double windDirection;
    public double pressure;
    public double humidity;


    /**
     * Returns a drawable resource id, and bBig switches between the big and regular drawable sets
     * for the same condition.
     */
    public int icon(boolean bBig) {
        // Every branch below assigns icon, so this starting value is never the result.
        int icon = R.drawable.meteo_big_day_heavy_rain;

        boolean bNight;

        // The calendar uses the device's default time zone, so the day or night choice follows
        // local time.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);

        int h = cal.get(Calendar.HOUR_OF_DAY);
        // Hours 7 through 20 count as day: 20:59 gives h = 20 and day, 21:00 gives night, and
        // 06:59 gives h = 6 and night.
        if (h <= 20 && h >= 7) {
            bNight = false;
        } else {
            bNight = true;
        }

        // Group 2xx: Thunderstorm

        if (code >= 200 && code < 300) {

            // Codes 202, 211, 212 and 232 get the heavy thunderstorm icon; any other 2xx, for
            // example 200, gets the light one.
            switch (code) {
                case 202:
                case 211:
                case 212:
                case 232:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_heavy_thunderstorm
                            : R.drawable.meteo_big_day_heavy_thunderstorm)
                        : (bNight
                            ? R.drawable.meteo_night_heavy_thunderstorm
                            : R.drawable.meteo_day_heavy_thunderstorm);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_light_thunderstorm
                            : R.drawable.meteo_big_day_light_thunderstorm)
                        : (bNight
                            ? R.drawable.meteo_night_light_thunderstorm
                            : R.drawable.meteo_day_light_thunderstorm);
                    break;
            }
        }

        // Group 3xx: Drizzle

        else if (code >= 300 && code < 400) {

            // Drizzle reuses the rain icons: 302, 312, 314 and 321 are heavy, and the rest, such
            // as 300, are light.
            switch (code) {
                case 302:
                case 312:
                case 314:
                case 321:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_heavy_rain
                            : R.drawable.meteo_big_day_heavy_rain)
                        : (bNight
                            ? R.drawable.meteo_night_heavy_rain
                            : R.drawable.meteo_day_heavy_rain);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_light_rain
                            : R.drawable.meteo_big_day_light_rain)
                        : (bNight
                            ? R.drawable.meteo_night_light_rain
                            : R.drawable.meteo_day_light_rain);
                    break;
            }
        }

        // Group 5xx: Rain

        else if (code >= 500 && code < 600) {

            // Codes 502, 503, 504, 522 and 531 map to heavy rain, while 500 or 501, for example,
            // map to light rain.
            switch (code) {
                case 502:
                case 503:
                case 504:
                case 522:
                case 531:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_heavy_rain
                            : R.drawable.meteo_big_day_heavy_rain)
                        : (bNight
                            ? R.drawable.meteo_night_heavy_rain
                            : R.drawable.meteo_day_heavy_rain);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_light_rain
                            : R.drawable.meteo_big_day_light_rain)
                        : (bNight
                            ? R.drawable.meteo_night_light_rain
                            : R.drawable.meteo_day_light_rain);
                    break;
            }
        }

        // Group 6xx: Snow

        else if (code >= 600 && code < 700) {

            // Heavy snow for 601, 602, 616, 621 and 622; light snow for the rest, such as 600.
            switch (code) {
                case 601:
                case 602:
                case 616:
                case 621:
                case 622:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_heavy_snow
                            : R.drawable.meteo_big_day_heavy_snow)
                        : (bNight
                            ? R.drawable.meteo_night_heavy_snow
                            : R.drawable.meteo_day_heavy_snow);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_light_snow
                            : R.drawable.meteo_big_day_light_snow)
                        : (bNight
                            ? R.drawable.meteo_night_light_snow
                            : R.drawable.meteo_day_light_snow);
                    break;
            }
        }

        // Group 7xx: Atmosphere

        else if (code >= 700 && code < 800) {

                // Within 7xx, 701 and 721 give fog, 781 gives wind, and every other code, for
                // example 741, gives the heavy fog icon.
                switch (code) {
                case 701:
                case 721:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_fog
                            : R.drawable.meteo_big_day_fog)
                        : (bNight
                            ? R.drawable.meteo_night_fog
                            : R.drawable.meteo_day_fog);
                    break;

                case 781:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_wind
                            : R.drawable.meteo_big_day_wind)
                        : (bNight
                            ? R.drawable.meteo_night_wind
                            : R.drawable.meteo_day_wind);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_heavy_fog
                            : R.drawable.meteo_big_day_heavy_fog)
                        : (bNight
                            ? R.drawable.meteo_night_heavy_fog
                            : R.drawable.meteo_day_heavy_fog);
                    break;
            }
        }

        // Group 8xx: Clear and clouds

        else if (code >= 800 && code < 900) {

            // 800 falls to the default and gets clear sky; 801 and 802 give few clouds, 803 and
            // 804 give broken clouds, and 805 to 899 give clear sky.
            switch (code) {
                case 801:
                case 802:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_few_clouds
                            : R.drawable.meteo_big_day_few_clouds)
                        : (bNight
                            ? R.drawable.meteo_night_few_clouds
                            : R.drawable.meteo_day_few_clouds);
                    break;

                case 803:
                case 804:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_broken_clouds
                            : R.drawable.meteo_big_day_broken_clouds)
                        : (bNight
                            ? R.drawable.meteo_night_broken_clouds
                            : R.drawable.meteo_day_broken_clouds);
                    break;

                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_clear_sky
                            : R.drawable.meteo_big_day_clear_sky)
                        : (bNight
                            ? R.drawable.meteo_night_clear_sky
                            : R.drawable.meteo_day_clear_sky);
                    break;
            }
        }

        // Group 9xx: Extreme

        else if (code >= 900 && code < 1000) {

                switch (code) {
                case 803:
                case 804:
                    icon = bBig
                            ? (bNight
                               ? R.drawable.meteo_big_night_broken_clouds
                               : R.drawable.meteo_big_day_broken_clouds
                              )
                            : (bNight
                               ? R.drawable.meteo_night_broken_clouds
                               : R.drawable.meteo_day_broken_clouds );
                    break;

                // This whole run of codes shares the wind icon, so 900 and 962, for example, draw
                // the same.
                case 900:
                case 902:
                case 905:
                case 955:
                case 956:
                case 957:
                case 958:
                case 959:
                case 960:
                case 961:
                case 962:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_wind
                            : R.drawable.meteo_big_day_wind
                            )
                        : (bNight
                            ? R.drawable.meteo_night_wind
                            : R.drawable.meteo_day_wind );
                    break;

                // 901 is the only code here that gets the combined wind and rain icon.
                case 901:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_wind_and_rain
                            : R.drawable.meteo_big_day_wind_and_rain
                            )
                        : (bNight
                            ? R.drawable.meteo_night_wind_and_rain
                            : R.drawable.meteo_day_wind_and_rain );
                    break;

                case 906:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_fog
                            : R.drawable.meteo_big_day_fog
                            )
                        : (bNight
                            ? R.drawable.meteo_night_fog
                            : R.drawable.meteo_day_fog );
                    break;

                // Any 9xx code not listed, for example 903 or 950, gets clear sky.
                default:
                    icon = bBig
                        ? (bNight
                            ? R.drawable.meteo_big_night_clear_sky
                            : R.drawable.meteo_big_day_clear_sky
                            )
                        : (bNight
                            ? R.drawable.meteo_night_clear_sky
                            : R.drawable.meteo_day_clear_sky );
                    break;
            }

        }

        // Unknown code: fall back to the measured values

        else if (snow > 0.0) {
            // Reached only when code matches no group. Snow is checked first, so a reading with
            // both snow and rain shows heavy snow.
            icon = bBig
                    ? (bNight
                       ? R.drawable.meteo_big_night_heavy_snow
                       : R.drawable.meteo_big_day_heavy_snow)
                    : (bNight
                       ? R.drawable.meteo_night_heavy_snow
                       : R.drawable.meteo_day_heavy_snow);
        }

        else if (rain > 0.0) {
            // Example: code 0, snow 0 and rain 0.1 give the heavy rain icon for the chosen size
            // and time of day.
            icon = bBig
               ? (bNight
                  ? R.drawable.meteo_big_night_heavy_rain
                  : R.drawable.meteo_big_day_heavy_rain)
               : (bNight
                  ? R.drawable.meteo_night_heavy_rain
                  : R.drawable.meteo_day_heavy_rain);
        }

        else if (clouds > 60) {
                // Clouds of exactly 60 fail this test and get few clouds below; exactly 40 fails
                // both tests and gets clear sky.
                icon = bBig
                   ? (bNight
                      ? R.drawable.meteo_big_night_broken_clouds
                      : R.drawable.meteo_big_day_broken_clouds
                      )
                   : (bNight
                      ? R.drawable.meteo_night_broken_clouds
                      : R.drawable.meteo_day_broken_clouds );
        }

        else if (clouds > 40) {
            icon = bBig
               ? (bNight
                  ? R.drawable.meteo_big_night_few_clouds
                  : R.drawable.meteo_big_day_few_clouds
                  )
               : (bNight
                  ? R.drawable.meteo_night_few_clouds
                  : R.drawable.meteo_day_few_clouds );
        }

        else {
            // Reached with no snow, no rain and clouds of at most 40, for example code 0 with
            // every measure at zero.
            icon = bBig
                ? (bNight
                      ? R.drawable.meteo_big_night_clear_sky
                      : R.drawable.meteo_big_day_clear_sky)
                   : (bNight
                      ? R.drawable.meteo_night_clear_sky
                      : R.drawable.meteo_day_clear_sky);
        }

        return icon;
    }
}
