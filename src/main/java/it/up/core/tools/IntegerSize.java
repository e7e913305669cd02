package it.up.core.tools;

/*
 * The IntegerSize class contains width and height fields to represent sizes of rectangular areas.
 */

public class IntegerSize
{
	/**
	 * Public fields with no checks; the default constructor leaves both at 0.
	 */
	public int width, height;
	public IntegerSize() {}
	public IntegerSize(int w, int h) { width = w; height = h; }
}
