package it.up.core.tools;

/*
 * The FloatSize class contains width and height fields to represent sizes of rectangular areas.
 */

public class FloatSize
{
	/**
	 * Public fields with no checks; the default constructor leaves both at 0.
	 */
	public float width, height;
	public FloatSize() {}
	public FloatSize(float w, float h) { width = w; height = h; }
}
