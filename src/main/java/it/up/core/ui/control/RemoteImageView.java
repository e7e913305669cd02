package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import it.up.core.net.CachedImageDownloader;
import it.up.core.utils.StringUtils;

/**
 * ImageView that loads its image by URL through a CachedImageDownloader. It shows a placeholder
 * resource until the image arrives and keeps at most one request pending.
 */
public class RemoteImageView extends ImageView implements CachedImageDownloader.OnImageFetchStatusListener {
	private CachedImageDownloader
							m_oDownloader = null;
	private String			m_szImageURL = null;
	private int				m_iPlaceholderResource = 0;
	/** The image URL that was last set via setImage**() and whose image appears here, or null/empty **/
	private String			m_szLastSetImageURL = null;
	/**
	 * URL of the single outstanding request, or null. It is cleared on completion, failure or
	 * abort.
	 */
	private String			m_szPendingRequestImageURL = null;
	/**
	 * Abort passes the current sizes, so change them only while no request is pending.
	 */
	private int				m_iPreferredImageLoadWidth = 0;
	private int				m_iPreferredImageLoadHeight = 0;

	public RemoteImageView(Context context, CachedImageDownloader oDownloader) {
		super(context);
		this.m_oDownloader = oDownloader;
	}
	
	/** The values given here are passed to the CachedImageDownloader
	 * with each image request made by this view. **/
	public void setPreferredImageLoadSize(int iPreferredLoadWidth, int iPreferredLoadHeight) {
		m_iPreferredImageLoadWidth = iPreferredLoadWidth;
		m_iPreferredImageLoadHeight = iPreferredLoadHeight;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Re-applies the stored URL before attaching. This requests again the image whose request
		// was dropped on detach.
		setImageURL(m_szImageURL, m_iPlaceholderResource);
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the pending request so the downloader stops reporting back to a detached view.
		abortPendingRequest();
	}
	
	private void abortPendingRequest() {
		if (m_szPendingRequestImageURL != null) {
			m_oDownloader.abortImageRequest(m_szPendingRequestImageURL, m_iPreferredImageLoadWidth, m_iPreferredImageLoadHeight, this, true);
			m_szPendingRequestImageURL = null;
		}
	}
	
	public void setImageURL(String szURL, int iPlaceholderResource) {
		setImageURLInternal(szURL, iPlaceholderResource, null);
	}
	
	private void setImageURLInternal(String szURL, int iPlaceholderResource, Bitmap bmp) {
		if (StringUtils.isNullOrEmpty(szURL)) {
			/* Null/empty URL.
			 * If the set placeholder differs from the requested one,
			 * or the last set URL is not null/empty,
			 * then set the placeholder resource.
			 * Any pending request is aborted in either case. */
			if (m_iPlaceholderResource != iPlaceholderResource || !StringUtils.isNullOrEmpty(m_szLastSetImageURL)) {
				/* we don't have iPlaceholderResource set yet (either
				 * because we didn't have any, or because we had another one),
				 * so we set it here (and change the placeholder image resource to it) */
				setImageResource(iPlaceholderResource);
				m_iPlaceholderResource = iPlaceholderResource;
			}
			abortPendingRequest();
			m_szImageURL = szURL;
			// "" rather than null. Both mean "no image from a URL shown" because every check uses
			// isNullOrEmpty.
			m_szLastSetImageURL = "";
		} else if (! StringUtils.isNullOrEmpty(m_szLastSetImageURL) && m_szLastSetImageURL.equals(szURL)) {
			/* if szURL equals m_szLastSetImageURL, then the last set image was
			 * from this URL; we can now disregard any other requests that may be
			 * underway because they're no longer needed. Abort any pending requests. */
			abortPendingRequest();
			m_szImageURL = szURL;
			m_iPlaceholderResource = iPlaceholderResource;
		} else {
			/* not the same URL as before, and not null/empty. Again, there are
			 * two cases: either we have a pending request, or we don't. */
			if (m_szPendingRequestImageURL != null) {
				if (m_szPendingRequestImageURL.equals(szURL)) {
					/* we already have a pending request with the same URL
					 * as the one requested. Disregard this request. */
					if (! StringUtils.isNullOrEmpty(m_szLastSetImageURL) || m_iPlaceholderResource != iPlaceholderResource) {
						setImageResource(iPlaceholderResource);
						m_iPlaceholderResource = iPlaceholderResource;
					}
					m_szLastSetImageURL = "";
					m_szImageURL = szURL;
					return;
				}
				/* else, there's a pending request but for a different image.
				 * Abort that request and make a request for the new one. */
				abortPendingRequest();
			}
			
			// bmp is non-null only when called from onImageFetchCompleted. In that case the cache
			// is not consulted again.
			if (bmp == null)
				bmp = m_oDownloader.cachedImageOrMakeRequest(szURL, m_iPreferredImageLoadWidth, m_iPreferredImageLoadHeight, this, false);
			if (bmp != null) {
				setImageBitmap(bmp);
				/* Image given by URL was immediately available.
				 * Update last set URL and information about the displayed image. */
				m_szLastSetImageURL = szURL;
				m_szImageURL = szURL;
				// 0 means no placeholder is showing, so any later placeholder request resets the
				// image.
				m_iPlaceholderResource = 0;
			} else {
				// Image isn't immediately or currently available, so display a placeholder.
				/* Our last set image, if any, was not from this URL, so if we have a non-null
				 * placeholder, then the current placeholder is different from it. Therefore, set
				 * the right one. */
				if (! StringUtils.isNullOrEmpty(m_szLastSetImageURL) || m_iPlaceholderResource != iPlaceholderResource) {
					setImageResource(iPlaceholderResource);
					m_iPlaceholderResource = iPlaceholderResource;
				}
				/* The image request is now pending.
				 * Update the last set URL and remember the pending request. */
				m_szLastSetImageURL = "";
				m_szImageURL = szURL;
				m_szPendingRequestImageURL = szURL;
			}
		}
	}

	@Override
	public void onImageFetchCompleted(CachedImageDownloader oDownloader, String szURL, Integer iPreferredWidth, Integer iPreferredHeight, Bitmap bmp) {
		m_szPendingRequestImageURL = null;
		// Pending is cleared first, so the "same pending URL" branch can't swallow the delivered
		// bitmap.
		setImageURLInternal(m_szImageURL, m_iPlaceholderResource, bmp);
	}

	@Override
	public void onImageFetchFailed(CachedImageDownloader oDownloader, String szURL, Integer iPreferredWidth, Integer iPreferredHeight, String szError) {
		// The placeholder stays. Setting the URL again, or reattaching, makes a new request
		// because the last set URL is "".
		m_szPendingRequestImageURL = null;
	}
}
