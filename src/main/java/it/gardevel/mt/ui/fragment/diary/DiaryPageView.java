/*
 * Builds one scrolling diary page for a single day: a header with left and right arrow buttons,
 * the day number, the day name and the month with year, then a thin separator, then a background
 * grid with one DiaryEntryView per entry. setDate empties the page and rebuilds the rows from
 * DataModel's entries for that date, while diaryEntryAdded, diaryEntryChanged and
 * diaryEntryRemoved patch single rows so the list index of each entry view matches its grid row.
 * setDate and diaryEntryAdded give every entry view a separator except the last. Arrow clicks go
 * to the owning DiaryView's moveLeft and moveRight.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.graphics.drawable.BitmapDrawableWithRoundedCorners;
import it.up.core.ui.control.Label;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The lint suppression covers the setBackground calls, which only run behind the JELLY_BEAN
 * version checks below.
 */
@SuppressLint("NewApi")
public class DiaryPageView extends ScrollView implements View.OnClickListener {

    private GridLayoutView m_oBaseGrid = null;
    private GridLayoutView m_oHeaderGrid = null;
    private GridLayoutView m_oBackgroundGrid = null;
    private MultiImageButton m_oLeftButton = null;
    private MultiImageButton m_oRightButton = null;
    private Label m_oDayNumberLabel = null;
    private Label m_oDayNameLabel = null;
    private Label m_oYearAndMonthLabel = null;
    private DiaryView m_oDiaryView = null;
    /**
     * Stays null until setDate is first called, so date() returns null before that.
     */
    private Date m_dtDate;
    /**
     * Null until the first setDate or diaryEntryAdded, and null again after cleanup; each
     * element's index is also its row in m_oBackgroundGrid.
     */
    private ArrayList<DiaryEntryView> m_oEntryViews = null;

    /**
     * oView must be non-null, because the constructor reads its diaryPageBackgroundBitmap for the
     * page background.
     */
    public DiaryPageView(Context context, DiaryView oView) {
        super(context);

        m_oDiaryView = oView;

        m_oBaseGrid = new GridLayoutView(context);
        Display dpy = Display.instance(context);
        // Every size is given in centimeters and converted to pixels, so the page keeps the same
        // physical size on screens of any density.
        float fShadow = dpy.centimetersToPixels(0.01f);
        m_oBaseGrid.setMargin(dpy.centimetersToPixels(0.3f));
        float radius = dpy.centimetersToPixels(0.3f);
        int blockSize = dpy.centimetersToPixels(0.9f);
        int padding = dpy.centimetersToPixels(0.15f);

        // Header.
        m_oHeaderGrid = new GridLayoutView(context);

        m_oLeftButton = new MultiImageButton(context);
        m_oLeftButton.setImageResourceForState(R.drawable.diary_go_left, MultiImageButton.STATE_INACTIVE_NORMAL);
        // The pressed state reuses the disabled image, giving the arrow a dimmed look while it is
        // held down.
        m_oLeftButton.setImageResourceForState(R.drawable.diary_go_left_disabled, MultiImageButton.STATE_INACTIVE_PRESSED);
        m_oLeftButton.setImageResourceForState(R.drawable.diary_go_left_disabled, MultiImageButton.STATE_INACTIVE_DISABLED);
        m_oLeftButton.setScaleType(ImageView.ScaleType.FIT_XY);
        m_oLeftButton.setPadding(padding, padding, padding, padding);
        m_oLeftButton.setBackgroundColor(Color.TRANSPARENT);
        m_oLeftButton.setOnClickListener(this);
        // The arrows and the day number span both header rows, while the day name and the month
        // with year stack in column 2.
        m_oHeaderGrid.addView(m_oLeftButton, 0, 0, 2, 1);

        m_oDayNumberLabel = new Label(context);
        m_oDayNumberLabel.setBackgroundColor(0xff1ccbe0);
        m_oDayNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 5.0f);
        m_oDayNumberLabel.setTextColor(0xffffffff);
        m_oDayNumberLabel.setShadowLayer(1.0f, fShadow, fShadow, 0xff808080);
        m_oDayNumberLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        m_oHeaderGrid.addView(m_oDayNumberLabel, 0, 1, 2, 1);

