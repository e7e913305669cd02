// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.Session (SDK 3.x).
// Nothing goes over the network. The LoginButton opens and closes the one active session;
// every state change is told, on the calling thread, to every registered StatusCallback
// (each UiLifecycleHelper registers its activity's callback, each LoginButton its own).
// An open session has the permission "basic_info"; requestNewPublishPermissions adds the
// requested permissions and then fires the request's callback on the main Looper.
// Tests may reset it with Session.setActiveSession(null).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session
{
  public interface StatusCallback
  {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class NewPermissionsRequest
  {
    private final List<String> m_lPermissions;
    private StatusCallback m_oCallback;

    public NewPermissionsRequest(Activity activity, String... permissions)
    {
      m_lPermissions = Arrays.asList(permissions);
    }

    public NewPermissionsRequest setCallback(StatusCallback callback)
    {
      m_oCallback = callback;
      return this;
    }

    public List<String> getPermissions()
    {
      return m_lPermissions;
    }
  }

  private static volatile Session s_oActiveSession = null;
  private static final List<StatusCallback> s_lCallbacks = new CopyOnWriteArrayList<>();

  private volatile SessionState m_eState = SessionState.CREATED;
  private final List<String> m_lPermissions = new CopyOnWriteArrayList<>();

  /**
   * The context is ignored; the SDK reads the application id and the token cache from it.
   */
  public Session(Context context)
  {
  }

  public static Session getActiveSession()
  {
    return s_oActiveSession;
  }

  public static void setActiveSession(Session session)
  {
    s_oActiveSession = session;
  }

  /** The active session, created (state CREATED) when there is none. */
  static Session getOrCreateActiveSession(Context context)
  {
    synchronized (Session.class)
    {
      if (s_oActiveSession == null)
        s_oActiveSession = new Session(context);
      return s_oActiveSession;
    }
  }

  /** Stand-in's own: registers a callback told of every state change. */
  public static void addStatusCallback(StatusCallback callback)
  {
    if (callback != null && !s_lCallbacks.contains(callback))
      s_lCallbacks.add(callback);
  }

  public static void removeStatusCallback(StatusCallback callback)
  {
    s_lCallbacks.remove(callback);
  }

  public SessionState getState()
  {
    return m_eState;
  }

  public boolean isOpened()
  {
    return m_eState.isOpened();
  }

  public boolean isClosed()
  {
    return m_eState.isClosed();
  }

  /** Null unless the session is open, as in the SDK. */
  public List<String> getPermissions()
  {
    return m_eState.isOpened() ? new ArrayList<>(m_lPermissions) : null;
  }

  /** Stand-in's sign-in: the user always accepts. */
  public void open()
  {
    m_lPermissions.clear();
    m_lPermissions.add("basic_info");
    setState(SessionState.OPENED);
  }

  public void close()
  {
    m_lPermissions.clear();
    setState(SessionState.CLOSED);
  }

  /**
   * Only closes here; the SDK also clears the cached token, so no later session can open from it.
   */
  public void closeAndClearTokenInformation()
  {
    close();
  }

  public void requestNewPublishPermissions(NewPermissionsRequest request)
  {
    if (!m_eState.isOpened())
      throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
    for (String p : request.getPermissions())
      if (!m_lPermissions.contains(p))
        m_lPermissions.add(p);
    final StatusCallback callback = request.m_oCallback;
    if (callback != null)
    {
      // The state moves to OPENED_TOKEN_UPDATED only when the request has a callback, and it is
      // set without setState, so registered callbacks are not told, unlike the SDK.
      m_eState = SessionState.OPENED_TOKEN_UPDATED;
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          callback.call(Session.this, m_eState, null);
        }
      });
    }
  }

  private void setState(SessionState state)
  {
    m_eState = state;
    for (StatusCallback c : s_lCallbacks)
      c.call(this, state, null);
  }
}
