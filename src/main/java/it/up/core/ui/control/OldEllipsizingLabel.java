/*
 * Adds a two-argument setTypeface that makes a styled typeface with Typeface.create and passes it
 * to the one-argument setTypeface.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The EllipsizingLabel under its older name, with TextView's setTypeface(Typeface,int).
 */
public class OldEllipsizingLabel extends EllipsizingLabel
{
	public OldEllipsizingLabel(Context context)
	{
		super(context);
	}

	public void setTypeface(Typeface t, int iStyle)
	{
		setTypeface(Typeface.create(t, iStyle));
	}
}
