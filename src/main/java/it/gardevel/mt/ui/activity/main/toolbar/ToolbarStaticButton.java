/*
 * Draws a toolbar button as an optional drawable stacked above an optional single line of text,
 * the pair centred vertically and each part centred horizontally. onMeasure sizes the view from
 * the image height, a spacing gap and the text height, and from the wider of image and text, plus
 * padding. onDraw repeats that height sum to find where the stack starts. setText and setTextSize
 * feed both passes, which each refill one shared FloatSize with the text extents.
 */
package it.gardevel.mt.ui.activity.main.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.up.core.tools.FloatSize;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.PaintUtils;

public class ToolbarStaticButton extends MultiImageButton
{
    private   String  m_szText;
    /**
     * Text width and height, filled in place by computeTextExtents on every measure and draw.
     */
    private   FloatSize m_oTextSize = null;
    private   Paint    m_oTextPaint;
    /**
     * Pixel gap between image and text, equal to 0.1 cm on the current display.
     */
    private   int       m_iSpacing;

    public ToolbarStaticButton(Context context) {
        super(context);
        localInit();
    }

    public ToolbarStaticButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        localInit();
    }

    public ToolbarStaticButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        localInit();
    }

    /**
     * Each constructor calls this after super, and it must run before setTextSize or either pass
     * because it creates the paint.
     */
    public void localInit() {
        setScaleType(ImageView.ScaleType.CENTER);

        // Create text extents
        m_oTextSize = new FloatSize();

        // Create text painter
        m_oTextPaint = new Paint();
        m_oTextPaint.setColor(Color.BLACK);

        // Grab vertical spacing
        m_iSpacing = Display.instance(getContext()).centimetersToPixels(0.1f);
    }

    public void setTextSize(int iPixels) {
        // Store text size
        m_oTextPaint.setTextSize(iPixels);
    }

    public void setText(String szText) {
        // Store text
        m_szText = szText;
    }

    protected void onDraw(Canvas canvas)
    {
        // Get the drawable if any
        Drawable   d = this.getDrawable();
        int bw = 0;
        int bh = 0;
        // Total content height used to centre the stack vertically.
        int h  = 0;

        // Calculate b as the drawable size
        if (d != null)
        {
            Rect bounds = d.getBounds();

            bw = bounds.width();
            bh = bounds.height();

            h  = bh;
        }

        // Add text size if any
        if (m_szText != null && m_szText.length() > 0) {
            // Add vertical spacing
            if (h > 0)
                h += m_iSpacing;

            // Calculate text size
            PaintUtils.computeTextExtents(m_oTextPaint, m_szText, 0, m_szText.length(), m_oTextSize);
            // For example, a 48 px image, a 10 px gap and 19.4 px of text give h = 48 + 10 + 20 =
            // 78.
            h += (int)Math.ceil(m_oTextSize.height);
        }

        // Calculate vertical centering
        float top  = (getHeight() - h)/2.0f;
        int   left = this.getPaddingLeft();
        int   pT   = this.getPaddingTop();
        int   ww   = this.getWidth();

        // Render image if any
        if (d != null)
        {
            // The drawable draws at its own bounds, so translating the canvas places it, and
            // restore undoes the shift before the text is drawn.
            canvas.save();
            canvas.translate(left + ((ww-bw)/2.0f), pT + top);
            d.draw(canvas);
            canvas.restore();

            // Move down text
            top += m_iSpacing + bh;
        }

        // Draw text if any
        if (m_szText != null && m_szText.length() >= 1) {
            // drawText takes a baseline, so subtracting the negative ascent moves it from the
            // text's top edge down to the baseline.
            canvas.drawText(m_szText,
                            ((ww-m_oTextSize.width)/2.0f),
                            pT + top - m_oTextPaint.ascent(),
                            m_oTextPaint);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get the drawable if any
        Drawable d  = this.getDrawable();
        int      bw = 0;
        int      bh = 0;
        int      h  = 0;
        int      w  = 0;

        // Calculate b as the drawable size
        if (d != null)
        {
            Rect bounds = d.getBounds();
            bw = bounds.width();

            // When the bounds are still empty, the intrinsic size is used so the first measure
            // does not come out as zero.
            if (bw == 0)
                bw = d.getIntrinsicWidth();

            bh = bounds.height();

            if (bh == 0)
                bh = d.getIntrinsicHeight();

            w = bw;
            h = bh;
        }

        // Add text size if any
        if (m_szText != null && m_szText.length() > 0) {
            // Add vertical spacing
            if (h > 0)
                h += m_iSpacing;

            // Calculate text size
            PaintUtils.computeTextExtents(m_oTextPaint, m_szText, 0, m_szText.length(), m_oTextSize);
            // Here the text height is truncated, while onDraw rounds it up.
            h = (int) (h+m_oTextSize.height);

            // Grab maximum
            int ww = (int)Math.ceil(m_oTextSize.width);

            if (w < ww)
                w = ww;
        }

        setMeasuredDimension(getPaddingLeft() + w + getPaddingRight(), getPaddingTop() + h + getPaddingBottom());
    }

}
