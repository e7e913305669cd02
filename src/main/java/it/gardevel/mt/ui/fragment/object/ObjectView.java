/*
 * Shows one data object as a screen: an image pager above a toolbar of six buttons above a WebView
 * holding HTML details. The constructor builds the grid rows once, and setObject must run before
 * any button is used, since every action reads m_oObject. setObject fills the page descriptors
 * that the pager reads back through the provider methods, renders the body and calls
 * updateButtons. Clicks go through onClick to actions that change DataModel lists, open dialogs
 * answered by string tag, start a like request finished in onDataModelRequestCompleted, or hand
 * the object to other activities.
 */
package it.gardevel.mt.ui.fragment.object;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelFavoriteEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.object.DataModelTripPlanEntry;
import it.gardevel.mt.core.datamodel.object.DataModelWalkingTourEntry;
import it.gardevel.mt.core.datamodel.request.DataModelLikeRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel3WithFacebookSupport;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.up.core.i18n.I18n;
import it.up.core.ui.control.CirclePageIndicatorView;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.viewpager.SimpleViewPager;
import it.up.core.ui.view.viewpager.SimpleViewPagerPageProvider;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click, dialog, date-picker and request listener, so every callback arrives here
 * and is told apart by source view, dialog tag or request class.
 */
public class ObjectView extends GridLayoutView implements SimpleViewPagerPageProvider, View.OnClickListener, DialogUtils.OnDialogButtonClickListener, DialogUtils.OnDatePickerDialogButtonClickListener, DataModelRequest.OnDataModelRequestListener {
    public ObjectView(final Context context, final ObjectFragment oFragment)
    {
        super(context);

        //
        // Reference the fragment
        //

        m_oFragment = oFragment;

        //
        // Retrieve the display configuration
        //

        Display oDisplay = Display.instance(context);

        //
        // Create the image pager
        //

        m_oPageDescriptors = new ArrayList<ObjectViewSimpleViewPagerPageDescriptor>();

        // The page list is created before the pager because the pager is handed this view as its
        // SimpleViewPagerPageProvider, and the provider methods read m_oPageDescriptors.
        m_oViewPager = new SimpleViewPager(context, this);
        // Pager and indicator share cell row 0, column 0, and the indicator is added second so it
        // lies over the images.
        this.addView(m_oViewPager, 0, 0, 1, 1);

        m_oCirclePageIndicatorView = new CirclePageIndicatorView(context);

        // The indicator listens to page changes so its dots follow swipes.
        m_oViewPager.setOnPageChangeListener(m_oCirclePageIndicatorView);

        this.addView(m_oCirclePageIndicatorView, 0, 0, 1, 1);

        //
        // Create the toolbar
        //

        GridLayoutView oToolbar = new GridLayoutView(context);

        oToolbar.setBackgroundColor(0xFF2D2E32);

        //
        // Adjust the margins
        //

        float fDimensionCM = oDisplay.minimumDimensionFractionToCentimeters(1.0f);

        // Gap sizes are chosen from the screen's shorter side in centimetres. For example, 5.2 cm
        // fails the 6.1 and 5.4 tests and takes the 5.1 branch, giving 0.1 cm spacers and 0.1 cm
        // side margins. Button width stays 0.7 cm in every branch, so only the gaps shrink on
        // smaller screens.
        float fButtonWidthCM;
        float fSpacerWidthCM;
        float fHorizMarginCM;

        if(fDimensionCM >= 6.1) {
            fButtonWidthCM = 0.7f; fSpacerWidthCM = 0.2f; fHorizMarginCM = 0.25f; }
        else if(fDimensionCM >= 5.4) {
            fButtonWidthCM = 0.7f; fSpacerWidthCM = 0.1f; fHorizMarginCM = 0.25f; }
        else if(fDimensionCM >= 5.1) {
            fButtonWidthCM = 0.7f; fSpacerWidthCM = 0.1f; fHorizMarginCM = 0.1f; }
        else if(fDimensionCM >= 4.75) {
            fButtonWidthCM = 0.7f; fSpacerWidthCM = 0.05f; fHorizMarginCM = 0.1f; }
        else {
            fButtonWidthCM = 0.7f; fSpacerWidthCM = 0.01f; fHorizMarginCM = 0.01f; }

        // These three must be set before addButton runs, since it reads them for padding and
        // column widths.
        m_iButtonWidth = oDisplay.centimetersToPixels(fButtonWidthCM);
        m_iSpacerWidth = oDisplay.centimetersToPixels(fSpacerWidthCM);
        m_iButtonPadding = oDisplay.centimetersToPixels(0.1f);

        //
        // Add buttons
        //

        m_oAddToWalkingTourButton = this.addButton(oToolbar, 1, R.drawable.icon_walking_tour_add_normal, R.drawable.icon_walking_tour_add_disabled, R.drawable.icon_walking_tour_add_disabled, R.drawable.icon_walking_tour_add_active);
        // Buttons take the odd columns 1 to 11, and the even columns 0 to 12 around them are
        // spacers whose minimum width addButton sets.
        m_oAddToFavoritesButton = this.addButton(oToolbar, 3, R.drawable.icon_add_favorite_normal, R.drawable.icon_add_favorite_disabled, R.drawable.icon_add_favorite_disabled, R.drawable.icon_add_favorite_active);
        m_oAddToTripPlanButton = this.addButton(oToolbar, 5, R.drawable.icon_trip_plan_add_normal, R.drawable.icon_trip_plan_add_disabled, R.drawable.icon_trip_plan_add_disabled, R.drawable.icon_trip_plan_add_active);
        m_oCheckInButton = this.addButton(oToolbar, 7, R.drawable.icon_check_in_normal, R.drawable.icon_check_in_disabled, R.drawable.icon_check_in_disabled, R.drawable.icon_check_in_active);
        m_oShareButton = this.addButton(oToolbar, 9, R.drawable.icon_share_normal, R.drawable.icon_share_disabled, R.drawable.icon_share_disabled, R.drawable.icon_share_normal);
        m_oLikeButton = this.addButton(oToolbar, 11, R.drawable.icon_like_normal, R.drawable.icon_like_disabled, R.drawable.icon_like_disabled, R.drawable.icon_like_active);

        //
        // Set up the toolbar
        //

        oToolbar.setColumnWeight(6, 1000);
        // Column 6, weighted 1000 just above against 1 per button column, is the spacer between
        // the trip-plan and check-in buttons. The side margins come from the size branch chosen
        // earlier, while top and bottom are a fixed 0.25 cm.
        oToolbar.setMargins(oDisplay.centimetersToPixels(fHorizMarginCM), oDisplay.centimetersToPixels(0.25f), oDisplay.centimetersToPixels(fHorizMarginCM), oDisplay.centimetersToPixels(0.25f));

        this.addView(oToolbar, 1, 0, 1, 1);

        //
        // Create the web view
        //

        m_oWebView = new WebView(context);

        // Link taps are handed to the fragment's activity as captured here, so the fragment must
        // already be attached for getActivity to return it.
        m_oWebView.setWebViewClient(new ObjectViewWebViewClient(m_oFragment.getActivity()));

        this.addView(m_oWebView, 2, 0, 1, 1);

        //
        // Set up the grid layout
        //

        this.setRowFixedHeight(0, oDisplay.minimumDimensionFractionToPixels(0.7f));
        // Row 0 (images) is 70% of the shorter screen side, matching the preferred load height in
        // createPagerView. Row 1 is 1.2 cm; minus the toolbar's 0.25 cm top and bottom margins
        // that leaves 0.7 cm, the button width. Row 2, the WebView, gets no fixed height here.
        this.setRowFixedHeight(1, oDisplay.centimetersToPixels(1.2f));

        this.setBackgroundColor(0xFFFFFFFF);
    }

