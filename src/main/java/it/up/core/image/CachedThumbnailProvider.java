package it.up.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import it.up.core.i18n.I18n;
import it.up.core.tools.ListenerSet;
import it.up.core.utils.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides automatically cached thumbnails.
 * <p/>
 * Thumbnails are kept in an in-memory LRU cache and in a disk cache; missing thumbnails are
 * generated asynchronously from the original image and stored in the disk cache.
 * <p/>
 */
public class CachedThumbnailProvider
{

    /** Interface through which object listeners receive callbacks about the fetch of a thumbnail. */
    public interface OnThumbnailFetchStatusListener
    {
        /**
         * Notifies a thumbnail fetch completed successfully.
         *
         * @param oProvider the CachedThumbnailProvider that performed or failed the request.
         * @param oParams set of parameters (width, height, source path, etc.) that where used to
         *                generate the thumbnail.
         * @param oBitmap the loaded thumbnail.
         *
         */
        public void onThumbnailFetchCompleted(
                CachedThumbnailProvider oProvider,
                ThumbnailParams oParams,
                Bitmap oBitmap
                );
        /**
         * Notifies a thumbnail fetch failed.
         *
         * @param oProvider the CachedThumbnailProvider that whose request failed.
         * @param oParams set of parameters (width, height, source path, etc.) that where used to
         *                generate the thumbnail.
         * @param szError a short human-readable error description.
         */
        public void onThumbnailFetchFailed(
                CachedThumbnailProvider oProvider,
                ThumbnailParams oParams,
                String szError
                );
    }

    /**
     * Set of params that define the thumbnail cache entry and thread context (e.g. the width and
     * height of the thumb, the path of the original image, etc.).
     */
    public static class ThumbnailParams
    {
        /** Path of the original image */
        public String originalImagePath = "";
        /** Thumbnail width */
        public int thumbnailWidth = 0;
        /** Thumbnail height */
        public int thumbnailHeight = 0;
        /** Thumbnail scale mode */
        public BitmapUtils.ScaleMode thumbnailScaleMode = BitmapUtils.ScaleMode.FitInsideRect;
        /**
         * Test for parameter equality
         *
         * @param oParams set of params set to match against this one.
         * @return true if all parameters match, false otherwise.
         */
        public boolean equals(
                ThumbnailParams oParams
                )
        {
            // This overloads equals with a ThumbnailParams argument rather than overriding
            // Object.equals, and hashCode is not overridden, so calls typed as Object fall back to
            // identity. A null originalImagePath on this object throws NullPointerException; a
            // null path on the other side compares as unequal.
            boolean bResult = false;
            if (oParams != null) {
                bResult =
                    thumbnailWidth == oParams.thumbnailWidth &&
                    thumbnailHeight == oParams.thumbnailHeight &&
                    thumbnailScaleMode == oParams.thumbnailScaleMode &&
                    originalImagePath.equals(oParams.originalImagePath);
            }
            return bResult;
        }
    }

