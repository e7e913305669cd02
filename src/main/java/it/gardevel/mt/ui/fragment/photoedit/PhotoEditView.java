/*
 * Shows a photo as a centered square, a horizontally scrolling row of filter preview buttons, and
 * cancel, retake and save buttons. The constructor loads the photo and a small copy of it.
 * prepareFilters then creates one FilterDescriptor per filter, and each descriptor starts a
 * FilterPreviewTask that filters the small copy in the background and puts the result on its
 * button. Clicking a preview applies that filter to the full-size photo. Save writes the filtered
 * photo to a new PNG, records it in Globals.LastEditedPhotoFile and finishes the activity with
 * RESULT_OK. A successful retake aborts the previews and rebuilds the photo and all filters.
 */
package it.gardevel.mt.ui.fragment.photoedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel2WithSlaveActivityRelay;
import it.up.core.i18n.I18n;
import it.up.core.image.BitmapTools;
import it.up.core.image.BitmapUtils;
import it.up.core.image.filter.AquaFilter;
import it.up.core.image.filter.BoostFilter;
import it.up.core.image.filter.CompositeFilter;
import it.up.core.image.filter.EnchanceFilter;
import it.up.core.image.filter.Filter;
import it.up.core.image.filter.GrayscaleFilter;
import it.up.core.image.filter.InvertFilter;
import it.up.core.image.filter.NullFilter;
import it.up.core.image.filter.RandomNoiseFilter;
import it.up.core.image.filter.RedGreenFilter;
import it.up.core.image.filter.SepiaFilter;
import it.up.core.image.filter.VioletFilter;
import it.up.core.image.filter.VioletGreenFilter;
import it.up.core.image.filter.YellowFilter;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoEditView extends GridLayoutView implements View.OnClickListener, BaseActivityLevel2WithSlaveActivityRelay.OnSlaveActivityTerminatedListener
{
    /**
     * Passed to startTakePhotoActivity and checked in onSlaveActivityTerminated, so that only the
     * camera's result triggers a reload.
     */
    private static final int INTENT_REQUEST_CODE_CAPTURE_PHOTO  = 1;

    private PhotoEditFragment           m_oFragment;
    /**
     * Descriptors in the order they were added, so a descriptor's list index equals its button tag
     * and its grid column, which onClick relies on; cleanup sets this field to null.
     */
    private ArrayList<FilterDescriptor> m_aFilters;
    private GridLayoutView              m_oFilterGrid;
    private ImageButton                 m_oCancelButton;
    private ImageButton                 m_oRetakeButton;
    private ImageButton                 m_oOkButton;
    private ImageView                   m_oImageView;
    /**
     * Full-size square photo, filtered when a preview is chosen or save is pressed; the small copy
     * below is shared by every preview task.
     */
    private Bitmap                      m_oSourceBitmap;
    private Bitmap                      m_oSmallSourceBitmap;
    /**
     * Side in pixels of each preview button and height of the filter row.
     */
    private int                         m_iFilterImageSize;
    /**
     * Index into m_aFilters; 0 is the first filter added, NullFilter.
     */
    private int                         m_iSelectedFilter;

    //--------------------------------------------------------------------------------------------------------------

    public PhotoEditView(Context context, PhotoEditFragment oFragment)
    {
        super(context);

        MT.instance().freeMemory();

        m_oFragment        = oFragment;
        m_oImageView       = null;
        m_oSourceBitmap    = null;
        m_oSmallSourceBitmap = null;
        m_iFilterImageSize = 128;
        m_iSelectedFilter  = 0;

        m_aFilters = new ArrayList<FilterDescriptor>();

        Display dpy = Display.instance(getContext());
        // Two centimetres in pixels, floored at 128: if 2 cm were 90 px on a screen, 128 would be
        // used.
        m_iFilterImageSize = dpy.centimetersToPixels(2.0f);
        if (m_iFilterImageSize < 128) m_iFilterImageSize = 128;

        // Must run after the preview size is final, because the small copy is scaled to it, and
        // before prepareFilters, which hands that copy to every descriptor.
        prepareSourceBitmap();

        m_oImageView = new ImageView(context);
        m_oImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(m_oImageView, 0, 0, 1, 3);

        HorizontalScrollView oScrollView = new HorizontalScrollView(context);
        m_oFilterGrid = new GridLayoutView(context);
        m_oFilterGrid.setRowFixedHeight(0, m_iFilterImageSize);

        prepareFilters();

        oScrollView.addView(m_oFilterGrid);
        addView(oScrollView, 1, 0, 1, 3);
        setRowFixedHeight(1, m_iFilterImageSize);

        // When loading failed the image view is left empty, though the filter row and buttons are
        // still built.
        if (m_oSourceBitmap != null) m_oImageView.setImageBitmap(m_oSourceBitmap);

        int iButtonH = dpy.centimetersToPixels(1.1f);

        m_oCancelButton = new ImageButton(context);
        m_oCancelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        m_oCancelButton.setOnClickListener(this);
        addView(m_oCancelButton, 2, 0);

        m_oRetakeButton = new ImageButton(context);
        m_oRetakeButton.setImageResource(android.R.drawable.ic_menu_rotate);
        m_oRetakeButton.setOnClickListener(this);
        addView(m_oRetakeButton, 2, 1);

        m_oOkButton = new ImageButton(context);
        m_oOkButton.setImageResource(android.R.drawable.ic_menu_save);
        m_oOkButton.setOnClickListener(this);
        addView(m_oOkButton, 2, 2);

        setRowFixedHeight(2, iButtonH);

        setBackgroundColor(0xffffffff);
    }

    @Override
    public void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

    public void cleanup()
    {
        if (m_aFilters != null)
        {
            for (FilterDescriptor d: m_aFilters)
            {
                // Each abort blocks while its task is filtering, so no preview can still be
                // reading the small bitmap when the recycles below run.
                d.abortPreview();
            }
            // A later call, such as the one from finalize, then skips this loop.
            m_aFilters = null;
        }

        if (m_oSourceBitmap != null) m_oSourceBitmap.recycle();
        if (m_oSmallSourceBitmap != null) m_oSmallSourceBitmap.recycle();

        System.gc();
    }

    private void prepareSourceBitmap()
    {
        System.gc();
        m_oSourceBitmap = null;
        m_oSmallSourceBitmap = null;
        // Target size is 95% of the shorter screen side, clamped to 600..1600; for example 1080 px
        // gives 1026.
        int iPreferredSize = Display.instance(getContext()).minimumDimensionFractionToPixels(0.95f);

        //sanity: insure minimum quality and avoid wasting ridiculous memory amount
        if (iPreferredSize < 600) iPreferredSize = 600;
        else if (iPreferredSize > 1600) iPreferredSize = 1600;

        Bitmap loaded = BitmapUtils.loadWithPreferredSize(Globals.PhotoEditViewStartupPhotoFile.getAbsolutePath(), iPreferredSize, iPreferredSize);
        if (loaded == null)
        {
            MT.log("ERROR: Could not load photo file at " + Globals.PhotoEditViewStartupPhotoFile.getAbsolutePath());
        }
        else
        {
            // crop the centered square of the photo
            int w = loaded.getWidth();
            int h = loaded.getHeight();
            // Example: a 4000x3000 photo gives m=3000, x=500, y=0, so the middle 3000x3000 square
            // is kept.
            int m = Math.min(w, h);
            int x = (w - m) / 2;
            int y = (h - m) / 2;
            Bitmap square = BitmapUtils.extractSubImage(loaded, x, y, m, m);
            if (square == null)
            {
                MT.log("ERROR: Could extract sub image from photo file: using full image (but performance may suffer)");
                //no-recycle: needed below
                m_oSourceBitmap = loaded;
                m_oSmallSourceBitmap = BitmapUtils.scale(m_oSourceBitmap, m_iFilterImageSize, m_iFilterImageSize);
            }
            else
            {
                // Only the cropped square is kept from here on, so the full decode is recycled.
                loaded.recycle();
                Bitmap scaled;
                // Only shrinks: with m=3000 and a preferred size of 1026 the square becomes
                // 1026x1026, while a square already smaller than the preferred size keeps its own
                // size.
                if (m > iPreferredSize)
                {
                    scaled = BitmapUtils.scale(square, iPreferredSize, iPreferredSize);
                    if (scaled != null)
                    {
                        square.recycle();
                    }
                    else
                    {
                        MT.log("ERROR: Could scale photo file: using full image (but performance may suffer)");
                        scaled = square;
                    }
                }
                else
                {
                    scaled = square;
                }

                //no-recycle: needed below
                m_oSourceBitmap = scaled;

                m_oSmallSourceBitmap = BitmapUtils.scale(m_oSourceBitmap, m_iFilterImageSize, m_iFilterImageSize);
            }
        }
    }

    private void addFilter(Filter oFilter)
    {
        Context ctx = getContext();

        ImageButton i = new ImageButton(ctx);
        i.setImageResource(R.drawable.object_view_image_placeholder);
        i.setOnClickListener(this);
        i.setPadding(0, 0, 0, 0);

        // The new index is the current list size, because the descriptor is appended only at the
        // end of this method; the same number becomes the tag, the grid column and the
        // descriptor's column.
        int x = m_aFilters.size();
        i.setTag(x);
        m_oFilterGrid.addView(i, 0, x);
        m_oFilterGrid.setColumnFixedWidth(x, m_iFilterImageSize);

        FilterDescriptor d = new FilterDescriptor(oFilter, i, x, m_oSmallSourceBitmap);

        // The preview runs asynchronously, so the button shows the placeholder until the task
        // finishes.
        d.preparePreview();

        m_aFilters.add(d);
    }

    private void prepareFilters()
    {
        // Call order fixes each filter's column and index; the first filter is index 0, the
        // default selection.
        addFilter(new NullFilter());
        addFilter(new EnchanceFilter());
        addFilter(new AquaFilter());
        addFilter(new YellowFilter());
        addFilter(new VioletFilter());
        addFilter(new VioletGreenFilter());
        addFilter(new RedGreenFilter());
        addFilter(new BoostFilter(0.5, 0.5, 0.5, 1));
        addFilter(new BoostFilter(1.5, 1.5, 1.5, 1));
        addFilter(new SepiaFilter());
        addFilter(new CompositeFilter(new SepiaFilter(), new BoostFilter(1.5, 1.5, 1.5, 1)));
        addFilter(new BoostFilter(1.3, 0.5, 0.5, 1));
        addFilter(new BoostFilter(1.4, 0.0, 0.0, 1));
        addFilter(new BoostFilter(0.5, 1.3, 0.5, 1));
        addFilter(new BoostFilter(0.0, 1.4, 0.0, 1));
        addFilter(new BoostFilter(0.5, 0.5, 1.3, 1));
        addFilter(new BoostFilter(0.0, 0.0, 1.4, 1));
        addFilter(new GrayscaleFilter(BitmapTools.GrayscaleMode.GrayscaleModeMax));
        addFilter(new GrayscaleFilter(BitmapTools.GrayscaleMode.GrayscaleModeAverage));
        addFilter(new RandomNoiseFilter(35));
        addFilter(new InvertFilter());
        addFilter(new CompositeFilter(new InvertFilter(), new SepiaFilter()));
    }

    private void okButtonClicked()
    {
        // Filters the full-size source again instead of reusing the displayed bitmap; if that
        // yields null, nothing is saved and the screen stays open.
        Bitmap b = applyFilterToSourceBitmap(m_iSelectedFilter);
        if (b != null)
        {
            java.util.Date date = new java.util.Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeStamp = sdf.format(date);
            // File.createTempFile appends a unique number and the ".png" suffix to this
            // timestamped prefix, so repeated saves within a second still get distinct names.
            String imageFileName = "MANTOVA" + "_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            try
            {
                // Kept globally so the code that receives RESULT_OK can find the edited file.
                Globals.LastEditedPhotoFile = File.createTempFile(imageFileName, ".png", storageDir);
            }
            catch (IOException e)
            {
                // On failure the activity is not finished, so the user can try again or cancel.
                DialogUtils.showSimpleAlert(getContext(), I18n.trc("Sorry, could not find a location to save the photo file", "PhotoEditView"));
                e.printStackTrace();
                return;
            }

            BitmapUtils.save(b, Globals.LastEditedPhotoFile.getAbsolutePath(), Bitmap.CompressFormat.PNG, 95);

            m_oFragment.getActivity().setResult(Activity.RESULT_OK);
            m_oFragment.getActivity().finish();
        }
    }

    private void cancelButtonClicked()
    {
        m_oFragment.getActivity().setResult(Activity.RESULT_CANCELED);
        m_oFragment.getActivity().finish();
    }

    private void retakeButtonClicked()
    {
        // When no relay activity is available, retake does nothing.
        BaseActivityLevel2WithSlaveActivityRelay act = m_oFragment.getBaseActivityLevel2WithSlaveActivityRelay();
        if (act != null)
        {
            // Registers this view as the listener, so the camera result arrives in
            // onSlaveActivityTerminated.
            act.startTakePhotoActivity(INTENT_REQUEST_CODE_CAPTURE_PHOTO, this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The three action buttons are matched by identity; any other clicked view is treated as a
        // filter button.
        if (v == m_oOkButton)
        {
            okButtonClicked();
        }
        else if (v == m_oCancelButton)
        {
            cancelButtonClicked();
        }
        else if (v == m_oRetakeButton)
        {
            retakeButtonClicked();
        }
        else
        {
            // filter buttons carry their index as tag
            Object o = v.getTag();
            // The exact class check matches the autoboxed int tag set in addFilter, and the range
            // check ignores indices outside the list.
            if (o != null && o.getClass() == Integer.class)
            {
                Integer i = (Integer)o;
                int iv = i;
                if (iv >= 0 && iv < m_aFilters.size())
                {
                    m_iSelectedFilter = iv;
                    // Runs synchronously in the click handler on the full-size source, unlike the
                    // previews, which use the small copy in background tasks.
                    applyFilter(m_iSelectedFilter);
                }
            }
        }
    }

    /**
     * Looks up the descriptor at iIdx and applies its filter to the full-size source; it returns
     * null for a negative index or a null entry.
     */
    private Bitmap applyFilterToSourceBitmap(int iIdx)
    {
        Bitmap bitmap = null;
        if (iIdx >= 0 && iIdx <= m_aFilters.size())
        {
            FilterDescriptor f = m_aFilters.get(iIdx);
            if (f != null)
            {
                bitmap = f.filter().apply(m_oSourceBitmap);
            }
        }
        return bitmap;
    }

    private void applyFilter(int iIdx)
    {
        Bitmap b = applyFilterToSourceBitmap(iIdx);
        if (b != null)
        {
            m_oImageView.setImageBitmap(b);
        }
    }

    @Override
    public void onSlaveActivityTerminated(int iRequestCode, int iResult, Intent oData)
    {
        if (iRequestCode == INTENT_REQUEST_CODE_CAPTURE_PHOTO)
        {
            if (iResult == Activity.RESULT_OK)
            {
                // The new capture becomes the startup file, so prepareSourceBitmap loads it
                // instead of the old photo.
                Globals.PhotoEditViewStartupPhotoFile = Globals.LastCapturedPhotoFile;

                // Each preview is aborted and its button removed before the list is cleared, so
                // the rebuilt filters restart at column 0 and no old task updates a button that is
                // gone.
                for (FilterDescriptor d: m_aFilters)
                {
                    d.abortPreview();
                    m_oFilterGrid.removeView(d.button());
                }
                m_aFilters.clear();
                prepareSourceBitmap();
                prepareFilters();
                // The image shown after a reload is unfiltered, so the selection returns to the
                // first filter.
                m_iSelectedFilter = 0;
                if (m_oSourceBitmap != null) m_oImageView.setImageBitmap(m_oSourceBitmap);
                // The grid's children changed, so the layout must be recomputed.
                requestLayout();
            }
        }
    }

    /**
     * Binds one filter to its preview button and to the task currently rendering the button's
     * preview from the shared small bitmap.
     */
    private class FilterDescriptor
    {
        private Filter      m_oFilter;
        private ImageButton m_oButton;
        private Bitmap      m_oSourceBitmap;
        private int         m_iColumn;
        private FilterPreviewTask m_oPreviewTask;

        public FilterDescriptor(Filter oFilter, ImageButton oButton, int iColumn, Bitmap oSourceBitmap)
        {
            m_oFilter       = oFilter;
            m_oButton       = oButton;
            m_iColumn       = iColumn;
            m_oSourceBitmap = oSourceBitmap;
        }

        @Override
        public void finalize() throws Throwable
        {
            cleanup();
            super.finalize();
        }

        public void cleanup()
        {
            abortPreview();
        }

        public Filter filter() { return m_oFilter; }
        public ImageButton button() { return m_oButton; }
        public int column() { return m_iColumn; }

        /**
         * Any earlier task is aborted first, so only the newest task can report a preview.
         */
        public void preparePreview()
        {
            if (m_oPreviewTask != null)
            {
                m_oPreviewTask.abort();
            }
            m_oPreviewTask = new FilterPreviewTask(this, m_oSourceBitmap);
            m_oPreviewTask.execute();
        }

        public void abortPreview()
        {
            if (m_oPreviewTask != null)
            {
                m_oPreviewTask.abort();
                m_oPreviewTask = null;
            }
        }

        /**
         * Called from onPostExecute on the UI thread; the bitmap is applied only while a task is
         * still registered, and abortPreview clears that registration.
         */
        public void previewFinished(Bitmap bmp)
        {
            if (m_oPreviewTask != null)
            {
                m_oButton.setImageBitmap(bmp);
                m_oPreviewTask = null;
            }
        }
    }

    /**
     * Renders one filter preview: doInBackground applies the filter off the UI thread, and
     * onPostExecute hands the result to the descriptor on the UI thread.
     */
    private class FilterPreviewTask extends AsyncTask<Void, Void, Void>
    {
        private FilterDescriptor     m_oDescriptor;
        private Bitmap               m_oSourceBitmap;
        private Bitmap               m_oPreviewBitmap;

        public FilterPreviewTask(FilterDescriptor fd, Bitmap src)
        {
            m_oDescriptor    = fd;
            m_oSourceBitmap  = src;
            m_oPreviewBitmap = null;
        }

        /**
         * cancel(false) lets a running doInBackground finish, and abort waits for it, since the
         * source may be recycled once the task is aborted. Clearing the descriptor keeps its result
         * from reaching the button and an aborted task from rendering at all.
         */
        public synchronized void abort()
        {
            m_oDescriptor = null;
            cancel(false);
        }

        @Override
        protected synchronized Void doInBackground(Void... params)
        {
            // The descriptor is null when the task was aborted before it started, and then no
            // filtering is done.
            if (m_oDescriptor != null) m_oPreviewBitmap = m_oDescriptor.filter().apply(m_oSourceBitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // AsyncTask skips onPostExecute for a cancelled task, and this check also drops the
            // result once abort has cleared the descriptor.
            if (m_oDescriptor != null)
            {
                m_oDescriptor.previewFinished(m_oPreviewBitmap);
            }
        }
    }

}
