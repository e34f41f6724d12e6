package ssdp;

import java.util.Map;
import java.util.TreeMap;

/**
 * One SSDP datagram: the start line and its headers, looked up ignoring case.
 */
public class SsdpMessage {

    private final String startLine;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SsdpMessage(String text) {
        String[] lines = text.split("\r?\n");
        startLine = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public String getStartLine() {
        return startLine;
    }

    public String get(String header) {
        return headers.get(header);
    }
}
