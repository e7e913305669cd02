/*
 * Drives the weather screen end to end under Robolectric. Each test fakes the geocoder result and
 * the device location, then starts the main activity. It waits for the home cover strip to show
 * the place name, taps the strip, builds the secondary activity from the intent the tap recorded,
 * and inspects the meteo view's pager. The expected labels are rebuilt from the same
 * WeatherProvider queries, so the check follows whatever data is served rather than fixed values.
 * Globals keeps the last geocoded place as static state, so both fields are cleared before every
 * test.
 */
package it.gardevel.mt.ui.fragment.meteo;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.AppTestRunner.HostGeocoder;
import it.gardevel.mt.Globals;
import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.gardevel.mt.core.weather.WeatherProvider;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.home.cover.CoverToolbarView;
import it.up.core.utils.DateTimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4, the weather screen: tapping Home's cover strip opens a page per town. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeteoJobsTest
{
	@Before
	public void forgetLastPlace()
	{
		// These statics outlive a single test, so clearing them makes every test start with no
		// remembered place, whatever an earlier test geocoded.
		Globals.LastReverseGeocodedLocation = null;
		Globals.LastReverseGeocodedLocationName = null;
	}

	/**
	 * The geocoded place comes first, then the ten towns; its page shows the current weather, 7
	 * three-hour slots and 5 days from the server (entry 0 of each forecast skipped), in °C.
	 */
	@Test
	public void stripOpensPagePerTown()
	{
		HostGeocoder.setFromLocation(HostGeocoder.address("Suzzara", "Lombardia", 45.0, 10.75));
		AppTestRunner.setLocation(45.0, 10.75);
		MeteoView oMeteo = openMeteo("Suzzara, Lombardia");

		// Eleven pages are the named place plus the ten towns; the unnamed case below expects only
		// the ten.
		assertEquals(11, oMeteo.getPagerPageCount());
		MeteoPageView oPage = page0(oMeteo);
		List<TextView> aTexts = labels(oPage);
		// The regex "-?" matches an empty text or a lone hyphen, so the wait ends only once every
		// label holds real data; labels() is re-run on each poll to read fresh texts.
		AppTestRunner.waitUntil(() -> labels(oPage).stream().noneMatch(v -> v.getText().toString().matches("-?")));

		WeatherProvider w = WeatherProvider.instance();
		// The current, three-hour and daily data for the same coordinates are fetched here so that
		// the expected texts derive from the served values.
		WeatherData c = w.currentWeatherData(45.0, 10.75, 2.0);
		WeatherDataSet h = w.threeHourForecastData(45.0, 10.75, 2.0), d = w.dailyForecastData(45.0, 10.75, 2.0);
		assertEquals("Suzzara", h.location.description);
		// More than 7 and 5 entries are required because entry 0 is skipped; otherwise subList(1,
		// 8) or subList(1, 6) would throw.
		assertTrue(h.data.size() > 7 && d.data.size() > 5);
		List<String> aExpected = new ArrayList<String>();
		List<Integer> aIcons = new ArrayList<Integer>();
		aExpected.add("Suzzara");
		aExpected.add(c.detailedDescription);
		// The header temperatures get no unit because their degree signs are separate labels,
		// which labels() drops; the order max, current, min follows the layout.
		aExpected.add(celsius(c.temperatureMax, ""));
		aExpected.add(celsius(c.temperature, ""));
		aExpected.add(celsius(c.temperatureMin, ""));
		aIcons.add(c.icon(true));
		// subList(1, 8) yields entries 1 to 7, the seven three-hour slots, each giving an hour
		// label and a temperature with its degree sign.
		for (WeatherData e : h.data.subList(1, 8))
		{
			aExpected.add(DateTimeUtils.dateToString(e.date, DateTimeUtils.Format.FormatOneDigitHour));
			aExpected.add(celsius(e.temperature, "°"));
			aIcons.add(e.icon(false));
		}
		// subList(1, 6) yields entries 1 to 5, each giving a day name, a max and a min.
		for (WeatherData e : d.data.subList(1, 6))
		{
			aExpected.add(DateTimeUtils.dateToString(e.date, DateTimeUtils.Format.FormatLongDayName));
			aExpected.add(celsius(e.temperatureMax, "°"));
			aExpected.add(celsius(e.temperatureMin, "°"));
			aIcons.add(e.icon(false));
		}
		List<String> aShown = new ArrayList<String>();
		for (TextView v : aTexts)
			aShown.add(v.getText().toString());
		assertEquals(aExpected, aShown);
		List<Integer> aShownIcons = new ArrayList<Integer>();
		// Icons are compared by the resource id each drawable was created from; only the current
		// weather asks for icon(true).
		for (ImageView v : views(oPage, ImageView.class))
			aShownIcons.add(shadowOf(v.getDrawable()).getCreatedFromResId());
		assertEquals(aIcons, aShownIcons);
	}

	/** A place the geocoder gives without a name (only its region) gets no page: the towns alone. */
	@Test
	public void unnamedPlaceGetsNoPage()
	{
		HostGeocoder.setFromLocation(HostGeocoder.address(null, "Lombardia", 45.0, 10.75));
		AppTestRunner.setLocation(45.0, 10.75);
		MeteoView oMeteo = openMeteo("Lombardia");

		assertEquals(10, oMeteo.getPagerPageCount());
		assertEquals("Mantova", labels(page0(oMeteo)).get(0).getText().toString());
	}

	/** Launcher → "Start your trip" → Home; once the strip shows szPlace, taps it and follows to the meteo screen. */
	private static MeteoView openMeteo(String szPlace)
	{
		MainActivity oMain = AppTestRunner.startMainActivity();

		CoverToolbarView oStrip = views(oMain.getWindow().getDecorView(), CoverToolbarView.class).get(0);
		// The strip's second text view carries the place name; the tap only happens once it
		// matches, so the meteo screen is built for the expected place.
		AppTestRunner.waitUntil(() -> views(oStrip, TextView.class).get(1).getText().toString().equals(szPlace));
		oStrip.performClick();
		// The tap starts SecondaryActivity for a result; Robolectric only records the intent, so
		// the test builds and sets up that activity itself.
		Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals(SecondaryActivity.class.getName(), oIntent.getComponent().getClassName());
		SecondaryActivity oSecondary = Robolectric.buildActivity(SecondaryActivity.class, oIntent).setup().get();
		return views(oSecondary.getWindow().getDecorView(), MeteoView.class).get(0);
	}

	private static MeteoPageView page0(MeteoView oMeteo)
	{
		// The pager can hold neighbouring pages as views too, so the page is chosen by pager
		// position, not by view order.
		for (MeteoPageView v : views(oMeteo, MeteoPageView.class))
			if (oMeteo.getPagerViewPosition(v) == 0)
				return v;
		throw new AssertionError("page 0 not shown");
	}

	/** The page's labels in layout order, without the plain degree signs. */
	private static List<TextView> labels(MeteoPageView oPage)
	{
		List<TextView> aOut = views(oPage, TextView.class);
		// removeIf edits the list that findViews returned, leaving only labels with content.
		aOut.removeIf(v -> v.getText().toString().equals("°"));
		return aOut;
	}

	private static String celsius(double dKelvin, String szUnit)
	{
		// Converts Kelvin to whole Celsius, for example 290.15 − 273.15 = 17.0, formatted as "17",
		// then appends the unit ("" or "°").
		return String.format("%.0f", dKelvin - 273.15) + szUnit;
	}

	private static <T> List<T> views(View oRoot, Class<T> oClass)
	{
		return AppTestRunner.findViews(oRoot, oClass);
	}
}
