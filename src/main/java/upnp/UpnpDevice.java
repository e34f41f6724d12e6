package upnp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A UPnP device found by an SSDP search: its service type, USN and description location, and
 * the friendly name read from that description.
 */
public class UpnpDevice {

    private final String type;
    private final String usn;
    private final String location;
    private String friendlyName;

    public UpnpDevice(String type, String usn, String location) {
        this.type = type;
        this.usn = usn;
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public String getUsn() {
        return usn;
    }

    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Reads the XML document at url (a device description or a CERS action list) and returns its
     * root element.
     */
    public static Element fetchXml(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        try (InputStream in = conn.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The text of the first element below root with this local name, whatever its namespace, or
     * null.
     */
    public static String text(Element root, String localName) {
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
