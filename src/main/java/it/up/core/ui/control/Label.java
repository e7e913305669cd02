package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A TextView that may look like a readonly EditText.
 * 
 * Calling forceTextEditorAppearance copies text size, text color and typeface from a reference
 * EditText created for the current context.
 */
public class Label extends TextView
{
	private static EditText m_oReferenceEditText = null;
	private static Context m_oReferenceContext = null;

	public Label(Context context) 
	{
		super(context);
	}

	public Label(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Label(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * The size is copied in px so it is not scaled twice. The text colour is copied only from
	 * Honeycomb on, and the typeface only when non-null.
	 */
	public void forceTextEditorAppearance()
	{
		// The reference EditText is reused until a Label with a different Context asks for it.
		if (
				m_oReferenceEditText == null ||
				m_oReferenceContext != getContext()
		)
		{
			m_oReferenceContext = getContext();
			m_oReferenceEditText = new EditText(m_oReferenceContext);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, m_oReferenceEditText.getTextSize());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setTextColor(m_oReferenceEditText.getTextColors());
		Typeface tf = m_oReferenceEditText.getTypeface();
		if (tf != null)
			setTypeface(tf, tf.getStyle());
	}

}
