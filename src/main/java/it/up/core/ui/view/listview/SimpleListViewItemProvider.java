/*
 * Client callbacks for SimpleListView: the item count, a view for each index (given a convert view
 * and the parent), and the item types.
 */
package it.up.core.ui.view.listview;

import android.view.View;
import android.view.ViewGroup;

public interface SimpleListViewItemProvider
{
   public abstract int  getItemCount();
   public abstract View getItemView(int iItemIndex, View oConvertView, ViewGroup oParentVew);    
   public abstract int  getItemTypeCount();
   public abstract int  getItemType(int iItemIndex);
}
