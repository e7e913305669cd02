/*
 * Wraps one Google Analytics tracker reached through a static reference that both the constructor
 * and init assign, so instance() returns the most recently built tracker, and returns null before
 * init or after done. Each notify method builds a hit with MapBuilder and sends it at once, while
 * startSession only sets a value on the tracker.
 */
package it.gardevel.mt.core.googleanalytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import it.gardevel.mt.Globals;

public class GATracker
{
    private static GATracker    m_oInstance = null;
    
    private GoogleAnalytics     m_oGA = null;
    private Tracker             m_oTracker = null;
    
    
    public GATracker(Context ctx)
    {
        m_oInstance = this;
        m_oGA = GoogleAnalytics.getInstance(ctx);
        m_oTracker = m_oGA.getTracker(Globals.googleAnalyticsTrackingId());
    }
    
    
    public static void init(Context ctx)
    {
        // The constructor already stores itself in m_oInstance, so this assignment stores the same
        // object a second time.
        m_oInstance = new GATracker(ctx);
    }


    public static void done()
    {
        m_oInstance = null;
    }
    
    
    public static GATracker instance()
    {
        return m_oInstance;
    }
    
    
    public void startSession()
    {
        // Sends no hit by itself; "&sc" is stored on the tracker and goes out with the hits sent
        // after it.
        m_oTracker.set("&sc", "start");
    }
    
    
    public void notifyScreenView(String szScreenName)
    {
        // "&cd" is the screen name parameter
        m_oTracker.send(MapBuilder
                .createAppView()
                .set("&cd", szScreenName)
                .build()
        );
    }
    
    
    public void notifyEvent(String szCategory, String szAction, String szLabel)
    {
        // The event value is always 0, whatever the caller passes.
        m_oTracker.send(MapBuilder
                .createEvent(szCategory,    // Event category (required)
                             szAction,  // Event action (required)
                             szLabel,   // Event label
                             0L)            // Event value
                .build()
        );
    }


    public void notifySocialEvent(String szNetwork, String szAction, String szTarget)
    {
        m_oTracker.send(MapBuilder
                .createSocial(szNetwork, szAction, szTarget)
                .build());
    }
}
