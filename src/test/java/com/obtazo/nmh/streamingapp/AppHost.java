package com.obtazo.nmh.streamingapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as Android would do it: launches the manifest's MAIN/LAUNCHER
 * activity, runs the main looper (and so the app's own timers), starts the activities the app
 * asks for, takes finished ones off the stack, and prints each screen it reaches with the texts
 * it shows. A user's taps are given as -Dhost.tap="text,text" (tapped in order as they appear).
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> taps = new ArrayList<>(Arrays.asList(
            System.getProperty("host.tap", "").split(",")));
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        taps.removeIf(String::isEmpty);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        int seconds = Integer.getInteger("host.seconds", 20);
        for (int i = 0; i < seconds * 10 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            printScreen();
            tap();
        }
        System.out.println("host: end, top screen " + (stack.isEmpty() ? "none" : stack.peek().get().getClass().getName()));
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("host: leaves the app: " + intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
            stack.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(controller);
        controller.setup();
    }

    private void printScreen() {
        if (stack.isEmpty()) {
            return;
        }
        StringBuilder screen = new StringBuilder("screen: " + stack.peek().get().getClass().getName() + "\n");
        collectTexts(stack.peek().get().getWindow().getDecorView(), screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                screen.append("  dialog:\n");
                collectTexts(dialog.getWindow().getDecorView(), screen);
            }
        }
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.print(lastScreen);
        }
    }

    private void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  | ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void tap() {
        if (taps.isEmpty() || stack.isEmpty()) {
            return;
        }
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        roots.add(stack.peek().get().getWindow().getDecorView());
        for (View root : roots) {
            View target = find(root, taps.get(0));
            if (target != null) {
                System.out.println("host: tap \"" + taps.remove(0) + "\"");
                target.performClick();
                return;
            }
        }
    }

    private View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
