/*
 * Abstract database backend: subclasses implement connection and SQL operations and report
 * failures through setLastError, which callers read back with lastError.
 */
package it.up.core.database;

import it.up.core.utils.StringUtils;

import java.util.HashMap;

public abstract class Database
{
	private String	m_szLastError	= "";

	protected void setLastError(String szError)
	{
		m_szLastError = szError;
	}

	public String lastError()
	{
		return m_szLastError;
	}

	public abstract boolean open(String szFileName);

	public abstract void close();

	public abstract Recordset query(String szSql);

	public abstract boolean execute(String szSql);

	public abstract String quote(String szString);

	/**
	 * Splits on commas; SQLiteDatabase.open looks up the file or filename key in the result.
	 */
	protected HashMap<String, String> parseConnectionString(String szString)
	{
		return StringUtils.splitKeyValueString(szString, ",");
	}
}
