/*
 * Persists the license key and, for each call database path, the last call ID already handled, in
 * an XML file at the given location. The constructor loads the file, or writes a new one with an
 * empty license and no stores when the file is missing. Callers change values in memory through
 * the setters and must call Write to save them.
 */
package brivolin;

import iphonelibrary.XmlParser;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Settings
{
    private String m_Location = "";
    private String m_License = "";
    /**
     * Maps a database path (String) to its last handled ROWID (Integer); Write and getLastCall
     * cast entries to those types.
     */
    private Hashtable m_Stores = new Hashtable();

    public Settings(String Location)
    {
        m_Location = Location;
        Read();
    }

    /**
     * An exception here leaves the fields at their defaults or at whatever was set before it was
     * thrown.
     */
    private void Read()
    {
        try
        {
            File check = new File(m_Location);
            if (check.exists())
            {
                XmlParser parser = new XmlParser(check);
                m_License = parser.getNodeValue("license");
                m_Stores = parser.getStores();
            }
            else
            {
                Write();
            }
        }
        catch (Exception ex)
        {
            
        }
    }

    /**
     * Rebuilds the whole document from memory and overwrites the file: a settings root holding a
     * license element and a stores element with one store element per entry, e.g. location set to
     * the path and last set to 42.
     */
    public void Write() throws Exception
    {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document newDoc = domBuilder.newDocument();
        Element rootElement = newDoc.createElement("settings");
        newDoc.appendChild(rootElement);
        Element license = newDoc.createElement("license");
        license.appendChild(newDoc.createTextNode(m_License));
        rootElement.appendChild(license);
        Element stores = newDoc.createElement("stores");
        Element store;
        String key;
        int val;
        Enumeration enu = m_Stores.keys();
        while (enu.hasMoreElements())
        {
            key = (String)enu.nextElement();
            val = (Integer)m_Stores.get(key);
            store = newDoc.createElement("store");
            store.setAttribute("location", key);
            store.setAttribute("last", String.valueOf(val));
            stores.appendChild(store);
        }
        rootElement.appendChild(stores);
        TransformerFactory tranFactory = TransformerFactory.newInstance();
        Transformer aTransformer = tranFactory.newTransformer();
        Source src = new DOMSource(newDoc);
        Result dest = new StreamResult(new File(m_Location));
        aTransformer.transform(src, dest);
    }

    public String getLicense()
    {
        return m_License;
    }

    public void setLicense(String value)
    {
        m_License = value;
    }

    public int getLastCall(String store)
    {
        // A missing path gives 0, which makes ReadCalls take every row with a positive ROWID.
        if (m_Stores.get(store) == null)
        {
            return 0;
        }
        else
        {
            return (Integer)m_Stores.get(store);
        }
    }

    public void setLastCall(String store, int value)
    {
        // Changes memory only; nothing reaches the file until Write is called.
        m_Stores.put(store, value);
    }

    /**
     * Sets every stored path to 0, so the next read takes every row again, as for a path not yet
     * stored.
     */
    public void resetLastCalls()
    {
        String key;
        Enumeration enu = m_Stores.keys();
        while (enu.hasMoreElements())
        {
            key = (String)enu.nextElement();
            // Only values change, so the key set being enumerated stays the same.
            m_Stores.put(key, 0);
        }
    }

    public String getLocation()
    {
        return m_Location;
    }
}
