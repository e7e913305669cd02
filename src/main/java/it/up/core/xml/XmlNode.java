/*
 * Wraps a single DOM node and offers child lookups, attribute reads, text extraction and a
 * readable dump of its subtree. Navigation methods read the wrapped node's direct children, match
 * names ignoring case, and return fresh wrappers, or null or an empty list when nothing matches;
 * the chained lookups repeat the single-child lookup one level down. The text and number readers
 * all go through innerText, which formats text nodes with the same recursive printer used by
 * subtreeAsString. The wrapped node is set by a constructor or by setCoreNode, and every instance
 * method dereferences it, so it must be non-null before use.
 */
package it.up.core.xml;

import it.up.core.net.URLUtils;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode
{
    /**
     * Leaves the node null; a subclass must call setCoreNode before any instance method runs,
     * since each of them dereferences the node.
     */
    protected XmlNode()
    {
    }
    
    protected XmlNode(Node oNode)
    {
        m_oNode = oNode;
    }
    
    protected void setCoreNode(Node oNode)
    {
        m_oNode = oNode;
    }
    
    public Node coreNode()
    {
        return m_oNode;
    }
    
    /**
     * For elements this is the tag as written; for other node kinds DOM returns fixed names such
     * as #text or #document.
     */
    public String tagName()
    {
        return m_oNode.getNodeName();
    }
    
    /**
     * Includes every child kind, so whitespace between tags shows up as text-node wrappers; a node
     * with no children gives an empty list, never null.
     */
    public ArrayList<XmlNode> children()
    {
        NodeList lNodes = m_oNode.getChildNodes();
        
        ArrayList<XmlNode> lResult = new ArrayList<XmlNode>();
        
        if (lNodes != null)
        {
            int iLength = lNodes.getLength();
            
            Node oNode = null;
            
            for(int i=0; i<iLength; i++)
            {
                oNode = lNodes.item(i);
                
                if (oNode != null)
                {
                	lResult.add(new XmlNode(oNode));
                }
            }
        }
        
        return lResult;
    }
    
    /**
     * Name comparison ignores case, so "Item" matches both item and ITEM children; a null tag
     * matches nothing because equalsIgnoreCase returns false for null.
     */
    public ArrayList<XmlNode> childrenWithTagName(String szTag)
    {
        NodeList lNodes = m_oNode.getChildNodes();
        
        ArrayList<XmlNode> lResult = new ArrayList<XmlNode>();
        
        if (lNodes != null)
        {
            int iLength = lNodes.getLength();
            
            Node oNode = null;
            
            for(int i=0; i<iLength; i++)
            {
                oNode = lNodes.item(i);
                
                if (oNode != null)
                {
                    if (oNode.getNodeName().equalsIgnoreCase(szTag))
                    {
                    	lResult.add(new XmlNode(oNode));
                    }
                }
            }
        }
        
        return lResult;
    }
    
    /**
     * Returns whatever DOM child comes first, which may be a whitespace text node rather than an
     * element.
     */
    public XmlNode firstChild()
    {
        Node oNode = m_oNode.getFirstChild();
        
        return oNode == null ? null : (new XmlNode(oNode));
    }
    
    /**
     * Stops at the first direct child whose name matches ignoring case; deeper levels are not
     * searched, and null means no match.
     */
    public XmlNode firstChildWithTagName(String szTag)
    {
        NodeList nl = m_oNode.getChildNodes();
        
        XmlNode node = null;
        
        if (nl != null)
        {
            int iLength = nl.getLength();
            
            Node oNode;
            
            for(int i=0; i<iLength; i++)
            {
                oNode = nl.item(i);
                
                if (oNode != null)
                {
                    if (oNode.getNodeName().equalsIgnoreCase(szTag))
                    {
                        node = new XmlNode(oNode);
                        
                        break;
                    }
                }
            }
        }
        
        return node;
    }
    
    /**
     * Descends through the first matching child only: if a holds two b children and the wanted
     * grandchild sits under the second b, the result is null.
     */
    public XmlNode firstGrandChildWithTagName(String szChildTag, String szGrandChildTag)
    {
        XmlNode oChild = firstChildWithTagName(szChildTag);
        
        return oChild == null ? null : oChild.firstChildWithTagName(szGrandChildTag);
    }
    
    /**
     * Same rule one level deeper; a null at any step ends the lookup with null.
     */
    public XmlNode firstGrandGrandChildWithTagName(String szChildTag, String szGrandChildTag, String szGrandGrandChildTag)
    {
        XmlNode oChild = firstChildWithTagName(szChildTag);
        
        if (oChild != null)
        {
            oChild = oChild.firstChildWithTagName(szGrandChildTag);
            
            if (oChild != null)
            {
                oChild = oChild.firstChildWithTagName(szGrandGrandChildTag);
                
                return oChild == null ? null : oChild;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    // Checks the direct children first, then searches each child's subtree in order
    private XmlNode firstDescendantOfNodeWithTagName(Node oNode, String szTag)
    {
        NodeList nl = oNode.getChildNodes();
        
        if (nl != null)
        {
            int iLength = nl.getLength();
            
            Node nn;
            XmlNode res;
            
            // First pass: a match among direct children wins over any deeper match, e.g. for
            // children x (containing y) and y, a search for y returns the second, direct child.
            for(int i=0; i<iLength; i++)
            {
                nn = nl.item(i);
                
                if (nn != null)
                {
                    if (nn.getNodeName().equalsIgnoreCase(szTag))
                    {
                        res = new XmlNode(nn);

                        return res;
                    }
                }
            }
            
            // Second pass recurses into each child in document order, so the earliest subtree
            // holding a match wins even when a later sibling's subtree has a shallower one; text
            // nodes have no children and return null.
            for(int i=0; i<iLength; i++)
            {   
                nn = nl.item(i);
                
                if (nn != null)
                {
                    res = firstDescendantOfNodeWithTagName(nn, szTag);
                    
                    if (res != null)
                        return res;
                }
            }    
            
            return null;        
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Searches below this node only; the node's own name is never compared.
     */
    public XmlNode firstDescendantWithTagName(String szTag)
    {
        return firstDescendantOfNodeWithTagName(m_oNode, szTag);
    }
    
    /**
     * Attributes exist only on elements, so for text or document nodes getAttributes is null and
     * the result is false.
     */
    public boolean hasAttribute(String szAttributeName)
    {
        boolean bFound = false;
        
        NamedNodeMap oAttributes = m_oNode.getAttributes();
        
        if (oAttributes != null)
        {
            Node oValue = oAttributes.getNamedItem(szAttributeName);
            
            if (oValue != null)
            {
                bFound = true;
            }
        }
        
        return bFound;
    }
    
    /**
     * The default is replaced only when the value parses as a decimal int; " 12" with spaces,
     * "12a" or a value beyond int range all return the default.
     */
    public int attributeValueAsInteger(String szAttributeName, int iDefaultValue)
    {
        NamedNodeMap oAttributes = m_oNode.getAttributes();
        
        if (oAttributes != null)
        {
            Node oValue = oAttributes.getNamedItem(szAttributeName);
            
            if (oValue != null)
            {
                String szValue = oValue.getNodeValue();
                
                if (szValue != null)
                {
                    try
                    {
                        int iValue = Integer.parseInt(szValue);

                        iDefaultValue = iValue;
                    }
                    catch(Exception ex)
                    {
                        
                    }
                }
            }
        }
        
        return iDefaultValue;  
    }
    
    /**
     * Unlike the one-argument form, a missing attribute returns the caller's default, which may be
     * null.
     */
    public String attributeValue(String szAttributeName, String szDefaultValue)
    {
        NamedNodeMap oAttributes = m_oNode.getAttributes();
        
        if (oAttributes != null)
        {
            Node oValue = oAttributes.getNamedItem(szAttributeName);
            
            if (oValue != null)
            {
                szDefaultValue = oValue.getNodeValue();
            }
        }
        
        return szDefaultValue;
    }
    
    /**
     * A missing attribute and a node without attributes both give an empty string, so presence
     * must be checked with hasAttribute.
     */
    public String attributeValue(String szAttributeName)
    {
        String szValue;
        
        NamedNodeMap oAttributes = m_oNode.getAttributes();
        
        if (oAttributes == null)
            szValue = "";
        else
        {
            Node oValue = oAttributes.getNamedItem(szAttributeName);
            
            szValue = (oValue == null ? "" : oValue.getNodeValue());
        }
        
        return szValue;
    }
    
    /**
     * Text nodes are trimmed and printed on their own line, and whitespace-only ones are skipped;
     * every other node kind, including comments and CDATA sections, is printed as a tag using its
     * DOM name. Example: an element a holding an empty element b and the text " hi ", with prefix
     * "", yields "<a>\n\t<b/>\n\thi\n</a>\n".
     */
    public static void coreNodeSubtreeToString(StringBuilder oBuilder, String szLinePrefix, Node oNode)
    {
        if (oNode.getNodeType() == Node.TEXT_NODE)
        {
            String szValue = oNode.getNodeValue();
            
            if (szValue != null)
            {
                szValue = szValue.trim();
                
                if (szValue.length() >= 1)
                {
                    oBuilder.append(szLinePrefix);
                    oBuilder.append(szValue);
                    oBuilder.append("\n");
                }
            }
        }
        else
        {
            oBuilder.append(szLinePrefix);
                        
            oBuilder.append("<");
            oBuilder.append(oNode.getNodeName());
         
            NamedNodeMap oAttributes = oNode.getAttributes();
            
            if (oAttributes != null)
            {
                int iLength = oAttributes.getLength();
                
                if (iLength > 0)
                {
                    Node oAttribute;
                    
                    for(int i=0; i<iLength; i++)
                    {
                        oAttribute = oAttributes.item(i);
                        
                        if (oAttribute != null)
                        {
                            oBuilder.append(" ");
                            oBuilder.append(oAttribute.getNodeName());
                            oBuilder.append("=\"");
                            oBuilder.append(URLUtils.URLEncode(oAttribute.getNodeValue()));
                            oBuilder.append("\"");
                        }
                    }
                }
            }
            
            NodeList lChildren = oNode.getChildNodes();
            
            int iCount = lChildren == null ? 0 : lChildren.getLength();
            
            // A node with no children closes itself with "/>" instead of an open and close tag
            // pair.
            if (iCount > 0)
            {
                oBuilder.append(">\n");

                // Each nesting level adds one tab; the unchanged prefix is reused below for this
                // node's closing tag so it lines up with its opening tag.
                String szNewPrefix = szLinePrefix + "\t";
                
                for (int i=0; i<iCount; i++)
                {
                    Node oChild = lChildren.item(i);
                    
                    if (oChild != null)
                    {
                        coreNodeSubtreeToString(oBuilder, szNewPrefix, oChild);
                    }
                }
                    
                oBuilder.append(szLinePrefix);
                
                oBuilder.append("</");
                oBuilder.append(oNode.getNodeName());
                oBuilder.append(">\n");
            }
            else
            {
                oBuilder.append("/>\n");
            }
        }
    }
    
    /**
     * Starts the recursion with an empty prefix, so the top node has no indentation.
     */
    public static String coreNodeSubtreeToString(Node oNode)
    {
        StringBuilder oBuilder = new StringBuilder();
        
        coreNodeSubtreeToString(oBuilder, "", oNode);
        
        return oBuilder.toString();
    }
    
    /**
     * Includes this node's own tag around its children, while childrenAsString leaves it out.
     */
    public String subtreeAsString()
    {
        return coreNodeSubtreeToString(m_oNode);
    }
    
    /**
     * Prints each child at the top level with no prefix; returns an empty string for a node
     * without children.
     */
    public String childrenAsString()
    {
        NodeList lChildren = m_oNode.getChildNodes();
        
        int iCount = lChildren == null ? 0 : lChildren.getLength();
        
        if (iCount > 0)
        {
            StringBuilder oBuilder = new StringBuilder();
           
            for (int i=0; i<iCount; i++)
            {
                Node oChild = lChildren.item(i);
                
                if (oChild != null)
                {
                    coreNodeSubtreeToString(oBuilder, "", oChild);
                }
            }
            
            return oBuilder.toString();
        }
        else
        {
            return "";
        }
    }
    
    public String innerText()
    {
        return innerText("");
    }
    
    /**
     * Collects only direct TEXT_NODE children, each trimmed and followed by a newline by the
     * printer; element children, comments and CDATA sections are skipped. The default is returned
     * only when there are no children at all, so an element holding just an empty child gives "",
     * while one holding " 42 " gives "42\n".
     */
    public String innerText(String szDefault)
    {
        NodeList lChildren = m_oNode.getChildNodes();
        
        int iCount = lChildren == null ? 0 : lChildren.getLength();
        
        if (iCount > 0)
        {
            StringBuilder oBuilder = new StringBuilder();
            
            for (int i=0; i<iCount; i++)
            {
                Node oChild = lChildren.item(i);
                
                if (oChild != null)
                {
                    if (oChild.getNodeType() == Node.TEXT_NODE)
                    {
                        coreNodeSubtreeToString(oBuilder, "", oChild);
                    }
                }
            }
            
            return oBuilder.toString();
        }
        else
        {
            return szDefault;
        }
    }
    
    /**
     * Falls back to -1 when the text is empty or not an int.
     */
    public int innerTextAsInteger()
    {
        return innerTextAsInteger(-1);
    }
    
    /**
     * Trimming removes the newline innerText appends; text split by another child, such as "4", a
     * comment, then "2", becomes "4\n2" and falls back to the default.
     */
    public int innerTextAsInteger(int iDefault)
    {
        String szText = innerText("").trim();
        
        if (szText != null)
        {
            try
            {
                int iValue = Integer.parseInt(szText);
                
                iDefault = iValue;
            }
            catch(Exception ee)
            {
                
            }
        }
        
        return iDefault;
    }
    
    public long innerTextAsLong()
    {
        return innerTextAsLong(-1);
    }
    
    /**
     * Same trimming and fallback as the int reader, with Long.parseLong accepting the full 64-bit
     * range.
     */
    public long innerTextAsLong(long lDefault)
    {
        String szText = innerText("").trim();
        
        if (szText != null)
        {
            try
            {
                long lValue = Long.parseLong(szText);
                
                lDefault = lValue;
            }
            catch(Exception ee)
            {
                
            }
        }
        
        return lDefault;
    }
    
    public double innerTextAsDouble()
    {
        return innerTextAsDouble(0.0);
    }
    
    /**
     * Double.parseDouble also accepts forms such as "1e3" or "NaN", so those parse instead of
     * falling back.
     */
    public double innerTextAsDouble(double dDefault)
    {
        String szText = innerText("").trim();
        
        if (szText != null)
        {
            try
            {
                double dValue = Double.parseDouble(szText);
                
                dDefault = dValue;
            }
            catch(Exception ee)
            {
                
            }
        }
        
        return dDefault;
    }
    
    public float innerTextAsFloat()
    {
        return innerTextAsFloat(0.0f);
    }
    
    /**
     * Values outside float range parse to infinity rather than failing, e.g. "1e40" becomes
     * Float.POSITIVE_INFINITY.
     */
    public float innerTextAsFloat(float fDefault)
    {
        String szText = innerText("").trim();
        
        if (szText != null)
        {
            try
            {
                float fValue = Float.parseFloat(szText);
                
                fDefault = fValue;
            }
            catch(Exception ee)
            {
                
            }
        }
        
        return fDefault;
    }
    
    /**
     * The default is used both when no child matches and when the matched child has no children; a
     * matched child with only element children yields an empty string.
     */
    public String innerTextForFirstChildWithTagName(String szTag, String szDefault)
    {
        XmlNode n = firstChildWithTagName(szTag);
        
        return n != null ? n.innerText(szDefault) : szDefault;
    }
    
    public String innerTextForFirstChildWithTagName(String szTag)
    {
        return innerTextForFirstChildWithTagName(szTag, "");
    }
    
    /**
     * Only the first matching child is read; later children with the same tag are ignored even if
     * the first one does not parse.
     */
    public int innerTextAsIntegerForFirstChildWithTagName(String szTag, int iDefault)
    {
        XmlNode n = firstChildWithTagName(szTag);
        
        return n != null ? n.innerTextAsInteger(iDefault) : iDefault;
    }
    
    public int innerTextAsIntegerForFirstChildWithTagName(String szTag)
    {
        return innerTextAsIntegerForFirstChildWithTagName(szTag, -1);
    }
    
    public long innerTextAsLongForFirstChildWithTagName(String szTag, long lDefault)
    {
        XmlNode n = firstChildWithTagName(szTag);
        
        return n != null ? n.innerTextAsLong(lDefault) : lDefault;
    }
    
    public long innerTextAsLongForFirstChildWithTagName(String szTag)
    {
        return innerTextAsLongForFirstChildWithTagName(szTag, -1L);
    }
    
    public double innerTextAsDoubleForFirstChildWithTagName(String szTag, double dDefault)
    {
        XmlNode n = firstChildWithTagName(szTag);
        
        return n != null ? n.innerTextAsDouble(dDefault) : dDefault;
    }
    
    public double innerTextAsDoubleForFirstChildWithTagName(String szTag)
    {
        return innerTextAsDoubleForFirstChildWithTagName(szTag, 0.0);
    }
    
    public float innerTextAsFloatForFirstChildWithTagName(String szTag, float fDefault)
    {
        XmlNode n = firstChildWithTagName(szTag);
        
        return n != null ? n.innerTextAsFloat(fDefault) : fDefault;
    }
    
    public float innerTextAsFloatForFirstChildWithTagName(String szTag)
    {
        return innerTextAsFloatForFirstChildWithTagName(szTag, 0.0f);
    }
    
    /**
     * Null until a constructor or setCoreNode supplies it; every lookup, attribute read and text
     * read starts from it.
     */
    private Node m_oNode = null;
}
