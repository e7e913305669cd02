/*
 * Fetches images by URL at requested sizes, keeping downloaded files on disk under a cache root
 * and decoded bitmaps in an in-memory LRU cache. Each URL has one UrlRequestData in the
 * running-request map, which holds one SizedImageRequestData per distinct width and height, each
 * with its own listener set. If a URL's file is already on disk, an ImageLoadTask decodes it for
 * each size. Otherwise a single ImageHttpRequest downloads it to that file; on completion it
 * serves the size it was created with and starts load tasks for the other sizes. An entry leaves
 * the map once its last size request finishes or is aborted.
 */
package it.up.core.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import it.up.core.image.BitmapUtils;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.ImageHttpRequest;
import it.up.core.net.request.RequestQueue;
import it.up.core.tools.ListenerSet;
import it.up.core.tools.task.Task;
import it.up.core.utils.HashUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class CachedImageDownloader implements HttpRequest.HttpRequestCompletionListener
{
  /**
   * Listeners are invoked by name through ListenerSet, so these method names must match the
   * strings passed to invokeMethodOnAllListeners.
   */
  public interface OnImageFetchStatusListener
  {
    public void onImageFetchCompleted(CachedImageDownloader oDownloader,
                                      String szURL,
                                      Integer iPreferredLoadWidth,
                                      Integer iPreferredLoadHeight,
                                      Bitmap oBitmap);
    public void onImageFetchFailed(CachedImageDownloader oDownloader,
                                   String szURL,
                                   Integer iPreferredLoadWidth,
                                   Integer iPreferredLoadHeight,
                                   String szErrorReason);
  }
  
  
  /**
   * Per-URL state: the on-disk file name derived from the URL, the download in flight (null when
   * none) and the pending size requests. oDownloader lets a load task call back into its owner.
   */
  private class UrlRequestData
  {
    public String szURL;
    public String szLocalFileName;
    public ImageHttpRequest oHttpRequest;
    public ArrayList<SizedImageRequestData> aSizedImageRequests;
    public CachedImageDownloader oDownloader;
    
    public UrlRequestData()
    {
      oHttpRequest = null;
    }
  }
  
  /**
   * One pending width and height for a URL. oLoadTask is set while the file is decoded, oBitmap
   * receives the decode result, and oListeners is nulled once the result is delivered.
   */
  private class SizedImageRequestData
  {
    public int iPreferredLoadWidth;
    public int iPreferredLoadHeight;
    public ListenerSet<OnImageFetchStatusListener> oListeners;
    public UrlRequestData oUrlRequestData;
    
    public ImageLoadTask oLoadTask;
    public Bitmap oBitmap;
    
    public SizedImageRequestData()
    {
      oListeners = null;
      oUrlRequestData = null;
      oLoadTask = null;
      oBitmap = null;
    }
  }
  
  /**
   * Decodes the cached file off the main thread and reports back from onPostExecute, so
   * onImageLoadCompleted runs on the main thread.
   */
  private class ImageLoadTask extends AsyncTask<Integer, Integer, Integer>
  {
    private SizedImageRequestData m_oData;
    private boolean m_bCanceled;
    
    public ImageLoadTask(SizedImageRequestData d)
    {
      m_bCanceled = false;
      m_oData = null;
      m_oData = d;
    }
    
    @Override
    protected Integer doInBackground(Integer... dummy)
    {
      // A non-positive width or height means no preferred size, so the full image is loaded; for
      // example, 0x200 loads unscaled.
      if (m_oData.iPreferredLoadWidth > 0 &&
          m_oData.iPreferredLoadHeight > 0)
        m_oData.oBitmap = BitmapUtils.loadWithPreferredSize(m_oData.oUrlRequestData.szLocalFileName,
                                                            m_oData.iPreferredLoadWidth,
                                                            m_oData.iPreferredLoadHeight);
      else
        m_oData.oBitmap = BitmapUtils.load(m_oData.oUrlRequestData.szLocalFileName, null);
      
      // 1 for a decoded bitmap and 0 for failure; onPostExecute turns this into the success flag.
      return ((m_oData.oBitmap != null) ? 1 : 0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
      // No progress status
    }
    
    @Override
    protected void onPostExecute(Integer result)
    {
      // abort sets this flag, so an aborted task never reports, even if its background decode has
      // already finished.
      if (m_bCanceled == false)
        m_oData.oUrlRequestData.oDownloader.onImageLoadCompleted(m_oData, result.intValue() > 0);
    }
    
    public void abort()
    {
      m_bCanceled = true;
      // Passing false lets a decode that is already running finish rather than interrupting its
      // thread.
      this.cancel(false);
    }
  }
  
  private RequestQueue                m_oHttpRequestQueue;
  /**
   * Keyed by the exact URL string, with at most one entry per URL, so concurrent requests for the
   * same URL share one download.
   */
  private HashMap<String, UrlRequestData> m_oRunningUrlRequests;
  private Context                     m_oContext;
  private String                      m_szCacheRoot;
  private LruCache<String, Bitmap>    m_oImageCache;
  
  public CachedImageDownloader(Context oContext, String szCacheRoot)
  {
    m_szCacheRoot = szCacheRoot;
    m_oContext = oContext;
    
    File f = new File(m_szCacheRoot);
    if (f.exists() == false)
      f.mkdirs();
    
    m_oRunningUrlRequests = new HashMap<String, UrlRequestData>();
    m_oHttpRequestQueue = new RequestQueue();
    
    // Set up bitmap cache
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    // The budget is one eighth of the maximum heap, in kilobytes; for example, a 64 MB heap gives
    // 65536 KB and a cache of 8192 KB.
    final int cacheSize = maxMemory / 8;
    m_oImageCache = new LruCache<String, Bitmap>(cacheSize)
    {
      // Measured in whole kilobytes, so a bitmap under 1 KB counts as 0 toward the budget.
      @Override
      protected int sizeOf(String key, Bitmap bitmap)
      {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getByteCount() / 1024;
      }
    };
  }
  
  @Override
  public void finalize() throws Throwable
  {
    super.finalize();
    // Every field that cleanup releases is null-checked, so running it again after an explicit
    // call has no effect.
    cleanup();
  }
  
  /**
   * Nulls the request table, the queue and the cache, so cachedImage and requestImage must not be
   * called after this.
   */
  public void cleanup()
  {
    // Abort all current requests
    abortAllImageRequests();
    
    // Drop the running request table
    if (m_oRunningUrlRequests != null)
    {
      m_oRunningUrlRequests.clear();
      m_oRunningUrlRequests = null;
    }

    // Abort all requests in the queue
    if (m_oHttpRequestQueue != null)
    {
      m_oHttpRequestQueue.abortAllRequests();
      m_oHttpRequestQueue = null;
    }

    // Drop the context
    m_oContext = null;
    
    // Remove cached bitmaps
    if (m_oImageCache != null)
    {
      m_oImageCache.evictAll();
      m_oImageCache = null;
    }
  }
  
  /**
   * Empties only the in-memory bitmap cache; files on disk and running requests stay.
   */
  public void freeMemory()
  {
    if (m_oImageCache != null)
      m_oImageCache.evictAll();
  }
  
  private String figureOutExtension(String szURL)
  {
    URL oURL;
    
    try
    {
      oURL = new URL(szURL);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      // An unparsable URL still gets a file name, with the default extension.
      return ".jpg";
    }
    
    // Try with the path
    {
      String szPath = oURL.getPath().toLowerCase();
      
      if (szPath.endsWith(".jpg"))
        return ".jpg";
      if (szPath.endsWith(".png"))
        return ".png";
      if (szPath.endsWith(".jpeg"))
        return ".jpeg";
      if (szPath.endsWith(".gif"))
        return ".gif";
      if (szPath.endsWith(".tif"))
        return ".tif";
      if (szPath.endsWith(".jpe"))
        return ".jpe";
      if (szPath.endsWith(".tiff"))
        return ".tiff";
      
      if (szPath.contains(".jpg"))
        return ".jpg";
      if (szPath.contains(".png"))
        return ".png";
      if (szPath.contains(".jpeg"))
        return ".jpeg";
      if (szPath.contains(".gif"))
        return ".gif";
      if (szPath.contains(".tif"))
        return ".tif";
      if (szPath.contains(".jpe"))
        return ".jpe";
      if (szPath.contains(".tiff"))
        return ".tiff";
    }
    
    // Try with the file name
    {
      String szPath = oURL.getFile();
      
      if (szPath.contains(".jpg"))
        return ".jpg";
      if (szPath.contains(".png"))
        return ".png";
      if (szPath.contains(".jpeg"))
        return ".jpeg";
      if (szPath.contains(".gif"))
        return ".gif";
      if (szPath.contains(".tif"))
        return ".tif";
      if (szPath.contains(".jpe"))
        return ".jpe";
      if (szPath.contains(".tiff"))
        return ".tiff";
    }
    
    return ".jpg";
  }
  
  private String cacheKey(String szURL, int iPreferredWidth, int iPreferredHeight)
  {
    String szHeight = Integer.toString(iPreferredHeight);
    String szWidth = Integer.toString(iPreferredWidth);
    return szURL + "." + szWidth + "." + szHeight;
  }
  
  /**
   * Hashes a fixed prefix plus the URL and files the result under a subdirectory named by the
   * first two hex digits plus the extension; for example, a hash starting ab for a .png URL gives
   * root/ab.png/hash.png. The same URL always maps to the same path, which is how the disk cache
   * is found again.
   */
  public String cachedImageFileName(String szURL)
  {
    String szSHA = HashUtils.computeSHA256AsHexString("it.up.core.dummy.data." + szURL);
    String szExtension = figureOutExtension(szURL);
    String szSubdir = szSHA.substring(0,2) + szExtension;
    return m_szCacheRoot + File.separator + szSubdir + File.separator + szSHA + szExtension;
  }
  
  /**
   * A non-blocking caller gets only a memory hit. With bSynchronous, the disk file is decoded on
   * the calling thread and cached under the size key. Unlike ImageLoadTask, this always uses
   * loadWithPreferredSize, even for non-positive sizes.
   */
  public Bitmap cachedImage(String szURL, int iPreferredWidth, int iPreferredHeight, boolean bSynchronous)
  {
    Bitmap oBitmap = null;
    String szKey = cacheKey(szURL, iPreferredWidth, iPreferredHeight);
    
    if ((oBitmap = m_oImageCache.get(szKey)) != null)
      return oBitmap;
    
    if (bSynchronous == false)
      return null;
    
    String szFileName = cachedImageFileName(szURL);
    File f = new File(szFileName);
    
    if (f.exists())
    {
      oBitmap = BitmapUtils.loadWithPreferredSize(szFileName, iPreferredWidth, iPreferredHeight);
      if (oBitmap != null)
        m_oImageCache.put(szKey, oBitmap);
      return oBitmap;
    }
    
    return null;
  }
  
  /**
   * Returns a bitmap at once when cachedImage finds one; otherwise it queues a request and returns
   * null, and the result arrives later through oListener.
   */
  public Bitmap cachedImageOrMakeRequest(String szURL,
                                         int iPreferredWidth,
                                         int iPreferredHeight,
                                         OnImageFetchStatusListener oListener,
                                         boolean bLoadFileSynchronously)
  {
    Bitmap oBitmap;
    
    oBitmap = cachedImage(szURL, iPreferredWidth, iPreferredHeight, bLoadFileSynchronously);
    if (oBitmap != null)
      return oBitmap;
    
    requestImage(szURL, iPreferredWidth, iPreferredHeight, oListener);
    return null;
  }
  
  public void abortAllImageRequests()
  {
    if (m_oRunningUrlRequests == null)
      return;
    
    ArrayList<String> aKeys = new ArrayList<String>();
    UrlRequestData oUrlRequestData;
    
    // Keys are copied first because entries are removed from the map inside the loop.
    aKeys.addAll(m_oRunningUrlRequests.keySet());
    
    for (String szKey : aKeys)
    {
      oUrlRequestData = m_oRunningUrlRequests.get(szKey);
      
      if (oUrlRequestData != null)
      {
        if (oUrlRequestData.oHttpRequest != null)
        {
          // The request's tag and listener are cleared so it keeps no link back to this downloader
          // or to the URL.
          oUrlRequestData.oHttpRequest.abort(true);
          oUrlRequestData.oHttpRequest.setUserTag(null);
          oUrlRequestData.oHttpRequest.setCompletionListener(null);
          oUrlRequestData.oHttpRequest = null;
        }
        
        for (SizedImageRequestData d : oUrlRequestData.aSizedImageRequests)
        {
          // Listeners are dropped without being told of the abort.
          if (d.oListeners != null)
            d.oListeners.clear();
          
          if (d.oLoadTask != null)
          {
            d.oLoadTask.abort();
            d.oLoadTask = null;
          }
        }
        
        oUrlRequestData.aSizedImageRequests.clear();
        m_oRunningUrlRequests.remove(szKey);
      }
    }
  }
  
  /**
   * Removes only oListener, and only from the size entry whose width and height match. That size
   * entry is dropped once it has no listeners, and the URL entry once it has no sizes.
   */
  public void abortImageRequest(String szURL,
                                int iPreferredWidth,
                                int iPreferredHeight,
                                OnImageFetchStatusListener oListener,
                                boolean bCompleteDownloadIfRunning)
  {
    if (m_oRunningUrlRequests == null)
      return;
    
    UrlRequestData oUrlRequestData = m_oRunningUrlRequests.get(szURL);
    if (oUrlRequestData == null)
      return;
    
    // Entries are collected here and removed after the loop, since removing from the list while
    // iterating it would throw ConcurrentModificationException.
    ArrayList<SizedImageRequestData> aDyingRequests = null;
    
    for (SizedImageRequestData d : oUrlRequestData.aSizedImageRequests)
    {
      if (d.iPreferredLoadHeight == iPreferredHeight &&
          d.iPreferredLoadWidth == iPreferredWidth)
      {
        // Remove the listener
        
        d.oListeners.removeListener(oListener);
        
        // Check if this resize request has any listeners left; if not, dispose of it
        
        if (d.oListeners.count() < 1)
        {
          if (d.oLoadTask != null)
          {
            d.oLoadTask.abort();
            d.oLoadTask = null;
          }
          
          if (aDyingRequests == null)
            aDyingRequests = new ArrayList<SizedImageRequestData>();
          
          aDyingRequests.add(d);
        }
      }
    }
    
    // If there are any dying resize requests, dispose of them
    
    if (aDyingRequests != null)
    {
      for (SizedImageRequestData d : aDyingRequests)
        oUrlRequestData.aSizedImageRequests.remove(d);
    }
    
    // If there are any resize requests left, keep the request running
    
    if (oUrlRequestData.aSizedImageRequests.size() >= 1)
      return;
    
    // Otherwise abort the request and dispose of it
    
    if (oUrlRequestData.oHttpRequest != null)
    {
      // When the download is kept, the entry stays in the map with no sizes, so
      // onHttpRequestCompleted still finds it, stores the bitmap in the memory cache and then
      // removes the entry.
      if (bCompleteDownloadIfRunning)
      {
        // If the request is running, allow it to finish because will be
        // of use to somebody later, perhaps
        
        if (oUrlRequestData.oHttpRequest.taskState() == Task.TaskState.Running ||
            oUrlRequestData.oHttpRequest.taskState() == Task.TaskState.Finished)
          return;
      }
      
      oUrlRequestData.oHttpRequest.abort(true);
      oUrlRequestData.oHttpRequest.setUserTag(null);
      oUrlRequestData.oHttpRequest.setCompletionListener(null);
      oUrlRequestData.oHttpRequest = null;
    }
    
    m_oRunningUrlRequests.remove(szURL);
  }
  
  /**
   * Finds or creates the URL entry and joins an existing size entry if the width and height match.
   * Otherwise it adds a new size entry and starts work only if no download is in flight.
   */
  public void requestImage(String szURL,
                           int iPreferredLoadWidth,
                           int iPreferredLoadHeight,
                           OnImageFetchStatusListener oListener)
  {
    assert(szURL != null);
    
    // See if there's a URL request running for this URL
    
    UrlRequestData oUrlRequestData = m_oRunningUrlRequests.get(szURL);
    
    // If not, create it
    
    if (oUrlRequestData == null)
    {
      oUrlRequestData = new UrlRequestData();
      
      oUrlRequestData.szURL = szURL;
      oUrlRequestData.aSizedImageRequests = new ArrayList<SizedImageRequestData>();
      oUrlRequestData.szLocalFileName = cachedImageFileName(szURL);
      oUrlRequestData.oDownloader = this;
      oUrlRequestData.oHttpRequest = null;
      
      m_oRunningUrlRequests.put(szURL, oUrlRequestData);
    }
    
    // Check if there's a resize request for the requested width and height
    
    for (SizedImageRequestData d : oUrlRequestData.aSizedImageRequests)
    {
      if (d.iPreferredLoadHeight == iPreferredLoadHeight &&
          d.iPreferredLoadWidth == iPreferredLoadWidth)
      {
        assert(oUrlRequestData.oHttpRequest != null || d.oLoadTask != null);
        
        // Add a listener for the resize request
        
        d.oListeners.addListener(oListener);
        return;
      }
    }
    
    // If not, create it
    
    SizedImageRequestData d = new SizedImageRequestData();
    
    d.iPreferredLoadHeight = iPreferredLoadHeight;
    d.iPreferredLoadWidth = iPreferredLoadWidth;
    d.oBitmap = null;
    d.oListeners = new ListenerSet<OnImageFetchStatusListener>();
    d.oListeners.addListener(oListener);
    d.oLoadTask = null;
    d.oUrlRequestData = oUrlRequestData;
    
    oUrlRequestData.aSizedImageRequests.add(d);
    
    // While a download runs, a new size entry gets no task here; onHttpRequestCompleted starts its
    // load task once the file is on disk.
    if (oUrlRequestData.oHttpRequest == null)
    {
      // Is there a local file?
      
      File f = new File(oUrlRequestData.szLocalFileName);
      
      // Each new size for a file already on disk gets its own decode task, so two sizes decode the
      // file twice.
      if (f.exists())
      {
        // Yes, load it directly asynchronously

        d.oLoadTask = new ImageLoadTask(d);
        Integer[] dummy = {0};
        d.oLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dummy);
      }
      else
      {
        // No, download from the network
        
        oUrlRequestData.oHttpRequest = new ImageHttpRequest(m_oContext);
        oUrlRequestData.oHttpRequest.setURL(szURL);
        oUrlRequestData.oHttpRequest.setOutputMethod(HttpRequest.OutputMethod.OutputToFile);
        oUrlRequestData.oHttpRequest.setUseTemporaryFile(true);
        oUrlRequestData.oHttpRequest.setOutputFileName(oUrlRequestData.szLocalFileName);
        oUrlRequestData.oHttpRequest.setCompletionListener(this);
        // The URL travels as the user tag so onHttpRequestCompleted can find this entry again.
        oUrlRequestData.oHttpRequest.setUserTag(szURL);
        // The download decodes at the first size's dimensions, and only that size is served
        // straight from the download.
        oUrlRequestData.oHttpRequest.setPreferredLoadSize(iPreferredLoadWidth, iPreferredLoadHeight);
        m_oHttpRequestQueue.addRequest(oUrlRequestData.oHttpRequest);
      }
    }
  }
  
  /**
   * Called on the main thread by ImageLoadTask. It caches and delivers the bitmap for one size, or
   * reports failure, then removes that size, and the URL entry too if that size was the last.
   */
  public void onImageLoadCompleted(SizedImageRequestData r, boolean bSucceeded)
  {
    // Look for the data
    
    assert(r != null);
    
    UrlRequestData oUrlRequestData = r.oUrlRequestData;
    
    assert(r.oLoadTask != null);
    assert(oUrlRequestData.oHttpRequest == null);
    
    // Did the load succeed?
    
    if (bSucceeded == true)
    {
      // Yes, the load succeeded
      
      Bitmap oBitmap = r.oBitmap;
      assert(oBitmap != null);
      
      // Store the image in the local cache
      
      String szCacheKey = cacheKey(oUrlRequestData.szURL, r.iPreferredLoadWidth, r.iPreferredLoadHeight);
      m_oImageCache.put(szCacheKey, oBitmap);
      
      // Invoke the listeners
      
      if (r.oListeners != null)
      {
        r.oListeners.invokeMethodOnAllListeners("onImageFetchCompleted",
                                                   this,
                                                   oUrlRequestData.szURL,
                                                   r.iPreferredLoadWidth,
                                                   r.iPreferredLoadHeight,
                                                   oBitmap);
        // Clearing and nulling the set marks the result as delivered.
        r.oListeners.clear();
        r.oListeners = null;
      }
    }
    else
    {
      // No, the load failed
      
      if (r.oListeners != null)
      {
        r.oListeners.invokeMethodOnAllListeners("onImageFetchFailed",
                                                   this,
                                                   oUrlRequestData.szURL,
                                                   r.iPreferredLoadWidth,
                                                   r.iPreferredLoadHeight,
                                                   "Image load failed");
        r.oListeners.clear();
        r.oListeners = null;
      }
    }
    
    r.oLoadTask = null;
    oUrlRequestData.aSizedImageRequests.remove(r);
    
    if (oUrlRequestData.aSizedImageRequests.size() < 1)
    {
      m_oRunningUrlRequests.remove(oUrlRequestData.szURL);
    }
  }
  
  /**
   * On success, only the size matching the request's preferred dimensions gets the downloaded
   * bitmap, and the other sizes get load tasks that read the file now on disk. On failure, every
   * size is told the request's error and all are dropped. For example, with 100x100 and 50x50
   * pending and a download made at 100x100, the 100x100 listeners are called now and 50x50 is
   * decoded from the file.
   */
  @Override
  public void onHttpRequestCompleted(HttpRequest oRequest)
  {
    // Look for the data
    
    assert(oRequest.userTag() != null);
    assert(oRequest.getClass() == ImageHttpRequest.class);
    
    // The tag is the URL set in requestImage, and it serves as the map key.
    String szURL = oRequest.userTag().toString();
    oRequest.setUserTag(null);
    
    UrlRequestData oUrlRequestData = m_oRunningUrlRequests.get(szURL);
    assert(oUrlRequestData != null);
    
    // With assertions off, a completion for a URL that was already removed finds no entry and is
    // ignored here.
    if (oUrlRequestData != null)
    {
      assert(oUrlRequestData.oHttpRequest == oRequest);
      
      // Did the request succeed?
      
      if (oRequest.result() == HttpRequest.Result.Succeded)
      {
        // Yes, the request succeeded
        
        Bitmap oBitmap = oUrlRequestData.oHttpRequest.releaseBitmap();
        assert(oBitmap != null);
        
        // Store the image in the local cache
        
        String szCacheKey = cacheKey(oUrlRequestData.szURL, oUrlRequestData.oHttpRequest.preferredLoadWidth(), oUrlRequestData.oHttpRequest.preferredLoadHeight());
        m_oImageCache.put(szCacheKey, oBitmap);

        // Find the data for this request
        
        SizedImageRequestData d = null;
        
        for (SizedImageRequestData r : oUrlRequestData.aSizedImageRequests)
          if (r.iPreferredLoadWidth == oUrlRequestData.oHttpRequest.preferredLoadWidth() &&
              r.iPreferredLoadHeight == oUrlRequestData.oHttpRequest.preferredLoadHeight())
          {
            d = r;
            break;
          }
        
        // Invoke the listeners for this request
        
        if (d != null)
        {
          if (d.oListeners != null)
          {
            d.oListeners.invokeMethodOnAllListeners("onImageFetchCompleted",
                                                       this,
                                                       oUrlRequestData.szURL,
                                                       d.iPreferredLoadWidth,
                                                       d.iPreferredLoadHeight,
                                                       oBitmap);
          }
          oUrlRequestData.aSizedImageRequests.remove(d);
        }
      }
      else
      {
        // No, the request failed
        
        for (SizedImageRequestData r : oUrlRequestData.aSizedImageRequests)
        {
          if (r.oListeners != null)
          {
            r.oListeners.invokeMethodOnAllListeners("onImageFetchFailed",
                                                       this,
                                                       oUrlRequestData.szURL,
                                                       r.iPreferredLoadWidth,
                                                       r.iPreferredLoadHeight,
                                                       oRequest.error());
          }
        }
        
        oUrlRequestData.aSizedImageRequests.clear();
      }
      
      // The download is over either way
      
      oUrlRequestData.oHttpRequest = null;
      
      // Look if there are any resize requests left
      
      if (oUrlRequestData.aSizedImageRequests.size() < 1)
      {
        // Dispose of this request
        
        m_oRunningUrlRequests.remove(szURL);
      }
      else
      {
        // Yes, request loading of the local file of the remaining resized
        // requests for this URL

        for (SizedImageRequestData r : oUrlRequestData.aSizedImageRequests)
        {
          // These tasks report through onImageLoadCompleted, which removes the URL entry once the
          // last size finishes.
          r.oLoadTask = new ImageLoadTask(r);
          Integer[] dummy = {0};
          r.oLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dummy);
        }
      }
    }
  }
}
