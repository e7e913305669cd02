/*
 * Adapts a SimpleListView's item provider to BaseAdapter; every call asks the list for its
 * provider again, so a provider swapped on the list takes effect at the next call. Positions
 * double as items and ids, so ids follow rows, not items.
 */
package it.up.core.ui.view.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Hands SimpleListView's item provider to the ListView, reading the provider live.
 */
public class SimpleListViewAdapter
  extends BaseAdapter
{
   private SimpleListView m_oListView;

   public SimpleListViewAdapter(SimpleListView oListView)
   {
      m_oListView = oListView;
   }

   @Override
   public int getCount()
   {
      // No provider counts as an empty list.
      return m_oListView.itemProvider() == null ? 0 : m_oListView.itemProvider().getItemCount();
   }

   @Override
   public Object getItem(int iPosition)
   {
      return iPosition;
   }

   @Override
   public long getItemId(int iPosition)
   {
      return iPosition;
   }

   @Override
   public View getView(int iPosition, View oConvertView, ViewGroup oParent)
   {
      return m_oListView.itemProvider().getItemView(iPosition, oConvertView, oParent);
   }

   @Override
   public int getViewTypeCount()
   {
      // One type when there is no provider, because ListView needs at least one view type.
      return m_oListView.itemProvider() == null ? 1 : m_oListView.itemProvider().getItemTypeCount();
   }

   @Override
   public int getItemViewType(int iPosition)
   {
      return m_oListView.itemProvider().getItemType(iPosition);
   }
}
