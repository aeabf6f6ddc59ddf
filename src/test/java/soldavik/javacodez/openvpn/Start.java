package soldavik.javacodez.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import squadron.vpn.top.R;

// The app's start: Robolectric hosts Main through its lifecycle; this prints what the screen shows
// and writes a picture of it to target/main-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Status: " + ((TextView) main.findViewById(R.id.status)).getText());
        System.out.println("Config version: " + ((TextView) main.findViewById(R.id.config_version)).getText());
        for (int id : new int[]{R.id.category_spin, R.id.server_list, R.id.network_list}) {
            Spinner spinner = main.findViewById(id);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                items.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
                        .append(item instanceof org.json.JSONObject ? ((org.json.JSONObject) item).getString("Name") : item)
                        .append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            System.out.println(main.getResources().getResourceEntryName(id) + ":" + items);
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
