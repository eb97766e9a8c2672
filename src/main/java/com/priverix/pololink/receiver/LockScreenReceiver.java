/*
 * Broadcast receiver that puts a passcode prompt over the screen each time the screen turns on, if
 * the stored preference asks for one. A static flag, shared by every instance of the receiver in
 * the process, stops a second prompt from stacking on one that is still open. The flag is set when
 * a prompt is shown and cleared only when the typed passcode matches the stored one. Other
 * broadcast actions are ignored.
 */
package com.priverix.pololink.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.priverix.pololink.R;
import com.priverix.pololink.utils.PreferenceManager;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Static because the prompt outlives the onReceive call that opened it, and later broadcasts
     * must see that it is still showing.
     */
    private static boolean isOpenDialog;

    @Override
    public void onReceive(final Context context, Intent intent) {

        boolean passcodeScreen = PreferenceManager.getInstance(context).getPasscodeScreenVisibility();

        String intentAction = intent.getAction();

        if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
            // Both conditions must hold: the preference turns the feature on, and the flag stops a
            // repeated screen-on event from opening a duplicate prompt.
            if(!isOpenDialog && passcodeScreen) {
                passcodeScreenDialog(context);
                isOpenDialog = true;
            }
        }
    }

    /**
     *
     * Dialog for enter passcode
     */
    private void passcodeScreenDialog(final Context context) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_passcode);
        // Not cancelable, so the back key cannot close it; only a matching passcode dismisses it.
        dialog.setCancelable(false);

        final EditText passcode = (EditText) dialog.findViewById(R.id.passcodeInput);
        Button confirm = (Button) dialog.findViewById(R.id.loginWithPasscodeBtn);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty entry only shows a hint and keeps the prompt open.
                if(passcode.getText().toString().equals("")){
                    Toast.makeText(context, R.string.passcodeRequired, Toast.LENGTH_SHORT).show();
                }else {

                    String passcodeEntered = passcode.getText().toString();
                    String userPasscode = PreferenceManager.getInstance(context).getPassCode();

                    if (passcodeEntered.equals(userPasscode)) {
                        dialog.dismiss();
                        // Clearing the flag lets the next screen-on show a fresh prompt.
                        isOpenDialog = false;
                    } else {
                        Toast.makeText(context, R.string.wrongPasscode, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();
    }

}
