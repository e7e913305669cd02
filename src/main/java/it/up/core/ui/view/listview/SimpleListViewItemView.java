/*
 * A list row that draws a square image at its left edge, as tall as the row, and one or two
 * single-line ellipsizing labels in the width to its right. onMeasure fixes the row height from
 * the labels' natural heights plus margins and spacing, raised to the stored minimum height, and
 * takes the width from the parent. onLayout then measures the children again against the final
 * bounds and stacks the labels by the chosen vertical alignment. The setters for margins, spacing,
 * alignment and lower-label visibility only store values, which are used on the next measure and
 * layout pass.
 */
package it.up.core.ui.view.listview;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.ViewUtils;

public class SimpleListViewItemView extends ViewGroup {
	public enum VerticalAlignment
	{
		Top,
		Middle,
		Bottom
	}
	private ImageView m_oImageView=null;
	private EllipsizingLabel m_oUpperLabel=null;
	private EllipsizingLabel m_oLowerLabel=null;
	/**
	 * Opaque caller data carried with the row; layout never reads it.
	 */
	private Object m_oPayload=null;
	private boolean m_bShowsLowerLabel=true;
	private VerticalAlignment m_eLabelVerticalAlignment=VerticalAlignment.Top;
	/**
	 * These 2 px defaults are overwritten in init with 0.1 cm converted to pixels.
	 */
	private int m_iLabelTopMargin=2,
			    m_iLabelBottomMargin=2,
			    m_iLabelLeftMargin=2,
			    m_iLabelRightMargin=2,
			    m_iLabelSpacing=2;
	private int m_iMinimumHeight=0;
	
	public SimpleListViewItemView(Context oContext) {
		super(oContext);
		init(oContext,new ImageView(oContext));
	}
	
	public SimpleListViewItemView(Context oContext,ImageView oCustomImageView) {
		super(oContext);
		init(oContext,oCustomImageView);
	}
	
