/*
 * Keeps the app's content objects in a local database and mirrors them in memory, keyed by type,
 * id and language, so every caller shares one instance per object. After login it fetches the
 * "copertina" cover and the "articoli" list from the server, replaces the stored rows of those
 * types, and tells registered listeners. It also stores favorites, walking tour entries, trip plan
 * entries and diary entries, each loaded lazily into a map or list that is set to null whenever it
 * may be stale, so the next read reloads it from the database. The expected call order is
 * constructor, init, then the login and data calls, and cleanup last.
 */
package it.gardevel.mt.core.datamodel;

import android.content.Context;
import android.util.Log;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.internal.Database;
import it.gardevel.mt.core.datamodel.internal.GardevelService;
import it.gardevel.mt.core.datamodel.internal.OnlineDiaryManager;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.core.datamodel.object.DataModelEntity;
import it.gardevel.mt.core.datamodel.object.DataModelFavoriteEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.object.DataModelTripPlanEntry;
import it.gardevel.mt.core.datamodel.object.DataModelWalkingTourEntry;
import it.gardevel.mt.core.datamodel.request.DataModelObjectSearchRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.up.core.database.Recordset;
import it.up.core.net.CachedFileDownloader;
import it.up.core.net.CachedImageDownloader;
import it.up.core.tools.ListenerSet;
import it.up.core.utils.DateTimeUtils;
import it.up.core.utils.FileUtils;
import it.up.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the listener of its own search requests: every request it starts reports back through
 * onDataModelRequestCompleted, which matches the request by identity against the three request
 * fields.
 */
public class DataModel implements DataModelRequest.OnDataModelRequestListener {

    /**
     * Bit flags for updateOrInsertObject, combined with OR. A set flag makes the incoming count
     * replace the stored one. A clear flag keeps the larger of the two: stored likeCount 5 and
     * incoming 3 gives 5 without the flag and 3 with it.
     */
    public static final int UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN = 1;
    public static final int UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN = 2;

    /**
     * Set by the constructor, so the most recently constructed model is the one returned; it is
     * null until a DataModel has been created.
     */
    private static DataModel m_oInstance = null;
    private String m_szRootCachePath;
    private String m_szRootTemporaryPath;
    private String m_szRootDataPath;
    private String m_szLanguage;
    private String m_szUniqueDeviceId;

    /**
     * Both downloaders are built in init on the "images" and "files" subfolders of the cache path,
     * and cleanup releases them.
     */
    private CachedImageDownloader m_oCachedImageDownloader = null;
    private CachedFileDownloader m_oCachedFileDownloader = null;

    /**
     * Stays empty until loginSucceeded stores the token handed to it.
     */
    private String m_szGardevelServiceLoginToken = "";
    private GardevelService m_oService = null;
    /**
     * A non-null request field means that request is running; start methods do nothing while it is
     * set, and the completion handlers clear it, so at most one request of each kind runs at a
     * time.
     */
    private DataModelObjectSearchRequest m_oArticleFetchRequest = null;
    private DataModelObjectSearchRequest m_oCoverFetchRequest = null;
    private DataModelObjectSearchRequest m_oMissingDataObjectFetchRequest = null;

    private Database m_oDb = null;
    private OnlineDiaryManager m_oOnlineDiaryManager = null;

    /**
     * Keys are "type:id:language", for example "articoli:42:en". Entry payloads and the home lists
     * point into this map, so changes made through updateOrInsertObject reach every holder of the
     * object.
     */
    private HashMap<String,DataModelObject> m_oDataObjectCache = null;
    /**
     * The fields from here down are lazily loaded; null means not loaded yet or known stale, and
     * the matching accessor reloads it from the database.
     */
    private DataModelObject m_oCoverObject = null;
    private ArrayList<DataModelObject> m_oHomeArticleList = null;
    /**
     * Walking tour and favorite maps are keyed "type:id" without the language, the trip plan map
     * by entry id, and the diary map by the ISO 8601 date string of a day.
     */
    private HashMap<String,DataModelWalkingTourEntry> m_oWalkingTourEntries = null;
    private HashMap<String,DataModelFavoriteEntry> m_oFavoriteEntries = null;
    private HashMap<String,DataModelTripPlanEntry> m_oTripPlanEntries = null;
    private HashMap<String,ArrayList<DataModelDiaryEntry>> m_oDiaryEntries = null;
    private ArrayList<String> m_oDiaryDates = null;

    private ListenerSet<OnHomeCoverDataModelObjectUpdatedListener> m_oOnHomeCoverDataModelObjectUpdatedListenerSet = null;
    private ListenerSet<OnHomeArticleDataModelObjectListUpdatedListener> m_oOnHomeArticleDataModelObjectListUpdatedListenerSet = null;
    private ListenerSet<OnLikePerformedListener> m_oOnLikePerformedListenerSet = null;
    private ListenerSet<OnCheckInPerformedListener> m_oOnCheckInPerformedListenerSet = null;
    private ListenerSet<OnDiaryEntryAddedListener> m_oOnDiaryEntryAddedListenerSet = null;
    private ListenerSet<OnDiaryEntryRemovedListener> m_oOnDiaryEntryRemovedListenerSet = null;
    private ListenerSet<OnDiaryEntryChangedListener> m_oOnDiaryEntryChangedListenerSet = null;


    /**
     * Only registers the instance; every other field stays null until init runs, so init must come
     * before any other call.
     */
    public DataModel() {
        m_oInstance = this;
    }

    public static DataModel instance() {
        return m_oInstance;
    }

    public String uniqueDeviceId() {
        return m_szUniqueDeviceId;
    }

    public String language() {
        return m_szLanguage;
    }

    public String gardevelServiceLoginToken() {
        return m_szGardevelServiceLoginToken;
    }

    public CachedImageDownloader cachedImageDownloader() {
        return m_oCachedImageDownloader;
    }

    public CachedFileDownloader cachedFileDownloader() { return m_oCachedFileDownloader; }
    
    public String rootCachePath() { return m_szRootCachePath; }

