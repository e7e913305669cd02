/*
 * Reads the rows of a SQLite cursor through the Recordset interface. read moves to the next row
 * and close releases the cursor, after which read returns false and every field getter returns its
 * default. Each getter looks up the column by name or index text and falls back to the caller's
 * default for a missing column, a NULL value or a cursor error.
 */
package it.up.core.database.sqlite;

import android.database.Cursor;
import it.up.core.database.Recordset;

public class SQLiteRecordset extends Recordset
{
	private Cursor	m_oCursor;

	public SQLiteRecordset(SQLiteDatabase oDatabase, Cursor oCursor)
	{
		m_oCursor = oCursor;
	}

	@Override
	public boolean read()
	{
		// Before the first row the cursor is positioned before it, so the first read moves onto
		// row 0.
		return (m_oCursor != null) && m_oCursor.moveToNext();
	}

	@Override
	public void close()
	{
		if (m_oCursor != null) m_oCursor.close();
		m_oCursor = null;
	}

	/**
	 * The column named, else the index written as text; -1 when neither is there or the value is
	 * NULL, so that the callers give their default.
	 */
	private int columnIndex(String szNameOrIndex)
	{
		if (m_oCursor == null) return -1;
		// getColumnIndex gives -1 for an unknown name, and only then is the text tried as a
		// number. With columns "id" and "name", "1" finds no column named "1" and gives index 1,
		// while "9" and "x" give -1.
		int iIndex = m_oCursor.getColumnIndex(szNameOrIndex);
		if (iIndex < 0)
		{
			try
			{
				iIndex = Integer.parseInt(szNameOrIndex);
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
		// Index 1 of a two-column row is valid; index 2, or a NULL in column 1, gives -1 and so
		// the default.
		if ((iIndex < 0) || (iIndex >= m_oCursor.getColumnCount()) || m_oCursor.isNull(iIndex)) return -1;
		return iIndex;
	}

	@Override
	public String stringField(String szNameOrIndex, String szDefaultVal)
	{
		int iIndex = columnIndex(szNameOrIndex);
		try
		{
			// A conversion exception thrown by the cursor is caught, so the getters return the
			// default instead of throwing.
			return iIndex < 0 ? szDefaultVal : m_oCursor.getString(iIndex);
		}
		catch (Exception e)
		{
			return szDefaultVal;
		}
	}

	@Override
	public int intField(String szNameOrIndex, int iDefaultVal)
	{
		int iIndex = columnIndex(szNameOrIndex);
		try
		{
			return iIndex < 0 ? iDefaultVal : m_oCursor.getInt(iIndex);
		}
		catch (Exception e)
		{
			return iDefaultVal;
		}
	}

	@Override
	public int intField(int iIndex, int iDefaultVal)
	{
		// The index goes through its text form, so a column whose name is that number is chosen
		// before the position.
		return intField(Integer.toString(iIndex), iDefaultVal);
	}

	@Override
	public long longField(String szNameOrIndex, long lDefaultVal)
	{
		int iIndex = columnIndex(szNameOrIndex);
		try
		{
			return iIndex < 0 ? lDefaultVal : m_oCursor.getLong(iIndex);
		}
		catch (Exception e)
		{
			return lDefaultVal;
		}
	}

	@Override
	public double doubleField(String szNameOrIndex, double dDefaultVal)
	{
		int iIndex = columnIndex(szNameOrIndex);
		try
		{
			return iIndex < 0 ? dDefaultVal : m_oCursor.getDouble(iIndex);
		}
		catch (Exception e)
		{
			return dDefaultVal;
		}
	}

	@Override
	public float floatField(String szNameOrIndex, float fDefaultVal)
	{
		int iIndex = columnIndex(szNameOrIndex);
		try
		{
			return iIndex < 0 ? fDefaultVal : m_oCursor.getFloat(iIndex);
		}
		catch (Exception e)
		{
			return fDefaultVal;
		}
	}
}
