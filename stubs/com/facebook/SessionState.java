// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.SessionState (SDK 3.x).
// Only the states and members the app uses.
package com.facebook;

public enum SessionState
{
  CREATED,
  OPENED,
  OPENED_TOKEN_UPDATED,
  CLOSED;

  public boolean isOpened()
  {
    return this == OPENED || this == OPENED_TOKEN_UPDATED;
  }

  public boolean isClosed()
  {
    return this == CLOSED;
  }
}
