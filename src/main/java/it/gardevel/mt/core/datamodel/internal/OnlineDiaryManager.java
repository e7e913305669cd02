package it.gardevel.mt.core.datamodel.internal;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.request.DataModelCreateOnlineDiaryRequest;
import it.gardevel.mt.core.datamodel.request.DataModelDestroyOnlineDiaryRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.tools.ListenerSet;
import it.up.core.utils.StringUtils;

/**
 <em>Online Diaries Managment Facility</em> <p/>
 Creates and destroys the user's Online Diary and keeps track of its URL key. */
public class OnlineDiaryManager implements DataModelRequest.OnDataModelRequestListener
{
	//
	// PUBLIC INNER CLASSES
	//
	
	/** The result of a Create Online Diary request. */
	public enum CreateOnlineDiaryResult
	{
		SuccessRequestPending,
		ErrorDiaryBeingDestroyed,
		ErrorDiaryExists,
		ErrorNeedFacebookLogin,
		ErrorRequestFailed,
		ErrorInternalError;
	}
	
	/** The result of a Destroy Online Diary request. */
	public enum DestroyOnlineDiaryResult
	{
		SuccessRequestPending,
		ErrorDiaryBeingCreated,
		ErrorDiaryDoesNotExist,
		ErrorRequestFailed,
		ErrorInternalError;
	}
	
	/** The state of the online diary. */
	public enum OnlineDiaryState
	{
		NotCreated,
		Creating,
		Created,
		Destroying;
	}
	
	//
	// PUBLIC INTERFACES
	//
	
	/** A listener for the creation of an Online Diary. */
	public interface OnlineDiaryCreationListener
	{
		/** Called when the diary has been created. */
		public void onOnlineDiaryCreationCompleted();
		
		/** Called when the diary creation has failed. */
		public void onOnlineDiaryCreationFailed(String szErrorDescription);
	}
	
	/** A listener for the destruction of an Online Diary. */
	public interface OnlineDiaryDestructionListener
	{
		/** Called when the diary has been destroyed. */
		public void onOnlineDiaryDestructionCompleted();
		
		/** Called when the diary destruction has failed. */
		public void onOnlineDiaryDestructionFailed(String szErrorDescription);
	}
	
	/** A listener for the state of the online diary. */
	public interface OnlineDiaryStateChangeListener
	{
		/** Called when the diary state has changed. */
		public void onOnlineDiaryStateChanged();
	}
	
	//
	// PRIVATE DATA
	//
	
	private static OnlineDiaryManager m_oInstance = null;
	private ListenerSet<OnlineDiaryCreationListener> m_oOnlineDiaryCreationListenerSet;
	private ListenerSet<OnlineDiaryDestructionListener> m_oOnlineDiaryDestructionListenerSet;
	private ListenerSet<OnlineDiaryStateChangeListener> m_oOnlineDiaryStateChangeListenerSet;
	private String m_szOnlineDiaryUrlKey = null;
	private DataModelCreateOnlineDiaryRequest  m_oCreateDiaryRequest  = null;
	private DataModelDestroyOnlineDiaryRequest m_oDestroyDiaryRequest = null;
	
	//
	// LIFECYCLE
	//
	
	/** Creates the Online Diary Manager and registers it as the singleton instance. */
	public OnlineDiaryManager()
	{
		// Constructing another manager replaces the registered instance. cleanup does not
		// unregister it.
		m_oInstance = this;
		m_oOnlineDiaryCreationListenerSet = new ListenerSet<OnlineDiaryCreationListener>();
		m_oOnlineDiaryDestructionListenerSet = new ListenerSet<OnlineDiaryDestructionListener>();
		m_oOnlineDiaryStateChangeListenerSet = new ListenerSet<OnlineDiaryStateChangeListener>();
	}
	
