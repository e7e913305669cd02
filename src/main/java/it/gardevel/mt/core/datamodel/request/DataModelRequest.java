/*
 * Base for data-service requests. A subclass names itself through requestType, fills a
 * JsonHttpRequest in buildHttpRequest and interprets the reply in handleHttpResponse, while start
 * and abort pass the request to DataModel. Completion goes through requestSucceeded or
 * requestFailed. Each of these sets succeeded and error, drops httpRequest and notifies the
 * registered listeners.
 */
package it.gardevel.mt.core.datamodel.request;

import it.gardevel.mt.core.datamodel.DataModel;
import it.up.core.net.http.JsonHttpRequest;
import it.up.core.tools.ListenerSet;

public abstract class DataModelRequest
{
  /*========================
    === Subclasses        ==
    ========================*/

  public interface OnDataModelRequestListener
  {
    public void onDataModelRequestCompleted(DataModelRequest r);
  }


  /*========================
    === Member data       ==
    ========================*/

  public JsonHttpRequest httpRequest = null;
  public boolean succeeded;
  public String error;

  /**
   * Set to null by cleanup. addListener and removeListener use it without a null check, so they
   * must not be called after cleanup.
   */
  private ListenerSet<OnDataModelRequestListener> m_oListenerSet = null;


  /*========================
    === Constructors      ==
    ========================*/

  public DataModelRequest()
  {
    //  Create the listeners set
    m_oListenerSet = new ListenerSet<OnDataModelRequestListener>();
  }


  /*========================
    === Destructor        ==
    ========================*/

  @Override
  public void finalize() throws Throwable
  {
    super.finalize();
    cleanup();
  }


  /*========================
    === Service functions ==
    ========================*/

  public void cleanup()
  {
    //  Clean up the listener set
    if (m_oListenerSet != null)
    {
      m_oListenerSet.clear();
      m_oListenerSet = null;
    }
  }


  public boolean start()
  { return DataModel.instance().startRequest(this); }


  /**
   * Passing true clears the listeners before DataModel aborts the request, so they receive no
   * completion notice afterwards.
   */
  public void abort(boolean bRemoveListeners)
  {
    //  Clean up the listener set if requested
    if (bRemoveListeners && (m_oListenerSet != null))
      m_oListenerSet.clear();

    //  Abort the request
    DataModel.instance().abortRequest(this);
  }


  /*========================
    === Listener methods  ==
    ========================*/

  public void addListener(OnDataModelRequestListener oListener)
  { m_oListenerSet.addListener(oListener); }

  public void removeListener(OnDataModelRequestListener oListener)
  { m_oListenerSet.removeListener(oListener); }
  
  
  /*========================
    === Abstract methods  ==
    ========================*/

  public abstract String requestType();
  public abstract boolean buildHttpRequest(JsonHttpRequest r);
  public abstract void handleHttpResponse(JsonHttpRequest r);


  /*========================
    === Status methods    ==
    ========================*/

  public void requestSucceeded()
  {
    // error is reset so that a success never carries an earlier failure text.
    this.error = "";
    this.succeeded = true;
    this.httpRequest = null;
    invokeOnDataModelRequestCompleted();
  }

  public void requestFailed(String szError)
  {
    this.error = szError;
    this.succeeded = false;
    this.httpRequest = null;
    invokeOnDataModelRequestCompleted();
  }

  public void invokeOnDataModelRequestCompleted()
  {
    // Listeners are called through the method name given as a string, which must match the
    // interface method. After cleanup, no listener is notified.
    if (m_oListenerSet != null)
      m_oListenerSet.invokeMethodOnAllListeners("onDataModelRequestCompleted", this);
  }
}
