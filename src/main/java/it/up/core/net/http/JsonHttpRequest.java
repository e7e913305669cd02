/*
 * Parses the body of a successful HTTP response as a JSON object. A missing, empty or unparsable
 * body becomes a failed result with a translated error message. jsonObject() stays null unless
 * parsing succeeded or an empty response was allowed.
 */
package it.up.core.net.http;

import android.content.Context;

import it.up.core.i18n.I18n;
import it.up.core.json.JsonObject;
import it.up.core.utils.StringUtils;

import java.io.UnsupportedEncodingException;

public class JsonHttpRequest extends HttpRequest
{
	private JsonObject m_oJsonObject;
	private boolean m_bAllowEmptyResponse;
	
	public JsonHttpRequest(Context oContext)
	{
		super(oContext);
		m_oJsonObject = null;
		m_bAllowEmptyResponse = false;
	}
	
	/**
	 * When true, a null or empty body yields an empty object instead of a failure.
	 */
	public void setAllowEmptyResponse(boolean bAllow) { m_bAllowEmptyResponse = bAllow; }
	
	public JsonObject jsonObject() { return m_oJsonObject; }
	
	@Override
	protected void onBackgroundThreadPostProcessOutputData(PostProcessDataParams oParams)
	{
		if (oParams.eResult == Result.Succeded) {
			if (oParams.oOutputData == null) {
				if (m_bAllowEmptyResponse)
					m_oJsonObject = JsonObject.parse("{}");
				else {
					oParams.eResult = Result.Failed;
					oParams.szError = I18n.trc("The server didn't provide any output data", "JsonHttpRequest");
				}
			} else {
				String szResult;
				try {
					// Bytes are decoded as UTF-8; if that charset is unsupported, the platform
					// default charset is used instead.
					szResult = oParams.oOutputData.toString("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					szResult = oParams.oOutputData.toString();
				}
				if (StringUtils.isNullOrEmpty(szResult)) {
					if (m_bAllowEmptyResponse)
						m_oJsonObject = JsonObject.parse("{}");
					else {
						oParams.eResult = Result.Failed;
						oParams.szError = I18n.trc("The server response is empty", "JsonHttpRequest");
					}					
				} else {
					m_oJsonObject = JsonObject.parse(szResult);
					// A null parse result means the text was not a valid JSON object.
					if (m_oJsonObject == null) {
						oParams.eResult = Result.Failed;
						oParams.szError = I18n.trc("The server response is not a valid JSON object", "JsonHttpRequest");
					}
				}
			}
		}
	}
}
