/*
 * Robolectric tests that drive the settings screen through the shared Host helper. Each test
 * starts SettingsActivity, opens a row's picker activity, chooses an entry and goes back. It then
 * checks three places: the lines on screen, the RenderSettings instance and the "settings.perf"
 * preferences. defaults sets RenderSettings to known values before every test, because the first
 * screen assertions depend on them. close clears the cached purchase after every test, so the paid
 * state that the player test sets does not reach another test.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: each row opens its picker, a choice is written to RenderSettings and shows on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host();
    /**
     * The assertions read the choices the screens made back from this instance, without reopening
     * any screen.
     */
    private final RenderSettings settings = RenderSettings.getInstance();

    @Before
    public void defaults() {
        // These are the values the first check in optionsAreShownChangedAndKept expects to see as
        // Auto, High, Native player and 3 seconds.
        settings.setTranscoding(RenderSettings.Transcoding.Auto);
        settings.setQuality(RenderSettings.Quality.High);
        settings.setResolution(RenderSettings.Resolution.FullHD);
        settings.setPlayerType(RenderSettings.PlayerType.NativePlayer);
        settings.setPhotoDuration(3);
        settings.setKeepDeviceAwake(false);
    }

    @After
    public void close() {
        host.close();
        // Leaves the unpaid state for the next test, whatever purchase this test cached.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
    }

    /**
     * The preferences file the settings are written to; each choice is kept under a
     * "settingString_" key, and list choices are kept as their list index.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("settings.perf", Context.MODE_PRIVATE);
    }

    /** Opens the row's picker from the settings screen and picks the list entry at the position. */
    private void pick(int row, int position) {
        // Clicking the row starts the picker; running 100 ms lets it come to the top before the
        // class check.
        host.top().findViewById(row).performClick();
        host.run(100);
        assertEquals(OptionListActivity.class, host.top().getClass());
        ListView list = host.top().findViewById(R.id.optionlist);
        // A ListView outside a window has no child views until it is measured and laid out, so
        // getChildAt would give null; 480 by 800 leaves room for the rows picked here, up to index
        // 3.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void back() {
        // Finishing the picker and running the looper lets the settings screen resume, where it
        // shows the choice just made.
        host.top().finish();
        host.run(100);
    }

    @Test
    public void optionsAreShownChangedAndKept() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        String screen = host.screen();
        // Each label is matched with the screen's "| " prefix and its line end, so it must be a
        // whole line and not part of another label.
        assertTrue(screen, screen.contains("| Auto\n") && screen.contains("| High\n")
                && screen.contains("| Native player\n") && screen.contains("| 3 seconds\n"));

        // Positions are list indexes: transcoding 2 is Off, quality 0 is Low and resolution 3 is
        // HD, and the same indexes are what the preferences hold below.
        pick(R.id.settings_streaming_option, 2);
        back();
        pick(R.id.settings_quality, 0);
        back();
        pick(R.id.settings_resolution, 3);
        back();
        assertEquals(SettingsActivity.class, host.top().getClass());
        screen = host.screen();
        assertTrue(screen, screen.contains("| Off\n") && screen.contains("| Low\n") && screen.contains("| HD\n"));

        assertEquals(RenderSettings.Transcoding.Off, settings.getTranscoding());
        assertEquals(RenderSettings.Quality.Low, settings.getQuality());
        assertEquals(RenderSettings.Resolution.HD, settings.getResolution());
        assertEquals(2, prefs().getInt("settingString_transcoding", -1));
        assertEquals(0, prefs().getInt("settingString_quality", -1));
        assertEquals(3, prefs().getInt("settingString_resolution", -1));

        Switch awake = host.top().findViewById(R.id.settings_device_awake);
        // The switch writes its value as soon as it is clicked, without the screen being left.
        awake.performClick();
        assertTrue(settings.getKeepDeviceAwake());
        assertTrue(prefs().getBoolean("settingString_device_awake", false));
        // Opened again, the screen shows the kept choice.
        back();
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        assertTrue(((Switch) host.top().findViewById(R.id.settings_device_awake)).isChecked());
    }

    @Test
    public void theAdvancedPlayerIsForPaidUsersOnly() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        pick(R.id.settings_player, 1);
        // While unpaid, picking entry 1 (the advanced player) brings up the upgrade dialog and
        // leaves both the setting and its stored index 0 unchanged.
        assertTrue(UpgradeDialog.isBeingShowed());
        assertEquals(RenderSettings.PlayerType.NativePlayer, settings.getPlayerType());
        assertEquals(0, prefs().getInt("settingString_playerType", -1));
        // Closing clears the screens, so the paid run starts from a fresh settings screen.
        host.close();

        // With a cached purchase of this product the user counts as paid, so entry 1 is taken and
        // stored as index 1.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(
                purchase("platinum_monthly_autorenew"));
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        pick(R.id.settings_player, 1);
        assertEquals(RenderSettings.PlayerType.AdvancePlayer, settings.getPlayerType());
        assertEquals(1, prefs().getInt("settingString_playerType", -1));

        // Once unpaid again, the choice falls back to the native player.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        // Returning lets the settings screen check the purchase again; with it cleared, the player
        // is shown and stored as native.
        back();
        assertTrue(host.screen().contains("| Native player\n"));
        assertEquals(0, prefs().getInt("settingString_playerType", -1));
    }

    private static Purchase purchase(String product) {
        try {
            // A minimal purchase JSON with a product id and a token, plus an empty signature; the
            // constructor's checked JSONException becomes unchecked, so a bad string fails the
            // test.
            return new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"t\"}", "");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void photoDurationRunsFromThreeToSixtySeconds() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        host.top().findViewById(R.id.settings_photo_duration).performClick();
        host.run(100);
        assertEquals(DurationPickerActivity.class, host.top().getClass());
        NumberPicker picker = host.top().findViewById(R.id.pickerDuration);
        // The wheel runs over indexes 0 to 57 and shows index i as i + 3 seconds, so index 0 is 3
        // seconds and index 57 is 60.
        assertEquals(0, picker.getMinValue());
        assertEquals(57, picker.getMaxValue());
        assertEquals("3 seconds", picker.getDisplayedValues()[0]);
        assertEquals("60 seconds", picker.getDisplayedValues()[57]);
        assertEquals(0, picker.getValue());

        // Each step of the wheel stores the seconds it shows at once.
        for (int i = 0; i < 5; i++) {
            // Five steps in all, each followed by 500 ms of looper time.
            turn(picker);
            host.run(500);
        }
        // Maps the wheel index back to seconds; for example, index 5 is 8 seconds, and that value
        // must already be in both the settings and the preferences.
        int seconds = picker.getValue() + 3;
        assertTrue(seconds > 3);
        assertEquals(seconds, settings.getPhotoDuration());
        assertEquals(seconds, prefs().getInt("settingString_photo_duration", -1));
        back();
        assertTrue(host.screen().contains("| " + seconds + " seconds\n"));

        // A stored value outside 3..60 opens the picker at 3 seconds.
        for (int stored : new int[]{2, 61, 60}) {
            // 2 and 61 fall outside the range and open at index 0; 60 is the top of the range and
            // opens at index 57.
            settings.setPhotoDuration(stored);
            host.start(new Intent(host.app, DurationPickerActivity.class)).run(100);
            picker = host.top().findViewById(R.id.pickerDuration);
            assertEquals(stored == 60 ? 57 : 0, picker.getValue());
            back();
        }
        // Every picker opened in the loop was finished by back.
        assertFalse(host.top() instanceof DurationPickerActivity);
    }

    /** Turns the wheel one step down, as the arrow key does: setValue alone does not tell the listener. */
    private static void turn(NumberPicker picker) {
        try {
            // changeValueByOne is a private NumberPicker method: true moves to the next value and
            // notifies the value-change listener. Any reflection failure becomes unchecked, so the
            // test fails.
            java.lang.reflect.Method change = NumberPicker.class.getDeclaredMethod("changeValueByOne", boolean.class);
            change.setAccessible(true);
            change.invoke(picker, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
