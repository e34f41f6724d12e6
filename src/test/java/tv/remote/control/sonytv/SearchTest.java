/*
 * The TV search is covered end to end: the picker that lists TVs as they answer, the multicast
 * lock held while searching, stopping when Wi-Fi drops and restarting when it returns, and pairing
 * once a row is picked. Searches are counted through ssdp.searches. A count unchanged over a 3.5 s
 * sleep shows that searching has stopped; a count that grows shows that it has restarted.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import upnp.UpnpDevice;

public class SearchTest extends TestSupport {

    @Test
    public void searchListsAnsweringTvsUntilCancelled() throws Exception {
        Tv one = tv(), two = tv();
        one.name = "Living room";
        two.name = "Bedroom";
        AlertDialog picker = search(one, two);
        assertEquals("Searching (127.0.0.1)", shadowOf(picker).getTitle().toString());
        // Rows show the friendly name, while the adapter's items are the UpnpDevice objects
        // themselves.
        TextView row = picker.getListView().getAdapter().getView(1, null, picker.getListView()).findViewById(android.R.id.text1);
        assertEquals("Bedroom", row.getText().toString());
        assertEquals("Living room", ((UpnpDevice) picker.getListView().getAdapter().getItem(0)).getFriendlyName());

        // multicastLock is a private field read by reflection; it must be held while the picker
        // searches and released once the negative button is clicked.
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(controller.get(), "multicastLock");
        assertTrue(lock.isHeld());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !lock.isHeld());
        // With no new searches over 3.5 s, the repeated search has stopped along with the picker.
        int searches = ssdp.searches.get();
        Thread.sleep(3500);
        assertEquals(searches, ssdp.searches.get());

        // searching again lists each TV once
        shadowOf(controller.get()).clickMenuItem(R.id.menu_search_tv);
        await(() -> ssdp.searches.get() > searches);
        Thread.sleep(500);
        idle();
        // Two rows, not four: TVs already listed are not added again.
        assertEquals(2, picker().getListView().getCount());
    }

    @Test
    public void searchWithoutWifiAsksToConnect() {
        pastFirstRun();
        prefs.edit().putString("interfaceType", "2").commit();
        wifi(false);
        shadowOf(launch(false)).clickMenuItem(R.id.menu_search_tv);
        idle();
        assertEquals("WiFi not connected!?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without Wi-Fi, the menu item shows only the warning and never opens the DevicesDialog
        // fragment.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("DevicesDialog"));
    }

    @Test
    public void wifiDropStopsSearchAndReconnectSearchesAgain() throws Exception {
        Tv tv = tv();
        AlertDialog picker = search(tv);
        // A DISCONNECTED broadcast stops searching, so the count stays put over the sleep.
        wifiState(NetworkInfo.State.DISCONNECTED);
        int searches = ssdp.searches.get();
        Thread.sleep(3500);
        assertEquals(searches, ssdp.searches.get());
        wifiState(NetworkInfo.State.CONNECTED);
        long start = System.currentTimeMillis();
        await(() -> ssdp.searches.get() > searches);
        // Reconnecting must start a new search within 2 s.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // the TV answers again, is listed once, and picking it pairs with it
        await(() -> picker.getListView().getCount() > 0);
        Thread.sleep(500);
        idle();
        assertEquals(1, picker.getListView().getCount());
        // Clicking the row starts pairing, seen as an actRegister call on accessControl.
        shadowOf(picker.getListView()).performItemClick(0);
        idle();
        await(() -> tv.to("/sony/accessControl").size() == 1);
        assertTrue(tv.to("/sony/accessControl").get(0).body().contains("\"method\":\"actRegister\""));
    }

    @Test
    public void pickingATvPairsWithIt() throws Exception {
        Tv tv = tv();
        pick(tv);
        await(() -> tv.to("/sony/accessControl").size() == 1);
        assertTrue(tv.to("/sony/accessControl").get(0).body().contains("\"method\":\"actRegister\""));
    }

    /**
     * Sends the Wi-Fi network-state broadcast with a NetworkInfo in the given state, then calls
     * idle().
     */
    private void wifiState(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, 1, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }
}
