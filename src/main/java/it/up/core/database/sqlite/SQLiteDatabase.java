package it.up.core.database.sqlite;

import android.database.Cursor;

import it.up.core.database.Database;
import it.up.core.database.Recordset;

import java.util.HashMap;

public class SQLiteDatabase extends Database
{
	private android.database.sqlite.SQLiteDatabase	m_oDb		= null;

	@Override
	public boolean open(String szFileName)
	{
		boolean bRet = false;

		// Reopening on the same instance releases the old handle first, so it is not left open.
		if (m_oDb != null) close();

		HashMap<String, String> hParams = parseConnectionString(szFileName);
		String szFile = hParams.get("file");
		// file takes precedence over filename when both keys are given.
		if (szFile == null) szFile = hParams.get("filename");

		try
		{
			m_oDb = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(szFile, null);
			bRet = true;
		}
		catch (Exception e)
		{
			setLastError("Failed to open the database: " + e.getLocalizedMessage());
			m_oDb = null;
		}
		return bRet;
	}

	@Override
	public void close()
	{
		if (m_oDb != null)
		{
			try
			{
				m_oDb.close();
			}
			catch (Exception e)
			{
			}
			m_oDb = null;
		}

	}

	@Override
	public Recordset query(String szSql)
	{
		SQLiteRecordset oRs = null;

		if (m_oDb == null) setLastError("Database is not open");
		else
		{
			Cursor oCursor;
			try
			{
				oCursor = m_oDb.rawQuery(szSql, null);
			}
			catch (Exception e)
			{
				setLastError("Query failed: " + e.getLocalizedMessage());
				return oRs;
			}
			if (oCursor != null)
			{
				oRs = new SQLiteRecordset(this, oCursor);
			}
			else setLastError("The query returned no result");
		}
		return oRs;
	}

	@Override
	public boolean execute(String szSql)
	{
		boolean bResult = false;
		if (m_oDb == null) setLastError("Database is not open");
		else
		{
			try
			{
				m_oDb.execSQL(szSql);
				bResult = true;
			}
			catch (Exception e)
			{
				setLastError("SQL Execution failed: " + e.getLocalizedMessage());
			}
		}
		return bResult;
	}

	@Override
	public String quote(String szString)
	{
		// Doubles single quotes for use inside a '...' SQL literal, e.g. it's becomes it''s; the
		// caller adds the surrounding quotes.
		return szString.replace("'", "''");
	}

	public int userVersion()
	{
		int val = -1;
		Recordset oRs = this.query("PRAGMA user_version");
		if (oRs != null)
		{

			if (oRs.read() == false)
			{
				oRs.close();
				setLastError("Pragma user_version query did not return any records");
			}
			else
			{
				val = oRs.intField(0);
				oRs.close();
			}

		}
		return val;

	}

	public boolean setUserVersion(int iNewUserVersion)
	{
		return this.execute("PRAGMA user_version=" + Integer.toString(iNewUserVersion));
	}
}