    /**
     * Sets paths, opens the "mt.db" database under the data path, and creates the service,
     * downloaders, listener sets and diary manager. The result is true in every case; a failed
     * database init does not change it.
     */
    public boolean init(Context oContext, String szLanguage, String szRootDataPath, String szRootCachePath, String szRootTemporaryPath, String szUniqueDeviceId) {
        // A non-null database means init already ran; this is checked before the fields are
        // overwritten, and only when Globals.EnableLogging is on.
        if(m_oDb != null && Globals.EnableLogging)
            MT.log("ERROR: DataModel initialized more than once!");

        m_szLanguage = szLanguage;
        m_szRootDataPath = szRootDataPath;
        m_szRootCachePath = szRootCachePath;
        m_szRootTemporaryPath = szRootTemporaryPath;
        m_szUniqueDeviceId = szUniqueDeviceId;

        // A fresh map, so a repeated init discards every object cached before it.
        m_oDataObjectCache = new HashMap<String, DataModelObject>();

        m_oDb = new Database();
        if(!m_oDb.init(FileUtils.appendPathComponent(m_szRootDataPath, "mt.db")))
            MT.log("ERROR: Database initialization failed: trouble ahead!");

        m_oService = new GardevelService(oContext);

        m_oCachedImageDownloader = new CachedImageDownloader(oContext, FileUtils.appendPathComponent(m_szRootCachePath, "images"));
        Log.v("PATH", FileUtils.appendPathComponent(m_szRootCachePath, "images"));
        m_oCachedFileDownloader = new CachedFileDownloader(oContext, FileUtils.appendPathComponent(m_szRootCachePath, "files"));

        // The add/remove listener methods use these sets directly, so registering a listener
        // before init, or after cleanup, meets a null set.
        m_oOnHomeCoverDataModelObjectUpdatedListenerSet = new ListenerSet<OnHomeCoverDataModelObjectUpdatedListener>();
        m_oOnHomeArticleDataModelObjectListUpdatedListenerSet = new ListenerSet<OnHomeArticleDataModelObjectListUpdatedListener>();
        m_oOnLikePerformedListenerSet = new ListenerSet<OnLikePerformedListener>();
        m_oOnCheckInPerformedListenerSet = new ListenerSet<OnCheckInPerformedListener>();
        m_oOnDiaryEntryAddedListenerSet = new ListenerSet<OnDiaryEntryAddedListener>();
        m_oOnDiaryEntryRemovedListenerSet = new ListenerSet<OnDiaryEntryRemovedListener>();
        m_oOnDiaryEntryChangedListenerSet = new ListenerSet<OnDiaryEntryChangedListener>();

        m_oOnlineDiaryManager = new OnlineDiaryManager();

        // Ok
        return true;
    }

    /**
     * Listener sets are cleared before the article and cover requests are aborted, and dropCaches
     * runs before the object cache is set to null because it clears that map. The database is
     * closed after the caches, and the service is cleaned up last. Every field ends up null, so
     * init is needed before the model can be used again.
     */
    public void cleanup() {
        if(m_oOnlineDiaryManager != null) { m_oOnlineDiaryManager.cleanup(); m_oOnlineDiaryManager = null; }
        if(m_oOnLikePerformedListenerSet != null) { m_oOnLikePerformedListenerSet.clear(); m_oOnLikePerformedListenerSet = null; }
        if(m_oOnCheckInPerformedListenerSet != null) { m_oOnCheckInPerformedListenerSet.clear(); m_oOnCheckInPerformedListenerSet = null; }
        if(m_oOnHomeCoverDataModelObjectUpdatedListenerSet != null) { m_oOnHomeCoverDataModelObjectUpdatedListenerSet.clear(); m_oOnHomeCoverDataModelObjectUpdatedListenerSet = null; }
        if(m_oOnHomeArticleDataModelObjectListUpdatedListenerSet != null) { m_oOnHomeArticleDataModelObjectListUpdatedListenerSet.clear(); m_oOnHomeArticleDataModelObjectListUpdatedListenerSet = null; }
        if(m_oOnDiaryEntryAddedListenerSet != null) { m_oOnDiaryEntryAddedListenerSet.clear(); m_oOnDiaryEntryAddedListenerSet = null; }
        if(m_oOnDiaryEntryRemovedListenerSet != null) { m_oOnDiaryEntryRemovedListenerSet.clear(); m_oOnDiaryEntryRemovedListenerSet = null; }
        if(m_oOnDiaryEntryChangedListenerSet != null) { m_oOnDiaryEntryChangedListenerSet.clear(); m_oOnDiaryEntryChangedListenerSet = null; }
        if(m_oArticleFetchRequest != null) { m_oArticleFetchRequest.abort(true); m_oArticleFetchRequest = null; }
        if(m_oCoverFetchRequest != null) { m_oCoverFetchRequest.abort(true); m_oCoverFetchRequest = null; }
        if(m_oCachedImageDownloader != null) { m_oCachedImageDownloader.cleanup(); m_oCachedImageDownloader = null; }
        if(m_oCachedFileDownloader != null) { m_oCachedFileDownloader.cleanup(); m_oCachedFileDownloader = null; }
        dropCaches();
        m_oDataObjectCache = null;
        if(m_oDb != null) { m_oDb.close(); m_oDb = null; }
        if(m_oService != null) { m_oService.cleanup(); m_oService = null; }
    }

    /**
     * Empties only in-memory state; the database, service and downloaders stay open. The object
     * cache is cleared rather than set to null so later cacheObject calls still work, while the
     * lazily loaded maps and lists are set to null so their next access reloads them from the
     * database.
     */
    public void dropCaches() {
        if(m_oDataObjectCache != null) m_oDataObjectCache.clear();
        if(m_oCoverObject != null) m_oCoverObject = null;
        if(m_oHomeArticleList != null) { m_oHomeArticleList.clear(); m_oHomeArticleList = null; }
        if(m_oFavoriteEntries != null) { m_oFavoriteEntries.clear(); m_oFavoriteEntries = null; }
        if(m_oWalkingTourEntries != null) { m_oWalkingTourEntries.clear(); m_oWalkingTourEntries = null; }
        if(m_oTripPlanEntries != null) { m_oTripPlanEntries.clear(); m_oTripPlanEntries = null; }
        if(m_oDiaryEntries != null) { m_oDiaryEntries.clear(); m_oDiaryEntries = null; }
        if(m_oDiaryDates != null) { m_oDiaryDates.clear(); m_oDiaryDates = null; }
        if(m_oCachedImageDownloader != null) m_oCachedImageDownloader.freeMemory();
    }

    /**
     * The event names passed to invokeMethodOnAllListeners below must equal the method names of
     * the listener interfaces at the end of the class.
     */
    public void addOnDiaryEntryAddedListener(final OnDiaryEntryAddedListener oListener) { m_oOnDiaryEntryAddedListenerSet.addListener(oListener); }
    public void removeOnDiaryEntryAddedListener(final OnDiaryEntryAddedListener oListener) { m_oOnDiaryEntryAddedListenerSet.removeListener(oListener); }

    public void addOnDiaryEntryRemovedListener(final OnDiaryEntryRemovedListener oListener) { m_oOnDiaryEntryRemovedListenerSet.addListener(oListener); }
    public void removeOnDiaryEntryRemovedListener(final OnDiaryEntryRemovedListener oListener) { m_oOnDiaryEntryRemovedListenerSet.removeListener(oListener); }

    public void addOnDiaryEntryChangedListener(final OnDiaryEntryChangedListener oListener) { m_oOnDiaryEntryChangedListenerSet.addListener(oListener); }
    public void removeOnDiaryEntryChangedListener(final OnDiaryEntryChangedListener oListener) { m_oOnDiaryEntryChangedListenerSet.removeListener(oListener); }

    public void addOnLikePerformedListener(final OnLikePerformedListener oListener) { m_oOnLikePerformedListenerSet.addListener(oListener); }
    public void removeOnLikePerformedListener(final OnLikePerformedListener oListener) { m_oOnLikePerformedListenerSet.removeListener(oListener); }

