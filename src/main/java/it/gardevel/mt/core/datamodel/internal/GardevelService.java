/*
 * Runs data model requests as JSON HTTP requests and routes each reply back to its request.
 * startRequest lets the request fill a JsonHttpRequest that is tagged with it and listened to by
 * this service, then tracks it in m_oActiveRequests and queues it. onHttpRequestCompleted uses the
 * tag to untrack it and hand over the response, while abortRequest untracks it and reports
 * failure. At most one login request is kept in m_oLoginRequest. cleanup leaves the list and queue
 * null, so it must come last.
 */
package it.gardevel.mt.core.datamodel.internal;

import android.content.Context;

import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.request.DataModelLoginRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.up.core.i18n.I18n;
import it.up.core.net.http.HttpRequest;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.net.request.RequestQueue;

import java.util.ArrayList;

/** Represents the data model for the Gardevel service. */
public class GardevelService implements HttpRequest.HttpRequestCompletionListener
{
	//
	// PRIVATE DATA
	//
	
	private Context                    m_oContext;
	private RequestQueue               m_oRequestQueue;
	private DataModelLoginRequest      m_oLoginRequest = null;
	private ArrayList<DataModelRequest> m_oActiveRequests;
	
	//
	// LIFECYCLE
	//
	
	public GardevelService(Context oContext)
	{
		m_oContext = oContext;
		m_oRequestQueue = new RequestQueue();
		m_oActiveRequests = new ArrayList<DataModelRequest>();
	}
	
	public void cleanup()
	{
		// Abort the pending requests without removing their listeners.
		
		abortAllRequests(false);
		
		// ----- Cleanup -----
		
		if(m_oLoginRequest != null)
		{
			m_oLoginRequest.abort(false);
			m_oLoginRequest = null;
		}
		
		m_oActiveRequests = null;
		
		// Request queue
		
		m_oRequestQueue.abortAllRequests();
		m_oRequestQueue = null;
	}
	
	//
	// PUBLIC METHODS
	//
	
	public void abortAllRequests(boolean bRemoveListeners)
	{
		ArrayList<DataModelRequest> oActiveRequests = new ArrayList<DataModelRequest>();
		// A copy is iterated so the loop is unaffected if an abort changes m_oActiveRequests.
		oActiveRequests.addAll(m_oActiveRequests);
		
		for(int i=0; i < oActiveRequests.size(); i++)
		{
			DataModelRequest r = oActiveRequests.get(i);
			r.abort(bRemoveListeners);
		}
		
		m_oActiveRequests.clear();
	}
	
	//
	// LOW LEVEL REQUEST FACTORIES
	//
	
	public void startLoginRequest()
	{
		// Only one login request may be pending; a second call just logs.
		if(m_oLoginRequest != null)
		{
			MT.log("ERROR: GardevelServiceInterface.startLoginRequest() called, but the request is already pending!");
		}
		else
		{
			m_oLoginRequest = new DataModelLoginRequest();
			if(!startRequest(m_oLoginRequest))
			{
				MT.log("ERROR: Failed to start the login request");
				m_oLoginRequest = null;
			}
		}
	}
	
	public boolean startRequest(DataModelRequest oRequest)
	{
		boolean bStarted = true;
		
		JsonHttpRequest r = new JsonHttpRequest(m_oContext);
		r.setCompletionListener(this);
		r.setUserTag(oRequest);
		// If the request cannot build its HTTP request, nothing is tracked or queued and false is
		// returned.
		if(!oRequest.buildHttpRequest(r))
		{
			bStarted = false;
		}
		else
		{
			oRequest.httpRequest = r;
			m_oActiveRequests.add(oRequest);
			m_oRequestQueue.addRequest(r);
		}
		
		return bStarted;
	}
	
	public void abortRequest(DataModelRequest oRequest)
	{
		if(oRequest != null)
		{
			// Forget the login request
			
			if(oRequest == m_oLoginRequest)
				m_oLoginRequest = null;
			
			// Remove it from the HTTP service
			
			HttpRequest r = oRequest.httpRequest;
			if(r != null)
			{
				// Clearing the tag and listener before the abort keeps the aborted HTTP request
				// from being mapped back to oRequest.
				r.setUserTag(null);
				r.setCompletionListener(null);
				r.abort(true);
				oRequest.httpRequest = null;
			}
			m_oActiveRequests.remove(oRequest);
			
			// Notify that the request failed
			
			oRequest.requestFailed(I18n.trc("Request aborted","GardevelService"));
		}
	}
	
	//
	// HTTP REQUEST COMPLETION LISTENER
	// 
	
	@Override
	public void onHttpRequestCompleted(HttpRequest oRequest)
	{
		if(oRequest == null)
		{
			MT.log("ERROR: Internal error: null request completed!");
		}
		else
		{
			// Get the associated request
			
			DataModelRequest req = (DataModelRequest) oRequest.userTag();
			// An untagged HTTP request cannot be matched to a data model request, so it is only
			// logged.
			if(req == null)
			{
				MT.log("ERROR: Internal error: request completed without user tag");
			}
			else
			{
				// Unlink the request
				
				oRequest.setUserTag(null);
				oRequest.setCompletionListener(null);
				assert req.httpRequest == oRequest;
				
				if(req == m_oLoginRequest)
					m_oLoginRequest = null;
				
				m_oActiveRequests.remove(req);
				
				// Handle the response
				
				req.handleHttpResponse(req.httpRequest);
				req.httpRequest = null;
			}
		}
	}
}
