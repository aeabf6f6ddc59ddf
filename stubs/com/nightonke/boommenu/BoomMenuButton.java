// Stand-in for the BoomMenu library: a button that lists its entries
// in a dialog when tapped and tells the listener which one was chosen.
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.HamButton;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends Button {
    private final List<HamButton.Builder> builders = new ArrayList<>();
    private OnBoomListenerAdapter listener;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Menu");
        setOnClickListener(v -> showButtons());
    }

    public void addBuilder(HamButton.Builder builder) { builders.add(builder); }

    public void setOnBoomListener(OnBoomListenerAdapter listener) { this.listener = listener; }

    /**
     * BoomMenu shows animated buttons; this stub lists each entry's text and subtext in a plain
     * AlertDialog.
     */
    private void showButtons() {
        CharSequence[] titles = new CharSequence[builders.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = builders.get(i).normalText + "\n" + builders.get(i).subNormalText;
        new AlertDialog.Builder(getContext()).setItems(titles, (dialog, which) -> {
            if (listener != null) listener.onClicked(which, new BoomButton(which));
        }).show();
    }
}
