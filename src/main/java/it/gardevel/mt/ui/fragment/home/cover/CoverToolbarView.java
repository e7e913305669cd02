/*
 * Dark, tappable toolbar on the home cover showing a clock, the reverse-geocoded place name, and
 * the current weather icon, temperature and description; tapping it opens the "meteo" secondary
 * screen. startUpdates creates the reverse geocoder, registers for weather updates and starts a
 * heartbeat timer whose ticks refresh the clock when the minute changes and re-request location
 * and weather at most every five minutes. cleanup undoes all three and must be called to stop
 * them, with finalize as a fallback. Lookups use fixed coordinates when no location is known, and
 * weather pushes from far away are ignored.
 */
package it.gardevel.mt.ui.fragment.home.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.gardevel.mt.core.weather.WeatherProvider;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.up.core.location.LatLong;
import it.up.core.location.ReverseGeocoder;
import it.up.core.tools.SimpleTimer;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CoverToolbarView
	extends GridLayoutView
	implements SimpleTimer.SimpleTimerListener, ReverseGeocoder.OnReverseGeocodingCompletedListener, WeatherProvider.OnCurrentWeatherUpdateListener, View.OnClickListener
{
	@SuppressLint("NewApi")
	public CoverToolbarView(
			Context oCtx
			)
	{
		super(oCtx);

		Display d = Display.instance(oCtx);

		m_oCalendar = Calendar.getInstance();
		m_oClockLabel = new Label(oCtx);
		m_oClockLabel.setPadding(0, 0, 0, 0);
		m_oClockLabel.setLines(1);
		m_oClockLabel.setTypeface(FontUtils.sansSerifThinTypeface());
		m_oClockLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6.0f);
		m_oClockLabel.setTextColor(Color.WHITE);
		// Clock, location and the weather group sit in cells of this grid; labels use a thin
		// sans-serif face sized in millimetres so they keep a physical size across screens.
		addView(m_oClockLabel, 0, 0);

		m_oLocationLabel = new Label(oCtx);
		m_oLocationLabel.setPadding(0, 0, 0, 0);
		m_oLocationLabel.setLines(1);
		m_oLocationLabel.setTypeface(FontUtils.sansSerifThinTypeface());
		m_oLocationLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.3f);
		m_oLocationLabel.setTextColor(Color.WHITE);
		m_oLocationLabel.setText("-");
		addView(m_oLocationLabel, 1, 0);
		
		GridLayoutView oWeatherGrid = new GridLayoutView(oCtx);
		m_oWeatherIconView = new ImageView(oCtx);
		m_oWeatherIconView.setImageResource(R.drawable.meteo_big_not_available);
		m_oWeatherIconView.setScaleType(ImageView.ScaleType.FIT_START);
		m_oWeatherIconView.setPadding(d.centimetersToPixels(0.1f), d.centimetersToPixels(0.2f), d.centimetersToPixels(0.1f), d.centimetersToPixels(0.1f));
		oWeatherGrid.addView(m_oWeatherIconView, 0, 0, 2, 1, GridLayoutView.SizePolicy.Ignore, GridLayoutView.SizePolicy.Preferred);
		m_oTemperatureLabel = new Label(oCtx);
		m_oTemperatureLabel.setPadding(0, 0, 0, 0);
		m_oTemperatureLabel.setLines(1);
		m_oTemperatureLabel.setTypeface(FontUtils.sansSerifThinTypeface());
		m_oTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6.0f);
		m_oTemperatureLabel.setTextColor(Color.WHITE);
		// Placeholder texts stay until the first geocoding result or weather data arrives.
		m_oTemperatureLabel.setText("-"+'\u00B0');
		oWeatherGrid.addView(m_oTemperatureLabel, 0, 1);
		m_oWeatherDescriptionLabel = new Label(oCtx);
		m_oWeatherDescriptionLabel.setPadding(0, 0, 0, 0);
		m_oWeatherDescriptionLabel.setLines(1);
		m_oWeatherDescriptionLabel.setTypeface(FontUtils.sansSerifThinTypeface());
		m_oWeatherDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.3f);
		m_oWeatherDescriptionLabel.setTextColor(Color.WHITE);
		m_oWeatherDescriptionLabel.setText("-");
		oWeatherGrid.addView(m_oWeatherDescriptionLabel, 1, 1);
		// The large weight lets the text column take spare width while the icon column is capped
		// at 1.3 cm.
		oWeatherGrid.setColumnWeight(1, 1000);
		oWeatherGrid.setColumnMaximumWidth(0, d.centimetersToPixels(1.3f));
		oWeatherGrid.setColumnMinimumWidth(1, d.centimetersToPixels(2f));
		oWeatherGrid.setRowWeight(1, 1000);
		addView(oWeatherGrid, 0, 1, 2, 1);
		
		setColumnMinimumWidth(0, d.centimetersToPixels(2.0f));
		setColumnMinimumWidth(1, d.centimetersToPixels(3.0f));
		setRowWeight(2, 1000);
		setMargins(d.centimetersToPixels(0.16f), d.centimetersToPixels(0.0f), d.centimetersToPixels(0.16f), d.centimetersToPixels(0.22f));

		StateListDrawable sld = new StateListDrawable();
		// Not pressed draws near-black, pressed a lighter grey, giving touch feedback for the
		// click listener.
		sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(0xff1a1a1a));
		sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff5f5f5f));
		// setBackground exists only from Jelly Bean; older releases need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(sld);
		else
			setBackgroundDrawable(sld);

		setOnClickListener(this);
	}

	@Override
	public void finalize()
			throws Throwable
	{
		// Releases the listeners and timer if cleanup was never called.
		cleanup();
		super.finalize();
	}

	public void startUpdates()
	{
		// The geocoder is created once and kept across repeated calls; it must exist before the
		// update below, which calls lookupLocation on it.
		if (m_oReverseGeocoder == null)
		{
			m_oReverseGeocoder = new ReverseGeocoder(getContext(), Locale.getDefault());
			m_oReverseGeocoder.addListener(this);
		}

		// Zeroing the timestamp makes the five-minute check pass, forcing an immediate location
		// and weather request.
		m_lLastLocationAndWeatherUpdateTime = 0;
		maybeRequestLocationAndWeatherUpdate();
		maybeUpdateClock();

		WeatherProvider.instance().addCurrentWeatherUpdateListener(this);

		// Only one timer is started even if startUpdates runs again; cleanup nulls it so a later
		// call starts a new one.
		if (m_oHeartbeatTimer == null)
		{
			m_oHeartbeatTimer = new SimpleTimer(0xcafe, this);
			m_oHeartbeatTimer.start(1000);
		}
	}
	
	public void cleanup()
	{
		WeatherProvider.instance().removeCurrentWeatherUpdateListener(this);

		if (m_oReverseGeocoder != null)
		{
			m_oReverseGeocoder.removeListener(this);
			m_oReverseGeocoder.cleanup();
			m_oReverseGeocoder = null;
		}

		if (m_oHeartbeatTimer != null)
		{
			m_oHeartbeatTimer.stop();
			m_oHeartbeatTimer = null;
		}
	}

	private void maybeRequestLocationAndWeatherUpdate()
	{
		long lNow = new Date().getTime();
		// 5*60*1000 ms is five minutes; the timestamp is set before the lookups so a slow or
		// failing request is not retried on every tick.
		if (lNow - m_lLastLocationAndWeatherUpdateTime >= 5*60*1000)
		{
			m_lLastLocationAndWeatherUpdateTime = lNow;

			Location l = MT.instance().lastKnownLocation();
			double dLatitude, dLongitude;
			// Without a known location, fixed coordinates are used, logged as the Mantova
			// position.
			if (l == null)
			{
				MT.log("ERROR: Location is not available: using Mantova position");
				dLatitude = 45.16;
				dLongitude = 10.79;
			}
			else
			{
				dLatitude = l.getLatitude();
				dLongitude = l.getLongitude();
			}

			// The place name arrives later through onReverseGeocodingComplete, as this view is a
			// listener of the geocoder.
			m_oReverseGeocoder.lookupLocation(dLatitude, dLongitude);

			// If the provider returns data within 2 km it is shown at once; on null the display
			// keeps its current content until a weather update arrives.
			WeatherData d = WeatherProvider.instance().currentWeatherData(dLatitude, dLongitude, 2.0);  // max distance 2 km
			if (d != null)
				updateWeatherDisplay(d);
		}
	}

	private void maybeUpdateClock()
	{
		// Only update the label text when the displayed minute changes
		m_oCalendar.setTime(new Date());
		int m = m_oCalendar.get(Calendar.MINUTE);
		int h = m_oCalendar.get(Calendar.HOUR_OF_DAY);
		// Minutes since midnight, e.g. 14:05 gives 845; the initial -1 never matches, so the first
		// call always sets the text.
		int minsInDay = h*60+m;
		if (minsInDay != m_iLastClockUpdateMinutesInDay)
		{
			m_iLastClockUpdateMinutesInDay = minsInDay;
			m_oClockLabel.setText(DateTimeUtils.dateToString(new Date(), DateTimeUtils.Format.FormatVisibleTimeWithoutSeconds));
		}				
	}

	// SimpleTimer.SimpleTimerListener
	@Override public void onSimpleTimerTimeout(SimpleTimer oTimer)
	{
		maybeRequestLocationAndWeatherUpdate();
		maybeUpdateClock();
	}

	// ReverseGeocoder.OnReverseGeocodingCompletedListener
	@Override
	public void onReverseGeocodingComplete(
			ReverseGeocoder oGeocoder,
			ReverseGeocoder.Response oResponse
			)
	{
		// Failures and empty results only log, leaving the previous text in the label.
		if (!oResponse.success)
		{
			MT.log("ERROR: Reverse geocoding failed: "+oResponse.error);
		}
		else if ( (oResponse.addresses == null) || (oResponse.addresses.size() < 1) )
		{
			MT.log("ERROR: Reverse geocoding didn't produce addresses");
		}
		else
		{
			Address a = oResponse.addresses.get(0);

			// Locality
			String szLocation = a.getLocality();
			// Locality falls back to sub-locality, then to an empty string.
			if (StringUtils.isNullOrEmpty(szLocation))
			{
				szLocation = a.getSubLocality();
				if (StringUtils.isNullOrEmpty(szLocation))
					szLocation = "";
			}

			// The globals are stored before the region is appended, so they hold the bare place
			// name and the first address's coordinates.
			Globals.LastReverseGeocodedLocation = new LatLong(a.getLatitude(), a.getLongitude());
			Globals.LastReverseGeocodedLocationName = szLocation;

			// Region or state
			String szRegion = a.getSubAdminArea();
			if (StringUtils.isNullOrEmpty(szRegion))
				szRegion = a.getAdminArea();
			// Region is the sub-admin area, else the admin area, joined with ", ": locality "A"
			// and region "B" give "A, B", and an empty locality gives "B" alone.
			if (!StringUtils.isNullOrEmpty(szRegion))
			{
				if (!StringUtils.isNullOrEmpty(szLocation))
					szLocation += ", ";
				szLocation += szRegion;
			}

			m_oLocationLabel.setText(szLocation);
		}
	}

	private void updateWeatherDisplay(
			WeatherData oWeatherData
			)
	{
		// The temperature is treated as kelvin minus 273.15 and shown without decimals, e.g. 293.6
		// gives "20°".
		m_oTemperatureLabel.setText(String.format(Locale.US, "%.0f"+'\u00B0', oWeatherData.temperature-273.15));
		m_oWeatherDescriptionLabel.setText(StringUtils.capitalize(oWeatherData.detailedDescription));
		m_oWeatherIconView.setImageResource(oWeatherData.icon(true));
	}

	// WeatherProvider.OnCurrentWeatherUpdateListener
	@Override
	public void onCurrentWeatherUpdateReceived(
			WeatherDataSet oWeatherDataSet
			)
	{
		// With no known location the update is accepted anyway; otherwise a data set more than 5
		// km away returns early without touching the display.
		Location l = MT.instance().lastKnownLocation();
		// Only consider update if distance from the weather data set's location and ours is not too great
		if (l == null)
		{
			MT.log("ERROR: Weather update received but no location is known! Assuming that the update received is for the correct location!");
		}
		else if (oWeatherDataSet.location.distanceInKm(l.getLatitude(), l.getLongitude()) > 5.0)
			return;

		// Only the first entry of the set is displayed; a set with none leaves the display
		// unchanged.
		WeatherData oData = oWeatherDataSet.firstData();
		if (oData != null)
			updateWeatherDisplay(oData);
	}

	@Override
	public void onClick(View v)
	{
		SecondaryActivity.display("meteo", MainActivity.instance());
	}

	private SimpleTimer m_oHeartbeatTimer; // to update clock and location/weather at regular intervals

	private ReverseGeocoder m_oReverseGeocoder;
	/**
	 * Wall-clock milliseconds of the last location and weather request; 0 means none yet.
	 */
	private long m_lLastLocationAndWeatherUpdateTime;

	private int m_iLastClockUpdateMinutesInDay = -1;
	private Calendar m_oCalendar;
	private Label m_oClockLabel;
	private Label m_oLocationLabel;
	private ImageView m_oWeatherIconView;
	private Label m_oTemperatureLabel;
	private Label m_oWeatherDescriptionLabel;
}
