/*
 * Maps an OverFlipMode to a new OverFlipper. GLOW builds a GlowOverFlipper bound to the given
 * FlipView; RUBBER_BAND builds a RubberBandOverFlipper.
 */
package it.up.core.ui.view.flipview;

public class OverFlipperFactory {

    static OverFlipper create(final FlipView view, final OverFlipMode mode) {
        OverFlipper result = null;
        // A null mode makes this switch throw NullPointerException.
        switch (mode) {
            case GLOW:
                result = new GlowOverFlipper(view);
                break;
            case RUBBER_BAND:
                result = new RubberBandOverFlipper();
                break;
        }
        return result;
    }
}
