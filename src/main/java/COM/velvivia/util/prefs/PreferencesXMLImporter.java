/*
 * Parses an exported preferences document with DOM and checks its preferences and root elements.
 * It then takes the factory's user or system root from the root element's type attribute and walks
 * the tree recursively. Each map's entry elements become put calls on the current node, and each
 * named node element descends into the child node of that name. Format errors come out as
 * InvalidPreferencesFormatException, and parser setup errors come out as IOException.
 */
package COM.velvivia.util.prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a preferences document, as exportNode and exportSubtree write it
 * (preferences / root type="user|system" / map of entry key value / node
 * name ...), into the user or system tree of a factory. The document's DTD
 * is not fetched.
 */
public class PreferencesXMLImporter {

    public void importPreferences(InputStream is, PreferencesFactory factory)
            throws IOException, InvalidPreferencesFormatException {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity, the DTD included, resolves to empty input, so parsing reads
            // no network or file and applies no DTD defaults.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // DefaultHandler ignores warnings and recoverable errors, but fatal ones still throw
            // SAXException, which is reported below as a format error.
            builder.setErrorHandler(new DefaultHandler());
            Element preferences = builder.parse(is).getDocumentElement();
            if (!preferences.getTagName().equals("preferences"))
                throw new InvalidPreferencesFormatException("Not a preferences document: " + preferences.getTagName());
            // Only the first root element counts, and any other children of preferences are
            // ignored.
            root = child(preferences, "root");
            if (root == null)
                throw new InvalidPreferencesFormatException("No root element");
        } catch (SAXException e) {
            throw new InvalidPreferencesFormatException(e);
        } catch (ParserConfigurationException e) {
            // The method declares no ParserConfigurationException, so it is reported as an
            // IOException carrying its text.
            throw new IOException(e.toString());
        }
        // getAttribute returns an empty string for a missing attribute, which falls through to the
        // error below.
        String type = root.getAttribute("type");
        Preferences prefs;
        if (type.equals("user"))
            prefs = factory.userRoot();
        else if (type.equals("system"))
            prefs = factory.systemRoot();
        else
            throw new InvalidPreferencesFormatException("Root type not user or system: " + type);
        importNode(root, prefs);
    }

    private static void importNode(Element element, Preferences prefs)
            throws InvalidPreferencesFormatException {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            // Elements are applied in document order and nothing is rolled back, so puts made
            // before a malformed element stay in the tree.
            if (e.getTagName().equals("map")) {
                NodeList entries = e.getChildNodes();
                for (int j = 0; j < entries.getLength(); j++) {
                    Node entry = entries.item(j);
                    if (entry.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element en = (Element) entry;
                    if (!en.getTagName().equals("entry") || !en.hasAttribute("key") || !en.hasAttribute("value"))
                        throw new InvalidPreferencesFormatException("Bad map entry: " + en.getTagName());
                    prefs.put(en.getAttribute("key"), en.getAttribute("value"));
                }
            } else if (e.getTagName().equals("node") && e.hasAttribute("name")) {
                // Creates or finds the child named by the attribute and imports into it; a node
                // element without a name falls to the error branch.
                importNode(e, prefs.node(e.getAttribute("name")));
            } else {
                throw new InvalidPreferencesFormatException("Unexpected element: " + e.getTagName());
            }
        }
    }

    /**
     * Returns the first direct element child with that tag, or null when there is none; text and
     * comments are skipped.
     */
    private static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(name))
                return (Element) n;
        }
        return null;
    }
}
