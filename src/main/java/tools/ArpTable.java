package tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * IP → MAC pairs: the kernel's ARP table plus the entries the app adds itself.
 */
public class ArpTable {

    private static final List<ArpEntry> added = new ArrayList<>();

    public static class ArpEntry {

        private final String ip;
        private final String mac;

        ArpEntry(String ip, String mac) {
            this.ip = ip;
            this.mac = mac;
        }

        public String getIp() {
            return ip;
        }

        public String getMac() {
            return mac;
        }
    }

    public static synchronized void addEntry(String mac, String ip) {
        added.add(new ArpEntry(ip, mac));
    }

    /**
     * The rows of /proc/net/arp (IP address, HW type, Flags, HW address, Mask, Device), then the
     * added entries.
     */
    public static synchronized List<ArpEntry> getEntries() {
        List<ArpEntry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4) {
                    entries.add(new ArpEntry(columns[0], columns[3]));
                }
            }
        } catch (IOException ignored) {
            // no readable table: the added entries alone
        }
        entries.addAll(added);
        return entries;
    }
}
