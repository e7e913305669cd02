/*
 * Lays out every child at the container's full size, shifting each AnimatableView by its own
 * offset so animated views slide across the container. Views whose removal is being animated stay
 * in a list between startViewTransition and endViewTransition and are laid out too. While an
 * AnimatableView is a child or in transition, the container links itself to it through
 * setViewContainer, and it unlinks the view when the view is removed without a transition or when
 * the transition ends. Only the exact AnimatableView class is recognised; subclasses are laid out
 * as plain views at the origin.
 */
package it.up.core.ui.view.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.up.core.ui.utils.ViewUtils;

import java.util.ArrayList;

public class AnimatableViewContainer
  extends ViewGroup
{
   /**
    * Created on the first transition; add and remove each act on one entry, so a view started
    * twice stays listed until it has ended twice.
    */
   private ArrayList<View>    m_lTransitoningViews = null;
      
   public AnimatableViewContainer(Context context)
   {
      super(context);
   }

   @Override
   public void endViewTransition(View view)
   {
      if ( m_lTransitoningViews != null )
         m_lTransitoningViews.remove(view);
      
      // Unlinks the view so that later offset changes request the view's own layout instead of
      // re-laying out this container.
      if ( view.getClass() == AnimatableView.class )
         ((AnimatableView)view).setViewContainer(null);
      
      super.endViewTransition(view);
   }
   
   @Override
   public void startViewTransition(View view)
   {      
      super.startViewTransition(view);

      if ( m_lTransitoningViews == null )
         m_lTransitoningViews = new ArrayList<View>();
      m_lTransitoningViews.add(view);
      
      if ( view.getClass() == AnimatableView.class )
      {
         AnimatableView av = (AnimatableView)view;     
         av.setViewContainer(this);
      }
   }

   @Override
   public void addView(View v)
   {
      if ( v.getClass() == AnimatableView.class )
      {
         AnimatableView av = (AnimatableView)v;     
         av.setViewContainer(this);
      }
      
      // The link is set before the view becomes a child.
      super.addView(v);      
   }
   
   @Override
   public void removeView(View v)
   {
      super.removeView(v);
      
      if ( v.getClass() == AnimatableView.class )
      {
         AnimatableView av = (AnimatableView)v;
         // A view still in transition keeps its link, so offset animations during its exit keep
         // driving this container's layout.
         if ( m_lTransitoningViews == null || !m_lTransitoningViews.contains(v) )
            av.setViewContainer(null);
      }
   }
   
   @Override
   public void onLayout(boolean changed, int l, int t, int r, int b)
   {
      layoutChildren();
   }
      
   /**
    * Called from onLayout and from AnimatableView's offset setters.
    */
   public void layoutChildren()
   {
      final int w = getWidth();
      final int h = getHeight();
      final int c = getChildCount();
      for ( int i = 0;  i < c ;  i++ )
      {
         final View v = getChildAt(i);
         if ( v != null )
         {
            if ( v.getClass() == AnimatableView.class )
            {
               AnimatableView av = (AnimatableView)v;
               ViewUtils.setGeometry(v, av.xOffset(), av.yOffset(), w, h, true);
            }
            else
            {
               ViewUtils.setGeometry(v, 0, 0, w, h, true);
            }
         }
      }
      
      // Transitioning views may no longer be children but are still drawn, so they get the same
      // geometry. A view that is both a child and transitioning is positioned twice with the same
      // values.
      if ( m_lTransitoningViews != null )
      {
         for ( View v : m_lTransitoningViews )
         {
            if ( v.getClass() == AnimatableView.class )
            {
               AnimatableView av = (AnimatableView)v;
               ViewUtils.setGeometry(v, av.xOffset(), av.yOffset(), w, h, true);
            }
            else
            {
               ViewUtils.setGeometry(v, 0, 0, w, h, true);
            }
         }
      }
   }
}
