/*
 * Builds a list header showing one or two single-line labels in white on a dark grey background.
 * onMeasure sizes the header's height to fit the labels plus margins, and takes its width from the
 * parent. onLayout then places the labels using the chosen vertical and horizontal alignment. The
 * alignment, margin and spacing setters only store values, so they take effect at the next layout
 * pass.
 */
package it.up.core.ui.view.listview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.ViewUtils;

public class SimpleListViewHeaderView
  extends   ViewGroup
{
   public enum VerticalAlignment
   {
      Top,
      Middle,
      Bottom,
   };
   
   public enum HorizontalAlignment
   {
      Left,
      Center,
      Right,
   };
   
   private EllipsizingLabel          m_oUpperLabel                  = null;
   private EllipsizingLabel          m_oLowerLabel                  = null;
   /**
    * Controls measuring and layout of the lower label as well as its visibility; while false, the
    * lower label is neither measured nor positioned.
    */
   private boolean                   m_bShowsLowerLabel             = false;
   private VerticalAlignment         m_eLabelVerticalAlignment      = VerticalAlignment.Top;
   private HorizontalAlignment       m_eLabelHorizontalAlignment    = HorizontalAlignment.Left;
   private int                       m_iLabelTopMargin              = 2;
   private int                       m_iLabelBottomMargin           = 2;
   private int                       m_iLabelLeftMargin             = 2;
   private int                       m_iLabelRightMargin            = 2;
   private int                       m_iLabelSpacing                = 2;
   /**
    * Kept separately from View's own minimum height because setMinimumHeight is overridden to
    * store the value only here, and onMeasure applies it.
    */
   private int                       m_iMinimumHeight               = 0;                 
   
   public SimpleListViewHeaderView(Context context)
   {
      super(context);

      init(context, new ImageView(context));
   }

   public SimpleListViewHeaderView(Context context, ImageView oCustomImageView)
   {      
      super(context);

      init(context, oCustomImageView);
   }
   
   /**
    * Both constructors call this. The image view is accepted but never added or kept.
    */
   protected void init(Context context, ImageView oImageView)
   {            
      m_oUpperLabel = new EllipsizingLabel(context);
      // The upper label's text size is 4 mm; the lower label keeps its default size.
      m_oUpperLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4 );
      m_oUpperLabel.setTextColor(0xffffffff);
      m_oUpperLabel.setMaxLines(1);
      addView(m_oUpperLabel);

      m_oLowerLabel = new EllipsizingLabel(context);
      m_oLowerLabel.setTextColor(0xffffffff);
      m_oLowerLabel.setMaxLines(1);
      addView(m_oLowerLabel);      
                  
      // All four margins and the spacing start at 0.1 cm converted to pixels by Display, which
      // replaces the field defaults of 2.
      m_iLabelTopMargin = Display.instance(context).centimetersToPixels(0.1f);
      m_iLabelBottomMargin = m_iLabelTopMargin;
      m_iLabelLeftMargin   = m_iLabelTopMargin;
      m_iLabelRightMargin  = m_iLabelTopMargin;
      m_iLabelSpacing      = m_iLabelTopMargin;
      
      setBackgroundColor(0xff404040);
      
      // Asks the list for full width and content height, which onMeasure turns into the
      // label-based height.
      setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
   }
   
   /**
    * GONE also stops the hidden label from being drawn.
    */
   public void setShowsLowerLabel(boolean bShowsIt)
   {
      m_bShowsLowerLabel = bShowsIt;
      m_oLowerLabel.setVisibility(bShowsIt ? View.VISIBLE : View.GONE);
   }
   
   @Override
   public void setMinimumHeight(int iMinimumHeight)
   {
      m_iMinimumHeight = iMinimumHeight;
   }
   
   public void setVerticalLabelAlignment(VerticalAlignment eAlignment)
   {
      m_eLabelVerticalAlignment = eAlignment;
   }
   
   public void setHorizontalLabelAlignment(HorizontalAlignment eAlignment)
   {
      m_eLabelHorizontalAlignment = eAlignment;
   }
   
   public void setLabelMargins(int iTop, int iRight, int iBottom, int iLeft)
   {
      m_iLabelTopMargin    = iTop;
      m_iLabelRightMargin  = iRight;   
      m_iLabelBottomMargin = iBottom;
      m_iLabelLeftMargin   = iLeft;            
   }
   
   public void setLabelSpacing(int iSpacing)
   {
      m_iLabelSpacing = iSpacing;
   }
   
   public EllipsizingLabel upperLabel()
   {      
      return m_oUpperLabel;
   }

   public EllipsizingLabel lowerLabel()
   {      
      return m_oLowerLabel;
   }
   
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   { 
      // Sizes are relative to this view, because children are positioned in local coordinates.
      final int w = r - l;
      final int h = b - t;
      
      // Measures again with AT_MOST so that labels wider than the header are limited to its width
      // and can be ellipsized.
      m_oUpperLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
      if ( m_bShowsLowerLabel )
         m_oLowerLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
      
      int       x1;
      int       x2;
      int       y;
      // Total height of the label block. For example, labels 30 and 20 high with a spacing of 4
      // give 54; with only the upper label it is 30.
      final int lh = m_oUpperLabel.getMeasuredHeight() + ( m_bShowsLowerLabel ? m_iLabelSpacing + m_oLowerLabel.getMeasuredHeight() : 0 );
      
      switch( m_eLabelVerticalAlignment )
      {
         case Top:
         {
            y = m_iLabelTopMargin;
            break;
         }            
         
         case Middle:
         {
            // Centres the block over the full height and ignores the margins: h = 60 and lh = 40
            // give y = 10.
            y = ( h - lh ) / 2;
            break;
         }
         
         case Bottom:
         {
            // Can be negative when the labels are taller than the header.
            y = h - m_iLabelBottomMargin - lh;
            break;
         }            
         
         default:
         {
            y = m_iLabelTopMargin;
            break;
         }            
      }
      
      switch( m_eLabelHorizontalAlignment )
      {
         case Left:
         {
            x1 = m_iLabelLeftMargin;
            x2 = m_iLabelLeftMargin;
            break;
         }
         
         case Center:
         {
            // Each label is centred on its own width between the margins: w = 400, margins of 10
            // and a label 100 wide give 10 + (400 - 10 - 10 - 100) / 2 = 150.
            x1 = m_iLabelLeftMargin + ( w - m_iLabelLeftMargin - m_iLabelRightMargin - m_oUpperLabel.getMeasuredWidth() ) / 2;
            x2 = m_iLabelLeftMargin + ( w - m_iLabelLeftMargin - m_iLabelRightMargin - m_oLowerLabel.getMeasuredWidth() ) / 2;
            break;
         }
         
         case Right:
         {
            // x2 is computed even when the lower label is hidden, but it is used only when the
            // label is shown.
            x1 = w - m_iLabelRightMargin - m_oUpperLabel.getMeasuredWidth();
            x2 = w - m_iLabelRightMargin - m_oLowerLabel.getMeasuredWidth();
            break;
         }         
         
         default:
         {
            x1 = m_iLabelLeftMargin;
            x2 = m_iLabelLeftMargin;
            break;
         }     
      }
      
      ViewUtils.setGeometry(m_oUpperLabel, x1, y, m_oUpperLabel.getMeasuredWidth(), m_oUpperLabel.getMeasuredHeight(), false);
      
      // The lower label sits below the upper one, separated by the spacing, at its own x.
      if ( m_bShowsLowerLabel )
         ViewUtils.setGeometry(m_oLowerLabel, x2, y + m_oUpperLabel.getMeasuredHeight() + m_iLabelSpacing, m_oLowerLabel.getMeasuredWidth(), m_oLowerLabel.getMeasuredHeight(), false);
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // With UNSPECIFIED the 10000 size is ignored, so each label reports its natural single-line
      // size.
      final int ms = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.UNSPECIFIED);
      
      m_oUpperLabel.measure(ms, ms);
      if ( m_bShowsLowerLabel )
         m_oLowerLabel.measure(ms, ms);
      
      // For example, a margin of 6 on each side, labels 30 and 20 high and a spacing of 6 give 6 +
      // 30 + 6 + 6 + 20 = 68.
      int h = m_iLabelTopMargin + m_oUpperLabel.getMeasuredHeight() + m_iLabelBottomMargin;
      if ( m_bShowsLowerLabel )
         h += m_iLabelSpacing + m_oLowerLabel.getMeasuredHeight();
      
      if ( h < m_iMinimumHeight )
         h = m_iMinimumHeight;
      
      // Width is taken from the spec size whatever its mode, so an UNSPECIFIED spec may yield 0.
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                           h);
   }
}
