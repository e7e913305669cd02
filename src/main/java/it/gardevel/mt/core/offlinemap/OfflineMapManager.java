/*
 * Keeps one shared list of offline map layers, one per zoom-numbered tile file, under a static
 * instance. init builds the list once and only logs if it is called again; done aborts every
 * layer's download and empties the list. Each layer's URL is the base tiles URL plus the file
 * name, and its local path is that file name inside an "offlinemap" folder under the root data
 * path.
 */
package it.gardevel.mt.core.offlinemap;

import android.content.Context;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.up.core.i18n.I18n;
import it.up.core.utils.FileUtils;

import java.util.ArrayList;

public class OfflineMapManager 
{
    
    private static OfflineMapManager    m_oInstance = null;
    
    private Context                     m_oContext;
    private String                      m_szRootDataPath;
    private String                      m_szTileFilesPath;
    private ArrayList<OfflineMapLayer>  m_aLayers;
    
    
    private OfflineMapManager(Context oContext, String szRootDataPath)
    {
        // init assigns the same object again after construction, so the static field is already
        // set while the layers are being built.
        m_oInstance = this;
        
        m_oContext = oContext;
        m_szRootDataPath = szRootDataPath;
        m_szTileFilesPath = FileUtils.appendPathComponent(m_szRootDataPath, "offlinemap");
        m_aLayers = new ArrayList<OfflineMapLayer>();
        
        int i = 1;
        // Builds ten layers: z = 9 gives "Map Layer 1" and "09r.mbtiles", and z = 18 gives "Map
        // Layer 10" and "18r.mbtiles". The %02d format pads single digits with a zero.
        for (int z = 9; z < 19; z++)
        {
            addLayer(String.format(I18n.trc("Map Layer %d", "OfflineMapManager"), i), String.format("%02dr.mbtiles", z));
            i++;
        }
    }
    
    
    public static OfflineMapManager instance()
    {
        return m_oInstance;
    }
    
    
    private void addLayer(String szDescription, String szTilesFileName)
    {
        OfflineMapLayer l = new OfflineMapLayer(m_oContext, szDescription, 
            Globals.GardevelOfflineMapTilesBaseURL + szTilesFileName,
            FileUtils.appendPathComponent(m_szTileFilesPath, szTilesFileName)
        );
        
        m_aLayers.add(l);
    }
    
    
    public ArrayList<OfflineMapLayer> layers()
    {
        return m_aLayers;
    }
    

    public static boolean init(Context oContext, String szRootDataPath)
    {
        if (m_oInstance != null)
        {
            MT.log("ERROR: OfflineMapManager instantiated twice");
        }
        else
        {
            m_oInstance = new OfflineMapManager(oContext, szRootDataPath);
        }
        
        // Returns false whether or not an instance was created.
        return false;
    }
    
    
    public static void done()
    {
        if (m_oInstance != null)
        {
            m_oInstance.cleanup();
            m_oInstance = null;
        }
    }
    
    
    private void cleanup()
    {
        if (m_aLayers != null)
        {
            for (OfflineMapLayer l : m_aLayers)
            {
                l.abortDownload();
            }
            
            // layers() hands out this same list, so a caller still holding it sees it empty after
            // done.
            m_aLayers.clear();
            m_aLayers = null;
        }
    }
    
    
}
