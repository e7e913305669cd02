/*
 * Builds a scrollable weather page for one place: a large current-conditions icon, the place name,
 * a description, current, maximum and minimum temperatures, a strip of seven three-hour forecast
 * cells and five daily forecast rows, all stacked in one base grid. The constructor creates every
 * widget with placeholder content and registers the view with the WeatherProvider singleton for
 * current, three-hour and daily updates; cleanup removes those registrations. setLocation stores
 * the place and fills all three sections from the provider, and each later update callback
 * refreshes its section only when the update's location lies within 1 km of the stored place.
 */
package it.gardevel.mt.ui.fragment.meteo;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ScrollView;

import it.gardevel.mt.core.weather.WeatherData;
import it.gardevel.mt.core.weather.WeatherDataSet;
import it.gardevel.mt.core.weather.WeatherProvider;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.DateTimeUtils;

/**
 * Acts as its own listener for all three update kinds and filters each incoming update by distance
 * itself.
 */
public class MeteoPageView extends ScrollView implements WeatherProvider.OnCurrentWeatherUpdateListener,
        WeatherProvider.OnThreeHourForecastUpdateListener, WeatherProvider.OnDailyForecastUpdateListener
{
    public MeteoPageView(Context ctx)
    {
        super(ctx);

        // Sizes below are given in centimeters and converted to pixels through this Display, so
        // they keep the same physical size across screen densities.
        Display dpy = Display.instance(ctx);

        // Base grid rows from top: 0 icon, 1 place name, 2 description, 3 empty, 4 temperatures, 5
        // empty, 6 three-hour strip, 7 daily rows; iRow counts through them.
        m_oBaseGrid = new GridLayoutView(ctx);
        m_oBaseGrid.setBackgroundColor(0xff505050);

        int iRow = 0;

        m_oLargeIconView = new ImageView(ctx);
        m_oLargeIconView.setImageResource(R.drawable.meteo_big_not_available);
        m_oLargeIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m_oLargeIconView.setPadding(
                dpy.centimetersToPixels(1), 
                dpy.centimetersToPixels(0.4f), 
                dpy.centimetersToPixels(1), 
                dpy.centimetersToPixels(0.1f)
                );
        m_oBaseGrid.addView(m_oLargeIconView, iRow, 0);
        // The icon row is held between 2 and 4 cm tall and gets weight 1000, the highest of the
        // base grid's row weights (the others are 500 and 800).
        m_oBaseGrid.setRowMinimumHeight(iRow, dpy.centimetersToPixels(2));
        m_oBaseGrid.setRowMaximumHeight(iRow, dpy.centimetersToPixels(4));
        m_oBaseGrid.setRowWeight(iRow, 1000); ++iRow;

        // Location
        m_oLocationLabel = new Label(ctx);
        // COMPLEX_UNIT_MM makes the size 7 millimeters rather than pixels or scaled points.
        m_oLocationLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 7);
        m_oLocationLabel.setTypeface(FontUtils.sansSerifLightTypeface());
        m_oLocationLabel.setTextColor(0xffff0000);
        // Stays "-" until setLocation receives a non-null location.
        m_oLocationLabel.setText("-");
        m_oLocationLabel.setGravity(Gravity.CENTER);
        m_oLocationLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oBaseGrid.addView(m_oLocationLabel, iRow, 0); ++iRow;

        // Weather description
        m_oWeatherLabel = new Label(ctx);
        m_oWeatherLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4);
        m_oWeatherLabel.setTypeface(FontUtils.sansSerifLightTypeface());
        m_oWeatherLabel.setTextColor(0xffffffff);
        m_oWeatherLabel.setGravity(Gravity.CENTER);
        m_oWeatherLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        m_oBaseGrid.addView(m_oWeatherLabel, iRow, 0); ++iRow;

        // Row 3 gets a weight of 500 but no view, leaving an empty row between the description and
        // the temperatures.
        m_oBaseGrid.setRowWeight(iRow, 500); ++iRow;

        // Temperatures 
        m_oTemperatureGrid = new GridLayoutView(ctx);
        // Temperature grid columns: 0 and 12 weighted 1000 at the edges, 1 to 3 the maximum with
        // its degree signs, 4 weighted 500, 5 to 7 the large current temperature, 8 weighted 500,
        // 9 to 11 the minimum; the small values sit in row 1, between rows 0 and 2 which are
        // weighted further down.
        m_oTemperatureGrid.setColumnWeight(0, 1000);

        // Each value has a degree sign on both sides: the left one uses 0xff505050, the same color
        // as the base grid background, and has no shadow, while the right one is white, so only
        // the right sign shows yet the number has a sign of equal size on each side.
        Label oDegrees1 = new Label(ctx);
        oDegrees1.setText("°");
        oDegrees1.setTextColor(0xff505050);
        oDegrees1.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        oDegrees1.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees1.setGravity(Gravity.CENTER);
        m_oTemperatureGrid.addView(oDegrees1, 1, 1);
        m_oMaxTemperatureLabel = new Label(ctx);
        m_oMaxTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        m_oMaxTemperatureLabel.setTypeface(FontUtils.sansSerifThinTypeface());
        m_oMaxTemperatureLabel.setTextColor(0xffffffff);
        m_oMaxTemperatureLabel.setGravity(Gravity.CENTER);
        m_oMaxTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(m_oMaxTemperatureLabel, 1, 2);
        Label oDegrees2 = new Label(ctx);
        oDegrees2.setText("°");
        oDegrees2.setTextColor(0xffffffff);
        oDegrees2.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        oDegrees2.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees2.setGravity(Gravity.CENTER);
        oDegrees2.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(oDegrees2, 1, 3);

        m_oTemperatureGrid.setColumnWeight(4, 500);

        Label oDegrees3 = new Label(ctx);
        oDegrees3.setText("°");
        oDegrees3.setTextColor(0xff505050);
        oDegrees3.setTextSize(TypedValue.COMPLEX_UNIT_MM, 12);
        oDegrees3.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees3.setGravity(Gravity.CENTER);
        // The current temperature and its signs use 12 mm text, twice the 6 mm of the maximum and
        // minimum, and are added at row 0 with the extra arguments 3 and 1.
        m_oTemperatureGrid.addView(oDegrees3, 0, 5, 3, 1);
        m_oTemperatureLabel = new Label(ctx);
        m_oTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 12);
        m_oTemperatureLabel.setTypeface(FontUtils.sansSerifThinTypeface());
        m_oTemperatureLabel.setTextColor(0xffffffff);
        m_oTemperatureLabel.setGravity(Gravity.CENTER);
        m_oTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(m_oTemperatureLabel, 0, 6, 3, 1);
        Label oDegrees4 = new Label(ctx);
        oDegrees4.setText("°");
        oDegrees4.setTextColor(0xffffffff);
        oDegrees4.setTextSize(TypedValue.COMPLEX_UNIT_MM, 12);
        oDegrees4.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees4.setGravity(Gravity.CENTER);
        oDegrees4.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(oDegrees4, 0, 7, 3, 1);

        m_oTemperatureGrid.setColumnWeight(8, 500);

        Label oDegrees5 = new Label(ctx);
        oDegrees5.setText("°");
        oDegrees5.setTextColor(0xff505050);
        oDegrees5.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        oDegrees5.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees5.setGravity(Gravity.CENTER);
        m_oTemperatureGrid.addView(oDegrees5, 1, 9);
        m_oMinTemperatureLabel = new Label(ctx);
        m_oMinTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        m_oMinTemperatureLabel.setTypeface(FontUtils.sansSerifThinTypeface());
        m_oMinTemperatureLabel.setTextColor(0xffffffff);
        m_oMinTemperatureLabel.setGravity(Gravity.CENTER);
        m_oMinTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(m_oMinTemperatureLabel, 1, 10);
        Label oDegrees6 = new Label(ctx);
        oDegrees6.setText("°");
        oDegrees6.setTextColor(0xffffffff);
        oDegrees6.setTextSize(TypedValue.COMPLEX_UNIT_MM, 6);
        oDegrees6.setTypeface(FontUtils.sansSerifThinTypeface());
        oDegrees6.setGravity(Gravity.CENTER);
        oDegrees6.setShadowLayer(1,  dpy.centimetersToPixels(0.03f), dpy.centimetersToPixels(0.03f), 0xff303030);
        m_oTemperatureGrid.addView(oDegrees6, 1, 11);

        m_oTemperatureGrid.setColumnWeight(12, 1000);

        // Rows 0 and 2 get equal weights of 100 around row 1, where the maximum and minimum sit.
        m_oTemperatureGrid.setRowWeight(0, 100);
        m_oTemperatureGrid.setRowWeight(2, 100);
        m_oBaseGrid.addView(m_oTemperatureGrid, iRow, 0); ++iRow;
        // Row 5 holds no view; its 0.1 cm minimum and weight of 800 keep a gap above the
        // three-hour strip.
        m_oBaseGrid.setRowMinimumHeight(iRow, dpy.centimetersToPixels(0.1f));
        m_oBaseGrid.setRowWeight(iRow, 800); ++iRow;

        m_oThreeHourGrid = new GridLayoutView(ctx);
        m_oThreeHourGrid.setBackgroundColor(0xff808080);
        // The display arrays keep handles to each cell's widgets so the update methods can rewrite
        // them by index without searching the grids.
        m_aThreeHourDisplays = new ThreeHourDisplay[THREE_HOUR_DISPLAY_COUNT];
        for (int i = 0; i < THREE_HOUR_DISPLAY_COUNT; ++i)
        {
            m_aThreeHourDisplays[i] = createThreeHourDisplay(dpy, m_oThreeHourGrid, i);
        }

        m_oBaseGrid.addView(m_oThreeHourGrid, iRow, 0);
        m_oBaseGrid.setRowMinimumHeight(iRow, dpy.centimetersToPixels(2));
        ++iRow;

        m_oDailyGrid = new GridLayoutView(ctx);
        m_aDailyDisplays = new DailyDisplay[DAILY_DISPLAY_COUNT];
        for (int i = 0; i < DAILY_DISPLAY_COUNT; ++i)
        {
            m_aDailyDisplays[i] = createDailyDisplay(dpy, m_oDailyGrid, i);
        }
        m_oDailyGrid.setMargins(
                dpy.centimetersToPixels(0.4f), 
                dpy.centimetersToPixels(0.5f), 
                dpy.centimetersToPixels(0.4f), 
                dpy.centimetersToPixels(0.5f)
                );
        m_oDailyGrid.setSpacing(dpy.centimetersToPixels(0.1f));
        m_oBaseGrid.addView(m_oDailyGrid, iRow, 0);
        ++iRow;

        // A ScrollView accepts only one direct child, so every section lives inside the base grid.
        addView(m_oBaseGrid);

        // Stretches the base grid to at least the viewport height when its content is shorter,
        // giving the weighted rows spare space to share.
        setFillViewport(true);

        // Registration happens here, so each constructed instance stays registered until cleanup
        // runs; data only appears once setLocation supplies a place.
        WeatherProvider.instance().addCurrentWeatherUpdateListener(this);
        WeatherProvider.instance().addThreeHourForecastUpdateListener(this);
        WeatherProvider.instance().addDailyForecastUpdateListener(this);
    }

    /**
     * Runs cleanup when the object is finalized, whether or not cleanup was already called.
     */
    public void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

    /**
     * Undoes the three registrations made at the end of the constructor, in reverse order;
     * setLocation can still refresh the view directly from the provider afterwards.
     */
    public void cleanup()
    {
        WeatherProvider.instance().removeDailyForecastUpdateListener(this);
        WeatherProvider.instance().removeThreeHourForecastUpdateListener(this);            
        WeatherProvider.instance().removeCurrentWeatherUpdateListener(this);
    }

    /**
     * Holds the three widgets of one three-hour column so updateThreeHourForecast can set hour,
     * icon and temperature by index.
     */
    private class ThreeHourDisplay
    {
        public Label oHourLabel;
        public ImageView oImageView;
        public Label oTemperatureLabel;
    }

    /**
     * Puts the hour label, icon and temperature of cell iIdx in rows 0, 1 and 2 of column iIdx,
     * showing "-" and the not-available icon until forecast data arrives.
     */
    private ThreeHourDisplay createThreeHourDisplay(Display dpy, GridLayoutView oGrid, int iIdx)
    {
        ThreeHourDisplay d = new ThreeHourDisplay();

        d.oHourLabel = new Label(getContext());
        d.oHourLabel.setTextColor(0xffffffff);
        d.oHourLabel.setGravity(Gravity.CENTER);
        d.oHourLabel.setText("-");
        d.oHourLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        oGrid.addView(d.oHourLabel, 0, iIdx);

        d.oImageView = new ImageView(getContext());
        d.oImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        d.oImageView.setImageResource(R.drawable.meteo_not_available);
        oGrid.addView(d.oImageView, 1, iIdx);

        d.oTemperatureLabel = new Label(getContext());
        d.oTemperatureLabel.setTextColor(0xffffffff);
        d.oTemperatureLabel.setGravity(Gravity.CENTER);
        d.oTemperatureLabel.setText("-");
        d.oTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        oGrid.addView(d.oTemperatureLabel, 2, iIdx);

        return d;
    }

    /**
     * Holds the four widgets of one daily row: day name, icon, maximum and minimum.
     */
    private class DailyDisplay
    {
        public Label oDayLabel;
        public ImageView oImageView;
        public Label oMaxTemperatureLabel;
        public Label oMinTemperatureLabel;
    }

    /**
     * Puts daily entry iIdx across columns 0 to 3 of row iIdx: day name left-aligned, temperatures
     * right-aligned, the maximum in white and the minimum in grey 0xffa0a0a0.
     */
    private DailyDisplay createDailyDisplay(Display dpy, GridLayoutView oGrid, int iIdx)
    {
        DailyDisplay d = new DailyDisplay();

        d.oDayLabel = new Label(getContext());
        d.oDayLabel.setTextColor(0xffffffff);
        d.oDayLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        d.oDayLabel.setText("-");
        d.oDayLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        oGrid.addView(d.oDayLabel, iIdx, 0);

        d.oImageView = new ImageView(getContext());
        d.oImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        d.oImageView.setImageResource(R.drawable.meteo_not_available);
        oGrid.addView(d.oImageView, iIdx, 1);

        d.oMaxTemperatureLabel = new Label(getContext());
        d.oMaxTemperatureLabel.setTextColor(0xffffffff);
        d.oMaxTemperatureLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        d.oMaxTemperatureLabel.setText("-");
        d.oMaxTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        oGrid.addView(d.oMaxTemperatureLabel, iIdx, 2);

        d.oMinTemperatureLabel = new Label(getContext());
        d.oMinTemperatureLabel.setTextColor(0xffa0a0a0);
        d.oMinTemperatureLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        d.oMinTemperatureLabel.setText("-");
        d.oMinTemperatureLabel.setShadowLayer(1,  dpy.centimetersToPixels(0.01f), dpy.centimetersToPixels(0.01f), 0xff303030);
        oGrid.addView(d.oMinTemperatureLabel, iIdx, 3);

        return d;
    }

    /**
     * Replaces the shown place and refreshes all three sections from the provider; with null the
     * name reverts to "-" and each refresh returns early, so the other widgets keep what they last
     * showed.
     */
    public void setLocation(MeteoLocation l)
    {
        m_oLocation = l;

        m_oLocationLabel.setText(l == null ? "-" : l.szLocation);

        updateCurrentWeather();
        updateThreeHourForecast(); 
        updateDailyForecast();
    }

    /**
     * Fetches current conditions for the stored coordinates; if the provider returns null nothing
     * on screen changes.
     */
    private void updateCurrentWeather()
    {
        if (m_oLocation == null)
            return;

        WeatherData d = WeatherProvider.instance().currentWeatherData(m_oLocation.dLatitude, m_oLocation.dLongitude, 2.0);
        if (d != null)
        {
            // The icon call passes true here and false for the forecast cells, and its result is
            // used directly as a drawable resource id.
            m_oLargeIconView.setImageResource(d.icon(true));
            m_oWeatherLabel.setText(d.detailedDescription);
            // Temperatures come in kelvin. Example: 293.6 - 273.15 = 20.45, which %.0f rounds to "20".
            m_oMaxTemperatureLabel.setText(String.format("%.0f", d.temperatureMax - 273.15));
            m_oTemperatureLabel.setText(String.format("%.0f", d.temperature - 273.15));
            m_oMinTemperatureLabel.setText(String.format("%.0f", d.temperatureMin - 273.15));
            // New text and images can change widget sizes, so the layout is redone.
            requestLayout();
        }
    }

    /**
     * Fills the three-hour strip from the provider's data set for the stored coordinates; a null
     * set leaves the strip unchanged.
     */
    private void updateThreeHourForecast()
    {
        if (m_oLocation == null)
            return;

        WeatherDataSet ds = WeatherProvider.instance().threeHourForecastData(m_oLocation.dLatitude, m_oLocation.dLongitude, 2.0);
        if (ds != null)
        {
            int c = ds.data.size();
            int off = 0;
            // With more than 7 entries the first is skipped: 10 entries give c = 7, off = 1,
            // showing entries 1 to 7. With 7 or fewer, entries start at 0; 4 entries fill cells 0
            // to 3 and cells 4 to 6 keep their earlier content.
            if (c > THREE_HOUR_DISPLAY_COUNT)
            {
                c = THREE_HOUR_DISPLAY_COUNT;
                off = 1; // Skip the first entry
            }

            for (int i = 0; i < c; ++i)
            {
                WeatherData d = ds.data.get(off + i);
                m_aThreeHourDisplays[i].oImageView.setImageResource(d.icon(false));
                // Unlike the top labels, the temperature here carries its own degree sign; 288.15
                // K gives 15.00, shown as "15°".
                m_aThreeHourDisplays[i].oHourLabel.setText(DateTimeUtils.dateToString(d.date, DateTimeUtils.Format.FormatOneDigitHour));
                m_aThreeHourDisplays[i].oTemperatureLabel.setText(String.format("%.0f°", d.temperature - 273.15));
            }

            requestLayout();
        }
    }

    /**
     * Same scheme as updateThreeHourForecast, capped at 5 rows.
     */
    private void updateDailyForecast()
    {
        if (m_oLocation == null)
            return;

        WeatherDataSet ds = WeatherProvider.instance().dailyForecastData(m_oLocation.dLatitude, m_oLocation.dLongitude, 2.0);
        if (ds != null)
        {
            int c = ds.data.size();
            int off = 0;
            // Example: 6 entries give c = 5, off = 1, so the rows show entries 1 to 5; exactly 5
            // entries show 0 to 4 with none skipped.
            if (c > DAILY_DISPLAY_COUNT)
            {
                c = DAILY_DISPLAY_COUNT;
                off = 1; // Skip the first entry
            }

            for (int i = 0; i < c; ++i)
            {
                WeatherData d = ds.data.get(off + i);
                m_aDailyDisplays[i].oImageView.setImageResource(d.icon(false));
                // Maximum and minimum below are converted from kelvin the same way as the current
                // temperature.
                m_aDailyDisplays[i].oDayLabel.setText(DateTimeUtils.dateToString(d.date, DateTimeUtils.Format.FormatLongDayName));
                m_aDailyDisplays[i].oMaxTemperatureLabel.setText(String.format("%.0f°", d.temperatureMax - 273.15));
                m_aDailyDisplays[i].oMinTemperatureLabel.setText(String.format("%.0f°", d.temperatureMin - 273.15));
            }

            requestLayout();
        }
    }

    /**
     * Ignores updates while no location is set or when the update's location is more than 1 km
     * from the stored one; a match re-reads the data through updateCurrentWeather instead of using
     * ds. Example: 0.4 km away refreshes, 1.5 km is ignored, and exactly 1.0 km still refreshes
     * because the test is strictly greater.
     */
    @Override 
    public void onCurrentWeatherUpdateReceived(WeatherDataSet ds)
    {
        if (m_oLocation == null)
            return;

        if (ds.location.distanceInKm(m_oLocation.dLatitude, m_oLocation.dLongitude) > 1.0)
            return;

        updateCurrentWeather();
    }

    /**
     * Same filter as the current-weather callback, then refreshes the three-hour strip.
     */
    @Override
    public void onThreeHourForecastUpdateReceived(WeatherDataSet ds)
    {
        if (m_oLocation == null)
            return;

        if (ds.location.distanceInKm(m_oLocation.dLatitude, m_oLocation.dLongitude) > 1.0)
            return;

        updateThreeHourForecast();
    }

    /**
     * Same filter, then refreshes the daily rows.
     */
    @Override
    public void onDailyForecastUpdateReceived(WeatherDataSet ds)
    {
        if (m_oLocation == null)
            return;

        if (ds.location.distanceInKm(m_oLocation.dLatitude, m_oLocation.dLongitude) > 1.0)
            return;

        updateDailyForecast();
    }

    private GridLayoutView m_oBaseGrid;
    private ImageView m_oLargeIconView;
    private Label m_oLocationLabel;
    private Label m_oWeatherLabel;
    private GridLayoutView m_oTemperatureGrid;
    private Label m_oMaxTemperatureLabel;
    private Label m_oTemperatureLabel;
    private Label m_oMinTemperatureLabel;
    private GridLayoutView m_oThreeHourGrid;
    /**
     * Number of three-hour columns the constructor builds and the most that
     * updateThreeHourForecast fills.
     */
    private final int THREE_HOUR_DISPLAY_COUNT = 7;
    private ThreeHourDisplay[] m_aThreeHourDisplays;
    private GridLayoutView m_oDailyGrid;
    /**
     * Number of daily rows built and the cap applied in updateDailyForecast.
     */
    private final int DAILY_DISPLAY_COUNT = 5;
    private DailyDisplay[] m_aDailyDisplays;

    /**
     * Null until setLocation is called; every update method and callback returns early while it is
     * null.
     */
    private MeteoLocation m_oLocation;
}
