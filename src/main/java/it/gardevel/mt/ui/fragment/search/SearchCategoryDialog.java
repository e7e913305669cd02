/*
 * Lets the user narrow a search by a second and a third category level under a first-level
 * category that is fixed when the dialog is built. The constructor lays two spinners out in a
 * grid. It fills the second-level spinner from a hard-coded table keyed by category 1, and the
 * third-level spinner from category 1 plus the current category 2. Choosing a different category-2
 * item rebuilds the category-3 list and keeps the earlier category-3 id when the new list has it.
 * OK reads the selected ids, with "" standing for "All" or for a hidden third level, hands them to
 * SearchParametersView.categoriesSelected and dismisses the dialog.
 */
package it.gardevel.mt.ui.fragment.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

public class SearchCategoryDialog extends AlertDialog implements AdapterView.OnItemSelectedListener
{
	
	/**
	 * Category 1 never changes after construction. It chooses which tables fill both spinners and
	 * whether category 3 is shown, and it must be non-null because every lookup calls equals on
	 * it.
	 */
	private String m_szCategory1;
	private SearchParametersView m_oParamsView;
	private Spinner m_oCategory2Spinner;
	private Spinner m_oCategory3Spinner;
	
	public SearchCategoryDialog (Context ctx,
										  SearchParametersView oParamsView,
							String szCategory1, String szCategory2, String szCategory3)
	{
		super(ctx);
		
		m_oParamsView = oParamsView;
		m_szCategory1 = szCategory1;
		
		final SearchCategoryDialog thisDialog = this;
		
		setTitle(I18n.trc("Category Filters", "SearchCategoryDialog"));

		// OK goes through okClicked, which reports the selection and then dismisses.
		setButton(AlertDialog.BUTTON_POSITIVE,
				  I18n.tr("OK"),
				  new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick (DialogInterface dialog, int which)
					   {
						   thisDialog.okClicked();
					   }
				  });

		setButton(AlertDialog.BUTTON_NEGATIVE,
				  I18n.tr("Cancel"),
				  new DialogInterface.OnClickListener()
				  {
					   @Override
					   public void onClick (DialogInterface dialog, int which)
					   {
						   dialog.dismiss();
					   }
				  });

		Display dpy = Display.instance(ctx);
		GridLayoutView grid = new GridLayoutView(ctx);

		m_oCategory2Spinner = new Spinner(ctx);
		// Only the category-2 spinner has the listener, so changing category 3 never rebuilds
		// anything.
		m_oCategory2Spinner.setOnItemSelectedListener(this);
		grid.addView(m_oCategory2Spinner, 0, 0);
		
		m_oCategory3Spinner = new Spinner(ctx);
		grid.addView(m_oCategory3Spinner, 1, 0);
		
