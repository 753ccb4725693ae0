package com.obtazo.nmh.streamingapp;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;

import com.obtazo.nmh.streamingapp.Utility.DarkModeUtils;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.statement.activity.ProtocolActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: agreement gate, splash, home and the trial paywall for an unpaid user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private boolean reached(Class<?> screen) {
        return host.history.stream().anyMatch(a -> a.getClass() == screen);
    }

    @Test
    public void firstStartShowsTheAgreementAndAcceptingItReachesHome() {
        host.launch().run(500);
        assertEquals(ProtocolActivity.class, host.top().getClass());
        assertTrue(host.screen().contains(host.app.getString(R.string.statement_agreement_str)));

        assertTrue(host.tap("Agree"));
        host.run(3000);

        assertTrue(SharedInfoService.getInstance(host.app).getIsAgree());
        assertTrue(reached(MainActivity.class));
        // Unpaid: the trial paywall opens over home.
        assertTrue(reached(LaunchOfferingSubscriptionActivity.class));
    }

    @Test
    public void decliningTheAgreementClosesAndAsksAgainNextTime() {
        host.launch().run(500);
        assertTrue(host.tap("Cancel"));
        host.run(500);

        assertNull(host.top());
        assertFalse(SharedInfoService.getInstance(host.app).getIsAgree());
        host.launch().run(500);
        assertEquals(ProtocolActivity.class, host.top().getClass());
    }

    @Test
    public void anAcceptedAgreementGoesStraightThroughSplash() {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        host.launch().run(500);
        assertEquals(SplashActivity.class, host.top().getClass());
        assertFalse(reached(ProtocolActivity.class));

        // No Play Store in the host: billing setup fails and home opens after the splash delay.
        host.run(2500);
        assertTrue(reached(MainActivity.class));
    }

    @Test
    public void launchCountIsKeptOnlyBelowTheThreshold() {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        RenderSettings settings = RenderSettings.getInstance();
        settings.setCanReceiveMessage(false);
        settings.setIsNeedCheckTenTimes(false);
        settings.setAppLaunchCount(0);
        for (int i = 0; i < 4; i++) {
            // Closing the splash before it hands over would end the process, as on a phone.
            host.launch().run(2500);
            host.close();
        }
        assertEquals(2, settings.getAppLaunchCount());
    }

    @Test
    public void theHomeMenuSwitchesBetweenDayAndNight() {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        // From the launcher: the splash finishes under home, and the user closes the trial and
        // no-trial paywalls.
        RenderSettings.getInstance().setVideoTutorial(false);
        host.launch().run(3000);
        assertTrue(host.tap("Close"));
        host.run(300);
        assertTrue(host.tap("Close"));
        host.run(300);
        MainActivity home = (MainActivity) host.top();
        boolean dark = DarkModeUtils.isDarkMode(home);

        home.onMenuItemClick(new RoboMenuItem(R.id.menu_main_day_night));
        host.run(300);
        assertEquals(!dark, DarkModeUtils.isDarkMode(home));
        assertEquals(dark ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.getDefaultNightMode());

        // The recreated home opens the trial paywall again; switching back keeps home running.
        assertTrue(host.tap("Close"));
        host.run(300);
        ((MainActivity) host.top()).onMenuItemClick(new RoboMenuItem(R.id.menu_main_day_night));
        host.run(300);
        assertEquals(dark, DarkModeUtils.isDarkMode(home));
        assertTrue(host.tap("Close"));
        host.run(300);
        assertTrue(host.top() instanceof MainActivity);
    }
}
