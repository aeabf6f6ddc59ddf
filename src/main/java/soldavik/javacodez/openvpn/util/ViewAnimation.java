package soldavik.javacodez.openvpn.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;

// Grows a section to its height or shrinks it away.
public class ViewAnimation {
    public interface AnimListener {
        void onFinish();
    }

    public static void expand(final View view, final AnimListener listener) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                if (listener != null) listener.onFinish();
            }
        });
    }

    public static void collapse(final View view) {
        animateHeight(view, view.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
    }

    private static void animateHeight(final View view, int from, int to, Animator.AnimatorListener end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(200);
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(end);
        animator.start();
    }

    public static void nestedScrollTo(final NestedScrollView scrollView, final View target) {
        scrollView.post(() -> scrollView.scrollTo(0, target.getBottom()));
    }
}
