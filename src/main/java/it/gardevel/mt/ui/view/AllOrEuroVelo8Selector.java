/*
 * Shows a two-button toggle for choosing between the full set of entities and the EuroVelo 8
 * subset. The constructor builds a plain "All" button in column 0 and an icon-plus-two-labels
 * EuroVelo 8 button in column 1 of this grid. Each button is a nested GridLayoutView with a
 * pressed-state background and this object as its click listener. A single boolean holds the
 * choice, and onClick changes it only on a real change. It then notifies the listener given at
 * construction, and updateState dims the button not chosen.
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

import it.gardevel.mt.terredimantova2.R;
import it.up.core.i18n.I18n;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;

/**
 *
 * Control for selection of either full set of entities or a Eurovelo8 subset thereof
 *
 */
public class AllOrEuroVelo8Selector
    extends GridLayoutView
    implements View.OnClickListener
{

    /**
     * Kept so onClick can tell the two buttons apart by identity and so updateState can set their
     * alpha.
     */
    private View                        m_oAllView = null;
    private View                        m_oEuroVelo8View = null;

    /**
     * False means "All" is chosen; the field starts false, so a new selector shows All as the
     * active option.
     */
    private boolean                     m_bEuroVelo8Active = false;

    private OnAllOrEuroVelo8SelectorStateChangedListener    m_oListener;

    public AllOrEuroVelo8Selector(Context context,OnAllOrEuroVelo8SelectorStateChangedListener oListener) {
        super(context);

        m_oListener = oListener;

        Display                         dpy = Display.instance(context);

        // Column 0 gets the grey All button with white text; the tag strings are set on the views,
        // but onClick compares views by identity, not by tag.
        m_oAllView = createSimpleButton(dpy,
                I18n.trc("All","AllOrEuroVelo8Selector"),
                "All",
                0,
                0xFF808080,
                0xFFFFFFFF);

        m_oEuroVelo8View = createComplexButton(dpy,
                I18n.trc("EuroVelo 8","AllOrEuroVelo8Selector"),
                I18n.trc("Mediterranean Route","AllOrEuroVelo8Selector"),
                "EuroVelo8",
                1,
                R.drawable.logo_euro_velo_8,
                0xFFFFFFFF,
                0xFF004494);

        // Applies the initial alpha, so the EuroVelo 8 button starts dimmed.
        updateState();
    }

    public boolean euroVelo8Active() {
        return m_bEuroVelo8Active;
    }

    /**
     * Builds one centred text button as a nested grid, gives it a background that turns dark grey
     * while pressed, registers this selector for its clicks and places it at row 0, column iCol.
     * Margin 0.2 cm and shadow offset 0.03 cm go through Display to pixels so they keep their
     * physical size on any density.
     */
    @SuppressLint("NewApi")
    protected View createSimpleButton(Display d,
                                      String szText,
                                      String szTag,
                                      int iCol,
                                      int iBackColor,
                                      int iTextColor)
    {

        Context             ctx = getContext();

        final int iMargin = d.centimetersToPixels(0.2f);
        final int iShadow = d.centimetersToPixels(0.03f);


        GridLayoutView gv = new GridLayoutView(ctx);

        Label b = new Label(ctx);
        b.setGravity(Gravity.CENTER);
        gv.addView(b,
                0,0);

        d.minimumDimensionFractionToCentimeters(1.0f);

        float fontSize = 3.5f;
        // The size is in millimetres, so 3.5 mm text keeps the same physical height on any screen.
        b.setTextSize(TypedValue.COMPLEX_UNIT_MM,fontSize);
        b.setTextColor(iTextColor);
        b.setTypeface(FontUtils.sansSerifLightTypeface());
        b.setPadding(iMargin,iMargin,iMargin,iMargin);
        b.setShadowLayer(1.0f,
                iShadow,
                iShadow,
                0xFF505050);
        b.setText(szText);


        StateListDrawable sldI = new StateListDrawable();
        sldI.addState(new int[]{-android.R.attr.state_pressed},new ColorDrawable(iBackColor));
        sldI.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(0xFF404040));

        // setBackground exists only from API 16; older devices fall back to setBackgroundDrawable,
        // which is why the method carries the NewApi suppression.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            gv.setBackground(sldI);
        } else {
            gv.setBackgroundDrawable(sldI);
        }
        gv.setTag(szTag);

        gv.setOnClickListener(this);

        addView(gv,
                0,iCol,
                1,1,
                SizePolicy.Ignore,
                SizePolicy.Ignore);

        return gv;
    }

    /**
     * Builds the EuroVelo 8 button: the icon spans rows 1 and 2 of column 1, the title sits in row
     * 1 and the one-line subtitle in row 2 of column 2, and rows and columns 0 and 3 stay empty.
     * The screen counts as large when minimumDimensionFractionToPixels(1.0f) exceeds 0x1E0. For
     * example, 720 gives 0.2 cm margins and 3.2 mm / 1.7 mm text, while 400 gives 0.1 cm, 2.9 mm
     * and 1.5 mm.
     */
    @SuppressLint("NewApi")
    protected View createComplexButton(Display d,
                                       String szText,
                                       String szSubtext,
                                       String szTag,
                                       int iCol,
                                       int iIcon,
                                       int iBackColor,
                                       int iTextColor)
    {

        Context             ctx = getContext();

        boolean             bLargeScreen = ( d.minimumDimensionFractionToPixels(1.0f) > 0x1E0 );

        final int           iMargin = d.centimetersToPixels( bLargeScreen ? 0.2f : 0.1f);

        final int           iShadow = d.centimetersToPixels(0.03f);


        GridLayoutView gv = new GridLayoutView(ctx);

        Label b = new Label(ctx);
        Label b2 = new Label(ctx);

        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(iIcon);
        iv.setPadding(0,0,iMargin,0);
        gv.addView(iv,
                1,1,
                2,1,
                SizePolicy.Expanding,SizePolicy.Expanding);

        if ( ! bLargeScreen ) {
            // On small screens the icon column is capped at 0.7 cm, leaving the rest of the width
            // to the labels.
            gv.setColumnMaximumWidth(1,d.centimetersToPixels(0.7f));
        }

        gv.addView(b,
                1,2,
                1,1,
                SizePolicy.Expanding,SizePolicy.Expanding);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        gv.addView(b2,
                2,2,
                1,1,
                SizePolicy.Expanding,SizePolicy.Expanding);
        b2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Rows and columns 0 and 3 hold no child and are the only ones given weights, with equal
        // values on opposite sides.
        gv.setColumnWeight(0,1200);
        gv.setColumnWeight(3,1200);
        gv.setRowWeight(0,1200);
        gv.setRowWeight(3,1200);

        d.minimumDimensionFractionToCentimeters(1.0f);

        float fontSize = bLargeScreen ? 3.2f : 2.9f;
        b.setTextSize(TypedValue.COMPLEX_UNIT_MM,fontSize);
        b.setTextColor(iTextColor);
        b.setTypeface(FontUtils.sansSerifTypeface());
        b.setShadowLayer(1.0f,
                iShadow,
                iShadow,
                0xFF808080);
        b.setText(szText);

        fontSize = bLargeScreen ? 1.7f : 1.5f;
        b2.setTextSize(TypedValue.COMPLEX_UNIT_MM,fontSize);
        b2.setTextColor(iTextColor);
        b2.setTypeface(FontUtils.sansSerifTypeface());
        // The subtitle is held to one line, so a long translation does not wrap onto extra lines.
        b2.setLines(1);
        b2.setSingleLine();
        b2.setText(szSubtext);

        StateListDrawable sldI = new StateListDrawable();
        sldI.addState(new int[]{-android.R.attr.state_pressed},new ColorDrawable(iBackColor));
        sldI.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(0xFF404040));

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            gv.setBackground(sldI);
        } else {
            gv.setBackgroundDrawable(sldI);
        }
        gv.setTag(szTag);

        gv.setOnClickListener(this);

        addView(gv,
                0,iCol,
                1,1,
                SizePolicy.Ignore,
                SizePolicy.Ignore);

        return gv;
    }

    /**
     * Called from the constructor and after each accepted click; the chosen button is drawn at
     * full opacity and the other at 0.4.
     */
    private void updateState()
    {
        // The option not chosen is dimmed
        m_oAllView.setAlpha(m_bEuroVelo8Active ? 0.4f : 1.0f);
        m_oEuroVelo8View.setAlpha(m_bEuroVelo8Active ? 1.0f : 0.4f);
    }

    /**
     * Any view other than the All button is taken as the EuroVelo 8 button. A click on the option
     * already chosen returns early, so the listener hears only real changes. For example, tapping
     * EuroVelo 8 while it is active does nothing, while tapping All then sets the field to false
     * and reports false.
     */
    @Override
    public void onClick(View v) {
        if ( v == m_oAllView ) {
            if ( ! m_bEuroVelo8Active ) return;
            m_bEuroVelo8Active = false;
        } else {
            if ( m_bEuroVelo8Active ) return;
            m_bEuroVelo8Active = true;
        }
        // The listener runs before the alphas change, but the field already holds the new value.
        m_oListener.onAllOrEuroVelo8SelectorStateChanged(m_bEuroVelo8Active);
        updateState();        
    }

    //
    //  OnAllOrEuroVelo8SelectorStateChangedListener
    //
    public static interface OnAllOrEuroVelo8SelectorStateChangedListener
    {
        /**
         * bActive is true when the EuroVelo 8 subset has just been chosen and false when All has.
         */
        public void onAllOrEuroVelo8SelectorStateChanged(boolean bActive);
    }


}
