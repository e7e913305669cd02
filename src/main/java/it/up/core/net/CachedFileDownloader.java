package it.up.core.net;

import android.content.Context;

import it.up.core.net.http.HttpRequest;
import it.up.core.net.request.RequestQueue;
import it.up.core.tools.ListenerSet;
import it.up.core.tools.task.Task;
import it.up.core.utils.HashUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class provides a simple way to start of file download the first time you call it,
 * and tell you that that file has been cached for every subsequent request with the
 * same URL
 */

public class CachedFileDownloader implements HttpRequest.HttpRequestCompletionListener
{
	/**
	 * Creates the cache root and any missing parents up front.
	 */
	public CachedFileDownloader(Context oContext, String szCacheRoot)
	{
		m_szCacheRoot = szCacheRoot;
		m_oContext = oContext;
		File f = new File(m_szCacheRoot);
		if (!f.exists()) {
			f.mkdirs();
		}

		m_oRunningRequests = new HashMap<String,RequestData>();
		m_oRequestQueue = new RequestQueue();
	}

	/**
	 * cleanup() checks each field for null, so it does nothing more when it already ran
	 * explicitly.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		cleanup();
	}

	/**
	 * Dispose of this downloader, aborting all pending requests. This is the only method you need to call
	 * if you want to cleanly dispose of this file downloader.
	 */
	public void cleanup() {
		abortAllFileRequests();
		if (null != m_oRunningRequests) {
			m_oRunningRequests.clear();
			m_oRunningRequests = null;
		}

		if (null != m_oRequestQueue) {
			m_oRequestQueue.abortAllRequests();
			m_oRequestQueue = null;
		}

		m_oContext = null;
	}

	private class RequestData {
		CachedFileDownloader oDownloader;
		String szLocalFileName;
		String szURL;
		HttpRequest oHttpRequest = null;

		// since a file may be requested by multiple objects, we have many listeners
		// Each object that requested it is a listener
		ListenerSet<OnFileFetchStatusListener> oListeners=null;
	}