	/** Cleans up the Online Diary Manager: clears the listeners and aborts the pending requests. */
	public void cleanup()
	{
		// ----- Listener Sets -----
		
		if(m_oOnlineDiaryCreationListenerSet != null)
		{
			m_oOnlineDiaryCreationListenerSet.clear();
			m_oOnlineDiaryCreationListenerSet = null;
		}
		
		if(m_oOnlineDiaryDestructionListenerSet != null)
		{
			m_oOnlineDiaryDestructionListenerSet.clear();
			m_oOnlineDiaryDestructionListenerSet = null;
		}
		
		if(m_oOnlineDiaryStateChangeListenerSet != null)
		{
			m_oOnlineDiaryStateChangeListenerSet.clear();
			m_oOnlineDiaryStateChangeListenerSet = null;
		}
		
		// ----- Requests
		
		if(m_oCreateDiaryRequest != null)
		{
			m_oCreateDiaryRequest.abort(true);
			m_oCreateDiaryRequest = null;
		}
		
		if(m_oDestroyDiaryRequest != null)
		{
			m_oDestroyDiaryRequest.abort(true);
			m_oDestroyDiaryRequest = null;
		}
	}
	
	//
	// PUBLIC METHODS
	//
	
	/** Returns the singleton instance of the OnlineDiaryManager. */
	public static OnlineDiaryManager instance()
	{
		return m_oInstance;
	}
	
	/** Adds a listener for the creation of an Online Diary. */
	public void addOnlineDiaryCreationListener(OnlineDiaryCreationListener oListener)
	{
		m_oOnlineDiaryCreationListenerSet.addListener(oListener);
	}
	
	/** Removes a listener for the creation of an Online Diary. */
	public void removeOnlineDiaryCreationListener(OnlineDiaryCreationListener oListener)
	{
		m_oOnlineDiaryCreationListenerSet.removeListener(oListener);
	}
	
	/** Adds a listener for the destruction of an Online Diary. */
	public void addOnlineDiaryDestructionListener(OnlineDiaryDestructionListener oListener)
	{
		m_oOnlineDiaryDestructionListenerSet.addListener(oListener);
	}
	
	/** Removes a listener for the destruction of an Online Diary. */
	public void removeOnlineDiaryDestructionListener(OnlineDiaryDestructionListener oListener)
	{
		m_oOnlineDiaryDestructionListenerSet.removeListener(oListener);
	}
	
	/** Gets the state of the Online Diary. */
	public OnlineDiaryState onlineDiaryState()
	{
		// A pending request takes priority over the stored key: Creating, then Destroying, then
		// Created or NotCreated depending on whether a URL key is stored.
		return (m_oCreateDiaryRequest  != null ? OnlineDiaryState.Creating   :
			    (m_oDestroyDiaryRequest != null ? OnlineDiaryState.Destroying :
			     (hasOnlineDiary() ? OnlineDiaryState.Created : OnlineDiaryState.NotCreated)));
	}
	
	/** Creates an Online Diary. If the user already have an active Online Diary a failure will be reported. <p/>
	 *  The creation may or may not be synchronous: if the result is SuccessRequestPending, then the creation is pending and
	 *   the listener will be called when the operation completes. Otherwise, the failure result code describes the error.
	 *  @return The result of the method: an error code if the request has failed or SuccessRequestPending on success. */
	public CreateOnlineDiaryResult createOnlineDiary()
	{
		CreateOnlineDiaryResult result;
		
		switch(onlineDiaryState())
		{
		case NotCreated:
			assert m_oCreateDiaryRequest == null;
			assert m_oDestroyDiaryRequest == null;
			assert hasOnlineDiary() == false;
			
			if(Globals.FacebookUser == null)
			{
				result = CreateOnlineDiaryResult.ErrorNeedFacebookLogin;
			}
			else
			{
				m_oCreateDiaryRequest = new DataModelCreateOnlineDiaryRequest();
				m_oCreateDiaryRequest.facebookId = Globals.FacebookUser.getId();
				m_oCreateDiaryRequest.facebookFirstName = Globals.FacebookUser.getFirstName();
				m_oCreateDiaryRequest.facebookLastName = Globals.FacebookUser.getLastName();
				m_oCreateDiaryRequest.addListener(this);
				// If starting fails, the listener is detached and the field cleared, so the state
				// stays NotCreated.
				if(!m_oCreateDiaryRequest.start())
				{
					m_oCreateDiaryRequest.removeListener(this);
					m_oCreateDiaryRequest = null;
					result = CreateOnlineDiaryResult.ErrorRequestFailed;
				}
				else
				{
					// Notified only after the request has started, when the state already reads
					// Creating.
					if (m_oOnlineDiaryStateChangeListenerSet.hasListeners())
						m_oOnlineDiaryStateChangeListenerSet.invokeMethodOnAllListeners("onOnlineDiaryStateChanged");
					
					result = CreateOnlineDiaryResult.SuccessRequestPending;
				}
			}
			
			break;
			
		case Creating:
			// A repeated call while a creation is pending joins it rather than starting another
			// request.
			result = CreateOnlineDiaryResult.SuccessRequestPending;
			break;
			
		case Created:
			result = CreateOnlineDiaryResult.ErrorDiaryExists;
			break;
			
		case Destroying:
			result = CreateOnlineDiaryResult.ErrorDiaryBeingDestroyed;
			break;
			
		default:
			result = CreateOnlineDiaryResult.ErrorInternalError;
			break;
		}
		
		return result;
	}
	
