/*
 * Shows a modal, non-cancelable agreement dialog with a custom layout. The dialog text carries two
 * clickable phrases that open the licence and privacy pages in a viewing app. The Cancel and Agree
 * buttons report back through AgreementDialogClickListener. Agree dismisses the dialog itself,
 * while Cancel leaves dismissal to the caller.
 */
package com.obtazo.nmh.streamingapp.statement.protocol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.nmh.streamingapp.R;

public class AgreementDialog {

    /**
     * Targets of the two in-text links, opened through ACTION_VIEW intents.
     */
    private static final String eulaUrl = "https://login.streaming-vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=eula";
    private static final String privacyUrl = "https://login.streaming-vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=privacy";

    public static void startDialog(Context context, final AgreementDialogClickListener listener){
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.statement_dialog).create();
        // Showing the dialog first lets it build its default content, which setContentView below
        // then replaces with the custom layout.
        alertDialog.show();
        // Non-cancelable, so the back key and outside taps do nothing and the user must press one
        // of the two buttons.
        alertDialog.setCancelable(false);
        Window dialogWindow = alertDialog.getWindow();
        // The custom layout, sizing and click handlers are only set when the dialog has a window.
        if (dialogWindow != null) {
            dialogWindow.setContentView(R.layout.statement_dialog_intimate);
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Plain assignment replaces every flag already on the window, leaving only the
            // dim-behind flag.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.35f;
            dialogWindow.setAttributes(lp);
            final TextView privacyTip = dialogWindow.findViewById(R.id.tv_1);
            final TextView cancelBtn = dialogWindow.findViewById(R.id.tv_cancel);
            final Button agreeBtn = dialogWindow.findViewById(R.id.bt_agree);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open here; closing is left to the listener, which in
                    // ProtocolActivity finishes the activity.
                    listener.onDialogCancelClick();
                }
            });

            agreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog before the listener moves on, so it does not linger over
                    // the next screen.
                    alertDialog.cancel();
                    listener.onDialogAgreeClick();
                }
            });
            privacyTip.setText(R.string.statement_agreement_str);
            // Links must be applied after setText, because the link builder finds its phrases in
            // the text already in the view.
            setPolicyLink(privacyTip, context);
            // Without a link movement method, taps on the link spans would not reach their click
            // handlers.
            privacyTip.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void setPolicyLink(TextView textView, final Context context) {
        // Each link matches the phrase from its string resource inside the agreement text, so the
        // resource text must appear there for the link to show.
        Link termLink = new Link(context.getString(R.string.statement_term_replace))
                .setTextColor(Color.parseColor("#1AD1D1"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        onEULAClicked(context);
                    }
                });

        Link privacyLink = new Link(context.getString(R.string.statement_privacy_replace))
                .setTextColor(Color.parseColor("#1AD1D1"))
                .setHighlightAlpha(0.4f)
                .setUnderlined(false)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        onPrivateStatementClicked(context);
                    }
                });
        LinkBuilder.on(textView)
                .addLink(privacyLink)
                .addLink(termLink)
                .build();
    }

    /**
     * Opens the licence page in whatever app handles the VIEW action for the URL; startActivity
     * throws if no app can handle it.
     */
    private static void onEULAClicked(Context context){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(eulaUrl);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * Same as the licence handler but for the privacy page.
     */
    private static void onPrivateStatementClicked(Context context){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(privacyUrl);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * Callbacks for the two dialog buttons. Agree fires only after the dialog is closed; Cancel
     * fires while it is still showing.
     */
    public interface AgreementDialogClickListener{
        void onDialogCancelClick();
        void onDialogAgreeClick();
    }
}
