/*
 * Tests of Main's screen with no connection made: what it shows at start, the spinners and the
 * OpenVPN profiles they create, the account and payload dialogs, and the menus. No test saves a
 * server config, so the names and counts come from the one the app has by default. Each test calls
 * start after setting any preference or label it needs.
 */
package soldavik.javacodez.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.*;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import soldavik.javacodez.openvpn.sshcore.SSHTunnelCore;
import soldavik.javacodez.openvpn.util.ConfigUtil;
import squadron.vpn.top.R;

public class MainTest extends AppTest {
    @Test
    public void startShowsSavedAccountAndFirstCategory() throws Exception {
        // commit writes at once, so Main reads these values when start creates it.
        prefs().edit().putString("VPN_USERNAME", "user").putString("VPN_PASSWORD", "pass").putString("OPENVPN_STATUS", "Not connected").commit();
        start();
        assertEquals("Not connected", text(R.id.status));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("user", text(R.id.vpn_username));
        assertEquals("pass", text(R.id.vpn_password));
        assertEquals("PREMIUM", selected(R.id.category_spin));
        assertEquals(2, ((Spinner) view(R.id.server_list)).getCount());
        assertEquals("Direct", selected(R.id.network_list));
        assertEquals("1.0", text(R.id.config_version));
    }

    @Test
    public void changedLabelShowsWarning() throws Exception {
        // A label other than the app's own makes Main show this warning at start.
        app().getApplicationInfo().nonLocalizedLabel = "Other VPN";
        start();
        assertEquals("WARNING! APP MODIFIED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void categoryShowsItsServersWithProfilesAndRemembersChoice() throws Exception {
        start();
        // A second server is chosen, so that returning to this category can show the choice was
        // remembered.
        select(R.id.server_list, 1);
        select(R.id.category_spin, 1);
        assertEquals("Local VIP", selected(R.id.server_list));
        // The category switch created an OpenVPN profile named after the server with a suffix, and
        // it holds the server's IP.
        assertEquals("127.0.0.3", ProfileManager.getInstance(main).getProfileByName("Local VIP-VIP").mConnections[0].mServerName);
        select(R.id.category_spin, 0);
        assertEquals("Local Premium 2", selected(R.id.server_list));
        // The count covers both categories visited, with the first one visited twice.
        assertEquals(3, ProfileManager.getInstance(main).getProfiles().size());
    }

    @Test
    public void destroyEndsTimersGraphThreadAndSshListener() throws Exception {
        start();
        // Pausing and resuming first means that whatever resume starts must also end on destroy.
        controller.pause().resume();
        finish();
        // Cleared so AppTest's @After does not destroy Main again.
        controller = null;
        // Gives the stopping threads time to end before the thread list is read.
        Thread.sleep(1500);
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().equals("started") || t.getName().startsWith("Timer-"));
        // listener is private and static, so it is read by reflection with a null target.
        java.lang.reflect.Field listener = SSHTunnelCore.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertNull(listener.get(null));
    }

    @Test
    public void networkAndPayloadToggleRestored() throws Exception {
        // The key joins USE_PAYLOAD and the server name with no separator, turning on the custom
        // payload for Local Premium 1 before Main reads it.
        prefs().edit().putBoolean("USE_PAYLOADLocal Premium 1", true).commit();
        start();
        select(R.id.network_list, 1);
        assertTrue(((ToggleButton) view(R.id.custom_payload)).isChecked());
        // A new Main must restore the network from what the first one saved.
        finish();
        start();
        assertEquals("Keep-Alive", selected(R.id.network_list));
    }

    @Test
    public void connectionTypeSwitchesNetworks() throws Exception {
        start();
        ((RadioButton) view(R.id.type_ssh_ssl)).setChecked(true);
        assertEquals("Local TLS", selected(R.id.network_list));
        assertEquals(2, ConfigUtil.getInstance(main).getConnectionType());
        ((RadioButton) view(R.id.type_ssh)).setChecked(true);
        assertEquals("Direct", selected(R.id.network_list));
    }

