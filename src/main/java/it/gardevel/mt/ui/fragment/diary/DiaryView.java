/*
 * Shows the travel diary as a horizontal pager with one page per date string returned by
 * DataModel.diaryDates(), and keeps it in step with diary data and the online diary. A list of
 * page descriptors, one per date, backs the pager: this class is the pager's page provider and
 * creates each page view only when the pager first asks for it. Diary entry and online diary
 * events either update the visible page in place or rebuild the whole descriptor list and recenter
 * on the nearest date. With no pages, an empty view replaces the pager content, and its button
 * opens the same manage dialog as the action bar's Manage item. The constructor registers
 * listeners on the shared DataModel and OnlineDiaryManager instances, and cleanup() must run to
 * unregister them.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.internal.OnlineDiaryManager;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.view.EmptyStuffView;
import it.up.core.i18n.I18n;
import it.up.core.image.CachedThumbnailProvider;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.viewpager.SimpleViewPager;
import it.up.core.ui.view.viewpager.SimpleViewPagerPageProvider;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.FileUtils;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class DiaryView extends GridLayoutView implements MenuItem.OnMenuItemClickListener, SimpleViewPagerPageProvider, DiaryManageDialog.OnDiaryManageDialogButtonClickListener, DialogUtils.OnTextEditorDialogButtonClickListener, OnlineDiaryManager.OnlineDiaryCreationListener, OnlineDiaryManager.OnlineDiaryDestructionListener, DataModel.OnDiaryEntryAddedListener, DataModel.OnDiaryEntryRemovedListener, DataModel.OnDiaryEntryChangedListener, EmptyStuffView.OnEmptyStuffViewButtonClickedListener {

    /**
     * Holds one diary date. iIndex always equals the descriptor's position in m_oPageDescriptors,
     * and oPageView stays null until createPagerView builds it; it is cached here until the next
     * rebuild or cleanup.
     */
    private class DiaryPageDescriptor {
        int iIndex;
        String szDate;
        Date dtDate;
        DiaryPageView oPageView = null;
    }

    /**
     * Non-null only while the view has no pages; showOrHideEmptyView adds and removes it.
     */
    private EmptyStuffView m_oEmptyView = null;
    /**
     * Same order as DataModel.diaryDates(). It is replaced on every rebuild and is null after
     * cleanup, so methods that read it without a null check must not run after cleanup().
     */
    private ArrayList<DiaryPageDescriptor> m_oPageDescriptors;
    private DiaryFragment m_oFragment = null;
    private SimpleViewPager m_oViewPager = null;
    /**
     * Decoded from resources on first request and kept for the lifetime of this view.
     */
    private Bitmap m_oDiaryPageBackgroundBitmap = null;
    /**
     * At most one progress dialog is tracked. A new request dismisses the old one first, and the
     * completion or failure callbacks or cleanup() close it.
     */
    private ProgressDialog m_oProgressDialog = null;
    private CachedThumbnailProvider m_oThumbnailProvider;

    /****************************************
     ***  Methods
     */
    public DiaryView(Context context, DiaryFragment oFragment) {
        super(context);
        m_oFragment = oFragment;

        // Thumbnails are cached in a "thumbnails" folder under the data model's cache root; other
        // code reaches this provider through thumbnailProvider().
        m_oThumbnailProvider = new CachedThumbnailProvider(context, FileUtils.appendPathComponent(DataModel.instance().rootCachePath(), "thumbnails"));

        // rebuild pages
        rebuildPageDescriptors();

        // create the view pager
        m_oViewPager = new SimpleViewPager(context, this);
        // Descriptors are built before the pager is created and before switchToPageClosestToDate,
        // which iterates the list and would fail if it were still null.
        m_oViewPager.setBackgroundResource(R.drawable.diary_background);
        addView(m_oViewPager, 0, 0);

        // show empty view if necessary
        showOrHideEmptyView();

        // find the page corresponding to the current date
        switchToPageClosestToDate(new Date());

        // create listeners
        OnlineDiaryManager.instance().addOnlineDiaryCreationListener(this);
        // Registration comes last, after the pager and descriptors exist, because the callbacks
        // read both. From here on the shared instances hold a reference to this view until
        // cleanup() removes it.
        OnlineDiaryManager.instance().addOnlineDiaryDestructionListener(this);
        DataModel.instance().addOnDiaryEntryAddedListener(this);
        DataModel.instance().addOnDiaryEntryRemovedListener(this);
        DataModel.instance().addOnDiaryEntryChangedListener(this);
    }


    /**
     * Teardown. It must be called when the view is discarded so the shared instances stop calling
     * back into it. Listeners are removed first so no event can rebuild pages during teardown.
     */
    public void cleanup() {
        // remove listeners
        OnlineDiaryManager.instance().removeOnlineDiaryCreationListener(this);
        OnlineDiaryManager.instance().removeOnlineDiaryDestructionListener(this);
        DataModel.instance().removeOnDiaryEntryAddedListener(this);
        DataModel.instance().removeOnDiaryEntryRemovedListener(this);
        DataModel.instance().removeOnDiaryEntryChangedListener(this);

        // release progress dialog if any
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        // destroy views in page descriptors and let the viewpager know
        if (m_oPageDescriptors != null) {
            for(DiaryPageDescriptor d: m_oPageDescriptors) {
                if (d.oPageView != null) {
                    d.oPageView.cleanup();
                    d.oPageView = null;
                }
            }

            // The list is cleared but not yet nulled when the pager is notified, so
            // getPagerPageCount reports 0 and the pager drops every page.
            m_oPageDescriptors.clear();
            m_oViewPager.notifyViewsChanged();

            m_oPageDescriptors = null;
        }

        // cleanup thumbnail provider
        if (m_oThumbnailProvider != null) {
            m_oThumbnailProvider.cleanup();
            m_oThumbnailProvider = null;
        }

        // help destruction
        System.gc();
    }


    public CachedThumbnailProvider thumbnailProvider() {
        return m_oThumbnailProvider;
    }


    // center on page closest to specified date
    private void switchToPageClosestToDate(Date dt) {
        // find closest page we have to this day
        long t = dt.getTime();
        int iBestIndex = -1;
        long lBestDistance = Long.MAX_VALUE;
        for(DiaryPageDescriptor d: m_oPageDescriptors) {
            long lDistance = d.dtDate.getTime() - t;
            if (lDistance < 0) lDistance = -lDistance;
            if (lDistance < lBestDistance) {
                iBestIndex = d.iIndex;
                lBestDistance = lDistance;
            }
        }

        if (iBestIndex >= 0)
            m_oViewPager.setCurrentItem(iBestIndex, false);
    }



    /**
     * The current descriptor is captured before the rebuild because the rebuild discards it. Its
     * date is then used to recenter, so if that date is gone the pager lands on the remaining page
     * nearest in time.
     */
    protected void reloadAllPages() {
        // get currently visible page
        int iCurrent = m_oViewPager.getCurrentItem();
        DiaryPageDescriptor descCurrent = null;
        if (iCurrent < m_oPageDescriptors.size() && iCurrent >= 0) {
            descCurrent = m_oPageDescriptors.get(iCurrent);
        }

        // rebuild page descriptors (this also destroys all page views)
        rebuildPageDescriptors();

        // notify viewpager to force it to reload all views; this must be done AFTER rebuilding page descriptors
        m_oViewPager.notifyViewsChanged();

        // center on the previously visible page
        if (descCurrent != null)
            switchToPageClosestToDate(descCurrent.dtDate);

        // refresh empty view
        showOrHideEmptyView();
    }


    /**
     * Rebuilds fully only when there is no current page or its date string has vanished from the
     * data model. Otherwise it just resets the existing page view's date. If that page has no view
     * yet, nothing is done.
     */
    protected void reloadCurrentPage() {
        // get current page
        int iCurrent = m_oViewPager.getCurrentItem();
        DiaryPageDescriptor descCurrent = null;
        if (iCurrent < m_oPageDescriptors.size() && iCurrent >= 0) {
            descCurrent = m_oPageDescriptors.get(iCurrent);
        }

        // if no current page there are no pages at all
        if (descCurrent == null) {
            rebuildPageDescriptors();
            m_oViewPager.notifyViewsChanged();
            showOrHideEmptyView();
            return;
        }

        // see if the page has to be deleted
        boolean bPageStillExists = false;
        ArrayList<String> oNewDates = DataModel.instance().diaryDates();
        // Compares exact date strings, the same strings the descriptors were built from.
        for(String s: oNewDates)
            if (s.equals(descCurrent.szDate)) {
                bPageStillExists = true;
                break;
            }

        if (! bPageStillExists) {
            // current page is gone; we must completely rebuild the pagination
            // and then center on the page previously centered on
            rebuildPageDescriptors();
            m_oViewPager.notifyViewsChanged();
            switchToPageClosestToDate(descCurrent.dtDate);
            showOrHideEmptyView();
            return;
        }

        // refresh current page only
        if (descCurrent.oPageView != null) {
            // setDate is called again with the same date so the existing view refreshes its own
            // content.
            descCurrent.oPageView.setDate(descCurrent.dtDate);
            requestLayout();
        }
    }


    // get/load the paper bitmap
    protected Bitmap diaryPageBackgroundBitmap() {
        if (m_oDiaryPageBackgroundBitmap == null) {
            m_oDiaryPageBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.paper);
        }
        return m_oDiaryPageBackgroundBitmap;
    }


    /**
     * Cleans up every old page view before replacing the list, so no view outlives its descriptor.
     * All new descriptors start without views, so callers must then notify the pager for pages to
     * be recreated.
     */
    private void rebuildPageDescriptors() {
        // clean up existing pages
        if (m_oPageDescriptors != null) {
            for(DiaryPageDescriptor d: m_oPageDescriptors) {
                if (d.oPageView != null) {
                    d.oPageView.cleanup();
                    d.oPageView = null;
                }
            }
            m_oPageDescriptors.clear();
        }

        // initialize
        m_oPageDescriptors = new ArrayList<DiaryPageDescriptor>();

        // rebuild all page descriptors
        int i = 0;
        ArrayList<String> oPageDates = DataModel.instance().diaryDates();
        for(String szDate: oPageDates) {
            DiaryPageDescriptor desc = new DiaryPageDescriptor();
            desc.iIndex = i;
            desc.szDate = szDate;
            // Date strings are parsed as ISO 8601 date-only values; dtDate is what distance and
            // same-day checks use.
            desc.dtDate = DateTimeUtils.stringToDate(szDate, DateTimeUtils.Format.FormatISO8601Date);
            desc.oPageView = null;

            m_oPageDescriptors.add(desc);

            i++;
        }
    }


    /*
     * Show/hide empty view depending on whether we have any pages
     */
    public void showOrHideEmptyView() {
        // Adds or removes the empty view only when the page state actually changes, and only then
        // asks the fragment to refresh its action bar, whose Manage item depends on having pages.
        if (m_oPageDescriptors != null && m_oPageDescriptors.size() > 0) {
            // if we have pages, remove the empty view, if there is one
            if (m_oEmptyView != null) {
                m_oEmptyView.setVisibility(GONE);
                removeView(m_oEmptyView);
                m_oEmptyView = null;

                m_oFragment.invalidateActionBar();
            }
        }
        else {
            // if we have no pages, show the empty view, if necessary
            if (m_oEmptyView == null) {
                m_oEmptyView = new EmptyStuffView(getContext(), R.drawable.diary_background, R.drawable.diary_large_icon, I18n.trc("Create your own travel diary", "DiaryView"), I18n.trc("Add an Item", "DiaryView"));
                // Its button leads to onEmptyStuffViewButtonClicked, which opens the manage
                // dialog.
                m_oEmptyView.setOnButtonClickedListener(this);
                addView(m_oEmptyView, 0, 0);

                m_oFragment.invalidateActionBar();
            }
        }
    }

    // initialize action bar to display the Manage diary button
    public void onSetupActionBar(Menu menu) {
        // The Manage item is offered only when pages exist. Without pages the empty view's button
        // gives the same access.
        if (m_oPageDescriptors != null && m_oPageDescriptors.size() > 0) {
            MenuItem i = menu.add(I18n.trc("Manage", "DiaryView"));
            i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            i.setOnMenuItemClickListener(this);
        }
    }

    // handle the Manage diary button from the action bar
    public boolean onMenuItemClick(MenuItem item) {
        DiaryManageDialog dlg = new DiaryManageDialog(getContext(), this);
        dlg.show();
        return true;   // no more processing
    }


    /****************************************
     ***  SimpleViewPagerPageProvider Interface
     */
    // return number of pages we want in the pager
    public int getPagerPageCount() {
        // Returns 0 after cleanup, when the list is null.
        return m_oPageDescriptors == null ? 0 : m_oPageDescriptors.size();
    }

    // create a view for the specified page
    public View createPagerView(int iPosition) {
        DiaryPageView view = null;
        // Out-of-range positions return null.
        if (iPosition >= 0 && iPosition < m_oPageDescriptors.size()) {
            // get page descriptor for the page to create
            DiaryPageDescriptor d = m_oPageDescriptors.get(iPosition);
            if (d != null) {
                // create the view
                if (d.oPageView == null) {
                    // Re-parses the descriptor's date string, which gives the same value as
                    // dtDate.
                    Date dt = DateTimeUtils.stringToDate(d.szDate, DateTimeUtils.Format.FormatISO8601Date);

                    d.oPageView = new DiaryPageView(getContext(), this);
                    d.oPageView.setDate(dt);
                }

                // return it
                view = d.oPageView;

                // Navigation buttons are refreshed on every request, not only at creation. The
                // left button is off on the first page and the right button is off on the last, so
                // a page that was last before a rebuild shows the right state.
                d.oPageView.setLeftButtonEnabled(iPosition > 0);
                d.oPageView.setRightButtonEnabled(iPosition < (m_oPageDescriptors.size() - 1) && true);
            }
        }

        return view;
    }

    // find the position corresponding to the specified diary page view
    public int getPagerViewPosition(View v) {
        int iPosition = -1;
        int s = m_oPageDescriptors.size();
        for(int i = 0; i < s; i ++) {
            DiaryPageDescriptor d = m_oPageDescriptors.get(i);
            if (d.oPageView == v) {
                iPosition = i;
                break;
            }
        }

        return iPosition;
    }

    // notify that a diary page view has been destroyed
    public void pagerViewDetached(View v, int iPosition) {
    }


    /****************************************
     ***  OnDiaryManageDialogButtonClickListener Interface
     */
    public void onDiaryManageDialogButtonClicked(String szTag) {
        // Dispatches on the dialog's tag strings; unknown tags are ignored.
        if (szTag.equals("takePhoto"))
            MainActivity.instance().executeTakePhotoAction();
        else if (szTag.equals("importPhoto"))
            MainActivity.instance().executeImportPhotoAction();
        else if (szTag.equals("checkin"))
            MainActivity.instance().executeCheckInSearchAction();
        else if (szTag.equals("createOnlineDiary"))
            createOnlineDiary();
        else if (szTag.equals("destroyOnlineDiary"))
            destroyOnlineDiary();
        else if (szTag.equals("viewOnlineDiary"))
            viewOnlineDiary();
        else if (szTag.equals("shareOnlineDiary"))
            shareOnlineDiary();
        else if (szTag.equals("addNote"))
            addNote();
    }

    private void shareOnlineDiary() {  // N.B.: does nothing
    }

    private void showError(String szMessage, String szTitle) {
        DialogUtils.showSimpleAlert(getContext(), szMessage, szTitle);
    }



    /**
     * SuccessRequestPending shows a progress dialog that the creation callbacks later close.
     * ErrorDiaryExists is treated as success and shows nothing. Every other result, including
     * unlisted ones through default, shows an alert.
     */
    private void createOnlineDiary() {
        switch(OnlineDiaryManager.instance().createOnlineDiary()) {
            case SuccessRequestPending:
                if (m_oProgressDialog != null)
                    m_oProgressDialog.dismiss();
                m_oProgressDialog = DialogUtils.showProgressDialog(getContext(), I18n.trc("Online diary creation in progress. Please wait.", "DiaryView"), I18n.trc("Create Online diary", "DiaryView"));
                break;

            case ErrorDiaryExists:
                break;  // success

            case ErrorNeedFacebookLogin:
                showError(I18n.trc("You must login with your facebook id to create an online diary.", "DiaryView"), I18n.trc("Create Online Diary", "DiaryView"));
                break;

            case ErrorDiaryBeingDestroyed:
                showError(I18n.trc("The online diary is currently being destroyed. Please wait a while and try again.", "DiaryView"), I18n.trc("Create Online Diary", "DiaryView"));
                break;

            case ErrorRequestFailed:
                showError(I18n.trc("Creation of the online diary failed: failed to start the request", "DiaryView"), I18n.trc("Create Online Diary", "DiaryView"));
                break;

            case ErrorInternalError:
                showError(I18n.trc("Creation of the online diary failed: internal error", "DiaryView"), I18n.trc("Create Online Diary", "DiaryView"));
                break;

            default:
                showError(I18n.trc("Creation of the online diary failed: internal error", "DiaryView"), I18n.trc("Create Online Diary", "DiaryView"));
                break;
        }
    }


    /**
     * Mirrors createOnlineDiary. A pending request shows progress that the destruction callbacks
     * close, and ErrorDiaryDoesNotExist counts as success.
     */
    private void destroyOnlineDiary() {
        switch(OnlineDiaryManager.instance().destroyOnlineDiary()) {
            case SuccessRequestPending:
                if (m_oProgressDialog != null)
                    m_oProgressDialog.dismiss();
                m_oProgressDialog = DialogUtils.showProgressDialog(getContext(), I18n.trc("Online diary destruction in progress. Please wait.", "DiaryView"), I18n.trc("Destroy Online diary", "DiaryView"));
                break;

            case ErrorDiaryDoesNotExist:
                break; // success

            case ErrorDiaryBeingCreated:
                showError(I18n.trc("The online diary is currently being created. Please wait a while and try again.", "DiaryView"), I18n.trc("Destroy Online Diary", "DiaryView"));
                break;

            case ErrorRequestFailed:
                showError(I18n.trc("Destruction of the online diary failed: failed to start the request", "DiaryView"), I18n.trc("Destroy Online Diary", "DiaryView"));
                break;

            case ErrorInternalError:
                showError(I18n.trc("Destruction of the online diary failed: internal error", "DiaryView"), I18n.trc("Destroy Online Diary", "DiaryView"));
                break;

            default:
                showError(I18n.trc("Destruction of the online diary failed: internal error", "DiaryView"), I18n.trc("Destroy Online Diary", "DiaryView"));
                break;
        }
    }



    // tell the activity to launch the browser to view this URL
    private void viewOnlineDiary() {
        String szUrl = OnlineDiaryManager.instance().onlineDiaryUrl();
        // A null or empty URL means no online diary exists, so an alert is shown instead of an
        // intent.
        if (StringUtils.isNullOrEmpty(szUrl))
            showError(I18n.trc("Sorry, the online diary does not exist", "DiaryView"), I18n.trc("View Online Diary", "DiaryView"));
        else {
            Intent oBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(szUrl));
            // The activity is reached through the fragment, which must be attached at this point.
            m_oFragment.getActivity().startActivity(oBrowserIntent);
        }
    }


    // add a note to the diary
    private void addNote() {
        // The dialog's tag is "note". Its result comes back through
        // onTextEditorDialogButtonClicked, which filters on that tag.
        DialogUtils.showTextEditor(getContext(), "note", "", I18n.trc("Write Note", "DiaryView"), I18n.tr("OK"), "", I18n.tr("Cancel"), "",  this, 0);
    }


    /****************************************
     ***  OnTextEditorDialogButtonClickListener
     */
    public void onTextEditorDialogButtonClicked(DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton, String szText) {
        // Only the positive button on the "note" dialog creates an entry. Cancel, and any dialog
        // with another tag, are ignored.
        if (szDialogTag.equals("note") && eButton == DialogUtils.DialogButton.DialogButtonPositive) {
            DataModelDiaryEntry e = new DataModelDiaryEntry();

            // A note entry refers to no data object and no photo; empty strings are used for those
            // fields rather than null.
            e.dataObjectId = "";
            e.dataObjectType = "";
            e.title = "";
            e.payload = null;
            e.note = szText;
            e.photoPath = "";
            // The current time decides which day's page the note belongs to.
            e.dateTime = new Date();
            e.isCheckIn = false;

            // addDiaryEntry returns false on failure. Page updates are not done here; they come
            // through the data model's added listener.
            if (! DataModel.instance().addDiaryEntry(e))
                showError(I18n.trc("Sorry, could not add a diary entry for this note.", "DiaryView"), I18n.trc("Note Add Failed", "DiaryView"));
        }
    }



    /****************************************
     ***  OnlineDiaryCreationListener
     */
    public void onOnlineDiaryCreationCompleted() {
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        // The online diary state changed, so every page is rebuilt and the pager recenters on the
        // previously visible date.
        reloadAllPages();
    }

    public void onOnlineDiaryCreationFailed(String szError) {
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        // The manager's error text is appended after a colon to the translated message.
        showError(I18n.trc("Online diary creation failed", "DiaryView") + ": " + szError, I18n.trc("Diary Creation Failed", "DiaryView"));
    }



    /****************************************
     ***  OnlineDiaryDestructionListener
     */
    public void onOnlineDiaryDestructionCompleted() {
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        reloadAllPages();
    }

    public void onOnlineDiaryDestructionFailed(String szError) {
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        showError(I18n.trc("Online diary destruction failed", "DiaryView") + ": " + szError, I18n.trc("Diary Destruction Failed", "DiaryView"));
    }


    /****************************************
     ***  Handling events (consume them all!)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch that reaches this view as handled, so none passes on to its parent.
        return true;
    }


    /****************************************
     ***  DataModel.OnDiaryEntryAddedListener and related listeners
     */

    // get current page descriptor
    public DiaryPageDescriptor currentPageDescriptor() {
        // Returns null when the pager index is out of range, which includes the case of no pages.
        int iCurrent = m_oViewPager.getCurrentItem();
        return iCurrent >= 0 && iCurrent < m_oPageDescriptors.size() ? m_oPageDescriptors.get(iCurrent) : null;
    }


    public void onDiaryEntryChanged(DataModelDiaryEntry e) {
        // just refresh the current page, if we are displaying it
        DiaryPageDescriptor d = currentPageDescriptor();
        // Only the visible page, and only if it has a view and shows the entry's day, is told
        // about the change. Changes on other days are ignored here.
        if (d != null && d.oPageView != null && DateTimeUtils.isSameDay(e.dateTime, d.dtDate))
            d.oPageView.diaryEntryChanged(e);
    }


    public void onDiaryEntryRemoved(DataModelDiaryEntry e) {
        // just refresh the current page, if we are displaying it and it is not the last entry
        DiaryPageDescriptor d = currentPageDescriptor();
        // Removals on other days, or while the visible page has no view, are ignored.
        if (d != null && d.oPageView != null && DateTimeUtils.isSameDay(e.dateTime, d.dtDate)) {
            // When the page holds more than one entry, it removes the entry in place. When it was
            // the only entry, the full reload lets the new date list decide whether the page
            // survives, and recenters on the nearest date.
            if (d.oPageView.diaryEntryCount() > 1)
                d.oPageView.diaryEntryRemoved(e);
            else
                reloadAllPages();
        }
    }


    public void onDiaryEntryAdded(DataModelDiaryEntry e) {
        // An entry on a different day may add a new date and shift page indices, so anything other
        // than a same-day visible page with a view triggers a full reload.
        DiaryPageDescriptor d = currentPageDescriptor();
        if (d == null)
            // rebuild page descriptors, force recreation of current pages, add entry then
            reloadAllPages();
        else {
            if (d.oPageView == null)
                // rebuild page descriptors, force recreation of current pages, add entry then
                reloadAllPages();
            else {
                if (! DateTimeUtils.isSameDay(e.dateTime, d.dtDate)) {
                    // rebuild page descriptors, force recreation of current pages, add entry then
                    reloadAllPages();
                } else {
                    // just notify current page
                    d.oPageView.diaryEntryAdded(e);
                }
            }
        }
    }


    public void moveLeft() {
        // Goes back one page only if a previous page exists. At index 0 the call does nothing.
        int i = m_oViewPager.getCurrentItem();
        if (i >= 1 && i < m_oPageDescriptors.size()) {
            m_oViewPager.setCurrentItem(i-1);
        }
    }


    public void moveRight() {
        // Goes forward only if a later page exists. With 3 pages at index 2, the check 2 < 2 fails
        // and nothing happens.
        int i = m_oViewPager.getCurrentItem();
        if (i >= 0 && i < (m_oPageDescriptors.size()-1)) {
            m_oViewPager.setCurrentItem(i+1);
        }
    }


    public void onEmptyStuffViewButtonClicked() {
        // user wants to start collecting stuff
        DiaryManageDialog dlg = new DiaryManageDialog(getContext(), this);
        dlg.show();
    }
}