    /**
     * Creates a new CachedThumbnailProvider object.
     *
     * @param oContext an Android context.
     * @param szThumbCacheRoot path to the thumbnail cache directory: it will be automatically
     *                         created if it does not exist.
     */
    public CachedThumbnailProvider(
            Context oContext,
            String szThumbCacheRoot
            )
    {
        m_szCacheRoot = szThumbCacheRoot;
        m_oContext = oContext;
        // Create the destination directory if needed.
        File f = new File(m_szCacheRoot);
        // Only the root is created here; the two-character subdirectories are made when a
        // thumbnail is first saved.
        if (!f.exists()) {
            f.mkdirs();
        }
        // Create a new map for running requests.
        m_oRunningRequests = new HashMap<String, RequestData>();

        // Get the maximum available memory
        int iMaxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Cache size will be 1/8th of the available memory
        int iCacheSize = iMaxMemory / 8;

        // Create the cache
        m_oImageCache = new LruCache<String, Bitmap>(iCacheSize)
        {
            // The capacity above is in kilobytes, so sizeOf must report kilobytes as well. With a
            // 256 MB heap limit the capacity is 262144 / 8 = 32768 KB, about 32 MB of thumbnails.
            // Integer division makes any bitmap under 1024 bytes count as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        cleanup();
    }

    // Public methods -----------------------------------------------------------------------------

    /**
     * Aborts all running (pending and executing) thumbnail requests, then de-allocates all the
     * internally allocated objects and disposes the cached thumbnails.
     * <p/>
     * Application developers really do NOT need to call this method since it is already called by
     * the finalizing method: however, is can be useful to cleanup the data before actually freeing
     * the memory allocated by this object.
     */
    public void cleanup()
    {
        // Requests must be aborted before the map is dropped, because abortAllThumbnailRequests
        // walks the map and does nothing once it is null. After cleanup the provider cannot be
        // reused: the lookup and request methods dereference the cache and the map without null
        // checks.
        abortAllThumbnailRequests();
        if (m_oRunningRequests != null) {
            m_oRunningRequests.clear();
            m_oRunningRequests = null;
        }
        m_oContext = null;
        if (m_oImageCache != null) {
            // evictAll only drops references; the bitmaps are not recycled, since listeners may
            // still hold them.
            m_oImageCache.evictAll();
            m_oImageCache = null;
        }
    }

    /**
     * Frees all the memory allocated for the thumbnail memory cache: disposed thumbnails will then
     * be loaded again from disk during the following requests.
     */
    public void freeMemory()
    {
        if (m_oImageCache != null) {
            // Only the memory copies go. Thumbnails on disk and running requests are untouched.
            m_oImageCache.evictAll();
        }
    }

    /**
     * Given a set of thumbnail parameters, it computes the name of the thumbnail file which will
     * be stored on disk (if the thumbnail does not already exist).
     *
     * @param oParams parameters.
     */
    public String cachedThumbnailFileName(
            ThumbnailParams oParams
            )
    {
        return cachedThumbnailFileName(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode
                );
    }


    /**
     * Given a set of thumbnail parameters, it computes the name of the thumbnail file which will
     * be stored on disk (if the thumbnail does not already exist).
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     *
     * @return the full path of the cached thumbnail, which looks like this:
     *         "&lt;cache root&gt;/&lt;dirname&gt;/&lt;hash&gt;.&lt;width&gt;.&lt;height&gt;.&lt;scale mode&gt;.jpg"
     *         where:
     *         <ul>
     *         <li><i>&lt;hash&gt;</i> is the SHA-256 hex hash of the string
     *             "it.up.core.dummy.data.&lt;szOriginalImagePath&gt;.&lt;iThumbnailWidth&gt;.&lt;iThumbnailHeight&gt;.&lt;scale mode&gt;";</li>
     *         <li><i>&lt;dirname&gt;</i> is made of the first two characters of the hash;</li>
     *         <li><i>&lt;scale mode&gt;</i> is the ordinal of the scale mode.</li>
     *         </ul>
     */
    public String cachedThumbnailFileName(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode
            )
    {
        // Create the SHA-256 hash of the path of the original image, including the thumbnail
        // size and scale mode.
        String szFileNameTail =
                Integer.toString(iThumbnailWidth) + "." +
                Integer.toString(iThumbnailHeight) + "." +
                Integer.toString(eThumbnailScaleMode.ordinal());
        // The width, height and scale mode ordinal go into the hash and are also repeated in the
        // file name. For example, 128 x 96 with ordinal 0 gives the tail "128.96.0" and a file
        // "<hash>.128.96.0.jpg". Because the ordinal is used, reordering the ScaleMode constants
        // changes every name, and existing disk entries are no longer found.
        String szHashedName = HashUtils.computeSHA256AsHexString(
                "it.up.core.dummy.data." +
                szOriginalImagePath + "." +
                szFileNameTail
                );
        // The first two hex characters of the hash name the subdirectory, spreading files over at
        // most 256 directories. This needs a hash of at least two characters.
        String szSubDirName = szHashedName.substring(0, 2);
        // This path is the single key shared by the memory cache, the running-request map and the
        // disk cache. Any change to the naming scheme applies to all three at once and leaves
        // files already written unreachable.
        String szFileName = m_szCacheRoot + File.separator +
                            szSubDirName + File.separator +
                            szHashedName + "." +
                            szFileNameTail + ".jpg";
        return szFileName;
    }

    /**
     * Returns the thumbnail specified by the given parameters and returns it only if it is already
     * allocated in heap memory, or already cached on disk and this method is asked to access the
     * disk synchronously.
     * <p/>
     * In any case, no request is started if the thumbnail does not already exist
     * (in this case null will be returned).
     *
     * @param oParams set of parameters that defines the requested image.
     * @param bLoadSynchronously when set to true a synchronous file load attempt will be made if
     *                           it is necessary to hit the disk.
     *
     * @return the loaded thumbnail or null if the thumbnail is not available.
     */
    public Bitmap cachedThumbnail(
            ThumbnailParams oParams,
            boolean bLoadSynchronously
            )
    {
        return cachedThumbnail(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode,
                bLoadSynchronously
                );
    }

    /**
     * Returns the thumbnail specified by the given parameters and returns it only if it is already
     * allocated in heap memory, or already cached on disk and this method is asked to access the
     * disk synchronously.
     * <p/>
     * In any case, no request is started if the thumbnail does not already exist
     * (in this case null will be returned).
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     * @param bLoadSynchronously when set to true a synchronous file load attempt will be made if
     *                           it is necessary to hit the disk.
     *
     * @return the loaded thumbnail or null if the thumbnail is not available.
     */
    public Bitmap cachedThumbnail(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode,
            boolean bLoadSynchronously
            )
    {
        Bitmap oResult = null;
        String szThumbnailFileName = cachedThumbnailFileName(
                szOriginalImagePath,
                iThumbnailWidth,
                iThumbnailHeight,
                eThumbnailScaleMode
                );
        // Is the image already in memory?
        Bitmap oBitmap = m_oImageCache.get(szThumbnailFileName);
        // Memory is checked first. The disk is touched only when the caller allows blocking, and
        // that load runs on the calling thread.
        if (oBitmap != null) {
            oResult = oBitmap;
        } else if (bLoadSynchronously) {
            // Not in memory yet: can the thumbnail be already loaded from disk?
            File f = new File(szThumbnailFileName);
            if (f.exists()) {
                // A file that exists but cannot be decoded yields null. Nothing is cached and no
                // request is started here.
                oBitmap = BitmapUtils.load(szThumbnailFileName, null);
                // Store the thumbnail in memory if it was actually loaded.
                if (oBitmap != null) {
                    m_oImageCache.put(szThumbnailFileName, oBitmap);
                }
                oResult = oBitmap;
            }
        }
        return oResult;
    }

    /**
     * Returns the thumbnail specified by the given parameters if it is already allocated in heap
     * memory, or already cached on disk and this method is asked to access the disk
     * synchronously.
     * <p/>
     * Otherwise a request for the thumbnail is started and null is returned.
     *
     * @param oParams set of parameters that defines the requested image.
     * @param oListener object that implements the transfer listener interface, and that will
     *                  be notified if a request is started for the specified thumbnail because the
     *                  file is not in any cache.
     * @param bLoadSynchronously when set to true a synchronous file load attempt will be made if
     *                           it is necessary to hit the disk.
     *
     * @return the loaded thumbnail or null if the thumbnail is not available (in this case a
     *         request is queued).
     */
    public Bitmap cachedThumbnailOrMakeRequest(
            ThumbnailParams oParams,
            OnThumbnailFetchStatusListener oListener,
            boolean bLoadSynchronously
            )
    {
        return cachedThumbnailOrMakeRequest(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode,
                oListener,
                bLoadSynchronously
                );
    }

    /**
     * Returns the thumbnail specified by the given parameters if it is already allocated in heap
     * memory, or already cached on disk and this method is asked to access the disk
     * synchronously.
     * <p/>
     * Otherwise a request for the thumbnail is started and null is returned.
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     * @param oListener object that implements the transfer listener interface, and that will
     *                  be notified if a request is started for the specified thumbnail because the
     *                  file is not in any cache.
     * @param bLoadSynchronously when set to true a synchronous file load attempt will be made if
     *                           it is necessary to hit the disk.
     *
     * @return the loaded thumbnail or null if the thumbnail is not available (in this case a
     *         request is queued).
     */
    public Bitmap cachedThumbnailOrMakeRequest(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode,
            OnThumbnailFetchStatusListener oListener,
            boolean bLoadSynchronously
            )
    {
        Bitmap oResult = null;
        oResult = cachedThumbnail(
                szOriginalImagePath,
                iThumbnailWidth,
                iThumbnailHeight,
                eThumbnailScaleMode,
                bLoadSynchronously
                );
        // If no image is currently loaded: make a request.
        if (oResult == null) {
            // With bLoadSynchronously false, a thumbnail already on disk but not in memory still
            // starts a request. The task then reads the disk file instead of regenerating it.
            requestThumbnail(
                    szOriginalImagePath,
                    iThumbnailWidth,
                    iThumbnailHeight,
                    eThumbnailScaleMode,
                    oListener
                    );
            oResult = null;
        }
        return oResult;
    }

    /**
     * Aborts all the currently running requests, if any, and removes all listeners that were
     * registered during those requests.
     */
    public void abortAllThumbnailRequests()
    {
        if (m_oRunningRequests != null) {
            // Create a list of all keys
            ArrayList<String> lKeys = new ArrayList<String>();
            // The keys are copied first because entries are removed inside the loop; removing from
            // the map while iterating its live key set would throw
            // ConcurrentModificationException.
            lKeys.addAll(m_oRunningRequests.keySet());
            // Now abort and delete all
            for (String szKey : lKeys) {
                RequestData r = m_oRunningRequests.get(szKey);
                if (r != null) {
                    // Clear all listeners
                    if (r.oListeners != null) {
                        r.oListeners.clear();
                    }
                    // Cleanup the task (if any).
                    if (r.oLoadTask != null) {
                        // The task is aborted before the entry is removed, so it cannot report
                        // back into a request that is being discarded.
                        r.oLoadTask.abort();
                        r.oLoadTask = null;
                    }
                    // Delete the request data
                    m_oRunningRequests.remove(szKey);
                }
            }
        }
    }

    /**
     * Aborts the request for the given set of thumbnail parameters, if any.
     *
     * @param oParams set of parameters that define the current thumbnail request to abort, if any.
     * @param oListener the listener to disconnect from notifications.
     */
    public void abortThumbnailRequest(
            ThumbnailParams oParams,
            OnThumbnailFetchStatusListener oListener
            )
    {
        abortThumbnailRequest(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode,
                oListener
                );
    }

    /**
     * Aborts the request for a given thumbnail, if any.
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iWidth the width of the destination image.
     * @param iHeight the height of the destination image.
     * @param eScaleMode the scale mode of the destination image
     * @param oListener the listener to disconnect from notifications.
     */
    public void abortThumbnailRequest(
            String szOriginalImagePath,
            int iWidth,
            int iHeight,
            BitmapUtils.ScaleMode eScaleMode,
            OnThumbnailFetchStatusListener oListener
            )
    {
        String szThumbnailFileName = cachedThumbnailFileName(
                szOriginalImagePath,
                iWidth,
                iHeight,
                eScaleMode
                );
        // Get the current request data.
        RequestData r = m_oRunningRequests.get(szThumbnailFileName);
        // A request survives while any listener remains. Passing a null listener removes nothing,
        // so it aborts only a request with no listeners left, such as one started without a
        // listener.
        if (r != null) {
            // Is the listener not null?
            if (oListener != null) {
                // Yes: just remove this listener
                if (r.oListeners != null) {
                    r.oListeners.removeListener(oListener);
                }
            }
            // Are there no more listeners?
            if (r.oListeners == null || r.oListeners.count() < 1) {
                // Yes: abort and delete the request.
                if (r.oLoadTask != null) {
                    r.oLoadTask.abort();
                    r.oLoadTask = null;
                }
                m_oRunningRequests.remove(szThumbnailFileName);
            }
        }
    }

    /**
     * Returns true if a request for the given thumbnail parameters was already started and it is
     * still running.
     *
     * @param oParams set of parameters that define the current thumbnail request to test.
     * @return true if an identical request was already started, false otherwise.
     */
    public boolean requestStarted(
            ThumbnailParams oParams
            )
    {
        return requestStarted(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode
                );
    }

    /**
     * Returns true if a request for the given thumbnail parameters was already started and it is
     * still running.
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     * @return true if an identical request was already started, false otherwise.
     */
    public boolean requestStarted(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode
            )
    {
        boolean bResult = false;
        String szThumbnailFileName = cachedThumbnailFileName(
                szOriginalImagePath,
                iThumbnailWidth,
                iThumbnailHeight,
                eThumbnailScaleMode
                );
        // Get the current request data.
        RequestData r = m_oRunningRequests.get(szThumbnailFileName);
        // Only PENDING or RUNNING counts. Aborted requests are already gone from the map and
        // finished ones are removed in onImageLoadCompleted, so true means a live task whose
        // completion will still be reported.
        if (r != null) {
            if (r.oLoadTask != null && (
                r.oLoadTask.getStatus() == AsyncTask.Status.RUNNING ||
                r.oLoadTask.getStatus() == AsyncTask.Status.PENDING
                ) )
            {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Removes the given listener from the set of listeners receiving notification for the specified
     * thumbnail parameters.
     *
     * @param oParams set of parameters that define the thumbnail to search.
     * @param oListener the listener to disconnect from notifications.
     */
    public void removeListenerForThumbnailRequest(
            ThumbnailParams oParams,
            OnThumbnailFetchStatusListener oListener
            )
    {
        removeListenerForThumbnailRequest(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode,
                oListener
                );
    }

    /**
     * Removes the given listener from the set of listeners receiving notification for the specified
     * thumbnail parameters.
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     * @param oListener the listener to disconnect from notifications.
     */
    public void removeListenerForThumbnailRequest(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode,
            OnThumbnailFetchStatusListener oListener
            )
    {
        String szThumbnailFileName = cachedThumbnailFileName(
                szOriginalImagePath,
                iThumbnailWidth,
                iThumbnailHeight,
                eThumbnailScaleMode
                );
        // Get the current request data.
        RequestData r = m_oRunningRequests.get(szThumbnailFileName);
        // Test listener object
        if (r != null && oListener != null) {
            // Remove listener if listener set is not null.
            if (r.oListeners != null) {
                // Unlike abortThumbnailRequest, this leaves the task running even when the last
                // listener goes away. The finished thumbnail is still put in the memory cache.
                r.oListeners.removeListener(oListener);
            }
        }
    }

    /**
     * Asks the provider to fetch the image specified by the given parameters.
     * <p/>
     * If a thumbnail request is in progress, then its listener set will be updated.
     *
     * @param oParams the parameters for the requested thumbnail.
     * @param oListener the listener object to notify when the request is completed (or fails).
     */
    public void requestThumbnail(
            ThumbnailParams oParams,
            OnThumbnailFetchStatusListener oListener
            )
    {
        requestThumbnail(
                oParams.originalImagePath,
                oParams.thumbnailWidth,
                oParams.thumbnailHeight,
                oParams.thumbnailScaleMode,
                oListener
                );
    }

    /**
     * Asks the provider to fetch the image specified by the given parameters.
     * <p/>
     * If a thumbnail request is in progress, then its listener set will be updated.
     *
     * @param szOriginalImagePath full file path of the original image for which the thumbnail is requested.
     * @param iThumbnailWidth thumbnail width;
     * @param iThumbnailHeight thumbnail height;
     * @param eThumbnailScaleMode scale mode for the thumbnail.
     * @param oListener the listener object to notify when the request is completed (or fails).
     *
     */
    public void requestThumbnail(
            String szOriginalImagePath,
            int iThumbnailWidth,
            int iThumbnailHeight,
            BitmapUtils.ScaleMode eThumbnailScaleMode,
            OnThumbnailFetchStatusListener oListener
            )
    {
        // Java assertions are off unless enabled for the runtime, so a null path is not rejected
        // here.
        assert szOriginalImagePath != null;

        String szThumbnailFileName = cachedThumbnailFileName(
                szOriginalImagePath,
                iThumbnailWidth,
                iThumbnailHeight,
                eThumbnailScaleMode
                );
        // Get the current request data.
        RequestData r = m_oRunningRequests.get(szThumbnailFileName);
        // If the request data is null: create the request and add it to the map.
        if (r == null) {
            // A new task is started only when no request exists for this file name. Later callers
            // for the same thumbnail just join the listener set below, so one provider generates a
            // given file at most once at a time.
            r = new RequestData();
            r.oProvider = this;
            r.szThumbnailFileName = szThumbnailFileName;
            r.oThumbnailParams = new ThumbnailParams();
            r.oThumbnailParams.originalImagePath = szOriginalImagePath;
            r.oThumbnailParams.thumbnailHeight = iThumbnailHeight;
            r.oThumbnailParams.thumbnailWidth = iThumbnailWidth;
            r.oThumbnailParams.thumbnailScaleMode = eThumbnailScaleMode;
            // Create a new async task.
            r.oLoadTask = new ThumbnailLoadTask(r);
            // Start the async task on the thread pool executor so that images are loaded in parallel
            Integer dummy[] = { 0 };
            r.oLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dummy);
            // Store request state in the map
            m_oRunningRequests.put(szThumbnailFileName, r);
        }

        // Connect the listener.
        if (oListener != null) {
            // A null listener still starts the request; its result then only lands in the memory
            // cache.
            if (r.oListeners == null) {
                // Create a new listener set
                r.oListeners = new ListenerSet<OnThumbnailFetchStatusListener>();
            }
            r.oListeners.addListener(oListener);
        }
    }

    // Private member variables -------------------------------------------------------------------

    private Context m_oContext; // Android application context
    private String m_szCacheRoot; // Root dir of the cache
    private LruCache<String, Bitmap> m_oImageCache; // In-memory thumbnail cache
    private HashMap<String, RequestData> m_oRunningRequests;

    // Task callbacks -----------------------------------------------------------------------------

    // Gets called when an image load task was completed.
    public void onImageLoadCompleted(
            RequestData r,
            boolean bSuccess
            )
    {
        // Runs on the main thread from onPostExecute. It always ends by removing the request from
        // the map, whether or not loading succeeded.
        assert r != null;

        // The request must still be registered in the map.
        RequestData rd = m_oRunningRequests.get(r.szThumbnailFileName);
        // Aborted requests are removed from the map and their tasks never report here, so the
        // request passed in must be the one still registered under its file name.
        assert r == rd;

        // Task must not be null.
        assert r.oLoadTask != null;

        // Test loading results
        if (bSuccess) {
            // Store the bitmap in the cache (which is a LRU cache)
            Bitmap oBitmap = r.oBitmap;
            assert oBitmap != null;
            // Putting the bitmap may evict the least recently used thumbnails to stay within the
            // kilobyte budget.
            m_oImageCache.put(r.szThumbnailFileName, oBitmap);
            // Notify all listeners.
            if (r.oListeners != null) {
                // Listeners are reached by method name, so renaming a method of
                // OnThumbnailFetchStatusListener requires changing this string too.
                r.oListeners.invokeMethodOnAllListeners(
                        "onThumbnailFetchCompleted",
                        this,
                        r.oThumbnailParams,
                        oBitmap
                        );
                // Clear the listener set since we have no more use for it
                r.oListeners.clear();
                // The set is dropped after notification, so each listener hears about a given
                // request once.
                r.oListeners = null;
            }
        } else {
            // The load failed.
            // Notify all listeners.
            if (r.oListeners != null) {
                r.oListeners.invokeMethodOnAllListeners(
                        "onThumbnailFetchFailed",
                        this,
                        r.oThumbnailParams,
                        r.szError
                        );
                // Clear the listener set since we have no more use for it
                r.oListeners.clear();
                r.oListeners = null;
            }
        }
        // Release the task and remove the request from the map.
        r.oLoadTask = null;
        m_oRunningRequests.remove(r.szThumbnailFileName);
    }

    // Nested classes -----------------------------------------------------------------------------

    // This class stores all the data relative to a specific request for a thumbnail.
    private class RequestData
    {
        CachedThumbnailProvider oProvider; // Pointer to the provider that generated this request
        ThumbnailParams oThumbnailParams; // Parameters that define the thumbnail to load
        String szThumbnailFileName; // Full path-name of the thumbnail that is being generated
        ThumbnailLoadTask oLoadTask; // Pointer to the loading task that will load data and create the thumb
        Bitmap oBitmap = null; // The loaded thumbnail
        /**
         * Stays empty when the original loads but scaling fails, so listeners can receive an empty
         * description.
         */
        String szError = ""; // Contains error information when a thumbnail request fails
        ListenerSet<OnThumbnailFetchStatusListener> oListeners; // Set of connected listeners

        public RequestData()
        {
            oLoadTask = null;
            oListeners = null;
        }

    } // End of class RequestData.

    // This is the code for the AsyncTask that will specifically load a thumbnail on demand and
    // notify the provider when the task is completed.
    private class ThumbnailLoadTask extends AsyncTask<Integer, Integer, Integer>
    {
        private RequestData m_oData = null;
        private boolean m_bCanceled = false;

        // Constructor
        public ThumbnailLoadTask(
                RequestData d
                )
        {
            m_oData = d;
        }

        // Asynchronous loading of the thumbnail described by the request data
        @Override
        protected Integer doInBackground(
                Integer... dummy
                )
        {
            // Runs on a pool thread and writes only into its own RequestData, which the provider
            // reads after onPostExecute. A result of 1 means a thumbnail is in oBitmap; 0 means
            // failure.
            int iResult = 0;
            // First of all let's try to load the thumbnail from disk
            File f = new File(m_oData.szThumbnailFileName);
            // A thumbnail already on disk is reused without regenerating it. A file that exists
            // but fails to load falls through and is regenerated from the original, overwriting
            // it.
            if (f.exists()) {
                // Load the thumbnail from disk: if load succeeds: we're done.
                // Otherwise: continue by loading the original image.
                m_oData.oBitmap = BitmapUtils.load(m_oData.szThumbnailFileName, null);
                if (m_oData.oBitmap != null) {
                    return 1;
                }
            }
            // Load the original image
            Bitmap oOriginalImage = BitmapUtils.loadWithPreferredSize(
                    m_oData.oThumbnailParams.originalImagePath,
                    m_oData.oThumbnailParams.thumbnailWidth,
                    m_oData.oThumbnailParams.thumbnailHeight
                    );
            // Is the loaded image null?
            if (oOriginalImage == null) {
                // Image load failed.
                m_oData.szError = I18n.trc("Could not load original image", "CachedThumbnailProvider");
             }
             else {
                 // Image loaded successfully: scale it according to the specifications in the request
                 m_oData.oBitmap = BitmapUtils.scale(oOriginalImage,
                         m_oData.oThumbnailParams.thumbnailWidth,
                         m_oData.oThumbnailParams.thumbnailHeight,
                         m_oData.oThumbnailParams.thumbnailScaleMode);
                 if (m_oData.oBitmap != null) {
                     // Image scaled successfully: save it into the cache directory
                     // Creates the two-character subdirectory on first use. The results of mkdirs
                     // and save are not checked. If writing fails, the request still succeeds with
                     // the in-memory bitmap, and the thumbnail is generated again the next time it
                     // is missing from memory.
                     f.getParentFile().mkdirs();
                     // The .jpg extension in cachedThumbnailFileName matches the JPEG format used
                     // here. Quality is on the 0 to 100 scale of Bitmap.compress.
                     BitmapUtils.save(m_oData.oBitmap,
                             m_oData.szThumbnailFileName,
                             Bitmap.CompressFormat.JPEG,
                             95);
                 }
                 // NOTE: do NOT recycle m_oData.oBitmap since we are using it from the request data!!
                 // De-allocate the original image
                 if (m_oData.oBitmap != oOriginalImage) {
                     oOriginalImage.recycle();
                 }
                 // Did the scale operation succeed?
                 if (m_oData.oBitmap != null) {
                     // Success depends only on the scaled bitmap existing, not on the disk write.
                     iResult = 1; // YES: we can return success
                 }
            }
            return iResult;
        }

        @Override
        protected void onProgressUpdate(
                Integer... progress
                )
        {
            // UNUSED
        }

        @Override
        protected void onPostExecute(
                Integer result
                )
        {
            // Together with cancel(false), the flag keeps an aborted task from reporting to the
            // provider, whose map no longer holds its request.
            if (!m_bCanceled) {
                // Notify the provider.
                m_oData.oProvider.onImageLoadCompleted(m_oData, result > 0);
            }
        }

        // Marks the task as canceled so that the provider is not notified on completion.
        public void abort()
        {
            m_bCanceled = true;
            // cancel(false) does not interrupt the worker thread. The background work runs to
            // completion and may still write the thumbnail to disk, but the result never reaches
            // the memory cache or any listener.
            cancel(false);
        }

    } // End of class ThumbnailLoadTask.


} // End of class CachedThumbnailProvider.
