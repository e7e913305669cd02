/*
 * Builds the login screen in code: a logo and two buttons are placed on a GridLayoutView whose
 * sizes are given in centimetres and converted to pixels. A Facebook login that delivers user info
 * and a tap on the start button lead to the same step: switch to the main activity and finish this
 * one. Both buttons share white text, a light sans-serif typeface and a small drop shadow.
 */
package it.gardevel.mt.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.widget.LoginButton;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel3WithFacebookSupport;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;

public class LoginActivity
  extends
   BaseActivityLevel3WithFacebookSupport
  implements
   View.OnClickListener
{
  private LoginButton m_oLoginButton = null;
  private Button      m_oStartButton = null;

  @Override
  protected void onCreate( Bundle oSavedInstanceState )
  {
    super.onCreate( oSavedInstanceState );

    Display dpy = Display.instance( this );

    GridLayoutView lv = new GridLayoutView( this );

    ImageView oImageView = new ImageView( this );
    oImageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
    oImageView.setImageResource( R.drawable.login_logo );

    // The first two numbers match the row and column indices used by the size calls below; the
    // logo sits in row 1 and covers columns 0 to 2.
    lv.addView( oImageView,
                1,
                0,
                1,
                3,
                GridLayoutView.SizePolicy.Expanding,
                GridLayoutView.SizePolicy.Expanding );

    // The shadow offset is set in physical units so it looks the same on any density, and it is
    // used on both axes of both buttons.
    final float fShadow = dpy.centimetersToPixels( 0.007f );

    m_oLoginButton = new LoginButton(
        this,
        I18n.trc( "Log in with Facebook", "LoginActivity" ),
        I18n.trc( "Log out", "LoginActivity" ) );
    m_oLoginButton.setTextColor( 0xFFFFFFFF );
    m_oLoginButton.setShadowLayer(
        1F,
        fShadow,
        fShadow,
        0xFF404060 );
    m_oLoginButton.setTypeface(
        FontUtils.sansSerifLightTypeface() );

    lv.addView( m_oLoginButton,
                3,
                1,
                1,
                1,
                GridLayoutView.SizePolicy.Expanding,
                GridLayoutView.SizePolicy.Fixed );

    m_oStartButton = new Button( this );
    m_oStartButton.setText(
        I18n.trc( "Start your trip", "LoginActivity" ) );
    m_oStartButton.setOnClickListener( this );
    m_oStartButton.setTextColor( 0xFFFFFFFF );
    m_oStartButton.setShadowLayer(
        1F,
        fShadow,
        fShadow,
        0xFF606040 );
    m_oStartButton.setTypeface(
        FontUtils.sansSerifLightTypeface() );
    m_oStartButton.setBackgroundResource( R.drawable.start_your_journey_button );

    lv.addView( m_oStartButton,
                4,
                1,
                1,
                1,
                GridLayoutView.SizePolicy.Expanding,
                GridLayoutView.SizePolicy.Fixed );

    // Button rows 3 and 4 stay between 0.7 and 1 cm tall, and the empty row 5 keeps at least 1 cm
    // below them.
    lv.setRowMinimumHeight(
        3,
        dpy.centimetersToPixels( 0.7f ) );

    lv.setRowMaximumHeight(
        3,
        dpy.centimetersToPixels( 1.0f ) );

    lv.setRowMinimumHeight(
        4,
        dpy.centimetersToPixels( 0.7f ) );

    lv.setRowMaximumHeight(
        4,
        dpy.centimetersToPixels( 1.0f ) );

    lv.setRowMinimumHeight(
        5,
        dpy.centimetersToPixels( 1.0f ) );

    // The middle column gets at most 7 cm and at least 70% of the smaller screen side, capped at 7
    // cm so the minimum never exceeds the maximum; e.g. a 900 px side at 100 px per cm gives 630
    // px, under the 700 px cap, so column 1 ranges from 630 to 700 px.
    final int i07cm = dpy.centimetersToPixels( 7.0f );
    int i70pc = dpy.minimumDimensionFractionToPixels( 0.7f );
    if( i70pc > i07cm ) i70pc = i07cm;

    lv.setColumnMinimumWidth(
        1,
        i70pc );

    lv.setColumnMaximumWidth(
        1,
        i07cm );

    // Equal weights on the empty side columns split spare width evenly, which keeps column 1
    // centred.
    lv.setColumnWeight(
        0,
        1000 );

    lv.setColumnWeight(
        2,
        1000 );

    // Spare height is shared among rows 0, 1, 2 and 5 in the ratio 500:1000:300:500, so the logo
    // row gets the largest share.
    lv.setRowWeight(
        0,
        500 );

    lv.setRowWeight(
        1,
        1000 );

    lv.setRowWeight(
        2,
        300 );

    lv.setRowWeight(
        5,
        500 );

    lv.setSpacing(
        dpy.centimetersToPixels( 0.4f ) );

    lv.setMargin(
        dpy.centimetersToPixels( 0.3f ) );

    if( Globals.TurnScreenOnOnStartup )
    {
      Window win = getWindow();
      win.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
      win.addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    setContentView( lv );
  }

  @Override
  protected void onFacebookUserInfoReceived()
  {
    // The guard stops a second switch if a login callback and a button tap both arrive before this
    // activity is gone.
    if( !isFinishing() )
    {
      MT.instance().switchToMainActivity( this );
      finish();
    }
  }

  @Override
  public void onClick( View oClickedView )
  {
    if( !isFinishing() )
    {
      MT.instance().switchToMainActivity( this );
      finish();
    }
  }
}