	/** Deletes the Online Diary. If the user does not have one then a failure will be reported. <p/>
	 *  The removal may or may not be synchronous: if the result is SuccessRequestPending, then the removal is pending and
	 *   the listener will be called when the operation completes. Otherwise, the failure result code describes the error.
	 *  @return The result of the method: an error code if the request has failed or SuccessRequestPending on success. */
	public DestroyOnlineDiaryResult destroyOnlineDiary()
	{
		DestroyOnlineDiaryResult result;
		
		switch(onlineDiaryState())
		{
		case NotCreated:
			result = DestroyOnlineDiaryResult.ErrorDiaryDoesNotExist;
			break;
			
		case Creating:
			result = DestroyOnlineDiaryResult.ErrorDiaryBeingCreated;
			break;
			
		case Created:
			assert m_oDestroyDiaryRequest == null;
			assert m_oDestroyDiaryRequest == null;
			assert hasOnlineDiary() == true;
			
			m_oDestroyDiaryRequest = new DataModelDestroyOnlineDiaryRequest();
			m_oDestroyDiaryRequest.addListener(this);
			// If starting fails, the state stays Created and no notification is sent.
			if(!m_oDestroyDiaryRequest.start())
			{
				m_oDestroyDiaryRequest.removeListener(this);
				m_oDestroyDiaryRequest = null;
				result = DestroyOnlineDiaryResult.ErrorRequestFailed;
			}
			else
			{
				if (m_oOnlineDiaryStateChangeListenerSet.hasListeners())
					m_oOnlineDiaryStateChangeListenerSet.invokeMethodOnAllListeners("onOnlineDiaryStateChanged");
				
				result = DestroyOnlineDiaryResult.SuccessRequestPending;
			}
			
			break;
			
		case Destroying:
			// A repeated call while a destruction is pending joins it.
			result = DestroyOnlineDiaryResult.SuccessRequestPending;
			break;
			
		default:
			result = DestroyOnlineDiaryResult.ErrorInternalError;
			break;
		}
		
		return result;
	}
	
