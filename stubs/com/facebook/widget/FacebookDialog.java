// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.widget.FacebookDialog.
// canPresentShareDialog is true when the Facebook app (package com.facebook.katana) is installed,
// as the SDK's check for the app is. present() shows nothing: it stores the dialog in
// FacebookDialog.lastShare (tests may inspect getName(), getDescription(), getLink(),
// getPicture(), getCaption()) and returns a PendingCall whose result reports success.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class FacebookDialog
{
  public enum ShareDialogFeature
  {
    SHARE_DIALOG
  }

  public interface Callback
  {
    void onComplete(PendingCall pendingCall, Bundle data);

    void onError(PendingCall pendingCall, Exception error, Bundle data);
  }

  public static class PendingCall
  {
    private static int s_iNextRequestCode = 0xface;
    private final UUID m_oCallId = UUID.randomUUID();
    private final int m_iRequestCode;
    private final Bundle m_oResult = new Bundle();

    PendingCall()
    {
      synchronized (PendingCall.class)
      {
        m_iRequestCode = s_iNextRequestCode++;
      }
      // Every call reports a completed post; in the SDK these extras come from the result intent,
      // and a cancel gives the gesture "cancel".
      m_oResult.putBoolean("com.facebook.platform.extra.DID_COMPLETE", true);
      m_oResult.putString("com.facebook.platform.extra.COMPLETION_GESTURE", "post");
    }

    public UUID getCallId()
    {
      return m_oCallId;
    }

    public int getRequestCode()
    {
      return m_iRequestCode;
    }

    /** The result data passed to Callback.onComplete. */
    public Bundle getResult()
    {
      return m_oResult;
    }

    @Override
    public String toString()
    {
      return "PendingCall{" + m_oCallId + "}";
    }
  }

  public static class ShareDialogBuilder
  {
    private final Activity m_oActivity;
    private String m_szName, m_szDescription, m_szLink, m_szPicture, m_szCaption;

    public ShareDialogBuilder(Activity activity)
    {
      m_oActivity = activity;
    }

    public ShareDialogBuilder setName(String name)
    {
      m_szName = name;
      return this;
    }

    public ShareDialogBuilder setDescription(String description)
    {
      m_szDescription = description;
      return this;
    }

    public ShareDialogBuilder setLink(String link)
    {
      m_szLink = link;
      return this;
    }

    public ShareDialogBuilder setPicture(String picture)
    {
      m_szPicture = picture;
      return this;
    }

    public ShareDialogBuilder setCaption(String caption)
    {
      m_szCaption = caption;
      return this;
    }

    public FacebookDialog build()
    {
      return new FacebookDialog(m_oActivity, m_szName, m_szDescription, m_szLink, m_szPicture,
        m_szCaption);
    }
  }

  /** The last dialog presented (null before any). */
  public static volatile FacebookDialog lastShare = null;

  private final Activity m_oActivity;
  private final String m_szName, m_szDescription, m_szLink, m_szPicture, m_szCaption;

  private FacebookDialog(Activity activity, String name, String description, String link,
    String picture, String caption)
  {
    m_oActivity = activity;
    m_szName = name;
    m_szDescription = description;
    m_szLink = link;
    m_szPicture = picture;
    m_szCaption = caption;
  }

  /**
   * The features are ignored; the SDK also checks that the installed app's protocol version
   * supports them.
   */
  public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
  {
    try
    {
      context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
      return true;
    }
    catch (android.content.pm.PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

  public PendingCall present()
  {
    lastShare = this;
    return new PendingCall();
  }

  public Activity getActivity()
  {
    return m_oActivity;
  }

  public String getName()
  {
    return m_szName;
  }

  public String getDescription()
  {
    return m_szDescription;
  }

  public String getLink()
  {
    return m_szLink;
  }

  public String getPicture()
  {
    return m_szPicture;
  }

  public String getCaption()
  {
    return m_szCaption;
  }
}
