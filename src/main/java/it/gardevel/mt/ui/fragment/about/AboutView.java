/*
 * Static screen showing a logo image centred inside a white grid view that keeps a half-centimetre
 * margin and swallows all touches.
 */
package it.gardevel.mt.ui.fragment.about;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import it.gardevel.mt.terredimantova2.R;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

public class AboutView extends GridLayoutView
	{
	public AboutView (Context context, AboutFragment oFragment)
		{
		super (context);
		Display dpy = Display.instance (getContext ());

		ImageView iv = new ImageView (context);
		// CENTER_INSIDE scales the logo down to fit but never enlarges it.
		iv.setScaleType (ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource (R.drawable.logomantova);
		addView (iv, 0, 0);

		setMargin (dpy.centimetersToPixels (0.5f));
		setBackgroundColor (0xffffffff);
		}

	/**
	 * Returning true consumes every touch so it doesn't reach views behind this one.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent ev)
		{
		return true;
		}
	}
