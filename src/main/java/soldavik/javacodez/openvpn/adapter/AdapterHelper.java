/*
 * Two ArrayAdapters over the category_item layout for spinners. NetworkAdapter shows its strings
 * as they are. ServerAdapter keeps each server's JSON object as the item, so the selected item
 * carries all of its fields, and it relabels both the closed view and the drop-down rows with the
 * object's Name.
 */
package soldavik.javacodez.openvpn.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import squadron.vpn.top.R;

// The spinners' adapters: networks by name, servers as their JSON objects shown by Name.
public class AdapterHelper {
    public static class NetworkAdapter extends ArrayAdapter<String> {
        public NetworkAdapter(Context context, List<String> networks) {
            super(context, R.layout.category_item, networks);
        }
    }

    public static class ServerAdapter extends ArrayAdapter<JSONObject> {
        public ServerAdapter(Context context, List<JSONObject> servers) {
            super(context, R.layout.category_item, servers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return named(position, super.getView(position, convertView, parent));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return named(position, super.getDropDownView(position, convertView, parent));
        }

        private View named(int position, View view) {
            ((TextView) view).setText(getItem(position).optString("Name"));
            return view;
        }
    }
}
