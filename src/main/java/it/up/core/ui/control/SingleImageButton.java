/*
 * Draws one image and tints it by filling the whole view with translucent color overlays after the
 * normal drawing: one for disabled, one for the own "active" flag, one for pressed. Overlay colors
 * can be replaced at any time; each color setter rebuilds the paints and invalidates. State
 * setters redraw only when the value really changes.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SingleImageButton extends ImageButton {
	private boolean					m_bActive = false;
	private Paint					m_oPressedPaint = null;
	private Paint					m_oActivePaint = null;
	private Paint					m_oDisabledPaint = null;
	/**
	 * Defaults are semi-transparent white: alpha 128 of 255 covers about half for pressed and
	 * disabled, 64 about a quarter for active.
	 */
	private int						m_iPressedOverlayColor = Color.argb(128, 255, 255, 255);
	private int						m_iActiveOverlayColor = Color.argb(64, 255, 255, 255);
	private int						m_iDisabledOverlayColor = Color.argb(128, 255, 255, 255);

	public SingleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SingleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SingleImageButton(Context context) {
		super(context);
		init();
	}

	public void setPressedOverlayColor(int iColor) {
		m_iPressedOverlayColor = iColor;
		// createPaints rebuilds all three paints, so any color setter refreshes every overlay.
		createPaints();
		invalidate();
	}
	
	public void setDisabledOverlayColor(int iColor) {
		m_iDisabledOverlayColor = iColor;
		createPaints();
		invalidate();
	}

	public void setActiveOverlayColor(int iColor) {
		m_iActiveOverlayColor = iColor;
		createPaints();
		invalidate();
	}
	
	private void init() {
		setAdjustViewBounds(true);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.TRANSPARENT);
		// FIT_CENTER keeps the image's aspect ratio inside the view.
		setScaleType(ScaleType.FIT_CENTER);
		createPaints();
	}
	
	private void createPaints() {
		m_oPressedPaint = new Paint();
		m_oPressedPaint.setColor(m_iPressedOverlayColor);
		m_oPressedPaint.setStyle(Paint.Style.FILL);
		
		m_oActivePaint = new Paint();
		m_oActivePaint.setColor(m_iActiveOverlayColor);
		m_oActivePaint.setStyle(Paint.Style.FILL);
		
		m_oDisabledPaint = new Paint();
		m_oDisabledPaint.setColor(m_iDisabledOverlayColor);
		m_oDisabledPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Overlays are drawn after super so they lie on top of the image.
		super.draw(canvas);

		RectF r = new RectF(0,0,getWidth(),getHeight());
		// Disabled shows only its own overlay; when enabled, active and pressed can stack, so with
		// the defaults an active, pressed button gets alpha 64 then 128 white.
		if (!isEnabled()) {
			canvas.drawRect(r, m_oDisabledPaint);
		} else {
			if (isActive()) {
				canvas.drawRect(r, m_oActivePaint);
			}
			if (isPressed()) {
				canvas.drawRect(r, m_oPressedPaint);
			}
		}
	}
	
	public boolean isActive() {
		return m_bActive;
	}
	
	public void setActive(boolean bActive) {
		if (m_bActive != bActive) {
			m_bActive = bActive;
			// draw reads this flag, so invalidate alone is enough to show the change.
			invalidate();
		}
	}
	
	
	@Override
	public void setEnabled(boolean bEnabled) {
		if (isEnabled() != bEnabled) {
			super.setEnabled(bEnabled);
			invalidate();
		}
		
	}
	
	@Override
	public void setPressed(boolean bPressed) {
		if (bPressed != isPressed()) {
			super.setPressed(bPressed);
			invalidate();
		}
	}
}
