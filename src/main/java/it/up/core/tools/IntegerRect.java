/*
 * Keeps a rectangle as public integer position and size fields, with no checks, so negative sizes
 * stay as given.
 */
package it.up.core.tools;

/*
 * The IntegerRect class contains position and size fields to represent rectangular areas.
 */

public class IntegerRect
{
	public int x, y, width, height;
	public IntegerRect() {}
	public IntegerRect(int x, int y, int w, int h) { this.x = x; this.y = y; width = w; height = h; }
}
