package it.up.core.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import it.up.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * Custom-drawn label that wraps at spaces and newlines. When the text does not fit within the max
 * lines or the height, it ends with "...".
 */
public class EllipsizingLabel extends View
{
	private TextPaint m_oPaint = null;
	private String m_szText = "";
	/**
	 * Up to 5 layouts, keyed by the content width and height they were computed for. Anything that
	 * changes line breaking must clear this cache: text, size, typeface, padding or max lines.
	 * Colour and gravity changes only redraw.
	 */
	private ArrayList<TextLayout> m_oLayoutCache = null;
	private int m_iGravity = 0;
	private int m_iMaxLines = Integer.MAX_VALUE;
	private int m_iBackgroundColor = 0;
	
	@SuppressWarnings("unused")
	public EllipsizingLabel(Context context)
	{
		super(context);
		
		init();
	}

	@SuppressWarnings("unused")
	public EllipsizingLabel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}
	
	@SuppressWarnings("unused")
	public EllipsizingLabel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init();
	}
	
	
	private void init()
	{
		m_oLayoutCache = new ArrayList<TextLayout>();
		m_iGravity = Gravity.LEFT | Gravity.TOP;
		
		m_oPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		m_oPaint.setColor(Color.BLACK);
		
		m_oPaint.density = getResources().getDisplayMetrics().density;
		// The default size is 2.5 mm, converted to pixels through the display metrics.
		setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.5f);
	}

	@SuppressWarnings("unused")
	public void setBackgroundColor(int iBackgroundColor)
	{
		m_iBackgroundColor = iBackgroundColor;
		invalidate();
	}

	@SuppressWarnings("unused")
	public void setShadowLayer(float radius, float dx, float dy, int color)
	{
		m_oPaint.setShadowLayer(radius, dx, dy, color);
	}
	
	@SuppressWarnings("unused")
	public void setMaxLines(int iMaxLines)
	{
		if (m_iMaxLines != iMaxLines)
		{
			m_iMaxLines = iMaxLines;
			m_oLayoutCache.clear();

			invalidate();
			requestLayout();
		}
	}
	
	@SuppressWarnings("unused")
	public int getMaxLines()
	{
		return m_iMaxLines;
	}
	
	
	public void setGravity(int iGravity)
	{
		m_iGravity = iGravity;
		invalidate();
	}
	
	public int getGravity()
	{
		return m_iGravity;
	}
	
	
	@SuppressWarnings("unused")
	public void setText(String szText)
	{
		// Null and "" are treated alike. An unchanged text does not trigger a new layout.
		if (StringUtils.isNullOrEmpty(szText))
		{
			if (StringUtils.isNullOrEmpty(m_szText))
				return;
			m_szText = "";
		}
		else
		{
			if (!StringUtils.isNullOrEmpty(m_szText) && m_szText.equals(szText))
				return;
			m_szText = szText;
		}

		m_oLayoutCache.clear();
		
		invalidate();
		requestLayout();
	}
	
	@SuppressWarnings("unused")
	public String getText()
	{
		return m_szText;
	}
	
	
	public void setTextColor(int iColor)
	{
		if (m_oPaint.getColor() != iColor)
		{
			m_oPaint.setColor(iColor);
			invalidate();
		}
	}

	@SuppressWarnings("unused")
	public int getTextColor()
	{
		return m_oPaint.getColor();
	}

	
	@SuppressWarnings("unused")
	public void setTextSize(float size)
	{
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@SuppressWarnings("unused")
	public float getTextSize()
	{
		return m_oPaint.getTextSize();
	}
    
	
	public void setTextSize(int unit, float size)
    {
		Context c = getContext();		
		Resources r;
		
        // Without a Context, the size is converted with the system display metrics.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        
        float fDim = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		if (m_oPaint.getTextSize() != fDim)
		{
			m_oPaint.setTextSize(fDim);
			m_oLayoutCache.clear();
			
			invalidate();
			requestLayout();
		}
    }
	

	@SuppressWarnings("unused")
	public void setPadding(int iPadding)
	{
		setPadding(iPadding, iPadding, iPadding, iPadding);
	}
	
	@Override
	public void setPadding(int l, int t, int r, int b)
	{
		super.setPadding(l, t, r, b);
		
		m_oLayoutCache.clear();
		
		invalidate();
		requestLayout();
	}
	
	
	@SuppressWarnings("unused")
	public void setTypeface(Typeface t)
	{
		if (m_oPaint.getTypeface() != t)
		{
			m_oPaint.setTypeface(t);
			m_oLayoutCache.clear();
			
			invalidate();
			requestLayout();
		}
	}

	@SuppressWarnings("unused")
	public Typeface getTypeface()
	{
		return m_oPaint.getTypeface();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (m_iBackgroundColor != 0)
			canvas.drawColor(m_iBackgroundColor);
		
		// Internal computations are in float, because we must position accurately
		float pt = getPaddingTop();
		float pl = getPaddingLeft();
		float pr = getPaddingRight();
		float pb = getPaddingBottom();
		float ww = getWidth();
		float wh = getHeight();
		float w = ww - pl - pr;
		float h = wh - pt - pb;
		
		// The same key onMeasure uses when the view gets the size it measured, so the layout is
		// normally a cache hit.
		TextLayout l = findCachedOrComputeTextLayout(w, h);
		
		ArrayList<TextLayout.Line> aLines = l.lines();
		float lh = l.lineHeight();
		
		// Y: Vertical gravity
		// Starting position from vertical gravity
		float y;
		switch (m_iGravity & Gravity.VERTICAL_GRAVITY_MASK)
		{
			case Gravity.CENTER_VERTICAL:
				y = pt + (h - l.usedHeight()) / 2.0f;
				break;
			case Gravity.BOTTOM:
				y = wh - pb - l.usedHeight();
				break;
			case Gravity.TOP:
			default:
				y = pt;
				break;
		}
		
		// Y: add ascent once and then the actual line height on each cycle
		y += -l.fontMetrics().ascent;
		
		// Actual printing
		for(TextLayout.Line line : aLines)
		{
			float x;
			switch (m_iGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
			{
				case Gravity.LEFT: // MESS: default case is left, not correctly handling START/BEGINNING
					x = pl;
					break;
				case Gravity.RIGHT: // MESS: default case is left, not correctly handling END
					x = ww - pr - line.fWidth;
					break;
				case Gravity.CENTER_HORIZONTAL:
					x = pl + (w - line.fWidth) / 2.0f;
					break;
				default:
					x = pl;
					break;
			}
			
			canvas.drawText(m_szText, line.iStart, line.iStart + line.iLength, x, y, m_oPaint);
			if (line.bEllipsis)
				canvas.drawText("...", x + line.fWidth - l.ellipsisWidth(), y, m_oPaint);
			
			y += lh;
		}
	}


	/**
	 * Exact float match on both bounds. When a sixth layout is added, the oldest one is dropped.
	 */
	private TextLayout findCachedOrComputeTextLayout(float maxw, float maxh)
	{
		// Check if we have a valid cached layout, and return it
		for(TextLayout l : m_oLayoutCache)
		{
			if (
					l.maxWidth() == maxw &&
					l.maxHeight() == maxh
			)
			{
				return l;
			}
		}
		
		// Compute the textlayout
		TextLayout ll = new TextLayout();
		ll.format(m_szText, m_oPaint, maxw, maxh);
		m_oLayoutCache.add(ll);
		if (m_oLayoutCache.size() > 5)
			m_oLayoutCache.remove(0);
		
		return ll;
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Handle maximum size to compute text layout
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		float maxw;
		float maxh;
		switch (wMode)
		{
			case MeasureSpec.AT_MOST:
				maxw = wSize;
				break;
			case MeasureSpec.EXACTLY:
				maxw = wSize;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				// An unspecified bound uses a very large value, so wrapping happens only at
				// newlines.
				maxw = 999999.9f;
				break;
		}
		switch (hMode)
		{
			case MeasureSpec.AT_MOST:
				maxh = hSize;
				break;
			case MeasureSpec.EXACTLY:
				maxh = hSize;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				maxh = 999999.9f;
				break;
		}
		
		int pt = getPaddingTop();
		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pb = getPaddingBottom();
		maxw -= pl + pr;
		maxh -= pt + pb;
		TextLayout l = findCachedOrComputeTextLayout(maxw, maxh);

		// So, compute the required size for our text
		int w;
		switch (wMode)
		{
			// AT_MOST reports the longest line, which can be narrower than the size offered.
			case MeasureSpec.AT_MOST:
				w = (int)Math.ceil(l.longestLineWidth());
				break;
			case MeasureSpec.EXACTLY:
				w = wSize;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				w = (int)Math.ceil(l.longestLineWidth());
				break;
		}
		
		int h;
		switch (hMode)
		{
			case MeasureSpec.AT_MOST:
				h = (int) Math.ceil(l.usedHeight());
				break;
			case MeasureSpec.EXACTLY:
				h = hSize;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				h = (int)Math.ceil(l.usedHeight());
				break;
		}
		
		// Padding is added back, because the layout was computed on the content area only.
		setMeasuredDimension(pl + w + pr, pt + h + pb);
	}
	
	
	//======================================================================
	
	private class TextLayout
	{
		private String m_szText;
		private float m_fMaxWidth;
		private float m_fMaxHeight;
		
		private Paint.FontMetrics m_oFontMetrics;
		private float m_fLineHeight;
		private float m_fEllipsisWidth;
		private float[] m_aWidths;
		private ArrayList<Line> m_aLines;
		private float m_fUsedHeight;
		private float m_fLongestLineWidth;
		
		public class Line
		{
			int iStart;
			int iLength;
			float fWidth;
			boolean bEllipsis;
		}
		
		public float ellipsisWidth()
		{
			return m_fEllipsisWidth;
		}

        public Paint.FontMetrics fontMetrics()
        {
            return m_oFontMetrics;
        }
		
		public float longestLineWidth()
		{
			return m_fLongestLineWidth;
		}
		
		public float maxWidth()
		{
			return m_fMaxWidth;
		}

		public float maxHeight()
		{
			return m_fMaxHeight;
		}
		
		public float usedHeight()
		{
			return m_fUsedHeight;
		}
		
		public float lineHeight()
		{
			return m_fLineHeight;
		}

		public ArrayList<Line> lines()
		{
			return m_aLines;
		}
		
		/**
		 * Line height is -ascent + descent + leading. Example: ascent -20, descent 5, leading 2
		 * gives 27.
		 */
		public void format(String szText, Paint oPaint, float fMaxWidth, float fMaxHeight)
		{
			m_szText = szText == null ? "" : szText;
			m_fMaxWidth = fMaxWidth;
			m_fMaxHeight = fMaxHeight;
			m_oFontMetrics = oPaint.getFontMetrics();
			m_fLineHeight = -m_oFontMetrics.ascent + m_oFontMetrics.descent + m_oFontMetrics.leading;
			m_fEllipsisWidth = oPaint.measureText("...");
			
			int l = m_szText.length();
			m_aWidths = new float[l];
			oPaint.getTextWidths(m_szText, m_aWidths);
			
			int i = 0;
			
			m_aLines = new ArrayList<Line>();
			m_fUsedHeight = 0;
			
			// Stops at max lines, at the end of the text, or when one more line would exceed the
			// height.
			while (i < l && m_aLines.size() < m_iMaxLines && !(m_fUsedHeight + m_fLineHeight > fMaxHeight))
			{
				// Compute next line
				m_fUsedHeight += m_fLineHeight;
				
				// Skip line-start spaces
				while (i < l && m_szText.charAt(i) == ' ')
					++i;
				if (i >= l)
					break;
				
				// i is now the starting char for the next line
				int iLineStart = i;
				
				float fWidth = 0;
				boolean bGotNewline = false;
				
				// Exits once the width reaches the limit, so i is one past the character that
				// crossed it. A width exactly equal to the limit does not wrap.
				while (i < l && (fWidth < fMaxWidth || i == iLineStart))
				{
					// Stop breaking if we find a newline
					if (m_szText.charAt(i) == '\n')
					{
						bGotNewline = true;
						break;
					}
					
					// Advance
					fWidth += m_aWidths[i];
					++i;
				}
				int iStoppingChar = i;
				
				// If we reached the line limit and not the end of string, do wrapping
				if (fWidth > fMaxWidth)
				{
					float fWidthAtStoppingChar = fWidth;
					
					// back up a character
					while (i > iLineStart)
					{
						--i;
						fWidth -= m_aWidths[i];
						if (m_szText.charAt(i) == ' ')
						{
							// We have found a space, so back up past the spaces to get the
							// beginning of the word
							
							// .. possibly a sequence of spaces
							while (i > iLineStart && m_szText.charAt(i - 1) == ' ')
							{
								--i;
								fWidth -= m_aWidths[i];
							}
							
							// ok, we are at the beginning of the word..
							break;
						}
					}
					
					// We did not find a word, thus we have to break in the middle of a word
					if (i == iLineStart)
					{
						i = iStoppingChar;
						fWidth = fWidthAtStoppingChar;
						
						// back up a character, so we do not exceed width
						if (i > iLineStart + 1)
						{
							--i;
							fWidth -= m_aWidths[i];
						}
					}
				}
				
				// Now, create the current last line
				Line oLine = new Line();
				{
					oLine.iStart = iLineStart;
					oLine.iLength = i - iLineStart;
					oLine.fWidth = fWidth;
					oLine.bEllipsis = false;
					
					m_aLines.add(oLine);
				}
				
				// Final processing and step back from final character
				if (bGotNewline)
				{
					// We are on a newline.. move on
					i = iStoppingChar;
					if (i < l)
						++i;
				}
			}
			
			// Text remains, so the last line gets "...". Characters are trimmed until it fits, but
			// at least one character is always kept.
			if (i < l && m_aLines.size() > 0)
			{
				// So, we have some more text.
				// Let's try to append an ellipsis
				
				// Get last line
				Line oLine = m_aLines.get(m_aLines.size() - 1);
				
				// Append ellipsised width
				oLine.fWidth += m_fEllipsisWidth;
				oLine.bEllipsis = true;
				
				// .. while we still do not fit, go back one character
				while (oLine.fWidth > fMaxWidth && oLine.iLength > 1)
				{
					int idx = oLine.iStart + oLine.iLength - 1;
					oLine.fWidth -= m_aWidths[idx];
					
					--oLine.iLength;
				}
			}
			
			// compute longest line
			m_fLongestLineWidth = 0;
			for(Line oLine : m_aLines)
			{
				if (oLine.fWidth > m_fLongestLineWidth)
					m_fLongestLineWidth = oLine.fWidth;
			}
		}
	}


	
}