	/**
	 * Both constructors run this, so children are always added in the order image, upper label,
	 * lower label. The list-style layout params let the row fill the parent's width and wrap its
	 * height.
	 */
	protected void init(Context oContext,ImageView oImageView) {
		m_oImageView=oImageView;
		m_oImageView.setScaleType(ScaleType.CENTER_CROP);
		addView(m_oImageView);
		m_oUpperLabel=new EllipsizingLabel(oContext);
		// Only the upper label gets a fixed 4 mm text size; the lower label keeps its default
		// size.
		m_oUpperLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM,4.0f);
		m_oUpperLabel.setMaxLines(1);
		addView(m_oUpperLabel);
		m_oLowerLabel=new EllipsizingLabel(oContext);
		m_oLowerLabel.setMaxLines(1);
		addView(m_oLowerLabel);
		// All four margins and the spacing start equal to this single converted value.
		m_iLabelTopMargin=Display.instance(oContext).centimetersToPixels(.1f);
		m_iLabelBottomMargin=m_iLabelTopMargin;
		m_iLabelLeftMargin=m_iLabelTopMargin;
		m_iLabelRightMargin=m_iLabelTopMargin;
		m_iLabelSpacing=m_iLabelTopMargin;
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
	}
	
	public void setPayload(Object oPayload) {
		m_oPayload=oPayload;
	}
	
	public Object payload() {
		return m_oPayload;
	}
	
	public void setShowsLowerLabel(boolean bShowsIt) {
		m_bShowsLowerLabel=bShowsIt;
		// GONE means the label takes no space, and the flag also makes measure and layout skip it.
		m_oLowerLabel.setVisibility(bShowsIt ? VISIBLE : GONE);
	}
	
	/**
	 * Kept in a field instead of being passed to View, so only this class's onMeasure applies it.
	 */
	@Override
	public void setMinimumHeight(int iMinimumHeight) {
		m_iMinimumHeight=iMinimumHeight;
	}
	
	public void setVerticalLabelAlignment(VerticalAlignment eAlignment) {
		m_eLabelVerticalAlignment=eAlignment;
	}
	
	public void setLabelMargins(int iTop,int iRight,int iBottom,int iLeft) {
		m_iLabelTopMargin=iTop;
		m_iLabelRightMargin=iRight;
		m_iLabelBottomMargin=iBottom;
		m_iLabelLeftMargin=iLeft;
	}

	public void setLabelSpacing(int iSpacing) {
		m_iLabelSpacing=iSpacing;
	}
	
	public ImageView imageView() {
		return m_oImageView;
	}
	
	public EllipsizingLabel upperLabel() {
		return m_oUpperLabel;
	}
	
	public EllipsizingLabel lowerLabel() {
		return m_oLowerLabel;
	}
	
	@Override
	protected void onLayout(boolean bChanged,int left,int top,int right,int bottom) {
		int iWidth=right-left;
		int iHeight=bottom-top;
		int iY=0;
		
		// Children are measured again here against the laid-out bounds, not the unconstrained
		// sizes from onMeasure.
		m_oUpperLabel.measure(MeasureSpec.makeMeasureSpec(iWidth,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(iHeight,MeasureSpec.AT_MOST));
		if (m_bShowsLowerLabel)
			m_oLowerLabel.measure(MeasureSpec.makeMeasureSpec(iWidth,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(iHeight,MeasureSpec.AT_MOST));
		m_oImageView.measure(MeasureSpec.makeMeasureSpec(iWidth,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(iHeight,MeasureSpec.AT_MOST));					
		int iFinalHeight=m_oUpperLabel.getMeasuredHeight();
		// Height of the label block; for example, an upper label of 40, spacing of 10 and lower
		// label of 30 give 80.
		if (m_bShowsLowerLabel) iFinalHeight+=m_iLabelSpacing+m_oLowerLabel.getMeasuredHeight();
		
		switch (m_eLabelVerticalAlignment) {
			case Top: {
				iY=m_iLabelTopMargin;
				break;
			}
			case Middle: {
				// Middle ignores both margins; a 120 px row with an 80 px block gives iY=20.
				iY=(iHeight-iFinalHeight)/2;
				break;
			}
			case Bottom: {
				// For example, 120 - 10 - 80 = 30, so the block ends exactly at the bottom margin.
				iY=iHeight-m_iLabelBottomMargin-iFinalHeight;
				break;
			}
			default: {
				iY=m_iLabelTopMargin;
				break;
			}
		}
		
		// The image is a square as tall as the row, labels fill the remaining width
		ViewUtils.setGeometry(m_oImageView,0,0,iHeight,iHeight,false);
		// Labels start past the square image plus the left margin; a 600x120 row with 10 px
		// margins leaves 600-10-120-10=460 px of label width.
		ViewUtils.setGeometry(m_oUpperLabel,iHeight+m_iLabelLeftMargin,iY,
				iWidth-m_iLabelLeftMargin-iHeight-m_iLabelRightMargin,
				m_oUpperLabel.getMeasuredHeight(),false);
		if (m_bShowsLowerLabel)
			ViewUtils.setGeometry(m_oLowerLabel,iHeight+m_iLabelLeftMargin,iY+m_oUpperLabel.getMeasuredHeight()+m_iLabelSpacing,
				iWidth-m_iLabelLeftMargin-iHeight-m_iLabelRightMargin,
				m_oLowerLabel.getMeasuredHeight(),false);
	}

	@Override
	protected void onMeasure(int iWidthMeasureSpec,int iHeightMeasureSpec) {
		// With UNSPECIFIED the size 10000 is only a hint, so each child reports its natural size.
		int iSpec=MeasureSpec.makeMeasureSpec(10000,MeasureSpec.UNSPECIFIED);
		
		m_oUpperLabel.measure(iSpec,iSpec);
		if (m_bShowsLowerLabel)
			m_oLowerLabel.measure(iSpec,iSpec);
		m_oImageView.measure(iSpec,iSpec);		
		
		// For example, 10+40+10 plus 10+30 for the lower label gives 100, which a minimum height
		// of 120 raises to 120.
		int iHeight=m_iLabelTopMargin+m_oUpperLabel.getMeasuredHeight()+m_iLabelBottomMargin;
		if (m_bShowsLowerLabel)
			iHeight+=m_iLabelSpacing+m_oLowerLabel.getMeasuredHeight();
		if (iHeight<m_iMinimumHeight) iHeight=m_iMinimumHeight;
		setMeasuredDimension(MeasureSpec.getSize(iWidthMeasureSpec),iHeight);
	}
}
