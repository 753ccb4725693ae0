package com.obtazo.nmh.streamingapp;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app from its launcher in the host and prints each screen
 * it reaches. -Dhost.tap="text,text" are a user's taps, made in order as the texts appear ("Back"
 * is the back button, pressed once the screen has stayed the same for two seconds);
 * -Dhost.seconds is how long it runs; -Dhost.push="json|json" are push messages the messaging
 * library delivers at the start, each to a new service instance ("Notification" taps the newest
 * one shown). Not part of the test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Drops empty pieces from an unset property or stray commas, so an empty tap is never
        // waited for.
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("host.tap", "").split(",")));
        taps.removeIf(String::isEmpty);
        Host host = new Host().launch();
        // split takes a regex, so the bar has to be escaped.
        for (String message : System.getProperty("host.push", "").split("\\|")) {
            if (!message.isEmpty()) {
                host.push(message);
                System.out.println("host: push " + message);
            }
        }
        String last = "";
        int seen = 0;
        int allowed = 0;
        int unchanged = 0;
        // Each pass runs 100 ms of app time, so the default 20 seconds is 200 passes. The loop
        // stops early once no screen is left.
        for (int i = 0; i < Integer.getInteger("host.seconds", 20) * 10 && host.top() != null; i++) {
            host.run(100);
            // Screens reached and left again within one pass are printed here by class. The top
            // one is printed with its contents below.
            for (; seen < host.history.size(); seen++) {
                if (host.history.get(seen) != host.top()) {
                    System.out.println("screen: " + host.history.get(seen).getClass().getName());
                }
            }
            for (; allowed < host.allowed.size(); allowed++) {
                System.out.println("host: allow " + host.allowed.get(allowed));
            }
            String screen = host.screen();
            if (!screen.equals(last)) {
                System.out.print("screen: " + screen);
                last = screen;
                unchanged = 0;
            }
            // With no taps left, it keeps running and printing until the time is up.
            if (taps.isEmpty()) {
                continue;
            }
            // unchanged only grows while Back is next, and a screen change resets it. A second
            // Back on an unchanged screen fires at once, because the count is not reset after a
            // press.
            if (taps.get(0).equals("Back") && ++unchanged >= 20) {
                // The back button, once the screen has stayed the same for two seconds.
                host.top().onBackPressed();
                System.out.println("host: back \"" + taps.remove(0) + "\"");
            } else if (taps.get(0).equals("Notification")) {
                // Throws an index error if no notification is shown.
                List<Notification> shown = host.notifications();
                System.out.println("host: tap the notification \"" + shadowOf(shown.get(shown.size() - 1)).getContentTitle() + "\"" + ", of " + shown.size() + " shown");
                shown.get(shown.size() - 1).contentIntent.send();
                // Sending the content intent only records the start; this line actually starts the
                // activity in the host.
                host.start(shadowOf(host.app).getNextStartedActivity());
                taps.remove(0);
            } else if (host.tap(taps.get(0))) {
                System.out.println("host: tap \"" + taps.remove(0) + "\"");
            }
        }
        for (android.content.Intent intent : host.leftApp) {
            System.out.println("host: the app opened another app: " + intent);
        }
    }
}
