/*
 * Stand-in for the support library's obfuscated AlertDialog (android.support.v7.app.c) and its
 * Builder (c.a), which no served package holds. It is built on the framework's AlertDialog and has
 * only the members the app calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveLabel;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeLabel;
        private DialogInterface.OnClickListener negativeListener;
        private View view;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Keeps the dialog cancelable, the builder's default. */
        public a a() {
            return this;
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the positive button. */
        public a a(CharSequence label, DialogInterface.OnClickListener listener) {
            positiveLabel = label;
            positiveListener = listener;
            return this;
        }

        /** Sets the negative button. */
        public a b(CharSequence label, DialogInterface.OnClickListener listener) {
            negativeLabel = label;
            negativeListener = listener;
            return this;
        }

        /** Sets the positive button under the framework's OK label. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(context.getText(android.R.string.ok), listener);
        }

        /** Sets the negative button under the framework's Cancel label. */
        public a b(DialogInterface.OnClickListener listener) {
            return b(context.getText(android.R.string.cancel), listener);
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog without showing it. */
        public c b() {
            c dialog = new c(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveLabel != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveLabel, positiveListener);
            }
            if (negativeLabel != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeLabel, negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
