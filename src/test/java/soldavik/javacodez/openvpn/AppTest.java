/*
 * Base for the Robolectric tests of Main. Subclasses call start themselves, after setting up the
 * preferences, servers or properties that Main reads when it is created. The view helpers read
 * main, so they need start first. Background work reaches the paused main looper only when a
 * helper runs it, either once through idle or in timed steps through idleUntil.
 */
package soldavik.javacodez.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.blinkt.openvpn.core.ProfileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import squadron.vpn.top.R;

// What the tests share: Main started as Android starts it, and waits for what background threads post.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<Main> controller;
    Main main;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void start() throws Exception {
        Application app = app();
        // profiles outlive a test in Robolectric's process, as they outlive a run of the app
        for (de.blinkt.openvpn.VpnProfile p : ProfileManager.getInstance(app).getProfiles()) ProfileManager.getInstance(app).removeProfile(app, p);
        // setup takes Main through create, start, postCreate, resume and visible, so the views are
        // laid out when it returns.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void finish() {
        // Skipped when a test never started Main, or cleared controller after finishing Main
        // itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Runs up to 200 rounds of 50 ms real sleep plus 50 ms of looper time, about 10 seconds, then
     * fails and reports the status text.
     */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out; status: " + text(R.id.status));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String selected(int spinner) {
        Object item = ((Spinner) view(spinner)).getSelectedItem();
        // Server and network entries show by their Name; anything else shows through
        // String.valueOf, so no selection reads "null".
        return item instanceof JSONObject ? ((JSONObject) item).optString("Name") : String.valueOf(item);
    }

    void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        // Lets the selection listener, and whatever it posts, run before the caller reads the
        // results.
        idle();
    }
}
