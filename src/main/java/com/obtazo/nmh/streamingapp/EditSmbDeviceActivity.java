/*
 * Lets the user edit or delete one saved SMB server entry, chosen by the list position passed in
 * the "smb" extra and looked up in SmbServerManager's device list. The form is filled from that
 * stored entry. On save, the typed values go into a separate SmbServer. After checking that the
 * address is not empty, a connection probe runs on a background thread. The status it returns
 * decides whether the values are copied into the stored entry and persisted with saveAll. Remove
 * deletes the entry. The probe's subscription is kept in a CompositeDisposable that is disposed in
 * onDestroy.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class EditSmbDeviceActivity extends AppCompatActivity {
    /**
     * Filled from the stored entry by initSmbDeviceUI and read back, trimmed, by
     * getNewSmbDeviceInfo; all five must be found before either runs.
     */
    EditText editTxtName;
    EditText editTxtAddress;
    EditText editTxtUserName;
    EditText editTxtPassword;
    EditText editTxtPort;

    /**
     * Tracks whether the port row is shown. It starts false to match a hidden port row, so the
     * first tap on the advanced row shows it.
     */
    boolean isShowAdvance = false;

    ImageView advancedIndicator;
    View layoutPort;
    private View waitingView;
    /**
     * Holds the probe subscription so onDestroy can dispose it; after that, a probe that finishes
     * late does not deliver onNext to this activity's views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The entry being edited, taken from the manager's device list. saveEditedSmbDeviceInfo writes
     * the accepted values into it and then persists the list.
     */
    SmbServer smbServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_smb_device);

        waitingView = findViewById(R.id.waitingView);
        editTxtName = (EditText)findViewById(R.id.editTxtName);
        editTxtAddress = (EditText)findViewById(R.id.editTxtAddress);
        editTxtUserName = (EditText)findViewById(R.id.editTxtUserName);
        editTxtPassword = (EditText)findViewById(R.id.editTxtPassword);
        editTxtPort = (EditText)findViewById(R.id.editTxtPort);
        Toolbar toolbar = findViewById(R.id.editSmbToolbar);

        // Bundle.getInt returns 0 when the key is absent, so a missing position selects the first
        // device if the list has one.
        Bundle b = getIntent().getExtras();
        int holderPosition = b.getInt("smb");
        // A negative or too-large position closes the screen, and the return stops the rest of
        // onCreate from running with a null smbServer.
        if (( holderPosition >= 0 ) && ( holderPosition < SmbServerManager.getInstance().devices().size() )) {
            smbServer = SmbServerManager.getInstance().devices().get(holderPosition);
        }else{
            finish();
            return;
        }
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_background));
        toolbar.setNavigationIcon(R.mipmap.common_nav_back);
        // The title is set once from the stored name and does not follow later edits in the name
        // field.
        toolbar.setTitle(smbServer.getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        advancedIndicator = (ImageView)findViewById(R.id.advancedIndicator);

        // Each tap on the advanced row flips the port row's visibility through updateIndicator.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator();
            }
        };
        findViewById(R.id.layoutAdvance).setOnClickListener(listener);

        layoutPort = findViewById(R.id.layoutPort);

        View save_btn = findViewById(R.id.btnSave);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed values go into a separate object, so the stored entry changes only
                // once a probe result, or the user, accepts them.
                final SmbServer newSmbServer = getNewSmbDeviceInfo();
                // The value is already trimmed, so an address of only spaces becomes "" and also
                // shows this warning.
                if(newSmbServer.getAddress().isEmpty()){
                    new AlertDialog.Builder(EditSmbDeviceActivity.this,R.style.AlertDialogCustomStyle)
                            .setMessage(R.string.address_empty_warning)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();

                    return;
                }
                // Fall back to the address when no name is given
                if( newSmbServer.getName().isEmpty())
                    newSmbServer.setName(newSmbServer.getAddress());

                // The waiting view stays up until onNext hides it.
                waitingView.setVisibility(View.VISIBLE);

                //connect
                Observable.create((ObservableEmitter<SmbServer.SmbServerStatus> observableEmitter) -> {
                    SmbServer.SmbServerStatus status = newSmbServer.connection();
                    observableEmitter.onNext(status);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SmbServer.SmbServerStatus>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(SmbServer.SmbServerStatus result) {
                                waitingView.setVisibility(View.GONE);
                                // connectable saves and closes. unreachable shows a message with
                                // the server name put in place of "[smb]" and keeps the form open.
                                // authFailed lets the user save anyway or go back. Any other
                                // status only hides the waiting view.
                                if(result == SmbServer.SmbServerStatus.connectable) {
                                    saveEditedSmbDeviceInfo(newSmbServer);
                                    finish();
                                }else if( result == SmbServer.SmbServerStatus.unreachable) {
                                    new AlertDialog.Builder(EditSmbDeviceActivity.this, R.style.AlertDialogCustomStyle)
                                            .setTitle(R.string.connection_failed)
                                            .setMessage(getString(R.string.failed_to_connect_smb).replace("[smb]", newSmbServer.getName()))
                                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                                dialog.dismiss();
                                            })
                                            .setCancelable(false)
                                            .show();
                                } else if( result == SmbServer.SmbServerStatus.authFailed) {
                                    new AlertDialog.Builder(EditSmbDeviceActivity.this, R.style.AlertDialogCustomStyle)
                                            .setTitle(R.string.login_failed)
                                            .setMessage(R.string.check_for_login_failed)
                                            .setPositiveButton(R.string.add_anyway, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    saveEditedSmbDeviceInfo(newSmbServer);
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            })
                                            .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                    }
                                }

                            @Override
                            public void onError(Throwable e) { }

                            @Override
                            public void onComplete() { }
                        });
            }
        });
        // Deletes the stored entry straight away, with no confirmation, and closes the screen.
        View remove_btn = findViewById(R.id.btnRemove);
        remove_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSmbDevice();
                finish();
            }
        });
        View cancel_tv = findViewById(R.id.txtCancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping a field's label focuses its EditText and asks for the soft keyboard.
        // getSystemService can return null, hence the check. The next four labels repeat this
        // pattern for their own fields.
        View name_title = findViewById(R.id.txtName);
        name_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtName.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editTxtName, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        View address_title = findViewById(R.id.txtAddress);
        address_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtAddress.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editTxtAddress, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        View username_title = findViewById(R.id.txtUserName);
        username_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtUserName.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editTxtUserName, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        View password_title = findViewById(R.id.txtPassword);
        password_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtPassword.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editTxtPassword, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        View port_title = findViewById(R.id.txtPort);
        port_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTxtPort.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editTxtPort, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Runs last, once smbServer is known to be set, so the fields show the stored values.
        initSmbDeviceUI();
    }

    /**
     * Toggles the port row. With the flag false, the row becomes VISIBLE with arrow2 and the flag
     * becomes true; the next call makes it INVISIBLE with arrow1. INVISIBLE keeps the row's space
     * in the layout.
     */
    public void updateIndicator() {
        if (isShowAdvance == true) {
            layoutPort.setVisibility(View.INVISIBLE);
            advancedIndicator.setImageResource(R.drawable.startpage_arrow1);
        } else {
            layoutPort.setVisibility(View.VISIBLE);
            advancedIndicator.setImageResource(R.drawable.startpage_arrow2);
        }
        isShowAdvance = !isShowAdvance;
    }

    /**
     * Every field is trimmed. The port stays a string here, and no number check is made.
     */
    SmbServer getNewSmbDeviceInfo() {
        SmbServer smb = new SmbServer();
        smb.setName(editTxtName.getText().toString().trim());
        smb.setAddress(editTxtAddress.getText().toString().trim());
        smb.setUserName(editTxtUserName.getText().toString().trim());
        smb.setPassword(editTxtPassword.getText().toString().trim());
        smb.setPort(editTxtPort.getText().toString().trim());
        return smb;
    }

    /**
     * Copies all five fields into the stored entry, then persists the whole device list with
     * saveAll.
     */
    void saveEditedSmbDeviceInfo(SmbServer smb) {
        smbServer.setName(smb.getName());
        smbServer.setAddress(smb.getAddress());
        smbServer.setUserName(smb.getUserName());
        smbServer.setPassword(smb.getPassword());
        smbServer.setPort(smb.getPort());
        SmbServerManager.getInstance().saveAll();
    }

    /**
     * Fills the form from the stored entry, including its password.
     */
    void initSmbDeviceUI() {
        editTxtName.setText(smbServer.getName());
        editTxtAddress.setText(smbServer.getAddress());
        editTxtUserName.setText(smbServer.getUserName());
        editTxtPassword.setText(smbServer.getPassword());
        editTxtPort.setText(smbServer.getPort());
    }

    /**
     * Removes the stored entry from the manager's list. The caller closes the screen right after.
     */
    void removeSmbDevice() {
        SmbServerManager.getInstance().remove(smbServer);
    }

    /**
     * Disposes the probe before the activity is torn down, so a late result does not reach this
     * activity's views.
     */
    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
