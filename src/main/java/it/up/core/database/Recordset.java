/*
 * Abstract read cursor over query results: callers advance with read, then fetch the current row's
 * columns by name or index, and each one-argument getter forwards to its abstract two-argument
 * form with a fixed default (empty string, -1 or 0).
 */
package it.up.core.database;

public abstract class Recordset
{
	/**
	 * SQLiteDatabase.userVersion calls this once and reads column 0 only when it returns true.
	 */
	public abstract boolean read();

	public abstract void close();

	public abstract String stringField(String szNameOrIndex, String szDefaultVal);

	public String stringField(String szNameOrIndex)
	{
		return stringField(szNameOrIndex, "");
	}

	public abstract int intField(String szNameOrIndex, int iDefaultVal);

	public abstract int intField(int iIndex, int iDefaultVal);

	public int intField(String szNameOrIndex)
	{
		return intField(szNameOrIndex, -1);
	}

	public int intField(int iIndex)
	{
		return intField(iIndex, -1);
	}

	public abstract long longField(String szNameOrIndex, long lDefaultVal);

	public long longField(String szNameOrIndex)
	{
		return longField(szNameOrIndex, -1);
	}

	public abstract double doubleField(String szNameOrIndex, double dDefaultVal);

	public double doubleField(String szNameOrIndex)
	{
		return doubleField(szNameOrIndex, 0.0);
	}

	public abstract float floatField(String szNameOrIndex, float fDefaultVal);

	public float floatField(String szNameOrIndex)
	{
		return floatField(szNameOrIndex, 0);
	}
}
