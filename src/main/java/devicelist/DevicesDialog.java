/*
 * Builds the TV picker as an alert-dialog list over the given adapter and reports either the
 * picked position or Cancel to the listener.
 */
package devicelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListAdapter;

/**
 * The TV picker: lists the adapter's TVs under the title while the search goes on.
 */
public class DevicesDialog extends DialogFragment {

    /**
     * The position passed to onSelect indexes into the adapter set with setAdapter.
     */
    public interface Listener {

        void onSelect(int which);

        void onDismiss();
    }

    private ListAdapter adapter;
    private String title;
    private Listener listener;

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Adapter, title and listener must all be set before the dialog is created, because a tap
        // or Cancel calls the listener directly.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(adapter, (dialog, which) -> listener.onSelect(which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onDismiss())
                .create();
    }
}
