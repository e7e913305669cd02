/*
 * Builds the Explore screen as a two-row grid, with an augmented reality button of fixed height on
 * top and a list of search categories below it. The view is its own list item provider, item click
 * listener and button click listener, so getItemView (row content) and onItemClick (row action)
 * both work from the same position index and must stay in step. Globals.ApplicationKind chooses
 * between a four-row list and a five-row list that adds itineraries, and getItemCount, getItemView
 * and onItemClick each test it separately. Tapping a category reports an analytics event and
 * pushes a search fragment on MainActivity, while tapping the button opens the augmented_reality
 * secondary screen.
 */
package it.gardevel.mt.ui.fragment.explore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.search.SearchViewStartupParameters;
import it.up.core.i18n.I18n;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewItemProvider;
import it.up.core.ui.view.listview.SimpleListViewItemView;

/**
 * The NewApi lint suppression covers the setBackground call, which runs only behind the SDK
 * version check in the constructor.
 */
@SuppressLint("NewApi") public class ExploreView extends GridLayoutView implements SimpleListViewItemProvider, AdapterView.OnItemClickListener, View.OnClickListener
  {
  private ListView            m_oListView;
  /**
   * Set at the end of the constructor and read by getItemView only when it creates a new row, so
   * rows built earlier would see zero.
   */
  private int                 m_iMinimumItemHeight;
  private int                 m_iItemLabelMargin;
  
  /**
   * A nested grid that acts as a button; onClick recognises it by reference comparison with this
   * field.
   */
  private GridLayoutView      m_oAugmentedRealityButton;
  
  public ExploreView(final Context context)
    {
    super(context);
    
    m_oListView = null;
    m_iMinimumItemHeight=0;
    m_iItemLabelMargin=0;
    m_oAugmentedRealityButton = null;
    
    // Every size on this screen goes through centimetersToPixels, so the layout keeps the same
    // physical size across screen densities.
    Display oD = Display.instance(context);
    
    m_oAugmentedRealityButton = new GridLayoutView(context);
    m_oAugmentedRealityButton.setBackgroundColor(0xff222222);
    Label l = new Label(context);
    // The "ExploreView" context string is shared with FavoritesView, so the same labels resolve to
    // the same translations on both screens.
    l.setText(I18n.trc("AUGMENTED REALITY","ExploreView"));
    l.setTextColor(0xffffffff);
    // Text size is given in millimetres rather than scaled pixels, so it keeps a fixed physical
    // size.
    l.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.5f);
    l.setLines(1);
    l.setMaxLines(1);
    l.setGravity(Gravity.CENTER);
    l.setTypeface(FontUtils.sansSerifLightTypeface());
    // The label sits in column 1 and the icon in column 2; columns 0 and 3 act as equal-weight
    // spacers that centre both horizontally.
    m_oAugmentedRealityButton.addView(l, 0, 1, 1, 1, SizePolicy.Fixed, SizePolicy.Fixed);
    ImageView iv=new ImageView(context);
    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    iv.setImageResource(R.drawable.explore_augmented_button);
    m_oAugmentedRealityButton.addView(iv, 0, 2);
    m_oAugmentedRealityButton.setOnClickListener(this);
    m_oAugmentedRealityButton.setMargins(oD.centimetersToPixels(0.5f), oD.centimetersToPixels(0.1f), oD.centimetersToPixels(0.5f), oD.centimetersToPixels(0.1f));
    
    m_oAugmentedRealityButton.setRowWeight(0, 1000);
    m_oAugmentedRealityButton.setRowWeight(0, 1000);
    m_oAugmentedRealityButton.setColumnWeight(0, 1000);
    // The icon column is held at 0.7 cm wide, so only the spacer columns absorb any change in the
    // button's width.
    m_oAugmentedRealityButton.setColumnFixedWidth(2, oD.centimetersToPixels(0.7f));
    m_oAugmentedRealityButton.setColumnWeight(3, 1000);
    // The pressed state shows 0xff444444; otherwise the drawable shows 0xff222222, the same colour
    // as the plain background set above.
    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(0xff222222));
    sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff444444));
    // setBackground exists only from API 16 (Jelly Bean) on, so older devices use the earlier
    // setBackgroundDrawable.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
      m_oAugmentedRealityButton.setBackground(sld);
    else
      m_oAugmentedRealityButton.setBackgroundDrawable(sld); 
    addView(m_oAugmentedRealityButton, 0, 0, 1, 1);
    
    // The list asks this view, as its SimpleListViewItemProvider, for its row count, row types and
    // row views.
    m_oListView = new SimpleListView(context, this);
    // Zero divider height removes the separator lines; rows are told apart by the alternating
    // background colours set in getItemView.
    m_oListView.setDividerHeight(0);
    m_oListView.setOnItemClickListener(this);
    addView(m_oListView, 1, 0, 1, 1);
    
    setBackgroundColor(0xffffffff);
    
    // Only row 0 (the button) gets a fixed height of 0.9 cm; no fixed height is set here for row
    // 1, which holds the list.
    setRowFixedHeight(0, oD.centimetersToPixels(0.9f));
    
    m_iMinimumItemHeight=oD.centimetersToPixels(1.4f);
    m_iItemLabelMargin = oD.centimetersToPixels(0.3f);
    }

  //----------------------------------------------------------------
  //  Implemented:  SimpleListViewItemProvider
  //----------------------------------------------------------------
  @Override public int getItemType(final int position)
    {
    // A single row type means any recycled row view can be reused at any position.
    return 0;
    }

  @Override public int getItemTypeCount()
    {
    return 1;
    }

  @Override public int getItemCount()
    {
    // Returns 4 for ReggeDeiGonzaga and 5 otherwise; the fifth row (position 4, itineraries)
    // exists only in the second case, matching the switch cases below.
    return (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga) ? 4:5;
    }

  @Override public View getItemView(final int position, final View convertView, final ViewGroup parent)
    {
    SimpleListViewItemView iv=null;
    
    // A convertView is reused only if its class is exactly SimpleListViewItemView; subclasses and
    // other views cause a new row to be built.
    if ((convertView != null) && convertView.getClass() == SimpleListViewItemView.class)
      {
      iv=(SimpleListViewItemView) convertView;
      }
    else
      {      
      // Style is applied only when a row is created, so a reused row keeps the setup it was given
      // when it was first built.
      iv=new SimpleListViewItemView(getContext());
        
      iv.setMinimumHeight(m_iMinimumItemHeight);
      iv.setShowsLowerLabel(false);
      iv.setVerticalLabelAlignment(SimpleListViewItemView.VerticalAlignment.Middle);
      iv.setLabelMargins(m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin, m_iItemLabelMargin);
      // Even positions get 0xfff7f7f7 and odd ones 0xfff2f2f2, so position 0 is light and position
      // 1 slightly darker.
      iv.setBackgroundColor( (position % 2 == 0) ? 0xfff7f7f7:0xfff2f2f2);
      iv.upperLabel().setTypeface(FontUtils.sansSerifTypeface());
      }           
    
    // Both branches show the same icons and labels for positions 0 to 3; only the second branch
    // has the itineraries row at position 4.
    if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga)
      {
      switch (position)
        {
        case 0:
          iv.imageView().setImageResource(R.drawable.explore_cose_da_fare_icon); 
          iv.upperLabel().setText(I18n.trc("Things to Do","ExploreView"));
          break;
        case 1:
          iv.imageView().setImageResource(R.drawable.explore_attrazioni_da_visitare_icon); 
          iv.upperLabel().setText(I18n.trc("Places to Visit","ExploreView"));
          break;
        case 2:
          iv.imageView().setImageResource(R.drawable.explore_dove_mangiare_icon); 
          iv.upperLabel().setText(I18n.trc("Food","ExploreView"));
          break;
        case 3:
          iv.imageView().setImageResource(R.drawable.explore_dove_dormire_icon); 
          iv.upperLabel().setText(I18n.trc("Hotels","ExploreView"));
          break;
        }
      }
    else
      {
      switch (position)
        {
        case 0:
          iv.imageView().setImageResource(R.drawable.explore_cose_da_fare_icon); 
          iv.upperLabel().setText(I18n.trc("Things to Do","ExploreView"));
          break;
        case 1:
          iv.imageView().setImageResource(R.drawable.explore_attrazioni_da_visitare_icon); 
          iv.upperLabel().setText(I18n.trc("Places to Visit","ExploreView"));
          break;
        case 2:
          iv.imageView().setImageResource(R.drawable.explore_dove_mangiare_icon); 
          iv.upperLabel().setText(I18n.trc("Food","ExploreView"));
          break;
        case 3:
          iv.imageView().setImageResource(R.drawable.explore_dove_dormire_icon); 
          iv.upperLabel().setText(I18n.trc("Hotels","ExploreView"));
          break;
        case 4:
          iv.imageView().setImageResource(R.drawable.explore_itinerari_icon); 
          iv.upperLabel().setText(I18n.trc("Itineraries","ExploreView"));
          break;
        }      
      }
    
    return iv;
    }

  
  //----------------------------------------------------------------
  //  Implemented:  AdapterView.OnItemClickListener
  //----------------------------------------------------------------
  @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
    // Positions follow the same order as getItemView, and each case sends the category key used by
    // the search fragment, the same keys FavoritesView reads from the cat1 field.
    if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga)
      {
      switch (position)
       {
       case 0: // Cose da fare
         // Each tap is reported as an analytics event whose last argument names the category, and
         // the report is sent before the search fragment is pushed.
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Cose da fare");
         MainActivity.instance().pushSearchFragment("", "cose_da_fare");
         break;
       case 1: // Attrazioni
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Attrazioni");
         MainActivity.instance().pushSearchFragment("", "attrazioni");
         break;
       case 2: // Mangiare
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Mangiare");
         MainActivity.instance().pushSearchFragment("", "mangiare");
         break;
       case 3: // Dormire
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Dormire");
         MainActivity.instance().pushSearchFragment("", "dormire");
         break;
       }    
      }
    else
      {
      switch (position)
       {
       case 0: // Cose da fare
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Cose da fare");
         MainActivity.instance().pushSearchFragment("", "cose_da_fare");
         break;
       case 1: // Attrazioni
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Attrazioni");
         MainActivity.instance().pushSearchFragment("", "attrazioni");
         break;
       case 2: // Mangiare
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Mangiare");
         MainActivity.instance().pushSearchFragment("", "mangiare");
         break;
       case 3: // Dormire
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Dormire");
         MainActivity.instance().pushSearchFragment("", "dormire");
         break;
       case 4: // Itinerari
         GATracker.instance().notifyEvent("Ricerca", "Categoria", "Itinerari");
         // Itineraries go through a SearchViewStartupParameters object instead of the two-argument
         // call, so that the sightseeing filter can be turned on and EuroVelo8 filtering turned
         // off.
         SearchViewStartupParameters p = new SearchViewStartupParameters();
         p.objectType = "itinerari";
         p.filterItinerariesForSightSeeing = true;
         p.allowFilteringForEuroVelo8 = false;
         MainActivity.instance().pushSearchFragment(p);
         break;
       }
      }
    }
 
  //----------------------------------------------------------------
  //  Implemented:  View.OnClickListener
  //----------------------------------------------------------------
  @Override public void onClick(final View v)
    {
    // Only the augmented reality button registers this listener; list rows reach onItemClick
    // instead.
    if (v == m_oAugmentedRealityButton)
      SecondaryActivity.display("augmented_reality", MainActivity.instance());
    }
  }
