/*
 * Builds a dialog with a numeric text field. OK passes the field's text, which may be empty, to
 * the listener, and Cancel only closes the dialog.
 */
package tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the PIN that the TV shows and hands it to the listener.
 */
public class PairingDialog extends DialogFragment {

    public interface Listener {

        void onPin(String pin);
    }

    private final Activity activity;
    private Listener listener;

    public PairingDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText pin = new EditText(activity);
        // The number input class brings up a digit keypad, but the PIN's length is not checked.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        // setListener must be called before OK is pressed, because the OK handler calls the
        // listener directly.
        return new AlertDialog.Builder(activity)
                .setTitle("Enter the PIN shown on the TV")
                .setView(pin)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onPin(pin.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
