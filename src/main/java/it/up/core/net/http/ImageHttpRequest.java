/*
 * Turns a successful HTTP download into a decoded Bitmap, loaded at a preferred size when one is
 * set, and marks the request failed if decoding gives nothing. The request owns the bitmap until a
 * caller takes it through bitmap() or releaseBitmap(). destroy() recycles the bitmap only if
 * neither of those was called.
 */
package it.up.core.net.http;

import android.content.Context;
import android.graphics.Bitmap;

import it.up.core.i18n.I18n;
import it.up.core.image.BitmapUtils;

public class ImageHttpRequest extends HttpRequest
{
	private Bitmap m_oBitmap;
	/**
	 * Set by bitmap(). It tells destroy() that a caller may still hold the bitmap, so the bitmap
	 * must not be recycled there.
	 */
	private boolean m_bImageRetrieved;
	private int m_iPreferredLoadWidth, m_iPreferredLoadHeight;
	
	public ImageHttpRequest(Context oContext) {
		super(oContext);
		m_oBitmap = null;
		m_bImageRetrieved = false;
		m_iPreferredLoadWidth = 0;
		m_iPreferredLoadHeight = 0;
	}
	
	@Override
	public void destroy()
	{
		if (m_oBitmap != null) {
			if (!m_bImageRetrieved)
				m_oBitmap.recycle();
			m_oBitmap = null;
		}
		super.destroy();
	}

	public Bitmap bitmap() {
		m_bImageRetrieved = true;
		return m_oBitmap;
	}
	
	public Bitmap releaseBitmap()
	{
		Bitmap oBitmap = m_oBitmap;
		m_oBitmap = null;
		return oBitmap;
	}
	
	public void setPreferredLoadSize(int iPreferredLoadWidth, int iPreferredLoadHeight)
	{
		m_iPreferredLoadWidth = iPreferredLoadWidth;
		m_iPreferredLoadHeight = iPreferredLoadHeight;
	}
	
	public int preferredLoadWidth() { return m_iPreferredLoadWidth; }
	public int preferredLoadHeight() { return m_iPreferredLoadHeight; }

	@Override
	protected void onBackgroundThreadPostProcessOutputFile(PostProcessFileParams oParams)
	{
		if (oParams.eResult == Result.Succeded) {
			// Both sizes must be positive; for example, a 200x0 preferred size falls back to a
			// full-size load.
			if (m_iPreferredLoadWidth > 0 && m_iPreferredLoadHeight > 0)
				m_oBitmap = BitmapUtils.loadWithPreferredSize(oParams.szFilePath, m_iPreferredLoadWidth, m_iPreferredLoadHeight);
			else
				m_oBitmap = BitmapUtils.load(oParams.szFilePath, null);
					
			if (m_oBitmap == null) {
				oParams.szError = I18n.trc("Could not load image (file corrupted?)", "ImageHttpRequest");
				oParams.eResult = Result.Failed;
			}
		}
	}
}
