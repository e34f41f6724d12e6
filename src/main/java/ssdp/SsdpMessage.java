package ssdp;

import java.util.Map;
import java.util.TreeMap;

/**
 * One SSDP datagram's headers, looked up ignoring case.
 */
public class SsdpMessage {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SsdpMessage(String text) {
        String[] lines = text.split("\r?\n");
        // line 0 is the start line
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public String get(String header) {
        return headers.get(header);
    }
}