    /**
     * Pixel sizes computed once in the constructor and reused by every addButton call.
     */
    private int                                                                              m_iButtonWidth = 0;
    private int                                                                              m_iButtonPadding = 0;
    private int                                                                              m_iSpacerWidth = 0;
    /**
     * The object on screen; it is null until setObject, which every action and updateButtons
     * depend on.
     */
    private DataModelObject                                                                  m_oObject = null;
    /**
     * Cached lookups of this object in the three DataModel lists, refreshed by updateButtons;
     * non-null means the object is already listed.
     */
    private DataModelWalkingTourEntry                                                        m_oWalkingTourEntry = null;
    private DataModelFavoriteEntry                                                           m_oFavoriteEntry = null;
    private DataModelTripPlanEntry                                                           m_oTripPlanEntry = null;
    /**
     * Non-null only while a like request is in flight; it disables the like button and blocks a
     * second request.
     */
    private DataModelLikeRequest                                                             m_oLikeRequest = null;
    private ObjectFragment                                                                   m_oFragment = null;
    private SimpleViewPager                                                                  m_oViewPager = null;
    private CirclePageIndicatorView                                                          m_oCirclePageIndicatorView = null;
    private MultiImageButton                                                                 m_oAddToWalkingTourButton;
    private MultiImageButton                                                                 m_oAddToFavoritesButton;
    private MultiImageButton                                                                 m_oAddToTripPlanButton;
    private MultiImageButton                                                                 m_oCheckInButton;
    private MultiImageButton                                                                 m_oShareButton;
    private MultiImageButton                                                                 m_oLikeButton;
    private WebView                                                                          m_oWebView;

