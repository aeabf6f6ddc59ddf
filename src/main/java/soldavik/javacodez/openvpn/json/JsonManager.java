/*
 * Handles the server config and the account data fetched over HTTP. checkConfig is the one
 * validity test used both by the network update and by MainBase's file import, and saveConfig
 * writes the accepted text into the files dir, where Util.getConfig reads it in place of the
 * shipped default. ServerUpdate and ServerDuration each fetch on a new thread and report back
 * through post, so their listeners and toasts run on the main thread. Each needs its listener set
 * before start.
 */
package soldavik.javacodez.openvpn.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import soldavik.javacodez.openvpn.util.Util;

public class JsonManager {
    private static void post(Runnable runnable) {
        // A new Handler on the main looper per call lets worker threads hand work to the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // the version of a server config; refuses a text that is not one
    public static String checkConfig(String config) throws JSONException {
        JSONObject json = new JSONObject(config);
        // The returned arrays are discarded: getJSONArray throws when a key is missing or is not
        // an array, so a config without any of the three lists is refused.
        json.getJSONArray("Servers");
        json.getJSONArray("Networks");
        json.getJSONArray("SSLNetworks");
        return json.getString("Version");
    }

    public static void saveConfig(Context context, String config) throws IOException {
        // FileOutputStream without append replaces the whole file, so no part of an older config
        // survives.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), Util.SERVERS_FILE))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String fetch(String url) throws IOException {
        // getInputStream throws an IOException for an HTTP error status such as 404, so callers
        // see a failed request as an exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return Util.read(in);
        } finally {
            connection.disconnect();
        }
    }

    // true when version a is after version b, compared number by number ("1.10" is after "1.9")
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0"; a part that is not a number
            // throws NumberFormatException. For example "1.10" against "1.9": 1 equals 1, then 10
            // is greater than 9, so the result is true.
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0, q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) return p > q;
        }
        // Equal versions are not newer, so the same config is not saved again.
        return false;
    }

    public static class ServerUpdate {
        public interface OnUpdateListener {
            void onShowUpdate(String version);

            void onNoUpdateAvailable(String version);
        }

        private final Context context;
        private String url;
        private OnUpdateListener listener;

        public ServerUpdate(Context context) {
            this.context = context;
        }

        public void setURL(String url) {
            this.url = url;
        }

        public void setUpdateListener(OnUpdateListener listener) {
            this.listener = listener;
        }

        // a newer config is saved as Servers.js and offered; the system property "update.url" points it elsewhere
        public void start() {
            new Thread(() -> {
                try {
                    // The property is read on each start, and the url from setURL applies only
                    // when it is not set.
                    String config = fetch(System.getProperty("update.url", url));
                    String version = checkConfig(config);
                    // getConfigVersion gives "0" when the stored config cannot be read, so any
                    // fetched version above zero counts as newer.
                    String current = Util.getConfigVersion(context);
                    if (isNewer(version, current)) {
                        // The config is saved before the listener is told, so a listener that
                        // reloads the lists sees the new one.
                        saveConfig(context, config);
                        post(() -> listener.onShowUpdate(version));
                    } else post(() -> listener.onNoUpdateAvailable(current));
                } catch (Exception e) {
                    // This also catches a version that is not numeric, since isNewer then throws
                    // NumberFormatException.
                    post(() -> Toast.makeText(context, "Update failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }).start();
        }
    }

    public static class ServerDuration {
        public interface DurationListener {
            void onShowDuration(Duration duration);

            void onError(String error_message);
        }

        public static class Duration {
            /**
             * priv holds the JSON key "private", which is a reserved word in Java.
             */
            public String premium, vip, priv;
        }

        // the web panel's duration page; the system property "panel.url" points it elsewhere
        public static final String PANEL_URL = "https://panel.example.com/api/duration";
        private DurationListener listener;
        /**
         * Both default to empty, so a start without setUserPass sends empty parameters.
         */
        private String username = "", password = "";

        public void setListener(DurationListener listener) {
            this.listener = listener;
        }

        public void setUserPass(String username, String password) {
            this.username = username;
            this.password = password;
        }

        // asks the panel for the account's three durations: {"premium": .., "vip": .., "private": ..}
        public void start() {
            // The URL is built on the calling thread, so a later setUserPass does not change a
            // request already running, and encoding keeps an & or = in a value from splitting the
            // query.
            final String url = System.getProperty("panel.url", PANEL_URL) + "?username=" + URLEncoder.encode(username)
                    + "&password=" + URLEncoder.encode(password);
            new Thread(() -> {
                try {
                    JSONObject json = new JSONObject(fetch(url));
                    Duration duration = new Duration();
                    // getString throws when any of the three keys is missing, which sends the
                    // whole reply to onError.
                    duration.premium = json.getString("premium");
                    duration.vip = json.getString("vip");
                    duration.priv = json.getString("private");
                    post(() -> listener.onShowDuration(duration));
                } catch (Exception e) {
                    post(() -> listener.onError("Pricing unavailable: " + e.getMessage()));
                }
            }).start();
        }
    }
}
