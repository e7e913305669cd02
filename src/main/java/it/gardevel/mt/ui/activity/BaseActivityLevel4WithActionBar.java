/*
 * Gives activities built on it a branded action bar: after the Facebook-aware base has set up, the
 * title and home icon are hidden, a centered image fills the bar as a custom view, and the
 * background takes a color from Globals.
 */
package it.gardevel.mt.ui.activity;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.i18n.I18n;

public class BaseActivityLevel4WithActionBar 
  extends BaseActivityLevel3WithFacebookSupport
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ActionBar oActionBar = getActionBar();
    ImageView oImage = new ImageView(this);
    oImage.setImageResource(R.drawable.navigation_bar_title);
    oImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
        ActionBar.LayoutParams.WRAP_CONTENT,
        ActionBar.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER
        );
    oActionBar.setCustomView(oImage, lp);    
    oActionBar.setDisplayShowCustomEnabled(true);
    oActionBar.setDisplayShowTitleEnabled(false);
    // The title is hidden but still set, so turning title display back on without a new title
    // shows it.
    oActionBar.setTitle(I18n.trc("Home", "BaseActivity"));
    oActionBar.setDisplayShowHomeEnabled(false);
    oActionBar.setBackgroundDrawable(new ColorDrawable(Globals.actionBarColor()));
  }
}
