package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog (obfuscated as c, its Builder as c.a): a
 * framework android.app.AlertDialog. Only the builder members the app calls.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** The callers do not show its role; it changes nothing. */
        public a a() {
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (view != null)
                dialog.setView(view);
            if (message != null)
                dialog.setMessage(message);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
