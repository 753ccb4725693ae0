// Small working replacement for RxPermissions (not served here): request(...) emits once whether
// all the given permissions are granted now. It shows no permission dialog of its own; the
// current grant state is the answer.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (!isGranted(permission)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
