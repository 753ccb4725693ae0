/*
 * Builds and shows a modal upgrade prompt with a title, a message and two buttons, filling in
 * default strings for any left empty. onCreate inflates the layout, fills in defaults, binds the
 * views and then wires the clicks, in that order. The positive button calls Utility.TriggerUpgrade
 * and dismisses, and the negative button dismisses, unless a caller supplied listeners, which then
 * replace that behaviour. The static showDefault only opens the dialog for users whose purchase
 * type is Free, and keeps a reference that isBeingShowed reads.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.Utility;

public class UpgradeDialog extends Dialog {
    private TextView mUITitle = null;
    private String mTitle = null;
    private TextView mUIContent = null;
    private String mContent = null;
    
    private boolean mIsActionForPro = true;
    
    private TextView mUIPositive = null;
    private String mPositiveContent = null;
    
    private TextView mUINegative = null;
    private String mNegativeContent = null;
    
    private DialogInterface.OnClickListener mPositiveOnClickListener = null;
    private DialogInterface.OnClickListener mNegativeOnClickListener = null;
    
    /**
     * Holds the dialog most recently created by showDefault; dialogs built directly with a
     * constructor are not tracked here.
     */
    private static UpgradeDialog upgradeDialog = null;
    
    public UpgradeDialog(Context context) {
        super(context, R.style.upgradeDialog);
    }
    
    public UpgradeDialog(Context context, String title, String content) {
        this(context);
        
        mTitle = title;
        mContent = content;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_upgrade);
        setCanceledOnTouchOutside(false);
        
        // Defaults must be filled before initUI reads the fields, and setContentView must come
        // first so that findViewById finds the views.
        initDefault();
        
        initUI();
        
        initEvent();
    }
    
    private void initDefault() {
        mIsActionForPro = true;
        
        // A null or empty title falls back to the join-now string; the content below falls back
        // the same way.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getContext().getString(R.string.join_vip_now);
        }
        
        mPositiveContent = getContext().getString(R.string.Join);
        
        if (TextUtils.isEmpty(mContent)) {
            mContent = getContext().getString(R.string.upgrade_content_enable_advanced_features);
        }
    }
    
    private void initUI() {
        mUITitle = (TextView)findViewById(R.id.txtTitle);
        // Empty fields leave the layout's own text in place, so the negative button shows its
        // layout label unless setNegativeButton supplied text.
        if (!TextUtils.isEmpty(mTitle)) {
            mUITitle.setText(mTitle);
        }
        
        mUIContent = (TextView)findViewById(R.id.txtContent);
        if (!TextUtils.isEmpty(mContent)) {
            mUIContent.setText(mContent);
        }
        
        mUIPositive = (TextView)findViewById(R.id.btnPositive);
        if (!TextUtils.isEmpty(mPositiveContent)) {
            mUIPositive.setText(mPositiveContent);
        }
        
        mUINegative = (TextView)findViewById(R.id.btnNegative);
        if (!TextUtils.isEmpty(mNegativeContent)) {
            mUINegative.setText(mNegativeContent);
        }
    }
    
    private void initEvent() {
        mUIPositive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A supplied positive listener fully replaces the upgrade path, and the dialog is
                // not dismissed here, so that listener must dismiss it if needed.
                if (mPositiveOnClickListener != null) {
                    mPositiveOnClickListener.onClick(UpgradeDialog.this, BUTTON_POSITIVE);
                    return;
                }
                
                if (mIsActionForPro) {
                    upgradeForProVersion();
                } else {
                    upgradeForFreeVersion();
                }
            }
        });
        
        mUINegative.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Without a listener the negative button only closes the dialog; with one, closing
                // is left to the listener.
                if (mNegativeOnClickListener != null) {
                    mNegativeOnClickListener.onClick(UpgradeDialog.this, BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
    }
    
    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Null text keeps the current label, while a null listener brings back the default dismiss
        // behaviour.
        if (text != null) {
            mNegativeContent = text.toString();
            mUINegative.setText(mNegativeContent);
        }
        
        mNegativeOnClickListener = listener;
    }
    
    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        if (text != null) {
            mPositiveContent = text.toString();
        }
        
        mPositiveOnClickListener = listener;
    }
    
    private void upgradeForFreeVersion() {
        Utility.TriggerUpgrade(getContext());       
        dismiss();
    }
    
    private void upgradeForProVersion() {
        Utility.TriggerUpgrade(getContext());
        dismiss();
    }
    
    /**
     * Returns without showing anything for a null activity or any purchase type other than Free;
     * each call builds a new dialog and replaces the static reference without dismissing the
     * previous one.
     */
    public static void showDefault(Activity context, String title, String content) {
        if (context == null) {
            return;
        }
        
        if (InAppBillingStateManager.PurchaseType.Free != InAppBillingStateManager.getInstance().getPurchaseType()) {
            return;
        }
        
        upgradeDialog = new UpgradeDialog(context, title, content);
        upgradeDialog.show();
    }
    
    public static boolean isBeingShowed() {
        // Gives false when showDefault never created a dialog, otherwise reports whether that
        // latest dialog is still on screen.
        if (upgradeDialog != null) {
            return upgradeDialog.isShowing();
        }
        
        return false;
    }
}
