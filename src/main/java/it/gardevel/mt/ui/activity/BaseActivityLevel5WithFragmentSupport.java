/*
 * Handles fragment navigation and lets the topmost attached fragment drive the action bar.
 * Fragments report attach and detach through onFragmentAttach and onFragmentDetach, which keep
 * m_oAttachedFragments in attach order and invalidate the options menu. onCreateOptionsMenu then
 * lets the last attached fragment fill the menu and set the title and home button, and the home
 * button is forwarded to that same fragment. pushFragment stacks a fragment on the back stack with
 * slide animations, while switchToFragment replaces everything and empties the back stack;
 * subclasses supply the container through the abstract variants.
 */
package it.gardevel.mt.ui.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;

public abstract class BaseActivityLevel5WithFragmentSupport extends BaseActivityLevel4WithActionBar
{
  /**
   * Kept in attach order, with the last element treated as the top fragment; attachedFragments
   * returns this same list.
   */
  private ArrayList<BaseFragment> m_oAttachedFragments = new ArrayList<BaseFragment>();
  
  /**
   * Adds on top of the current fragments instead of replacing them, so Back pops this one and
   * plays the last two animations in reverse.
   */
  protected void pushFragment(BaseFragment oFragment, String szBackStackId,
    int iFragmentContainerId)
  {
    // Add transaction
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();    
    ft.setCustomAnimations(R.animator.slide_in_from_right_to_left, 
      R.animator.slide_out_from_right_to_left,
      R.animator.slide_in_from_left_to_right,
      R.animator.slide_out_from_left_to_right);
    ft.add(iFragmentContainerId, oFragment);
    ft.addToBackStack(szBackStackId);
    ft.commit();    
  }
  
  public abstract void pushFragment(BaseFragment oFragment, 
    String szBackStackId);
  
  protected void switchToFragment(BaseFragment oFragment,
    int iFragmentContainerId)
  {
    FragmentManager fm = getFragmentManager();
    // Every fragment known to be attached is removed in the same transaction that adds the new
    // one.
    ArrayList<BaseFragment> lFragments = attachedFragments();
    FragmentTransaction ft = fm.beginTransaction();
    for (BaseFragment f : lFragments)
    {
      ft.remove(f);
    }
    ft.add(iFragmentContainerId, oFragment);
    ft.commit();
    // The back stack is emptied afterwards so Back cannot restore removed fragments; each
    // immediate pop lowers the count, which ends the loop.
    while(fm.getBackStackEntryCount() > 0)
    {
      fm.popBackStackImmediate();
    }
  }
  
  public abstract void switchToFragment(BaseFragment oFragment);
  
  public ArrayList<BaseFragment> attachedFragments()
  {
    return m_oAttachedFragments;
  }
  
  public void onFragmentDetach(BaseFragment oFragment)
  {
    m_oAttachedFragments.remove(oFragment);
    invalidateOptionsMenu();
  }
  
  public void onFragmentAttach(BaseFragment oFragment)
  {
    m_oAttachedFragments.add(oFragment);
    invalidateOptionsMenu();
  }
  
 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
   boolean bRet = super.onCreateOptionsMenu(menu);
   // Look for last fragment and notify it!
  int fragmentCount = m_oAttachedFragments.size();
   // With no attached fragment, the action bar is left as it was.
   if (fragmentCount >= 1)
   {
     BaseFragment f = m_oAttachedFragments.get(fragmentCount-1);
     f.onSetupActionBar(menu);
     // Setup title to be displayed on button press
     String szText = f.getActionBarLeftButtonText();
     // Empty text hides the title and disables the home button, while text such as "Back" becomes
     // the title and enables the button.
     if (StringUtils.isNullOrEmpty(szText))
     {
       getActionBar().setDisplayShowTitleEnabled(false);
       getActionBar().setHomeButtonEnabled(false);
     }
     else
     {
       getActionBar().setDisplayShowTitleEnabled(true);
       getActionBar().setHomeButtonEnabled(true);
       getActionBar().setTitle(szText);
     }
   }
   return bRet;
 }
    
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Home is forwarded only when a fragment is attached, and the superclass still receives every
    // item.
    if (item.getItemId() == android.R.id.home && m_oAttachedFragments.size() > 0)
    {
        BaseFragment f = m_oAttachedFragments.get(
          m_oAttachedFragments.size()-1);
        f.onActionBarLeftButtonClicked();
    }
    
    return super.onOptionsItemSelected(item);
  }
}
