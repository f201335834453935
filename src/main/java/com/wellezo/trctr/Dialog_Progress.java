/*
 * A ProgressDialog preset with a wait message and cancellation turned off; its setter overrides
 * only forward to the superclass, so it behaves as a plain ProgressDialog otherwise.
 */
package com.wellezo.trctr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog_Progress extends ProgressDialog {

    public Dialog_Progress(Context context) {
        super(context);
        this.setMessage("Please wait...");
        // Back press cannot close it, so whoever shows it must call dismiss.
        setCancelable(false);
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    public void setMessage(CharSequence message) {
        super.setMessage(message);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

}
