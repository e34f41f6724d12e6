/*
 * Smaller pieces are checked on their own: the IR and IRCC code tables against each other,
 * DeviceEntry reading device descriptions, ArpTable keeping an added entry, and how many failed
 * connects it takes before the switched-off toast. In the last test the server is stopped before
 * launch, so every key press fails to connect.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.google.ads.util.IrCodes;
import com.google.ads.util.IrccCodes;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tools.ArpTable;
import tools.DeviceEntry;
import tv.remote.control.sonytv.sony.SonyException;
import upnp.UpnpDevice;

public class PartsTest extends TestSupport {

    /** Every key's infrared frame carries the same Sony code as its IRCC code, and lasts 45 ms. */
    @Test
    public void irAndIrccCodesAgreeForEveryKey() {
        // Raw maps keyed by the same colour values; each must hold 25 keys.
        Map ir = new IrCodes().getCodes(), ircc = new IrccCodes().getCodes();
        assertEquals(25, ir.size());
        assertEquals(ir.keySet(), ircc.keySet());
        for (Object colour : ir.keySet()) {
            String[] words = ((String) ir.get(colour)).split(" ");
            byte[] bytes = Base64.decode((String) ircc.get(colour), Base64.DEFAULT);
            // bytes[3] selects the code length: 1 means 12 bits, any other value 15.
            int bits = bytes[3] == 1 ? 12 : 15;
            assertEquals(3, bytes[12]);
            // words[3] is one more than the bit count, so a 12-bit code gives 13.
            assertEquals(bits + 1, Integer.parseInt(words[3], 16));
            int units = 0, code = 0;
            // The durations from word 4 on must add up to 1811 for every key.
            for (int i = 4; i < words.length; i++) {
                units += Integer.parseInt(words[i], 16);
            }
            assertEquals(1811, units);
            // Bit marks sit at word 6 and every second word after it; a mark of 0x30 reads as 1,
            // filled least significant bit first.
            for (int bit = 0; bit < bits; bit++) {
                code |= (Integer.parseInt(words[6 + 2 * bit], 16) == 0x30 ? 1 : 0) << bit;
            }
            // The IRCC bytes hold the command in byte 11 and the device in byte 7, combined as
            // command | device << 7; command 18 with device 1 gives 146.
            assertEquals((bytes[11] & 0xFF) | (bytes[7] & 0xFF) << 7, code);
        }
        // Back is a 15-bit code for device 151
        assertEquals("AAAAAgAAAJcAAAAjAw==", ircc.get(0xFFA0522D));
    }

    @Test
    public void deviceEntryRefusesTvWithoutIrccService() throws Exception {
        Tv tv = tv();
        tv.answer = request -> request.uri().equals("/scalar.xml") ? new Answer(200, "<root><device><serviceList><service>"
                + "<serviceType>urn:schemas-sony-com:service:ScalarWebAPI:1</serviceType><controlURL>/sony</controlURL>"
                + "</service></serviceList></device></root>") : new Answer(404, "");
        for (String path : new String[]{"/scalar.xml", "/missing.xml"}) {
            // Both descriptions must make DeviceEntry.from throw; the scalar.xml one lists only
            // the ScalarWebAPI service.
            assertThrows(SonyException.class, () -> DeviceEntry.from(new UpnpDevice("st", "usn", "http://" + tv.host() + path)));
        }
        DeviceEntry entry = DeviceEntry.from(new UpnpDevice("st", "usn", "http://" + tv.host() + "/dd.xml"));
        assertEquals("http://" + tv.host() + "/sony/ircc", entry.url);
        assertEquals(4, entry.mode);
        assertNull(entry.registerUrl);
    }

    @Test
    public void arpTableKeepsAddedMacForItsAddress() {
        ArpTable.addEntry("AA:BB:CC:DD:EE:01", "127.0.0.9");
        List<ArpTable.ArpEntry> entries = ArpTable.getEntries();
        // The last entry is checked, so addEntry must append to the list that getEntries returns.
        assertEquals("127.0.0.9", entries.get(entries.size() - 1).getIp());
        assertEquals("AA:BB:CC:DD:EE:01", entries.get(entries.size() - 1).getMac());
    }

    /** Only the fourth connect failure in a row says the TV is probably off. */
    @Test
    public void fourthFailedConnectSaysTvIsOff() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        pairedTv(tv, "");
        // The server is stopped after pairedTv, so each connect attempt fails.
        tv.server.stop(0);
        launch(false);
        for (int i = 0; i < 3; i++) {
            tap(VOL_UP);
        }
        // The sleep lets all three failed attempts finish, so the null check proves they stayed
        // silent and not merely unfinished.
        Thread.sleep(1500);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(VOL_UP);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // 51 is the length of the expected sentence; any text the toast adds after it is ignored.
        assertEquals("Failed to connect! Probably your TV is switched OFF", ShadowToast.getTextOfLatestToast().substring(0, 51));
    }
}
