/*
 * A list row that centres a small indeterminate spinner in a grid whose middle row and column are
 * fixed at 0.5 cm. The rows and columns on either side get equal weights, so they share the
 * leftover space evenly. start and stop only toggle the spinner's visibility.
 */
package it.up.core.ui.view.listview;

import android.content.Context;
import android.widget.ProgressBar;

import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

public class SimpleListViewSpinnerView extends GridLayoutView {
	private ProgressBar m_oProgressBar;
	private int m_iMinimumHeight=0;
	
	public SimpleListViewSpinnerView(Context oContext) {
		super(oContext);
		m_oProgressBar=new ProgressBar(oContext,null,android.R.attr.progressBarStyleSmall);
		m_oProgressBar.setIndeterminate(true);
		// INVISIBLE rather than GONE keeps the spinner's cell in the layout, so the row height
		// does not change when it starts or stops.
		m_oProgressBar.setVisibility(INVISIBLE);
		addView(m_oProgressBar,1,1,1,1,SizePolicy.Ignore,SizePolicy.Ignore);
		int iSize=Display.instance(oContext).centimetersToPixels(.5f);
		setRowFixedHeight(1,iSize);
		setColumnFixedWidth(1,iSize);
		setRowWeight(0,1000);
		setRowWeight(2,1000);
		setColumnWeight(0,1000);
		setColumnWeight(2,1000);
	}

	@Override
	public void setMinimumHeight(int iMinimumHeight) {
		m_iMinimumHeight=iMinimumHeight;
	}

	public void start() {
		m_oProgressBar.setVisibility(VISIBLE);
	}
	
	public void stop() {
		m_oProgressBar.setVisibility(INVISIBLE);
	}
	
	@Override
	protected void onMeasure(int iWidthMeasureSpec,int iHeightMeasureSpec) {
		super.onMeasure(iWidthMeasureSpec,iHeightMeasureSpec);
		int iHeight=getMeasuredHeight();
		// The grid's measured height is raised to the stored minimum, and the width is taken from
		// the parent spec.
		if (iHeight<m_iMinimumHeight) iHeight=m_iMinimumHeight;
		setMeasuredDimension(MeasureSpec.getSize(iWidthMeasureSpec),iHeight);		
	}
	
}
