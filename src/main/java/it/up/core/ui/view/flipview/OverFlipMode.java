/*
 * Selects which OverFlipper OverFlipperFactory creates.
 */
package it.up.core.ui.view.flipview;

public enum OverFlipMode {
    GLOW,

    RUBBER_BAND,
}
