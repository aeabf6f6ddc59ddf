/*
 * Each test gets a fresh HTTP server on this machine, which answers every path with the current
 * body and code. The update.url and panel.url properties are set to it before start creates Main.
 * Tests choose an option from the update dialog or the boom menu, then wait on Main's dialog
 * message, toast or fields.
 */
package soldavik.javacodez.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.BottomNavigationView;
import android.widget.Button;
import android.widget.TextView;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import squadron.vpn.top.R;

// The server config's updates, online and from a file, and the pricing dialog, against an HTTP server on this machine.
public class OnlineTest extends AppTest {
    /**
     * %s is the version. The config has one server and one network, so the spinners show them once
     * it is applied.
     */
    static final String CONFIG = "{\"Version\":\"%s\",\"Servers\":[{\"Name\":\"New\",\"Category\":\"PREMIUM\",\"IP\":\"127.0.0.9\",\"Port\":\"1194\"}],"
            + "\"Networks\":[{\"Name\":\"NewNet\",\"Payload\":\"\"}],\"SSLNetworks\":[]}";
    HttpServer http;
    volatile int code = 200;
    volatile String body;

    @Before
    public void server() throws Exception {
        // Port 0 picks a free port; backlog 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // body is read on each request, so a test sets it before triggering a fetch.
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        System.setProperty("update.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/servers");
        System.setProperty("panel.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/duration");
        start();
    }

    @After
    public void stopServer() {
        http.stop(0);
        // Cleared because system properties outlive the test in the same JVM.
        System.clearProperty("update.url");
        System.clearProperty("panel.url");
    }

    void update(int option) {
        ((BottomNavigationView) view(R.id.bottom_navi)).setSelectedItemId(R.id.menu_update);
        ((AlertDialog) dialog()).getListView().performItemClick(null, option, 0);
    }

    String message() {
        TextView message = dialog().findViewById(android.R.id.message);
        // Empty until a dialog with a message shows, so idleUntil keeps polling.
        return message == null ? "" : message.getText().toString();
    }

    void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void newerConfigOfferedAndApplied() throws Exception {
        body = String.format(CONFIG, "1.1");
        update(0);
        // 1.1 is newer than the 1.0 that Main had, so Main offers the update.
        idleUntil(() -> message().contains("Update is Available"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("New", selected(R.id.server_list));
        assertEquals("NewNet", selected(R.id.network_list));
    }

    @Test
    public void sameVersionOrFailedFetchChangesNothing() throws Exception {
        body = String.format(CONFIG, "1.0");
        update(0);
        idleUntil(() -> message().endsWith("Server Version is 1.0"));
        // A 404 makes the fetch fail; neither the same version nor the failure writes Servers.js.
        code = 404;
        update(0);
        idleUntil(() -> toast().startsWith("Update failed"));
        assertFalse(new File(main.getFilesDir(), "Servers.js").exists());
    }

    @Test
    public void offlineImportAppliedOtherFilesRefused() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = main.getCacheDir();
        Files.writeString(new File(dir, "servers.txt").toPath(), String.format(CONFIG, "0.1"));
        Files.writeString(new File(dir, "broken.js").toPath(), "{\"Version\":\"2.0\"}");
        Files.writeString(new File(dir, "servers.js").toPath(), String.format(CONFIG, "0.1"));
        // The files are picked in turn: a wrong extension, then a .js with no Servers, then a
        // valid config.
        for (String name : new String[]{"servers.txt", "broken.js", "servers.js"}) {
            update(1);
            FilePickerDialog picker = (FilePickerDialog) dialog();
            picker.markFiles(List.of(new File(dir, name).getPath()));
            ((Button) picker.findViewById(com.github.angads25.filepicker.R.id.select)).performClick();
        }
        // showedToast searches every toast shown, not just the latest one.
        assertTrue(ShadowToast.showedToast("The file extension must end with .js"));
        assertTrue(ShadowToast.showedToast("Invalid server config: No value for Servers"));
        // The valid file's version 0.1 is older than 1.0 yet is still offered; confirming applies
        // it.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("New", selected(R.id.server_list));
    }

    @Test
    public void pricingShowsDurationsOrFallback() throws Exception {
        body = "{\"premium\":\"30 days\",\"vip\":\"15 days\",\"private\":\"7 days\"}";
        view(R.id.bmb).performClick();
        // Entry 3 of the boom menu opens pricing, which fetches the durations.
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(3);
        Dialog pricing = dialog();
        idleUntil(() -> ((TextView) pricing.findViewById(R.id.vip_duration)).getText().toString().equals("15 days"));
        code = 500;
        pricing.findViewById(R.id.refresh_duration).performClick();
        // On a 500, the fields fall back to fixed prices and a toast says why.
        idleUntil(() -> ((TextView) pricing.findViewById(R.id.private_duration)).getText().toString().equals("270Php/Month"));
        assertTrue(toast().startsWith("Pricing unavailable"));
    }
}
