/*
 * Robolectric tests that open the info screen through Host, tap its rows by their visible text,
 * and check either the intent each row sends out of the app or the screen it opens. The ticket
 * service's static base URL is pointed at a closed local port before each test and put back after
 * it, so the feedback screen never reaches a real server. tapRow searches the top activity's view
 * tree for the list row holding exactly the given text, clicks it and then advances Host;
 * IntentScreensTest reuses it. Intents that leave the app are read from host.leftApp, and screens
 * visited from host.history.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.uicommon.feedback.FeedbackActivity;
import com.pierfrancescosoffritti.youtubeplayer.ui.nero.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Info: share the app, the two feedback questions, tutorial, FAQ and About. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Holds the static base URL as it was before the test, so close can restore it and later test
     * classes in the same JVM see the original value.
     */
    private String ticketService;

    @Before
    public void open() {
        // The feedback screen's ticket service: a closed port on this machine.
        ticketService = TicketMethods.sBaseUrl;
        // Set before the info screen starts, so any screen opened during the test reads the local
        // URL.
        TicketMethods.sBaseUrl = "http://127.0.0.1:9/api/v2/";
        // The screen is run once before any test taps, so its rows exist when tapRow searches for
        // them.
        host.start(new Intent(host.app, InfoActivity.class)).run(100);
    }

    @After
    public void close() {
        // The host is closed before the URL is restored, so teardown of open screens still sees
        // the local URL.
        host.close();
        TicketMethods.sBaseUrl = ticketService;
    }

    /** Taps the list row that shows the text, as a finger on the row does. */
    static void tapRow(Host host, String text) {
        // Only the top activity's own window is searched; rows in a dialog's separate window are
        // not found here, which is why dialog buttons go through host.tap instead.
        View row = rowOf(host.top().getWindow().getDecorView(), text);
        // The failure message carries the screen dump, so a missing row shows what was on screen
        // instead.
        if (row == null) {
            throw new AssertionError(text + " not in " + host.screen());
        }
        Host.click(row);
        // Advancing after the click lets the row's handler start its screen or intent before the
        // caller asserts.
        host.run(100);
    }

    /**
     * Searches depth first and returns the first match in child order. Inside an AdapterView only
     * its direct children are checked, so the whole row is returned rather than the TextView
     * inside it. Only rows the AdapterView has already created as children can match. AdapterViews
     * nested inside a row are not searched.
     */
    private static View rowOf(View view, String text) {
        if (view instanceof AdapterView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = ((ViewGroup) view).getChildAt(i);
                if (hasText(row, text)) {
                    return row;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares characters, so styled text matches too, but the match is
            // exact: "Feedback" does not match a row reading "Send feedback".
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean reached(Class<?> screen) {
        // The whole history is searched rather than only the top, because a screen may already
        // have finished or been covered by the time the test asserts.
        return host.history.stream().anyMatch(a -> a.getClass() == screen);
    }

    @Test
    public void shareSendsTheAppLinkThroughAChooser() {
        tapRow(host, "Share with friends");
        // The share row sends a chooser, and the SEND intent it offers sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = host.leftApp.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("redir.php?id=12946"));
    }

    @Test
    public void feedbackAsksFirstThenOffersAReviewOrTheFeedbackScreen() {
        tapRow(host, "Feedback");
        assertTrue(host.screen().contains("Do you like this app?"));
        // "Yes" is in a dialog, so host.tap is used instead of tapRow.
        assertTrue(host.tap("Yes"));
        host.run(100);
        assertTrue(host.screen().contains("Would you write a review or send us feedback?"));
        assertTrue(host.tap("Write a review"));
        host.run(100);
        // A review leaves the app as a VIEW intent carrying the same redirect link as the shared
        // text.
        assertEquals(Intent.ACTION_VIEW, host.leftApp.get(0).getAction());
        assertTrue(host.leftApp.get(0).getDataString().contains("redir.php?id=12946"));

        // Not liking it goes straight to the feedback screen, with the app's tags.
        tapRow(host, "Feedback");
        assertTrue(host.tap("No"));
        host.run(100);
        assertTrue(reached(FeedbackActivity.class));
        // The feedback screen receives its initial tags as a string list extra; containsAll allows
        // it to hold more tags than these three.
        assertTrue(host.top().getIntent().getStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS)
                .containsAll(java.util.Arrays.asList("NSP", "Pro", "Android")));
    }

    @Test
    public void tutorialOpensWithTheTutorialVideo() {
        tapRow(host, "YouTube tutorial");
        assertEquals(TutorialActivity.class, host.top().getClass());
        // The tutorial screen needs the KEY_LINKER extra; only its presence is checked, not its
        // value.
        assertTrue(host.top().getIntent().getSerializableExtra(TutorialActivity.KEY_LINKER) != null);
    }

    @Test
    public void faqOpensTheAppsOwnAnswersWithoutTheKnowHowApp() {
        tapRow(host, "FAQs");
        assertEquals(KnowHowActivity.class, host.top().getClass());
        String[] questions = host.app.getResources().getStringArray(R.array.knowhow_questions);
        String[] answers = host.app.getResources().getStringArray(R.array.knowhow_answers);
        assertTrue(host.screen().contains(questions[0]));
        // Answers stay hidden until their group is expanded.
        assertTrue(!host.screen().contains(answers[0]));

        ExpandableListView list = host.top().findViewById(R.id.knowhow_list);
        // expandGroup alone creates no child views under Robolectric; measuring with unspecified
        // specs and laying the list out at 480 by 1600 makes it build the expanded rows, so the
        // answer enters the screen dump.
        list.expandGroup(0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertTrue(host.screen(), host.screen().contains(answers[0]));
    }

    @Test
    public void aboutShowsNameVersionAndLegalLinks() {
        tapRow(host, "About");
        assertEquals(AboutActivity.class, host.top().getClass());
        String screen = host.screen();
        // The name and the build's version name appear together as one text line in the dump.
        assertTrue(screen, screen.contains("| Streaming Player " + BuildConfig.VERSION_NAME + "\n"));
        // The current year is expected somewhere on the screen, so this check follows the clock.
        assertTrue(screen, screen.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // The EULA view's id comes from the shared library module's R, not the app's.
        host.top().findViewById(com.obtazo.commonandroid.R.id.txtEula).performClick();
        host.run(100);
        assertEquals(Intent.ACTION_VIEW, host.leftApp.get(0).getAction());
        assertTrue(host.leftApp.get(0).getDataString().contains("end-user-agreement"));
    }
}
