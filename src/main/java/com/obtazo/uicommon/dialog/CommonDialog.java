/*
 * Base dialog that keeps the context it was built with, plus four text views (title, content,
 * positive, negative) for subclasses to fill from their own layouts. The nested configuration
 * holds the four strings a subclass shows. They start empty, and the two button labels are taken
 * from string resources when a context is given.
 */
package com.obtazo.uicommon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.obtazo.commonandroid.R;

public class CommonDialog extends Dialog {

    protected Context mOwner;

    protected TextView mUITitle;
    protected TextView mUIContent;
    protected TextView mUIPositive;
    protected TextView mUINegative;

    public CommonDialog(Context context) {
        // Uses the library's common dialog style; the two-argument constructor lets callers pick
        // another style.
        super(context, R.style.NeroCommon_CommonDialogStyle);
        this.mOwner = context;
    }

    public CommonDialog(Context context, int style) {
        super(context, style);
        this.mOwner = context;
    }

    protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mOwner = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Activity getActivity() {
        // Returns null when no context was given or when it is not an Activity, such as an
        // application context.
        if (mOwner == null || !(mOwner instanceof Activity)) return null;

        return (Activity) mOwner;
    }

    public static class DialogConfiguration {

        public String Title;
        public String Content;
        public String PositiveContent;
        public String NegativeContent;

        public DialogConfiguration(Context context) {
            this.Title = "";
            this.Content = "";
            this.PositiveContent = "";
            this.NegativeContent = "";

            if (context != null) {
                this.PositiveContent = context.getString(R.string.common_Yes);
                this.NegativeContent = context.getString(R.string.common_No);
            }
        }
    }
}