	/** Gets the Online Diary URL key. */
	public String onlineDiaryUrlKey()
	{
		// The key is read from the default shared preferences once and then cached; a missing
		// entry becomes "", so the cache is no longer null. This requires MainActivity.instance()
		// to be set.
		if(m_szOnlineDiaryUrlKey == null)
		{
			m_szOnlineDiaryUrlKey = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance().getApplicationContext()).getString("onlineDiaryUrlKey", "");
			if(m_szOnlineDiaryUrlKey == null)
				m_szOnlineDiaryUrlKey = "";
		}
		return m_szOnlineDiaryUrlKey;
	}
	
	/** Gets the URL for the Online Diary, according to the registration. <p/>
	 *  If the user has not registered a diary, this method returns an empty string.
	 *  If a diary has been registered even if it does not exist then a URL is returned. */ 
	public String onlineDiaryUrl()
	{
		String szUrlKey = onlineDiaryUrlKey();
		// For example, key "abc" gives the base URL followed by "/abc". An empty key gives "".
		return (StringUtils.isNullOrEmpty(szUrlKey) ? "" : Globals.GardevelDiaryPublicBaseURL + "/" + szUrlKey);
	}
	
	/** Returns true if the user has an active Online Diary. */
	public boolean hasOnlineDiary()
	{
		String szUrlKey = onlineDiaryUrlKey();
		// Based only on the locally stored key, not on whether the diary exists on the server.
		return (!StringUtils.isNullOrEmpty(szUrlKey));
	}
	
	//
	// PRIVATE METHODS
	//
	
	private void setOnlineDiaryUrlKey(String szKey)
	{
		boolean bStateChanged = false;
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance().getApplicationContext());
		SharedPreferences.Editor e = p.edit();
		
		// A null key removes the preference entry. After that the cached value is null, so the
		// next read reloads it from preferences.
		if(szKey == null)
		{
			if(!StringUtils.isNullOrEmpty(m_szOnlineDiaryUrlKey))
				bStateChanged = true;
			
			e.remove("onlineDiaryUrlKey");
		}
		else
		{
			if(StringUtils.isNullOrEmpty(m_szOnlineDiaryUrlKey))
				bStateChanged = true;
			
			e.putString("onlineDiaryUrlKey",szKey);
		}
		
		// The key is committed before the cache is updated and before the listeners are notified.
		e.commit();
		
		m_szOnlineDiaryUrlKey = szKey;
		
		// State listeners fire only when the key goes from non-empty to null or from empty to
		// non-null. Replacing one key with another does not notify them.
		if(bStateChanged && m_oOnlineDiaryStateChangeListenerSet.hasListeners())
			m_oOnlineDiaryStateChangeListenerSet.invokeMethodOnAllListeners("onOnlineDiaryStateChanged");
	}
	
	@Override
	public void onDataModelRequestCompleted(DataModelRequest oRequest)
	{
		// Create Online Diary Request
		
		if(oRequest.getClass() == DataModelCreateOnlineDiaryRequest.class)
		{
			// The request has completed
			
			DataModelCreateOnlineDiaryRequest r = (DataModelCreateOnlineDiaryRequest) oRequest;
			assert r == m_oCreateDiaryRequest;
			
			// The field is cleared before listeners are notified, so the state they read already
			// reflects the outcome.
			m_oCreateDiaryRequest = null;
			
			// Notify the listeners
			
			if(!r.succeeded)
			{
				if(m_oOnlineDiaryCreationListenerSet.hasListeners())
					m_oOnlineDiaryCreationListenerSet.invokeMethodOnAllListeners("onOnlineDiaryCreationFailed",r.error);
			}
			else
			{
				assert !StringUtils.isNullOrEmpty(r.urlKey);
				// The key is stored before the creation listeners run, so they see the Created
				// state.
				setOnlineDiaryUrlKey(r.urlKey);
				
				if(m_oOnlineDiaryCreationListenerSet.hasListeners())
					m_oOnlineDiaryCreationListenerSet.invokeMethodOnAllListeners("onOnlineDiaryCreationCompleted");
			}
		}
		
		// Destroy Online Diary Request
		
		else if(oRequest.getClass() == DataModelDestroyOnlineDiaryRequest.class)
		{
			// The request has completed
			
			DataModelDestroyOnlineDiaryRequest r = (DataModelDestroyOnlineDiaryRequest) oRequest;
			assert r == m_oDestroyDiaryRequest;
			
			m_oDestroyDiaryRequest = null;
			
			// Notify the listeners
			
			if(!r.succeeded)
			{
				if(m_oOnlineDiaryDestructionListenerSet.hasListeners())
					m_oOnlineDiaryDestructionListenerSet.invokeMethodOnAllListeners("onOnlineDiaryDestructionFailed",r.error);
			}
			else
			{
				// The diary is destroyed
				
				setOnlineDiaryUrlKey(null);
				
				// Notify the listeners
				
				if(m_oOnlineDiaryDestructionListenerSet.hasListeners())
					m_oOnlineDiaryDestructionListenerSet.invokeMethodOnAllListeners("onOnlineDiaryDestructionCompleted");
			}
		}
	}
}