    public void addOnCheckInPerformedListener(final OnCheckInPerformedListener oListener) { m_oOnCheckInPerformedListenerSet.addListener(oListener); }
    public void removeOnCheckInPerformedListener(final OnCheckInPerformedListener oListener) { m_oOnCheckInPerformedListenerSet.removeListener(oListener); }

    public void addOnHomeCoverDataModelObjectUpdatedListener(final OnHomeCoverDataModelObjectUpdatedListener oListener) { m_oOnHomeCoverDataModelObjectUpdatedListenerSet.addListener(oListener); }
    public void removeOnHomeCoverDataModelObjectUpdatedListener(final OnHomeCoverDataModelObjectUpdatedListener oListener) { m_oOnHomeCoverDataModelObjectUpdatedListenerSet.removeListener(oListener); }

    public void addOnHomeArticleDataModelObjectListUpdatedListener(final OnHomeArticleDataModelObjectListUpdatedListener oListener) { m_oOnHomeArticleDataModelObjectListUpdatedListenerSet.addListener(oListener); }
    public void removeOnHomeArticleDataModelObjectListUpdatedListener(final OnHomeArticleDataModelObjectListUpdatedListener oListener) { m_oOnHomeArticleDataModelObjectListUpdatedListenerSet.removeListener(oListener); }

    /**
     * Public, so other code can announce a like; the null argument matches onLikePerformed, which
     * takes no parameters.
     */
    public void likePerformedNotifyListeners() {
        if(m_oOnLikePerformedListenerSet.hasListeners()) {
            m_oOnLikePerformedListenerSet.invokeMethodOnAllListeners(
                    "onLikePerformed",
                    null
            );
        }
    }

    public void checkInPerformedNotifyListeners() {
        if(m_oOnCheckInPerformedListenerSet.hasListeners()) {
            m_oOnCheckInPerformedListenerSet.invokeMethodOnAllListeners(
                    "onCheckInPerformed",
                    null
            );
        }
    }

    public void startLoginRequest() {
        m_oService.startLoginRequest();
    }

    /**
     * Stores the token, then starts both home fetches; each start is a no-op while a request of
     * its kind is already running.
     */
    public void loginSucceeded(String szToken) {
        m_szGardevelServiceLoginToken = szToken;

        startCoverFetchRequest();
        startArticleFetchRequest();
    }

    /**
     * Asks for one record of type "copertina". autoCacheResults is turned off because the
     * completion handler writes the result itself, after first deleting the old cover rows. If
     * start fails, the listener is removed and the field cleared so a later login can try again.
     */
    private void startCoverFetchRequest() {
        if(m_oCoverFetchRequest == null) {
            m_oCoverFetchRequest = new DataModelObjectSearchRequest();
            m_oCoverFetchRequest.type = "copertina";
            m_oCoverFetchRequest.recordsPerPage = 1;
            m_oCoverFetchRequest.autoCacheResults = false;
            m_oCoverFetchRequest.addListener(this);

            if(!m_oCoverFetchRequest.start()) {
                MT.log("ERROR: Failed to start the cover fetch request: " + m_oCoverFetchRequest.error);
                m_oCoverFetchRequest.removeListener(this);
                m_oCoverFetchRequest = null;
            }
        }
    }

    /**
     * Clears the field first, so onDataModelRequestCompleted no longer matches this request and a
     * new cover fetch can start. The missing-object fetch is started whether or not this request
     * succeeded.
     */
    private void handleCoverFetchRequestCompleted(DataModelObjectSearchRequest oRequest) {
        assert oRequest == m_oCoverFetchRequest;

        m_oCoverFetchRequest = null;

        fetchMissingDataObjects();

        if(!oRequest.succeeded)
            MT.log("WARNING: The cover fetch request failed: " + oRequest.error);
        else if(oRequest.results.size() < 1)
            MT.log("WARNING: The cover fetch request didn't return any cover");
        else {
            DataModelObject ob = oRequest.results.get(0);
            if(ob!=null) {
                // The type is forced to "copertina" so that the delete, the select in coverObject
                // and the cache prefix all find this object.
                if(!ob.type.equals("copertina")) {
                    MT.log("WARNING: The cover type is not 'copertina'!");
                    ob.type = "copertina";
                }

                // Old cover rows for the current language are deleted and every cached "copertina"
                // object is uncached before the insert. With both gone, updateOrInsertObject
                // normally takes its insert path and returns ob itself, so the listeners get the
                // same instance stored in m_oCoverObject.
                if(!m_oDb.execute(DataModelObject.sqlForDatabaseDeleteByTypeAndLanguage(
                        "copertina",
                        m_szLanguage,
                        m_oDb))
                ) MT.log("ERROR: Database delete failed for the cover list: " + m_oDb.lastError());

                uncacheObjectsByType("copertina");
                // Both flags are set, so the server's like and check-in counts replace any local
                // counts, while liked and checkedIn are still kept by the merge.
                m_oCoverObject = updateOrInsertObject(ob, (UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN |
                                                        UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN)
                );

                // notify
                if(m_oOnHomeCoverDataModelObjectUpdatedListenerSet.hasListeners()) {
                    m_oOnHomeCoverDataModelObjectUpdatedListenerSet.invokeMethodOnAllListeners(
                            "onHomeCoverDataModelObjectUpdated",
                            ob
                    );
                }
            } else
                MT.log("WARNING: The cover fetch request returned a null cover!");
        }
    }

    /**
     * Returns the in-memory cover, or else reads the first "copertina" row for the current
     * language and caches it. The result is null when there is no such row, when the query fails,
     * or when the row cannot be read; in those cases m_oCoverObject stays null and the next call
     * queries again.
     */
    public DataModelObject coverObject() {

        DataModelObject object = null;
        if(m_oCoverObject != null)
            object = m_oCoverObject;
        else {
            Recordset r = m_oDb.query(DataModelObject.sqlForDatabaseSelectByTypeAndLanguage("copertina", m_szLanguage, m_oDb));
            if(r == null)
                MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            else {
                if(r.read()) {
                    DataModelObject ob = new DataModelObject();
                    if(!ob.readFromRecordset(r)) {
                        MT.log("ERROR: Failed to read object from recordset");
                        r.close();
                    } else {
                        r.close();

                        cacheObject(ob);
                        m_oCoverObject = ob;
                        object = m_oCoverObject;
                    }
                }
            }
        }

        return object;
    }

