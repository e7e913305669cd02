/*
 * Shows one fragment at a time outside the main activity's fragment system. A caller uses one of
 * the static display methods, which write an action string to
 * Globals.SecondaryActivityStartupAction and then start this activity. onCreate builds the view
 * and reads that global to pick a fragment. Every fragment switch or push is routed into the
 * single container of the inner SecondaryActivityView, which always fills the whole activity. The
 * global must be written before the activity is created, because it is read only in onCreate.
 */
package it.gardevel.mt.ui.activity.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.ui.activity.BaseActivityLevel2WithSlaveActivityRelay;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.augmentedreality.AugmentedRealityFragment;
import it.gardevel.mt.ui.fragment.checkin.CheckInFragment;
import it.gardevel.mt.ui.fragment.credits.CreditsFragment;
import it.gardevel.mt.ui.fragment.meteo.MeteoFragment;
import it.gardevel.mt.ui.fragment.photoedit.PhotoEditFragment;
import it.gardevel.mt.ui.fragment.search.SearchFragment;
import it.gardevel.mt.ui.fragment.search.SearchView;
import it.gardevel.mt.ui.fragment.search.SearchViewStartupParameters;
import it.gardevel.mt.ui.fragment.settings.SettingsFragment;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.ViewUtils;
import it.up.core.ui.view.animation.AnimatableViewContainer;
import it.up.core.utils.StringUtils;

/**
 * A utility activity that is used to display fragments without taking place
 * inside the main activity's fragment system.
 * The fragment to display is chosen by the startup action stored in
 * Globals.SecondaryActivityStartupAction; all fragments are placed into this
 * activity's own fragment container.
 */
public class SecondaryActivity extends BaseActivityLevel5WithFragmentSupport {

    // Main view of this activity. Contains only the fragment container.
    private SecondaryActivityView m_oView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create view
        m_oView = new SecondaryActivityView(this);
        // The view holding the container with FRAGMENT_CONTAINER_ID must be the content view
        // before performStartupAction runs. The fragment transaction targets that id in the
        // activity's view hierarchy.
        setContentView(m_oView);

        // Perform startup action
        performStartupAction();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Static API for display view
    // ---------------------------------------------------------------------------------------------------------------------

    public static void display(String szAction, Activity oFromActivity) {
        // The action travels through a static global rather than an Intent extra. If display is
        // called twice before the first activity reaches onCreate, the later value wins for both
        // launches.
        Globals.SecondaryActivityStartupAction = szAction;

        Intent oIntent = new Intent(oFromActivity, SecondaryActivity.class);

        // The request code is fixed at 0xCAFE, so the caller's onActivityResult must match that
        // value to recognise this activity's termination.
        oFromActivity.startActivityForResult(oIntent, 0xCAFE);
    }

