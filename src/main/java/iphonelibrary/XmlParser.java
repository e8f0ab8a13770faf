package iphonelibrary;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the settings file that Settings.Write produces.
 */
public class XmlParser
{
    private Document m_Document = null;

    public XmlParser(File file) throws Exception
    {
        m_Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * The text of the first element with this name, or "" when there is none.
     */
    public String getNodeValue(String name)
    {
        NodeList nodes = m_Document.getElementsByTagName(name);
        if (nodes.getLength() == 0)
        {
            return "";
        }
        return nodes.item(0).getTextContent();
    }

    /**
     * Each store element's "location" mapped to its "last" as an Integer.
     */
    public Hashtable getStores()
    {
        Hashtable<String, Integer> stores = new Hashtable<String, Integer>();
        NodeList nodes = m_Document.getElementsByTagName("store");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element store = (Element)nodes.item(i);
            stores.put(store.getAttribute("location"), Integer.valueOf(store.getAttribute("last")));
        }
        return stores;
    }
}
