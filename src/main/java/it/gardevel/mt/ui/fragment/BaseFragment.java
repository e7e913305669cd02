package it.gardevel.mt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel2WithSlaveActivityRelay;
import it.gardevel.mt.ui.activity.BaseActivityLevel3WithFacebookSupport;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;

/**
 * Base for all fragments. It keeps the owner activity passed at construction, which may differ
 * from getActivity() when the fragment is not attached.
 */
public class BaseFragment extends Fragment {

    // Misc settings
    public static boolean EnableAnimations = true;        // Set this flag to false to disable animations at all;

    // Utility fields
    private BaseActivityLevel5WithFragmentSupport m_oActivity = null;    // Our activity
    private String m_szScreenName = "";                       // Our GA screen name (null or empty if fragment is without name)

    /**
     * Subclasses should provide a similar constructor, that is should always
     * take the owner activity as the first parameter and then accept
     * parameters specific to derived fragments.
     *
     * @param oActivity    The owner activity
     * @param szScreenName The GA screen name of this fragment
     */
    public BaseFragment(BaseActivityLevel5WithFragmentSupport oActivity, String szScreenName) {
        // oActivity must not be null, because onAttach and onDetach call it unconditionally.
        m_oActivity = oActivity;
        m_szScreenName = szScreenName;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Attach, Detach
    // -------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity oActivity) {
        // The owner is notified right after the framework attach, before the fragment's own create
        // and view callbacks run.
        super.onAttach(oActivity);

        // Signal owner activity RIGHT AWAY
        m_oActivity.onFragmentAttach(this);

    };

    // -------------------------------------------------------------------------------------------------------------------
    // Create, Destroy, Pause, Resume
    // -------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Continue with default processing
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Attach, Detach
    // -------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDetach() {

        // The owner is notified before super.onDetach, while the fragment is still attached.
        m_oActivity.onFragmentDetach(this);

        super.onDetach();

    };

    // -------------------------------------------------------------------------------------------------------------------
    // Action bar hook methods (subclasses should implement this!)
    // -------------------------------------------------------------------------------------------------------------------

    public String getActionBarLeftButtonText() {
        // An empty string is the default. Subclasses such as FirstLevelFragment supply real text.
        return "";      // t.b.o.
    }

    public void onActionBarLeftButtonClicked() {
        // t.b.i.
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Hooks
    // -------------------------------------------------------------------------------------------------------------------

    public void invalidateActionBar() {
        // Asks the owner activity to rebuild its options menu.
        m_oActivity.invalidateOptionsMenu();
    }

    public void onSetupActionBar(Menu oMenu) {
        // t.b.o. by subclasses
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Utils
    // -------------------------------------------------------------------------------------------------------------------

    public BaseActivityLevel5WithFragmentSupport getBaseActivityLevel5WithFragmentSupport() {
        // This returns null when the fragment is not attached or the host activity is not of this
        // type. It uses the current host, not the stored owner.
        Activity oActivity = getActivity();
        oActivity = (oActivity != null && BaseActivityLevel5WithFragmentSupport.class.isAssignableFrom(oActivity.getClass())) ? oActivity : null;
        return (BaseActivityLevel5WithFragmentSupport) oActivity;
    }

    public BaseActivityLevel3WithFacebookSupport getBaseActivityLevel3WithFacebookSupport() {
        Activity oActivity = getActivity();
        oActivity = (oActivity != null && BaseActivityLevel3WithFacebookSupport.class.isAssignableFrom(oActivity.getClass())) ? oActivity : null;
        return (BaseActivityLevel3WithFacebookSupport) oActivity;
    }

    public BaseActivityLevel2WithSlaveActivityRelay getBaseActivityLevel2WithSlaveActivityRelay() {
        Activity oActivity = getActivity();
        oActivity = (oActivity != null && BaseActivityLevel2WithSlaveActivityRelay.class.isAssignableFrom(oActivity.getClass())) ? oActivity : null;
        return (BaseActivityLevel2WithSlaveActivityRelay) oActivity;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // onCreateOptionsMenu
    // -------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateOptionsMenu(Menu oMenu, MenuInflater inflater) {
        // Declared final so subclasses cannot build menus here; their set-up belongs in
        // onSetupActionBar.
        super.onCreateOptionsMenu(oMenu, inflater);
    }

}
