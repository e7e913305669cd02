/*
 * Interface for the effect objects that OverFlipperFactory returns for each OverFlipMode.
 */
package it.up.core.ui.view.flipview;

import android.graphics.Canvas;

public interface OverFlipper {
    void overFlipEnded();

    float calculate(float pageDimension, float overFlipSize, float maxOverFlip);

    boolean draw(Canvas canvas);

    float getTotalOverFlip();
}
