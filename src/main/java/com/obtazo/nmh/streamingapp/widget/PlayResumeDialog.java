/*
 * Shows a full-width dialog with cancel and OK buttons and a "see more" link that opens
 * GoogleSubscriptionActivity, and passes button presses to a DialogInterface.OnClickListener set
 * by the caller. onCreateView styles the dialog window and inflates the layout. onViewCreated then
 * wires the buttons and the link. The listener is read at click time, so it may be set before or
 * after the dialog is shown.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.nmh.streamingapp.GoogleSubscriptionActivity;
import com.obtazo.nmh.streamingapp.R;

public class PlayResumeDialog extends DialogFragment{

    private Button mCancel;
    private Button mOk;
    private DialogInterface.OnClickListener mOnDialogClickListener;

    /**
     * One handler serves both buttons by comparing the clicked view's id: cancel reports
     * BUTTON_NEGATIVE and OK reports BUTTON_POSITIVE.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int buttonId = v.getId();
            if(buttonId == R.id.btnCancel) {
                if(mOnDialogClickListener != null) {
                    mOnDialogClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }
            }
            else if(buttonId == R.id.btnOk){
                if(mOnDialogClickListener != null) {
                    mOnDialogClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
                // OK closes the dialog whether or not a listener was set.
                dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        Window window = getDialog().getWindow();
        // The content view is passed only so the layout's root parameters resolve. attachToRoot is
        // false because the fragment adds the returned view itself.
        view = inflater.inflate(R.layout.dialog_play_resume,
                (ViewGroup)window.findViewById(android.R.id.content), false);
        // The transparent background lets the layout draw its own shape. The window spans the
        // screen's width but is only as tall as its content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancel = (Button)view.findViewById(R.id.btnCancel);
        mCancel.setOnClickListener(mOnClickListener);
        mOk = (Button)view.findViewById(R.id.btnOk);
        mOk.setOnClickListener(mOnClickListener);

        TextView txtMoreDetails = (TextView)view.findViewById(R.id.txtMoreDetails);
        // LinkBuilder makes each occurrence of the see_more string inside txtMoreDetails' text
        // clickable. A click starts the subscription screen without closing this dialog.
        Link btnGetMore = new Link(getString(R.string.see_more))
                .setTextColor(android.graphics.Color.parseColor("#007aff"))
                .setTextColorOfHighlightedLink(android.graphics.Color.parseColor("#0D3D0C"))
                .setHighlightAlpha(.4f)
                .setUnderlined(true)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent intent = new Intent(getContext(), GoogleSubscriptionActivity.class);
                        startActivity(intent);
                    }
                });
        LinkBuilder.on(txtMoreDetails).addLink(btnGetMore).build();

        // Back presses and outside taps close the dialog without calling the click listener, which
        // is only invoked from the two buttons.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void setOnDialogClickListener(DialogInterface.OnClickListener listener) {
        mOnDialogClickListener = listener;
    }
}
