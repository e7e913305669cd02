// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.FacebookRequestError.
package com.facebook;

public class FacebookRequestError
{
  private final String m_szMessage;

  public FacebookRequestError(String message)
  {
    m_szMessage = message;
  }

  public String getErrorMessage()
  {
    return m_szMessage;
  }

  @Override
  public String toString()
  {
    return "FacebookRequestError: " + m_szMessage;
  }
}
