/*
 * Over-flips by letting the page itself follow a damped overshoot; FlipView adds the returned
 * value to the end distance. Its draw returns false, so nothing keeps the view redrawing after a
 * release.
 */
package it.up.core.ui.view.flipview;

import android.graphics.Canvas;

/**
 * Lets the page follow the overshoot at half the drag, never past the given limit, and draws
 * nothing of its own.
 */
public class RubberBandOverFlipper
	implements OverFlipper
{
	public RubberBandOverFlipper()
	{
	}

	/**
	 * Returns the overshoot to show, with the sign of the one given: half of it, at most
	 * fMaxOverFlip.
	 */
	@Override
	public float calculate(float fPageDimension, float fOverFlipSize, float fMaxOverFlip)
	{
		m_fTotalOverFlip = fOverFlipSize;
		// On an 800 px page with a 200 px limit, an overshoot of -300 gives -150 and -500 gives
		// -200.
		return Math.signum(fOverFlipSize) * Math.min(Math.abs(fOverFlipSize) * DAMPING, fMaxOverFlip);
	}

	@Override
	public void overFlipEnded()
	{
		m_fTotalOverFlip = 0;
	}

	@Override
	public boolean draw(Canvas oCanvas)
	{
		return false;
	}

	@Override
	public float getTotalOverFlip()
	{
		return m_fTotalOverFlip;
	}

	private static final float DAMPING = 0.5f;

	private float m_fTotalOverFlip = 0;
}