    /**
     * Builds one toolbar button in column iColumn, wires it to onClick, and sizes its column and
     * both neighbours. Adjacent buttons share a spacer column, whose minimum is then set twice to
     * the same value.
     */
    @SuppressLint("NewApi")
    private MultiImageButton addButton(GridLayoutView oToolbar, int iColumn, int iResNormal, int iResDisabled, int iResPressed, int iResActiveNormal) {
        MultiImageButton oButton = new MultiImageButton(this.getContext());
        oButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        oButton.setPadding(m_iButtonPadding, m_iButtonPadding, m_iButtonPadding, m_iButtonPadding);
        StateListDrawable oStateListDrawable = new StateListDrawable();
        // The unpressed entry is listed first and matches any state without pressed, giving a
        // transparent background; the pressed entry paints the grey highlight.
        oStateListDrawable.addState(new int[] {-android.R.attr.state_pressed}, new ColorDrawable(0));
        oStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFF676767));
        // setBackground exists from API 16, older versions need setBackgroundDrawable, and the
        // NewApi suppression covers the newer call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            oButton.setBackground(oStateListDrawable);
        else
            oButton.setBackgroundDrawable(oStateListDrawable);
        // Callers pass the disabled image for the pressed state as well.
        oButton.setImageResourceForState(iResNormal, MultiImageButton.STATE_INACTIVE_NORMAL);
        oButton.setImageResourceForState(iResDisabled, MultiImageButton.STATE_INACTIVE_DISABLED);
        oButton.setImageResourceForState(iResPressed, MultiImageButton.STATE_INACTIVE_PRESSED);
        oButton.setImageResourceForState(iResActiveNormal, MultiImageButton.STATE_ACTIVE_NORMAL);
        oButton.setOnClickListener(this);
        oToolbar.addView(oButton, 0, iColumn, 1, 1, GridLayoutView.SizePolicy.Ignore, GridLayoutView.SizePolicy.Ignore);
        oToolbar.setColumnWeight(iColumn, 1);
        oToolbar.setColumnMinimumWidth(iColumn - 1, m_iSpacerWidth);
        // The button column gets a fixed width while its neighbours only get a minimum, keeping
        // every button at m_iButtonWidth.
        oToolbar.setColumnFixedWidth(iColumn, m_iButtonWidth);
        oToolbar.setColumnMinimumWidth(iColumn + 1, m_iSpacerWidth);
        return oButton;
    }

    /**
     * Appends one labelled row to the HTML body. szTitle and szValue are inserted as given, so
     * callers pass either encoded text or ready link markup.
     */
    private String mergeBodyField(String szBody, String szTitle, String szValue) {
        return String.format("%s<div class='key_value'><span class='key'>%s: </span>%s</div>", szBody, szTitle, szValue);
    }

    private String mergeBodyFieldFromJSON(String szBody, String szTitle, String szJSONKey) {
        String szValue;
        String[] aTelephones;
        // Extra fields are tried first, and custom fields only when the extra value is blank after
        // trimming. If both are blank the body comes back unchanged, so a missing field leaves no
        // empty row.
        szValue = m_oObject.extraFieldAsString(szJSONKey, "").trim();
        if(szValue.length() < 1) {
            szValue = m_oObject.customFieldAsString(szJSONKey, "").trim();
            if(szValue.length() < 1)
                return szBody;
        }
        // A value already starting with mailto: is linked as is and shown without that prefix. A
        // bare address gets mailto: only in the href.
        if(szJSONKey.equals("email")) {
            if(szValue.startsWith("mailto:"))
                szValue = String.format("<a href='%s'>%s</a>", TextUtils.htmlEncode(szValue), TextUtils.htmlEncode(szValue.replace("mailto:", "")));
            else
                szValue = String.format("<a href='mailto:%s'>%s</a>", TextUtils.htmlEncode(szValue), TextUtils.htmlEncode(szValue));
        }
        else if(szJSONKey.equals("sitoweb")) {
            if(szValue.startsWith("http"))
                szValue = String.format("<a href='%s'>%s</a>", TextUtils.htmlEncode(szValue), TextUtils.htmlEncode(szValue));
            else
                szValue = String.format("<a href='http://%s'>%s</a>", TextUtils.htmlEncode(szValue), TextUtils.htmlEncode(szValue));
        }
        else if(szJSONKey.equals("telefono")) {
            if(szValue.startsWith("tel:"))
                szValue = String.format("<a href='%s'>%s</a>", TextUtils.htmlEncode(szValue), TextUtils.htmlEncode(szValue.replace("tel:", "")));
            else {
                // Several numbers separated by " - " become separate tel: links joined by ", ".
                // For example, "111 - 222" gives two links, and the first gets no leading comma
                // because szValue is still empty.
                aTelephones = szValue.split(" - ");
                szValue = "";
                for(String szTel: aTelephones) {
                    if(!szValue.isEmpty())
                        szValue += ", ";
                    szValue += String.format("<a href='tel:%s'>%s</a>", TextUtils.htmlEncode(szTel), TextUtils.htmlEncode(szTel));
                }
            }
        }
        else
            szValue = TextUtils.htmlEncode(szValue.replace("\n", " "));
        // Any other key is plain text: newlines become spaces and the result is HTML-encoded
        // before being merged.
        szBody = mergeBodyField(szBody, szTitle, szValue);
        return szBody;
    }

    /**
     * Loads ob into the view by rebuilding the pager pages, rendering the HTML body and refreshing
     * the buttons. ob, its imageURL and its type must be non-null, as all three are dereferenced.
     */
    public void setObject(DataModelObject ob)
    {
        m_oObject = ob;

        // A screen view is reported with the title on every call, not only the first.
        GATracker.instance().notifyScreenView(m_oObject.title);

        //
        // Update the image pager
        //

        m_oPageDescriptors.clear();

        // Each comma-separated part becomes one page; "a.jpg,b.jpg,c.jpg" gives three pages and a
        // three-dot indicator. An empty imageURL splits into one empty string, so it still yields
        // one page, loaded with the placeholder.
        List<String> imageURLs = Arrays.asList(ob.imageURL.split(","));

        // Size 0 only occurs when split drops every part as a trailing empty, as for "," alone.
        // That case still adds one empty page, so the pager never has zero pages.
        if(imageURLs.size() != 0) {
            for(String szURL: imageURLs) {
                ObjectViewSimpleViewPagerPageDescriptor oDescriptor = new ObjectViewSimpleViewPagerPageDescriptor();
                // New descriptors start with no view because createPagerView builds image views
                // lazily; views of the previous object go with the cleared list.
                oDescriptor.oView = null;
                oDescriptor.szImageURL = szURL;
                m_oPageDescriptors.add(oDescriptor);
            }
            // A single image gives the indicator a page count of 0 rather than 1.
            if(imageURLs.size() > 1)
                m_oCirclePageIndicatorView.setPageCount(imageURLs.size());
            else
                m_oCirclePageIndicatorView.setPageCount(0);
        }
        else {
            ObjectViewSimpleViewPagerPageDescriptor oDescriptor = new ObjectViewSimpleViewPagerPageDescriptor();
            oDescriptor.oView = null;
            oDescriptor.szImageURL = "";
            m_oPageDescriptors.add(oDescriptor);
            m_oCirclePageIndicatorView.setPageCount(0);
        }

        // The pager must be told after the list changes so it queries the provider again.
        m_oViewPager.notifyViewsChanged();

        //
        // Update the web view (body)
        //

        String szCat1 = m_oObject.customFieldAsString("cat1", "");

        // szBody collects the title, description and key/value rows, and is wrapped in the full
        // page template further down.
        String szBody = "";

        if(!StringUtils.isNullOrEmpty(m_oObject.title))
            szBody += String.format("<h1>%s</h1>", TextUtils.htmlEncode(m_oObject.title));

        String szDescription = m_oObject.preferredDescription();

        // The description goes in as HTML without encoding, unlike the title; the template's img
        // rule hides any images it contains.
        if(!StringUtils.isNullOrEmpty(szDescription))
            szBody += String.format("<p>%s</p>", szDescription);

        // Only "dormire" objects get a type row. For example, tipologia "Hotel" with stelle "3"
        // gives "Hotel 3" plus the translated word for stars, and stelle alone gives just the
        // number and that word.
        if(szCat1.equals("dormire")) {
            String szTipologia = m_oObject.extraFieldAsString("tipologia", "");
            String szStelle = m_oObject.extraFieldAsString("stelle", "");
            if(szStelle.length() > 0) {
                if(szTipologia.length() > 0) szTipologia += " ";
                szTipologia += szStelle + " " + I18n.trc("stars", "ObjectView");
            }
            if(szTipologia.length() > 0)
                szBody = mergeBodyField(szBody, I18n.trc("Type", "ObjectView"), TextUtils.htmlEncode(szTipologia));
        }

        // These four categories get the same key/value rows in this fixed order; any other
        // category shows only title and description.
        if(szCat1.equals("dormire") ||
           szCat1.equals("mangiare") ||
           szCat1.equals("cose_da_fare") ||
           szCat1.equals("attrazioni")) {
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Start Date", "ObjectView"), "datainizio");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("End Date", "ObjectView"), "datafine");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Time", "ObjectView"), "orario");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Place", "ObjectView"), "nome_luogo");
            // Address and city each fall back from extra to custom fields, then join as "Main St
            // 1, Town". Either one alone is shown without the comma.
            String szIndirizzo = m_oObject.extraFieldAsString("indirizzo", "");
            if(StringUtils.isNullOrEmpty(szIndirizzo))
                szIndirizzo = m_oObject.customFieldAsString("indirizzo", "");
            String szCitta = m_oObject.extraFieldAsString("citta", "");
            if(StringUtils.isNullOrEmpty(szCitta))
                szCitta = m_oObject.customFieldAsString("citta", "");
            if(szCitta.length() > 0) {
                if(szIndirizzo.length() > 0) szIndirizzo += ", ";
                szIndirizzo += szCitta;
            }
            if(szIndirizzo.length() > 0)
                szBody = mergeBodyField(szBody, I18n.trc("Address", "ObjectView"), TextUtils.htmlEncode(szIndirizzo));
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Phone Number", "ObjectView"), "telefono");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("E-Mail", "ObjectView"), "email");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Web Site", "ObjectView"), "sitoweb");
            szBody = mergeBodyFieldFromJSON(szBody, I18n.trc("Opening Hours", "ObjectView"), "orari");
        }

        // In the template, %% yields a literal % for String.format. The first %s is the encoded
        // title or an empty string, and the second is the body, followed by three line breaks.
        String szHtml = String.format("<html><head><meta charset=\"UTF-8\"><style>html {border: 2px solid rgb(253,250,232);min-height: 100%%;height: 100%%;}body {background-color: rgb(253,250,232);min-height: 100%%;height: 100%%;}a:link {color: #000000; text-decoration: none; }a:active {color: #0000ff; text-decoration: none; }a:visited {color: #008000; text-decoration: none; }a:hover {color: #ff0000; text-decoration: none; }h1 {font-family: 'HelveticaNeue-Bold';font-size: 14pt;}p {font-family: 'HelveticaNeue-Light';color: rgb(111,111,111);font-size: 12pt;}img {display: none;visibility: hidden;}.key_value {font-family: 'HelveticaNeue-Light';color: rgb(111,111,111);font-size: 12pt;margin-top: 4px;}.key {font-family: 'HelveticaNeue-Medium';color: rgb(0,0,0);font-size: 12pt;}</style><title>%s</title></head><body>%s<br><br><br></body></html>", ob.title == null ? "" : TextUtils.htmlEncode(ob.title), szBody);

        // The page is loaded as data with an http base URL, and link taps are diverted to
        // ObjectViewWebViewClient, which opens them outside the WebView.
        m_oWebView.loadDataWithBaseURL("http://www.city-guide.example", szHtml, "text/html", "UTF-8", "");

        //
        // Update the buttons
        //

        updateButtons();
    }

    /**
     * Resyncs the toolbar with the DataModel and the like request, and runs after each
     * state-changing action. It queries the three lists afresh each time instead of trusting the
     * cached entries, which it overwrites.
     */
    private void updateButtons()
    {
            //
            // Update the buttons
            //

        boolean bIsArticolo;

        m_oWalkingTourEntry = DataModel.instance().findWalkingTourEntryByDataObject(m_oObject);
        m_oFavoriteEntry = DataModel.instance().findFavoriteEntryByDataObject(m_oObject);
        m_oTripPlanEntry = DataModel.instance().findFirstTripPlanEntryByDataObject(m_oObject);

        // The three list buttons are hidden for objects whose type starts with "articol".
        // Otherwise each is enabled only while the object is absent from its list.
        bIsArticolo = m_oObject.type.startsWith("articol");

        if(bIsArticolo) {
            m_oAddToFavoritesButton.setVisibility(INVISIBLE);
            m_oAddToWalkingTourButton.setVisibility(INVISIBLE);
            m_oAddToTripPlanButton.setVisibility(INVISIBLE);
        }
        else {
            m_oAddToFavoritesButton.setEnabled(m_oFavoriteEntry == null && bIsArticolo == false);
            m_oAddToWalkingTourButton.setEnabled(m_oWalkingTourEntry == null && bIsArticolo == false);
            m_oAddToTripPlanButton.setEnabled(m_oTripPlanEntry == null && bIsArticolo == false);
        }

        // Check-in and share are never disabled here. Like is disabled while m_oLikeRequest is
        // pending and shown active once the object is liked.
        m_oLikeButton.setEnabled((m_oLikeRequest != null) ? false : true);
        m_oLikeButton.setActive(m_oObject.liked);
    }

    /**
     * A null return from addWalkingTourEntry counts as failure. After any add attempt,
     * updateButtons re-queries the list, so the cached entry follows the DataModel.
     */
    private void addToWalkingTour() {
        if(m_oWalkingTourEntry != null) {
            //
            // We already have this in the list...
            //

            DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("This object is already in the walking tour", "ObjectView"), I18n.trc("Add to walking tour", "ObjectView"));
        }
        else {
            //
            // Add to the list
            //

            m_oWalkingTourEntry = DataModel.instance().addWalkingTourEntry(m_oObject);
            if(m_oWalkingTourEntry != null) {
                // The analytics event is sent only after a successful add.
                GATracker.instance().notifyEvent(m_oObject.googleAnalyticsCategory(), "Tour a passeggio", m_oObject.title);
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Object added to the walking tour", "ObjectView"), I18n.trc("Add to walking tour", "ObjectView"));;
            }
            else {
                m_oWalkingTourEntry = null;
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Failed to add the object to the walking tour", "ObjectView"), I18n.trc("Add to walking tour", "ObjectView"));;
            }

            //
            // Trigger an update on the buttons
            //

            updateButtons();
        }
    }

    /**
     * Same flow as addToWalkingTour, applied to the favorites list.
     */
    private void addToFavorites() {
        if(m_oFavoriteEntry != null) {
            //
            // We already have this in the list...
            //

            DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("This object is already in the favorites", "ObjectView"), I18n.trc("Add to favorites", "ObjectView"));
        }
        else {
            //
            // Add to the list
            //

            m_oFavoriteEntry = DataModel.instance().addFavoriteEntry(m_oObject);
            if(m_oFavoriteEntry != null) {
                GATracker.instance().notifyEvent(m_oObject.googleAnalyticsCategory(), "Preferiti", m_oObject.title);
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Object added to the favorites", "ObjectView"), I18n.trc("Add to favorites", "ObjectView"));;
            }
            else {
                m_oFavoriteEntry = null;
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Failed to add the object to the favorites", "ObjectView"), I18n.trc("Add to favorites", "ObjectView"));;
            }

            //
            // Trigger an update on the buttons
            //

            updateButtons();
        }
    }

    /**
     * An existing entry here only prompts a Yes/No question tagged "AlreadyInTripPlan" instead of
     * refusing, because the entry may be added again with another date. Yes continues in
     * onDialogButtonClicked.
     */
    private void addToTripPlan() {
        if(m_oTripPlanEntry != null) {
            DialogUtils.show2ButtonMessageBox(
                this.getContext(),
                "AlreadyInTripPlan",
                I18n.trc("This object is already in the trip plan, do you want to add it with another date?", "ObjectView"),
                I18n.trc("Add to trip plan", "ObjectView"),
                I18n.tr("Yes"),
                I18n.tr("No"),
                this,
                DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE
            );
        }
        else {
            this.addToTripPlanEvenIfExisting();
        }
    }

    /**
     * Asks whether to pick a date; the tag "TripPlanDoYouWantToPickDate" routes Yes, No and Cancel
     * back through onDialogButtonClicked.
     */
    private void addToTripPlanEvenIfExisting() {
        DialogUtils.show3ButtonMessageBox(
            this.getContext(),
            "TripPlanDoYouWantToPickDate",
            I18n.trc("Do you want to pick a date for this trip plan entry?", "ObjectView"),
            I18n.trc("Add to trip plan", "ObjectView"),
            I18n.tr("Yes"),
            I18n.tr("No"),
            I18n.tr("Cancel"),
            this,
            DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE
        );
    }

    private void addToTripPlanSelectDate() {
        // The picker starts on the current date, no middle button label is given, and the tag
        // "TripPlanPickDate" routes the answer to onDatePickerDialogButtonClicked.
        DialogUtils.showDatePicker(
            this.getContext(),
            "TripPlanPickDate",
            I18n.trc("Please select the date for this trip plan entry", "ObjectView"),
            I18n.trc("Add to trip plan", "ObjectView"),
            I18n.tr("OK"),
            null,
            I18n.tr("Cancel"),
            new Date(),
            this,
            DialogUtils.DIALOG_IS_CANCELABLE_ON_CLICK_OUTSIDE
        );
    }

    /**
     * Final step of every trip-plan path: it adds the entry with d, reports success or failure and
     * resyncs the buttons. updateButtons then replaces m_oTripPlanEntry with the first matching
     * entry from the DataModel.
     */
    private void addToTripPlanWithDate(Date d) {
        //
        // Add to the list
        //

        m_oTripPlanEntry = DataModel.instance().addTripPlanEntry(m_oObject, d);
        if(m_oTripPlanEntry != null) {
            GATracker.instance().notifyEvent(m_oObject.googleAnalyticsCategory(), "Trip Plan", m_oObject.title);
            DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Object added to the trip plan", "ObjectView"), I18n.trc("Add to trip plan", "ObjectView"));;
        }
        else {
            m_oTripPlanEntry = null;
            DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Failed to add the object to the trip plan", "ObjectView"), I18n.trc("Add to trip plan", "ObjectView"));;
        }

        //
        // Trigger an update on the buttons
        //

        updateButtons();
    }

    /**
     * Tag strings here must match those passed to the show calls; an unknown tag, or any other
     * button, does nothing.
     */
    @Override
    public void onDialogButtonClicked(DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton) {
        //
        // Pick the dialog tag
        //

        if(szDialogTag.equals("AlreadyInTripPlan")) {
            if(eButton == DialogUtils.DialogButton.DialogButtonPositive) {
                this.addToTripPlanEvenIfExisting();
            }
        }
        else if(szDialogTag.equals("TripPlanDoYouWantToPickDate")) {
            switch(eButton) {
                case DialogButtonPositive:
                    this.addToTripPlanSelectDate();
                    break;
                case DialogButtonNegative:
                    // No adds the entry without a chosen day by passing new Date(0), the epoch, in
                    // place of a picked date.
                    this.addToTripPlanWithDate(new Date(0));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDatePickerDialogButtonClicked(DialogInterface dialog, String szDialogTag, DialogUtils.DialogButton eButton, Date dtDate) {
        //
        // Pick the dialog tag
        //

        if(szDialogTag.equals("TripPlanPickDate")) {
            // Only the positive button adds the entry; any other answer leaves the trip plan
            // unchanged.
            if(eButton == DialogUtils.DialogButton.DialogButtonPositive) {
                this.addToTripPlanWithDate(dtDate);
            }
        }
    }

    /**
     * Hands the object to the check-in screen through static Globals fields, which must be set
     * before display launches it. The photo file is cleared so no photo from an earlier check-in
     * carries over.
     */
    private void checkIn() {
        //
        // Startup the check in view
        //

        Globals.CheckInViewStartupObject = m_oObject;
        Globals.CheckInViewStartupPhotoFile = null;

        SecondaryActivity.display("checkin", m_oFragment.getActivity());

        //
        // Trigger an update on the buttons
        //

        updateButtons();
    }

    /**
     * Sharing needs the host activity to be a BaseActivityLevel3WithFacebookSupport. Otherwise
     * only a log line is written and the user sees nothing.
     */
    private void share() {
        //
        // Share the object on facebook
        //

        Activity oActivity = m_oFragment.getActivity();

        if(oActivity == null) {
            MT.log("ERROR: Can't share on facebook without an activity");
        }
        else if(BaseActivityLevel3WithFacebookSupport.class.isAssignableFrom(oActivity.getClass()) == false) {
            MT.log("ERROR: The activity this object view is attached to doesn't support facebook sharing");
        }
        else {
            BaseActivityLevel3WithFacebookSupport oActivityWithSupport = (BaseActivityLevel3WithFacebookSupport)oActivity;

            GATracker.instance().notifySocialEvent("Facebook", "Share", m_oObject.title);

            oActivityWithSupport.facebookDirectShare(m_oObject, null, null);

            //
            // Trigger an update on the buttons
            //

            updateButtons();
        }
    }

    /**
     * Taps are ignored while a request is pending. The listener is added before start so the
     * completion reaches this view.
     */
    private void like() {
        if(m_oLikeRequest == null) {
            GATracker.instance().notifyEvent(m_oObject.googleAnalyticsCategory(), "Like", m_oObject.title);

            m_oLikeRequest = new DataModelLikeRequest();
            m_oLikeRequest.dataObjectId = m_oObject.id;
            m_oLikeRequest.dataObjectType = m_oObject.type;
            m_oLikeRequest.addListener(this);

            // If start fails, the request is unhooked and dropped, so m_oLikeRequest is null again
            // before updateButtons runs.
            if(!m_oLikeRequest.start()) {
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Failed to start the like request", "ObjectView") + ": " + m_oLikeRequest.error, I18n.trc("Like Object Request", "ObjectView"));;

                m_oLikeRequest.removeListener(this);
                m_oLikeRequest = null;
            }

            //
            // Trigger an update on the buttons
            //

            updateButtons();
        }
    }

    /**
     * Dispatches by identity against the six toolbar buttons; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v == m_oAddToWalkingTourButton) {
            this.addToWalkingTour();
        }
        else if(v == m_oAddToFavoritesButton) {
            this.addToFavorites();
        }
        else if(v == m_oAddToTripPlanButton) {
            this.addToTripPlan();
        }
        else if(v == m_oCheckInButton) {
            this.checkIn();
        }
        else if(v == m_oShareButton) {
            this.share();
        }
        else if(v == m_oLikeButton) {
            this.like();
        }
    }

    @Override
    public void onDataModelRequestCompleted(DataModelRequest oRequest) {
        // Exact class comparison means only DataModelLikeRequest itself is handled, not a
        // subclass. m_oLikeRequest is cleared before either branch calls updateButtons, so the
        // like button is enabled again in both outcomes.
        if(oRequest.getClass() == DataModelLikeRequest.class) {
            DataModelLikeRequest oLikeRequest = (DataModelLikeRequest)oRequest;

            assert(m_oLikeRequest == oLikeRequest);
            m_oLikeRequest = null;

            if(oLikeRequest.succeeded == false) {
                DialogUtils.showSimpleAlert(this.getContext(), I18n.trc("Sorry, the like request failed", "ObjectView") + ": " + oLikeRequest.error, I18n.trc("Like Object Request", "ObjectView"));;

                //
                // Trigger an update on the button state (we have completed the request)
                //

                updateButtons();
            }
            else {
                //
                // Add a like to the object
                //

                m_oObject.liked = true;
                // The returned count replaces the local one only when positive, so zero or a
                // negative value keeps the existing count.
                if(oLikeRequest.likeCount > 0)
                    m_oObject.likeCount = oLikeRequest.likeCount;
                // The returned object replaces m_oObject, so later actions work on the instance
                // the DataModel holds. Listeners are notified only after it is stored.
                m_oObject = DataModel.instance().updateOrInsertObject(m_oObject, DataModel.UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN);
                DataModel.instance().likePerformedNotifyListeners();

                //
                // Trigger an update on the button state (we have completed the request)
                //

                updateButtons();
            }
        }
    }

    /**
     * One page per descriptor; setObject always leaves at least one.
     */
    @Override
    public int getPagerPageCount() {
        return m_oPageDescriptors.size();
    }

    @Override
    public View createPagerView(int iPosition) {
        RemoteImageView oView = null;

        if(iPosition >= 0 && iPosition < m_oPageDescriptors.size()) {
            ObjectViewSimpleViewPagerPageDescriptor oDescriptor =
            m_oPageDescriptors.get(iPosition);
            if(oDescriptor != null) {
                if(oDescriptor.oView == null) {
                    oDescriptor.oView = new RemoteImageView(getContext(), DataModel.instance().cachedImageDownloader());
                }

                Display oDisplay = Display.instance(this.getContext());

                oDescriptor.oView.setPreferredImageLoadSize(oDisplay.minimumDimensionFractionToPixels(1.0f), oDisplay.minimumDimensionFractionToPixels(0.7f));
                oDescriptor.oView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                oDescriptor.oView.setImageURL(oDescriptor.szImageURL, R.drawable.object_view_image_placeholder);
                oView = oDescriptor.oView;
            }
        }

        return oView;
    }

    @Override
    public int getPagerViewPosition(View oView) {
        int iPosition = -1;
        int iSize = m_oPageDescriptors.size();
        for(int i = 0; i < iSize; i++) {
            ObjectViewSimpleViewPagerPageDescriptor oDescriptor = m_oPageDescriptors.get(i);
            if(oDescriptor.oView == oView) {
                iPosition = i;
                break;
            }
        }
        return iPosition;
    }

    @Override
    public void pagerViewDetached(View oView, int iPosition) {
        //
        // Nothing to do
        //
    }

    /**
     * Shared between setObject, which rebuilds it, and the provider methods, which read it. It is
     * created in the constructor and reassigned nowhere in this class.
     */
    public List<ObjectViewSimpleViewPagerPageDescriptor> m_oPageDescriptors;

    /**
     * Pairs one image URL with its lazily created view; an empty URL is still passed to
     * setImageURL together with the placeholder.
     */
    public class ObjectViewSimpleViewPagerPageDescriptor {
        public RemoteImageView oView = null;
        public String szImageURL = "";
    }

    /**
     * Sends every tapped link to an ACTION_VIEW intent, so mailto:, tel: and http links from the
     * body open in whatever app handles them.
     */
    private class ObjectViewWebViewClient extends WebViewClient {
        private Activity m_oActivity;

        public ObjectViewWebViewClient(Activity oActivity) {
            m_oActivity = oActivity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                m_oActivity.startActivity(intent);
            }
            catch (Exception e) {
                //
                // Ignore links that can't be opened
                //
            }
            // Returning true keeps the WebView from loading the link itself, even when no app
            // could open it and the exception was swallowed.
            return true;
        }
    }
}
