/*
 * Keeps cached current-weather, three-hour and daily forecast data sets near given coordinates,
 * and fetches new ones over HTTP through one request queue when the cache is missing, too far away
 * or too old. Each kind has its own trio: a list of received sets, a list of in-flight requests
 * and a listener set. A query method scores the cached sets, drops ones older than three hours and
 * may call the matching request method. That method queues a request whose completion comes back
 * through onHttpRequestCompleted, which dispatches to a handler that stores the parsed set and
 * notifies listeners.
 */
package it.gardevel.mt.core.weather;

import android.content.Context;

import it.gardevel.mt.MT;
import it.gardevel.mt.core.weather.request.CurrentWeatherRequest;
import it.gardevel.mt.core.weather.request.DailyForecastRequest;
import it.gardevel.mt.core.weather.request.ThreeHourForecastRequest;
import it.gardevel.mt.core.weather.request.WeatherRequest;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.request.RequestQueue;
import it.up.core.tools.ListenerSet;

import java.util.ArrayList;
import java.util.Date;

public class WeatherProvider
    implements HttpRequest.HttpRequestCompletionListener
{
    //
    // Construction
    //

    private static WeatherProvider m_oInstance = null;

    /**
     * Two-letter language code passed to every request, limited to "it", "de" or "en".
     */
    private String m_szLanguage;
    private Context m_oContext;
    private RequestQueue m_oRequestQueue;

    /**
     * Received current-weather sets; entries are only removed lazily by currentWeatherData once
     * they are older than three hours or hold no data.
     */
    private ArrayList<WeatherDataSet> m_aCurrentWeatherSets;
    /**
     * In-flight current-weather requests, used to skip a new request within 1 km of one already
     * pending; an entry is removed when its completion is handled.
     */
    private ArrayList<CurrentWeatherRequest> m_aPendingCurrentWeatherRequests;
    private ListenerSet<OnCurrentWeatherUpdateListener> m_aCurrentWeatherListenerSet;
    /**
     * The three-hour and daily groups below follow the same pattern as the current-weather group
     * above.
     */
    private ArrayList<WeatherDataSet> m_aThreeHourForecastSets;
    private ArrayList<ThreeHourForecastRequest> m_aPendingThreeHourForecastRequests;
    private ListenerSet<OnThreeHourForecastUpdateListener> m_aThreeHourForecastListenerSet;
    private ArrayList<WeatherDataSet> m_aDailyForecastSets;
    private ArrayList<DailyForecastRequest> m_aPendingDailyForecastRequests;
    private ListenerSet<OnDailyForecastUpdateListener> m_aDailyForecastListenerSet;

    protected WeatherProvider(Context oContext,
                              String szLanguage)
    {
        // The instance is published before the fields are filled, so it is visible even while
        // construction is still running.
        m_oInstance = this;

        m_oContext = oContext;
        // Any other value maps to English, e.g. "fr_FR" or "de_AT" gives "en"; a null language
        // throws NullPointerException here.
        if (szLanguage.equals("it_IT") || szLanguage.equals("it"))
            m_szLanguage = "it";
        else if (szLanguage.equals("de_DE") || szLanguage.equals("de"))
            m_szLanguage = "de";
        else
            m_szLanguage = "en";

        m_oRequestQueue = new RequestQueue();

        m_aCurrentWeatherSets = new ArrayList<WeatherDataSet>();
        m_aPendingCurrentWeatherRequests = new ArrayList<CurrentWeatherRequest>();
        m_aCurrentWeatherListenerSet = new ListenerSet<OnCurrentWeatherUpdateListener>();
        m_aThreeHourForecastSets = new ArrayList<WeatherDataSet>();
        m_aPendingThreeHourForecastRequests = new ArrayList<ThreeHourForecastRequest>();
        m_aThreeHourForecastListenerSet = new ListenerSet<OnThreeHourForecastUpdateListener>();
        m_aDailyForecastSets = new ArrayList<WeatherDataSet>();
        m_aPendingDailyForecastRequests = new ArrayList<DailyForecastRequest>();
        m_aDailyForecastListenerSet = new ListenerSet<OnDailyForecastUpdateListener>();
    }

    /**
     * Creates the weather provider singleton. A second call is
     * logged as error.
     * 
     * @param oContext
     * @param szLanguage
     */
    public static void init(Context oContext,
                            String szLanguage)
    {
        // A second init keeps the first instance and its context and language unchanged.
        if (m_oInstance != null)
            MT.log("ERROR: WeatherProvider initialized more than once!");
        else
            m_oInstance = new WeatherProvider(oContext, szLanguage);
    }

    /**
     * Cleans up and releases the weather provider singleton
     */
    public static void done()
    {
        if (m_oInstance != null)
        {
            // Cleanup runs before the reference is dropped so queued requests are aborted and can
            // no longer call back into this object.
            m_oInstance.cleanup();
            m_oInstance = null;
        }
    }

    @Override
    public void finalize()
        throws Throwable
    {
        // cleanup is safe to run again here after done, since every field is null-checked before
        // use.
        cleanup();
        super.finalize();
    }

    /**
     * Aborts all requests and releases the listeners and pending requests
     */
    public void cleanup()
    {
        // The cached data set lists are not cleared here; after cleanup the add/remove listener
        // and request methods must not be called, since the fields they use are null.
        if (m_oRequestQueue != null)
        {
            m_oRequestQueue.abortAllRequests();
            m_oRequestQueue = null;
        }

        if (m_aCurrentWeatherListenerSet != null)
        {
            m_aCurrentWeatherListenerSet.clear();
            m_aCurrentWeatherListenerSet = null;
        }
        if (m_aPendingCurrentWeatherRequests != null)
        {
            m_aPendingCurrentWeatherRequests.clear();
            m_aPendingCurrentWeatherRequests = null;
        }

        if (m_aThreeHourForecastListenerSet != null)
        {
            m_aThreeHourForecastListenerSet.clear();
            m_aThreeHourForecastListenerSet = null;
        }
        if (m_aPendingThreeHourForecastRequests != null)
        {
            m_aPendingThreeHourForecastRequests.clear();
            m_aPendingThreeHourForecastRequests = null;
        }

        if (m_aDailyForecastListenerSet != null)
        {
            m_aDailyForecastListenerSet.clear();
            m_aDailyForecastListenerSet = null;
        }
        if (m_aPendingDailyForecastRequests != null)
        {
            m_aPendingDailyForecastRequests.clear();
            m_aPendingDailyForecastRequests = null;
        }
    }

    //
    // Weather updates
    //

    public interface OnCurrentWeatherUpdateListener
    {
        /**
         * Called with the newly parsed set after a current-weather request completes.
         */
        public abstract void onCurrentWeatherUpdateReceived(WeatherDataSet oDataSet);
    }

    /**
     * Listener methods are invoked by their name as a string in the completion handlers, so
     * renaming one also requires changing that string.
     */
    public interface OnThreeHourForecastUpdateListener
    {
        public abstract void onThreeHourForecastUpdateReceived(WeatherDataSet oDataSet);
    }

    public interface OnDailyForecastUpdateListener
    {
        public abstract void onDailyForecastUpdateReceived(WeatherDataSet oDataSet);
    }

    public void addCurrentWeatherUpdateListener(OnCurrentWeatherUpdateListener oListener)
    {
        m_aCurrentWeatherListenerSet.addListener(oListener);
    }

    public void removeCurrentWeatherUpdateListener(OnCurrentWeatherUpdateListener oListener)
    {
        m_aCurrentWeatherListenerSet.removeListener(oListener);
    }

    public void addThreeHourForecastUpdateListener(OnThreeHourForecastUpdateListener oListener)
    {
        m_aThreeHourForecastListenerSet.addListener(oListener);
    }

    public void removeThreeHourForecastUpdateListener(OnThreeHourForecastUpdateListener oListener)
    {
        m_aThreeHourForecastListenerSet.removeListener(oListener);
    }

    public void addDailyForecastUpdateListener(OnDailyForecastUpdateListener oListener)
    {
        m_aDailyForecastListenerSet.addListener(oListener);
    }

    public void removeDailyForecastUpdateListener(OnDailyForecastUpdateListener oListener)
    {
        m_aDailyForecastListenerSet.removeListener(oListener);
    }

    //
    // Query Interface
    //

    public static WeatherProvider instance()
    {
        return m_oInstance;
    }

    /**
     * Returns the first data entry of the best-scoring cached set within dMaxDistanceInKm, or
     * null; the answer comes from the cache at once, and a refresh, if triggered, reaches callers
     * later through the current-weather listeners.
     */
    public WeatherData currentWeatherData(double dLatitude,
                                          double dLongitude,
                                          double dMaxDistanceInKm)
    {
        // Radius is at least 1 km, so a 0 or negative value still finds sets within 1 km.
        if (dMaxDistanceInKm < 1.0)
            dMaxDistanceInKm = 1.0;

        long iNow = new Date().getTime();
        // Sets to drop are collected and removed after the loop, because removing from the list
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<WeatherDataSet> aDying = null;
        double dDistInKmOfBest = 0.0, dHoursSinceLastUpdateOfBest = 0.0;

        WeatherData oBest = null;
        double dBestDist = 0.0;
        for (WeatherDataSet oDS : m_aCurrentWeatherSets)
        {
            // Absolute difference, so a lastUpdate in the future also counts as age.
            double dHoursSinceLastUpdate = Math.abs(oDS.lastUpdate.getTime() - iNow) / (1000.0 * 60.0 * 60.0);
            if (dHoursSinceLastUpdate > 3.0)
            {
                if (aDying == null)
                    aDying = new ArrayList<WeatherDataSet>();

                aDying.add(oDS);
            }
            else
            {
                double dDistInKm = oDS.location.distanceInKm(dLatitude, dLongitude);
                if (dDistInKm > dMaxDistanceInKm)
                {
                }
                else
                {
                    WeatherData oWD = oDS.firstData();
                    // A set with no data can never be returned, so it is dropped along with the
                    // stale ones.
                    if (oWD == null)
                    {
                        if (aDying == null)
                            aDying = new ArrayList<WeatherDataSet>();

                        aDying.add(oDS);
                    }
                    else
                    {
                        double dHoursSinceRefDate = Math.abs(oWD.date.getTime() - iNow) / (1000.0 * 60.0 * 60.0);
                        // Lower is better, mixing kilometres and hours: 1.5 km away, updated 0.2 h
                        // ago, data dated 2 h from now gives 1.5 + 0.2 + 2 / 5 = 2.1.
                        double dDist =  dDistInKm +
                                        dHoursSinceLastUpdate +
                                        dHoursSinceRefDate / 5.0;

                        // Strict comparison, so on equal scores the earlier set in the list wins.
                        if (oBest == null || dBestDist > dDist)
                        {
                            dBestDist = dDist;
                            dDistInKmOfBest = dDistInKm;
                            dHoursSinceLastUpdateOfBest = dHoursSinceLastUpdate;
                            oBest = oWD;
                        }
                    }
                }
            }
        }

        if (aDying != null)
            m_aCurrentWeatherSets.removeAll(aDying);

        // Even when a result is returned, a refresh is queued if it is over 2 km away or over 0.5
        // h old; with a 5 km radius a set 3 km away is returned and a request is also made.
        if (oBest == null ||
            dDistInKmOfBest > 2.0 ||            // I started to move more than 2 km away from the best matching weather data set
            dHoursSinceLastUpdateOfBest > 0.5)  // the best matching normalized weather data set is already 30 minutes old
            requestCurrentWeatherData(dLatitude, dLongitude);

        return oBest;
    }

    /**
     * Skips the request when one is already pending less than 1 km from these coordinates, so
     * repeated queries while moving slowly queue at most one request per spot.
     */
    public void requestCurrentWeatherData(double dLatitude,
                                          double dLongitude)
    {
        for (WeatherRequest oWHR : m_aPendingCurrentWeatherRequests)
            if (oWHR.location.distanceInKm(dLatitude, dLongitude) < 1.0)
                return;

        CurrentWeatherRequest oRequest = new CurrentWeatherRequest(m_oContext, dLatitude, dLongitude, m_szLanguage);
        // If setup fails nothing is queued or remembered as pending, so the next query will try
        // again.
        if (!oRequest.setup())
            MT.log("ERROR: Could not setup current weather request!");
        else
        {
            // The completion listener is set before queuing so the completion always comes back to
            // onHttpRequestCompleted.
            oRequest.setCompletionListener(this);
            m_aPendingCurrentWeatherRequests.add(oRequest);
            m_oRequestQueue.addRequest(oRequest);
        }
    }

    /**
     * Runs once per completed current-weather request, reached only through
     * onHttpRequestCompleted.
     */
    private void handleCurrentWeatherRequestCompleted(CurrentWeatherRequest oRequest)
    {
        // Removed from pending first, whatever the parse result, so a failed response does not
        // block later requests for the same place.
        m_aPendingCurrentWeatherRequests.remove(oRequest);
        // Detaching the listener keeps this provider from being called again for the same request.
        oRequest.setCompletionListener(null);

        WeatherDataSet oResult = oRequest.parseResponse();
        if (oResult == null)
            MT.log("ERROR: Failed to parse the current weather response: " + oRequest.error);
        else
        {
            // New sets are appended without replacing older ones for the same place; the query
            // method picks among them by score.
            m_aCurrentWeatherSets.add(oResult);

            if (m_aCurrentWeatherListenerSet.hasListeners())
                m_aCurrentWeatherListenerSet.invokeMethodOnAllListeners("onCurrentWeatherUpdateReceived", oResult);
        }
    }

    /**
     * Like currentWeatherData, but returns the whole set and does not check its contents, so an
     * empty set can be returned.
     */
    public WeatherDataSet threeHourForecastData(double dLatitude,
                                                double dLongitude,
                                                double dMaxDistanceInKm)
    {
        if (dMaxDistanceInKm < 1.0)
            dMaxDistanceInKm = 1.0;

        long iNow = new Date().getTime();
        ArrayList<WeatherDataSet> aDying = null;
        double dDistInKmOfBest = 0.0, dHoursSinceLastUpdateOfBest = 0.0;

        WeatherDataSet oBest = null;
        double dBestDist = 0.0;
        for (WeatherDataSet oDS : m_aThreeHourForecastSets)
        {
            double dHoursSinceLastUpdate = Math.abs(oDS.lastUpdate.getTime() - iNow) / (1000.0 * 60.0 * 60.0);
            if (dHoursSinceLastUpdate > 3.0)
            {
                if (aDying == null)
                    aDying = new ArrayList<WeatherDataSet>();

                aDying.add(oDS);
            }
            else
            {
                double dDistInKm = oDS.location.distanceInKm(dLatitude, dLongitude);
                if (dDistInKm > dMaxDistanceInKm)
                {
                }
                else
                {
                    // Score is distance plus age only: 0.5 km away and updated 1 h ago gives 1.5,
                    // beating 1.0 km and 0.6 h (1.6).
                    double dDist =  dDistInKm +
                                    dHoursSinceLastUpdate;
                    if (oBest == null || dBestDist > dDist)
                    {
                        dBestDist = dDist;
                        dDistInKmOfBest = dDistInKm;
                        dHoursSinceLastUpdateOfBest = dHoursSinceLastUpdate;
                        oBest = oDS;
                    }
                }
            }
        }

        if (aDying != null)
            m_aThreeHourForecastSets.removeAll(aDying);

        // Same refresh rule as for current weather: no match, over 2 km, or over 0.5 h old.
        if (oBest == null ||
            dDistInKmOfBest > 2.0 ||            // I started to move more than 2 km away from the best matching weather data set
            dHoursSinceLastUpdateOfBest > 0.5)  // the best matching normalized weather data set is already 30 minutes old
            requestThreeHourForecastData(dLatitude, dLongitude);

        return oBest;
    }

    public void requestThreeHourForecastData(double dLatitude,
                                             double dLongitude)
    {
        // Same 1 km de-duplication against pending three-hour requests.
        for (WeatherRequest oWHR : m_aPendingThreeHourForecastRequests)
            if (oWHR.location.distanceInKm(dLatitude, dLongitude) < 1.0)
                return;

        ThreeHourForecastRequest oRequest = new ThreeHourForecastRequest(m_oContext, dLatitude, dLongitude, m_szLanguage);
        if (!oRequest.setup())
            MT.log("ERROR: Could not setup current weather request!");
        else
        {
            oRequest.setCompletionListener(this);
            m_aPendingThreeHourForecastRequests.add(oRequest);
            m_oRequestQueue.addRequest(oRequest);
        }
    }

    /**
     * Mirrors the current-weather handler for three-hour forecasts: drop from pending, parse,
     * store and notify.
     */
    private void handleThreeHourForecastRequestCompleted(ThreeHourForecastRequest oRequest)
    {
        m_aPendingThreeHourForecastRequests.remove(oRequest);
        oRequest.setCompletionListener(null);

        WeatherDataSet oResult = oRequest.parseResponse();
        if (oResult == null)
            MT.log("ERROR: Failed to parse the three hour forecast response: " + oRequest.error);
        else
        {
            m_aThreeHourForecastSets.add(oResult);

            if (m_aThreeHourForecastListenerSet.hasListeners())
                m_aThreeHourForecastListenerSet.invokeMethodOnAllListeners("onThreeHourForecastUpdateReceived", oResult);
        }
    }

    /**
     * Same selection as threeHourForecastData, applied to the daily forecast cache.
     */
    public WeatherDataSet dailyForecastData(double dLatitude,
                                            double dLongitude,
                                            double dMaxDistanceInKm)
    {
        if (dMaxDistanceInKm < 1.0)
            dMaxDistanceInKm = 1.0;

        long iNow = new Date().getTime();
        ArrayList<WeatherDataSet> aDying = null;
        double dDistInKmOfBest = 0.0, dHoursSinceLastUpdateOfBest = 0.0;

        WeatherDataSet oBest = null;
        double dBestDist = 0.0;
        for (WeatherDataSet oDS : m_aDailyForecastSets)
        {
            double dHoursSinceLastUpdate = Math.abs(oDS.lastUpdate.getTime() - iNow) / (1000.0 * 60.0 * 60.0);
            if (dHoursSinceLastUpdate > 3.0)
            {
                if (aDying == null)
                    aDying = new ArrayList<WeatherDataSet>();

                aDying.add(oDS);
            }
            else
            {
                double dDistInKm = oDS.location.distanceInKm(dLatitude, dLongitude);
                if (dDistInKm > dMaxDistanceInKm)
                {
                }
                else
                {
                    // Same distance-plus-age score; the forecast dates inside the set are not
                    // considered.
                    double dDist =  dDistInKm +
                                    dHoursSinceLastUpdate;
                    if (oBest == null || dBestDist > dDist)
                    {
                        dBestDist = dDist;
                        dDistInKmOfBest = dDistInKm;
                        dHoursSinceLastUpdateOfBest = dHoursSinceLastUpdate;
                        oBest = oDS;
                    }
                }
            }
        }

        if (aDying != null)
            m_aDailyForecastSets.removeAll(aDying);

        // A cached daily set can be returned and still trigger a new daily request in the same
        // call.
        if (oBest == null ||
            dDistInKmOfBest > 2.0 ||            // I started to move more than 2 km away from the best matching weather data set
            dHoursSinceLastUpdateOfBest > 0.5)  // the best matching normalized weather data set is already 30 minutes old
            requestDailyForecastData(dLatitude, dLongitude);

        return oBest;
    }

    public void requestDailyForecastData(double dLatitude,
                                         double dLongitude)
    {
        // Same 1 km de-duplication against pending daily requests.
        for (WeatherRequest oWHR : m_aPendingDailyForecastRequests)
            if (oWHR.location.distanceInKm(dLatitude, dLongitude) < 1.0)
                return;

        DailyForecastRequest oRequest = new DailyForecastRequest(m_oContext, dLatitude, dLongitude, m_szLanguage);
        if (!oRequest.setup())
            MT.log("ERROR: Could not setup current weather request!");
        else
        {
            oRequest.setCompletionListener(this);
            m_aPendingDailyForecastRequests.add(oRequest);
            m_oRequestQueue.addRequest(oRequest);
        }
    }

    /**
     * Mirrors the other handlers for daily forecasts, feeding m_aDailyForecastSets and the daily
     * listeners.
     */
    private void handleDailyForecastRequestCompleted(DailyForecastRequest oRequest)
    {
        m_aPendingDailyForecastRequests.remove(oRequest);
        oRequest.setCompletionListener(null);

        WeatherDataSet oResult = oRequest.parseResponse();
        if (oResult == null)
            MT.log("ERROR: Failed to parse the three hour forecast response: " + oRequest.error);
        else
        {
            m_aDailyForecastSets.add(oResult);

            if (m_aDailyForecastListenerSet.hasListeners())
                m_aDailyForecastListenerSet.invokeMethodOnAllListeners("onDailyForecastUpdateReceived", oResult);
        }
    }

    //
    // HttpRequestCompletionListener
    //

    @Override
    public void onHttpRequestCompleted(HttpRequest oRequest)
    {
        // Types are tested in this order and the first match wins; isAssignableFrom also accepts
        // subclasses of each request class.
        if (oRequest == null)
            MT.log("ERROR: Internal error in WeatherProvider.onHttpRequestCompleted(): request is null");
        else if (CurrentWeatherRequest.class.isAssignableFrom(oRequest.getClass()))
            handleCurrentWeatherRequestCompleted((CurrentWeatherRequest)oRequest);
        else if (ThreeHourForecastRequest.class.isAssignableFrom(oRequest.getClass()))
            handleThreeHourForecastRequestCompleted((ThreeHourForecastRequest)oRequest);
        else if (DailyForecastRequest.class.isAssignableFrom(oRequest.getClass()))
            handleDailyForecastRequestCompleted((DailyForecastRequest)oRequest);
        else
            MT.log("ERROR: Internal error in WeatherProvider.onHttpRequestCompleted(): unexpected request type");
    }
}
