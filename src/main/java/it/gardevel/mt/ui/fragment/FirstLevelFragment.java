package it.gardevel.mt.ui.fragment;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.i18n.I18n;

/**
 * Base class for fragments whose action bar left button leads back to the home fragment.
 */
public class FirstLevelFragment extends BaseFragment {

    public FirstLevelFragment(BaseActivityLevel5WithFragmentSupport oActivity, String szScreenName) {
        super(oActivity, szScreenName);
    }

    @Override
    public String getActionBarLeftButtonText() {
        // Translated with "FirstLevelFragment" as the context.
        return I18n.trc("Home", "FirstLevelFragment");
    }

    /**
     * This goes through the MainActivity singleton, not the owner activity, even when hosted in
     * another activity.
     */
    @Override
    public void onActionBarLeftButtonClicked() {

        // Switch back to the home fragment
        MainActivity.instance().switchToHomeFragment();
    }

}
