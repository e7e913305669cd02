package it.up.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Crea la directory specificata da <code>szPath</code>.
	 * 
	 * @param szPath il path della directory da creare.
	 * @return <code>true</code> se si esegue senza errori; <code>false</code> altrimenti.
	 */
	public static boolean createDirectory(String szPath) {
		File file = new File(szPath);
		boolean bRes = false;
		try {
			// mkdirs returns false when the directory already exists, so false does not imply that
			// the path is missing.
			bRes = file.mkdirs();
		}
		catch (Exception e) {}
		
		return bRes;
	}

	/**
	 * Verifica se il file o la directory specificata da <code>szPath</code> esiste.
	 * 
	 * @param szPath il path del file o della directory da verificare.
	 * @return <code>true</code> se il file o la directory specificata da <code>szPath</code> esiste; <code>false</code> altrimenti.
	 */
	public static boolean fileOrDirectoryExists(String szPath) {
		File f = new File(szPath);
		return f.exists();
	}
	
	/**
	 * Verifica se la directory specificata da <code>szPath</code> esiste.
	 * 
	 * @param szPath il path della directory da verificare.
	 * @return <code>true</code> se la directory specificata da <code>szPath</code> esiste; <code>false</code> altrimenti.
	 */
	public static boolean directoryExists(String szPath) {
		File f = new File(szPath);
		return f.exists() && f.isDirectory();
	}
	
	/**
	 * Verifica se il file specificato da <code>szPath</code> esiste.
	 * 
	 * @param szPath il path del file da verificare.
	 * @return <code>true</code> se il file specificato da <code>szPath</code> esiste; <code>false</code> altrimenti.
	 */
	public static boolean fileExists(String szPath) {
		File f = new File(szPath);
		return f.exists() && f.isFile();
	}
	
	/**
	 * Rimuove il file specificato.
	 * 
	 * @param szPath il path del file da rimuovere.
	 * @return <code>true</code> se l'operazione si esegue senza errori; <code>false</code> altrimenti.
	 */
	public static boolean removeFile(String szPath) {
		return removeFileOrDirectory(new File(szPath));
	}

	/**
	 * Rimuove la directory specificata.
	 * 
	 * @param szPath il path della directory da rimuovere.
	 * @return <code>true</code> se l'operazione si esegue senza errori; <code>false</code> altrimenti.
	 */
	public static boolean removeDirectory(String szPath) {
		return removeFileOrDirectory(new File(szPath));
	}

	/**
	 * Rimuove il file o la directory specificata o la directory e tutto il suo contenuto.
	 * 
	 * @param file il file o la directory da rimuovere.
	 * @return <code>true</code> se l'operazione si esegue senza errori; <code>false</code> altrimenti.
	 */
	public static boolean removeFileOrDirectory(File file) {
		boolean bRes = false;
		if (!file.isDirectory()) {
			try {
				bRes = file.delete();
			}
			catch (Exception e) {}
		}
		else {
			// list returns null on an I/O error; that case is handled like an empty directory.
			String[] aFiles = file.list();
			if (aFiles == null || aFiles.length < 1) {
				try {
					bRes = file.delete();
				}
				catch (Exception e) {}
			}
			else {
				for (String szFileName : aFiles) {
					// Stops at the first child that cannot be removed and returns false; children
					// removed before it stay removed.
					if (!removeFileOrDirectory(new File(file, szFileName)))
						return bRes;
				}
				try {
					bRes = file.delete();
				}
				catch (Exception e) {}
			}
		}
		
		return bRes;
	}
	
	
	/**
	 * Costruisce un nuovo path aggiungendo <code>szComponent</code> al path <code>szPath</code>.
	 * 
	 * @param szPath il path di partenza.
	 * @param szComponent la componente da aggiungere.
	 * @return il path ottenuto.
	 */
	public static String appendPathComponent(String szPath, String szComponent) {
		File f1 = new File(szPath);
		File f2 = new File(f1, szComponent);
		// A relative szPath is resolved against the working directory, and ".." segments are kept
		// as they are: ("a", "b") gives "<cwd>/a/b".
		return f2.getAbsolutePath();
	}
	
	/**
	 * Restituisce l'ultima componente di <code>szPath</code> ovvero il nome del file o della directory
	 * associati a <code>szPath</code>.
	 * 
	 * @param szPath il path dal quale estrarre la componente.
	 * @return l'ultima componente o <i>stringa</i> vuota.
	 */
	public static String lastPathComponent(String szPath) {
		String result;
		
		if (StringUtils.isNullOrEmpty(szPath))
			result = "";
		else {
			// '\\' is searched only when there is no '/': "/tmp/x.txt" gives "x.txt", "a\\b/c"
			// gives "c", a name with no separator gives "" and a trailing separator gives "".
			int iIdx = szPath.lastIndexOf('/');
			if (iIdx < 0) {
				iIdx = szPath.lastIndexOf('\\');
				if (iIdx < 0)
					return "";
			}
			
			result = (iIdx == szPath.length() - 1) ? "" : szPath.substring(iIdx + 1);
		}
		
		return result;
	}
	
	
	/**
	 * Copia il file <code>szSourcePath</code> in <code>szDestinationPath</code>.
	 * 
	 * @param szSourcePath il path del file da copiare.
	 * @param szDestinationPath il path della nuova copia.
	 * @return <code>true</code> o <code>false</code> a seconda del successo o meno dell'operazione.
	 */
	public static boolean copy(String szSourcePath, String szDestinationPath) {
        boolean bRes = false;
		
		try {
	        // The source is opened first, so a missing source fails before the destination is
	        // created or truncated. An existing destination is overwritten.
	        try (InputStream in = new FileInputStream(new File(szSourcePath));
	             OutputStream out = new FileOutputStream(new File(szDestinationPath))) {
	
	            byte[] buf = new byte[4096];
	            while (true) {
	            	int len = in.read(buf);
	            	// read returns -1 at end of stream.
	            	if (len <= 0)
		            	break;
	            	
	                out.write(buf, 0, len);
	            }
	        }
	        
	        bRes = true;
		}
		catch (Exception e) {}
		
        return bRes;
    }

}
