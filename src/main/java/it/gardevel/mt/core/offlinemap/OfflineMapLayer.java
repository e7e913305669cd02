/*
 * Describes one map tile file that can be fetched from a URL into a local path, and tracks that
 * download. The held HttpRequest is the whole download state: startDownload creates it and
 * registers this object for both completion and progress callbacks, and onHttpRequestCompleted or
 * abortDownload drop it, so state() reports Downloading exactly while it is non-null. Progress
 * callbacks overwrite the byte counters. At all other times, availability comes from whether the
 * local file exists.
 */
package it.gardevel.mt.core.offlinemap;

import android.content.Context;

import it.up.core.net.http.HttpRequest;

import java.io.File;

public class OfflineMapLayer implements HttpRequest.HttpRequestCompletionListener, HttpRequest.HttpRequestDownloadProgressListener 
{

    public static enum State
    {
        NotAvailableOffline,
        Downloading,
        AvailableOffline
    }

    
    private Context     m_oContext;
    private String      m_szDescription;
    private String      m_szOnlineTilesFileURL;
    private String      m_szOfflineTilesFilePath;
    private int         m_iDownloadedBytes = 0;
    private int         m_iTotalBytes = 0;
    /**
     * Caches a positive file check; once it is true, isAvailable stops looking at the file system.
     */
    private boolean     m_bFileAvailable = false;
    
    private HttpRequest m_oHttpRequest = null;
    
    
    public OfflineMapLayer(Context oContext, String szDescription, String szOnlineTilesFileURL, String szOfflineTilesFilePath)
    {
        m_oContext = oContext;
        m_szDescription = szDescription;
        m_szOnlineTilesFileURL = szOnlineTilesFileURL;
        m_szOfflineTilesFilePath = szOfflineTilesFilePath;
    }
    
    
    
    public String description()
    {
        return m_szDescription;
    }
    
    
    public String onlineTilesFileURL()
    {
        return m_szOnlineTilesFileURL;
    }
    
    
    public String offlineTilesFilePath()
    {
        return m_szOfflineTilesFilePath;
    }
    
    
    public boolean isAvailable()
    {
        boolean bAvailable;
        
        // Only a false result is checked again, so a file that appears later is found on the next
        // call, while a file removed after a true check still counts as available.
        if (m_bFileAvailable)
        {
            bAvailable = true;
        }
        else
        {
            File oFile = new File(m_szOfflineTilesFilePath);
            m_bFileAvailable = oFile.exists();
            bAvailable = m_bFileAvailable;
        }
        
        return bAvailable;
    }
    
    
    public State state()
    {
        // An active request takes precedence over the file check, so a layer whose file already
        // exists still reports Downloading while a new download runs.
        return (m_oHttpRequest != null ? State.Downloading : (isAvailable() ? State.AvailableOffline : State.NotAvailableOffline));
    }
    
    
    public int downloadedBytes()
    {
        return m_iDownloadedBytes;
    }
    
    
    public int totalBytes()
    {
        return m_iTotalBytes;
    }
    
    
    public boolean downloadInProgress()
    {
        return m_oHttpRequest != null;
    }
    
    
    public boolean startDownload()
    {
        boolean bSuccess = true;
        
        // A call made while a download runs starts nothing and still returns true.
        if (m_oHttpRequest == null)
        {
            // Resetting the counters keeps a repeated download from showing the previous totals
            // before its first progress callback.
            m_iDownloadedBytes = 0;
            m_iTotalBytes = 0;
            
            m_oHttpRequest = new HttpRequest(m_oContext);
            m_oHttpRequest.setURL(m_szOnlineTilesFileURL);
            m_oHttpRequest.setOutputFileName(m_szOfflineTilesFilePath);
            m_oHttpRequest.setCompletionListener(this);
            m_oHttpRequest.setDownloadProgressListener(this);
            m_oHttpRequest.setUseTemporaryFile(true);
            m_oHttpRequest.setOutputMethod(HttpRequest.OutputMethod.OutputToFile);
            
            // If start fails, the listeners are detached and the request is dropped, so the layer
            // falls back to its file-based state and a later call can try again.
            if (! m_oHttpRequest.start())
            {
                m_oHttpRequest.setCompletionListener(null);
                m_oHttpRequest.setDownloadProgressListener(null);
                m_oHttpRequest = null;
                bSuccess = false;
            }
        }
        
        return bSuccess;
    }
    
    
    public void abortDownload()
    {
        if (m_oHttpRequest != null)
        {
            m_oHttpRequest.abort(true);
            // Detaching the listeners means the aborted request can no longer reach this layer
            // through them.
            m_oHttpRequest.setCompletionListener(null);
            m_oHttpRequest.setDownloadProgressListener(null);
            m_oHttpRequest = null;
        }
    }
    
    
    // HttpRequestCompletionListener
    
    @Override
    public void onHttpRequestCompleted(HttpRequest oRequest)
    {
        assert m_oHttpRequest != null;
        assert m_oHttpRequest == oRequest;
        
        // Clearing the request ends the Downloading state. The byte counters keep their last
        // values, and availability is read from the file on the next state() call.
        m_oHttpRequest = null;
    }

    
    // HttpRequestDownloadProgressListener
    
    @Override
    public void onHttpRequestDownloadProgress(HttpRequest oRequest, int iReadBytes, int iTotalExpectedBytes)
    {
        assert m_oHttpRequest != null;
        assert m_oHttpRequest == oRequest;
        
        m_iDownloadedBytes = iReadBytes;
        m_iTotalBytes = iTotalExpectedBytes;
    }

}
