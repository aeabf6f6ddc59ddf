/*
 * Helpers for loading the server config, reading a stream as UTF-8 text and setting up the bottom
 * navigation. getConfig and getConfigVersion read and parse the config from storage on each call,
 * with no caching.
 */
package soldavik.javacodez.openvpn.util;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.design.bottomnavigation.LabelVisibilityMode;

import org.json.JSONObject;

import java.io.*;

import squadron.vpn.top.R;

public class Util {
    public static final String SERVERS_FILE = "Servers.js";

    // the server config: an update saved in the files dir, else the shipped default
    public static JSONObject getConfig(Context context) throws Exception {
        File update = new File(context.getFilesDir(), SERVERS_FILE);
        // Once Servers.js exists it is used every time, and the raw resource is read only while
        // there is none; try-with-resources closes either stream.
        try (InputStream in = update.exists() ? new FileInputStream(update) : context.getResources().openRawResource(R.raw.servers)) {
            return new JSONObject(read(in));
        }
    }

    public static String getConfigVersion(Context context) {
        try {
            return getConfig(context).getString("Version");
        } catch (Exception e) {
            // "0" when the config cannot be read or has no Version, so ServerUpdate treats any
            // fetched version above zero as newer.
            return "0";
        }
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        // Decoding only after the whole stream is buffered keeps a multi-byte character from being
        // split at a buffer boundary.
        return out.toString("UTF-8");
    }

    // every item keeps its label and none shifts when selected
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
