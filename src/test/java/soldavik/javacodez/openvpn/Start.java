/*
 * Reports rather than checks, with no assertion. Spinner items print by Name, as AppTest.selected
 * shows them, and Main's decor view is drawn after start has laid it out.
 */
package soldavik.javacodez.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import squadron.vpn.top.R;

// The app's start: Robolectric hosts Main through its lifecycle; this prints what the screen shows
// and writes a picture of it to target/main-screen.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void mainScreen() throws Exception {
        start();
        System.out.println("Status: " + text(R.id.status) + "\nConfig version: " + text(R.id.config_version));
        for (int id : new int[]{R.id.category_spin, R.id.server_list, R.id.network_list}) {
            StringBuilder items = new StringBuilder(main.getResources().getResourceEntryName(id) + ":");
            for (int i = 0; i < ((Spinner) view(id)).getCount(); i++) {
                Object item = ((Spinner) view(id)).getItemAtPosition(i);
                items.append(" ").append(item instanceof JSONObject ? ((JSONObject) item).optString("Name") : item);
            }
            System.out.println(items);
        }
        View screen = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw fill in real pixels, and setup made Main visible, so the
        // view has a size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // PNG is lossless and ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
    }
}
