package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under its shrunk name "c", with its builder "a"
 * and the builder's parameters "a.a". Only the members the app calls are here; they hand on to
 * android.app.AlertDialog. The builder's a(OnClickListener) sets the OK button.
 */
public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /** The builder's parameters: a is the context, l and n the negative button's text and listener. */
    public static class P {
        public final Context a;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        P(Context context) {
            a = context;
        }
    }

    public static class a {
        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        public a a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.title != null) {
                dialog.setTitle(a.title);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
