/*
 * Robolectric tests that start screens directly by intent with chosen extras, instead of
 * navigating to them, and check their text, the next screen, or the intent that leaves the app.
 * open builds an intent from alternating key and value strings and starts it through Host; tests
 * that need boolean or list extras build their own intents. Rows are tapped with InfoTest.tapRow.
 * The ticket service URL is captured when the test instance is built and restored after each test,
 * because only the feedback test changes it.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;
import com.obtazo.uicommon.activity.WebActivity;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;
import com.obtazo.uicommon.feedback.FeedbackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens that other parts start by intent: feedback questions, messages, web page, more apps. */
@RunWith(RobolectricTestRunner.class)
public class IntentScreensTest {

    private final Host host = new Host();
    /**
     * Read when the field is initialised, before any test body can change the static.
     */
    private final String ticketService = TicketMethods.sBaseUrl;

    @After
    public void close() {
        host.close();
        TicketMethods.sBaseUrl = ticketService;
    }

    /**
     * The extras come as key then value, so ("a", "1", "b", "2") puts two string extras; an odd
     * count makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private Host open(Class<?> screen, String... extras) {
        Intent intent = new Intent(host.app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return host.start(intent).run(100);
    }

    @Test
    public void feedbackQuestionsLeadToAReviewOrTheFeedbackScreen() {
        // The feedback screen reached below would otherwise use the real ticket service.
        TicketMethods.sBaseUrl = "http://127.0.0.1:9/api/v2/";
        open(FeedbackAskActivity.class);
        // The dump prints each text as "| text" followed by a newline, so this matches exactly the
        // rows "Yes" and "No".
        assertTrue(host.screen().contains("| Yes\n") && host.screen().contains("| No\n"));
        InfoTest.tapRow(host, "Yes");
        assertEquals(FeedbackUserLikeActivity.class, host.top().getClass());
        assertTrue(host.screen().contains(host.app.getString(R.string.message_user_like)));
        InfoTest.tapRow(host, "Write a review");
        assertEquals(Intent.ACTION_VIEW, host.leftApp.get(0).getAction());
        InfoTest.tapRow(host, "Feedback");
        assertEquals(FeedbackActivity.class, host.top().getClass());

        // Closing and reopening gives a fresh question screen for the "No" path.
        host.close();
        open(FeedbackAskActivity.class);
        InfoTest.tapRow(host, "No");
        assertEquals(FeedbackActivity.class, host.top().getClass());
    }

    @Test
    public void bothMessageScreensShowTheirTitleAndMessage() {
        // The app's own message screen and the library's screen of the same name are both checked,
        // each with its own extra keys.
        open(MessageActivity.class, MessageActivity.KEY_NOTIFICATION_TITLE, "New in 2.5",
                MessageActivity.KEY_NOTIFICATION_MESSAGE, "Casting got faster.");
        // The two-space indent before the message row means the expected dump has the message
        // right after the title at that depth.
        assertTrue(host.screen().contains("| New in 2.5\n  | Casting got faster.\n"));
        host.close();

        open(com.obtazo.uicommon.activity.MessageActivity.class,
                com.obtazo.uicommon.activity.MessageActivity.KEY_NOTIFICATION_TITLE, "Offer",
                com.obtazo.uicommon.activity.MessageActivity.KEY_NOTIFICATION_MESSAGE, "Half price today.");
        assertTrue(host.screen().contains("| Offer\n  | Half price today.\n"));
    }

    @Test
    public void theWebScreenLoadsTheGivenPageAndShowsBackOnlyWhenAsked() {
        // The URL and show-back flag are non-string extras, so open cannot be used here.
        Intent intent = new Intent(host.app, WebActivity.class)
                .putExtra(WebActivity.KEY_NOTIFICATION_URL, "http://127.0.0.1:9/news.html")
                .putExtra(WebActivity.KEY_SHOW_BACK, true);
        host.start(intent).run(100);
        WebView web = host.top().findViewById(com.obtazo.commonandroid.R.id.webView);
        // The shadow records the last URL given to loadUrl, so no page is fetched.
        assertEquals("http://127.0.0.1:9/news.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, host.top().findViewById(com.obtazo.commonandroid.R.id.toolbar).getVisibility());
        host.close();

        // Without extras the screen falls back to its default page and hides the toolbar.
        open(WebActivity.class);
        web = host.top().findViewById(com.obtazo.commonandroid.R.id.webView);
        assertEquals("http://www.vendor.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, host.top().findViewById(com.obtazo.commonandroid.R.id.toolbar).getVisibility());
    }

    @Test
    public void moreAppsListsTheGivenProductsTwoARowAndOpensTheirStorePage() {
        // Products are passed as ordinals of the UserCase enum in an integer list; the screen
        // lists them in this order.
        Intent intent = new Intent(host.app, ExploreNeroProductsActivity.class)
                .putExtra(ExploreNeroProductsActivity.EXTRA_APP_NAME, "Streaming Player")
                .putIntegerArrayListExtra(ExploreNeroProductsActivity.EXTRA_PRODUCTS, new ArrayList<>(Arrays.asList(
                        NeroAdvEntity.UserCase.NSP_PlayToTV.ordinal(),
                        NeroAdvEntity.UserCase.WiFiTransfer_Transfer_To_PC.ordinal(),
                        NeroAdvEntity.UserCase.AirBurn_BurnOnPC.ordinal())));
        // The list needs more run time here than the other screens before all its rows are bound.
        host.start(intent).run(200);
        String screen = host.screen();
        assertTrue(screen, screen.contains("| More apps\n"));
        assertTrue(screen, screen.contains("| Play your media on your TV\n  | Transfer photos to your PC\n"
                + "  | Burn discs on your PC from your phone\n"));
        // An odd count leaves the second half of the last row empty.
        assertEquals(View.INVISIBLE, lastRight().getVisibility());

        ((View) host.top().findViewById(com.obtazo.commonandroid.R.id.ll_left)).performClick();
        // Clicking the first row's left half leaves the app for the product's store page.
        host.run(100);
        Intent store = host.leftApp.get(0);
        // The assertion expects the app name given above, without its space, in the store link.
        assertTrue(store.getDataString(), store.getDataString().contains("StreamingPlayer"));
    }

    @Test
    public void aProfilesDetailsListItsDlnaProfiles() {
        // The profile name and its DLNA profile list arrive under the compatibility screen's keys.
        Intent intent = new Intent(host.app, MediaDetailsActivity.class)
                .putExtra(CompatilibityActivity.Media_Key, "jpeg")
                .putStringArrayListExtra(CompatilibityActivity.Media_Values,
                        new ArrayList<>(Arrays.asList("JPEG_SM", "JPEG_LRG")));
        host.start(intent).run(100);
        // Each DLNA profile is a row of its own, in the order given.
        assertTrue(host.screen(), host.screen().contains("| jpeg\n") && host.screen().contains("| JPEG_SM\n  | JPEG_LRG\n"));
    }

    /**
     * Three products make two rows (three halves rounded up to whole rows), so the last child is
     * the second row, whose right half has no product; this relies on every row being laid out as
     * a child.
     */
    private View lastRight() {
        androidx.recyclerview.widget.RecyclerView list = host.top().findViewById(com.obtazo.commonandroid.R.id.lstNeroProducts);
        return list.getChildAt(list.getChildCount() - 1).findViewById(com.obtazo.commonandroid.R.id.ll_right);
    }
}
