/*
 * Reads the three lists of the server config, binds to InjectorService so the activity can stop
 * it, and imports a config file picked from storage. Each list getter calls Util.getConfig, which
 * parses the config again on every call. The binding keeps two pieces of state: bound records
 * whether bindService succeeded, and injectorService is set only once the connection callback
 * hands over the local binder. An import is checked with JsonManager.checkConfig before it is
 * saved, so a rejected file leaves the stored config as it was.
 */
package soldavik.javacodez.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;

import soldavik.javacodez.openvpn.json.JsonManager;
import soldavik.javacodez.openvpn.openvpncore.InjectorService;
import soldavik.javacodez.openvpn.util.Util;

// The activity base of Main: the server config's lists, the binding to InjectorService and the offline import.
public class MainBase extends AppCompatActivity {
    private InjectorService injectorService;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The instanceof check keeps a binder of any other kind from being cast, which leaves
            // injectorService null.
            if (service instanceof InjectorService.LocalBinder)
                injectorService = ((InjectorService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            injectorService = null;
        }
    };

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public JSONArray getServersArray() throws Exception {
        return Util.getConfig(this).getJSONArray("Servers");
    }

    public JSONArray getNetworksArray() throws Exception {
        return Util.getConfig(this).getJSONArray("Networks");
    }

    public JSONArray getSSLNetworksArray() throws Exception {
        return Util.getConfig(this).getJSONArray("SSLNetworks");
    }

    public void doBind() {
        // bound takes the result of bindService, so a failed bind leaves it false and the next
        // doBind tries again.
        if (!bound) bound = bindService(new Intent(this, InjectorService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbind() {
        // unbindService runs only after a bind succeeded, and bound is cleared either way.
        if (bound) unbindService(connection);
        bound = false;
    }

    // stops what Connect started for the checked connection type
    public void stopVPN(int connectionType) {
        // This does nothing until the connection callback has delivered the service, or after the
        // service was disconnected.
        if (injectorService != null) injectorService.stop();
    }

    // applies a server config file picked for the offline update
    public void startImport(Context context, String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            String config = Util.read(in);
            // checkConfig throws on a text that is not a server config, so the save on the next
            // line is reached only for an accepted one.
            String version = JsonManager.checkConfig(config);
            JsonManager.saveConfig(context, config);
            ((JsonManager.ServerUpdate.OnUpdateListener) context).onShowUpdate(version);
        } catch (Exception e) {
            // Every failure ends here with its message: an unreadable path, bad JSON, a missing
            // list or Version, a failed write, or a context that does not implement
            // OnUpdateListener.
            showToast("Invalid server config: " + e.getMessage());
        }
    }
}
