/*
 * Shows each found UpnpDevice in a two-line platform row, with the friendly name above and the
 * host of its description URL below.
 */
package devicelist;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import upnp.UpnpDevice;

/**
 * The TVs found: each row shows the TV's friendly name and its address.
 */
public class DevicesAdapter extends ArrayAdapter<UpnpDevice> {

    public DevicesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the list's old row when one is given. The layout matches the constructor's, so
        // both text views exist.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        UpnpDevice device = getItem(position);
        // Only the host part of LOCATION is kept, without scheme, port or path. It also stands in
        // as the title when no friendly name was read.
        String address = Uri.parse(device.getLocation()).getHost();
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getFriendlyName() != null ? device.getFriendlyName() : address);
        ((TextView) row.findViewById(android.R.id.text2)).setText(address);
        return row;
    }
}
