// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.UiLifecycleHelper (SDK 3.x).
// It creates the active Session if there is none and registers the activity's StatusCallback
// from construction until onDestroy, so every session state change reaches it. A tracked
// share-dialog call is reported complete when onActivityResult is passed a dialog callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
  private final Session.StatusCallback m_oCallback;
  private FacebookDialog.PendingCall m_oPendingCall = null;

  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
  {
    m_oCallback = callback;
    Session.getOrCreateActiveSession(activity);
    Session.addStatusCallback(callback);
  }

  public void onCreate(Bundle savedInstanceState)
  {
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public void onStop()
  {
  }

  public void onDestroy()
  {
    Session.removeStatusCallback(m_oCallback);
  }

  public void onSaveInstanceState(Bundle outState)
  {
  }

  public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
  {
    m_oPendingCall = pendingCall;
  }

  /**
   * resultCode and data are ignored and onError is never called: a matching request code always
   * reports completion, whereas the SDK reads the result intent.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data,
    FacebookDialog.Callback facebookDialogCallback)
  {
    FacebookDialog.PendingCall call = m_oPendingCall;
    if (call != null && call.getRequestCode() == requestCode)
    {
      m_oPendingCall = null;
      if (facebookDialogCallback != null)
        facebookDialogCallback.onComplete(call, call.getResult());
    }
  }
}