    /**
     * Variant for callers that want a termination callback. It uses the caller's request code and
     * listener, and sets the same startup global as the other display method.
     */
    public static void display(String szAction, BaseActivityLevel2WithSlaveActivityRelay oFromActivity, int iRequestCode, BaseActivityLevel2WithSlaveActivityRelay.OnSlaveActivityTerminatedListener oListener) {
        Globals.SecondaryActivityStartupAction = szAction;

        Intent oIntent = new Intent(oFromActivity, SecondaryActivity.class);

        // Starting the activity is delegated to the relay base class, which receives both
        // iRequestCode and oListener.
        oFromActivity.startActivityWithTerminationListener(oIntent, iRequestCode, oListener);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Startup action
    // ---------------------------------------------------------------------------------------------------------------------

    private void performStartupAction() {

        // A null or empty action is logged and falls back to the check-in fragment. "search" and
        // "checkin_search" open the same search fragment and differ only in the description: null
        // for the first, a translated hint for the second. A non-empty action that matches no
        // branch switches in no fragment, so only the red background of the view is shown.
        if (StringUtils.isNullOrEmpty(Globals.SecondaryActivityStartupAction)) {
            MT.log("ERROR: SecondaryActivity invoked without a startup action");
            switchToCheckInFragment();
        }
        else if (Globals.SecondaryActivityStartupAction.equals("checkin"))
            switchToCheckInFragment();
        else if (Globals.SecondaryActivityStartupAction.equals("search"))
            switchToSearchFragment(null);
        else if (Globals.SecondaryActivityStartupAction.equals("checkin_search"))
            switchToSearchFragment(I18n.trc("Find places nearby and checkin", "SecondaryActivity"));
        else if (Globals.SecondaryActivityStartupAction.equals("photoedit"))
            switchToPhotoEditFragment();
        else if (Globals.SecondaryActivityStartupAction.equals("settings"))
            switchToSettingsFragment();
        else if (Globals.SecondaryActivityStartupAction.equals("augmented_reality"))
            switchToAugmentedRealityFragment();
        else if (Globals.SecondaryActivityStartupAction.equals("credits"))
            switchToCreditsFragment();
        else if (Globals.SecondaryActivityStartupAction.equals("meteo"))
            switchToMeteoFragment();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Utility methods for switching to common fragments
    // ---------------------------------------------------------------------------------------------------------------------


    public void  switchToCheckInFragment() {
        switchToFragment(new CheckInFragment(this));
    }

    public void  switchToCreditsFragment() {
        switchToFragment(new CreditsFragment(this));

    }

    public void  switchToMeteoFragment() {
        switchToFragment(new MeteoFragment(this));
    }

    public void switchToAugmentedRealityFragment() {
        switchToFragment(new AugmentedRealityFragment(this));
    }

    public void switchToPhotoEditFragment() {
        switchToFragment(new PhotoEditFragment(this));
    }

    public void switchToSettingsFragment() {
        switchToFragment(new SettingsFragment(this));
    }

    /**
     * Configures the search for picking a single object. Around-me is always on, its switch and
     * the filters button are never shown, and tapping an item stores the object in Globals and
     * finishes this activity. The caller therefore reads the chosen object from Globals after
     * termination. szDescription may be null.
     */
    public void switchToSearchFragment(String szDescription) {
        SearchViewStartupParameters params = new SearchViewStartupParameters();
        params.activateAroundMeSwitchOnStartupState = SearchViewStartupParameters.ActivateAroundMeSwitchOnStartupState.Always;
        params.showAroundMeSwitchState = SearchViewStartupParameters.ShowAroundMeSwitchState.Never;
        params.showFiltersButtonState = SearchViewStartupParameters.ShowFiltersButtonState.Never;
        params.itemClickAction = SearchView.ItemClickAction.StoreObjectInGlobalsAndFinishActivity;
        params.description = szDescription;

        SearchFragment fragment = new SearchFragment(this, params);
        switchToFragment(fragment);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Helper methods to be called in order to render a fragment into this SecondaryActivity
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void pushFragment(BaseFragment oFragment, String szBackStackId) {
        // Pins the container to FRAGMENT_CONTAINER_ID, so every push from a fragment or caller
        // lands in this activity's only container.
        super.pushFragment(oFragment, szBackStackId, SecondaryActivityView.FRAGMENT_CONTAINER_ID);
    }

    @Override
    public void switchToFragment(BaseFragment oFragment) {
        // Same pinning for replacements. All switchTo helpers above go through this override.
        super.switchToFragment(oFragment, SecondaryActivityView.FRAGMENT_CONTAINER_ID);
    }

    /**
     * The SecondaryActivityView (internal class)
     */
    public class SecondaryActivityView extends ViewGroup {

        /**
         * A static constant is allowed in this inner class because it is a compile-time constant.
         * The same value must be used when setting the container's id and when targeting it in
         * fragment transactions.
         */
        public static final int FRAGMENT_CONTAINER_ID = 0xBABE;     // View id of the fragment container
        private AnimatableViewContainer m_oFragmentContainer = null;

        // -------------------------------------------------------------------------------------------------------------------
        // Class construction
        // -------------------------------------------------------------------------------------------------------------------

        public SecondaryActivityView(Context oContext) {
            // The container is created, given FRAGMENT_CONTAINER_ID and added as the only child in
            // the constructor, so it exists before onCreate calls setContentView.
            super(oContext);

            // Setup view tree
            m_oFragmentContainer = new AnimatableViewContainer(oContext); m_oFragmentContainer.setId(FRAGMENT_CONTAINER_ID); addView(m_oFragmentContainer);

            // Setup view
            setBackgroundColor(Color.RED);
        }

        // -------------------------------------------------------------------------------------------------------------------
        // Layout children
        // -------------------------------------------------------------------------------------------------------------------

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Size comes from the layout bounds. For example, l=0 and r=1080 give w=1080, and the
            // container is placed at 0,0 with the full w by h. Its own children are then laid out
            // explicitly, because this view does not lay out grandchildren itself.
            final int w = r - l;
            final int h = b - t;

            // Position subviews
            ViewUtils.setGeometry(m_oFragmentContainer, 0, 0, w, h, true);

            // Layout our custom subviews' children
            m_oFragmentContainer.layoutChildren();
        }
    }

}