		grid.setHorizontalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);
		grid.setVerticalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);
		grid.setMargin(dpy.centimetersToPixels(0.3f));
		grid.setSpacing(dpy.centimetersToPixels(0.1f));
				
		setView(grid);
		
		// The category-2 selection is restored from the caller's id. When the id is null or not in
		// the table, findPosition falls back to position 0, the "All" entry.
		SearchCategoryDialogSpinnerAdapter adapter=getCategory2Adapter(m_szCategory1);
		m_oCategory2Spinner.setAdapter(adapter);
		// Storing the position before setSelection means the first onItemSelected callback for
		// that same position fails the guard and does not rebuild category 3, so szCategory3
		// survives. Field initializers run before this constructor body, so the -1 declared
		// further down does not overwrite this value.
		m_iLastSelectedCategory2SpinnerPosition = adapter.findPosition(szCategory2);
		m_oCategory2Spinner.setSelection(m_iLastSelectedCategory2SpinnerPosition);
		
		// A null category 2 becomes "" because getCategory3Adapter calls equals on it. "" matches
		// no branch, so the list holds only "All".
		adapter = getCategory3Adapter(m_szCategory1, szCategory2 != null ? szCategory2 : "");
		m_oCategory3Spinner.setAdapter(adapter);
		m_oCategory3Spinner.setSelection(adapter.findPosition(szCategory3));
		
		// The third level applies only to the "cose_da_fare" and "attrazioni" categories; every
		// other category 1 hides it.
		if (shouldHideCategory3(m_szCategory1))
		{
			m_oCategory3Spinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns true for every category 1 except "cose_da_fare" and "attrazioni". For example,
	 * "mangiare" yields true and category 3 is hidden. A null argument throws.
	 */
	public boolean shouldHideCategory3 (String szCategory1)
	{
		return !(szCategory1.equals("cose_da_fare") || szCategory1.equals("attrazioni"));
	}
	
	/**
	 * Position 0 always holds "All" with id "", which is where findPosition falls back. The fixed
	 * ids for category 1 follow it, so an unknown category 1 yields an adapter with only "All".
	 */
	public SearchCategoryDialogSpinnerAdapter getCategory2Adapter(String szCategory1)
	{
		SearchCategoryDialogSpinnerAdapter adapter = new SearchCategoryDialogSpinnerAdapter(getContext());
		
		adapter.add("", I18n.trc("All", "SearchCategoryDialog"));

		if (szCategory1.equals("cose_da_fare"))
		{
			adapter.add("arte_e_cultura"	 , I18n.trc("Art and Culture", "SearchCategoryDialog"));
			adapter.add("enogastronomia"	 , I18n.trc("Enogastronomy and traditions"	 , "SearchCategoryDialog"));
			adapter.add("natura"			 , I18n.trc("Nature, Wellness, Families"	 , "SearchCategoryDialog"));
		}
		else if (szCategory1.equals("attrazioni"))
		{
			adapter.add("arte_e_cultura"	 , I18n.trc("Art and Culture", "SearchCategoryDialog"));
			adapter.add("enogastronomia"	 , I18n.trc("Enogastronomy and traditions"	 , "SearchCategoryDialog"));
			adapter.add("natura"			 , I18n.trc("Nature, Wellness, Families"	 , "SearchCategoryDialog"));
			adapter.add("servizi_turista"	 , I18n.trc("Tourist Services"				 , "SearchCategoryDialog"));
		}
		else if (szCategory1.equals("mangiare"))
		{
			adapter.add("ristoranti", I18n.trc("Restaurants", "SearchCategoryDialog"));
		}
		else if (szCategory1.equals("dormire"))
		{
			adapter.add("affittacamere"	, I18n.trc("Guest Houses", "SearchCategoryDialog"));
			adapter.add("agriturismo"	, I18n.trc("Agritourisms" , "SearchCategoryDialog"));
			adapter.add("albergo"		, I18n.trc("Hotel"		  , "SearchCategoryDialog"));
			adapter.add("area_camper"	, I18n.trc("Camper Areas" , "SearchCategoryDialog"));
			adapter.add("bb"			, I18n.trc("B&B"		  , "SearchCategoryDialog"));
			adapter.add("appartamenti"	, I18n.trc("Apartments"	  , "SearchCategoryDialog"));
			adapter.add("ostello"		, I18n.trc("Hostels"	  , "SearchCategoryDialog"));
			adapter.add("rta"			, I18n.trc("Residences"	  , "SearchCategoryDialog"));
		}
		
		return adapter;
	}

	/**
	 * "All" comes first, then entries chosen by the category-1 and category-2 pair. The "mangiare"
	 * and "dormire" branches add nothing, and an unmatched category 2, including "", leaves only
	 * "All". For example, ("attrazioni", "servizi_turista") gives three entries: All, taxi,
	 * noleggio.
	 */
	public SearchCategoryDialogSpinnerAdapter getCategory3Adapter(String szCategory1, String szCategory2)
	{
		SearchCategoryDialogSpinnerAdapter adapter = new SearchCategoryDialogSpinnerAdapter(getContext());
		
		adapter.add("", I18n.trc("All", "SearchCategoryDialog"));

		if (szCategory1.equals("cose_da_fare"))
		{
			if (szCategory2.equals("arte_e_cultura"))
			{
				adapter.add("arte_e_cultura", I18n.trc("Art and Culture", "SearchCategoryDialog"));
				adapter.add("cinema"		, I18n.trc("Cinema"			 , "SearchCategoryDialog"));
				adapter.add("festival"		, I18n.trc("Festivals"		 , "SearchCategoryDialog"));
				adapter.add("mostre"		, I18n.trc("Exhibits"		 , "SearchCategoryDialog"));
				adapter.add("musica"		, I18n.trc("Music"			 , "SearchCategoryDialog"));
				adapter.add("religione"		, I18n.trc("Religion"		 , "SearchCategoryDialog"));
				adapter.add("spettacolo"	, I18n.trc("Shows"			 , "SearchCategoryDialog"));
				adapter.add("teatro"		, I18n.trc("Theater"		 , "SearchCategoryDialog"));
			}
			else if (szCategory2.equals("enogastronomia"))
			{
				adapter.add("enogastronomia", I18n.trc("Enogastronomy"				 , "SearchCategoryDialog"));
				adapter.add("rievocazioni"	, I18n.trc("Historic Reconstructions", "SearchCategoryDialog"));
				adapter.add("folclore"		, I18n.trc("Folklore"				   , "SearchCategoryDialog"));
			}
			else if (szCategory2.equals("natura"))
			{
				adapter.add("sport"		 , I18n.trc("Sport"	   , "SearchCategoryDialog"));
				adapter.add("natura"	 , I18n.trc("Nature"   , "SearchCategoryDialog"));
				adapter.add("benessere"	 , I18n.trc("Wellness" , "SearchCategoryDialog"));
				adapter.add("bambini"	 , I18n.trc("Children" , "SearchCategoryDialog"));
			}
		}
		else if (szCategory1.equals("attrazioni"))
		{
			if (szCategory2.equals("arte_e_cultura"))
			{
				adapter.add("musei"			    , I18n.trc("Museums"			 , "SearchCategoryDialog"));
				adapter.add("luoghi_di_culto"	, I18n.trc("Places of Worship"	 , "SearchCategoryDialog"));
				adapter.add("vie_e_piazze"	    , I18n.trc("Streets and Squares" , "SearchCategoryDialog"));
				adapter.add("ville_e_dimore"	, I18n.trc("Villas"				 , "SearchCategoryDialog"));
				adapter.add("biblioteche"	    , I18n.trc("Libraries"			 , "SearchCategoryDialog"));
				adapter.add("monumenti"	        , I18n.trc("Monuments"      	 , "SearchCategoryDialog"));
			}
			else if (szCategory2.equals("enogastronomia"))
			{
				adapter.add("prodotti"	, I18n.trc("Typical Products" , "SearchCategoryDialog"));
				adapter.add("ricette"	, I18n.trc("Receipts"		  , "SearchCategoryDialog"));
				adapter.add("vini"	    , I18n.trc("Wines"     		  , "SearchCategoryDialog"));
			}
			else if (szCategory2.equals("natura"))
			{
				adapter.add("sport"			    	, I18n.trc("Sport"		        , "SearchCategoryDialog"));
				adapter.add("tempo_libero"			, I18n.trc("Free Time"			, "SearchCategoryDialog"));
				adapter.add("fattoria_didattica"	, I18n.trc("Educational Farms"	, "SearchCategoryDialog"));
				adapter.add("piste_ciclabili"	    , I18n.trc("Cycle Lanes"		, "SearchCategoryDialog"));
				adapter.add("natura"	            , I18n.trc("Nature"         	, "SearchCategoryDialog"));
				adapter.add("navigazione"	        , I18n.trc("Navigation"     	, "SearchCategoryDialog"));
			}
			else if (szCategory2.equals("servizi_turista"))
			{
				adapter.add("taxi"	   , I18n.trc("Taxi" , "SearchCategoryDialog"));
				adapter.add("noleggio" , I18n.trc("Rent" , "SearchCategoryDialog"));
			}
		}
		else if (szCategory1.equals("mangiare"))
		{
		}
		else if (szCategory1.equals("dormire"))
		{
		}
		
		return adapter;
	}

	/// @name OnItemSelectedListener implementation
	private int m_iLastSelectedCategory2SpinnerPosition = -1;
	
	@Override
	public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
	{
		// The handler skips a position it has already handled, such as the initial callback after
		// construction or a repeated notification. Without this check, category 3 would be rebuilt
		// and its restored selection lost.
		if (parent == m_oCategory2Spinner && m_iLastSelectedCategory2SpinnerPosition != position)
		{
			m_iLastSelectedCategory2SpinnerPosition = position;
			
			// The current category-3 id is read before its adapter is replaced, so it can be
			// selected again in the new list. "" is used when no adapter or no item is present.
			SearchCategoryDialogSpinnerAdapter adapter = (SearchCategoryDialogSpinnerAdapter)m_oCategory3Spinner.getAdapter();
			String szCat = "";
			
			if (adapter != null)
			{
				SearchCategoryDescriptor s = (SearchCategoryDescriptor)m_oCategory3Spinner.getSelectedItem();
				
				if (s != null)
				{
					szCat = s.id;
				}
			}

			// The new category-2 descriptor supplies the id that keys the category-3 table.
			SearchCategoryDescriptor s = (SearchCategoryDescriptor)m_oCategory2Spinner.getAdapter().getItem(position);
			
			if (s != null)
			{
				adapter = getCategory3Adapter(m_szCategory1, s.id);
				
				// findPosition returns 0 ("All") when the earlier id is missing from the new list.
				// For example, "cinema" under "arte_e_cultura" followed by a switch to "natura"
				// lands on All. The position is taken from the new adapter before the spinner gets
				// it.
				int pos = adapter.findPosition(szCat);
				
				m_oCategory3Spinner.setAdapter(adapter);
				
				if (pos >= 0)
				{
					m_oCategory3Spinner.setSelection(pos);
				}

				// Visibility depends only on category 1, so it is simply set again here.
				if (shouldHideCategory3(m_szCategory1))
				{
					m_oCategory3Spinner.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_oCategory3Spinner.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onNothingSelected (AdapterView<?> parent)
	{
		// When category 2 loses its selection, the stored position is cleared so that the next
		// selection counts as a change. Category 3 is reset to a list with only "All".
		if (parent == m_oCategory2Spinner)
		{
			m_iLastSelectedCategory2SpinnerPosition = -1;
			m_oCategory3Spinner.setAdapter(getCategory3Adapter(m_szCategory1, ""));
		}
	}

	
	/**
	 * Each id comes from the spinner's selected descriptor. An id stays "" when there is no
	 * selection or "All" is chosen, and category 3 is also reported as "" while hidden. The
	 * parameters view gets both ids before the dialog closes.
	 */
	private void okClicked ()
	{
		String szCat2 = "";
		String szCat3 = "";
		
		int pos = m_oCategory2Spinner.getSelectedItemPosition();
		
		if (pos != AdapterView.INVALID_POSITION)
		{
			SearchCategoryDescriptor s = (SearchCategoryDescriptor)m_oCategory2Spinner.getAdapter().getItem(pos);
			
			if (s != null)
			{
				szCat2 = s.id;
			}
		}
		
		if (!shouldHideCategory3(m_szCategory1))
		{
			pos = m_oCategory3Spinner.getSelectedItemPosition();
			
			if (pos != AdapterView.INVALID_POSITION)
			{
				SearchCategoryDescriptor s = (SearchCategoryDescriptor)m_oCategory3Spinner.getAdapter().getItem(pos);
				
				if (s != null)
				{
					szCat3 = s.id;
				}
			}
		}
		
		m_oParamsView.categoriesSelected(szCat2, szCat3);
		
		dismiss();
	}
}
