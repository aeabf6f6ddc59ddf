/*
 * Shows a dialog in which the user enters a host and picks a request method, builds a payload from
 * them and stores it in ConfigUtil, where InjectorService reads it. setCancelListener and
 * setVpnProfile must be called before show, because the title reads the profile's name and the
 * cancel paths and the Generate button call the listener. The listener gets true when the dialog
 * closes without a payload and false after one was stored.
 */
package soldavik.javacodez.openvpn.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.blinkt.openvpn.VpnProfile;

import soldavik.javacodez.openvpn.util.ConfigUtil;
import squadron.vpn.top.R;

// The payload generator: a host and a request method make a payload in the injector's placeholder form.
public class GeneratorHelper {
    public interface CancelListener {
        void onCancel(boolean cancel);
    }

    private static final String[] METHODS = {"CONNECT", "GET", "POST", "PUT", "HEAD"};
    private final Context context;
    private CancelListener listener;
    private VpnProfile profile;

    public GeneratorHelper(Context context) {
        this.context = context;
    }

    public void setCancelListener(CancelListener listener) {
        this.listener = listener;
    }

    public void setVpnProfile(VpnProfile profile) {
        this.profile = profile;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.generator, null);
        final EditText host = view.findViewById(R.id.generator_host);
        final Spinner method = view.findViewById(R.id.generator_method);
        method.setAdapter(new ArrayAdapter<>(context, R.layout.category_item, METHODS));
        // The positive button gets no listener here and its real one after show, because
        // AlertDialog's own button handler would dismiss the dialog; replacing it lets an empty
        // host keep the dialog open, and getButton only returns the button once the dialog is
        // shown.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Payload for " + profile.mName)
                .setView(view)
                .setPositiveButton("Generate", null)
                .setNegativeButton("Cancel", (d, which) -> listener.onCancel(true))
                .setOnCancelListener(d -> listener.onCancel(true))
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String h = host.getText().toString().trim();
            // The host is trimmed first, so a host made only of spaces is refused as well.
            if (h.isEmpty()) {
                Toast.makeText(context, "Host is empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            ConfigUtil.getInstance(context).setPayload(generate((String) method.getSelectedItem(), h));
            listener.onCancel(false);
            dialog.dismiss();
        });
    }

    // the injector fills [host_port] with the server's address and [crlf] with line ends
    private static String generate(String method, String host) {
        // For example GET with host example.com gives "GET [host_port] HTTP/1.1[crlf]Host:
        // example.com[crlf]X-Online-Host: example.com[crlf][crlf]", and the final pair of [crlf]
        // ends the request head.
        return method + " [host_port] HTTP/1.1[crlf]Host: " + host + "[crlf]X-Online-Host: " + host + "[crlf][crlf]";
    }
}
