// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.Request (SDK 3.x).
// Nothing goes over the network; callbacks are posted to the main Looper.
//
// Settings (system properties, read when a me-request runs):
//   facebook.user.id          the GraphUser's id          (default "100000000000001")
//   facebook.user.first_name  the GraphUser's first name  (default "Mario")
//   facebook.user.last_name   the GraphUser's last name   (default "Rossi")
//
// A me-request delivers that user while the session is open, otherwise a null user and an
// error. A photo upload needs an open session with "publish_actions"; executeAsync() stores the
// request in Request.lastUpload (tests may inspect getPhotoFile() and getParameters(), which
// hold "picture" (the file's path) plus what the caller added) and reports success.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class Request
{
  public interface Callback
  {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback
  {
    void onCompleted(GraphUser user, Response response);
  }

  /** The last photo upload that was executed (null before any). */
  public static volatile Request lastUpload = null;

  private final Session m_oSession;
  private final File m_oPhotoFile;
  private final Callback m_oCallback;
  private final GraphUserCallback m_oUserCallback;
  private Bundle m_oParameters = new Bundle();

  private Request(Session session, File photoFile, Callback callback, GraphUserCallback userCallback)
  {
    m_oSession = session;
    m_oPhotoFile = photoFile;
    m_oCallback = callback;
    m_oUserCallback = userCallback;
  }

  public static Request newMeRequest(Session session, GraphUserCallback callback)
  {
    return new Request(session, null, null, callback);
  }

  public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
    throws FileNotFoundException
  {
    if (file == null || !file.isFile())
      throw new FileNotFoundException(String.valueOf(file));
    Request r = new Request(session, file, callback, null);
    // The parameter holds the file's path as a string, whereas the SDK puts an opened file
    // descriptor under "picture".
    r.m_oParameters.putString("picture", file.getAbsolutePath());
    return r;
  }

  public Bundle getParameters()
  {
    return m_oParameters;
  }

  public void setParameters(Bundle parameters)
  {
    m_oParameters = parameters != null ? parameters : new Bundle();
  }

  public Session getSession()
  {
    return m_oSession;
  }

  /** The photo of an upload request, null for a me-request. */
  public File getPhotoFile()
  {
    return m_oPhotoFile;
  }

  /**
   * Returns nothing here, whereas the SDK's executeAsync returns the RequestAsyncTask that runs
   * the request.
   */
  public void executeAsync()
  {
    final boolean bOpen = m_oSession != null && m_oSession.isOpened();
    if (m_oUserCallback != null)
    {
      final GraphUser user = bOpen ? new User(
        System.getProperty("facebook.user.id", "100000000000001"),
        System.getProperty("facebook.user.first_name", "Mario"),
        System.getProperty("facebook.user.last_name", "Rossi")) : null;
      final Response response = new Response(this,
        bOpen ? null : new FacebookRequestError("Session is not open"));
      post(new Runnable()
      {
        @Override
        public void run()
        {
          m_oUserCallback.onCompleted(user, response);
        }
      });
    }
    else
    {
      FacebookRequestError error = null;
      if (!bOpen)
        error = new FacebookRequestError("Session is not open");
      else
      {
        List<String> perms = m_oSession.getPermissions();
        if (perms == null || !perms.contains("publish_actions"))
          error = new FacebookRequestError("(#200) Requires extended permission: publish_actions");
        else
          lastUpload = this;
      }
      final Response response = new Response(this, error);
      if (m_oCallback != null)
        post(new Runnable()
        {
          @Override
          public void run()
          {
            m_oCallback.onCompleted(response);
          }
        });
    }
  }

  private static void post(Runnable r)
  {
    new Handler(Looper.getMainLooper()).post(r);
  }

  private static class User implements GraphUser
  {
    private final String m_szId, m_szFirst, m_szLast;

    User(String id, String first, String last)
    {
      m_szId = id;
      m_szFirst = first;
      m_szLast = last;
    }

    @Override
    public String getId()
    {
      return m_szId;
    }

    @Override
    public String getFirstName()
    {
      return m_szFirst;
    }

    @Override
    public String getLastName()
    {
      return m_szLast;
    }

    @Override
    public String getName()
    {
      return m_szFirst + " " + m_szLast;
    }
  }
}
