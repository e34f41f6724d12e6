/*
 * Shows the menu options as a list dialog built from the MenuOption list, greying and blocking any
 * disabled one. It maps the chosen position to an action on the activity. setActivity and
 * setOptions must be called before the dialog is created.
 */
package tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import tv.remote.control.sonytv.MainActivity;
import tv.remote.control.sonytv.Prefs;

/**
 * The menu button's dialog, in R.array.menu_dialog order: search, fit, scroll, settings, about.
 * A disabled option is greyed and can't be chosen.
 */
public class MenuDialog extends DialogFragment {

    private MainActivity activity;
    private List<MenuOption> options;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setOptions(List options) {
        this.options = options;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each row shows its option's toString, which is the title.
        ArrayAdapter<MenuOption> adapter = new ArrayAdapter<MenuOption>(activity, android.R.layout.simple_list_item_1, options) {
            @Override
            public boolean isEnabled(int position) {
                // Makes the list refuse clicks on a disabled row.
                return getItem(position).isEnabled();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setEnabled(isEnabled(position));
                // isEnabled alone does not change a row's look, so a disabled row is also drawn at
                // 40% opacity.
                row.setAlpha(isEnabled(position) ? 1f : 0.4f);
                return row;
            }
        };
        return new AlertDialog.Builder(activity)
                .setAdapter(adapter, (dialog, which) -> choose(which))
                .create();
    }

    private void choose(int which) {
        // removed before the choice may recreate the activity, which would restore it
        dismiss();
        // Commits the dismissal now instead of later on the looper, so it is finished before the
        // chosen action runs.
        getFragmentManager().executePendingTransactions();
        // Positions follow the order of the options list, and any other value does nothing.
        switch (which) {
            case 0:
                activity.startSearch();
                break;
            case 1:
                activity.switchToFit();
                break;
            case 2:
                activity.switchToScroll();
                break;
            case 3:
                activity.startActivity(new Intent(activity, Prefs.class));
                break;
            case 4:
                MainActivity.showAbout(activity);
                break;
            default:
                break;
        }
    }
}
