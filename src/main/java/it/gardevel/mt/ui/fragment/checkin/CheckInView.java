package it.gardevel.mt.ui.fragment.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.request.DataModelCheckInRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel2WithSlaveActivityRelay;
import it.gardevel.mt.ui.activity.BaseActivityLevel3WithFacebookSupport;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.up.core.i18n.I18n;
import it.up.core.image.BitmapUtils;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.control.SingleImageButton;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class CheckInView extends GridLayoutView implements View.OnClickListener, DataModelRequest.OnDataModelRequestListener, BaseActivityLevel2WithSlaveActivityRelay.OnSlaveActivityTerminatedListener, DialogUtils.OnTextEditorDialogButtonClickListener
{
    //
    // Private constants
    //

    // To identify various secondary services executed from this page
    private static final int ACTIVITY_REQUEST_CODE_TAKE_PHOTO = 4097;
    /**
     * All request codes derive from 4096 and must stay distinct, because onSlaveActivityTerminated
     * dispatches on them.
     */
    private static final int ACTIVITY_REQUEST_CODE_SEARCH_OBJECT = 4096 + 2;
    private static final int ACTIVITY_REQUEST_CODE_EDIT_PHOTO = 4096 + 3;

    //
    // Private data members
    //

    private CheckInFragment m_oFragment = null;
    private ImageView m_oPhotoView;
    private RemoteImageView m_oDataObjectImageView;
    private EllipsizingLabel m_oDataObjectTitleLabel;
    private ImageView m_oNotesImageView;
    private EllipsizingLabel m_oNotesLabel;
    private SingleImageButton m_oShareOnFacebookButton;
    private SingleImageButton m_oShareOnTwitterButton;
    private SingleImageButton m_oOkButton;
    private DataModelCheckInRequest m_oCheckInRequest = null;

    // Current state
    private DataModelObject m_oObject = null;
    private File m_oPhotoFile = null;
    private String m_szNote = "";

    //
    // Constructor and destructor
    //

    public CheckInView(Context oContext, CheckInFragment oFragment)
    {
        super(oContext);

        // Ensure ample memory for loading a big photo
        MT.instance().freeMemory();

        // Keep track of our container fragment and activity
        m_oFragment = oFragment;

        // Layout constants
        Display dpy = Display.instance(oContext);
        // A 1.4 cm height is shared by the object row, the notes row and the button row, and also
        // serves as the width of the square icon columns.
        int iDataObjectViewHeight = dpy.centimetersToPixels(1.4f);

        // Create the photo view control
        m_oPhotoView = new ImageView(oContext);
        m_oPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_oPhotoView.setBackgroundColor(0xffeaeaee);
        m_oPhotoView.setOnClickListener(this);
        m_oPhotoView.setMinimumHeight(dpy.minimumDimensionFractionToPixels(1.0f));
        addView(m_oPhotoView, 0, 0, 1, 3);
        // The photo row is kept at least 60% of the shorter screen dimension.
        setRowMinimumHeight(0, dpy.minimumDimensionFractionToPixels(0.6f));

        // Create the data object view row
        GridLayoutView dataObjectView = new GridLayoutView(oContext);
        m_oDataObjectImageView = new RemoteImageView(oContext, DataModel.instance().cachedImageDownloader());
        m_oDataObjectImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        m_oDataObjectImageView.setOnClickListener(this);
        // explicitly tell the remote image view what will be its "preferred" size, for optimal image loading
        // (this is a trick to avoid loading an overly large image when the view is in its initial size of 0x0 pix)
        m_oDataObjectImageView.setPreferredImageLoadSize(iDataObjectViewHeight, iDataObjectViewHeight);
        dataObjectView.addView(m_oDataObjectImageView, 0, 0);
        m_oDataObjectTitleLabel = new EllipsizingLabel(oContext);
        m_oDataObjectTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4);
        m_oDataObjectTitleLabel.setOnClickListener(this);
        m_oDataObjectTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_oDataObjectTitleLabel.setPadding(dpy.centimetersToPixels(0.1f));
        dataObjectView.addView(m_oDataObjectTitleLabel, 0, 1, SizePolicy.Preferred, SizePolicy.Preferred);
        dataObjectView.setColumnFixedWidth(0, iDataObjectViewHeight);
        addView(dataObjectView, 2, 0, 1, 3);
        setRowFixedHeight(2, iDataObjectViewHeight);

        // Create the notes view row
        GridLayoutView notesView = new GridLayoutView(oContext);
        m_oNotesImageView = new ImageView(oContext);
        m_oNotesImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m_oNotesImageView.setOnClickListener(this);
        m_oNotesImageView.setBackgroundColor(0xffff8000);
        m_oNotesImageView.setImageResource(R.drawable.icon_daily);
        notesView.addView(m_oNotesImageView, 0, 0);
        m_oNotesLabel = new EllipsizingLabel(oContext);
        m_oNotesLabel.setOnClickListener(this);
        m_oNotesLabel.setPadding(dpy.centimetersToPixels(0.1f));
        m_oNotesLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        notesView.addView(m_oNotesLabel, 0, 1, SizePolicy.Preferred, SizePolicy.Preferred);
        notesView.setColumnFixedWidth(0, iDataObjectViewHeight);
        addView(notesView, 3, 0, 1, 3);
        setRowFixedHeight(3, iDataObjectViewHeight);

        // Create the share links view row
        m_oShareOnFacebookButton = new SingleImageButton(oContext);
        m_oShareOnFacebookButton.setOnClickListener(this);
        m_oShareOnFacebookButton.setImageResource(R.drawable.check_in_share_on_facebook_button);
        m_oShareOnFacebookButton.setDisabledOverlayColor(0x80ffffff);
        // background color should be exactly the same as button background
        m_oShareOnFacebookButton.setBackgroundColor(0xff3a589b);
        addView(m_oShareOnFacebookButton, 4, 0);
        m_oShareOnTwitterButton = new SingleImageButton(oContext);
        m_oShareOnTwitterButton.setOnClickListener(this);
        m_oShareOnTwitterButton.setImageResource(R.drawable.check_in_share_on_twitter_button);
        m_oShareOnTwitterButton.setDisabledOverlayColor(0x80ffffff);
        // background color should be exactly the same as button background
        m_oShareOnTwitterButton.setBackgroundColor(0xff598dca);
        addView(m_oShareOnTwitterButton, 4, 1);
        m_oOkButton = new SingleImageButton(oContext);
        m_oOkButton.setOnClickListener(this);
        m_oOkButton.setDisabledOverlayColor(0x80ffffff);
        // background color should be exactly the same as button background
        m_oOkButton.setBackgroundColor(0xfffcb13e);
        m_oOkButton.setImageResource(R.drawable.check_in_save_button);
        addView(m_oOkButton, 4, 2);
        setRowFixedHeight(4, iDataObjectViewHeight);

        // Show a white background (when there is no photo) instead of the lightgray one
        setBackgroundColor(0xffffffff);

        // Set data object immediated if passed via Globals
        setDataObject(Globals.CheckInViewStartupObject);
        Globals.CheckInViewStartupObject = null;

        // Set photo file immediated if passed via Globals
        setPhotoFile(Globals.CheckInViewStartupPhotoFile);
        Globals.CheckInViewStartupPhotoFile = null;

        // Initial text of the note
        setNote("");

        // Update buttons status
        enableDisableButtons();

        // If a data object has not been specified, start the search UI
        if (m_oObject == null)
            executeSelectDataObjectAction();
    }

    //
    // Object implementation
    //

    private void enableDisableButtons()
    {
        // Make sure the buttons are enabled properly
        boolean bEnabled = m_oCheckInRequest == null &&
                           (m_oObject != null || m_oPhotoFile != null || !StringUtils.isNullOrEmpty(m_szNote));
        m_oOkButton.setEnabled(bEnabled);
        m_oShareOnTwitterButton.setEnabled(bEnabled && m_oPhotoFile != null);
        m_oShareOnFacebookButton.setEnabled(bEnabled && m_oPhotoFile != null);
    }

    private void setPhotoFile(File oFile)
    {
        // Update the UI
        m_oPhotoFile = oFile;
        updatePhotoPreview();
        enableDisableButtons();
    }

    private void updatePhotoPreview()
    {
        // Obtain a decorated version of the bitmap
        if (m_oPhotoFile != null)
        {
            // Read the bitmap from file
            int iPreferredSize = Display.instance(getContext()).minimumDimensionFractionToPixels(1.0f);
            // The preview load size is the shorter screen side, clamped to the range 600..1600.
            // For example, 480 becomes 600 and 2160 becomes 1600.
            if (iPreferredSize < 600)
                iPreferredSize = 600;
            else if (iPreferredSize > 1600)
                iPreferredSize = 1600;
            Bitmap oBitmap = BitmapUtils.loadWithPreferredSize(m_oPhotoFile.getAbsolutePath(), iPreferredSize, iPreferredSize);
            if (oBitmap != null)
            {
                // Decorate the bitmap
                Bitmap oDecoratedBitmap = decorateBitmap(oBitmap);
                // Getting the input back unchanged means the mutable copy failed. In that case the
                // original is displayed and must not be recycled.
                if (oDecoratedBitmap == null || oBitmap == oDecoratedBitmap)
                {
                    MT.log("ERROR: Could not decorate bitmap: using undecorated one");
                    m_oPhotoView.setImageBitmap(oBitmap);
                }
                else
                {
                    // Free memory, delete the undecroated bitmap and display the decorated one
                    oBitmap.recycle();
                    m_oPhotoView.setImageBitmap(oDecoratedBitmap);
                }
            }
            else
            {
                MT.log("ERROR: Could not load photo file at " + m_oPhotoFile.getAbsolutePath());
                m_oPhotoView.setImageResource(R.drawable.add_photo_large_icon);
            }
        }
        else
            m_oPhotoView.setImageResource(R.drawable.add_photo_large_icon);
    }

    private void setDataObject(DataModelObject oDataObject)
    {
        m_oObject = oDataObject;
        if (oDataObject != null)
        {
            m_oDataObjectImageView.setImageURL(oDataObject.thumbnailURL, R.drawable.data_object_view_thumbnail_placeholder);
            m_oDataObjectTitleLabel.setText(oDataObject.title);
        }
        else
        {
            // An empty URL leaves the placeholder thumbnail showing while no object is selected.
            m_oDataObjectImageView.setImageURL("", R.drawable.data_object_view_thumbnail_placeholder);
            m_oDataObjectTitleLabel.setText(I18n.trc("Click to select an object", "CheckInView"));
        }
        enableDisableButtons();
    }

    private void setNote(String szNote)
    {
        m_szNote = szNote;
        // An empty note shows a prompt in its place, while m_szNote itself stays empty.
        if (!StringUtils.isNullOrEmpty(szNote))
            m_oNotesLabel.setText(szNote);
        else
            m_oNotesLabel.setText(I18n.trc("Click to add a note", "CheckInView"));
        enableDisableButtons();
    }

    private void photoViewClicked()
    {
        // Start a secondary activity to take a photo, relayed through the container activity
        BaseActivityLevel2WithSlaveActivityRelay oActivity = m_oFragment.getBaseActivityLevel2WithSlaveActivityRelay();
        if (oActivity != null)
            oActivity.startTakePhotoActivity(ACTIVITY_REQUEST_CODE_TAKE_PHOTO, this);
        else
            MT.log("ERROR: CheckInView is placed in the wrong activity type!");
    }

    private void executeSelectDataObjectAction()
    {
        BaseActivityLevel2WithSlaveActivityRelay oActivity = m_oFragment.getBaseActivityLevel2WithSlaveActivityRelay();
        if (oActivity != null)
            SecondaryActivity.display("checkin_search", oActivity, ACTIVITY_REQUEST_CODE_SEARCH_OBJECT, this);
        else
            MT.log("ERROR: CheckInView is placed in the wrong activity type!");
    }

    private void dataObjectViewClicked()
    {
        executeSelectDataObjectAction();
    }

    private void noteViewClicked()
    {
        // The editor opens with the current note so that it can be amended rather than retyped.
        DialogUtils.showTextEditor(getContext(), "note", "", I18n.trc("Insert note", "CheckInView"), I18n.tr("OK"), "", I18n.tr("Cancel"), m_szNote, this, 0);
    }

    private void shareOnFacebookClicked()
    {
        BaseActivityLevel3WithFacebookSupport activity = m_oFragment.getBaseActivityLevel3WithFacebookSupport();
        if (activity == null)
        {
            MT.log("ERROR: CheckInView is in the wrong activity type!");
            return;
        }
        if (m_oPhotoFile == null)
        {
            MT.log("ERROR: Attempted to share a null photo file");
            return;
        }

        // Obtain the compound photo of the current status (this is the image that will be shared)
        String szPhotoFile = decoratePhotoFile();
        if (StringUtils.isNullOrEmpty(szPhotoFile))
        {
            DialogUtils.showSimpleAlert(getContext(), I18n.trc("Sorry, could not generate photo file to share", "CheckInView"),
                    I18n.trc("Share photo on Facebook", "CheckInView"));
            return;
        }

        // Share the compound photo on Facebook, with the object title as caption
        String szTitle = m_oObject == null ? "" : m_oObject.title;
        activity.facebookPhotoShare(new File(szPhotoFile), szTitle, "");

        // Send as Google Analytics checkin, with the object name as label (if no label, the field will not be set)
        if (m_oObject != null)
            GATracker.instance().notifySocialEvent("Facebook", "Share", m_oObject.title);
    }

    private void shareOnTwitterButtonClicked()
    {
        // Check we have a photo to share
        if (m_oPhotoFile == null)
        {
            MT.log("ERROR: Attempted to share a null photo file");
            return;
        }

        // Get the list of applications from which the user can share data on Twitter
        List<Intent> oTargetedShareIntents = new ArrayList<Intent>();
        Intent oSharePhotoOnTwitterIntent = new Intent(android.content.Intent.ACTION_SEND);
        oSharePhotoOnTwitterIntent.setType("image/jpeg");
        PackageManager oPM = getContext().getPackageManager();
        // This lists every activity that accepts a JPEG via ACTION_SEND. The Twitter ones are
        // filtered out by name later.
        List<ResolveInfo> oTwitterApps = oPM.queryIntentActivities(oSharePhotoOnTwitterIntent, 0);
        if (oTwitterApps == null || oTwitterApps.isEmpty())
        {
            DialogUtils.showSimpleAlert(getContext(),
                    I18n.trc("Sorry, you need the Twitter application to share photos on Twitter", "CheckInView"),
                    I18n.trc("Share photo", "CheckInView"));
            return;
        }

        // Present the list of applications from which the user can share data on Twitter
        String szPhotoFile = decoratePhotoFile();
        if (!StringUtils.isNullOrEmpty(szPhotoFile))
        {
            // Determine what text to share
            String szText = m_oObject == null ? "" : m_oObject.title;

            // Start presenting the user a list of Twitter-capable applications, from which the user can choose the one
            // to use to share data on Twitter
            for (ResolveInfo oApp : oTwitterApps)
            {
                // Create a working intent (let the application know we want to send a photo via `Intent.ACTION_SEND`)
                Intent oIntent = new Intent(android.content.Intent.ACTION_SEND);
                oIntent.setType("image/jpeg");

                // Skip the application if it is not Twitter
                String szName = oApp.activityInfo.packageName.toLowerCase();
                // The match is case-insensitive on either the package name or the activity class
                // name.
                if (!szName.contains("twitter") && !oApp.activityInfo.name.toLowerCase().contains("twitter"))
                    continue;

                // Add data to twit
                oIntent.putExtra(Intent.EXTRA_TEXT, szText);
                oIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(szPhotoFile)));

                // Add this share intent that will finally feed the user's choice
                oIntent.setPackage(oApp.activityInfo.packageName);
                oTargetedShareIntents.add(oIntent);
            }

            // Create a chooser and launch it to present a list of Twitter-capable apps to the user
            if (!oTargetedShareIntents.isEmpty())
            {
                // createChooser takes the first Twitter intent as its main target, and the rest
                // are offered as initial intents. The first intent is removed from the list so
                // that it does not appear twice.
                Intent oChooserIntent = Intent.createChooser(oTargetedShareIntents.remove(0), "");
                oChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, oTargetedShareIntents.toArray(new Parcelable[]{}));
                getContext().startActivity(oChooserIntent);

                // Send as Google Analytics checkin, with the object name as label (if no label, the field will not be set)
                if (m_oObject != null)
                    GATracker.instance().notifySocialEvent("Twitter", "Share", m_oObject.title);
            }
            else
            {
                DialogUtils.showSimpleAlert(getContext(),
                        I18n.trc("Sorry, you need the Twitter application to share photos on Twitter", "CheckInView"),
                        I18n.trc("Share photo", "CheckInView"));

            }
        }
        else
        {
            DialogUtils.showSimpleAlert(getContext(),
                    I18n.trc("Sorry, could not generate photo file to share", "CheckInView"),
                    I18n.trc("Share photo on Twitter", "CheckInView"));
        }
    }

    private void okButtonClicked()
    {
        // Start the check-in process
        if (m_oCheckInRequest == null)
        {
            if (m_oObject != null)
            {
                // Build check-in request
                m_oCheckInRequest = new DataModelCheckInRequest();
                m_oCheckInRequest.dataObjectId = m_oObject.id;
                m_oCheckInRequest.dataObjectType = m_oObject.type;
                m_oCheckInRequest.addListener(this);
                // If the request cannot even start, the listener is detached and the field is
                // cleared, so that the buttons become enabled again and the user can retry.
                if (!m_oCheckInRequest.start())
                {
                    DialogUtils.showSimpleAlert(getContext(),
                            I18n.trc("Sorry, could not start the remote check-in request", "CheckInView") + ": " + m_oCheckInRequest.error,
                            I18n.trc("Check-In Failed", "CheckInView"));
                    m_oCheckInRequest.removeListener(this);
                    m_oCheckInRequest = null;
                }

                // Make sure we enable/disable buttons properly
                enableDisableButtons();
            }
            else
            {
                // If we are not checking in on a data object, input diary information without checking in with the
                // server and without creating an associated data object to stick into the diary
                addDiaryEntryAndFinish();
            }
        }
    }

    /**
     * Returns a decorated copy with the overlay, date and object title drawn on it, or the very
     * same bitmap instance when no mutable copy could be made. It returns null only for null
     * input. Callers compare identities to decide whether the input must be recycled, so a failed
     * decoration must keep returning the input itself.
     */
    private Bitmap decorateBitmap(Bitmap oBitmap)
    {
        // Initalization
        if (oBitmap == null)
            return null;
        Bitmap oDecoratedBitmap = null;

        // Generate a decorated bitmap
        try
        {
            // Make a mutable clone of the bitmap, gracefully skipping the decoration if memory is not enough
            oDecoratedBitmap = oBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        catch (OutOfMemoryError oe)
        {
            oe.printStackTrace();
            oDecoratedBitmap = null;
        }
        catch (Exception e)
        {
            return oBitmap;
        }
        // The first copy failed from lack of memory. Memory is freed and the copy is tried exactly
        // once more, and if that also fails the undecorated input is returned.
        if (oDecoratedBitmap == null)
        {
            // Free as many memory as we can, then give the bitmap another go
            MT.instance().freeMemory();
            try
            {
                // Make a mutable clone of the bitmap, gracefully skipping the decoration if memory is not enough
                oDecoratedBitmap = oBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            catch (OutOfMemoryError oe)
            {
                // Could not allocate the bitmap even by freeing memory
                return oBitmap;
            }
            catch (Exception e)
            {
                return oBitmap;
            }
        }

        // Every size and offset below is scaled against a 1540-pixel reference, so the decoration
        // keeps its proportions at any bitmap size.
        if (oDecoratedBitmap != null)
        {
            // Create a canvas with which to draw
            Canvas c = new Canvas();
            c.setBitmap(oDecoratedBitmap);

            // Create a paint with which to draw
            Paint p = new Paint();

            // Draw the photo overlay
            Bitmap oPhotoOverlay = BitmapUtils.loadWithPreferredSize(getResources(), R.drawable.photo_overlay, oDecoratedBitmap.getWidth(), oDecoratedBitmap.getHeight());
            if (oPhotoOverlay != null)
            {
                c.drawBitmap(oPhotoOverlay,
                             new Rect(0, 0, oPhotoOverlay.getWidth(), oPhotoOverlay.getHeight()),
                             new Rect(0, 0, oBitmap.getWidth(), oBitmap.getHeight()),
                             p);
                oPhotoOverlay.recycle();
            }
            else
                MT.log("ERROR: Could not load bitmap overlay to decorate the bitmap: the photo will remain undecorated");

            // Format text
            p.setTypeface(FontUtils.sansSerifTypeface());
            p.setColor(0xffffffff);
            p.setAntiAlias(true);

            // Draw the current date onto the copied bitmap
            p.setTextSize(110.0f * oBitmap.getHeight() / 1540.0f);
            p.setTextAlign(Paint.Align.LEFT);
            String szDate = DateTimeUtils.dateToString(new java.util.Date(), DateTimeUtils.Format.FormatVisibleDateDayFirst);
            Rect oBounds = new Rect();
            p.getTextBounds(szDate, 0, szDate.length(), oBounds);
            // The date is right-aligned with a margin of width*40/1540 from the right edge, and
            // its baseline sits one text height plus that same width-based margin from the top.
            // With integer division, a width of 1000 gives a 25px margin.
            c.drawText(szDate, 0, szDate.length(),
                    oBitmap.getWidth() - oBounds.width() - oBitmap.getWidth() * 40 / 1540,
                    oBounds.height() + oBitmap.getWidth() * 40 / 1540,
                    p);

            // Draw the data object name onto the copied bitmap
            if (m_oObject != null)
            {
                p.setTypeface(FontUtils.sansSerifThinTypeface());
                // Longer titles get smaller text so they are more likely to fit: under 20
                // characters uses 130/1540 of the height, under 30 uses 110, under 40 uses 90, and
                // anything longer uses 70.
                if (m_oObject.title.length() < 20)
                    p.setTextSize(130.0f * oBitmap.getHeight() / 1540.0f);
                else if (m_oObject.title.length() < 30)
                    p.setTextSize(110.0f * oBitmap.getHeight() / 1540.0f);
                else if (m_oObject.title.length() < 40)
                    p.setTextSize(90.0f * oBitmap.getHeight() / 1540.0f);
                else
                    p.setTextSize(70.0f * oBitmap.getHeight() / 1540.0f);
                // The title is drawn from the left margin width*40/1540. Its baseline sits
                // height*60/1540 above the bottom edge, so a height of 1540 puts it at y=1480.
                c.drawText(m_oObject.title, 0, m_oObject.title.length(),
                        oBitmap.getWidth() * 40 / 1540,
                        oBitmap.getHeight() - oBitmap.getHeight() * 60 / 1540,
                        p);
            }

            // All done
            oBitmap = oDecoratedBitmap;
        }

        // All done
        return oBitmap;
    }

    /**
     * Writes a freshly decorated JPEG of the current photo, at quality 95, to a new file in the
     * public Pictures directory, and returns its absolute path. It returns "" when there is no
     * photo, the photo cannot be loaded, or the file cannot be created. Each call creates a new
     * file.
     */
    private String decoratePhotoFile()
    {
        // Initialization
        if (m_oPhotoFile == null)
            return "";

        // Load the official photo bitmap
        int iPreferredSize = BitmapUtils.preferredBitmapSizeForDisplay(Display.instance(getContext()));
        Bitmap oBitmap = BitmapUtils.loadWithPreferredSize(m_oPhotoFile.getAbsolutePath(), iPreferredSize, iPreferredSize);
        if (oBitmap == null)
            return "";

        // Obtain a decorated version of the bitmap
        Bitmap oDecoratedBitmap = decorateBitmap(oBitmap);
        // Recycle the loaded original only when a separate decorated copy exists. When they are
        // the same instance, it is the bitmap that will be saved.
        if (oDecoratedBitmap != oBitmap)
            oBitmap.recycle();
        if (oDecoratedBitmap == null)
            return "";
        oBitmap = oDecoratedBitmap;

        // Generate a new temporary file name
        String szFile = "";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "MANTOVA_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        File image;
        try
        {
            // createTempFile inserts a random part between the prefix and the ".jpg" suffix, so
            // two calls within the same second still get distinct names.
            image = File.createTempFile(imageFileName,  /* prefix */ ".jpg",  /* suffix */ storageDir /* directory */);
        }
        catch (Exception e)
        {
            return "";
        }

        // Save the bitmap to a temporary file
        BitmapUtils.save(oBitmap, image.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 95);
        szFile = image.getAbsolutePath();

        return szFile;
    }

    /**
     * Builds the diary entry from the current object, note and decorated photo. An empty photo
     * path means there was no photo or decoration failed. The activity finishes with RESULT_OK
     * only if the entry was stored; on failure it stays open so the user can try again.
     */
    private void addDiaryEntryAndFinish()
    {
        // Build a diary entry out of this check-in
        String szPhotoFile = "";
        if (m_oPhotoFile != null)
            szPhotoFile = decoratePhotoFile();
        DataModelDiaryEntry oDiaryEntry = new DataModelDiaryEntry();
        if (m_oObject != null)
        {
            oDiaryEntry.dataObjectId = m_oObject.id;
            oDiaryEntry.dataObjectType = m_oObject.type;
            oDiaryEntry.title = m_oObject.title;
            oDiaryEntry.payload = m_oObject;
        }
        else
        {
            oDiaryEntry.dataObjectId = "";
            oDiaryEntry.dataObjectType = "";
            oDiaryEntry.title = "";
            oDiaryEntry.payload = null;
        }
        oDiaryEntry.note = m_szNote;
        oDiaryEntry.photoPath = szPhotoFile;
        oDiaryEntry.dateTime = new Date();
        oDiaryEntry.isCheckIn = true;

        // Enable/disable buttons
        enableDisableButtons();

        // Add the entry to the diary
        if (DataModel.instance().addDiaryEntry(oDiaryEntry) == true)
        {
            // Send as Google Analytics checkin, with the object name as label (if no label, the field will not be set)
            if (m_oObject != null)
                GATracker.instance().notifyEvent(m_oObject.googleAnalyticsCategory(), "Check-In", m_oObject.title);

            // Notify the user the check-in process has completed
            m_oFragment.getActivity().setResult(Activity.RESULT_OK);
            m_oFragment.getActivity().finish();
        }
        else
        {
            // Notify the user the check-in process failed
            DialogUtils.showSimpleAlert(getContext(),
                    I18n.trc("Sorry, could not add a diary entry for the check-in.", "CheckInView"),
                    I18n.trc("Check-In Failed", "CheckInView"));
        }
    }

    //
    // Event handlers
    //

    @Override
    public void onClick(View v)
    {
        if (v == m_oOkButton)
            okButtonClicked();
        else if (v == m_oShareOnTwitterButton)
            shareOnTwitterButtonClicked();
        else if (v == m_oShareOnFacebookButton)
            shareOnFacebookClicked();
        else if (v == m_oPhotoView)
            photoViewClicked();
        else if (v == m_oDataObjectImageView || v == m_oDataObjectTitleLabel)
            dataObjectViewClicked();
        else if (v == m_oNotesImageView || v == m_oNotesLabel)
            noteViewClicked();
    }

    @Override
    public void onDataModelRequestCompleted(DataModelRequest oRequest)
    {
        // The class is compared exactly, so subclasses of DataModelCheckInRequest fall through
        // unhandled.
        if (oRequest.getClass() == DataModelCheckInRequest.class)
        {
            // Handle completion of the check-in request
            DataModelCheckInRequest oCheckInRequest = (DataModelCheckInRequest)oRequest;
            // Java assertions are off unless explicitly enabled, so this identity check normally
            // does not run.
            assert oCheckInRequest == m_oCheckInRequest;
            // The request field is cleared before anything else so that enableDisableButtons
            // treats the check-in as finished on both the failure path and the success path.
            m_oCheckInRequest = null;
            if (!oCheckInRequest.succeeded)
            {
                // The diary entry is created only in case of success
                DialogUtils.showSimpleAlert(getContext(),
                        I18n.trc("Remote check-in request failed", "CheckInView") + ": " + oCheckInRequest.error,
                        I18n.trc("Check-In Failed", "CheckInView"));
                enableDisableButtons();
            }
            else
            {
                // Update check-in count into the local cache of the latest version of this data object
                if (m_oObject != null)
                {
                    // N.B.: copy the check in count from the server, but ignore it if missing
                    if (oCheckInRequest.checkInCount > 0)
                        m_oObject.checkInCount = oCheckInRequest.checkInCount;

                    // Update the object in the local cache of the data model
                    m_oObject = DataModel.instance().updateOrInsertObject(m_oObject, DataModel.UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN);

                    // Broadcast a message to any object view that may want to update itself
                    DataModel.instance().checkInPerformedNotifyListeners();
                }

                // Add this piece of data as a diary entry
                addDiaryEntryAndFinish();
            }
        }
    }

    /**
     * Dispatches the results of the secondary activities. Photo capture leads to photo editing,
     * and editing leads to the object search when no object has been selected yet. Any result
     * other than RESULT_OK leaves the current state untouched.
     */
    @Override
    public void onSlaveActivityTerminated(int iRequestCode, int iResult, Intent oData)
    {
        // Scene:
        // - (1) the activity launches the camera application and waits
        // - (2) the user takes a picture (the activity waits)
        // - (3) the activity forwards the user to the photo edit control (the user edits the photo)
        // - (4) the user presses ok to accept edits (and we get back here)
        // - (5) the activity launches the search view control for the user to select an object
        // - (6a) the user selects an object
        // - (6b) the user backs out from the search wizard: we just land back in the activity
        if (iRequestCode == ACTIVITY_REQUEST_CODE_TAKE_PHOTO)
        {
            // Scene: (2)
            // - the user has taken a photo
            if (iResult == Activity.RESULT_OK)
            {
                BaseActivityLevel2WithSlaveActivityRelay oActivity = m_oFragment.getBaseActivityLevel2WithSlaveActivityRelay();
                if (oActivity != null)
                {
                    // Let the user edit the photo now
                    Globals.PhotoEditViewStartupPhotoFile = Globals.LastCapturedPhotoFile;
                    SecondaryActivity.display("photoedit", oActivity, ACTIVITY_REQUEST_CODE_EDIT_PHOTO, this);
                }
            }
        }
        else if (iRequestCode == ACTIVITY_REQUEST_CODE_EDIT_PHOTO)
        {
            // Scene: (4)
            // - the user has edited the photo
            if (iResult == Activity.RESULT_OK)
            {
                // Display edited photo
                setPhotoFile(Globals.LastEditedPhotoFile);

                // Start the object search wizard if it makes sense to do so
                // Scene: (5)
                if (m_oObject == null)
                    executeSelectDataObjectAction();
            }
            // Scene: (6b)
        }
        else if (iRequestCode == ACTIVITY_REQUEST_CODE_SEARCH_OBJECT)
        {
            // Scene: (6a)
            // - the user has selected an object from the search results list
            if (iResult == Activity.RESULT_OK)
            {
                // The title is burned into the preview bitmap, so the preview has to be rebuilt
                // once the object changes.
                setDataObject(Globals.LastSelectedObjectInSearchView);
                updatePhotoPreview();
            }
        }
    }

    //
    // Implementation of DialogUtils.OnTextEditorDialogButtonClickListener interface
    //

    @Override
    public void onTextEditorDialogButtonClicked(DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton, String szText)
    {
        // Only the positive button changes the note, so Cancel keeps the previous text.
        if (eButton == DialogUtils.DialogButton.DialogButtonPositive)
            setNote(szText);
    }
}
