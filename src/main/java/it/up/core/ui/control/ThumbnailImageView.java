package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import it.up.core.image.BitmapUtils.ScaleMode;
import it.up.core.image.CachedThumbnailProvider;
import it.up.core.image.CachedThumbnailProvider.ThumbnailParams;
import it.up.core.utils.StringUtils;

/**
 * Same scheme as RemoteImageView, but keyed on ThumbnailParams. ThumbnailParams.equals decides
 * whether a shown or pending thumbnail is reused.
 */
public class ThumbnailImageView extends ImageView implements CachedThumbnailProvider.OnThumbnailFetchStatusListener {
	private CachedThumbnailProvider
							m_oThumbnailProvider = null;
	/**
	 * Params last asked for by the caller, which are re-applied on attach.
	 */
	private ThumbnailParams m_oRequestedThumbnailParams = null;
	private int				m_iPlaceholderResource = 0;
	/** The thumbnail params that were last set via setImage**() and whose image appears here, or null **/
	private ThumbnailParams m_oLastSetThumbnailParams = null;
	/**
	 * Params of the single outstanding request, or null.
	 */
	private ThumbnailParams m_oPendingThumbnailParams = null;

	public ThumbnailImageView(Context context, CachedThumbnailProvider oProvider) {
		super(context);
		this.m_oThumbnailProvider = oProvider;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Re-applies the requested params before attaching. This renews a request dropped on
		// detach.
		setImageThumbnail(m_oRequestedThumbnailParams, m_iPlaceholderResource);
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		abortPendingRequest();
	}
	
	private void abortPendingRequest() {
		if (m_oPendingThumbnailParams != null) {
			// A request already started keeps running and only this view stops listening. One not
			// yet started is aborted.
			if (m_oThumbnailProvider.requestStarted(m_oPendingThumbnailParams))
				m_oThumbnailProvider.removeListenerForThumbnailRequest(m_oPendingThumbnailParams, this);
			else
				m_oThumbnailProvider.abortThumbnailRequest(m_oPendingThumbnailParams, this);

			m_oPendingThumbnailParams = null;
		}
	}
	
	public void setImageThumbnail(ThumbnailParams oParams, int iPlaceholderResource) {
		setImageThumbnailInternal(oParams, iPlaceholderResource, null);
	}

	/** Shortcut for calling with a ThumbnailParams built from the given values **/
	public void setImageThumbnail(String szOriginalImagePath, int iThumbnailWidth, int iThumbnailHeight, ScaleMode eThumbnailScaleMode, int iPlaceholderResource) {
		// Fields of ThumbnailParams not set here keep their defaults.
		ThumbnailParams p = new ThumbnailParams();
		p.thumbnailHeight = iThumbnailHeight;
		p.thumbnailWidth = iThumbnailWidth;
		p.thumbnailScaleMode = eThumbnailScaleMode;
		p.originalImagePath = szOriginalImagePath;
		setImageThumbnailInternal(p, iPlaceholderResource, null);
	}
	
	private void setImageThumbnailInternal(ThumbnailParams oParams, int iPlaceholderResource, Bitmap bmp) {
		// Null params and an empty path are both treated as "no thumbnail".
		if (oParams == null || StringUtils.isNullOrEmpty(oParams.originalImagePath)) {
			/* Null params or empty image path.
			 * If the set placeholder differs from the requested one,
			 * or there are last set params,
			 * then set the placeholder resource.
			 * Any pending request is aborted in either case. */
			if (m_iPlaceholderResource != iPlaceholderResource || m_oLastSetThumbnailParams != null) {
				/* we don't have iPlaceholderResource set yet (either
				 * because we didn't have any, or because we had another one),
				 * so we set it here (and change the placeholder image resource to it) */
				setImageResource(iPlaceholderResource);
				m_iPlaceholderResource = iPlaceholderResource;
			}
			abortPendingRequest();
			m_oRequestedThumbnailParams = oParams;
			m_oLastSetThumbnailParams = null;
		} else if (m_oLastSetThumbnailParams != null && m_oLastSetThumbnailParams.equals(oParams)) {
			/* if oParams equals m_oLastSetThumbnailParams, then the last set image was
			 * from these params; we can now disregard any other requests that may be
			 * underway because they're no longer needed. Abort any pending requests. */
			abortPendingRequest();
			m_oRequestedThumbnailParams = oParams;
			m_iPlaceholderResource = iPlaceholderResource;
		} else {
			/* not the same params as before, and not null/empty. Again, there are
			 * two cases: either we have a pending request, or we don't. */
			if (m_oPendingThumbnailParams != null) {
				if (m_oPendingThumbnailParams.equals(oParams)) {
					/* we already have a pending request with the same params
					 * as the one requested. Disregard this request. */
					if (m_oLastSetThumbnailParams != null || m_iPlaceholderResource != iPlaceholderResource) {
						setImageResource(iPlaceholderResource);
						m_iPlaceholderResource = iPlaceholderResource;
					}
					m_oLastSetThumbnailParams = null;
					m_oRequestedThumbnailParams = oParams;
					return;
				}
				/* else, there's a pending request but for a different image.
				 * Abort that request and make a request for the new one. */
				abortPendingRequest();
			}
			
			// bmp is non-null only when called from onThumbnailFetchCompleted, which skips the
			// cache lookup.
			if (bmp == null)
				bmp = m_oThumbnailProvider.cachedThumbnailOrMakeRequest(oParams, this, false);
			if (bmp != null) {
				setImageBitmap(bmp);
				/* Thumbnail was immediately available.
				 * Update last set params and information about the displayed image. */
				m_oLastSetThumbnailParams = oParams;
				m_oRequestedThumbnailParams = oParams;
				// 0 means no placeholder is showing, so any later placeholder request resets the
				// image.
				m_iPlaceholderResource = 0;
			} else {
				/* Image isn't immediately or currently available, so display a placeholder. */
				/* Our last set image, if any, was not from these params, so if we have a non-null
				 * placeholder, then the current placeholder is different from it. Therefore, set
				 * the right one. */
				if (m_oLastSetThumbnailParams != null || m_iPlaceholderResource != iPlaceholderResource) {
					setImageResource(iPlaceholderResource);
					m_iPlaceholderResource = iPlaceholderResource;
				}
				/* The thumbnail request is now pending.
				 * Update the last set params and remember the pending request. */
				m_oLastSetThumbnailParams = null;
				m_oRequestedThumbnailParams = oParams;
				m_oPendingThumbnailParams = oParams;
			}
		}
	}

	@Override
	public void onThumbnailFetchCompleted(CachedThumbnailProvider oProvider, ThumbnailParams oParams, Bitmap oBitmap) {
		// These hold only while every change of params aborts the pending request. They are
		// checked only when Java assertions are enabled.
		assert oParams.equals(m_oPendingThumbnailParams);
		assert oParams.equals(m_oRequestedThumbnailParams);
		m_oPendingThumbnailParams = null;
		// Pending is cleared first, so the "same pending params" branch can't swallow the
		// delivered bitmap.
		setImageThumbnailInternal(m_oRequestedThumbnailParams, m_iPlaceholderResource, oBitmap);
	}

	@Override
	public void onThumbnailFetchFailed(CachedThumbnailProvider oProvider, ThumbnailParams oParams, String szError) {
		// The placeholder stays. Setting the params again, or reattaching, requests the thumbnail
		// again.
		m_oPendingThumbnailParams = null;
	}
	
}
