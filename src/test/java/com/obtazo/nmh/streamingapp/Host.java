package com.obtazo.nmh.streamingapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.Utility.NSPLoggerManager;
import com.google.firebase.messaging.RemoteMessage;
import com.obtazo.nmh.streamingapp.common.DeviceDetector;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceManagerHelper;
import com.obtazo.nmh.streamingapp.service.StreamingFirebaseMessagingService;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;
import com.obtazo.oauth.AccountApplication;

import de.greenrobot.event.EventBus;

import org.apache.log4j.LogManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the app, under Robolectric: it creates the manifest's services when
 * they are bound, starts the activities the app asks for, takes finished ones off the stack, and
 * runs the main looper. It reads screens (their texts) and taps views by text, as a user would.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Activity> started = new HashSet<>();
    private final Map<Activity, Intent> forResult = new HashMap<>();
    /** Results owed to activities under the top, delivered when they come back. */
    private final Map<Activity, Runnable> owed = new HashMap<>();
    /** Permission requests the user has answered, and the permissions allowed, in order. */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    public final List<String> allowed = new ArrayList<>();
    /** Every activity started, in order. */
    public final List<Activity> history = new ArrayList<>();
    /** Intents the app sent to other apps (browser, store, share sheet). */
    public final List<Intent> leftApp = new ArrayList<>();

    public Host() {
        // As on a phone, unbinding a service does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A new process has a new EventBus. Robolectric keeps the last test's, whose main-thread
        // poster waits forever for a message that the end of that test dropped from the looper.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Nor has it a log system yet: the app starts its own once permissions are granted.
        ReflectionHelpers.setStaticField(NSPLoggerManager.class, "logger", null);
        LogManager.resetConfiguration();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                if (!info.name.startsWith("com.obtazo.")) {
                    continue; // the Cast framework's services run only during a cast session
                }
                Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(app, cls);
                Service service = Robolectric.buildService(cls, intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, cls), service.onBind(intent));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a push message as the messaging library does: to a new service instance, stopped after it. */
    public void push(String message) {
        ServiceController<StreamingFirebaseMessagingService> service = Robolectric.buildService(StreamingFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage.Builder("app").addData("message", message).build());
        service.destroy();
    }

    /** The notifications shown, oldest first. */
    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public Host launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Host start(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return this; // the permission dialog: run() answers it
        }
        if (intent.getComponent() == null) {
            leftApp.add(intent);
            return this;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().pause().stop();
            }
            if (singleTaskOnStack(cls, intent)) {
                return this;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(controller);
            history.add(controller.get());
            // As on Android, an activity that finishes in onCreate is never started or resumed.
            if (!controller.create().get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                started.add(controller.get());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * A singleTask activity already on the stack: the ones above it are destroyed, as Android does,
     * and it gets the intent through onNewIntent.
     */
    private boolean singleTaskOnStack(Class<? extends Activity> cls, Intent intent) {
        try {
            if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                    || stack.stream().noneMatch(c -> c.get().getClass() == cls)) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        while (stack.peek().get().getClass() != cls) {
            popAndDestroy();
        }
        stack.peek().restart().newIntent(intent).resume();
        return true;
    }

    /**
     * Home as an unpaid, signed-out user who accepted the agreement sees it with nothing found or
     * saved yet: the first-run tutorial seen, and the trial paywall over home closed.
     */
    public MainActivity home() {
        SharedInfoService.getInstance(app).setIsAgree(true);
        RenderSettings.getInstance().setVideoTutorial(false);
        AccountApplication.getInstance().setLogout();
        DeviceManager.clearDevice();
        SmbServerManager.getInstance().devices().clear();
        start(new Intent(app, MainActivity.class)).run(300);
        MainActivity home = null;
        for (Activity activity : history) {
            if (activity instanceof MainActivity) {
                home = (MainActivity) activity;
            }
        }
        top().finish();
        run(300);
        return home;
    }

    /** Lets the given time pass on the main looper, doing the host's part every 100 ms. */
    public Host run(long millis) {
        for (long t = 0; t < millis && !stack.isEmpty(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult next;
            while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                Activity caller = top();
                start(next.intent);
                if (next.requestCode >= 0 && top() != caller) {
                    forResult.put(top(), next.intent);
                }
            }
            // As Android does, every finished activity is destroyed, wherever it is in the stack;
            // a result it owes waits for the activity under it to come back to the top.
            Activity shown = top();
            List<ActivityController<? extends Activity>> all = new ArrayList<>(stack);
            for (int i = 0; i < all.size(); i++) {
                Activity finished = all.get(i).get();
                if (finished.isFinishing()) {
                    stack.remove(all.get(i));
                    destroy(all.get(i));
                    Intent request = forResult.remove(finished);
                    if (request != null && i + 1 < all.size()) {
                        Activity caller = all.get(i + 1).get();
                        int code = shadowOf(finished).getResultCode();
                        Intent data = shadowOf(finished).getResultIntent();
                        owed.put(caller, () -> shadowOf(caller).receiveResult(request, code, data));
                    }
                }
            }
            if (!stack.isEmpty() && top() != shown) {
                Runnable result = owed.remove(top());
                if (result != null) {
                    result.run();
                }
                stack.peek().restart().resume();
            }
            // A permission request: the user taps Allow for all that the app asked for.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
                if (asked != null && answered.add(asked)) {
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    allowed.addAll(Arrays.asList(asked.requestedPermissions));
                    int[] granted = new int[asked.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                }
            }
        }
        return this;
    }

    /**
     * Runs the host until done holds, for at least 10 s of real time (500 x 20 ms): the app's
     * workers and servers answer on threads of their own.
     */
    public void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run(100);
            Thread.sleep(20);
        }
        assertTrue(screen(), done.getAsBoolean());
    }

    /**
     * Destroys what is left on the stack. The app's singletons outlive a test in Robolectric's
     * sandbox (on a phone the process ends), so tests close the screens they opened.
     */
    public void close() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        while (!stack.isEmpty()) {
            popAndDestroy();
        }
        // The app's lifetime ends with the test, as onTerminate ends it. Its UPnP stop (which stops
        // the LocalMediaServer and its port) runs now: Robolectric drops work still queued on
        // background loopers when the test ends, where a phone's process would end instead, and
        // with it the devices found.
        Handler upnp = UpnpControlPoint.getInstance().upnpHandler;
        DeviceDetector.getInstance().stopDetection();
        if (upnp != null && upnp.getLooper().getThread().isAlive()) {
            CountDownLatch stopped = new CountDownLatch(1);
            upnp.post(stopped::countDown);
            try {
                stopped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        DeviceManager.clearDevice();
        // The connection check's SSDP search outlives its screen; it ends with the process too.
        SSDPDeviceManagerHelper.getInst().exit();
    }

    /** Takes the top activity off the stack and destroys it. */
    private ActivityController<? extends Activity> popAndDestroy() {
        return destroy(stack.pop());
    }

    /** Destroys the activity, stopping it first if it was started. */
    private ActivityController<? extends Activity> destroy(ActivityController<? extends Activity> controller) {
        (started.remove(controller.get()) ? controller.pause().stop() : controller).destroy();
        return controller;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The top activity's name and the texts it and its open dialogs show. */
    public String screen() {
        if (stack.isEmpty()) {
            return "none\n";
        }
        StringBuilder out = new StringBuilder(top().getClass().getName() + "\n");
        for (View root : roots()) {
            collectTexts(root, out);
        }
        return out.toString();
    }

    /**
     * Taps the first shown view whose text (or an icon's description) is the given one; popups
     * and dialogs come first.
     */
    public boolean tap(String text) {
        for (View root : roots()) {
            View target = find(root, text);
            if (target != null) {
                click(target);
                return true;
            }
        }
        return false;
    }

    /** As a finger does: the view or its nearest clickable container takes the tap; a list row is an item click. */
    static void click(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Popup windows (a popup menu's list) are over the activity and its dialogs.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : windows) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                roots.add(window);
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        if (!stack.isEmpty()) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private static void collectTexts(View view, StringBuilder out) {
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

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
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
