/*
 * Gates the app's entry on the user's stored agreement. An earlier agreement sends the user
 * straight to SplashActivity. Otherwise the agreement dialog is shown, and the user's choice is
 * saved in SharedInfoService before the activity either proceeds or closes. The activity always
 * finishes itself, so it never stays in the back stack.
 */
package com.obtazo.nmh.streamingapp.statement.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.SplashActivity;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.statement.protocol.AgreementDialog;
import com.obtazo.nmh.streamingapp.statement.protocol.ICloseDlgListener;

public class ProtocolActivity extends Activity implements ICloseDlgListener {

    /**
     * Set in initProtocol and reused by the dialog callbacks to record the user's choice.
     */
    SharedInfoService shareInfoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
        // The window background is set before the dialog appears, so the area behind the dimmed
        // dialog shows the primary colour.
        Drawable background = ResourcesCompat.getDrawable(getResources(), R.color.statement_colorPrimary, null);
        getWindow().setBackgroundDrawable(background);
        initProtocol();
    }

    private void initProtocol() {
        shareInfoService = SharedInfoService.getInstance(this);
        // Only the stored flag decides whether the dialog appears, so the dialog is skipped once
        // agreement is saved.
        if (!shareInfoService.getIsAgree()) {
            AgreementDialog.startDialog(this, new AgreementDialog.AgreementDialogClickListener() {
                @Override
                public void onDialogCancelClick() {
                    // Saving false on cancel means the dialog is shown again on the next launch.
                    shareInfoService.setIsAgree(false);
                    finish();
                }

                @Override
                public void onDialogAgreeClick() {
                    shareInfoService.setIsAgree(true);
                    goToMainActivity();
                }
            });
        }else {
            goToMainActivity();
        }
    }

    /**
     * Finishing after starting SplashActivity takes this gate out of the back stack.
     */
    private void goToMainActivity() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * Closes the activity when a dialog asks its host to close.
     */
    @Override
    public void onCloseDlg() {
        finish();
    }
}
