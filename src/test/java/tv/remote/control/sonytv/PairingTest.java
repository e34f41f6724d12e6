/*
 * Pairing is driven end to end against scripted replies: tests set an answer function that maps a
 * request to an Answer, pick the device, then wait on request counts and on the JSON stored under
 * the "device" preference. The accessControl tests follow the 401-then-PIN path and the cookie and
 * name it stores. The CERS test loops over registration modes one to three. The last test follows
 * a key press through the IRCC URL variants to the pre-shared-key offer. enterPin may only run
 * once a flow has reached its PIN dialog, which it waits for.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PairingTest extends TestSupport {

    /**
     * Reply for getSystemSupportedFunction listing a WOL option; its value is what the first test
     * expects to end up stored as the device name.
     */
    static final String WOL_ANSWER = "{\"result\":[[{\"option\":\"WOL\",\"value\":\"AA:BB:CC:DD:EE:FF\"}]],\"id\":19}";

    /**
     * Parses the preference on every call, so polling it inside await sees writes made later by
     * the pairing code; with no preference it parses "{}" and yields an empty object, so has()
     * answers false instead of throwing.
     */
    JsonObject storedDevice() {
        return JsonParser.parseString(prefs.getString("device", "{}")).getAsJsonObject();
    }

    void enterPin(String pin) {
        // The lookup on the next line casts with no null check, so the PDialog fragment must exist
        // before it runs.
        await(() -> controller.get().getFragmentManager().findFragmentByTag("PDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("PDialog")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void accessControlPairingWithPinStoresCookieAndMac() throws Exception {
        Tv tv = tv();
        // accessControl answers 401 until a request carries an Authorization header, then 200 with
        // a Set-Cookie; every other path gets 200, with WOL_ANSWER only when the body names
        // getSystemSupportedFunction.
        tv.answer = request -> request.uri().equals("/sony/accessControl")
                ? (request.headers().containsKey("Authorization")
                ? new Answer(200, "{\"result\":[],\"id\":13}", Map.of("Set-Cookie", "auth=f00d; Path=/sony/; Max-Age=1209600"))
                : new Answer(401, ""))
                : new Answer(200, request.body().contains("getSystemSupportedFunction") ? WOL_ANSWER : "{}");
        pick(tv);
        // the 401 asks for the PIN; DeviceInfoTask meanwhile asks for the TV's functions
        await(() -> tv.to("/sony/system").size() == 2);
        // setWolMode is the first system call, made before any PIN is entered.
        assertTrue(tv.to("/sony/system").get(0).body().contains("setWolMode"));
        enterPin("1234");
        await(() -> storedDevice().has("cookie"));
        // Index 0 is the unauthenticated accessControl request; index 1 is the retry after
        // entering 1234, which must carry this header.
        assertEquals("Basic OjEyMzQ=", tv.to("/sony/accessControl").get(1).headers().getFirst("Authorization"));
        // Only the name=value part of Set-Cookie is kept; the Path and Max-Age attributes are
        // dropped.
        assertEquals("auth=f00d", storedDevice().get("cookie").getAsString());
        assertTrue(storedDevice().get("registered").getAsBoolean());
        // Two more system requests follow registration, and afterwards the WOL option's value
        // replaces the stored name.
        await(() -> tv.to("/sony/system").size() == 4);
        await(() -> storedDevice().has("name"));
        assertEquals("AA:BB:CC:DD:EE:FF", storedDevice().get("name").getAsString());

        tap(VOL_UP);
        await(() -> tv.to("/sony/ircc").size() == 1);
        // Once paired, a key press sends the stored cookie with the IRCC request.
        assertEquals("auth=f00d", tv.to("/sony/ircc").get(0).headers().getFirst("Cookie"));
    }

    @Test
    public void tvWithoutWolEntryKeepsTheName() throws Exception {
        Tv tv = tv();
        // A name is seeded first so the test can tell whether pairing overwrites it.
        prefs.edit().putString("device", "{\"name\":\"11:22:33:44:55:66\"}").commit();
        // Every request gets the same 200 reply, with an option other than WOL and a cookie.
        tv.answer = request -> new Answer(200, "{\"result\":[[{\"option\":\"Other\",\"value\":\"x\"}]],\"id\":19}",
                Map.of("Set-Cookie", "auth=1"));
        pick(tv);
        await(() -> storedDevice().has("registered") && tv.to("/sony/system").size() == 2);
        // The sleep gives any late write of the name time to land; asserting right after await
        // could pass before such a write happened.
        Thread.sleep(300);
        idle();
        assertEquals("11:22:33:44:55:66", storedDevice().get("name").getAsString());
        assertEquals("auth=1", storedDevice().get("cookie").getAsString());
    }

    @Test
    public void cersPairingInModesOneToThree() throws Exception {
        // Each pass uses a new device with its own CERS mode and clears the stored device, so
        // pairing starts from scratch.
        for (int mode = 1; mode <= 3; mode++) {
            Tv tv = tv();
            tv.cersMode = mode;
            prefs.edit().remove("device").commit();
            pick(tv);
            await(() -> tv.to("/cers/api/register").size() == 1 && storedDevice().has("registered"));
            Request register = tv.to("/cers/api/register").get(0);
            String deviceId = storedDevice().get("deviceId").getAsString();
            // registrationType is "new" only in mode 2 and "initial" in modes 1 and 3; the
            // deviceId is the stored one with a TVSideView: prefix.
            assertTrue(register.uri().contains("?name=SonyRemoteControl&registrationType=" + (mode == 2 ? "new" : "initial")
                    + "&deviceId=TVSideView:" + deviceId));
            assertEquals("TVSideView:" + deviceId, register.headers().getFirst("X-CERS-DEVICE-ID"));
            assertEquals("Android7/TVSideViewForAndroid2/GT", register.headers().getFirst("X-CERS-DEVICE-INFO"));
            // Modes 1 and 2 end in a message asking the user to select Register, and only mode 2
            // mentions Registration Mode; mode 3 asks for a PIN and repeats the register call with
            // it.
            if (mode < 3) {
                await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
                String text = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
                assertTrue(text.contains("please select \"Register\""));
                assertEquals(mode == 2, text.contains("\"Registration Mode\""));
            } else {
                enterPin("0000");
                await(() -> tv.to("/cers/api/register").size() == 2);
                // The repeated register call adds wolSupport=true and carries the Authorization
                // expected after entering 0000.
                assertTrue(tv.to("/cers/api/register").get(1).uri().endsWith("&wolSupport=true"));
                assertEquals("Basic OjAwMDA=", tv.to("/cers/api/register").get(1).headers().getFirst("Authorization"));
            }
            assertTrue(storedDevice().get("registered").getAsBoolean());
            assertEquals(mode, storedDevice().get("mode").getAsInt());
            // Tearing down the activity, the SSDP socket and the latest-dialog record keeps one
            // pass from seeing another pass's dialog or socket.
            controller.destroy();
            ssdp.socket.close();
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void pairingCheckWalksUrlVariantsThenOffersPsk() throws Exception {
        Tv tv = tv();
        // accessControl always succeeds with a cookie, /sony/system paths get 200, and every other
        // path, IRCC included, gets 403.
        tv.answer = request -> request.uri().equals("/sony/accessControl")
                ? new Answer(200, "{}", Map.of("Set-Cookie", "auth=1"))
                : new Answer(request.uri().startsWith("/sony/system") ? 200 : 403, "{}");
        pick(tv);
        // pairing done: registered, and the TV's functions asked for
        await(() -> storedDevice().has("registered") && tv.to("/sony/system").size() == 2);
        tap(VOL_UP);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("pre-shared key"));
        List<Request> ircc = tv.requests.stream().filter(r -> r.uri().equalsIgnoreCase("/sony/ircc")).toList();
        // The IRCC paths are tried in this order: lowercase twice, then uppercase; the
        // equalsIgnoreCase filter keeps all three, and the second request carries the volume-up
        // code.
        assertEquals(List.of("/sony/ircc", "/sony/ircc", "/sony/IRCC"), ircc.stream().map(Request::uri).toList());
        assertTrue(ircc.get(1).body().contains(VOL_UP_IRCC));

        // Accepting the offer marks the stored device psk and removes its cookie.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(storedDevice().get("psk").getAsBoolean());
        assertFalse(storedDevice().has("cookie"));
        tap(VOL_UP);
        await(() -> tv.to("/sony/ircc").size() == 3);
        // After the switch, the third IRCC request sends the PSK header with 1234 and no cookie.
        assertEquals("1234", tv.to("/sony/ircc").get(2).headers().getFirst("X-Auth-PSK"));
        assertNull(tv.to("/sony/ircc").get(2).headers().getFirst("Cookie"));
    }
}
