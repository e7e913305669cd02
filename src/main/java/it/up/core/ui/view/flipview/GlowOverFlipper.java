/*
 * Over-flips by an edge glow instead of moving the page. FlipView's drag passes each overshoot to
 * calculate, which pulls the start or end EdgeEffectCompat by the growth since the last call, and
 * overFlipEnded releases both. FlipView's dispatchDraw calls draw after the pages, drawing the
 * glows over them and keeping the view redrawing until they fade.
 */
package it.up.core.ui.view.flipview;

import android.graphics.Canvas;
import android.support.v4.widget.EdgeEffectCompat;

/**
 * Leaves the page at the end it reached and shows an edge glow there instead, growing with the
 * overshoot.
 */
public class GlowOverFlipper
	implements OverFlipper
{
	public GlowOverFlipper(FlipView oView)
	{
		m_oView = oView;
		m_oStartEdge = new EdgeEffectCompat(oView.getContext());
		m_oEndEdge = new EdgeEffectCompat(oView.getContext());
	}

	/**
	 * A negative overshoot pulls the edge before the first page, a positive one the edge after the
	 * last. The page does not move, so the overshoot returned is always 0.
	 */
	@Override
	public float calculate(float fPageDimension, float fOverFlipSize, float fMaxOverFlip)
	{
		// Crossing from one end to the other starts counting again from 0.
		if (Math.signum(fOverFlipSize) != Math.signum(m_fTotalOverFlip))
			m_fTotalOverFlip = 0;

		// Only the growth since the last call pulls the edge: an overshoot going from -20 to -50
		// on an 800 px page pulls the start edge by 30/800.
		float fDelta = fOverFlipSize - m_fTotalOverFlip;
		m_fTotalOverFlip = fOverFlipSize;

		if (fOverFlipSize < 0)
			m_oStartEdge.onPull(-fDelta / fPageDimension);
		else if (fOverFlipSize > 0)
			m_oEndEdge.onPull(fDelta / fPageDimension);

		return 0;
	}

	@Override
	public void overFlipEnded()
	{
		m_oStartEdge.onRelease();
		m_oEndEdge.onRelease();
		m_fTotalOverFlip = 0;
	}

	/**
	 * The glows are drawn at the top and bottom edges. Returns true while either glow is still
	 * showing.
	 */
	@Override
	public boolean draw(Canvas oCanvas)
	{
		int iWidth = m_oView.getWidth();
		int iHeight = m_oView.getHeight();
		boolean bInvalidate = false;

		if (!m_oStartEdge.isFinished())
		{
			m_oStartEdge.setSize(iWidth, iHeight);
			bInvalidate |= m_oStartEdge.draw(oCanvas);
		}

		if (!m_oEndEdge.isFinished())
		{
			int iSave = oCanvas.save();
			// Turning the canvas half round its centre makes the end glow, drawn like the start
			// one, appear at the bottom edge.
			oCanvas.rotate(180, iWidth / 2f, iHeight / 2f);
			m_oEndEdge.setSize(iWidth, iHeight);
			bInvalidate |= m_oEndEdge.draw(oCanvas);
			oCanvas.restoreToCount(iSave);
		}

		return bInvalidate;
	}

	@Override
	public float getTotalOverFlip()
	{
		return m_fTotalOverFlip;
	}

	private final FlipView m_oView;
	private final EdgeEffectCompat m_oStartEdge;
	private final EdgeEffectCompat m_oEndEdge;
	private float m_fTotalOverFlip = 0;
}
