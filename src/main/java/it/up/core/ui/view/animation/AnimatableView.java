/*
 * Hosts a single root child that fills this view, plus an x/y pixel offset that animations set as
 * a fraction of the size of the AnimatableViewContainer the view is attached to, or of this view's
 * own size when it has none. The container reads the offsets back through xOffset() and yOffset()
 * when it positions its children. Setting a fraction re-lays out at once: it calls the container's
 * layoutChildren() directly when attached, otherwise it only requests a layout. This view's own
 * onLayout ignores the offsets and always places the root child at the origin.
 */
package it.up.core.ui.view.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.up.core.ui.utils.ViewUtils;

public class AnimatableView
  extends ViewGroup
{
   /**
    * Kept as a field so setRootChildView can remove the previous child before adding the new one,
    * keeping at most one child.
    */
   private View                   m_oRootChildView        = null;
   /**
    * Offsets are whole pixels; fractions are turned into these values and back using the current
    * width or height.
    */
   private int                    m_iXOffset              = 0;
   private int                    m_iYOffset              = 0;
   /**
    * Set and cleared only by AnimatableViewContainer; while set, sizes come from the container and
    * offset changes re-lay out the container directly.
    */
   private AnimatableViewContainer m_oViewContainer       = null;
   
   public AnimatableView(Context context)
   {
      super(context);
   }

   public AnimatableView(Context context, View oRootChildView)
   {
      super(context);
      m_oRootChildView = oRootChildView;
      if ( m_oRootChildView != null )
         addView(m_oRootChildView);
   }

   public void setRootChildView(View oRootChildView)
   {
      if ( m_oRootChildView != null )
         removeView(m_oRootChildView);
      m_oRootChildView = oRootChildView;
      if ( m_oRootChildView != null )
         addView(m_oRootChildView);
   }
      
   public void setViewContainer(AnimatableViewContainer viewContainer)
   {    
      m_oViewContainer = viewContainer;
   }
   
   public int xOffset()
   {
      return m_iXOffset;
   }
   
   public int yOffset()
   {
      return m_iYOffset;
   }
   
   /**
    * A width below 1 returns 0 rather than dividing by zero. For example, an offset of -360 in a
    * 720-wide container gives -0.5.
    */
   public float getXOffsetFraction()
   {
      int w;
      if ( m_oViewContainer != null )
         w = m_oViewContainer.getWidth();
      else
         w = getWidth();
      
      return w < 1 ? 0.0f : (float)m_iXOffset / (float)w;
   }
   
   public void setXOffsetFraction(float fraction)
   {
      int w;
      if ( m_oViewContainer != null )
         w = m_oViewContainer.getWidth();
      else
         w = getWidth();
      // The cast truncates toward zero: 0.333 of 100 gives 33, so reading the fraction back yields
      // 0.33, not the exact value set.
      m_iXOffset = (int)( (float)w * fraction );
      // The container positions every child from its offset, so calling it applies the new offset
      // without waiting for a layout pass.
      if ( m_oViewContainer != null )
         m_oViewContainer.layoutChildren();
      else
         requestLayout();
   }
   
   public float getYOffsetFraction()
   {
      int h;
      if ( m_oViewContainer != null )
         h = m_oViewContainer.getHeight();
      else
         h = getHeight();
      
      return h < 1 ? 0.0f : (float)m_iYOffset / (float)h;
   }
   
   public void setYOffsetFraction(float fraction)
   {
      int h;
      if ( m_oViewContainer != null )
         h = m_oViewContainer.getHeight();
      else
         h = getHeight();
      m_iYOffset = (int)( (float)h * fraction );
      if ( m_oViewContainer != null )
         m_oViewContainer.layoutChildren();
      else
         requestLayout();
   }

   /**
    * Takes its measured size from the root child; with no child, ViewGroup's default measuring is
    * used.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      if ( m_oRootChildView != null )
      {
         m_oRootChildView.measure(widthMeasureSpec, heightMeasureSpec);
         setMeasuredDimension(m_oRootChildView.getMeasuredWidth(),
                              m_oRootChildView.getMeasuredHeight());
      }      
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      if ( m_oRootChildView != null )
      {
         // Re-measures the child at exactly this view's laid-out size, which may differ from the
         // size it reported in onMeasure.
         m_oRootChildView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
         // Passes the origin and this view's full width and height.
         ViewUtils.setGeometry(m_oRootChildView, 0, 0, getWidth(), getHeight(), false);
      }
   }      
}