	/**
	 * Figure out the extension of the file. We assume that the URLs are the file band the extension.
	 * For instance: www.domain.tld/path/filename.jpg
	 */
	private String figureOutExtension(String szURL) {
		final String szDefaultExtension = ".dat";

		URL u;
		try {
			u = new URL(szURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return szDefaultExtension;
		}

		// Only the path is examined, so a query string never affects the extension; the result is
		// lowercased.
		String s = u.getPath().toLowerCase();

		int iLastDot = s.lastIndexOf('.');
		int iLastSlash = s.lastIndexOf('/');

		// A dot before the last slash, as in /a.b/file, belongs to a directory, so the default is
		// used.
		if (iLastDot < iLastSlash) {
			return szDefaultExtension;
		}

		return s.substring(iLastDot+1);
	}

	/**
	 * Returns the path of filename where the data from szURL would be downloaded
	 */
	public String cachedFileFileName(String szURL) {
		// we need to cache the file
		// we cache it under m_szCacheRoot / (first two chars of SHA256 + extension) / SHA256.extension
		String szSHA = HashUtils.computeSHA256AsHexString("it.up.core.dummy.data." + szURL);

		String szExtension = figureOutExtension(szURL);
		// Example: hash "ab12..." and extension "jpg" give root/abjpg/ab12....jpg, spreading files
		// over many subdirectories.
		String szSubdir = szSHA.substring(0, 2) + szExtension;
		return m_szCacheRoot + File.separator + szSubdir + File.separator + szSHA + "." + szExtension;
	}

	/**
	 * Returns the path of the file corresponding to a given URL.
	 * If no file is found, this returns null. To ascertain that the file has been cached, the
	 * called should check for null return value.
	 */
	public String cachedFile(String szURL) {
		String szFileName = cachedFileFileName(szURL);

		File f = new File(szFileName);
		if (!f.exists()) {
			szFileName=null;
		}

		return szFileName;
	}

	/**
	 * Returns the path of the file corresponding to a given URL.
	 * If no file is found, this returns null. To ascertain that the file has been cached, the
	 * called should check for null return value.
	 * This methid has the added benefit that if the file is not cached, then a download is
	 * automatically queued.
	 */
	public String cachedFileOrMakeRequest(String szURL, OnFileFetchStatusListener oListener)
	{
		// Returns null when a download was queued; the listener is registered only in that case.
		String s = cachedFile(szURL);

		if (null == s) {
			requestFile(szURL, oListener);
		}

		return s;
	}

	/**
	 * Aborts all requests.
	 */
	public void abortAllFileRequests() {
		if (null == m_oRunningRequests) {
			return;
		}

		// Keys are copied first because entries are removed inside the loop, which would break
		// iteration over the live key set.
		ArrayList<String> lKeys = new ArrayList<String>();
		lKeys.addAll(m_oRunningRequests.keySet());

		for (String szKey : lKeys) {
			RequestData r = m_oRunningRequests.get(szKey);
			if (null != r) {
				if (null != r.oListeners) {
					r.oListeners.clear();
				}

				if (null != r.oHttpRequest) {
					// Tag and completion listener are detached so the aborted request cannot
					// report back into this downloader.
					r.oHttpRequest.abort(true);
					r.oHttpRequest.setUserTag(null);
					r.oHttpRequest.setCompletionListener(null);
					r.oHttpRequest = null;
				}

				m_oRunningRequests.remove(szKey);
			}
		}
	}

	/**
	 * Abort a request to fetch the requested file. Also, remove the passed listener from the
	 * listeners waiting for this file.
	 */
	public void abortFileRequest(String szURL, OnFileFetchStatusListener oListener)
	{
		RequestData r = m_oRunningRequests.get(szURL);

		if (null != r) {
			if (null != oListener && null != r.oListeners) {
				r.oListeners.removeListener(oListener);
			}

			// The shared download is aborted only once no listener still waits for it; a null
			// listener just triggers that check.
			if (null == r.oListeners || r.oListeners.count()<1) {
				if (null != r.oHttpRequest) {
					r.oHttpRequest.abort(true);
					r.oHttpRequest.setUserTag(null);
					r.oHttpRequest.setCompletionListener(null);
					r.oHttpRequest = null;
				}

				m_oRunningRequests.remove(szURL);
			}
		}
	}

	/**
	 * Tells whether a request to download the file for the given URL has been started
	 */
	public boolean requestStarted(String szURL) {
		RequestData r = m_oRunningRequests.get(szURL);
		if (null == r || null == r.oHttpRequest) {
			return false;
		}

		Task.TaskState s = r.oHttpRequest.taskState();
		// Finished counts as started; completion removes the entry, after which this returns
		// false.
		return Task.TaskState.Running == s || Task.TaskState.Finished == s;
	}

	/**
	 * Remove the given listener from the listeners waiting for the file under the given URL.
	 */
	public void removeListenerForFileRequest(String szURL, OnFileFetchStatusListener oListener)
	{
		RequestData r = m_oRunningRequests.get(szURL);
		if (null == r || null == oListener) {
			return;
		}

		if (null != r.oListeners) {
			r.oListeners.removeListener(oListener);
		}
	}

	/**
	 * Request the asynchronous download of the requested file URL into a "cache" folder.
	 */
	public void requestFile(String szURL, OnFileFetchStatusListener oListener) {
		assert(null != szURL);

		boolean bNeedToAddItToRequestQueue = false;

		// is the file already being requested?
		RequestData r = m_oRunningRequests.get(szURL);
		// Repeated requests for one URL share a single HttpRequest and only add their listener; it
		// is queued only once.
		if (null == r) {
			r = new RequestData();
			r.oDownloader = this;
			r.szLocalFileName = cachedFileFileName(szURL);
			r.szURL = szURL;
			r.oHttpRequest = new HttpRequest(m_oContext);
			r.oHttpRequest.setURL(szURL);
			r.oHttpRequest.setOutputMethod(HttpRequest.OutputMethod.OutputToFile);
			r.oHttpRequest.setUseTemporaryFile(true);
			r.oHttpRequest.setOutputFileName(r.szLocalFileName);
			r.oHttpRequest.setCompletionListener(this);
			// we also attach the user tag, which obviates the need of having a fileName variable in HttpRequest!
			r.oHttpRequest.setUserTag(szURL);

			bNeedToAddItToRequestQueue = true;
			m_oRunningRequests.put(szURL, r);
		}

		if (null != oListener) {
			if (null == r.oListeners) {
				r.oListeners = new ListenerSet<CachedFileDownloader.OnFileFetchStatusListener>();
			}

			r.oListeners.addListener(oListener);
		}

		if (bNeedToAddItToRequestQueue) {
			m_oRequestQueue.addRequest(r.oHttpRequest);
		}
	}

	/**
	 * Notify the completion of the download of a file
	 */
	@Override
	public void onHttpRequestCompleted(HttpRequest oRequest)
	{
		assert(null != oRequest.userTag());
		assert(oRequest.getClass() == HttpRequest.class);
		assert(null != oRequest.userTag());

		final String szURL = oRequest.userTag().toString();
		// Clearing the tag means a repeated completion for this request fails the assertion above.
		oRequest.setUserTag(null);

		RequestData r = m_oRunningRequests.get(szURL);
		assert(null != r);

		if (null != r) {
			// The entry is removed before listeners run, so a listener that requests the same URL
			// again starts a fresh download.
			m_oRunningRequests.remove(szURL);

			assert(r.oHttpRequest==oRequest);
			assert(r.szURL.equals(szURL));

			if (oRequest.result() == HttpRequest.Result.Succeded) {
				if (null != r.oListeners) {
					// Listener methods are looked up by name, so these strings must match the
					// OnFileFetchStatusListener method names.
					r.oListeners.invokeMethodOnAllListeners(
							"onFileFetchCompleted",
							this,
							szURL,
							r.szLocalFileName);
				}
			} else {
				if (null != r.oListeners) {
					r.oListeners.invokeMethodOnAllListeners(
							"onFileFetchFailed",
							this,
							szURL,
							oRequest.error()
							);
				}
			}

			if (null != r.oListeners) {
				r.oListeners.clear();
				r.oListeners = null;
			}
			r.oHttpRequest = null;
		}
	}

	/**
	 * Keyed by the URL string exactly as passed in; differently written URLs are separate entries.
	 */
	private HashMap<String,RequestData>	m_oRunningRequests;
	private RequestQueue				m_oRequestQueue;
	private String		m_szCacheRoot;
	private Context		m_oContext;

	/**
	 * Download status listeners will implement this interface to be notified about the downloader status.
	 */
	public static interface OnFileFetchStatusListener
	{
		/**
		 * Notify the completion of a file fetch.
		 * @param oWho the downloader that fetched the file
		 * @param szURL the URL that was fetched
		 * @param szFilePath the local file path where the file downloaded
		 */
		void onFileFetchCompleted(CachedFileDownloader oWho, String szURL, String szFilePath);

		/**
		 * Notify a failure to download a URL.
		 * @param oWho the downloader that failed fetching the file
		 * @param szURL the URL that was not downloaded
		 * @param szError the error description to shed some light on the reason that this failed
		 */
		void onFileFetchFailed(CachedFileDownloader oWho, String szURL, String szError);
	}

}
