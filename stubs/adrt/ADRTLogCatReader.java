// Stand-in for the AIDE IDE's logcat hook (adrt), which only the IDE provides: it does nothing here.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String debuggerPackage) {
    }
}
