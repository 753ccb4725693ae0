// Small working replacement for RxPermissions (not served here): request(...) asks the platform,
// through the activity's result registry, for the given permissions that are not granted yet, and
// emits once whether all of them are granted after the user's answer.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RxPermissions {
    private static final AtomicInteger sNextKey = new AtomicInteger();
    private final ComponentActivity activity;

    public RxPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            // When no permissions are given, this stub emits true, unlike RxPermissions, which
            // throws IllegalArgumentException.
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            // Registered without a lifecycle, so a request may come after the activity started;
            // the answer unregisters it.
            List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
            launcher.add(activity.getActivityResultRegistry().register("RxPermissions" + sNextKey.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), answer -> {
                        launcher.get(0).unregister();
                        emitter.onNext(!answer.isEmpty() && !answer.containsValue(false));
                        emitter.onComplete();
                    }));
            launcher.get(0).launch(missing.toArray(new String[0]));
        });
    }
}
