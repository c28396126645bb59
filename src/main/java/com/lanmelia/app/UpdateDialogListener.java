/*
 * Hands a dialog button click to one of two static MainActivity handlers, chosen by the action
 * code fixed at construction, and passes along the stored activity and update info plus the dialog
 * and clicked button.
 */
package com.lanmelia.app;

import android.content.DialogInterface;

import com.lanmelia.app.data.UpdateChecker;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final UpdateChecker.Info info;

    public UpdateDialogListener(MainActivity activity, UpdateChecker.Info info, int action) {
        this.action = action;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only action 0 reaches runIgnoreUpdate; every other value, not just 1, falls to
        // runUpdateDownload.
        switch (action) {
            case 0:
                MainActivity.runIgnoreUpdate(activity, info, dialog, which);
                return;
            default:
                MainActivity.runUpdateDownload(activity, info, dialog, which);
                return;
        }
    }
}
