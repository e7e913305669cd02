// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.Response.
// getError() is null on success.
package com.facebook;

public class Response
{
  private final Request m_oRequest;
  private final FacebookRequestError m_oError;

  Response(Request request, FacebookRequestError error)
  {
    m_oRequest = request;
    m_oError = error;
  }

  public FacebookRequestError getError()
  {
    return m_oError;
  }

  public Request getRequest()
  {
    return m_oRequest;
  }
}
