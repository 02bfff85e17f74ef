/*
 * Shows the user agreement when the static MainActivity.protocolType is 1 and the privacy policy
 * for any other value; the text is chosen once in the constructor, so the type must be set before
 * each dialog is built.
 */
package com.evredex.mz;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The user agreement (MainActivity.protocolType 1) or the privacy policy (2); agreeing ticks the
 * start screen's check box.
 */
public class ProtocolDialog extends AlertDialog {

    public ProtocolDialog(final MainActivity activity) {
        super(activity);
        boolean agreement = MainActivity.protocolType == 1;
        setTitle(agreement ? R.string.protocol_user_title : R.string.protocol_privacy_title);
        setMessage(activity.getString(agreement ? R.string.protocol_user_text : R.string.protocol_privacy_text));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.protocol_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // LoginTest expects the login tap to be refused until this has run.
                activity.setCheckTipFrame();
            }
        });
    }
}
