/*
 * Gives the app's Robolectric tests a shared setup. Each test starts with preferences, the fake IR
 * emitter and static ad state reset, and ends with the activity destroyed and every loopback TV
 * and SSDP responder shut down. A test writes preferences, launches MainActivity, taps points of
 * the remote image or drives a search and pick, then checks what the fake IR service recorded or
 * what each Tv server received. Tv and Ssdp run on their own threads, so await alternates polling
 * with running the main looper until the app's background work has shown its result.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ironsource.mediationsdk.IronSource;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the app's preferences, a launch through Robolectric, taps on the remote,
 * a phone IR emitter, and a TV as a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FakeIr.class)
public abstract class TestSupport {

    // hit-map centres of some keys (image pixels), from the remote's grid
    static final int[] POWER = {52, 50}, VOL_UP = {52, 150}, BACK = {52, 550}, GROUND = {52, 350};

    static final String VOL_UP_IRCC = "AAAAAQAAAAEAAAASAw==", POWER_IRCC = "AAAAAQAAAAEAAAAVAw==";

    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected final List<Tv> tvs = new ArrayList<>();
    protected Ssdp ssdp;

    @Before
    public void resetApp() {
        // Fetched anew each test from the current Robolectric application, so writes reach the
        // instance the activity reads.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        FakeIr.sent.clear();
        // Static fields keep their values from one test to the next, so the ad flags are cleared
        // here before any launch.
        ReflectionHelpers.setStaticField(MainActivity.class, "adExitPending", false);
        ReflectionHelpers.setStaticField(IronSource.class, "ready", false);
    }

    @After
    public void stopTvs() {
        // Skips an activity the test already destroyed, so it is not destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        tvs.forEach(tv -> tv.server.stop(0));
        if (ssdp != null) {
            // Closing makes the responder's blocked receive throw; that is caught, and the loop
            // then ends on isClosed.
            ssdp.socket.close();
        }
    }

    /** Not the first run any more: no About dialog, no rate prompt. */
    void pastFirstRun() {
        // commit writes at once, so a launch that follows reads both flags.
        prefs.edit().putBoolean("ver_2", true).putBoolean("rate", true).commit();
    }

    void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state is CONNECTED either way; false gives a mobile network, not no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Stores a paired TV under "device", as pairing does. */
    void pairedTv(Tv tv, String extraJson) {
        // extraJson goes just before the closing brace, so it must be empty or start with a comma;
        // for example ",\"name\":\"x\"" adds a name field.
        prefs.edit().putString("interfaceType", "2").putString("device", "{\"url\":\"http://" + tv.host()
                + "/sony/IRCC\",\"host\":\"" + tv.host() + "\",\"deviceId\":\"aa-bb\",\"mode\":4,\"registered\":true"
                + extraJson + "}").commit();
    }

    MainActivity launch(boolean irEmitter) {
        // Set before the activity is built, so any emitter check during its creation sees it.
        FakeIr.present = irEmitter;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs main-thread messages posted during start-up, such as the ad stubs' posted
        // callbacks.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, running the main thread's messages meanwhile. */
    static void await(BooleanSupplier condition) {
        // Uses wall-clock time because the servers and the app's background threads run in real
        // time; the test fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs messages that background work posted to the main thread, which the condition
            // may be waiting on.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever the final completion posted before the test goes on to check.
        idle();
    }

    /** Touches the remote at a point of its image, down then up. */
    void tap(int[] imagePoint) {
        ImageView remote = controller.get().findViewById(R.id.fg_img);
        float[] point = {imagePoint[0], imagePoint[1]};
        // Maps image pixels to view coordinates through the view's image matrix; with a plain 2×
        // scale, POWER (52, 50) becomes (104, 100).
        remote.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time; meta state 0 means no modifier keys.
            MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
            remote.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    Tv tv() throws Exception {
        Tv tv = new Tv();
        // Kept so stopTvs can stop its server after the test.
        tvs.add(tv);
        return tv;
    }

    /**
     * Searches from the menu with the ipAddress setting on loopback, where an SSDP responder
     * answers for each TV; returns the picker.
     */
    AlertDialog search(Tv... answering) throws Exception {
        // Bound before launch, so the app's first M-SEARCH already finds a responder.
        ssdp = new Ssdp(answering);
        prefs.edit().putString("interfaceType", "2").putString("ipAddress", "127.0.0.1").commit();
        pastFirstRun();
        wifi(true);
        // Launches without an IR emitter, then opens the search from the options menu.
        shadowOf(launch(false)).clickMenuItem(R.id.menu_search_tv);
        idle();
        AlertDialog dialog = picker();
        // Waits for one picker row per answering TV.
        await(() -> dialog.getListView().getCount() == answering.length);
        return dialog;
    }

    /** The TV picker that the last search opened. */
    AlertDialog picker() {
        // Throws a NullPointerException if no search has shown the "DevicesDialog" fragment.
        return (AlertDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("DevicesDialog")).getDialog();
    }

    void pick(Tv tv) throws Exception {
        AlertDialog picker = search(tv);
        // Row 0 is the only row, since search was given just this TV.
        shadowOf(picker.getListView()).performItemClick(0);
        idle();
    }

    /** Answers each M-SEARCH for the IRCC service on 127.0.0.1:1900 for every TV, and counts them. */
    static class Ssdp {
        final DatagramSocket socket;
        final AtomicInteger searches = new AtomicInteger();

        Ssdp(Tv... tvs) throws Exception {
            // Created unbound, because address reuse has to be set before binding to take effect.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", 1900));
            new Thread(() -> {
                // The buffer is reused; each packet is copied into a String before the next
                // receive.
                byte[] buffer = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        // Datagrams that are not an M-SEARCH for the IRCC service get no answer
                        // and are not counted.
                        if (!search.startsWith("M-SEARCH") || !search.contains("ST: urn:schemas-sony-com:service:IRCC:1")) {
                            continue;
                        }
                        searches.incrementAndGet();
                        for (int i = 0; i < tvs.length; i++) {
                            // Each TV gets its own LOCATION and a USN built from its index; with
                            // two TVs the second answers with uuid:tv1.
                            byte[] answer = ("HTTP/1.1 200 OK\r\nLOCATION: http://" + tvs[i].host() + "/dd.xml\r\nST: urn:schemas-sony-com:service:IRCC:1\r\nusn: uuid:tv" + i
                                    + "::urn:schemas-sony-com:service:IRCC:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                            // Replies go to the address and port the search came from.
                            socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (Exception e) {
                        // closed
                    }
                }
            }).start();
        }
    }

    /** The phone's IR service: with an emitter where present is set, recording what it sends. */
    @Implements(ConsumerIrManager.class)
    public static class FakeIr {
        /**
         * Each entry holds the carrier frequency as an Integer and the pattern array as given.
         */
        static final List<Object[]> sent = new CopyOnWriteArrayList<>();
        static boolean present;

        /**
         * An empty constructor stands in for the real one, so the manager can be built under test.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected boolean hasIrEmitter() {
            return present;
        }

        @Implementation
        protected void transmit(int carrierFrequency, int[] pattern) {
            // Fails the test if the app transmits while no emitter is present.
            assertTrue(present);
            sent.add(new Object[]{carrierFrequency, pattern});
        }
    }

    record Request(String method, String uri, Headers headers, String body) {
    }

    record Answer(int status, String body, Map<String, String> headers) {
        Answer(int status, String body) {
            this(status, body, Map.of());
        }
    }

    /** A TV on loopback: it records each request and answers as answer says. */
    static class Tv {
        final HttpServer server;
        final List<Request> requests = new CopyOnWriteArrayList<>();
        /**
         * volatile because the server thread reads it while a test may replace it.
         */
        volatile Function<Request, Answer> answer = request -> new Answer(200, "");
        volatile String name = "TV";
        // the CERS register mode of its action list; 0: no action list (accessControl)
        volatile int cersMode;

        Tv() throws Exception {
            // Port 0 takes any free port; host() reports the one chosen.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(request);
                // dd.xml and /cers/actionList are always served here and never reach answer. With
                // cersMode 4, dd.xml carries an action list URL, and the list names a register
                // action with mode="4" at /cers/api/register.
                Answer reply = request.uri().equals("/dd.xml") ? new Answer(200, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:av=\"urn:schemas-sony-com:av\"><device><friendlyName>"
                        + name + "</friendlyName>" + (cersMode == 0 ? "" : "<av:X_CERS_ActionList_URL>http://" + host() + "/cers/actionList</av:X_CERS_ActionList_URL>")
                        + "<serviceList><service><serviceType>urn:schemas-sony-com:service:IRCC:1</serviceType><controlURL>/sony/ircc</controlURL></service></serviceList></device></root>")
                        : request.uri().equals("/cers/actionList") ? new Answer(200, "<actionList><action name=\"register\" mode=\"" + cersMode
                        + "\" url=\"http://" + host() + "/cers/api/register\"/></actionList>")
                        : answer.apply(request);
                reply.headers().forEach(exchange.getResponseHeaders()::add);
                byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                // An empty body is sent with length -1, meaning no body; HttpServer would read 0
                // as a chunked reply.
                exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        String host() {
            return "127.0.0.1:" + server.getAddress().getPort();
        }

        List<Request> to(String path) {
            // Matches by prefix, so to("/cers") returns both the action list and register
            // requests.
            return requests.stream().filter(r -> r.uri().startsWith(path)).toList();
        }
    }
}