    /**
     * Gathers the type and id of every favorite, walking tour, trip plan and diary entry whose
     * object is missing locally, and asks the server for them in one request. The completion
     * handler only clears the field and reports failure; it does not itself store the returned
     * objects.
     */
    private void fetchMissingDataObjects() {

        // only one missing data object fetch at a time
        if(m_oMissingDataObjectFetchRequest != null)
            return;

        // collect the entries whose data objects are missing locally
        ArrayList<DataModelObject> allobs = new ArrayList<DataModelObject>();
        // The four queries run in this order, and their rows are appended into allobs, so the same
        // object can appear several times.
        ArrayList<DataModelObject> obs = fetchMissingDataObjectsForSQL(DataModelFavoriteEntry.sqlForMissingDataObjectFetch(m_oDb, m_szLanguage));
        allobs.addAll(obs);
        obs = fetchMissingDataObjectsForSQL(DataModelWalkingTourEntry.sqlForMissingDataObjectFetch(m_oDb, m_szLanguage));
        allobs.addAll(obs);
        obs = fetchMissingDataObjectsForSQL(DataModelTripPlanEntry.sqlForMissingDataObjectFetch(m_oDb, m_szLanguage));
        allobs.addAll(obs);
        obs = fetchMissingDataObjectsForSQL(DataModelDiaryEntry.sqlForMissingDataObjectFetch(m_oDb, m_szLanguage));
        allobs.addAll(obs);

        // With nothing missing, no request is created and the field stays null.
        if(allobs.size() < 1)
            return;

        // fetch data objects from the server
        m_oMissingDataObjectFetchRequest = new DataModelObjectSearchRequest();
        m_oMissingDataObjectFetchRequest.objectTypesAndIds = new ArrayList<>();

        // request each type and id only once
        HashMap<String,DataModelObject> oUsed = new HashMap<String,DataModelObject>();
        // Keys are "type:id", so a favorite and a diary entry both referring to type "x" and id
        // "7" add the key "x:7" and produce a single requested pair.
        for(DataModelObject ob : allobs) {
            if(oUsed.get(ob.type+":"+ob.id) == null) {
                oUsed.put(ob.type+":"+ob.id, ob);
                m_oMissingDataObjectFetchRequest.objectTypesAndIds.add( m_oMissingDataObjectFetchRequest.createTypeAndId(ob.type,ob.id) );
            }
        }

        // All pairs are asked for in one page of up to 1000 records.
        m_oMissingDataObjectFetchRequest.recordsPerPage = 1000;
        m_oMissingDataObjectFetchRequest.addListener(this);

        if(!m_oMissingDataObjectFetchRequest.start()) {
            MT.log("ERROR: Failed to start the missing data object fetch request: " + m_oMissingDataObjectFetchRequest.error);
            m_oMissingDataObjectFetchRequest.removeListener(this);
            m_oMissingDataObjectFetchRequest = null;
        }
    }

    /**
     * Returns rows with only type and id filled in. Returns an empty list when the query fails.
     */
    private ArrayList<DataModelObject> fetchMissingDataObjectsForSQL(String szSQL)
    {
        ArrayList<DataModelObject> objects = new ArrayList<DataModelObject>();
        DataModelObject object;

        Recordset r = m_oDb.query(szSQL);
        if(r == null) {
            MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            return objects;
        }

        while(r.read()) {
            object = new DataModelObject();
            object.type = r.stringField("Type");
            object.id = r.stringField("Id");
            objects.add(object);
        }

        r.close();

        return objects;
    }

    /**
     * Failure is only reported; the entries keep their missing objects until the next cover fetch
     * completes and calls fetchMissingDataObjects again.
     */
    private void handleMissingDataObjectFetchRequestCompleted(DataModelObjectSearchRequest oRequest) {
        assert oRequest == m_oMissingDataObjectFetchRequest;

        m_oMissingDataObjectFetchRequest = null;        // make room for the next request

        if(!oRequest.succeeded)
            MT.log("WARNING: The missing data object fetch request failed: " + oRequest.error);
    }

    /**
     * Same pattern as the cover request, with type "articoli" and up to 30 records per page.
     */
    private void startArticleFetchRequest() {
        if(m_oArticleFetchRequest == null) {
            m_oArticleFetchRequest = new DataModelObjectSearchRequest();
            m_oArticleFetchRequest.type = "articoli";
            m_oArticleFetchRequest.recordsPerPage = 30;
            m_oArticleFetchRequest.autoCacheResults = false;
            m_oArticleFetchRequest.addListener(this);

            if(!m_oArticleFetchRequest.start()) {
                MT.log("ERROR: Failed to start the article fetch request: " + m_oArticleFetchRequest.error);
                m_oArticleFetchRequest.removeListener(this);
                m_oArticleFetchRequest = null;
            }
        }
    }

    /**
     * On success, the stored "articoli" rows for this language are deleted and the cached ones
     * uncached, then the results are stored with both count flags, replacing m_oHomeArticleList in
     * server order. Listeners receive that same list instance, so it is shared with later
     * homeArticleList calls.
     */
    private void handleArticleFetchRequestCompleted(DataModelObjectSearchRequest oRequest) {
        assert oRequest == m_oArticleFetchRequest;

        m_oArticleFetchRequest = null;

        if(!oRequest.succeeded)
            MT.log("WARNING: The article fetch request failed: " + oRequest.error);
        else {
            if(!m_oDb.execute(DataModelObject.sqlForDatabaseDeleteByTypeAndLanguage(
                    "articoli",
                    m_szLanguage, m_oDb))
            ) MT.log("ERROR: Database delete failed for the article list: " + m_oDb.lastError());

            uncacheObjectsByType("articoli");
            m_oHomeArticleList = updateOrInsertObjectList(oRequest.results, (UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN |
                                                                            UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN )
            );

            // notify
            if(m_oOnHomeArticleDataModelObjectListUpdatedListenerSet.hasListeners()) {
                m_oOnHomeArticleDataModelObjectListUpdatedListenerSet.invokeMethodOnAllListeners(
                        "onHomeArticleDataModelObjectListUpdated",
                        m_oHomeArticleList
                );
            }
        }
    }

    /**
     * On first use, the empty list is assigned to the field before the query runs. If the query
     * fails, this call returns null but the field keeps the empty list, so later calls return that
     * empty list without querying. If a row cannot be read, the call also returns null, and the
     * field keeps the rows read before it.
     */
    public ArrayList<DataModelObject> homeArticleList() {

        ArrayList<DataModelObject> list = null;

        if(m_oHomeArticleList != null)
            list = m_oHomeArticleList;
        else {
            m_oHomeArticleList = new ArrayList<DataModelObject>();

            Recordset r = m_oDb.query(DataModelObject.sqlForDatabaseSelectByTypeAndLanguage("articoli", m_szLanguage, m_oDb));
            if(r == null)
                MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            else {
                while(r.read()) {
                    DataModelObject ob = new DataModelObject();
                    if(!ob.readFromRecordset(r)) {
                        MT.log("ERROR: Failed to read object from recordset");
                        r.close();
                        return list;
                    }
                    cacheObject(ob);

                    m_oHomeArticleList.add(ob);
                }

                r.close();
                list = m_oHomeArticleList;
            }
        }

        return list;
    }

    @Override
    public void onDataModelRequestCompleted(DataModelRequest oRequest) {

        // The exact class is compared, so a subclass of DataModelObjectSearchRequest is ignored
        // here, and other request classes are ignored silently.
        if(oRequest.getClass() == DataModelObjectSearchRequest.class) {
            DataModelObjectSearchRequest r = (DataModelObjectSearchRequest)oRequest;
            if(r == m_oArticleFetchRequest)
                handleArticleFetchRequestCompleted(r);
            else if(r == m_oCoverFetchRequest)
                handleCoverFetchRequestCompleted(r);
            else if(r == m_oMissingDataObjectFetchRequest)
                handleMissingDataObjectFetchRequestCompleted(r);
            else
                MT.log("ERROR: DataModel.onDataModelRequestCompleted() triggered for an unknown request");
        }
    }

