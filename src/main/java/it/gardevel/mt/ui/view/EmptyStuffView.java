/*
 * Builds a placeholder screen: a cropped background image across the whole grid, with a foreground
 * image and a white message stacked in the centre column and an optional button under them. The
 * button is created only when szButtonText is non-empty. It then adds one row and moves the last
 * border row from 3 to 4. Button clicks go to a listener set afterwards with
 * setOnButtonClickedListener, and every touch on the view itself is consumed.
 */
package it.gardevel.mt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.StringUtils;

@SuppressLint("NewApi")
public class EmptyStuffView
    extends GridLayoutView
    implements View.OnClickListener
{
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  M E M B E R
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    private Label                                       m_oButton = null;
    /**
     * Optional; onClick checks it for null, so clicks before a listener is set are ignored.
     * m_oButton stays null when no button text was given.
     */
    private OnEmptyStuffViewButtonClickedListener       m_oButtonClickedListener = null;










////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  C R E A T I O N / D E S T R U C T I O N
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Public constructor
     *
     * @param context
     */
    public EmptyStuffView(Context context,
                          int iBackgroundImageResourceId,
                          int iForegroundImageResourceId,
                          String szText,
                          String szButtonText)
    {
        super(context);

        boolean                             bAddButton = ! StringUtils.isNullOrEmpty(szButtonText);

        Display                             d = Display.instance(context);

        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(iBackgroundImageResourceId);
        // The background spans every row (5 with the button, 4 without) and all 3 columns, so it
        // lies under every other child.
        addView(iv,
                0,0,
                bAddButton ? 5 : 4,
                3);

        iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(iForegroundImageResourceId);
        addView(iv,
                1,1,
                1,1);

        Label l = new Label(context);
        l.setGravity(Gravity.CENTER);

        // Millimetre units keep the message at a fixed physical size across densities.
        l.setTextSize(TypedValue.COMPLEX_UNIT_MM,2.5f);
        l.setTextColor(0xFFFFFFFF);
        l.setTypeface(FontUtils.sansSerifLightTypeface());
        l.setText(szText);
        addView(l,
                2,1,
                1,1);

        float                           r,sh;

        // r is the corner radius (0.1 cm) and sh the shadow offset (0.02 cm), both turned into
        // pixels.
        if ( bAddButton ) {

           r = d.centimetersToPixels(0.1f);
           sh = d.centimetersToPixels(0.02f);

            m_oButton = new Label(context);

            m_oButton.setTextSize(TypedValue.COMPLEX_UNIT_MM,2.8f);
            m_oButton.setTextColor(0xFFFFFFFF);
            m_oButton.setGravity(Gravity.CENTER);
            m_oButton.setTypeface(FontUtils.sansSerifLightTypeface());
            m_oButton.setShadowLayer(1.0f,sh,sh,0xFF505050);
            m_oButton.setText(szButtonText);

            m_oButton.setOnClickListener(this);

            addView(m_oButton,
                    3,1,
                    1,1);

            // Each gradient repeats one colour, giving a solid fill: cyan when idle and dark grey
            // while pressed. Each uses eight radii, an x and y value for each of the four corners.
            GradientDrawable g1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xFF1CCBE0,0xFF1CCBE0});
            g1.setCornerRadii(new float[]{r,r,r,r,r,r,r,r});

            GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xFF5C5B50,0xFF5C5B50});
            g2.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{-android.R.attr.state_pressed},g1);
            sld.addState(new int[]{android.R.attr.state_pressed},g2);
            // setBackground needs API 16, so older versions take the setBackgroundDrawable branch.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                m_oButton.setBackground(sld);
            } else {
                m_oButton.setBackgroundDrawable(sld);
            }

        }

        // w1 is 1 cm in pixels and w2 comes from minimumDimensionFractionToPixels(0.6f). The first
        // and last rows and the side columns get at least w1, while the image row and centre
        // column get at least w2.
        int                             w1 = d.centimetersToPixels(1.0f);
        int                             w2 = d.minimumDimensionFractionToPixels(0.6f);

        setRowMinimumHeight(0,w1);
        setRowMinimumHeight(1,w2);
        setRowMinimumHeight(bAddButton ? 4 : 3,w1);

        setColumnMinimumWidth(0,w1);
        setColumnMinimumWidth(1,w2);
        setColumnMinimumWidth(2,w1);

        // The weights sum to 100 in both layouts; the button row's 15 is taken from the image row
        // (60 down to 50) and the text row (20 down to 15).
        if ( bAddButton ) {
            setRowWeight(0,10);
            setRowWeight(1,50);
            setRowWeight(2,15);
            setRowWeight(3,15);
            setRowWeight(4,10);
        } else {
            setRowWeight(0,10);
            setRowWeight(1,60);
            setRowWeight(2,20);
            setRowWeight(3,10);
        }
    }







////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  I N T E R F A C E
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    /*!
        Sets the button clicked listener
     */
    public void         setOnButtonClickedListener(OnEmptyStuffViewButtonClickedListener l) {
        m_oButtonClickedListener = l;
    }






////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  E V E N T   H A N D L I N G
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consume all touches
        return true;
    }



    //
    //  View.OnClickListener
    //
    @Override
    public void onClick(View v) {

        // A click is forwarded only when it comes from the button and a listener has been set.
        if ( ( v == m_oButton ) && ( m_oButtonClickedListener != null ) ) {
            m_oButtonClickedListener.onEmptyStuffViewButtonClicked();
        }
    }








    //
    //  EmptyStuffView.OnEmptyStuffViewButtonClickedListener
    //
    public interface OnEmptyStuffViewButtonClickedListener
    {
        /**
         * Called with no arguments on each click of the button.
         */
        public void         onEmptyStuffViewButtonClicked();
    }

}
