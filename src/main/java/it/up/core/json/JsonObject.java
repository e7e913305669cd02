/*
 * Wraps an org.json object so that callers read fields by name with defaults instead of
 * exceptions. parse builds the wrapper from text; on malformed input it prints the stack trace and
 * returns null. objectField and arrayField return nested wrappers, or null when the field does not
 * hold one. The typed getters first skip fields that isNull reports as missing or JSON null, then
 * fall back to the default if the get throws. The subObject helpers chain objectField with a typed
 * getter: on {"a":{"b":3}}, ("a","b") gives 3, and a missing level at either depth gives the
 * default.
 */
package it.up.core.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject
{
	/**
	 * Every method dereferences this field, so the constructor must receive a non-null object.
	 */
	private JSONObject m_oObject = null;
	
	public static JsonObject parse( String szJSON )
	{
		JSONObject o;
		
		try
		{
			o = new JSONObject( szJSON );
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return
			new JsonObject( o );
	}

	public JsonObject( JSONObject oObject )
	{
		m_oObject = oObject;
	}
	
	@Override
	public String toString()
	{
		return
			m_oObject.toString();
	}
	
	/**
	 * Returns null when the field is absent or not an object, and the subObject helpers rely on
	 * that null to choose their default.
	 */
	public JsonObject objectField( String szName )
	{
		JsonObject object = null;
		JSONObject o;
		
		try
		{
			o =
				m_oObject.getJSONObject( szName );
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

	public JsonArray arrayField( String szName )
	{
		JsonArray array = null;
		JSONArray o;
		
		try
		{
			o =
				m_oObject.getJSONArray( szName );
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

	public String stringField( String szName )
	{
		return
			stringField( szName, "" );
	}
	
	/**
	 * The default is set before the isNull check, so an absent key, a JSON null and a value that
	 * getString rejects all return szDefault. Through the one-argument overload that default is an
	 * empty string.
	 */
	public String stringField( String szName, String szDefault )
	{
		String szRet;
		
		szRet =
			szDefault;
		
		if ( !m_oObject.isNull( szName ) )
			try
			{
				szRet =
					m_oObject.getString( szName );
			}
			catch (JSONException e)
			{
			}
		
		return
			szRet;
	}

	public boolean booleanField( String szName )
	{
		return
			booleanField( szName, false );
	}
	
	public boolean booleanField( String szName, boolean bDefault )
	{
		boolean bRet = bDefault;
		
		if ( !m_oObject.isNull( szName ) )
			try
			{
				bRet =
					m_oObject.getBoolean( szName );
			}
			catch (JSONException e)
			{
			}
		
		return
			bRet;
	}

	public int intField( String szName )
	{
		return
			intField( szName, 0 );
	}
	
	public int intField( String szName, int iDefault )
	{
		int iRet = iDefault;
		
		if ( !m_oObject.isNull( szName ) )
			try
			{
				iRet =
					m_oObject.getInt( szName );
			}
			catch (JSONException e)
			{
			}
		
		return
			iRet;
	}

	public long longField( String szName )
	{
		return
			longField( szName, 0 );
	}
	
	/**
	 * Follows the same pattern as intField, but reads the value through getLong.
	 */
	public long longField( String szName, long lDefault )
	{
		long lRet = lDefault;
		
		if ( !m_oObject.isNull( szName ) )
			try
			{
				lRet =
					m_oObject.getLong( szName );
			}
			catch (JSONException e)
			{
			}
		
		return
			lRet;
	}

	public double doubleField( String szName )
	{
		return
			doubleField( szName, 0d );
	}
	
	public double doubleField( String szName, double dDefault )
	{
		double dRet = dDefault;
		
		if ( !m_oObject.isNull( szName ) )
			try
			{
				dRet =
					m_oObject.getDouble( szName );
			}
			catch (JSONException e)
			{
			}
		
		return
			dRet;
	}

	public String subObjectStringField( String szObjectName, String szFieldName, String szDefault )
	{
		JsonObject o;
		
		o =
			objectField( szObjectName );
		
		// A missing or non-object parent returns the default without reading szFieldName; for
		// example, on {"a":5} the call ("a","b","x") returns "x".
		return
			o != null ? o.stringField( szFieldName, szDefault ) : szDefault;
	}
	
	public String subObjectStringField( String szObjectName, String szFieldName )
	{
		return
			subObjectStringField( szObjectName, szFieldName, "" );
	}
	
	public int subObjectIntField( String szObjectName, String szFieldName, int iDefault )
	{
		JsonObject o;
		
		o =
			objectField( szObjectName );
		
		return
			o != null ? o.intField( szFieldName, iDefault ) : iDefault;
	}
	
	public int subObjectIntField( String szObjectName, String szFieldName )
	{
		return
			subObjectIntField( szObjectName, szFieldName, 0 );
	}
	
	public long subObjectLongField( String szObjectName, String szFieldName, long lDefault )
	{
		JsonObject o;
		
		o =
			objectField( szObjectName );
		
		return
			o != null ? o.longField( szFieldName, lDefault ) : lDefault;
	}
	
	public long subObjectLongField( String szObjectName, String szFieldName )
	{
		return
			subObjectLongField( szObjectName, szFieldName, 0 );
	}
	
	public double subObjectDoubleField( String szObjectName, String szFieldName, double dDefault )
	{
		JsonObject o;
		
		o =
			objectField( szObjectName );
		
		return
			o != null ? o.doubleField( szFieldName, dDefault ) : dDefault;
	}
	
	public double subObjectDoubleField( String szObjectName, String szFieldName )
	{
		return
			subObjectDoubleField( szObjectName, szFieldName, 0 );
	}
}
