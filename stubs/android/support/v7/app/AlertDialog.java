package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stands in for the Android Support Library's AlertDialog (shrunk twin: {@link c}), whose Builder
 * this project calls by shrunk names; written from those calls, done by the framework's
 * AlertDialog. The builder fills in its dialog as it goes; B and D let the twin's builder return
 * its own types.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder<B extends Builder<B, D>, D extends AlertDialog> {
        private final D dialog;

        @SuppressWarnings("unchecked")
        public Builder(Context context) {
            this((D) new AlertDialog(context));
        }

        protected Builder(D dialog) {
            this.dialog = dialog;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        /** Title. */
        public B a(int title) {
            dialog.setTitle(title);
            return self();
        }

        /** Content view. */
        public B a(View view) {
            dialog.setView(view);
            return self();
        }

        /** Message. */
        public B b(CharSequence message) {
            dialog.setMessage(message);
            return self();
        }

        /** Positive button; the call gives no label, so it is the framework's "OK". */
        public B a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return self();
        }

        /** Negative button; the call gives no label, so it is the framework's "Cancel". */
        public B b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return self();
        }

        public B a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return self();
        }

        /** Create. */
        public D c() {
            return dialog;
        }
    }
}
