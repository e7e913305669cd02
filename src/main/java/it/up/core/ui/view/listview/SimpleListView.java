/*
 * Lets a ListView take its rows from a SimpleListViewItemProvider through an internal
 * SimpleListViewAdapter, which is built with a reference to this list. The provider is exposed
 * through itemProvider(). Each new provider gets a fresh adapter.
 */
package it.up.core.ui.view.listview;

import android.content.Context;
import android.widget.ListView;

public class SimpleListView
  extends ListView
{
   private SimpleListViewItemProvider m_oItemProvider;
   private SimpleListViewAdapter      m_oAdapter;

   public SimpleListView(Context context,
                         SimpleListViewItemProvider oItemProvider)
   {
      super(context);

      m_oItemProvider = oItemProvider;
      m_oAdapter      = new SimpleListViewAdapter(this);
      
      setAdapter(m_oAdapter);
   }
   
   /**
    * This constructor leaves both the provider and the adapter null until setItemProvider is
    * called.
    */
   public SimpleListView(Context context)
   {      
      super(context);
   }
   
   public void setItemProvider(SimpleListViewItemProvider oItemProvider)
   {
      m_oItemProvider = oItemProvider;
      m_oAdapter      = new SimpleListViewAdapter(this);
      
      setAdapter(m_oAdapter);
   }
   
   public SimpleListViewItemProvider itemProvider()
   {
      return m_oItemProvider;
   }
   
   /**
    * Requires a provider to have been set, either here or through the constructor; otherwise
    * m_oAdapter is null.
    */
   public void notifyDataSetChanged()
   {
      m_oAdapter.notifyDataSetChanged();
   }
}
