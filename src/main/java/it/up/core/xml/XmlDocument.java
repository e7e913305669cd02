/*
 * Parses an XML string into a DOM document and exposes it through the inherited XmlNode navigation
 * methods. parseXml clears the held document and core node, then builds a parser that does not
 * load external entities or DTDs. On success it points the inherited core node at the new
 * document, so every XmlNode query then starts from the document root. On failure it stores the
 * exception message for lastError and leaves both references null.
 */
package it.up.core.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlDocument extends XmlNode
{
    public XmlDocument()
    {
        super();
    }
    
    public Document coreDocument()
    {
        return m_oDocument;
    }
    
    public String lastError()
    {
        return m_szLastError;
    }

    /**
     * Returns true only when parsing completed; callers read lastError after a false result to
     * learn why.
     */
    public boolean parseXml(String szXml)
    {
        // Cleared first so that a failed parse never leaves an earlier document or root node
        // reachable.
        m_oDocument = null;
        setCoreNode(null);

        InputSource oSource = null;
        
        DocumentBuilder db;

        try
        {
            oSource = new InputSource();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            
            // Do not resolve external entities or DTDs; parsers that lack these features keep their defaults
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e)
            {
            }
            
            // Entity reference nodes stay in the tree instead of being replaced by their
            // expansion.
            dbf.setExpandEntityReferences(false);
            
            db = dbf.newDocumentBuilder();   
                 
            oSource.setCharacterStream(new StringReader(szXml));
        } 
        catch (Exception e) 
        {
            m_szLastError = e.getMessage();
            return false;
        } 
        
        // Parse errors are caught in their own block so that the document and core node stay null
        // when the input is malformed.
        try
        {
            m_oDocument = db.parse(oSource);
        }
        catch (Exception e)
        {
        	m_szLastError = e.getMessage();
        	return false;
        }
        
        setCoreNode(m_oDocument);
        
        return true;
    }
        
    private Document m_oDocument = null;
    private String m_szLastError = "";
}