    /**
     * Both methods hand the request straight to the service, which exists only between init and
     * cleanup.
     */
    public boolean startRequest(DataModelRequest r) {
        return m_oService.startRequest(r);
    }

    public void abortRequest(DataModelRequest r) {
        m_oService.abortRequest(r);
    }

    /**
     * Overwrites any object already stored under the same key, so callers holding the older
     * instance no longer share it with the cache.
     */
    private void cacheObject(final DataModelObject o) {
        String szKey = o.type + ":" + o.id + ":" + o.language;
        m_oDataObjectCache.put(szKey, o);
    }

    /**
     * Returns the instance already cached under o's key and drops o, or caches o when no instance
     * is there. This makes joined payloads share instances with the rest of the model, which
     * findFirstTripPlanEntryByDataObject relies on when it compares payloads with ==.
     */
    private DataModelObject getCachedObjectOrCacheItNow(DataModelObject o) {
        String szKey = o.type + ":" + o.id + ":" + o.language;
        DataModelObject existing = m_oDataObjectCache.get(szKey);
        if(existing == null) {
            m_oDataObjectCache.put(szKey, o);
            existing = o;
        }

        return existing;
    }

    private void uncacheObject(DataModelObject o) {
        String szKey = o.type + ":" + o.id + ":" + o.language;
        m_oDataObjectCache.remove(szKey);
    }

    /**
     * Matches every language of the type. The trailing colon keeps type "art" from matching
     * "articoli:42:en". Keys are collected first and removed afterwards, because removing from a
     * HashMap while iterating its keySet throws ConcurrentModificationException.
     */
    private void uncacheObjectsByType(String szType) {
        // cache keys are "type:id:language"
        String szSequence = szType + ":";
        ArrayList<String> lDyingKeys = new ArrayList<String>();
        for(String szKey : m_oDataObjectCache.keySet()) {
            if(szKey.startsWith(szSequence)) lDyingKeys.add(szKey);
        }

        for(String szKey : lDyingKeys)
            m_oDataObjectCache.remove(szKey);
    }

    private DataModelObject cachedObject(String szType, String szId, String szLanguage) {
        String szKey = szType + ":" + szId + ":" + szLanguage;
        return m_oDataObjectCache.get(szKey);
    }

    public DataModelObject findObject(String szType, String szId) {
        return findObject(szType, szId, m_szLanguage);
    }

    /**
     * Looks in the cache, then in the database for one row, and caches what it reads. It returns
     * null when no row matches, when the query fails, or when the row cannot be read.
     */
    public DataModelObject findObject(String szType, String szId, String szLanguage) {

        DataModelObject ob;
        DataModelObject object = null;
        ob = cachedObject(szType, szId, szLanguage);
        if(ob != null)
            object = ob;
        else {
            Recordset r = m_oDb.query(DataModelObject.sqlForDatabaseSelectByTypeIdAndLanguage(szType, szId, szLanguage, m_oDb));
            if(r == null)
                MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            else {
                if(r.read()) {
                    ob = new DataModelObject();
                    if(!ob.readFromRecordset(r)) {
                        MT.log("ERROR: Failed to read object from recordset");
                        r.close();
                        return object;
                    }
                    cacheObject(ob);
                }
                r.close();
                object = ob;
            }
        }

        return object;
    }

    /**
     * Keeps the input order; each returned element may be the cached instance rather than the
     * input object, so callers should use the returned list.
     */
    public ArrayList<DataModelObject> updateOrInsertObjectList(ArrayList<DataModelObject> objects, int iFlags) {

        ArrayList<DataModelObject> ret = new ArrayList<DataModelObject>();
        for(DataModelObject o : objects) {
            DataModelObject x = updateOrInsertObject(o, iFlags);
            ret.add(x);
        }

        return ret;
    }

    /**
     * Merges ob into the stored state and returns the instance callers should keep. liked and
     * checkedIn can only turn on through this merge, never off. Counts keep the larger value
     * unless the matching flag is set. If the database select fails, ob is returned without being
     * stored or cached.
     */
    public DataModelObject updateOrInsertObject(DataModelObject ob, int iFlags) {

        assert !StringUtils.isNullOrEmpty(ob.type);
        assert !StringUtils.isNullOrEmpty(ob.id);
        assert !StringUtils.isNullOrEmpty(ob.language);

        DataModelObject old = cachedObject(ob.type, ob.id, ob.language);
        if(old != null) {
            // objects cached are valuable: update, store and return the cached version
            boolean bCheckedIn = old.checkedIn, bLiked = old.liked;
            int iLikeCount = old.likeCount, iCheckInCount = old.checkInCount;
            // The new fields are copied into the cached instance instead of replacing it, so every
            // existing holder sees the update; the old flags and counts were saved beforehand so
            // they can be merged back.
            old.copyFrom(ob);
            if(bCheckedIn) old.checkedIn = true;
            if(bLiked) old.liked = true;
            if((iFlags & UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN) == 0) {
                if(iLikeCount > old.likeCount) old.likeCount = iLikeCount;
            }
            if((iFlags & UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN) == 0) {
                if(iCheckInCount > old.checkInCount) old.checkInCount = iCheckInCount;
            }

            // An update that fails, for example because the row is not in the database, falls back
            // to an insert.
            if(!m_oDb.execute(old.sqlForDatabaseUpdate(m_oDb))) {
                MT.log("ERROR: Database update failed: " + m_oDb.lastError());
                if(!m_oDb.execute(old.sqlForDatabaseInsert(m_oDb)))
                    MT.log("ERROR: Database store failed: " + m_oDb.lastError());
            }

            ob = old;
        } else {
            // no cached object, update db or insert
            Recordset r = m_oDb.query(ob.sqlForDatabaseSelect(m_oDb));
            if(r == null)
                MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            else {
                if(r.read()) {
                    DataModelObject dbob = new DataModelObject();
                    boolean bRead = dbob.readFromRecordset(r);
                    r.close();
                    // An unreadable stored row is deleted and ob inserted in its place, so ob's
                    // values win without any merge.
                    if(bRead) {
                        // preserve certain states
                        if(dbob.liked) ob.liked = true;
                        if(dbob.checkedIn) ob.checkedIn = true;
                        if((iFlags & UPDATE_OR_INSERT_OBJECT_LIKE_COUNT_CERTAIN) == 0) {
                            if(dbob.likeCount > ob.likeCount) ob.likeCount = dbob.likeCount;
                        }
                        if((iFlags & UPDATE_OR_INSERT_OBJECT_CHECK_IN_COUNT_CERTAIN) == 0) {
                            if(dbob.checkInCount > ob.checkInCount) ob.checkInCount = dbob.checkInCount;
                        }
                        if(!m_oDb.execute(ob.sqlForDatabaseUpdate(m_oDb)))
                            MT.log("ERROR: Database update failed: " + m_oDb.lastError());
                    } else {
                        MT.log("ERROR: Fetching data object from recordset failed!");
                        if(!m_oDb.execute(ob.sqlForDatabaseDelete(m_oDb)))
                            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
                        if(!m_oDb.execute(ob.sqlForDatabaseInsert(m_oDb)))
                            MT.log("ERROR: Database store failed: " + m_oDb.lastError());
                    }
                } else {
                    if(!m_oDb.execute(ob.sqlForDatabaseInsert(m_oDb)))
                        MT.log("ERROR: Database store failed: " + m_oDb.lastError());
                }
                cacheObject(ob);
            }
        }

        return ob;
    }

