/*
 * Robolectric tests of the cover strip on Home. The reverse geocoder is the runner's HostGeocoder,
 * which is primed with one address and records the coordinates it was asked about. The weather
 * shown is compared with what WeatherProvider returns for the same point. Each test starts the
 * main activity and waits until the place and temperature labels have left their "-" placeholders,
 * then checks the texts in view order.
 */
package it.gardevel.mt.ui.fragment.home.cover;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.AppTestRunner.HostGeocoder;
import it.gardevel.mt.Globals;
import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherProvider;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4, Home's cover strip: the clock, the place of the current position and its weather. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoverToolbarJobsTest
{
	@Before
	public void forgetLastPlace()
	{
		// These fields are static, so without clearing them a place name left by an earlier test
		// could be shown without a new lookup.
		Globals.LastReverseGeocodedLocation = null;
		Globals.LastReverseGeocodedLocationName = null;
	}

	/** With a fix in Suzzara the strip shows the time, "Suzzara, Lombardia" and the server's weather there. */
	@Test
	public void stripShowsTimePlaceAndWeather()
	{
		HostGeocoder.setFromLocation(HostGeocoder.address("Suzzara", "Lombardia", 45.0, 10.75));
		AppTestRunner.setLocation(45.0, 10.75);
		CoverToolbarView oStrip = startHomeStrip();

		List<TextView> aTexts = views(oStrip, TextView.class);    // clock, place, temperature, description
		// The wait ends only when both placeholders have been replaced.
		AppTestRunner.waitUntil(() -> !text(aTexts.get(1)).equals("-") && !text(aTexts.get(2)).equals("-\u00B0"));
		assertTrue(text(aTexts.get(0)), text(aTexts.get(0)).matches("\\d\\d:\\d\\d"));
		assertEquals("Suzzara, Lombardia", text(aTexts.get(1)));
		// The geocoder was asked about the coordinates of the fix.
		assertEquals(45.0, HostGeocoder.lastLatitude, 1e-9);
		assertEquals(10.75, HostGeocoder.lastLongitude, 1e-9);

		WeatherData d = WeatherProvider.instance().currentWeatherData(45.0, 10.75, 2.0);
		assertNotNull(d);
		assertTrue(d.code >= 200);    // an OpenWeatherMap condition, as the server sends it
		// The value is in kelvin and is shown in Celsius with no decimals: 288.15 K gives "15°".
		assertEquals(String.format(Locale.US, "%.0f\u00B0", d.temperature - 273.15), text(aTexts.get(2)));
		assertEquals(StringUtils.capitalize(d.detailedDescription), text(aTexts.get(3)));
		// The image is checked by the resource id that its drawable was created from.
		assertEquals(d.icon(true), shadowOf(views(oStrip, ImageView.class).get(0).getDrawable()).getCreatedFromResId());
	}

	/** Without a fix the strip looks up the code's default position (45.16, 10.79) and shows its place and weather. */
	@Test
	public void withoutFixUsesDefaultPosition()
	{
		HostGeocoder.setFromLocation(HostGeocoder.address("Mantova", "Lombardia", 45.16, 10.79));
		// No setLocation call here, so the strip starts without a fix.
		CoverToolbarView oStrip = startHomeStrip();

		List<TextView> aTexts = views(oStrip, TextView.class);
		AppTestRunner.waitUntil(() -> !text(aTexts.get(1)).equals("-") && !text(aTexts.get(2)).equals("-\u00B0"));
		assertEquals("Mantova, Lombardia", text(aTexts.get(1)));
		assertEquals(45.16, HostGeocoder.lastLatitude, 1e-9);
		assertEquals(10.79, HostGeocoder.lastLongitude, 1e-9);
		WeatherData d = WeatherProvider.instance().currentWeatherData(45.16, 10.79, 1.0);
		assertNotNull(d);
		assertEquals(String.format(Locale.US, "%.0f\u00B0", d.temperature - 273.15), text(aTexts.get(2)));
	}

	/** Launcher → "Start your trip" → Home; returns the cover strip on screen. */
	private static CoverToolbarView startHomeStrip()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		List<CoverToolbarView> aStrips = views(oMain.getWindow().getDecorView(), CoverToolbarView.class);
		// Exactly one strip must be on screen, or the texts could be read from the wrong one.
		assertEquals(1, aStrips.size());
		return aStrips.get(0);
	}

	private static <T> List<T> views(View oRoot, Class<T> oClass)
	{
		return AppTestRunner.findViews(oRoot, oClass);
	}

	private static String text(TextView v)
	{
		return v.getText().toString();
	}
}
