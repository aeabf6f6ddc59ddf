// Stand-in for the FancyAlertDialog library: a plain alert dialog.
package com.shashank.sony.fancydialoglib;

import android.app.Activity;
import android.app.AlertDialog;

public class FancyAlertDialog {
    public static class Builder {
        private final AlertDialog.Builder dialog;

        public Builder(Activity activity) { dialog = new AlertDialog.Builder(activity); }

        public Builder build() { return this; }

        public Builder setIcon(int icon, Icon visibility) {
            if (visibility == Icon.Visible) dialog.setIcon(icon);
            return this;
        }

        public Builder setTitle(String title) { dialog.setTitle(title); return this; }

        public Builder setMessage(String message) { dialog.setMessage(message); return this; }

        public Builder setPositiveButton(String text, FancyAlertDialogListener listener) {
            dialog.setPositiveButton(text, (d, which) -> listener.OnClick());
            return this;
        }

        /**
         * Ignored here; FancyAlertDialog animates the dialog with it.
         */
        public Builder setAnimation(Animation animation) { return this; }

        public Builder isCancellable(boolean cancellable) { dialog.setCancelable(cancellable); return this; }

        public void show() { dialog.show(); }
    }
}
