/*
 * The remote's keys are driven through both transports: the IR path, checked on the patterns
 * FakeIr captured, and the network path, checked on the requests each key press produces. Most
 * tests set the first-run flag, interface type and stored device in preferences before launch;
 * tests that relaunch first take the controller through pause, stop and destroy. The error tests
 * follow replies of 401, 500 and 200 to the toasts and SOAPAction headers they lead to. The power
 * test also listens for wake-on-LAN datagrams on a loopback broadcast address.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RemoteKeysTest extends TestSupport {

    @Test
    public void firstRunStoresInterfaceFromEmitterAndShowsAbout() {
        // A first run with an emitter stores interface type 1 and opens the about dialog with its
        // body shown and its rate section hidden.
        MainActivity activity = launch(true);
        assertEquals("1", prefs.getString("interfaceType", null));
        assertNotNull(activity.findViewById(R.id.remote_scroll));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_body).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_rate).getVisibility());
    }

    @Test
    public void irKeyTransmitsItsSonyCodeThreeTimes() {
        pastFirstRun();
        prefs.edit().putString("interfaceType", "1").commit();
        launch(true);
        // GROUND is tapped first, yet only the VOL_UP press appears in FakeIr.sent.
        tap(GROUND);
        tap(VOL_UP);
        await(() -> FakeIr.sent.size() == 1);
        assertEquals(40244, FakeIr.sent.get(0)[0]);
        int[] pattern = (int[]) FakeIr.sent.get(0)[1];
        // three frames of a header and 12 bits, each pair lasting 45 ms in all
        assertEquals(3 * 26, pattern.length);
        // Each frame has 26 entries, a header pair plus 12 bit pairs, and they must sum to 45000
        // within 60.
        int frame = 0;
        for (int i = 0; i < 26; i++) {
            frame += pattern[i];
        }
        assertEquals(45000, frame, 60);
        assertEquals(2385, pattern[0]);
        // a 1 bit is a long pulse; command 18 and device 1, least significant bit first
        int code = 0;
        // Bit marks sit at indexes 2, 4, … 24; any mark over 900 counts as a 1.
        for (int bit = 0; bit < 12; bit++) {
            code |= (pattern[2 + 2 * bit] > 900 ? 1 : 0) << bit;
        }
        // 18 | 1 << 7 is 146.
        assertEquals(18 | 1 << 7, code);
    }

    /** Android 4.4 before 4.4.3 takes the pattern in carrier cycles. */
    @Test
    public void earlyKitKatTakesCycleCounts() {
        pastFirstRun();
        prefs.edit().putString("interfaceType", "1").commit();
        launch(true);
        // The version is forced after launch and before the tap, so the values are in place when
        // the key is sent.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ShadowBuild.setVersionRelease("4.4.2");
        tap(VOL_UP);
        await(() -> FakeIr.sent.size() == 1);
        // The first entry is 0x60 here, where irKeyTransmitsItsSonyCodeThreeTimes sees 2385.
        assertEquals(0x60, ((int[]) FakeIr.sent.get(0)[1])[0]);
    }

    @Test
    public void irKeyWithoutEmitterToasts() {
        pastFirstRun();
        prefs.edit().putString("interfaceType", "1").commit();
        // launch(false) gives no emitter, so the IR key can only report failure.
        launch(false);
        tap(VOL_UP);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: IR emitter not available!"));
    }

    @Test
    public void networkKeyPostsIrccWithCookieOrPsk() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        // The first half pairs with a cookie; the second half relaunches with psk instead.
        pairedTv(tv, ",\"cookie\":\"auth=abc\"");
        launch(false);
        tap(VOL_UP);
        await(() -> tv.requests.size() == 1);
        Request ircc = tv.requests.get(0);
        assertEquals("/sony/IRCC", ircc.uri());
        assertTrue(ircc.body().contains("<IRCCCode>" + VOL_UP_IRCC + "</IRCCCode>"));
        assertEquals("auth=abc", ircc.headers().getFirst("Cookie"));
        assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", ircc.headers().getFirst("SOAPAction"));

        // The activity is fully torn down before the stored device changes, so the new launch
        // reads the psk entry.
        controller.pause().stop().destroy();
        pairedTv(tv, ",\"psk\":true");
        launch(false);
        tap(VOL_UP);
        await(() -> tv.requests.size() == 2);
        Request psk = tv.requests.get(1);
        assertEquals("1234", psk.headers().getFirst("X-Auth-PSK"));
        assertEquals("TVSideView:aa-bb", psk.headers().getFirst("X-CERS-DEVICE-ID"));
        // A PSK request names the device in X-CERS-DEVICE-ID and carries no cookie.
        assertEquals(null, psk.headers().getFirst("Cookie"));
    }

    @Test
    public void networkKeyErrors() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        pairedTv(tv, "");
        launch(false);
        // A 401 reply maps to the authorization toast.
        tv.answer = request -> new Answer(401, "");
        tap(VOL_UP);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Authorization expired or TV not paired?"));

        tv.answer = request -> new Answer(500, "");
        tap(VOL_UP);
        await(() -> tv.requests.size() == 2);
        tv.answer = request -> new Answer(200, "");
        tap(VOL_UP);
        await(() -> tv.requests.size() == 3);
        // Request 1 got the 500 and was sent with a quoted SOAPAction; the request after it sends
        // the same action unquoted.
        assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", tv.requests.get(1).headers().getFirst("SOAPAction"));
        assertEquals("urn:schemas-sony-com:service:IRCC:1#X_SendIRCC", tv.requests.get(2).headers().getFirst("SOAPAction"));
    }

    @Test
    public void manualAddressOrSearch() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        // With interface type 2 and a manual ipAddress, the key posts straight to that host with
        // no pairing.
        prefs.edit().putString("interfaceType", "2").putString("ipAddress", tv.host()).commit();
        launch(false);
        tap(VOL_UP);
        await(() -> tv.requests.size() == 1);
        assertEquals("/sony/IRCC", tv.requests.get(0).uri());

        // no address either: the key starts the search, which first wants Wi-Fi
        controller.pause().stop().destroy();
        prefs.edit().remove("ipAddress").commit();
        wifi(false);
        launch(false);
        // Counting dialogs before the tap proves that exactly one new dialog opens, the Wi-Fi
        // warning.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(VOL_UP);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(shown + 1, dialogs.size());
        assertEquals(ShadowAlertDialog.getLatestAlertDialog(), dialogs.get(shown));
        assertEquals("WiFi not connected!?", shadowTitle(dialogs.get(shown)));
    }

    @Test
    public void powerWakesStandbyTvOrSwitchesItOff() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        // The stored name holds the MAC the wake packets must carry.
        pairedTv(tv, ",\"cookie\":\"auth=abc\",\"name\":\"AA:BB:CC:DD:EE:FF\"");
        // getPowerStatus reports standby; every other call gets an empty result.
        tv.answer = request -> new Answer(200, request.body().contains("getPowerStatus")
                ? "{\"result\":[{\"status\":\"standby\"}],\"id\":50}" : "{\"result\":[],\"id\":55}");
        List<byte[]> packets = new ArrayList<>();
        // The bind address has reuse enabled so it can share the port; the 5 s timeout makes
        // receive throw if fewer than six packets arrive.
        try (DatagramSocket wol = new DatagramSocket(null)) {
            wol.setReuseAddress(true);
            wol.setSoTimeout(5000);
            wol.bind(new InetSocketAddress("127.0.0.255", 2014));
            launch(false);
            tap(POWER);
            for (int i = 0; i < 6; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                wol.receive(packet);
                assertEquals(120, packet.getLength());
                packets.add(packet.getData());
            }
        }
        await(() -> tv.to("/sony/system").size() == 2);
        // A standby TV also gets setPowerStatus, the second request overall.
        assertTrue(tv.requests.get(1).body().contains("setPowerStatus"));
        // 6 × FF, then the MAC 16 times
        assertEquals((byte) 0xFF, packets.get(0)[5]);
        assertEquals((byte) 0xAA, packets.get(0)[6]);
        // 6 + 15 * 6 + 5 = 101 is the last byte of the sixteenth MAC copy, which is 0xFF.
        assertEquals((byte) 0xFF, packets.get(0)[6 + 15 * 6 + 5]);

        // An active TV gets the power IRCC code instead of a wake-up.
        tv.answer = request -> new Answer(200, "{\"result\":[{\"status\":\"active\"}],\"id\":50}");
        tap(POWER);
        await(() -> tv.to("/sony/IRCC").size() == 1);
        assertTrue(tv.to("/sony/IRCC").get(0).body().contains(POWER_IRCC));

        // a TV that refuses the power code says so and is not woken
        tv.answer = request -> request.uri().equals("/sony/IRCC") ? new Answer(401, "")
                : new Answer(200, "{\"result\":[{\"status\":\"active\"}],\"id\":50}");
        tap(POWER);
        await(() -> ShadowToast.shownToastCount() == 1);
        // The only setPowerStatus allowed is the one at index 1, from the standby case.
        assertFalse(tv.requests.stream().anyMatch(r -> r.body().contains("setPowerStatus") && r != tv.requests.get(1)));
    }

    /**
     * Casts to AlertDialog, so only AlertDialogs may be passed.
     */
    static String shadowTitle(Dialog dialog) {
        return org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle().toString();
    }
}
