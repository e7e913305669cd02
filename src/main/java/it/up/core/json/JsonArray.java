/*
 * Wraps an org.json array so that callers read entries by index without handling JSONException.
 * parse turns text into a wrapper, and objectEntry and arrayEntry return nested wrappers. The
 * typed getters return a default (the caller's, or false, 0 or an empty string) whenever the
 * underlying get throws, as for an out-of-range index or an entry of another kind. Only parse
 * reports failure: it prints the stack trace and returns null.
 */
package it.up.core.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArray
{
	/**
	 * Set once by the constructor and read by every method, so it must not be null.
	 */
	JSONArray m_oArray = null;
	
	public static JsonArray parse( String szJSON )
	{
		JSONArray o;
		
		try
		{
			o = new JSONArray( szJSON );
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return
			new JsonArray( o );
	}

	public JsonArray( JSONArray oArray )
	{
		m_oArray = oArray;
	}
	
	@Override
	public String toString()
	{
		return
			m_oArray.toString();
	}
	
	public int count()
	{
		return
			m_oArray.length();
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range or the entry is not an
	 * object, so callers must check the result.
	 */
	public JsonObject objectEntry( int iIndex )
	{
		JsonObject object = null;
		JSONObject o;
		
		try
		{
			o =
				m_oArray.getJSONObject( iIndex );
		}
		catch (JSONException e)
		{
			return
				object;
		}
		
		object =
			new JsonObject( o );
		
		return
			object;
	}

	public JsonArray arrayEntry( int iIndex )
	{
		JsonArray array = null;
		JSONArray o;
		
		try
		{
			o =
				m_oArray.getJSONArray( iIndex );
		}
		catch (JSONException e)
		{
			return
				array;
		}
		
		array =
			new JsonArray( o );
		
		return
			array;
	}

	public String stringEntry( int iIndex )
	{
		return
			stringEntry( iIndex, "" );
	}
	
	public String stringEntry( int iIndex, String szDefault )
	{
		String szRet;
		
		try
		{
			szRet =
				m_oArray.getString( iIndex );
		}
		catch (JSONException e)
		{
			szRet =
				szDefault;
		}
		
		return
			szRet;
	}

	public boolean booleanEntry( int iIndex )
	{
		return
			booleanEntry( iIndex, false );
	}
	
	/**
	 * bRet starts as the default, so the empty catch leaves the default as the result.
	 */
	public boolean booleanEntry( int iIndex, boolean bDefault )
	{
		boolean bRet = bDefault;
		
		try
		{
			bRet =
				m_oArray.getBoolean( iIndex );
		}
		catch (JSONException e)
		{
		}
		
		return
			bRet;
	}

	public int intEntry( int iIndex )
	{
		return
			intEntry( iIndex, 0 );
	}
	
	public int intEntry( int iIndex, int iDefault )
	{
		int iRet = iDefault;
		
		try
		{
			iRet =
				m_oArray.getInt( iIndex );
		}
		catch (JSONException e)
		{
		}
		
		return
			iRet;
	}

	public double doubleEntry( int iIndex )
	{
		return
			doubleEntry( iIndex, 0d );
	}
	
	public double doubleEntry( int iIndex, double dDefault )
	{
		double dRet = dDefault;
		
		try
		{
			dRet =
				m_oArray.getDouble( iIndex );
		}
		catch (JSONException e)
		{
		}
		
		return
			dRet;
	}
}
