/*
 * Runs the SSDP search loop on one socket that both sends the M-SEARCH requests and receives the
 * answers, then hands each new device to the listener through the main thread. discover() blocks
 * its thread, and stop() ends it by closing the socket. restart() either nudges the running loop
 * through searchNow or starts a fresh loop on a new thread. Answers are deduplicated by USN in a
 * set shared across threads, while the device map is written only from tasks posted to the main
 * thread.
 */
package search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ssdp.DiscoveryListener;
import ssdp.SearchTarget;
import ssdp.SsdpMessage;
import upnp.UpnpDevice;

/**
 * SSDP search for UPnP devices. discover() runs on the caller's worker thread: it sends an
 * M-SEARCH for every target, repeats it every few seconds and reads the answers on the same
 * socket until stop(). Listener calls come on the main thread.
 */
public class DiscoveryClient {

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final long SEARCH_INTERVAL = 3000L;
    /**
     * The short receive timeout wakes the loop every 250 ms, so a restart request, a due repeat
     * search or a closed socket is noticed without waiting for a packet.
     */
    private static final int RECEIVE_TIMEOUT = 250;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SearchTarget> targets = new ArrayList<>();
    // touched on the main thread only
    private final Map<String, UpnpDevice> devices = new LinkedHashMap<>();
    // USNs already taken up by a search
    private final Set<String> known = Collections.synchronizedSet(new HashSet<>());
    private DiscoveryListener listener;
    /**
     * Volatile so that stop() and restart() on other threads see the socket that discover() set
     * up.
     */
    private volatile DatagramSocket socket;
    /**
     * Set by restart() and cleared by the loop before it sends, so one request gives one extra
     * search.
     */
    private volatile boolean searchNow;

    public DiscoveryClient(Context context) {
        this.context = context;
    }

    public void addTarget(SearchTarget target) {
        targets.add(target);
    }

    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    /**
     * USN → device of every TV found, in the order found, kept across searches.
     */
    public Map getDevices() {
        return devices;
    }

    public void discover() {
        DatagramSocket sock;
        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(RECEIVE_TIMEOUT);
        } catch (IOException e) {
            failed(e);
            return;
        }
        // Published only after the timeout is set. Until then stop() finds no socket to close.
        socket = sock;
        // Zero makes the first pass search at once, because the elapsed time then exceeds
        // SEARCH_INTERVAL.
        long lastSearch = 0;
        // Each datagram is read into these 4096 bytes. A longer answer is cut to the buffer, and
        // the packet length reflects the cut.
        byte[] buffer = new byte[4096];
        try {
            while (!sock.isClosed()) {
                if (searchNow || System.currentTimeMillis() - lastSearch >= SEARCH_INTERVAL) {
                    searchNow = false;
                    lastSearch = System.currentTimeMillis();
                    search(sock);
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    sock.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout is only an idle tick: the loop goes back to check for a due search
                    // or a closed socket.
                    continue;
                }
                answered(new SsdpMessage(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // A socket that is already closed means stop() ended the loop, so nothing is reported.
            // Any other I/O error closes the socket and is reported as a failure.
            if (!sock.isClosed()) {
                sock.close();
                failed(e);
            }
        }
    }

    /**
     * Sends the search again at once; a stopped client starts searching again on a thread of its
     * own and reports the TVs that answer again.
     */
    public void restart() {
        DatagramSocket sock = socket;
        if (sock != null && !sock.isClosed()) {
            searchNow = true;
        } else {
            // Clearing the seen USNs lets devices already listed be reported again. The device map
            // keeps them, and put() replaces each one by its USN.
            known.clear();
            new Thread(this::discover).start();
        }
    }

    public void stop() {
        DatagramSocket sock = socket;
        if (sock != null) {
            sock.close();
        }
    }

    private void search(DatagramSocket sock) throws IOException {
        String ipAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("ipAddress", null);
        // An ipAddress setting longer than five characters turns the search into unicast to that
        // host. A missing or shorter value uses the SSDP multicast group.
        String host = ipAddress != null && ipAddress.length() > 5 ? ipAddress : SSDP_GROUP;
        InetAddress address = InetAddress.getByName(host);
        for (SearchTarget target : targets) {
            byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: " + target.getServiceType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            sock.send(new DatagramPacket(request, request.length, address, SSDP_PORT));
        }
    }

    private void answered(SsdpMessage message) {
        String usn = message.get("USN");
        String location = message.get("LOCATION");
        // add() returns false for a USN already seen, so each device is taken up once per run.
        // Answers without a USN or LOCATION are dropped.
        if (usn == null || location == null || !known.add(usn)) {
            return;
        }
        UpnpDevice device = new UpnpDevice(message.get("ST"), usn, location);
        try {
            // The description is fetched on the search thread, so a slow TV delays reading further
            // answers by up to the fetch's timeouts.
            device.setFriendlyName(UpnpDevice.text(UpnpDevice.fetchXml(location), "friendlyName"));
        } catch (Exception ignored) {
            // listed by its address alone
        }
        // The map and the listener are touched only on the main thread, so they need no locking.
        mainHandler.post(() -> {
            devices.put(usn, device);
            if (listener != null) {
                listener.onDeviceFound(message, device);
            }
        });
    }

    private void failed(IOException e) {
        mainHandler.post(() -> {
            if (listener != null) {
                // No SSDP message belongs to a socket failure, so null is passed along with the
                // exception's text.
                listener.onSearchFailed(null, e.toString());
            }
        });
    }
}
