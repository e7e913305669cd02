package it.up.core.tools;

import android.os.Handler;
import android.os.Message;

/*
 * The SimpleTimer class implements a simple timer. It can be started/stopped
 * and it uses a user-supplied listener to call back when a timeout occurs.
 */

public class SimpleTimer
{	
	/**
	 * Called on the thread whose looper was current when start() ran.
	 */
	public interface SimpleTimerListener
	{
		public void onSimpleTimerTimeout(SimpleTimer oTimer);
	}
	
	private Handler m_oHandler;
	private int m_iId, m_iInternalId, m_iTimeoutInMilliseconds;
	private SimpleTimerListener m_oListener;
	
	public SimpleTimer(int iId, SimpleTimerListener oListener)
	{
		m_oHandler = null;
		m_iId = iId;
		m_iInternalId = 0;
		m_iTimeoutInMilliseconds = 0;
		m_oListener = oListener;
	}
	
	public void stop()
	{
		if (m_oHandler != null) {
			m_oHandler.removeMessages(m_iInternalId);
			m_oHandler = null;
		}
	}
	
	/**
	 * Needs a thread with a looper. Restarting replaces the handler and bumps the id, so messages
	 * from earlier runs are ignored. The timer repeats every timeout until stop().
	 */
	public void start(int iTimeoutInMilliseconds)
	{
		final SimpleTimer timer = this;
		if (m_oHandler != null)
			stop();
		m_iTimeoutInMilliseconds = iTimeoutInMilliseconds;
		m_oHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				timer.handleTimerMessage(this, msg.what);
			}			
		};
		m_iInternalId++;
		Message oMessage = new Message();
		oMessage.what = m_iInternalId;
		m_oHandler.sendMessageDelayed(oMessage, iTimeoutInMilliseconds);
		return;
	}
	
	// Ignores messages from a stale handler or run; otherwise notifies the listener and re-arms the timer
	protected void handleTimerMessage(Handler oHandler, int iInternalId)
	{
		if (m_oHandler == oHandler && m_iInternalId == iInternalId) {
			m_oListener.onSimpleTimerTimeout(this);
			// Checked again because the listener may have called stop() or start(); re-arming then
			// would leave a stale duplicate.
			if (m_oHandler == oHandler && m_iInternalId == iInternalId) {
				Message oMessage = new Message();
				oMessage.what = m_iInternalId;
				m_oHandler.sendMessageDelayed(oMessage, m_iTimeoutInMilliseconds);
			}
		}
	}
}
