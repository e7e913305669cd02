// STAND-IN (not the Facebook SDK): plain stand-in for the app's customised
// com.facebook.widget.LoginButton. A Button whose text follows the active session's state
// (login text unless the session is open, logout text while open). A click opens the active
// session (creating it if needed) when it is not open and closes it when it is open; the
// Session then tells every registered StatusCallback. It is drawn in Facebook's blue, so that
// the white text the app gives it reads.
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

public class LoginButton extends Button
{
  private final String m_szLoginText;
  private final String m_szLogoutText;

  private final Session.StatusCallback m_oCallback = new Session.StatusCallback()
  {
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
      updateText();
    }
  };

  public LoginButton(Context context, String loginText, String logoutText)
  {
    super(context);
    m_szLoginText = loginText;
    m_szLogoutText = logoutText;
    setBackgroundColor(0xFF3A589B);
    updateText();
    super.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Session session = Session.getActiveSession();
        if (session == null)
        {
          session = new Session(getContext());
          Session.setActiveSession(session);
        }
        if (session.isOpened())
          session.close();
        else
          session.open();
        updateText();
      }
    });
  }

  private void updateText()
  {
    Session session = Session.getActiveSession();
    setText(session != null && session.isOpened() ? m_szLogoutText : m_szLoginText);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    Session.addStatusCallback(m_oCallback);
    updateText();
  }

  @Override
  protected void onDetachedFromWindow()
  {
    Session.removeStatusCallback(m_oCallback);
    super.onDetachedFromWindow();
  }
}
