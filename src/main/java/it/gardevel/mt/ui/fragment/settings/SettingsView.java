/*
 * Lays out a single column of controls: a Facebook login button, then Credits, About and Terms of
 * use buttons, plus an Associate Municipalities button only in the ReggeDeiGonzaga app kind. Each
 * button except the login button is handled by onClick, which gets the activity from the owning
 * fragment and pushes a new fragment for that button under its own tag. An empty weighted row
 * after the last control keeps the buttons packed at the top, and onTouchEvent consumes any touch
 * the children leave unhandled.
 */
package it.gardevel.mt.ui.fragment.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.widget.LoginButton;

import it.gardevel.mt.Globals;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.about.AboutFragment;
import it.gardevel.mt.ui.fragment.associatemunicipalities.AssociateMunicipalitiesFragment;
import it.gardevel.mt.ui.fragment.credits.CreditsFragment;
import it.gardevel.mt.ui.fragment.termsofuse.TermsOfUseFragment;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;

/**
 * The view of the Settings fragment.
 */
@SuppressWarnings( { "deprecation", "FieldCanBeLocal" } )
public class SettingsView
  extends GridLayoutView
  implements View.OnClickListener
{

  // Data
  // ====

  private SettingsFragment m_oFragment;

  // No click listener is set on the login button here, so onClick never handles it.
  private LoginButton      m_oLoginButton;
  private Button           m_oCreditsButton;
  private Button           m_oAboutButton;
  private Button           m_oTermsOfUseButton;
  // Remains null outside the ReggeDeiGonzaga app kind, so its branch in onClick then never matches
  // a real view.
  private Button           m_AssociateMunicipalitiesButton;


  // Construction/Destruction
  // ========================

  public SettingsView( Context oContext, SettingsFragment oFragment )
  {
    super(oContext);

    m_oFragment = oFragment;

    final Display dpy = Display.instance(oContext);
    // Shadow offset of 0.007 cm converted to pixels, shared by every button.
    float fShadow = dpy.centimetersToPixels(0.007f);

    int iRow = 0;

    m_oLoginButton = new LoginButton( oContext, I18n.trc("Log in with Facebook","LoginActivity"), I18n.trc("Log out","LoginActivity") );
    m_oLoginButton.setTextColor( Color.WHITE );
    m_oLoginButton.setShadowLayer(1.0f, fShadow, fShadow, 0xFF404060);
    m_oLoginButton.setTypeface(FontUtils.sansSerifLightTypeface());
    // Every control goes in column 1 with a Fixed vertical policy, so it keeps its own height.
    addView( m_oLoginButton, iRow, 1, 1, 1, GridLayoutView.SizePolicy.Expanding, GridLayoutView.SizePolicy.Fixed );

    ++iRow;

    m_oCreditsButton = new Button(oContext);
    m_oCreditsButton.setText(I18n.trc("Credits", "SettingsView"));
    m_oCreditsButton.setOnClickListener(this);
    m_oCreditsButton.setTextColor( Color.WHITE );
    m_oCreditsButton.setShadowLayer(1.3f, fShadow, fShadow, 0xFF202020);
    m_oCreditsButton.setTypeface(FontUtils.sansSerifLightTypeface());
    m_oCreditsButton.setBackgroundResource(R.drawable.credits_button);
    addView( m_oCreditsButton, iRow, 1, 1, 1, GridLayoutView.SizePolicy.Expanding, GridLayoutView.SizePolicy.Fixed );

    ++iRow;

    m_oAboutButton = new Button(oContext);
    m_oAboutButton.setText(I18n.trc("About", "SettingsView"));
    m_oAboutButton.setOnClickListener(this);
    m_oAboutButton.setTextColor( Color.WHITE );
    m_oAboutButton.setShadowLayer(1.3f, fShadow, fShadow, 0xFF202020);
    m_oAboutButton.setTypeface(FontUtils.sansSerifLightTypeface());
    m_oAboutButton.setBackgroundResource(R.drawable.credits_button);
    addView(m_oAboutButton, iRow, 1, 1, 1, GridLayoutView.SizePolicy.Expanding, GridLayoutView.SizePolicy.Fixed);

    ++iRow;

    m_oTermsOfUseButton = new Button(oContext);
    m_oTermsOfUseButton.setText(I18n.trc("Terms of use", "SettingsView"));
    m_oTermsOfUseButton.setOnClickListener(this);
    m_oTermsOfUseButton.setTextColor( Color.WHITE );
    m_oTermsOfUseButton.setShadowLayer(1.3f, fShadow, fShadow, 0xFF202020);
    m_oTermsOfUseButton.setTypeface(FontUtils.sansSerifLightTypeface());
    m_oTermsOfUseButton.setBackgroundResource(R.drawable.credits_button);
    addView( m_oTermsOfUseButton, iRow, 1, 1, 1, GridLayoutView.SizePolicy.Expanding, GridLayoutView.SizePolicy.Fixed );

    ++iRow;

    // iRow advances only when this button is added, so the weighted filler row below always comes
    // right after the last control.
    if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga)
    {
      m_AssociateMunicipalitiesButton = new Button(oContext);
      m_AssociateMunicipalitiesButton.setText(I18n.trc("Associate Municipalities", "SettingsView"));
      m_AssociateMunicipalitiesButton.setOnClickListener(this);
      m_AssociateMunicipalitiesButton.setTextColor(Color.WHITE);
      m_AssociateMunicipalitiesButton.setShadowLayer(1.3f, fShadow, fShadow, 0xFF202020);
      m_AssociateMunicipalitiesButton.setTypeface(FontUtils.sansSerifLightTypeface());
      m_AssociateMunicipalitiesButton.setBackgroundResource(R.drawable.credits_button);
      addView(m_AssociateMunicipalitiesButton, iRow, 1, 1, 1, GridLayoutView.SizePolicy.Expanding, GridLayoutView.SizePolicy.Fixed);

      ++iRow;
    }

    // The large weight goes to the empty row after the last control, so extra height goes there
    // and the buttons stay at the top.
    setRowWeight(iRow, 10000);

    setSpacing( dpy.centimetersToPixels(0.4f) );
    setMargin( dpy.centimetersToPixels(0.3f) );
    setBackgroundColor( Color.WHITE );
  }


  // Operations
  // ==========

  @Override
  public void onClick(View v)
  {
    // Each branch creates a new fragment instance, so a repeated tap pushes another copy, each
    // under the branch's own tag string.
    if ( v == m_oCreditsButton )
    {
      BaseActivityLevel5WithFragmentSupport ba = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
      ba.pushFragment(new CreditsFragment(ba), "push.credits.fragment");
    }
    else if (v == m_oAboutButton)
    {
      BaseActivityLevel5WithFragmentSupport ba = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
      ba.pushFragment(new AboutFragment(ba), "push.about.fragment");
    }
    else if (v == m_oTermsOfUseButton)
    {
      BaseActivityLevel5WithFragmentSupport ba = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
      ba.pushFragment(new TermsOfUseFragment(ba), "push.termsofuse.fragment");
    }
    else if (v == m_AssociateMunicipalitiesButton)
    {
      BaseActivityLevel5WithFragmentSupport ba = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
      ba.pushFragment(new AssociateMunicipalitiesFragment(ba), "push.associatemunicipalities.fragment");
    }
  }


  // Overridden Inherited Methods
  // ============================

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Children get touches first, so the buttons still work; returning true keeps any touch that
    // reaches this view from passing to views behind it.
    return true;
  }

}