    /**
     * Loads the entries for the day of d with their objects. JoinOrIgnore keeps entries whose
     * object row cannot be read, leaving their payload unset. An empty result removes the day's
     * key, so diaryEntriesForDate returns null for that day and queries again on each call.
     */
    private void fetchDiaryEntriesForDate(Date d)
    {
        String szDate = DateTimeUtils.dateToString(d, DateTimeUtils.Format.FormatISO8601Date);
        final ArrayList<DataModelDiaryEntry> aEntries = fetchEntitiesBySQL(
                DataModelDiaryEntry.sqlForDatabaseSelectByDateJoinedWithDataObjects(m_oDb, d, m_szLanguage),
                DataModelDiaryEntry.class,
                FetchEntitiesBySQLDataModelObjectJoinMethod.JoinOrIgnore
        );

        if(m_oDiaryEntries == null)
            m_oDiaryEntries = new HashMap<String, ArrayList<DataModelDiaryEntry>>();

        if(aEntries == null || aEntries.size() < 1)
            m_oDiaryEntries.remove(szDate);
        else
            m_oDiaryEntries.put(szDate, aEntries);
    }

    /**
     * Returns the cached list for the ISO 8601 date of d, or loads it; the result is null when the
     * day has no entries.
     */
    public ArrayList<DataModelDiaryEntry> diaryEntriesForDate(Date d)
    {
        String szDate = DateTimeUtils.dateToString(d, DateTimeUtils.Format.FormatISO8601Date);
        ArrayList<DataModelDiaryEntry> list;
        if(m_oDiaryEntries != null) {
            list = m_oDiaryEntries.get(szDate);
            if(list != null) return list;
        }

        // fetchDiaryEntriesForDate always creates the map before it is read here, so the get on
        // the next line cannot hit a null map.
        fetchDiaryEntriesForDate(d); // initializes m_oDiaryEntries
        list = m_oDiaryEntries.get(szDate);

        return list;
    }

    /**
     * The list is created before the query, so a failed query leaves an empty list that diaryDates
     * keeps returning until a diary add, remove or update, or dropCaches, sets it to null. Dates
     * come from column "X", in the order the query gives.
     */
    private void fetchDiaryDates()
    {
        m_oDiaryDates = new ArrayList<String>();
        Recordset r = m_oDb.query(DataModelDiaryEntry.sqlForDatabaseSelectAllDatesAsXOrderedByDate(m_oDb));

        if(r == null) {
            MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            return;
        }

        while(r.read()) {
            String s = r.stringField("X");
            m_oDiaryDates.add(s);
        }

        r.close();
    }

    public ArrayList<String> diaryDates() {
        if(m_oDiaryDates == null)
            fetchDiaryDates();

        return m_oDiaryDates;
    }