    @Test
    public void accountSectionExpandsAndSaves() throws Exception {
        start();
        view(R.id.bt_toggle_input).performClick();
        // Expanding animates the toggle's rotation, so the looper is advanced until the rotation
        // reaches 180.
        idleUntil(() -> view(R.id.bt_toggle_input).getRotation() == 180);
        assertEquals(View.VISIBLE, view(R.id.lyt_expand_input).getVisibility());
        ((EditText) view(R.id.vpn_username)).setText("alice");
        view(R.id.bt_save_input).performClick();
        idleUntil(() -> view(R.id.lyt_expand_input).getVisibility() == View.GONE);
        assertEquals("alice", prefs().getString("VPN_USERNAME", ""));
    }

    @Test
    public void customPayloadSavedEmptyRefusedCancelUnchecks() throws Exception {
        start();
        view(R.id.custom_payload).performClick();
        Dialog custom = dialog();
        // Saving with the field empty only shows a toast.
        custom.findViewById(R.id.custom_btn_save).performClick();
        assertEquals("Payload is empty!", toast());
        ((EditText) custom.findViewById(R.id.custom_payload_input)).setText("GET / HTTP/1.1[crlf][crlf]");
        custom.findViewById(R.id.custom_btn_save).performClick();
        assertEquals("GET / HTTP/1.1[crlf][crlf]", ConfigUtil.getInstance(main).getPayload());
        // The first click unchecks the toggle. The second checks it and opens a new dialog, whose
        // Cancel leaves the toggle unchecked.
        view(R.id.custom_payload).performClick();
        view(R.id.custom_payload).performClick();
        dialog().findViewById(R.id.custom_btn_cancel).performClick();
        assertFalse(((ToggleButton) view(R.id.custom_payload)).isChecked());
    }

    @Test
    public void generatorFillsPayloadRefusesEmptyHostCancelUnchecks() throws Exception {
        start();
        view(R.id.custom_payload).performClick();
        Dialog custom = dialog();
        custom.findViewById(R.id.custom_btn_advance).performClick();
        android.support.v7.app.AlertDialog generator = generator();
        // An empty host is refused with a toast, and the generator stays open.
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Host is empty!", toast());
        ((EditText) generator.findViewById(R.id.generator_host)).setText("free.example.net");
        ((Spinner) generator.findViewById(R.id.generator_method)).setSelection(1);
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("GET [host_port] HTTP/1.1[crlf]Host: free.example.net[crlf]X-Online-Host: free.example.net[crlf][crlf]",
                ((EditText) custom.findViewById(R.id.custom_payload_input)).getText().toString());
        assertTrue(((ToggleButton) view(R.id.custom_payload)).isChecked());
        custom.findViewById(R.id.custom_btn_advance).performClick();
        generator().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs what Cancel posted before the toggle is read.
        idle();
        assertFalse(((ToggleButton) view(R.id.custom_payload)).isChecked());
    }

    // Main shows the payload dialog again over the generator
    private static android.support.v7.app.AlertDialog generator() {
        // All shown dialogs are scanned, because the latest one may be the payload dialog.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.generator_host) != null) return (android.support.v7.app.AlertDialog) d;
        return null;
    }

    @Test
    public void menusOpenLinkRulesAboutAndExit() throws Exception {
        start();
        view(R.id.bmb).performClick();
        // Boom menu entry 1 opens a link through an activity; entry 2 shows the about dialog.
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        assertEquals("https://www.example.com/squadron-vpn", shadowOf(main).getNextStartedActivity().getDataString());
        view(R.id.bmb).performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(2);
        assertEquals("Squadron-VPN\u2122", ((TextView) dialog().findViewById(R.id.developer)).getText().toString());
        ((BottomNavigationView) view(R.id.bottom_navi)).setSelectedItemId(R.id.admin1);
        // The first bottom item only shows a toast.
        assertEquals("Rules and Regulations", toast());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertNotNull(dialog().findViewById(R.id.developer));
        ((BottomNavigationView) view(R.id.bottom_navi)).setSelectedItemId(R.id.menu_exit);
        assertTrue(main.isFinishing());
    }
}
