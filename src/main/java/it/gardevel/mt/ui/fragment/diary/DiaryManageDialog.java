/*
 * Shows a cancelable dialog with a 2x2 grid of colored, tappable cells, each pairing an icon with
 * a caption and carrying a string tag. A tap on a cell passes its tag to the listener given at
 * construction and then dismisses the dialog, so the listener decides what each tag does. Each
 * cell also sets its grid column and row to a minimum size, capped by both a screen fraction and a
 * physical length.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import it.up.core.ui.view.GridLayoutView;

public class DiaryManageDialog extends AlertDialog
                               implements View.OnClickListener
{
    //
    // Construction and destruction
    //

    public DiaryManageDialog(Context oContext, OnDiaryManageDialogButtonClickListener oListener)
    {
        super(oContext);
        m_oListener = oListener;
        init();
    }

    //
    // Operations
    //

    private void init()
    {
        // The back button and touches outside the dialog both close it without calling the
        // listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Context oContext = getContext();
        m_oGrid = new GridLayoutView(oContext);

        final Display oDisplay = Display.instance(oContext);
        // The two numbers before the color are row and column, filling all four cells; the tag
        // strings are what the listener receives.
        createButton(oDisplay, I18n.trc("Add a Note", "DiaryManageDialog"),   R.drawable.icon_diary_add_note,  "addNote",     0, 0, 0xff3c89cf);
        createButton(oDisplay, I18n.trc("Add Check-in", "DiaryManageDialog"), R.drawable.icon_diary_checkin,   "checkin",     0, 1, 0xff1e619f);
        createButton(oDisplay, I18n.trc("Import Photo", "DiaryManageDialog"), R.drawable.icon_diary_take_photo,"importPhoto", 1, 0, 0xff4e4e4e);
        createButton(oDisplay, I18n.trc("Add Photo", "DiaryManageDialog"),    R.drawable.icon_diary_take_photo,"takePhoto",    1, 1, 0xff14436f);

        // The outer grid takes only the space its cells need instead of filling the dialog.
        m_oGrid.setHorizontalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);
        m_oGrid.setVerticalMeasurePolicy(GridLayoutView.MeasurePolicy.TakeMinimumSpace);

        m_oGrid.setBackgroundColor(0xffffffff);
        m_oGrid.setMargin(oDisplay.centimetersToPixels(0.03f));

        setView(m_oGrid);
    }

    /**
     * Builds one cell and adds it to m_oGrid at the given row and column, so init must create
     * m_oGrid before calling this. The annotation covers the newer background setter used behind
     * the version check.
     */
    @SuppressLint("NewApi")
    public void createButton(Display oDisplay, String szButtonText, int iImageResourceId, String szTag, int iRow, int iCol, int iColor)
    {
        Context oContext = getContext();

        GridLayoutView oCell = new GridLayoutView(oContext);

        ImageView oImage = new ImageView(oContext);
        oImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        oImage.setAdjustViewBounds(true);
        oImage.setImageResource(iImageResourceId);
        // Inside the cell the icon sits in row 1, column 2, and the caption goes in row 2,
        // spanning three columns from column 1.
        oCell.addView(oImage, 1, 2, 1, 1);

        Label oLabel = new Label(oContext);
        oLabel.setGravity(Gravity.CENTER);
        oLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.5f);
        oLabel.setTextColor(0xffffffff);
        oLabel.setText(szButtonText);
        oCell.addView(oLabel, 2, 1, 1, 3, GridLayoutView.SizePolicy.Fixed, GridLayoutView.SizePolicy.Fixed);

        oCell.setOnClickListener(this);
        // The whole cell is the click target, and its tag is what onClick forwards.
        oCell.setTag(szTag);

        final int cPadding = oDisplay.centimetersToPixels(0.2f);
        oCell.setSpacing(cPadding);
        oCell.setMargin(cPadding);
        // Row 0 stays empty at padding height, adding space above the icon.
        oCell.setRowFixedHeight(0, cPadding);

        StateListDrawable oStateListDrawable = new StateListDrawable();
        // Unpressed shows the cell's own color and pressed shows a fixed color; the two state sets
        // are disjoint, so exactly one matches.
        oStateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(iColor));
        oStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xff808080));

        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            oCell.setBackground(oStateListDrawable);
        }
        else
        {
            oCell.setBackgroundDrawable(oStateListDrawable);
        }

        m_oGrid.addView(oCell, iRow, iCol, 1, 1, GridLayoutView.SizePolicy.Ignore, GridLayoutView.SizePolicy.Ignore);

        final int c40_pc = oDisplay.minimumDimensionFractionToPixels(0.4f);
        final int c3_5_cm = oDisplay.centimetersToPixels(3.5f);

        // Each row and column gets the smaller of the two sizes as its minimum. For example, if
        // c40_pc is 400 px and c3_5_cm is 550 px, both become 400 px. If c40_pc is 700 px, the 550
        // px value is used instead. Every cell sets the same value for its row and column.
        m_oGrid.setColumnMinimumWidth(iCol, (c40_pc < c3_5_cm) ? c40_pc : c3_5_cm);
        m_oGrid.setRowMinimumHeight(iRow, (c40_pc < c3_5_cm) ? c40_pc : c3_5_cm);
    }

    //
    // Interface OnClickListener
    //

    @Override
    public void onClick(View oView)
    {
        Object oTag = oView.getTag();
        // Views without a tag are ignored and leave the dialog open.
        if (oTag != null)
        {
            String szTag = oTag.toString();
            if (m_oListener != null)
            {
                // A null listener is allowed; the dialog still closes.
                m_oListener.onDiaryManageDialogButtonClicked(szTag);
            }

            dismiss();
        }

    }

    //
    // Private data
    //

    private GridLayoutView m_oGrid;
    private OnDiaryManageDialogButtonClickListener m_oListener;

    //
    // Public types
    //

    public interface OnDiaryManageDialogButtonClickListener
    {
        /**
         * Receives the tag of the tapped cell, just before the dialog is dismissed.
         */
        public void onDiaryManageDialogButtonClicked(String szTag);
    }
}
