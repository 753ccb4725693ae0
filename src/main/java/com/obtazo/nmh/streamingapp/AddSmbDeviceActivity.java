/*
 * Collects SMB server details from a form, checks the server on a background thread, and saves it
 * through SmbServerManager. onCreate binds the fields and, when the launching intent carries a
 * parcelled SmbServer, fills them from it. It then wires the label taps, the advanced toggle and
 * the add button. The add button builds a new SmbServer with getSmbDeviceInfo, stops on an empty
 * address, runs connection() on the io scheduler and handles the result on the main thread. A
 * connectable server is saved at once, while an unreachable or auth-failed one is saved only if
 * the user picks "add anyway"; subscriptions are held in a CompositeDisposable that onDestroy
 * clears.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

public class AddSmbDeviceActivity extends AppCompatActivity
{
    /**
     * Tracks whether the port row was last shown by updateIndicator; it starts false in onCreate,
     * so the first tap on the advanced row shows the port.
     */
    boolean isShowAdvance;
    ImageView advancedIndicator;
    EditText editTxtName;
    EditText editTxtAddress;
    EditText editTxtUserName;
    EditText editTxtPassword;
    EditText editTxtPort;
    View layoutPort;

    private View waitingView;

    /**
     * Holds the connection-check subscription from each add tap so onDestroy can dispose them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reset here, before any view is bound, so the toggle always starts from the collapsed
        // state, even when the activity is recreated.
        isShowAdvance = false;
        setContentView(R.layout.activity_add_smb_device);

        waitingView = findViewById(R.id.waitingView);

        // These fields must be bound before setSmbDeviceInfo runs below, because it writes
        // straight into them.
        editTxtName = (EditText)findViewById(R.id.editTxtName);
        editTxtAddress = (EditText)findViewById(R.id.editTxtAddress);
        editTxtUserName = (EditText)findViewById(R.id.editTxtUserName);
        editTxtPassword = (EditText)findViewById(R.id.editTxtPassword);
        editTxtPort = (EditText)findViewById(R.id.editTxtPort);

        // If opened for editing
        SmbServer pServer = null;
        // A missing extras bundle makes requireNonNull throw, and a missing or mistyped
        // "smb_server" entry also ends in the catch or in null. In each case the form stays empty
        // and acts as a plain "add" screen.
        try {
            pServer = (SmbServer) Objects.requireNonNull(getIntent().getExtras()).getParcelable("smb_server");
        }catch (Exception ignored){
        }
        if(pServer != null)
        {
            setSmbDeviceInfo(pServer);
        }

        Toolbar toolbar = findViewById(R.id.addSmbToolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_background));
        toolbar.setNavigationIcon(R.mipmap.common_nav_back);
        toolbar.setTitle(R.string.add_smb);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each label tap moves focus to its matching field and asks for the soft keyboard; the
        // null check only skips the keyboard request, and the focus change still happens.
        findViewById(R.id.txtName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtName.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(editTxtName, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        findViewById(R.id.txtAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtAddress.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(editTxtAddress, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        findViewById(R.id.txtUserName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtUserName.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(editTxtUserName, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        findViewById(R.id.txtPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtPassword.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(editTxtPassword, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        findViewById(R.id.txtPort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtPort.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(editTxtPort, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        advancedIndicator = (ImageView) findViewById(R.id.advancedIndicator);
        // Each tap on the advanced row flips the port row and the arrow through updateIndicator.
        findViewById(R.id.layoutAdvance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator();
            }
        });
        layoutPort = findViewById(R.id.layoutPort);

        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the form again at tap time, so every tap checks and saves a fresh
                // SmbServer built from the current text.
                final SmbServer device = getSmbDeviceInfo();

                // The address is already trimmed, so an address made only of spaces is also
                // rejected here, and no connection is tried.
                if(device.getAddress().isEmpty()){
                    new AlertDialog.Builder(AddSmbDeviceActivity.this, R.style.AlertDialogCustomStyle)
                            .setMessage(R.string.address_empty_warning)
                            .setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                if(device.getName().isEmpty())
                    device.setName(device.getAddress());

                // Shown before the background check starts and hidden again in onNext once a
                // status arrives.
                waitingView.setVisibility(View.VISIBLE);

                // The emitter sends one status from connection() and never calls onComplete.
                // Because of subscribeOn, the possibly slow network call runs on an io thread, and
                // observeOn brings the result back to the main thread, where the views and dialogs
                // are touched.
                Observable.create((ObservableEmitter<SmbServer.SmbServerStatus> emitter) -> {
                    SmbServer.SmbServerStatus status = device.connection();
                    emitter.onNext(status);
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SmbServer.SmbServerStatus>(){

                            @Override
                            public void onSubscribe(Disposable d) {
                                // Registering the subscription lets onDestroy's clear() dispose
                                // it, so a result that arrives after the screen is gone does not
                                // reach these views.
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(SmbServer.SmbServerStatus status) {
                                waitingView.setVisibility(View.GONE);
                                // Only connectable, unreachable and authFailed are handled; for
                                // any other status the waiting view is hidden and nothing is saved
                                // or shown.
                                if(status == SmbServer.SmbServerStatus.connectable){
                                    SmbServerManager.getInstance().add(device);

                                    Intent intent=new Intent(AddSmbDeviceActivity.this, MainActivity.class);
                                    // MainActivity is singleTask: the home screen comes back and
                                    // the add screens above it close.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AddSmbDeviceActivity.this.startActivity(intent);
                                }
                                else if(status == SmbServer.SmbServerStatus.unreachable){
                                    // The "[smb]" placeholder in the message text is replaced with
                                    // the server's display name, which by now is never empty.
                                    new AlertDialog.Builder(AddSmbDeviceActivity.this, R.style.AlertDialogCustomStyle)
                                            .setTitle(R.string.connection_failed)
                                            .setMessage(getString(R.string.failed_to_connect_smb).replace("[smb]", device.getName()))
                                            .setPositiveButton(R.string.add_anyway,  new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Saving happens before the activity is started, so
                                                    // the home screen sees the new server when it comes
                                                    // back.
                                                    SmbServerManager.getInstance().add(device);
                                                    dialog.dismiss();
                                                    Intent intent=new Intent(AddSmbDeviceActivity.this, MainActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    AddSmbDeviceActivity.this.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Cancelling only closes the dialog, and the form
                                                    // keeps its text so the user can correct it and tap
                                                    // add again.
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                                else if(status == SmbServer.SmbServerStatus.authFailed){
                                    new AlertDialog.Builder(AddSmbDeviceActivity.this, R.style.AlertDialogCustomStyle)
                                            .setTitle(R.string.login_failed)
                                            .setMessage(R.string.check_for_login_failed)
                                            .setPositiveButton(R.string.add_anyway,  new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SmbServerManager.getInstance().add(device);
                                                    dialog.dismiss();
                                                    Intent intent=new Intent(AddSmbDeviceActivity.this, MainActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    AddSmbDeviceActivity.this.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        });
    }

    /**
     * Toggles the port row. When it is shown, the row is set INVISIBLE, which hides it but keeps
     * its space in the layout, and the arrow flips back; the flag is inverted only after the views
     * change.
     */
    public void updateIndicator()
    {
        if(isShowAdvance){
            layoutPort.setVisibility(View.INVISIBLE);
            advancedIndicator.setImageResource(R.drawable.startpage_arrow1);
        }else{
            layoutPort.setVisibility(View.VISIBLE);
            advancedIndicator.setImageResource(R.drawable.startpage_arrow2);
        }
        isShowAdvance = !isShowAdvance;

    }

    /**
     * Looks the fields up again by the same ids as onCreate and trims every value, including the
     * password. The port stays text, so an empty port field gives an empty string and no parsing
     * happens here.
     */
    SmbServer getSmbDeviceInfo(){
        EditText editTxtName = (EditText)findViewById(R.id.editTxtName);
        EditText editTxtAddress = (EditText)findViewById(R.id.editTxtAddress);
        EditText editTxtUserName = (EditText)findViewById(R.id.editTxtUserName);
        EditText editTxtPassword = (EditText)findViewById(R.id.editTxtPassword);
        EditText editTxtPort = (EditText)findViewById(R.id.editTxtPort);

        SmbServer pServer = new SmbServer();
        pServer.setName(editTxtName.getText().toString().trim());
        pServer.setAddress(editTxtAddress.getText().toString().trim());
        pServer.setUserName(editTxtUserName.getText().toString().trim());
        pServer.setPassword(editTxtPassword.getText().toString().trim());
        pServer.setPort(editTxtPort.getText().toString().trim());

        return pServer;
    }

    /**
     * Copies each SmbServer value into its field without trimming; it needs the edit-text fields
     * already bound by onCreate.
     */
    void setSmbDeviceInfo(SmbServer pServer){
        editTxtName.setText(pServer.getName());
        editTxtAddress.setText(pServer.getAddress());
        editTxtUserName.setText(pServer.getUserName());
        editTxtPassword.setText(pServer.getPassword());
        editTxtPort.setText(pServer.getPort());
    }


    @Override
    protected void onDestroy()
    {
        // Disposes pending connection checks before the activity finishes tearing down; clear()
        // also leaves the container usable.
        disposables.clear();
        super.onDestroy();
    }
}