        m_oDayNameLabel = new Label(context);
        m_oDayNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.0f);
        m_oDayNameLabel.setTextColor(0xff1ccbe0);
        m_oDayNameLabel.setShadowLayer(1.0f, fShadow, fShadow, 0xff808080);
        m_oDayNameLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        m_oHeaderGrid.addView(m_oDayNameLabel, 0, 2, 1, 1);

        m_oYearAndMonthLabel = new Label(context);
        m_oYearAndMonthLabel.setGravity(Gravity.TOP | Gravity.LEFT);
        m_oHeaderGrid.addView(m_oYearAndMonthLabel, 1, 2, 1, 1);

        m_oRightButton = new MultiImageButton(context);
        m_oRightButton.setImageResourceForState(R.drawable.diary_go_right, MultiImageButton.STATE_INACTIVE_NORMAL);
        m_oRightButton.setImageResourceForState(R.drawable.diary_go_right_disabled, MultiImageButton.STATE_INACTIVE_PRESSED);
        m_oRightButton.setImageResourceForState(R.drawable.diary_go_right_disabled, MultiImageButton.STATE_INACTIVE_DISABLED);
        m_oRightButton.setBackgroundColor(Color.TRANSPARENT);
        m_oRightButton.setPadding(padding, padding, padding, padding);
        m_oRightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_oRightButton.setOnClickListener(this);
        m_oHeaderGrid.addView(m_oRightButton, 0, 3, 2, 1);

        // Columns 0 and 3 hold the arrows at a fixed blockSize width, and column 2's large weight
        // lets it take the width left over.
        m_oHeaderGrid.setColumnFixedWidth(0, blockSize);
        m_oHeaderGrid.setColumnMinimumWidth(1, blockSize);
        m_oHeaderGrid.setColumnFixedWidth(3, blockSize);
        m_oHeaderGrid.setColumnWeight(2, 1000);

        // Both gradient colors are white, so the header gets a solid fill; its corner radii round
        // only the top-left and top-right corners.
        GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.WHITE, Color.WHITE });
        backgroundDrawable.setCornerRadii(new float[] { 
                radius, radius, 
                radius, radius, 
                0.0f, 0.0f, 
                0.0f, 0.0f 
            });
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            m_oHeaderGrid.setBackground(backgroundDrawable);
        else
            m_oHeaderGrid.setBackgroundDrawable(backgroundDrawable);
        m_oHeaderGrid.setSpacing(dpy.centimetersToPixels(0.1f));
        m_oBaseGrid.addView(m_oHeaderGrid, 0, 0);
        // The header row is at least blockSize tall, which leaves the arrow buttons a square block
        // to fill.
        m_oBaseGrid.setRowMinimumHeight(0, blockSize);

        // Separator.
        View oSeparatorView = new View(context);
        oSeparatorView.setBackgroundColor(0xffa0a0a0);
        m_oBaseGrid.addView(oSeparatorView, 1, 0, 1, 1);
        m_oBaseGrid.setRowFixedHeight(1, dpy.centimetersToPixels(0.02f));

        // Background.
        m_oBackgroundGrid = new GridLayoutView(context);
        // This drawable rounds only the bottom corners, so together with the header's rounded top
        // the page reads as one rounded card.
        BitmapDrawableWithRoundedCorners backgroundDrawableBottom = new BitmapDrawableWithRoundedCorners(getResources(), m_oDiaryView.diaryPageBackgroundBitmap(), new float[] { 
            0.0f, 0.0f, 
            0.0f, 0.0f, 
            radius, radius, 
            radius, radius 
        });
        backgroundDrawableBottom.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            m_oBackgroundGrid.setBackground(backgroundDrawableBottom);
        else
            m_oBackgroundGrid.setBackgroundDrawable(backgroundDrawableBottom);
        m_oBaseGrid.addView(m_oBackgroundGrid, 2, 0);
        // The heavy row weight makes the entry area take all height left after the header and
        // separator.
        m_oBaseGrid.setRowWeight(2, 1000);

        addView(m_oBaseGrid);
    }

    public Date date() {
        return m_dtDate;
    }

    public void setLeftButtonEnabled(boolean bEnabled) {
        m_oLeftButton.setEnabled(bEnabled);
    }

    public void setRightButtonEnabled(boolean bEnabled) {
        m_oRightButton.setEnabled(bEnabled);
    }

    /**
     * Releases the entry views even if the owner never called cleanup; a second cleanup does
     * nothing because the list is then null.
     */
    @Override
    public void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    /**
     * After this, diaryEntryCount returns 0 and the change and remove handlers do nothing until
     * setDate or diaryEntryAdded creates a new list.
     */
    public void cleanup() {
        if (m_oEntryViews != null) {
            for (DiaryEntryView de : m_oEntryViews)
                de.cleanup();
            m_oEntryViews.clear();
            m_oEntryViews = null;
        }
    }

    public DiaryView diaryView() {
        return m_oDiaryView;
    }

    /**
     * Swaps the matching entry's view for a fresh one at the same index and row, keeping its
     * separator flag. For entries A, B and C with B changed, idx is 1 and the new view gets a
     * separator.
     */
    public void diaryEntryChanged(DataModelDiaryEntry e) {
        if (m_oEntryViews != null) {
            for (DiaryEntryView de : m_oEntryViews) {
                // equals is called on the stored entry's id, so that id must not be null.
                if (de.diaryEntry().id.equals(e.id)) {
                    boolean bSep = de.hasSeparator();
                    int idx = m_oEntryViews.indexOf(de);
                    m_oBackgroundGrid.removeView(de);
                    de.cleanup();
                    m_oEntryViews.remove(idx);
                    DiaryEntryView newEntryView = new DiaryEntryView(getContext(), this, e, bSep);
                    m_oBackgroundGrid.addView(newEntryView, idx, 0);
                    m_oEntryViews.add(idx, newEntryView);
                    requestLayout();
                    // The break must come right after changing the list, since going on with the
                    // for-each after remove or add would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Drops the matching entry's view, then removes the separator from whatever view is now last.
     * Removing C from A, B and C leaves B without one, while removing B calls removeSeparator on
     * C, which never had one.
     */
    public void diaryEntryRemoved(DataModelDiaryEntry e) {
        if (m_oEntryViews != null) {
            for (DiaryEntryView de : m_oEntryViews) {
                if (de.diaryEntry().id.equals(e.id)) {
                    int idx = m_oEntryViews.indexOf(de);
                    m_oBackgroundGrid.removeView(de);
                    de.cleanup();
                    m_oEntryViews.remove(idx);
                    if (m_oEntryViews.size() > 0)
                        m_oEntryViews.get(m_oEntryViews.size() - 1).removeSeparator();
                    requestLayout();
                    break;
                }
            }
        }
    }

    /**
     * Appends the entry at the first free grid row. With only A on the page, A gains a separator
     * and the new view B goes on row 1 without one.
     */
    public void diaryEntryAdded(DataModelDiaryEntry e) {
        if (m_oEntryViews == null)
            m_oEntryViews = new ArrayList<DiaryEntryView>();
        else if (m_oEntryViews.size() > 0) {
            DiaryEntryView de = m_oEntryViews.get(m_oEntryViews.size() - 1);
            if (!de.hasSeparator())
                de.addSeparator();
        }
        DiaryEntryView v = new DiaryEntryView(getContext(), this, e, false);
        m_oBackgroundGrid.addView(v, m_oBackgroundGrid.rowCount(), 0);
        m_oEntryViews.add(v);
        requestLayout();
    }

    public int diaryEntryCount() {
        return m_oEntryViews == null ? 0 : m_oEntryViews.size();
    }

    /**
     * Clears the old entry views but keeps the list object, then empties the grid so new rows
     * begin at 0.
     */
    public void setDate(Date d) {

        m_dtDate = d;

        if (m_oEntryViews != null) {
            for (DiaryEntryView de : m_oEntryViews)
                de.cleanup();
            m_oEntryViews.clear();
        }

        m_oBackgroundGrid.removeAllViews();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // The day name and month name come from Calendar in the device's default locale.
        m_oDayNameLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        m_oDayNumberLabel.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
        m_oYearAndMonthLabel.setText(String.format("%s %d", 
                calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                calendar.get(Calendar.YEAR)
            )
        );

        // The returned list must be non-null; if it is empty, lastIndex is -1 and no rows are
        // added.
        ArrayList<DataModelDiaryEntry> l = DataModel.instance().diaryEntriesForDate(d);
        int row = 0;
        int lastIndex = l.size() - 1;
        if (m_oEntryViews == null)
            m_oEntryViews = new ArrayList<DiaryEntryView>();
        for (DataModelDiaryEntry e : l) {
            // Every row but the last gets a separator: with three entries lastIndex is 2, so rows
            // 0 and 1 get one and row 2 does not.
            DiaryEntryView v = new DiaryEntryView(getContext(), this, e, row < lastIndex);
            m_oBackgroundGrid.addView(v, row, 0);
            m_oEntryViews.add(v);
            row++;
        }

    }

    /**
     * Views are matched by identity, so clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == m_oLeftButton)
            m_oDiaryView.moveLeft();
        else if (v == m_oRightButton)
            m_oDiaryView.moveRight();
    }

}
