/*
 * Robolectric tests of the remote's menus and settings, covering several areas. They check the
 * menu button's dialog and the options menu, and the settings keys with their effect on the next
 * resume. They also check the first About dialog's choice of layout, the rate prompt on back, and
 * the interstitial timing kept in preferences. Each test sets preferences first, then starts
 * MainActivity through the shared support class and drives it by clicks and lifecycle calls. It
 * idles the main looper so posted work has run before checking.
 */
package tv.remote.control.sonytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import com.ironsource.mediationsdk.IronSource;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MenuSettingsTest extends TestSupport {

    /**
     * Recognises the fit layout by the absence of the scrolling container: true means the remote
     * is fitted to the screen.
     */
    boolean fit() {
        return controller.get().findViewById(R.id.remote_scroll) == null;
    }

    /**
     * Opens the menu through its on-screen button and returns the adapter of the dialog tagged
     * MENU_DIALOG, so items and enabled states can be checked directly. idle() first lets the
     * fragment show.
     */
    ListAdapter menuDialog() {
        controller.get().findViewById(R.id.menu_button).performClick();
        idle();
        DialogFragment menu = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("MENU_DIALOG");
        return ((AlertDialog) menu.getDialog()).getListView().getAdapter();
    }

    /**
     * Clicks a row in the menu dialog now shown. The index follows the menu's order, from 0 for
     * search to 4 for about.
     */
    void choose(int option) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("MENU_DIALOG")).getDialog();
        shadowOf(dialog.getListView()).performItemClick(option);
        idle();
    }

    @Test
    public void menuButtonOffersTheFiveOptions() {
        pastFirstRun();
        // With interfaceType 1, Search TV is expected to be disabled. The second half switches to
        // 2, with an address and Wi-Fi, to see it enabled.
        prefs.edit().putString("interfaceType", "1").commit();
        launch(false);
        ListAdapter options = menuDialog();
        assertEquals(5, options.getCount());
        assertEquals("Search TV", options.getItem(0).toString());
        assertEquals("About", options.getItem(4).toString());
        // The remote starts in the scrolling layout, so scroll is disabled and only fit is
        // offered. The current layout's entry is always the disabled one.
        assertFalse(options.isEnabled(0));
        assertTrue(options.isEnabled(1));
        assertFalse(options.isEnabled(2));
        // Choosing fit swaps the layout, after which the entries' enabled states swap as well.
        choose(1);
        assertTrue(fit());
        options = menuDialog();
        assertFalse(options.isEnabled(1));
        assertTrue(options.isEnabled(2));
        choose(2);
        assertFalse(fit());
        menuDialog();
        choose(3);
        // Settings opens Prefs as a new activity and does not act inside the dialog.
        assertEquals(Prefs.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        menuDialog();
        choose(4);
        // The About dialog shows its body, unlike the rate prompt, which hides the same view.
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_body).getVisibility());

        // The activity is destroyed so that the changed preferences are read by a fresh launch.
        controller.destroy();
        prefs.edit().putString("interfaceType", "2").putString("ipAddress", "127.0.0.1").commit();
        wifi(true);
        launch(false);
        assertTrue(menuDialog().isEnabled(0));
        choose(0);
        // Search opens the TV picker fragment, found by its tag.
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("DevicesDialog"));
    }

    /**
     * Runs create and then prepare, as the framework does, so the enabled states come from the
     * prepare step.
     */
    static Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void optionsMenuOffersTheSameItems() {
        pastFirstRun();
        // fit_on_screen true makes the launch start in fit, so fit is disabled and scroll is
        // enabled.
        prefs.edit().putString("interfaceType", "1").putBoolean("fit_on_screen", true).commit();
        MainActivity activity = launch(false);
        Menu menu = optionsMenu(activity);
        assertEquals(5, menu.size());
        assertEquals("Settings", menu.getItem(3).getTitle().toString());
        assertFalse(menu.findItem(R.id.menu_search_tv).isEnabled());
        assertFalse(menu.findItem(R.id.menu_fit).isEnabled());
        assertTrue(menu.findItem(R.id.menu_scroll).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.menu_scroll);
        idle();
        assertFalse(fit());
        // Uses controller.get() because a layout switch may recreate the activity, leaving the
        // earlier reference stale.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_fit);
        idle();
        assertTrue(fit());
        // the layout is kept across restarts
        controller.destroy();
        launch(false);
        assertTrue(fit());
    }

    @Test
    public void settingsScreenChangesModeAndAddress() {
        pastFirstRun();
        wifi(true);
        MainActivity activity = launch(false);
        Prefs settings = Robolectric.buildActivity(Prefs.class).setup().get();
        for (String key : new String[]{"interfaceType", "ipAddress", "vibrate", "sound", "fit_on_screen"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("interfaceType")).setValue("2");
        // Only an ipAddress change sets ipChanged, so changing the interface type leaves the flag
        // unset.
        assertFalse(prefs.getBoolean("ipChanged", false));
        // The interface type is read again on resume: type 2 enables Search TV, and switching back
        // to 1 disables it.
        controller.pause().resume();
        assertTrue(optionsMenu(activity).getItem(0).isEnabled());
        ((ListPreference) settings.findPreference("interfaceType")).setValue("1");
        controller.pause().resume();
        assertFalse(optionsMenu(activity).getItem(0).isEnabled());

        ((EditTextPreference) settings.findPreference("ipAddress")).setText("127.0.0.1");
        assertTrue(prefs.getBoolean("ipChanged", false));
        controller.pause().resume();
        idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("DevicesDialog");
        assertNotNull(picker);
        // The default here is true, so this passes only when the resume has stored ipChanged as
        // false, not when the key is merely absent.
        assertFalse(prefs.getBoolean("ipChanged", true));
        picker.dismiss();
        idle();
        controller.pause().resume();
        idle();
        // Once the flag is cleared and the picker is dismissed, another resume does not open the
        // picker again.
        assertNull(activity.getFragmentManager().findFragmentByTag("DevicesDialog"));
    }

    @Test
    public void settingsForLayoutVibrateAndSound() {
        pastFirstRun();
        prefs.edit().putString("interfaceType", "1").commit();
        AtomicReference<ShadowMediaPlayer> beep = new AtomicReference<>();
        // Every data source gets media info, so the shadow player can be prepared and started. The
        // create listener keeps the last player's shadow for the check below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep.set(shadow));
        launch(true);
        Prefs settings = Robolectric.buildActivity(Prefs.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("vibrate")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("sound")).setChecked(true);
        tap(VOL_UP);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A key tap with vibrate on vibrates for 20 ms, and with sound on it starts the beep
        // player.
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, beep.get().getState());

        ((CheckBoxPreference) settings.findPreference("fit_on_screen")).setChecked(true);
        // fit_on_screen takes effect on the next resume, not while the settings screen is open.
        controller.pause().resume();
        idle();
        assertTrue(fit());
    }

    /**
     * A narrow, very tall screen of 320 by 1200 dp holds the whole remote. Closing the first About
     * therefore switches to fit and stores fit_on_screen as true.
     */
    @Test
    @Config(qualifiers = "w320dp-h1200dp")
    public void closingFirstAboutFitsRemoteThatNeedsNoScrolling() {
        launch(true);
        assertFalse(fit());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(fit());
        assertTrue(prefs.getBoolean("fit_on_screen", false));
    }

    /**
     * On the default screen the remote needs scrolling, so closing the first About keeps the
     * scrolling layout.
     */
    @Test
    public void closingFirstAboutKeepsScrollingRemote() {
        launch(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(fit());
    }

    /**
     * Marks the rate prompt as not yet answered and its time as passed, so the next back press
     * offers it.
     */
    void rateDue() {
        prefs.edit().putBoolean("rate", false).putLong("timeToRate", 0).commit();
    }

    /**
     * Back shows the rate prompt instead of finishing. The positive button stores rate as true and
     * opens the app's store page, and the next back finishes. On a second run the negative button
     * finishes and leaves rate false.
     */
    @Test
    public void backOffersRateWhenDue() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        pairedTv(tv, "");
        prefs.edit().putString("interfaceType", "1").commit();
        MainActivity activity = launch(false);
        rateDue();
        activity.onBackPressed();
        idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, rate.findViewById(R.id.about_body).getVisibility());
        assertFalse(activity.isFinishing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("rate", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=tv.remote.control.sonytv", store.getDataString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.destroy();
        activity = launch(false);
        rateDue();
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("rate", false));
    }

    /**
     * Sets first and STI relative to now, puts second just in the past and pushes settings_time
     * about 27.8 hours ahead (100,000,000 ms). Negative offsets therefore mean a time that has
     * already passed.
     */
    void adTimes(long first, long sti) {
        long now = new Date().getTime();
        prefs.edit().putBoolean("1.4.5", true).putLong("settings_time", now + 100000000L)
                .putLong("first", now + first).putLong("second", now - 1).putLong("STI", now + sti).commit();
    }

    @Test
    public void admobInterstitialAfterTheDelays() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        pairedTv(tv, "");
        prefs.edit().putString("interfaceType", "1").commit();
        // Worked cases: with first 1,000,000 ms (about 16.7 minutes) ahead, no ad shows. With
        // first passed but STI ahead, none shows either. Only with both passed is adsShown set.
        adTimes(1000000, 0);
        launch(false);
        assertFalse(prefs.getBoolean("adsShown", false));

        controller.destroy();
        adTimes(-1, 1000000);
        launch(false);
        assertFalse(prefs.getBoolean("adsShown", false));

        controller.destroy();
        adTimes(-1, -1);
        launch(false);
        assertTrue(prefs.getBoolean("adsShown", false));
        long now = new Date().getTime();
        // After the ad, STI is pushed more than 1,400,000 ms (about 23 minutes) ahead and ENI more
        // than 50,000 ms ahead.
        assertTrue(prefs.getLong("STI", 0) > now + 1400000L);
        assertTrue(prefs.getLong("ENI", 0) > now + 50000L);
    }

    @Test
    public void ironSourceInterstitialWithoutAdmob() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        pairedTv(tv, "");
        // With usea false the launch still sets adsShown, while IronSource reports no interstitial
        // ready afterwards.
        prefs.edit().putString("interfaceType", "1").putBoolean("usea", false).commit();
        adTimes(-1, -1);
        launch(false);
        assertTrue(prefs.getBoolean("adsShown", false));
        assertFalse(IronSource.isInterstitialReady());
    }

    @Test
    public void powerOffShowsReadyIronSourceAd() throws Exception {
        Tv tv = tv();
        pastFirstRun();
        wifi(true);
        pairedTv(tv, "");
        prefs.edit().putBoolean("useisend", true).commit();
        // The fake TV answers each request with a status of active.
        tv.answer = request -> new Answer(200, "{\"result\":[{\"status\":\"active\"}]}");
        // STI lies ahead, so launching alone shows no ad, although an IronSource interstitial is
        // loaded and ready.
        adTimes(-1, 1000000);
        launch(false);
        assertTrue(IronSource.isInterstitialReady());
        assertFalse(prefs.getBoolean("adsShown", false));
        tap(POWER);
        // Tapping power leads to adsShown being set, and the first IRCC request the TV received
        // carries the power code.
        await(() -> prefs.getBoolean("adsShown", false));
        assertTrue(tv.to("/sony/IRCC").get(0).body().contains(POWER_IRCC));
    }
}
