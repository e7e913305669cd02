/*
 * View that draws one circle per page in a centered row near its bottom. It fills the current
 * page's circle and strokes the rest, and as a ViewPager listener it follows the selected page.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

public class CirclePageIndicatorView extends View implements ViewPager.OnPageChangeListener
{

	private int m_iPageCount = 0;
	private int m_iCurrentPage = 0;
	private int m_iCircleDistance = 40;
	private int m_iCircleRadius = 10;
	private Paint m_oPaint = null;

	public CirclePageIndicatorView(Context context)
	{
		super(context);
	}

	public void setPageCount(int iPageCount)
	{
		m_iPageCount = iPageCount;
		// Pulls the current page back into range when the count shrinks: current 4 with count 3
		// becomes 2, and a count of zero leaves 0.
		if (m_iCurrentPage >= m_iPageCount)
			m_iCurrentPage = Math.max(0, m_iPageCount - 1);
		invalidate();
	}

	public void setCurrentPage(int iCurrentPage)
	{
		// Out-of-range pages are ignored, so the page count must be set first.
		if (iCurrentPage >= 0 && iCurrentPage < m_iPageCount)
		{
			m_iCurrentPage = iCurrentPage;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_iPageCount >= 1)
		{
			int iIndicatorsWidth = (m_iPageCount - 1) * m_iCircleDistance;
			// Span between first and last centers is (count-1)*distance; 3 pages give 80, so the
			// row starts at (width-80)/2.
			int iX = (canvas.getWidth() - iIndicatorsWidth)/ 2;
			int iY = canvas.getHeight() - 40;

			// Created lazily on the first draw with pages, then reused for every later draw.
			if (m_oPaint == null)
			{
				m_oPaint = new Paint();
				m_oPaint.setAntiAlias(true);
				m_oPaint.setColor(Color.WHITE);
				m_oPaint.setStrokeWidth(5);
			}

			m_oPaint.setStyle(Paint.Style.STROKE);
			for(int i=0; i<m_iPageCount; ++i)
			{
				m_oPaint.setStyle(i == m_iCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(iX, iY, m_iCircleRadius, m_oPaint);
				iX += m_iCircleDistance;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int iState)
	{

	}

	@Override
	public void onPageScrolled(int iPosition, float fPositionOffset, int iPositionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int currentPage)
	{
		setCurrentPage(currentPage);
	}


}
