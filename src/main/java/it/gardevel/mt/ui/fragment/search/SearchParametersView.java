/*
 * Builds a search bar and reports its settings to the owning SearchView. An inner grid holds an
 * optional one-line description, the keyword field, and a row with the Filters button, the Around
 * Me label and the Around Me switch; the optional EuroVelo8 selector sits below that grid. A
 * category choice, a switch toggle or a selector change only schedules a delayed search through
 * triggerSearchAction, while the keyboard search key runs one at once. Either path ends in
 * executeSearchAction, which clears the shared timer and calls searchActionTriggered, after which
 * the SearchView can read a snapshot through getParameters.
 */
package it.gardevel.mt.ui.fragment.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import it.gardevel.mt.ui.view.AllOrEuroVelo8Selector;
import it.up.core.i18n.I18n;
import it.up.core.tools.SimpleTimer;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.StringUtils;

/**
 * A view for specifying search parameters.
 */
@SuppressLint("NewApi")
public class SearchParametersView extends GridLayoutView implements
		  View.OnFocusChangeListener,
		  TextView.OnEditorActionListener,
		  View.OnClickListener,
		  CompoundButton.OnCheckedChangeListener, SimpleTimer.SimpleTimerListener, AllOrEuroVelo8Selector.OnAllOrEuroVelo8SelectorStateChangedListener
{


  // Class Data
  // ==========

  public class Parameters
  {
    /**
     * These defaults remain only where getParameters finds no matching control; the category
     * fields take whatever categoriesSelected last stored, even null.
     */
    public String keywords = "";
    public String category2 = "";
    public String category3 = "";
    public boolean aroundMeSwitchSet = false;
    public int euroVelo8Filter = - 1; // -1 = undefined (or not shown) 0: all 1: EuroVelo8 only
  }


  // Data
  // ====

  private String m_szCategory1                = "";
  /**
   * Set only by categoriesSelected, and passed with category1 to SearchCategoryDialog when Filters
   * is tapped.
   */
  private String m_szCategory2                = "";
  private String m_szCategory3                = "";

  private Label        m_oDescriptionLabel;
  /**
   * A non-null value means a delayed search is pending; triggerSearchAction starts a new timer
   * only while this is null.
   */
  private SimpleTimer  m_oSearchActionTimer   = null;
  private EditText     m_oSearchKeywordsView;
  private Label        m_oFilterButton;
  private Label        m_oAroundMeLabel;
  private Switch       m_oAroundMeSwitch;
	private SearchView   m_oSearchView;
  /**
   * Stays null when the EuroVelo8 filter is not shown, which getParameters reports as -1.
   */
  private AllOrEuroVelo8Selector m_oAllOrEuroVelo8Selector = null;


  // Construction/Destruction
  // ========================

  public SearchParametersView(Context oActivity, SearchView oView, String szCategory1, boolean bShowFilterButton, boolean bShowAroundMeSwitch, boolean bAroundMeSwitchActive, boolean bShowEuroVelo8Filter, String szDescription)
  {
    super(oActivity);
	  m_szCategory1 = szCategory1;
	  m_oSearchView = oView;

    final Display dpy = Display.instance(oActivity);
    // Shadow offset of 0.03 cm converted to pixels, used by both labels.
    int shadow = dpy.centimetersToPixels(0.03f);

    // Holds the text controls and goes into row 0 of this view, leaving row 1 for the EuroVelo8
    // selector.
    GridLayoutView gv = new GridLayoutView(oActivity);

    int iRow = 0;

    // The description row is added only for non-empty text; iRow then moves the keyword and switch
    // rows down by one.
    if ( ! StringUtils.isNullOrEmpty(szDescription) )
    {
      m_oDescriptionLabel = new Label(oActivity);
      m_oDescriptionLabel.setMaxLines(1);
      m_oDescriptionLabel.setLines(1);
      m_oDescriptionLabel.setText(szDescription);
      m_oDescriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      m_oDescriptionLabel.setTextColor(Color.WHITE);
      m_oDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.8f);
      gv.addView(m_oDescriptionLabel, iRow, 0, 1, 4);
      ++ iRow;
    }

    m_oSearchKeywordsView = new EditText(oActivity);
    m_oSearchKeywordsView.setHint(I18n.trc("Search keywords...", "SearchParametersView"));
	m_oSearchKeywordsView.setSingleLine();
	m_oSearchKeywordsView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    m_oSearchKeywordsView.setOnEditorActionListener(this);
    m_oSearchKeywordsView.setOnFocusChangeListener(this);
    m_oSearchKeywordsView.setBackgroundColor(Color.WHITE);
    float r = dpy.centimetersToPixels(0.1f);
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.WHITE, Color.WHITE });
    // The eight values are x/y radius pairs for the four corners, all 0.1 cm, giving a fully
    // rounded field.
    g.setCornerRadii( new float[] { r, r, r,r, r, r, r, r } );
    // setBackground needs API 16, so older devices use the deprecated setBackgroundDrawable;
    // either replaces the plain white set above.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
      m_oSearchKeywordsView.setBackground(g);
    else
      //noinspection deprecation
      m_oSearchKeywordsView.setBackgroundDrawable(g);
    gv.addView( m_oSearchKeywordsView, iRow, 0, 1, 4);

    ++ iRow;

    m_oFilterButton = new Label(oActivity);
    m_oFilterButton.setText(I18n.trc("Filters", "SearchParametersView"));
    m_oFilterButton.setBackgroundColor(Color.TRANSPARENT);
    m_oFilterButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    m_oFilterButton.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.2f);
    m_oFilterButton.setShadowLayer(1.0f, shadow, shadow, 0xFF808080);
    m_oFilterButton.setOnClickListener(this);
    // The first state set that matches wins: pressed gives the first color, any other state gives
    // white.
    ColorStateList cl = new ColorStateList(
      new int[][]
			    {
				    new int[]                       { android.R.attr.state_pressed },
				    new int[]                       { - android.R.attr.state_pressed }
			    },
      new int[]
			    {
				    0xFFA04040,
				    Color.WHITE
			    });
    m_oFilterButton.setTextColor(cl);
    m_oFilterButton.setPadding(0, 0, 0, 0);
    // When hidden the button is still built and listening, so the field is never null and
    // onClick's comparison stays valid.
    if ( bShowFilterButton )
      gv.addView(m_oFilterButton, iRow, 0, 1, 1, GridLayoutView.SizePolicy.MinimumPreferred, GridLayoutView.SizePolicy.MinimumExpanding);
    else
      m_oFilterButton.setVisibility(View.GONE);

    m_oAroundMeLabel = new Label(oActivity);
    m_oAroundMeLabel.setTextColor(Color.WHITE);
    m_oAroundMeLabel.setText(I18n.trc("Around Me", "SearchParametersView"));
    m_oAroundMeLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.2f);
    m_oAroundMeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    m_oAroundMeLabel.setShadowLayer(1.0f, shadow, shadow, 0xFF808080);
    m_oAroundMeLabel.setPadding(0, 0, 0, 0);

    if ( bShowAroundMeSwitch )
      gv.addView(m_oAroundMeLabel, iRow, 1);
    else
      m_oAroundMeLabel.setVisibility(View.GONE);

    // The switch is built even when hidden, so getParameters still reports bAroundMeSwitchActive
    // as aroundMeSwitchSet.
    m_oAroundMeSwitch = new Switch(oActivity);
    // The state is set before the listener is attached, so the initial value does not schedule a
    // search.
    m_oAroundMeSwitch.setChecked(bAroundMeSwitchActive);
    m_oAroundMeSwitch.setPadding(0, 0, 0, 0);
	  m_oAroundMeSwitch.setTextOn("ON");
	  m_oAroundMeSwitch.setTextOff("OFF");
    m_oAroundMeSwitch.setOnCheckedChangeListener(this);
    if ( bShowAroundMeSwitch )
	    gv.addView(m_oAroundMeSwitch, iRow, 3, 1, 1, GridLayoutView.SizePolicy.MinimumPreferred, GridLayoutView.SizePolicy.Fixed);
    else
      m_oAroundMeSwitch.setVisibility(View.GONE);

    gv.setBackgroundColor(0xFFC0C0C0);

    int iMargin = dpy.centimetersToPixels(0.1f);
    int iSmallMargin = dpy.centimetersToPixels(0.07f);
    gv.setMargins(iMargin, iSmallMargin, iMargin, iSmallMargin);
    gv.setSpacing( dpy.centimetersToPixels(0.08f));
    gv.setColumnWeight(0, 1000);
    gv.setColumnWeight(1, 1000);
    // Column 2 holds nothing; its fixed 0.1 cm width is the gap between the Around Me label in
    // column 1 and the switch in column 3.
    gv.setColumnFixedWidth(2, dpy.centimetersToPixels(0.1f));

    gv.setVerticalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);

    addView(gv, 0, 0);

    if ( bShowEuroVelo8Filter )
    {
      // Passing this routes its changes to onAllOrEuroVelo8SelectorStateChanged.
      m_oAllOrEuroVelo8Selector = new AllOrEuroVelo8Selector(oActivity, this);
      addView(m_oAllOrEuroVelo8Selector, 1, 0);
      setRowFixedHeight(1, dpy.centimetersToPixels(1.0f));
    }

    setVerticalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);
  }

  @Override
  public void finalize() throws Throwable
  {
    // Stops a pending timer if the view is collected without cleanup having been called.
    cleanup();
    super.finalize();
  }


  // Operations
  // ==========

  public void cleanup()
  {
    // Owners should call this when dropping the view, so a pending timer cannot later call
    // searchActionTriggered.
    if ( m_oSearchActionTimer != null )
    {
      m_oSearchActionTimer.stop();
      m_oSearchActionTimer = null;
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus)
  {
    // Hide soft keyboard when the search keywords get out of focus
    if ( v == m_oSearchKeywordsView && ! hasFocus )
      hideSoftInput(m_oSearchKeywordsView);
  }

  /**
   * No comparison with the old values is made, so choosing the same categories again still
   * schedules a search.
   */
  public void categoriesSelected(String szCategory2, String szCategory3)
  {
    m_szCategory2 = szCategory2;
    m_szCategory3 = szCategory3;
    triggerSearchAction();
  }

  /**
   * Builds a new snapshot on every call. With the selector shown and EuroVelo8 active,
   * euroVelo8Filter is 1; shown but inactive gives 0; not shown gives -1.
   */
  public Parameters getParameters()
  {
    Parameters p = new Parameters();
    if ( m_oSearchKeywordsView != null )
      p.keywords = m_oSearchKeywordsView.getText().toString();
    if ( m_oAroundMeSwitch != null )
      p.aroundMeSwitchSet = m_oAroundMeSwitch.isChecked();
    p.category2 = m_szCategory2;
    p.category3 = m_szCategory3;

    if ( m_oAllOrEuroVelo8Selector != null )
      p.euroVelo8Filter = m_oAllOrEuroVelo8Selector.euroVelo8Active() ? 1 : 0;
    else
      p.euroVelo8Filter = -1;
    return p;
  }



  // Implementation
  // ==============

  private void hideSoftInput(View v)
  {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    boolean bHandled = false;
    if ( v == m_oSearchKeywordsView )
    {
      // The search key skips the delay and runs at once; executeSearchAction also cancels any
      // pending timer so no second search follows.
      if ( actionId == EditorInfo.IME_ACTION_SEARCH )
      {
        hideSoftInput(m_oSearchKeywordsView);
	      executeSearchAction();
      }
      // Every editor action from the keyword field is reported as handled, even if it is not the
      // search action.
      bHandled = true;
    }
    return bHandled;
  }

  @Override
  public void onClick(View v)
  {
    if ( v == m_oFilterButton )
    {
      // The dialog receives this view, together with the current categories.
      SearchCategoryDialog d = new SearchCategoryDialog( getContext(), this, m_szCategory1, m_szCategory2, m_szCategory3 );
      d.show();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // Any toggle, on or off, schedules a search.
    triggerSearchAction();
  }

  // Delays the search so that quickly following changes trigger a single search
  private void triggerSearchAction()
  {
    // Extra calls while a timer is pending do nothing, so a burst of changes yields one search
    // counted from the first change: with start(200), changes at 0 and 150 on that scale give one
    // search at 200 that sees both.
    if ( m_oSearchActionTimer == null )
    {
      m_oSearchActionTimer = new SimpleTimer(0xCAFE, this );
      m_oSearchActionTimer.start(200);
    }
  }

	private void executeSearchAction()
	{
    // Clearing the timer here lets the next change start a new one and prevents a pending timeout
    // from firing a duplicate search.
    if ( m_oSearchActionTimer != null )
    {
      m_oSearchActionTimer.stop();
      m_oSearchActionTimer = null;
    }
		m_oSearchView.searchActionTriggered();
	}

	@Override
	public void onSimpleTimerTimeout(SimpleTimer oTimer)
	{
		// The timer argument is not checked, since only one timer exists at a time.
		executeSearchAction();
	}

	@Override
	public void onAllOrEuroVelo8SelectorStateChanged(boolean bEuroVelo8Active)
	{
		// The new state is not stored here; getParameters reads it from the selector.
		triggerSearchAction();
	}

}
