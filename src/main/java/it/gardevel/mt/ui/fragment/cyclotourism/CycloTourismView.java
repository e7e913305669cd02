package it.gardevel.mt.ui.fragment.cyclotourism;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelGPX;
import it.gardevel.mt.core.datamodel.request.DataModelGPXRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.map.MapGPXDescriptor;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.gardevel.mt.ui.view.AllOrEuroVelo8Selector;
import it.up.core.i18n.I18n;
import it.up.core.net.CachedFileDownloader;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.utils.StringUtils;

import java.io.FileInputStream;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;

/**
 * Lists the GPX tracks. A tap fetches the track, from cache or by download, and opens it on the
 * map. It also blocks touches from reaching the views behind it.
 */
public class CycloTourismView extends GridLayoutView implements MenuItem.OnMenuItemClickListener,
                                                                DataModelRequest.OnDataModelRequestListener,
                                                                CachedFileDownloader.OnFileFetchStatusListener,
                                                                AllOrEuroVelo8Selector.OnAllOrEuroVelo8SelectorStateChangedListener {

    private CycloTourismFragment m_oFragment;
    private DataModelGPXRequest m_oRequest = null;
    private ProgressDialog m_oProgressDialog = null;

    // selettore tra tutti i tracciati e i soli tracciati EuroVelo 8
    private AllOrEuroVelo8Selector m_oAllOrEuroVelo8Selector = null;

    private DataModelGPX m_oClickedGPX = null;

    // lista dei tracciati GPX
    private CycloTourismListView m_oListView;

    public CycloTourismView(Context context, CycloTourismFragment oFragment) {
        super(context);
        m_oFragment = oFragment;

        m_oListView = new CycloTourismListView(context, this);

        // se "Terre di Mantova", mostra il selettore tra tutti i tracciati e i soli tracciati EuroVelo 8
        if (Globals.ApplicationKind == Globals.AppKind.TerreDiMantova) {
            m_oAllOrEuroVelo8Selector = new AllOrEuroVelo8Selector(context, this);
            addView(m_oAllOrEuroVelo8Selector, 0, 0);

            // crea il ListView e lo aggiunge alla gerarchia delle viste
            m_oListView = new CycloTourismListView(context, this);
            addView(m_oListView, 1, 0);

            // The selector row is fixed at 1.0 cm. The list row's weight makes the list take all
            // the remaining height.
            setRowFixedHeight(0 /* riga del selector */, Display.instance(context).centimetersToPixels(1.0f));
            // permette al CycloTourismListView di allargarsi alle dimensioni dello schermo
            setRowWeight(1, 1000);
        } else  {
            // aggiunge il ListView alla gerarchia delle viste
            addView(m_oListView, 0, 0);
        }

        setBackgroundColor(Color.WHITE);

        // fa partire la richiesta di lista GPX
        startGPXRequest();
    }

    @Override
    public void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    /**
     * Safe to call more than once: both the request and the dialog are set to null after they are
     * released.
     */
    public void cleanup() {
        if (m_oRequest != null) {
            // Aborting the request stops a later completion callback from filling in a view that
            // is being torn down.
            m_oRequest.abort(true);
            m_oRequest = null;
        }

        hideProgressDialog();
    }

    // mostra un messaggio di progresso
    private void showProgressDialog() {
        // Any older dialog is dismissed first, because only the last one is tracked and an
        // untracked dialog could never be hidden.
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        m_oProgressDialog = DialogUtils.showProgressDialog(getContext(), I18n.trc("Search in progress...", "SearchView"),
                I18n.trc("Please wait...", "SearchView"));
    }

    // nasconde il messaggio di progresso
    private void hideProgressDialog() {
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }
    }

    // fa partire la richiesta di lista GPX
    public void startGPXRequest() {
        // While a request is running, further calls do nothing. m_oRequest becomes null again only
        // after a completion, a failed start or cleanup.
        if (m_oRequest == null) {
            m_oRequest = new DataModelGPXRequest();

            // se "Terre di Mantova", applica la scelta del selettore
            if ((Globals.ApplicationKind == Globals.AppKind.TerreDiMantova) &&
                (m_oAllOrEuroVelo8Selector.euroVelo8Active())) {
                // solo i tracciati EuroVelo 8
                m_oRequest.iTipoPercorso = 2;
            }

            m_oRequest.addListener(this);

            // If start fails, the listener is removed and the request dropped, so a later call can
            // try again. No progress dialog is shown.
            if (!m_oRequest.start()) {
                m_oRequest.removeListener(this);
                m_oRequest = null;
            }
            else {
                // mostra un messaggio di progresso
                showProgressDialog();
            }
        }
    }

    // gestione dell'action bar, delegata dalla CycloTourismFragment (nessun elemento)
    public void onSetupActionBar(Menu menu) {
    }

    // riceve l'evento di click su uno qualsiasi dei menu
    //  nella ActionBar della Fragment
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }


    //
    // blocco dell'input in modo da impedire all'utente di interagire con i componenti sottostanti
    //
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    // DataModelRequest.OnDataModelRequestListener interface


    @Override
    public void onDataModelRequestCompleted(DataModelRequest oRequest) {
        assert (oRequest != null);

        // Only GPX list requests are handled here. Failed requests and null results leave the
        // current list as it is.
        if (oRequest.getClass() == DataModelGPXRequest.class) {
            DataModelGPXRequest r = (DataModelGPXRequest) oRequest;
            assert (r == m_oRequest);

            // nasconde il messaggio di progresso
            hideProgressDialog();

            m_oRequest = null;

            if (oRequest.succeeded && (r.results != null)) {
                m_oListView.setEntries(r.results);
            }
        }
    }


    //
    // l'utente ha cliccato su uno dei tracciati GPX
    //
    public void itemClicked(DataModelGPX gpx) {
        // Saved because a download finishes later in onFileFetchCompleted, which needs this
        // track's PDF URL. A new tap before then replaces it.
        m_oClickedGPX = gpx;

        // recupera o scarica il tracciato GPX
        String szGPXPath = DataModel.instance().cachedFileDownloader().cachedFileOrMakeRequest(gpx.gpxURL, this);
        if (!StringUtils.isNullOrEmpty(szGPXPath)) {
            // richiama la mappa passandole il tracciato GPX
            switchToMapView(szGPXPath, gpx.pdfURL);
        }
        else {
            // mostra un messaggio di progresso
            showProgressDialog();
        }
    }

    // richiama la mappa passandole il tracciato GPX
    private void switchToMapView(String szGPXPath, String szPDFURL) {
        // legge il file GPX
        FileInputStream s = null;

        GPX gpx = null;

        // Any read or parse error leaves gpx null, and then no map is opened. The stream is closed
        // in every case, and errors on close are ignored.
        try {
            s = new FileInputStream(szGPXPath);

            GPXParser p = new GPXParser();
            gpx = p.parseGPX(s);
        }
        catch (Exception e) {}
        finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (Exception e) {}
            }
        }

        // se il GPX e' stato letto correttamente
        if (gpx != null) {
            // richiama la MapView
            MapGPXDescriptor g = new MapGPXDescriptor();
            g.gpx = gpx;
            g.pdfURL = szPDFURL;

            MapViewParams p = new MapViewParams();
            p.dataModelObjects = null;
            // Scrolling is not limited to the Mantova region for GPX tracks.
            p.limitScrollableAreaToMantovaRegion = false;
            p.gpx = g;
            p.mayUseGoogleMaps = true;

            MainActivity.instance().pushMapFragment(p);
        }
    }


    // CachedFileDownloader.OnFileFetchStatusListener interface


    @Override
    public void onFileFetchCompleted(CachedFileDownloader oDownloader, String szURL, String szFilePath) {
        // nasconde il messaggio di progresso
        hideProgressDialog();
        // richiama la mappa passandole il tracciato GPX
        switchToMapView(szFilePath, m_oClickedGPX.pdfURL);
    }

    /**
     * On failure the dialog is only closed: no map is opened and the saved track stays set until
     * the next tap.
     */
    @Override
    public void onFileFetchFailed(CachedFileDownloader oDownloader, String szURL, String szError) {
        // nasconde il messaggio di progresso
        hideProgressDialog();
    }


    // AllOrEuroVelo8Selector.OnAllOrEuroVelo8SelectorStateChangedListener interface


    //
    // notifica proveniente dal "selettore": il parametro indica se sono richiesti
    //  i soli tracciati EuroVelo 8
    @Override
    public void onAllOrEuroVelo8SelectorStateChanged(boolean bEuroVelo8Active) {
        // fa partire la richiesta di lista GPX
        startGPXRequest();
    }
}