    /**
     * The id is the ISO 8601 date-time string of dateTime, so two entries whose dateTime formats
     * to the same string share an id. The day's list and the date list are invalidated before the
     * insert, so they reload even if the insert fails. Listeners are told, and true returned, only
     * on success.
     */
    public boolean addDiaryEntry(DataModelDiaryEntry e)
    {
        boolean result = false;
        String szDate = DateTimeUtils.dateToString(e.dateTime, DateTimeUtils.Format.FormatISO8601Date);

        e.id = DateTimeUtils.dateToString(e.dateTime, DateTimeUtils.Format.FormatISO8601DateTime);

        if(m_oDiaryEntries != null)
            m_oDiaryEntries.remove(szDate);
        m_oDiaryDates = null;

        if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb)))
            MT.log("ERROR: Failed to insert a diary entry: " + m_oDb.lastError());
        else {
            if(m_oOnDiaryEntryAddedListenerSet.hasListeners()) {
                m_oOnDiaryEntryAddedListenerSet.invokeMethodOnAllListeners(
                        "onDiaryEntryAdded",
                        e
                );
            }
            result = true;
        }

        return result;
    }

    /**
     * Invalidates the day of e.dateTime and the date list, then deletes by e; listeners hear of
     * it, and true is returned, only when the delete succeeds.
     */
    public boolean removeDiaryEntry(DataModelDiaryEntry e)
    {
        boolean result = false;
        String szDate = DateTimeUtils.dateToString(e.dateTime, DateTimeUtils.Format.FormatISO8601Date);

        if(m_oDiaryEntries != null)
            m_oDiaryEntries.remove(szDate);
        m_oDiaryDates = null;

        if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
            MT.log("ERROR: Failed to delete a diary entry: " + m_oDb.lastError());
        else {
            if(m_oOnDiaryEntryRemovedListenerSet.hasListeners()) {
                m_oOnDiaryEntryRemovedListenerSet.invokeMethodOnAllListeners(
                        "onDiaryEntryRemoved",
                        e
                );
            }
            result = true;
        }

        return result;
    }

    /**
     * Every day is dropped, not only one, because the day an entry was stored under before the
     * change is not known here. A failed update falls back to delete and insert; false is returned
     * only when that insert also fails, and listeners are told in all other cases.
     */
    public boolean updateDiaryEntry(DataModelDiaryEntry e)
    {
        boolean result = false;

        // drop the diary caches entirely
        m_oDiaryEntries = null;
        m_oDiaryDates = null;

        if(!m_oDb.execute(e.sqlForDatabaseUpdate(m_oDb))) {
            MT.log("ERROR: Failed to update a diary entry: " + m_oDb.lastError());
            if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
                MT.log("ERROR: Failed to delete a diary entry: " + m_oDb.lastError() + ", trouble ahead!");
            if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb))) {
                MT.log("ERROR: Failed to insert a diary entry: " + m_oDb.lastError() + ", diary entry might be lost!");
                return result;
            }
        }

        if(m_oOnDiaryEntryChangedListenerSet.hasListeners()) {
            m_oOnDiaryEntryChangedListenerSet.invokeMethodOnAllListeners(
                    "onDiaryEntryChanged",
                    e
            );
        }

        result = true;
        return result;
    }

    /**
     * JoinOrSkipEntity leaves out entries whose object row cannot be read. Entries are keyed
     * "type:id", so a later row for the same object overwrites an earlier one. The old map is
     * cleared before it is replaced, so any caller still holding it sees it empty.
     */
    private void fetchWalkingTourEntries()
    {
        final ArrayList<DataModelWalkingTourEntry> aEntries = fetchEntitiesBySQL(
                DataModelWalkingTourEntry.sqlForDatabaseSelectAllJoinedWithDataObjects(m_oDb, m_szLanguage),
                DataModelWalkingTourEntry.class,
                FetchEntitiesBySQLDataModelObjectJoinMethod.JoinOrSkipEntity
        );

        if(m_oWalkingTourEntries != null)
            m_oWalkingTourEntries.clear();

        m_oWalkingTourEntries = new HashMap<String, DataModelWalkingTourEntry>();
        for(DataModelWalkingTourEntry e : aEntries)
            m_oWalkingTourEntries.put(e.dataObjectType+":"+e.dataObjectId, e);
    }

    /**
     * Returns the live field itself, so callers see later additions and removals made through this
     * class.
     */
    public HashMap<String,DataModelWalkingTourEntry> walkingTourEntries()
    {
        if(m_oWalkingTourEntries == null)
            fetchWalkingTourEntries();

        return m_oWalkingTourEntries;
    }

    public DataModelWalkingTourEntry findWalkingTourEntryByDataObject(DataModelObject ob)
    {
        if(m_oWalkingTourEntries == null)
            fetchWalkingTourEntries();

        return m_oWalkingTourEntries.get(ob.type+":"+ob.id);
    }

    /**
     * Deletes any entry for the same object, then any row with the new id, then inserts, so the
     * database keeps at most one entry per object. The id comes from the creation time. The map is
     * updated only when loaded; otherwise the next load reads the new row from the database.
     */
    public DataModelWalkingTourEntry addWalkingTourEntry(DataModelObject ob)
    {
        DataModelWalkingTourEntry e = new DataModelWalkingTourEntry();
        e.dataObjectId = ob.id;
        e.dataObjectType = ob.type;
        e.creationDateTime = new Date();
        e.payload = ob;
        e.id = DateTimeUtils.dateToString(e.creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime);

        if(!m_oDb.execute(DataModelWalkingTourEntry.sqlForDatabaseDeleteByDataObject(m_oDb, e.dataObjectType, e.dataObjectId)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        if(m_oWalkingTourEntries != null)
            m_oWalkingTourEntries.put(e.dataObjectType+":"+e.dataObjectId, e);

        return e;
    }

    /**
     * Removes every stored entry for the object, and the map key only when the map is loaded.
     */
    public void removeWalkingTourEntryByDataObject(DataModelObject ob)
    {
        if(!m_oDb.execute(DataModelWalkingTourEntry.sqlForDatabaseDeleteByDataObject(m_oDb, ob.type, ob.id)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        if(m_oWalkingTourEntries != null)
            m_oWalkingTourEntries.remove(ob.type+":"+ob.id);
    }

    /**
     * Same load pattern as fetchWalkingTourEntries: objects that cannot be read drop their
     * favorite entry, and the map is keyed "type:id".
     */
    private void fetchFavoriteEntries()
    {
        final ArrayList<DataModelFavoriteEntry> aEntries = fetchEntitiesBySQL(
                DataModelFavoriteEntry.sqlForDatabaseSelectAllJoinedWithDataObjects(m_oDb, m_szLanguage),
                DataModelFavoriteEntry.class,
                FetchEntitiesBySQLDataModelObjectJoinMethod.JoinOrSkipEntity
        );

        if(m_oFavoriteEntries != null)
            m_oFavoriteEntries.clear();

        m_oFavoriteEntries = new HashMap<String, DataModelFavoriteEntry>();
        for(DataModelFavoriteEntry e : aEntries)
            m_oFavoriteEntries.put(e.dataObjectType+":"+e.dataObjectId, e);
    }

    public HashMap<String,DataModelFavoriteEntry> favoriteEntries()
    {
        if(m_oFavoriteEntries == null)
            fetchFavoriteEntries();

        return m_oFavoriteEntries;
    }

    public DataModelFavoriteEntry findFavoriteEntryByDataObject(DataModelObject ob)
    {
        if(m_oFavoriteEntries == null)
            fetchFavoriteEntries();

        return m_oFavoriteEntries.get(ob.type+":"+ob.id);
    }

    /**
     * Same steps as addWalkingTourEntry, so the database keeps at most one favorite per object.
     */
    public DataModelFavoriteEntry addFavoriteEntry(DataModelObject ob)
    {
        DataModelFavoriteEntry e = new DataModelFavoriteEntry();
        e.dataObjectId = ob.id;
        e.dataObjectType = ob.type;
        e.creationDateTime = new Date();
        e.payload = ob;
        e.id = DateTimeUtils.dateToString(e.creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime);

        if(!m_oDb.execute(DataModelFavoriteEntry.sqlForDatabaseDeleteByDataObject(m_oDb, e.dataObjectType, e.dataObjectId)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        if(m_oFavoriteEntries != null)
            m_oFavoriteEntries.put(e.dataObjectType+":"+e.dataObjectId, e);

        return e;
    }

    public void removeFavoriteEntryByDataObject(DataModelObject ob)
    {
        if(!m_oDb.execute(DataModelFavoriteEntry.sqlForDatabaseDeleteByDataObject(m_oDb, ob.type, ob.id)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        if(m_oFavoriteEntries != null)
            m_oFavoriteEntries.remove(ob.type+":"+ob.id);
    }

    /**
     * Keyed by entry id rather than by object, because one object can have several trip plan
     * entries with different assigned dates.
     */
    private void fetchTripPlanEntries()
    {
        final ArrayList<DataModelTripPlanEntry> aEntries = fetchEntitiesBySQL(
                DataModelTripPlanEntry.sqlForDatabaseSelectAllJoinedWithDataObjects(m_oDb, m_szLanguage),
                DataModelTripPlanEntry.class,
                FetchEntitiesBySQLDataModelObjectJoinMethod.JoinOrSkipEntity
        );

        if(m_oTripPlanEntries != null)
            m_oTripPlanEntries.clear();

        m_oTripPlanEntries = new HashMap<String, DataModelTripPlanEntry>();
        for(DataModelTripPlanEntry e : aEntries)
            m_oTripPlanEntries.put(e.id, e);
    }

    public HashMap<String,DataModelTripPlanEntry> tripPlanEntries()
    {
        if(m_oTripPlanEntries == null)
            fetchTripPlanEntries();

        return m_oTripPlanEntries;
    }

    public DataModelTripPlanEntry findTripPlanEntryById(String szId)
    {
        if(m_oTripPlanEntries == null)
            fetchTripPlanEntries();

        return m_oTripPlanEntries.get(szId);
    }

    /**
     * Because && binds tighter than ||, an entry with a payload matches only when the payload is
     * this very instance, and an entry without one matches by type and id. HashMap iteration order
     * is unspecified, so with several matches any one of them may be returned.
     */
    public DataModelTripPlanEntry findFirstTripPlanEntryByDataObject(DataModelObject ob)
    {
        if(m_oTripPlanEntries == null)
            fetchTripPlanEntries();

        for(DataModelTripPlanEntry e : m_oTripPlanEntries.values())
            if(e.payload == null && e.dataObjectId.equals(ob.id) && e.dataObjectType.equals(ob.type) || e.payload == ob)
                return e;

        return null;
    }

    /**
     * A failed update falls back to delete and insert; false is returned only when that insert
     * fails too.
     */
    public boolean updateTripPlanEntry(DataModelTripPlanEntry e)
    {
        if(!m_oDb.execute(e.sqlForDatabaseUpdate(m_oDb))) {
            MT.log("ERROR: Database update failed: "+m_oDb.lastError()+", will try delete and insert");
            if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
                MT.log("ERROR: Database delete failed: "+m_oDb.lastError()+", trouble ahead!");
            if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb))) {
                MT.log("ERROR: Database insert failed: " + m_oDb.lastError() + ", trip plan entry may be lost");
                return false;
            }
        }

        // the cached map holds a different instance: drop it so it gets refetched
        if(m_oTripPlanEntries != null && m_oTripPlanEntries.get(e.id) != e)
            m_oTripPlanEntries = null;

        return true;
    }

    /**
     * First deletes any entry for the same object on the same date, so the database keeps one
     * entry per object and date; entries for other dates stay.
     */
    public DataModelTripPlanEntry addTripPlanEntry(DataModelObject ob, Date dtDate)
    {
        DataModelTripPlanEntry e = new DataModelTripPlanEntry();

        e.dataObjectId = ob.id;
        e.dataObjectType = ob.type;
        e.creationDateTime = new Date();
        e.assignedDate = dtDate;
        e.payload = ob;
        e.id = DateTimeUtils.dateToString(e.creationDateTime, DateTimeUtils.Format.FormatISO8601DateTime);

        if(!m_oDb.execute(DataModelTripPlanEntry.sqlForDatabaseDeleteByDataObjectAndDate(m_oDb, e.dataObjectType, e.dataObjectId, dtDate)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());
        if(!m_oDb.execute(e.sqlForDatabaseInsert(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        if(m_oTripPlanEntries != null)
            m_oTripPlanEntries.put(e.id, e);

        return e;
    }

    /**
     * The map is keyed by entry id, so entries for an object and date cannot be found in it
     * directly; the whole map is set to null and reloaded on next access.
     */
    public void removeTripPlanEntryByDataObjectAndDate(DataModelObject ob, Date dtDate)
    {
        if(!m_oDb.execute(DataModelTripPlanEntry.sqlForDatabaseDeleteByDataObjectAndDate(m_oDb, ob.type, ob.id, dtDate)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        m_oTripPlanEntries = null;
    }

    /**
     * Deletes by e and sets the whole map to null, which also drops the loaded instances held in
     * it.
     */
    public void removeTripPlanEntry(DataModelTripPlanEntry e)
    {
        if(!m_oDb.execute(e.sqlForDatabaseDelete(m_oDb)))
            MT.log("ERROR: Database delete failed: " + m_oDb.lastError());

        m_oTripPlanEntries = null;
    }

    /**
     * Says how each row's object columns are read after the entity: NoJoin reads none, JoinOrFail
     * stops at the first unreadable object and returns the entities read so far, JoinOrSkipEntity
     * leaves out that entity, and JoinOrIgnore keeps it with no payload.
     */
    private enum FetchEntitiesBySQLDataModelObjectJoinMethod {
        NoJoin,
        JoinOrFail,
        JoinOrSkipEntity,
        JoinOrIgnore

    }

    /**
     * Reads each row twice: once as a new Entity, made through its no-arg constructor, and again
     * as a DataModelObject for the join. The result is never null; it is empty when the query
     * fails and partial when an entity cannot be created or read.
     */
    private <Entity extends DataModelEntity> ArrayList<Entity> fetchEntitiesBySQL(
            String szSql,
            Class<Entity> aClass,
            FetchEntitiesBySQLDataModelObjectJoinMethod eJoinMethod)
    {
        ArrayList<Entity> a = new ArrayList<Entity>();
        Recordset r = m_oDb.query(szSql);
        if(r == null) {
            MT.log("ERROR: Database fetch failed: " + m_oDb.lastError());
            return a;
        }

        while(r.read()) {
            Entity e;
            try {
                e = aClass.newInstance();
            } catch(Exception ex) {
                MT.log("ERROR: Failed to instantiate entity class: " + ex.getMessage());
                r.close();
                return a;
            }

            if(!e.readFromRecordset(r)) {
                MT.log("ERROR: Failed to read entity from recordset");
                r.close();
                return a;
            }

            switch(eJoinMethod) {
                case JoinOrFail:
                    DataModelObject ob = new DataModelObject();
                    if(!ob.readFromRecordset(r)) {
                        MT.log("ERROR: Failed to read object from recordset");
                        r.close();
                        return a;
                    }
                    // Taking the cached instance keeps payloads identical to objects already held
                    // elsewhere in the model.
                    e.payload = getCachedObjectOrCacheItNow(ob);
                    break;
                case JoinOrSkipEntity:
                    ob = new DataModelObject();
                    if(!ob.readFromRecordset(r)) {
                        MT.log("ERROR: Failed to read object from recordset");
                        // The entity is skipped but the recordset stays open and the loop moves on
                        // to the next row.
                        continue;
                    }
                    e.payload = getCachedObjectOrCacheItNow(ob);
                    break;
                case JoinOrIgnore:
                    ob = new DataModelObject();
                    if(ob.readFromRecordset(r))
                        e.payload = getCachedObjectOrCacheItNow(ob);
                    break;
                // NoJoin falls through to here, leaving the payload unset.
                default:
                    break;
            }

            a.add(e);
        }

        r.close();
        return a;
    }


    // listeners
    public interface OnCheckInPerformedListener {
        /**
         * Each method name must equal the string passed to invokeMethodOnAllListeners, such as
         * "onCheckInPerformed", or listeners are not reached.
         */
        void onCheckInPerformed();
    }

    public interface OnLikePerformedListener {
        void onLikePerformed();
    }

    public interface OnHomeCoverDataModelObjectUpdatedListener {
        void onHomeCoverDataModelObjectUpdated(DataModelObject object);
    }

    public interface OnHomeArticleDataModelObjectListUpdatedListener {
        /**
         * Receives the same list instance that homeArticleList later returns, so changing it
         * changes the model's list.
         */
        void onHomeArticleDataModelObjectListUpdated(ArrayList<DataModelObject> objects);
    }
    
    public interface OnDiaryEntryAddedListener {
        /**
         * Receives the entry as passed to addDiaryEntry, with its id already set from its date and
         * time.
         */
        void onDiaryEntryAdded(DataModelDiaryEntry oEntry);
    }

    public interface OnDiaryEntryRemovedListener {
        void onDiaryEntryRemoved(DataModelDiaryEntry oEntry);
    }

    public interface OnDiaryEntryChangedListener {
        void onDiaryEntryChanged(DataModelDiaryEntry oEntry);
    }
}
