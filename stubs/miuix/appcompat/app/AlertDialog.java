/*
 * Stand-in for the MIUI widget library's miuix.appcompat.app.AlertDialog and its Builder (outside
 * code that cannot be had): a platform AlertDialog with the members the screens call.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class AlertDialog extends android.app.AlertDialog {
    private int iconWidth;
    private int iconHeight;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TextView getMessageView() {
        return findViewById(android.R.id.message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View icon = findViewById(android.R.id.icon);
        if (icon != null && iconWidth > 0) {
            icon.getLayoutParams().width = iconWidth;
            icon.getLayoutParams().height = iconHeight;
            icon.requestLayout();
        }
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int iconId;
        private int iconWidth;
        private int iconHeight;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setIconSize(int width, int height) {
            this.iconWidth = width;
            this.iconHeight = height;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            dialog.iconWidth = iconWidth;
            dialog.iconHeight = iconHeight;
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
