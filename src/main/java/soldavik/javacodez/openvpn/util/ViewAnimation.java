/*
 * Fades views with 200 ms alpha animations. expand makes the view visible at alpha 0 before fading
 * it in and calls the listener at the end, and collapse fades it out and then sets GONE so it no
 * longer takes space.
 */
package soldavik.javacodez.openvpn.util;

import android.support.v4.widget.NestedScrollView;
import android.view.View;

// Fades a section in or out.
public class ViewAnimation {
    public interface AnimListener {
        void onFinish();
    }

    public static void expand(final View view, final AnimListener listener) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        // A null listener throws NullPointerException right here, because the method reference is
        // bound at once.
        view.animate().alpha(1).setDuration(200).withEndAction(listener::onFinish);
    }

    public static void collapse(final View view) {
        view.animate().alpha(0).setDuration(200).withEndAction(() -> view.setVisibility(View.GONE));
    }

    public static void nestedScrollTo(final NestedScrollView scrollView, final View target) {
        // Posted so that the target's bottom is read after pending layout.
        scrollView.post(() -> scrollView.scrollTo(0, target.getBottom()));
    }
}
