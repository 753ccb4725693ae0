/*
 * Checks the two rating prompts against the SharedData and GlobalSettings singletons, whose values
 * outlive a single test. Setup marks the user unrated and clears the streaming time, and teardown
 * clears the time again, so one test's streaming time never reaches the next. The dialog test adds
 * streaming time, opens LocalGallaryActivity, and reads or taps the screen. The review test raises
 * the remote-streaming count step by step and calls RateManager.rate directly.
 */
package com.obtazo.nmh.streamingapp.googlerate;

import android.content.Intent;

import com.obtazo.commonandroid.Configuration;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rating prompts: the dialog after half an hour of streaming, and Play's review at the counts. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private final Host host = new Host();
    private final SharedData shared = SharedData.getInstance();

    @Before
    public void notRated() {
        shared.setUserRated(false);
        shared.resetStreamingTimespan();
    }

    @After
    public void close() {
        host.close();
        shared.resetStreamingTimespan();
    }

    /**
     * Opens the gallery, lets 300 ms pass so the dialog can appear, and closes it before returning
     * the screen text, so each call sees a fresh activity.
     */
    private String rating() {
        host.start(new Intent(host.app, LocalGallaryActivity.class)).run(300);
        String screen = host.screen();
        host.close();
        return screen;
    }

    @Test
    public void theRatingDialogShowsAfterHalfAnHourOfStreamingAndOpensTheStore() {
        // Exactly the configured threshold shows no dialog, and one more millisecond below brings
        // it up, so the time must be strictly greater than the threshold.
        shared.AddStreamingDuration(Configuration.ContinuousPlaybackMillsWithoutRating);
        assertFalse(rating().contains(host.app.getString(R.string.rating_title)));

        shared.AddStreamingDuration(1);
        host.start(new Intent(host.app, LocalGallaryActivity.class)).run(300);
        assertTrue(host.screen().contains(host.app.getString(R.string.rating_title)));
        // "No" puts the prompt off until the next half hour.
        assertTrue(host.tap("No"));
        assertFalse(shared.getIsNeedShowRatingDialog());
        host.close();

        // After "No", a further threshold plus one millisecond of streaming is added before "Yes"
        // is expected on screen again.
        shared.AddStreamingDuration(Configuration.ContinuousPlaybackMillsWithoutRating + 1);
        host.start(new Intent(host.app, LocalGallaryActivity.class)).run(300);
        assertTrue(host.tap("Yes"));
        host.run(100);
        // "Yes" leaves the app for this package's store page, recorded as the first intent in
        // host.leftApp.
        assertEquals("market://details?id=" + host.app.getPackageName(), host.leftApp.get(0).getDataString());
        assertTrue(shared.getIsUserRated());
        host.close();
        // Once rated, reopening the gallery shows no dialog.
        assertFalse(rating().contains(host.app.getString(R.string.rating_title)));
    }

    @Test
    public void playsReviewIsAskedForAtTheCountsTheCodeUses() {
        GlobalSettings settings = GlobalSettings.getInstance();
        // Counts and expected results are paired by index: at 10, 29, 40 and 70 a review is asked
        // for, and at 9 and 30 it is not.
        long[] counts = {9, 10, 29, 30, 40, 70};
        boolean[] asked = {false, true, true, false, true, true};
        long count = settings.getRemoteStreamingTimes();
        for (int i = 0; i < counts.length; i++) {
            // The counter only rises: each step increments from the stored count up to the next
            // target, never lowering it.
            for (; count < counts[i]; count++) {
                settings.increaseRemoteStreamingTimes();
            }
            // Clearing the flag before each call makes it report whether this one call asked for a
            // review.
            settings.setHasShowRateFirstTime(false);
            RateManager.getInstance().rate(host.app);
            assertEquals("count " + counts[i], asked[i], settings.hasShowRateFirstTime());
        }
    }
}
