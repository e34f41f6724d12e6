package tools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URL;

import tv.remote.control.sonytv.sony.SonyException;
import upnp.UpnpDevice;

/**
 * What pairing needs of a found TV, read from its device description: the IRCC control URL, the
 * host (with its port as written) and the registration mode with its URL. Modes 1 to 3 come from
 * the CERS action list; a TV without one uses the accessControl API (mode 4).
 */
public class DeviceEntry {

    private static final String IRCC_SERVICE = "urn:schemas-sony-com:service:IRCC:1";

    public String url;
    public String host;
    public int mode = 4;
    public String registerUrl;

    public static DeviceEntry from(UpnpDevice device) throws SonyException {
        try {
            Element description = UpnpDevice.fetchXml(device.getLocation());
            DeviceEntry entry = new DeviceEntry();
            NodeList services = description.getElementsByTagNameNS("*", "service");
            for (int i = 0; i < services.getLength() && entry.url == null; i++) {
                Element service = (Element) services.item(i);
                if (IRCC_SERVICE.equals(UpnpDevice.text(service, "serviceType"))) {
                    entry.url = new URL(new URL(device.getLocation()), UpnpDevice.text(service, "controlURL")).toString();
                }
            }
            if (entry.url == null) {
                throw new SonyException("No IRCC service at " + device.getLocation(), null);
            }
            entry.host = new URL(entry.url).getAuthority();
            String actionList = UpnpDevice.text(description, "X_CERS_ActionList_URL");
            if (actionList != null) {
                NodeList actions = UpnpDevice.fetchXml(actionList).getElementsByTagNameNS("*", "action");
                for (int i = 0; i < actions.getLength(); i++) {
                    Element action = (Element) actions.item(i);
                    if ("register".equals(action.getAttribute("name"))) {
                        entry.mode = Integer.parseInt(action.getAttribute("mode"));
                        entry.registerUrl = action.getAttribute("url");
                    }
                }
            }
            return entry;
        } catch (SonyException e) {
            throw e;
        } catch (Exception e) {
            throw new SonyException("Unreadable description at " + device.getLocation(), e);
        }
    }
}
