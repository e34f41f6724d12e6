package tv.remote.control.sonytv;

import tools.PairingDialog;

/**
 * Sends the PIN typed in PairingDialog off the UI thread: to accessControl when recursive,
 * else as the CERS (mode 3) Basic auth.
 */
public class PairingPinListener implements PairingDialog.Listener {

    private final MainActivity activity;
    private final boolean recursive;
    private final String regUrl;
    private final String deviceId;

    public PairingPinListener(MainActivity activity, boolean recursive, String regUrl, String deviceId) {
        this.activity = activity;
        this.recursive = recursive;
        this.regUrl = regUrl;
        this.deviceId = deviceId;
    }

    @Override
    public void onPin(String pin) {
        new Thread(() -> {
            if (recursive) {
                activity.registerAccess(regUrl, pin);
            } else {
                activity.sendBasicAuth(regUrl, deviceId, pin);
            }
        }).start();
    }
}
