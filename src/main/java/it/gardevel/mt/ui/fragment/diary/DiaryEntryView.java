/*
 * Builds one diary entry's card as a grid. The first row holds a date and a title, then come
 * optional photo and note rows, a bar with two delete controls, and a row kept for an optional
 * separator image. Rows are numbered as they are added. The row after the button bar is
 * remembered, so the separator can be added or removed later without rebuilding the view. Either
 * delete control opens a yes/no box, and its positive answer removes the entry from the shared
 * DataModel instance. cleanup, which finalization also calls, releases the thumbnail's bitmap.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.i18n.I18n;
import it.up.core.image.BitmapUtils;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.Label;
import it.up.core.ui.control.SingleImageButton;
import it.up.core.ui.control.ThumbnailImageView;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

public class DiaryEntryView extends GridLayoutView
                            implements View.OnClickListener,
                                       DialogUtils.OnDialogButtonClickListener
{
    //
    // Construction and destruction
    //

    public DiaryEntryView(Context oContext, DiaryPageView oPageView, DataModelDiaryEntry oEntry, boolean bAddSeparator)
    {
        super(oContext);
        m_oPageView = oPageView;
        m_oEntry = oEntry;

        Display oDisplay = Display.instance(oContext);
        // One hundredth of a centimeter in pixels, used as the shadow offset for both labels so
        // the shadow scales with screen density.
        float fShadow = oDisplay.centimetersToPixels(0.01f);

        m_oDateLabel = new EllipsizingLabel(oContext);
        m_oDateLabel.setText(DateTimeUtils.dateToString(oEntry.dateTime, DateTimeUtils.Format.FormatVisibleTimeWithoutSeconds) + " ");
        m_oDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4.0f);
        m_oDateLabel.setTextColor(0xff1ccbe0);
        m_oDateLabel.setMaxLines(1);
        m_oDateLabel.setGravity(Gravity.LEFT | Gravity.TOP);
        m_oDateLabel.setShadowLayer(1, fShadow, fShadow, 0xff808080);
        // The date sits in row 0, column 0, next to the title in column 1. The title gets the
        // extra width through the column weight set at the end of the constructor.
        addView(m_oDateLabel, 0, 0, 1, 1, SizePolicy.MinimumPreferred, SizePolicy.Fixed);

        m_oTitleLabel = new EllipsizingLabel(oContext);
        m_oTitleLabel.setText(oEntry.title);
        m_oTitleLabel.setMaxLines(3);
        m_oTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4.0f);
        m_oTitleLabel.setTextColor(0xff1ccbe0);
        m_oTitleLabel.setGravity(Gravity.LEFT | Gravity.TOP);
        m_oTitleLabel.setShadowLayer(1, fShadow, fShadow, 0xff808080);
        // The title may wrap to three lines and, unlike the date, may expand vertically.
        addView(m_oTitleLabel, 0, 1, 1, 1, SizePolicy.MinimumPreferred, SizePolicy.Expanding);

        // Next free row; each optional part takes the current value and advances it. For example,
        // an entry with a photo and a note puts the photo in row 1, the note in row 2, the buttons
        // in row 3 and the separator in row 4. An entry with neither puts the buttons in row 1 and
        // the separator in row 2.
        int iRow = 1;
        if (!StringUtils.isNullOrEmpty(oEntry.photoPath))
        {
            // The thumbnail provider is taken from the owning page's diary view rather than
            // created here.
            m_oImageView = new ThumbnailImageView(oContext, m_oPageView.diaryView().thumbnailProvider());
            m_oImageView.setAdjustViewBounds(true);
            m_oImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The thumbnail is requested at the pixel size for fraction 1.0 in both directions and
            // scaled to cover that rect, with the placeholder drawable resource passed along.
            m_oImageView.setImageThumbnail(oEntry.photoPath,
                                           oDisplay.minimumDimensionFractionToPixels(1.0f),
                                           oDisplay.minimumDimensionFractionToPixels(1.0f),
                                           BitmapUtils.ScaleMode.FitToCoverRect,
                                           R.drawable.object_view_image_placeholder);
            addView(m_oImageView, iRow++, 0, 1, 2, SizePolicy.MinimumPreferred, SizePolicy.Preferred);
        }

        if (!StringUtils.isNullOrEmpty(oEntry.note))
        {
            m_oNoteLabel = new Label(oContext);
            // The note spans both columns; m_oNoteLabel stays null for entries without a note.
            addView(m_oNoteLabel, iRow++, 0, 1, 2);
            m_oNoteLabel.setText(oEntry.note);
        }

        GridLayoutView oButtonBar = new GridLayoutView(oContext);

        // Text colors for the text delete button: the first while pressed, the second otherwise.
        ColorStateList cl = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed },
                                                             new int[] { -android.R.attr.state_pressed}},
                                               new int[] { 0xffa04040, 0xff000000 });

        m_oDeleteTextButton = new Button(oContext);
        // A transparent background leaves only the colored text visible.
        m_oDeleteTextButton.setBackgroundColor(0);
        m_oDeleteTextButton.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3.0f);
        m_oDeleteTextButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        m_oDeleteTextButton.setTextColor(cl);
        m_oDeleteTextButton.setText(I18n.trc("Delete", "DiaryEntryView"));
        // Both delete controls share this listener; onClick tells them apart by identity.
        m_oDeleteTextButton.setOnClickListener(this);
        oButtonBar.addView(m_oDeleteTextButton, 0, 3);

        m_oDeleteImageButton = new SingleImageButton(oContext);
        m_oDeleteImageButton.setImageResource(R.drawable.icon_recycler);
        m_oDeleteImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_oDeleteImageButton.setOnClickListener(this);
        oButtonBar.addView(m_oDeleteImageButton, 0, 4, 1, 1, SizePolicy.Preferred, SizePolicy.Preferred);
        // Columns 1, 2 and 3 split the spare width in a 1000:100:1000 ratio, with the text button
        // in column 3. Columns 0 and 4 and row 0 are fixed at 0.4 cm, and column 4 holds the icon
        // button.
        oButtonBar.setColumnWeight(1, 1000);
        oButtonBar.setColumnWeight(2, 100);
        oButtonBar.setColumnWeight(3, 1000);
        oButtonBar.setRowFixedHeight(0, oDisplay.centimetersToPixels(0.4f));
        oButtonBar.setColumnFixedWidth(0, oDisplay.centimetersToPixels(0.4f));
        oButtonBar.setColumnFixedWidth(4, oDisplay.centimetersToPixels(0.4f));

        addView(oButtonBar, iRow++, 0, 1, 2);

        // Kept because addSeparator and removeSeparator run after construction, when iRow no
        // longer exists, and must target the row just below the button bar.
        m_iSeparatorRow = iRow;
        if (bAddSeparator)
        {
            addSeparator();
        }

        // Column 1, the title column, takes the card's spare width.
        setColumnWeight(1, 1000);
        setSpacing(oDisplay.centimetersToPixels(0.1f));
        setMargin(oDisplay.centimetersToPixels(0.2f));
    }

    /**
     * Releases the thumbnail bitmap when the view is garbage collected, then lets the superclass
     * finalize.
     */
    @Override
    public void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

    //
    // Operations
    //

    public void cleanup()
    {
        // Clears the thumbnail's bitmap so it can be freed. Entries without a photo have no image
        // view and nothing to release, and repeated calls do no harm.
        if (m_oImageView != null)
        {
            m_oImageView.setImageBitmap(null);
        }
    }

    /**
     * Adds the separator image in the remembered row with a fixed 0.5 cm height; a call while one
     * is already shown does nothing.
     */
    public void addSeparator()
    {
        if (m_oSeparatorView == null)
        {
            m_oSeparatorView = new ImageView(getContext());
            m_oSeparatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            m_oSeparatorView.setImageResource(R.drawable.diary_entry_separator);
            addView(m_oSeparatorView, m_iSeparatorRow, 0, 1, 2);
            setRowFixedHeight(m_iSeparatorRow, Display.instance(getContext()).centimetersToPixels(0.5f));
            requestLayout();
        }
    }

    public void removeSeparator()
    {
        if (m_oSeparatorView != null)
        {
            removeView(m_oSeparatorView);
            m_oSeparatorView = null;
            // Height 0 collapses the emptied row so the card keeps no blank gap.
            setRowFixedHeight(m_iSeparatorRow, 0);
            requestLayout();
        }
    }

    public DataModelDiaryEntry diaryEntry()
    {
        return m_oEntry;
    }

    public boolean hasSeparator()
    {
        return (m_oSeparatorView != null);
    }

    //
    // Interface OnClickListener
    //

    @Override
    public void onClick(View oBtn)
    {
        // Both delete controls open the same confirmation; the tag "deleteEntry" is how the answer
        // is matched in onDialogButtonClicked.
        if (oBtn == m_oDeleteImageButton || oBtn == m_oDeleteTextButton)
        {
            DialogUtils.show2ButtonMessageBox(getContext(),
                                              "deleteEntry",
                                              I18n.trc("Do you really want to delete this entry?", "DiaryEntryView"),
                                              I18n.trc("Delete Entry", "DiaryEntryView"),
                                              I18n.tr("Yes"),
                                              I18n.tr("No"),
                                              this,
                                              DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE);
        }
    }

    //
    // Interface OnDialogButtonClickListener
    //

    @Override
    public void onDialogButtonClicked(DialogInterface oDialog, String szDialogTag, DialogUtils.DialogButton eButton)
    {
        // Only the positive button of the box with this tag deletes. The negative button or
        // cancelling by an outside click leaves the entry, and this view itself is not removed
        // here.
        if (szDialogTag.equals("deleteEntry") && (eButton == DialogUtils.DialogButton.DialogButtonPositive))
        {
            DataModel.instance().removeDiaryEntry(m_oEntry);
        }
    }

    //
    // Private data
    //

    private DiaryPageView m_oPageView;
    /**
     * The entry this card shows, returned by diaryEntry and handed to the data model on delete.
     */
    private DataModelDiaryEntry m_oEntry;

    private EllipsizingLabel m_oDateLabel;
    private EllipsizingLabel m_oTitleLabel;
    /**
     * Null when the entry has no photo path; cleanup checks for this.
     */
    private ThumbnailImageView m_oImageView;
    private Label m_oNoteLabel;

    /**
     * Non-null exactly while a separator is shown, which hasSeparator reports.
     */
    private ImageView m_oSeparatorView;
    private int m_iSeparatorRow = 0;

    private Button m_oDeleteTextButton;
    private ImageButton m_oDeleteImageButton;
}
