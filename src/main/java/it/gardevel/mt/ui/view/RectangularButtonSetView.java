/*
 * Base for grids of coloured rectangular buttons that report clicks by tag string. A subclass
 * calls createButton for each cell with a tag, position, colour and optional icon. It also
 * implements handleClick, which onClick calls with the tag of the pressed button's container.
 */
package it.gardevel.mt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;

public abstract class RectangularButtonSetView
    extends GridLayoutView
    implements View.OnClickListener
{

    public RectangularButtonSetView(Context context) {
        super(context);
    }

    /**
     * Each button is a nested grid holding a right-aligned label, plus an icon to its right when
     * iIcon is positive. It gets a grey pressed background and is placed at iRow, iCol. The label
     * is returned, not the clickable container that carries the tag.
     */
    @SuppressLint("NewApi")
    protected View createButton(Display d,
                                String szText,
                                String szTag,
                                int iRow,
                                int iCol,
                                int iColor,
                                int iIcon)
    {

        Context             ctx = getContext();

        final int iMargin = d.centimetersToPixels(0.2f);
        final int iShadow = d.centimetersToPixels(0.03f);

        GridLayoutView gv = new GridLayoutView(ctx);

        Label b = new Label(ctx);
        gv.addView(b,
                0,0);

        if ( iIcon > 0 ) {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageResource(iIcon);
            iv.setPadding(0,iMargin,iMargin,iMargin);
            gv.addView(iv,
                    0,1);
            // The icon column is fixed at 0.8 cm, so the label takes the remaining width.
            gv.setColumnFixedWidth(1,d.centimetersToPixels(0.8f));
        }

        float ww = d.minimumDimensionFractionToCentimeters(1.0f);

        // Text size steps with ww: 7.5 or more gives 6 mm, 5.5 or more gives 5 mm, 4.5 or more
        // gives 4 mm, otherwise 3.5 mm; a ww of 5.0 therefore gets 4 mm.
        if ( ww >= 7.5 ) {
            b.setTextSize(TypedValue.COMPLEX_UNIT_MM,6.0f);
        } else if ( ww >= 5.5 ) {
            b.setTextSize(TypedValue.COMPLEX_UNIT_MM,5.0f);
        } else if ( ww >= 4.5 ) {
            b.setTextSize(TypedValue.COMPLEX_UNIT_MM,4.0f);
        } else {
            b.setTextSize(TypedValue.COMPLEX_UNIT_MM,3.5f);
        }

        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(FontUtils.sansSerifLightTypeface());
        b.setPadding(iMargin,iMargin,iMargin,iMargin);
        b.setShadowLayer(1.0f,
                iShadow,
                iShadow,
                0xFF505050);
        b.setText(szText);


        StateListDrawable sldI = new StateListDrawable();
        sldI.addState(new int[]{-android.R.attr.state_pressed},new ColorDrawable(iColor));
        sldI.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(0xFF808080));
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            gv.setBackground(sldI);
        } else {
            gv.setBackgroundDrawable(sldI);
        }
        gv.setTag(szTag);

        gv.setOnClickListener(this);

        addView(gv,
                iRow,iCol,
                1,1,
                SizePolicy.Ignore,
                SizePolicy.Ignore);

        return b;
    }

    @Override
    public void onClick(View v) {
        // The tag set by createButton identifies which button was pressed.
        String      szTag = v.getTag().toString();
        handleClick(szTag);
    }

    /**
     * Subclasses act here on the tag that was passed to createButton.
     */
    public abstract void        handleClick(String szTag);

}
