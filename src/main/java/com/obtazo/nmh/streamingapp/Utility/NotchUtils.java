/*
 * Detects a display cutout in three tiers by API level. From Android Q the default display's
 * cutout is read directly. On P the decor view's root window insets are used once the window is
 * attached. Otherwise, including P with no insets yet, hasVendorNotch checks manufacturer-specific
 * signals. A cutout counts only when it has at least one bounding rectangle.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

/**
 * Tells whether the screen has a notch (display cutout), so full-screen pages can lay out into it.
 */
public class NotchUtils {

    public static boolean hasNotchInScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The display knows its cutout even before the window is attached.
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayCutout cutout = display != null ? display.getCutout() : null;
            return cutout != null && !cutout.getBoundingRects().isEmpty();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = activity.getWindow().getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            // Root insets are null until the view is attached, so an early call on P falls through
            // to the vendor checks.
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                return cutout != null && !cutout.getBoundingRects().isEmpty();
            }
        }
        return hasVendorNotch(activity);
    }

    /**
     * Before Android P the notch is only reported by vendor extensions.
     */
    private static boolean hasVendorNotch(Activity activity) {
        // The manufacturer is lower-cased and matched by substring; a manufacturer that matches
        // none of the branches gets false.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        try {
            if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                // Vendor classes are loaded by name and their methods called through reflection,
                // so on a device without them the lookup throws and the catch below returns false.
                Class<?> cls = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method method = cls.getMethod("hasNotchInScreen");
                return (Boolean) method.invoke(cls);
            } else if (manufacturer.contains("oppo")) {
                return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } else if (manufacturer.contains("vivo")) {
                Class<?> cls = activity.getClassLoader().loadClass("android.util.FtFeature");
                Method method = cls.getMethod("isFeatureSupport", int.class);
                // 0x20 is the notch feature flag.
                return (Boolean) method.invoke(cls, 0x20);
            } else if (manufacturer.contains("xiaomi")) {
                Class<?> cls = activity.getClassLoader().loadClass("android.os.SystemProperties");
                Method method = cls.getMethod("getInt", String.class, int.class);
                // The property read is given 0 as its default when unset, so only a value of
                // exactly 1 reports a notch.
                return (Integer) method.invoke(cls, "ro.miui.notch", 0) == 1;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
