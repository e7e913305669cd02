/*
 * Shows one of up to six image resources, chosen by an own "active" flag together with the view's
 * enabled and pressed state. Each setter that really changes one of these inputs, or a stored
 * resource, calls updateImage. updateImage resolves an id through imageResourceForCurrentState and
 * passes it on only when it differs from the last one applied. Slots left at -1 fall back to
 * related states, so a single image registered with setImageResource is enough to cover every
 * state.
 */
package it.up.core.ui.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MultiImageButton extends ImageButton {
	/**
	 * Indices into m_aImageResources, passed as iState to setImageResourceForState; 0-2 are the
	 * inactive slots and 3-5 their active counterparts, each group ordered normal, pressed,
	 * disabled.
	 */
	public final static int STATE_INACTIVE_NORMAL = 0; 
	public final static int STATE_INACTIVE_PRESSED = 1;
	public final static int STATE_INACTIVE_DISABLED = 2;
	public final static int STATE_ACTIVE_NORMAL = 3;
	public final static int STATE_ACTIVE_PRESSED = 4;
	public final static int STATE_ACTIVE_DISABLED = 5;
	
	/**
	 * Length of m_aImageResources and the exclusive upper bound checked by
	 * setImageResourceForState.
	 */
	private final int STATE_COUNT = 6;
	
	/**
	 * Own toggle flag, separate from the enabled and pressed state the view already tracks; it
	 * picks which group of slots is tried first.
	 */
	private boolean					m_bActive = false;
	/**
	 * One resource id per state constant, with -1 marking a slot that has no image.
	 */
	private int[] 					m_aImageResources;
	/**
	 * Last id given to super.setImageResource, so updateImage can skip reloading the same drawable
	 * on every press change.
	 */
	private int						m_iCurrentImageResource = -1;

	public MultiImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// All three constructors go through init, so the table exists before any setter runs.
		init();
	}

	public MultiImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiImageButton(Context context) {
		super(context);
		init();
	}

	
	private void init() {
		m_aImageResources = new int[STATE_COUNT];
		for (int i = 0; i < STATE_COUNT; i++)
			m_aImageResources[i] = -1;
		
		setAdjustViewBounds(true);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.TRANSPARENT);
		// FIT_XY stretches the image over the whole view, ignoring its aspect ratio.
		setScaleType(ScaleType.FIT_XY);
	}
	
	/**
	 * Disabled is checked before pressed, and each case tries the exact slot, the same state in
	 * the other group, then the normal slot of its own group and the other group. Example: active,
	 * enabled, pressed with only slots 0 and 3 set gives slots 4 and 1 as -1, so slot 3 is
	 * returned. Normal states try only the two normal slots.
	 */
	private int imageResourceForCurrentState() {
		// Stays -1 when no slot in the fallback chain is set.
		int iToUse = -1;
		if (m_bActive) {
			/* button is active */
			if (!isEnabled()) {
				/* button is active, not enabled */
				if (m_aImageResources[STATE_ACTIVE_DISABLED] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_DISABLED];
				} else if (m_aImageResources[STATE_INACTIVE_DISABLED] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_DISABLED];
				} else if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				}
			} else if (isPressed()) {
				/* button is active, enabled, pressed */
				if (m_aImageResources[STATE_ACTIVE_PRESSED] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_PRESSED];
				} else if (m_aImageResources[STATE_INACTIVE_PRESSED] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_PRESSED];
				} else if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				}
			} else {
				/* button is active, enabled, not pressed */
				if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				}
			}
		} else {
			/* button is not active */
			if (!isEnabled()) {
				/* button is inactive, not enabled */
				if (m_aImageResources[STATE_INACTIVE_DISABLED] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_DISABLED];
				} else if (m_aImageResources[STATE_ACTIVE_DISABLED] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_DISABLED];
				} else if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				}
			} else if (isPressed()) {
				/* button is inactive, enabled, pressed */
				if (m_aImageResources[STATE_INACTIVE_PRESSED] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_PRESSED];
				} else if (m_aImageResources[STATE_ACTIVE_PRESSED] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_PRESSED];
				} else if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				}
			} else {
				/* button is inactive, enabled, not pressed */
				if (m_aImageResources[STATE_INACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_INACTIVE_NORMAL];
				} else if (m_aImageResources[STATE_ACTIVE_NORMAL] != -1) {
					iToUse = m_aImageResources[STATE_ACTIVE_NORMAL];
				}
			}
		}
		
		return iToUse;
	}
	
	private void updateImage() {
		int iRes = imageResourceForCurrentState();
		if (iRes != m_iCurrentImageResource) {
			m_iCurrentImageResource = iRes;
			// Calls super so that this class's override, which writes the inactive-normal slot, is
			// bypassed.
			super.setImageResource(iRes);
		}
	}
	
	public boolean isActive() {
		return m_bActive;
	}
	
	public void setActive(boolean bActive) {
		if (m_bActive != bActive) {
			m_bActive = bActive;
			updateImage();
		}
	}
	
	@Override
	public void setEnabled(boolean bEnabled) {
		// super.setEnabled runs before updateImage so isEnabled() already reports the new value
		// when the image is resolved.
		if (isEnabled() != bEnabled) {
			super.setEnabled(bEnabled);
			updateImage();
		}
		
	}
	
	@Override
	public void setImageResource(int resId) {
		// Plain setImageResource calls fill only the inactive-normal slot, which is also the last
		// fallback for the inactive states.
		m_aImageResources[STATE_INACTIVE_NORMAL] = resId;
		updateImage();
	}
	
	/** Use the constants in this class to specify the state **/
	public void setImageResourceForState(int iResId, int iState) {
		// Out-of-range states are ignored without any effect; an iResId of -1 empties a slot.
		if (iState < 0 || iState >= STATE_COUNT)
			return;
		
		m_aImageResources[iState] = iResId;
		updateImage();
	}
	
	@Override
	public void setPressed(boolean bPressed) {
		if (bPressed != isPressed()) {
			// super.setPressed must run first so isPressed() reports the new value inside
			// imageResourceForCurrentState.
			super.setPressed(bPressed);
			updateImage();
		}
	}
}
