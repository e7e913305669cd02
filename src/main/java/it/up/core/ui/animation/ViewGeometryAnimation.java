/*
 * Animation that moves and resizes a view. On each frame it places the view at a rectangle
 * linearly between a start and an end rectangle, and it reports that it changes bounds.
 */
package it.up.core.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import it.up.core.tools.IntegerRect;
import it.up.core.ui.utils.ViewUtils;

public class ViewGeometryAnimation extends Animation
{
	private View m_oView;
	private IntegerRect m_oStartRect;
	private IntegerRect m_oEndRect;
	
	public ViewGeometryAnimation(View oView, IntegerRect oStartRect, IntegerRect oEndRect)
	{
		m_oView = oView;
		m_oStartRect = oStartRect;
		m_oEndRect = oEndRect;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		super.applyTransformation(interpolatedTime, t);

		// Start plus difference times interpolatedTime, truncated toward zero: x from 10 to 20 at
		// 0.55 gives 10 + (int)5.5 = 15.
		int x = m_oStartRect.x + (int) ((m_oEndRect.x - m_oStartRect.x) * interpolatedTime);
		int y = m_oStartRect.y + (int) ((m_oEndRect.y - m_oStartRect.y) * interpolatedTime);
		int w = m_oStartRect.width + (int) ((m_oEndRect.width - m_oStartRect.width) * interpolatedTime);
		int h = m_oStartRect.height + (int) ((m_oEndRect.height - m_oStartRect.height) * interpolatedTime);
		ViewUtils.setGeometry(m_oView, x, y, w, h, true);
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}


}
