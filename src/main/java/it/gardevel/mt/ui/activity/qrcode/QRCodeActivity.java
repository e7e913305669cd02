package it.gardevel.mt.ui.activity.qrcode;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.zxing.client.android.BarcodeCaptureActivity;

import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.request.DataModelObjectSearchRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.utils.FileUtils;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;

/**
 * This class extends BarcodeCaptureActivity in order to properly handle QRCode scanning,
 * which MUST point to one of our web objects (otherwise it isn't recognized as a valid object).
 */
public class QRCodeActivity extends BarcodeCaptureActivity implements DataModelRequest.OnDataModelRequestListener {

    private ProgressDialog m_oProgressDialog = null;           // Shown to block the UI
    private String m_szLastScannedId = "";                     // Store last scanned ID
    private DataModelObjectSearchRequest m_oSearchRequest = null; // Calling an Object Search Request with a specific ID, we query the server to get the object with this ID

    /**
     * Resets the shared result so the caller never reads an object left over from an earlier scan.
     * Only displayDataObjectAndFinish sets it again.
     */
    public QRCodeActivity() {
        super();
        Globals.LastObjectScannedByQRCodeActivity = null;  // Reset global QR-Code scanned object
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onBarcodeScanned(String szCode) {

        // Tries to get the object ID from the scanned code (assumes QRCode is the resource's permanent URL)
        m_szLastScannedId = FileUtils.lastPathComponent(szCode);

        // Checks whether the code represent a valid MT object or not
        if (! StringUtils.isNullOrEmpty(m_szLastScannedId) && szCode.startsWith("http://")) {

            // Notify scan event via GA
            GATracker.instance().notifyEvent("QR-Code", "Scan", szCode);

            // Try to fetch the object from the server (by sending a Search Request with this ID)
            if (m_oSearchRequest != null)
                m_oSearchRequest.abort(true);

            // A fresh request is built for each scan. It asks for exactly one "risorse" object
            // whose ID is the last path component of the scanned URL.
            m_oSearchRequest = new DataModelObjectSearchRequest();
            m_oSearchRequest.objectTypesAndIds = new ArrayList<>();
            m_oSearchRequest.objectTypesAndIds.add(m_oSearchRequest.createTypeAndId("risorse", m_szLastScannedId));
            m_oSearchRequest.addListener(this);
            // If the request cannot start, the listener is removed and the field cleared so this
            // request never calls back. A cached copy of the object is then tried before giving
            // up.
            if (m_oSearchRequest.start() ==  false) {
                String szError = m_oSearchRequest.error;
                m_oSearchRequest.removeListener(this);
                m_oSearchRequest = null;

                // Check if object exists in cache
                DataModelObject ob = DataModel.instance().findObject("risorse", m_szLastScannedId);
                if (ob != null)
                    displayDataObjectAndFinish(ob);
                else {
                    Toast.makeText(getApplicationContext(),
                            I18n.trc("Sorry, failed to start the network request for this QRCode", "QRCodeActivity") + ": " + szError + "\n" + szCode, Toast.LENGTH_SHORT).show();
                    // Scanning resumes after 1000 ms, so the message can be read before the next
                    // code is picked up.
                    restartPreviewAfterDelay(1000); // in caso di errore, riavvio il preview dopo un po'
                }
            } else { // Mostra un progress dialog
                // Only one progress dialog may be on screen, so any earlier one is closed before a
                // new one is shown.
                if (m_oProgressDialog != null)
                    m_oProgressDialog.dismiss();

                m_oProgressDialog = DialogUtils.showProgressDialog(this,
                        I18n.trc("QRCode scanned. Search in progress...", "QRCodeActivity"),
                        I18n.trc("Please wait...", "QRCodeActivity"));
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    I18n.trc("This QR Code does not identify a valid resource", "QRCodeActivity") + "\n" + szCode, Toast.LENGTH_SHORT).show();
            restartPreviewAfterDelay(1000); // in caso di errore, riavvio il preview dopo un po'
        }
    }

    @Override
    protected void onPause() {

        // Clear dialog
        if (m_oProgressDialog != null) {
            m_oProgressDialog.dismiss();
            m_oProgressDialog = null;
        }

        // Abort search
        if (m_oSearchRequest != null) {
            // The pending search is aborted and dropped, so a later scan always starts a new
            // request.
            m_oSearchRequest.abort(true);
            m_oSearchRequest = null;
        }

        super.onPause();
    }

    private void displayDataObjectAndFinish(DataModelObject ob) {
        // The global is the only way the scanned object reaches the caller, which reads it after
        // this activity finishes.
        Globals.LastObjectScannedByQRCodeActivity = ob;     // Store scanned object in global (workaround to fetch scanned object after the activity has finished)
        finish();
    }

    @Override
    public void onDataModelRequestCompleted(DataModelRequest oRequest) {
        // The class must match exactly, so completions from subclasses of
        // DataModelObjectSearchRequest are ignored.
        if (oRequest.getClass() == DataModelObjectSearchRequest.class) {
            DataModelObjectSearchRequest r = (DataModelObjectSearchRequest)oRequest;

            // Clear dialog
            if (m_oProgressDialog != null) {
                m_oProgressDialog.dismiss();
                m_oProgressDialog = null;
            }

            // The cache fallback uses m_szLastScannedId, which is the ID of the most recent scan.
            if (r.succeeded == false) {
                // Check if object exists in cache
                DataModelObject ob = DataModel.instance().findObject("risorse", m_szLastScannedId);
                if (ob != null)
                    displayDataObjectAndFinish(ob);
                else {
                    Toast.makeText(getApplicationContext(),
                            I18n.trc("Sorry, the network request for this QRCode has failed", "QRCodeActivity") + ": " + r.error, Toast.LENGTH_SHORT).show();
                    restartPreviewAfterDelay(500); // in caso di errore, riavvio il preview dopo un po'
                }
            } else if (r.results.size() < 1) {
                // The server answered but found nothing. Scanning resumes after a shorter 500 ms
                // delay. When there are several results, only the first one is used.
                Toast.makeText(getApplicationContext(),
                        I18n.trc("Sorry, this QRCode doesn't identify a valid object", "QRCodeActivity"),
                            Toast.LENGTH_SHORT).show();
                restartPreviewAfterDelay(500); // in caso di errore, riavvio il preview dopo un po'
            } else // un risultato corretto
                displayDataObjectAndFinish(r.results.get(0));
        }
    }
}
