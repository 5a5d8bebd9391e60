/*
 * Stand-in (outside code): the alert dialog builder that the app's code calls under the shrunk
 * name android.support.v7.app.c.a. Every call is handed on to the support library's real
 * android.support.v7.app.AlertDialog.Builder; the buttons say OK and Cancel.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** The builder's parameters that callers touch: a is the Context, f the title. */
    public static class b {
        public Context a;
        public CharSequence f;
    }

    public static class a {
        public final b a = new b();
        private final AlertDialog.Builder builder;

        public a(Context context) {
            a.a = context;
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog, titled from a.f. */
        public AlertDialog a() {
            builder.setTitle(a.f);
            return builder.create();
        }
    }
}
