/*
 * Shows the user's favorites grouped under category headers, building on ObjectSetView. The
 * constructor sets the images and text shown when there are no favorites, turns on the check-in
 * and delete long-click options and turns edit off, and then calls init. rebuildEntries reads
 * DataModel's favorite map, groups the entries by a translated category label, sorts the labels,
 * and fills the list view with each header followed by its objects. handleObjectAction deletes a
 * favorite or checks in to it, and handleAddAction sends the user to the Explore screen to find
 * new items.
 */
package it.gardevel.mt.ui.fragment.favorites;

import android.content.Context;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelFavoriteEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry;
import it.up.core.i18n.I18n;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FavoritesView extends ObjectSetView
  {
  public FavoritesView(final Context context, final FavoritesFragment oFragment)
    { 
    super(context);
    
    Options o = new Options();
    o.emptyViewBackgroundResource = R.drawable.favorites_empty_background;
    o.emptyViewForegroundResource = R.drawable.favorites_large_icon;
    o.emptyViewText = I18n.trc("Tap on the 'Add' button to add a new favorite.","FavoritesView");
    o.enableItemLongClickCheckInOption=true;
    o.enableItemLongClickDeleteOption=true;
    o.enableItemLongClickEditOption=false;
    
    // init is called last, after every Options field has been filled in.
    init(oFragment, o);
    }
  
  //----------------------------------------------------------------
  //  Implemented: ObjectSetView
  //----------------------------------------------------------------
  @Override protected void rebuildEntries()
    {
    // HashMap iteration order is unspecified, so the order of objects inside a group follows the
    // map; only the group labels are sorted.
    HashMap<String, DataModelFavoriteEntry> oFavs = DataModel.instance().favoriteEntries();
    
    //  Costruisco categorie per raggruppamenti
    
    HashMap<String, ArrayList<DataModelFavoriteEntry>> hCats = new HashMap<String, ArrayList<DataModelFavoriteEntry>>();
    ArrayList<String> lKeys = new ArrayList<String>();
    
    for (DataModelFavoriteEntry e : oFavs.values())
      {
      final DataModelObject ob = (DataModelObject) e.payload;
      String szKey;
      // The object type is checked first, and articoli and copertina both fall under Highlights;
      // any other type is grouped by its cat1 field, and a missing cat1 defaults to "", which
      // matches none of the category keys and falls through to the type name.
      if (ob.type.equals("itinerari"))
        szKey = I18n.trc("Itineraries","ExploreView");
      else if (ob.type.equals("articoli"))
        szKey = I18n.trc("Highlights","ExploreView");
      else if (ob.type.equals("copertina"))
        szKey = I18n.trc("Highlights","ExploreView");
      else
        {
        String szCat1 = ob.customFieldAsString("cat1", ""); 
        if (szCat1.equals("mangiare"))
          szKey = I18n.trc("Food","ExploreView");
        else if (szCat1.equals("dormire"))
          szKey = I18n.trc("Hotels","ExploreView");
        else if (szCat1.equals("cose_da_fare"))
          szKey = I18n.trc("Things to Do","ExploreView");
        else if (szCat1.equals("attrazioni"))
          szKey = I18n.trc("Places to Visit","ExploreView");
        else
          szKey = StringUtils.capitalize(ob.type);
        }
      
      // The first entry with a new label creates its list and records the label in lKeys, so each
      // label appears in lKeys once.
      ArrayList<DataModelFavoriteEntry> lEntries = hCats.get(szKey);
      
      if (lEntries == null)
        {
        lEntries = new ArrayList<DataModelFavoriteEntry>();
        hCats.put(szKey, lEntries);
        lKeys.add(szKey);
        }
      
      lEntries.add(e);
      }
    
    // Labels are sorted in String natural order after translation, so group order depends on the
    // language; in English, "Food" comes before "Hotels".
    Collections.sort(lKeys);
    
    //  Costruisco lista da passare alla listview
    
    ArrayList<DataModelObjectListViewEntry> entries = new ArrayList<DataModelObjectListViewEntry>();
    
    for (String szKey : lKeys)
      {
      final ArrayList<DataModelFavoriteEntry> lEntries = hCats.get(szKey);
      
      //  Categoria, header
      
      DataModelObjectListViewEntry lve = new DataModelObjectListViewEntry();
      lve.dataObject=null;
      lve.text=szKey;
      lve.type=DataModelObjectListViewEntry.Type.Header;
      lve.payload=null;
      entries.add(lve);
      
      //  ELementi
      
      for (DataModelFavoriteEntry e : lEntries)
        {
         // Only payloads whose class is exactly DataModelObject become rows; subclasses are
         // skipped, which can leave a header with no rows under it.
         if (e.payload != null && e.payload.getClass() == DataModelObject.class)
           {
           DataModelObjectListViewEntry objectEntry = new DataModelObjectListViewEntry();
           final DataModelObject ob = (DataModelObject) e.payload;
           objectEntry.dataObject=ob;
           objectEntry.text=null;
           objectEntry.type=DataModelObjectListViewEntry.Type.Object;
           // The favorite entry itself is kept as the payload, alongside the object it points to.
           objectEntry.payload=e;
           entries.add(objectEntry);
           }
        }
      }
    
    //  Li aggiungo a listview
    
    listView().setEntries(entries);
    }

  @Override protected void handleObjectAction(final DataModelObjectListView.ObjectAction eAction, final DataModelObjectListViewEntry e)
    {
    switch (eAction)
      {
      case Delete:
        // The favorite is removed by its data object, and entriesChanged then refreshes the view.
        DataModel.instance().removeFavoriteEntryByDataObject(e.dataObject);
        entriesChanged(true);
        break;
      case CheckIn:
        // Other actions, including Edit (disabled in the constructor), match no case and do
        // nothing.
        MainActivity.instance().executeUntrackedCheckInAction(e.dataObject, null);
        break;
      }
    }
  
  @Override protected void handleAddAction()
    {
    // Adding a favorite starts from the Explore screen, where the user browses the categories.
    MainActivity.instance().switchToExploreFragment();
    }
  }
