/*
 * Drives MediaPreviewActivity under Robolectric through the shared Host helper. Each test first
 * stores a playlist in SelectionNodeManager. It then starts the activity with an intent carrying
 * ItemIndex, PositionList or KEY_PLAY_FROM_REMOTE, clicks views, and advances Host's clock with
 * run before asserting on the current page, its MediaPlayer or the screen dump. Setup makes every
 * test start unpaid, on the native player and with no play history. Each local node is registered
 * with ShadowMediaPlayer so the shadow player can prepare and play it.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.GoogleSubscriptionActivity;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a list's video, audio and photo on the phone in MediaPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewTest {

    private final Host host = new Host();
    private MediaPreviewActivity preview;

    @Before
    public void unpaid() {
        // A null cached purchase is the unpaid state that the tests assume unless they store one.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        RenderSettings.getInstance().setPlayerType(RenderSettings.PlayerType.NativePlayer);
        // Clearing the history keeps a position saved by one test from offering a resume in
        // another.
        PlayHistoryManager.getInstance().setHistoryInfo(null);
    }

    @After
    public void close() {
        host.close();
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
    }

    /** A file of the phone, as the gallery lists it; the player knows it as 3 minutes long. */
    static MediaNode node(String name, ItemType type, String mime) {
        MediaItem item = new MediaItem(name, name, type);
        item.mediaUrl = "file:///sdcard/" + name;
        item.mimeType = mime;
        item.duration = "0:03:00";
        // Registers the URL with a 180000 ms duration and no preparation delay, so the shadow
        // player reports 00:03:00 and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.mediaUrl), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The node is tagged "LocalGallary", used as it stands.
        return new MediaNode("LocalGallary", item);
    }

    static MediaNode[] videoAudioPhoto() {
        return new MediaNode[]{node("a.mp4", ItemType.VideoItem, "video/mp4"),
                node("b.mp3", ItemType.AudioItem, "audio/mpeg"), node("c.jpg", ItemType.ImageItem, "image/jpeg")};
    }

    /** Opens the list at index as a list screen does: the playlist in SelectionNodeManager, the index in the intent. */
    static MediaPreviewActivity open(Host host, Intent intent, MediaNode... nodes) {
        // The playlist is stored before the start so it is already in place when the activity is
        // created.
        SelectionNodeManager.getInstance().setPlayList(new ArrayList<>(Arrays.asList(nodes)));
        // 1500 ms of clock lets the pager build its first page before the activity is returned.
        host.start(intent.setClass(host.app, MediaPreviewActivity.class)).run(1500);
        return (MediaPreviewActivity) host.top();
    }

    private void click(int id) {
        preview.findViewById(id).performClick();
        // Every click is followed by 1500 ms so that posted work and player callbacks run.
        host.run(1500);
    }

    private static void pick(PopupWindow popup, int position) {
        ListView list = popup.getContentView().findViewById(R.id.lvGroup);
        // Clicks the row at position with a null view; the listener sees only the position.
        list.performItemClick(null, position, 0);
    }

    private MediaPlayer player() {
        Object page = preview.getCurrentPage();
        // Picks the player from a video or audio page; on a photo page the cast to AudioFragment
        // throws.
        return page instanceof VideoFragment ? ((VideoFragment) page).mediaPlayer : ((AudioFragment) page).mediaPlayer;
    }

    private static Purchase paid() throws Exception {
        // A purchase made from JSON with a product id and token and an empty signature.
        return new Purchase("{\"productId\":\"platinum_monthly_autorenew\",\"purchaseToken\":\"t\"}", "");
    }

    @Test
    public void aVideoPlaysPausesSeeksAndTheBarMovesToTheNextAndPreviousItem() {
        preview = open(host, new Intent().putExtra("ItemIndex", 0), videoAudioPhoto());
        click(R.id.playbutton);
        host.run(2000);
        assertTrue(player().isPlaying());
        // The screen dump shows the 180000 ms duration as its own "00:03:00" line.
        assertTrue(host.screen(), host.screen().contains("| 00:03:00\n"));
        // After 2000 ms of clock the shadow player's position has moved by at least that much.
        assertTrue(player().getCurrentPosition() >= 2000);

        click(R.id.playbutton);
        assertFalse(player().isPlaying());
        SeekBar bar = preview.findViewById(R.id.seekBar);
        bar.setProgress(65);
        // setProgress does not fire onStopTrackingTouch, so the test calls the listener itself to
        // make the seek happen.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.run(500);
        // While paused, the seek to progress 65 lands the player at exactly 65500 ms.
        assertEquals(65500, player().getCurrentPosition());

        // After Play the next item plays by itself once the pager is on it.
        click(R.id.playbutton);
        click(R.id.nextButton);
        assertTrue(preview.getCurrentPage() instanceof AudioFragment);
        assertTrue(player().isPlaying());
        // From the audio item at index 1, Previous reaches the video at 0, and Previous again
        // wraps to the photo at index 2.
        click(R.id.previousButton);
        click(R.id.previousButton);
        assertTrue(preview.getCurrentPage() instanceof ImageFragment);
    }

    @Test
    public void thePlaylistPopupPicksAnItemAndTheVolumePopupSetsThePhonesVolume() {
        // PositionList names the three list positions being previewed; no ItemIndex is given.
        preview = open(host, new Intent().putExtra("PositionList", new int[]{0, 1, 2}), videoAudioPhoto());
        preview.mActionBarToolbar.getMenu().performIdentifierAction(R.id.menuitem_playlist, 0);
        host.run(100);
        assertTrue(preview.mActionBarToolbar.getMenu().findItem(R.id.menuitem_playlist).isVisible());
        PopupWindow playlist = shadowOf(host.app).getLatestPopupWindow();
        // Position 2 is the photo, so the pager must land on an ImageFragment and the popup must
        // close.
        pick(playlist, 2);
        host.run(1500);
        assertFalse(playlist.isShowing());
        assertTrue(preview.getCurrentPage() instanceof ImageFragment);

        AudioManager audio = (AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume starts at 5 so the steps can be checked: plus one gives 6, mute gives 0, and
        // unmute restores 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.btnVolume);
        assertTrue(preview.mLocalVolumePopupWindow.isShowing());
        preview.mLocalVolumePopupWindow.getContentView().findViewById(R.id.btnAddVolume).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        preview.mLocalVolumePopupWindow.getContentView().findViewById(R.id.btnSetMute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        preview.mLocalVolumePopupWindow.getContentView().findViewById(R.id.btnSetMute).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPaidUserResumesTheLastPositionAnUnpaidOneIsOfferedTheUpgrade() throws Exception {
        // Register is paired with unregister in finally so that history recording never stays on
        // for later tests.
        PlayHistoryManager.getInstance().register();
        try {
            InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(paid());
            MediaNode video = node("a.mp4", ItemType.VideoItem, "video/mp4");
            preview = open(host, new Intent(), video);
            click(R.id.playbutton);
            // Five seconds of play; closing the host then ends the screen with that position
            // reached.
            host.run(5000);
            host.close();

            preview = open(host, new Intent(), video);
            click(R.id.playbutton);
            // Reopening the same video and pressing Play brings up a dialog whose OK resumes
            // playback.
            assertTrue(host.screen(), host.tap("OK"));
            host.run(500);
            // Resuming puts the player at 5000 ms or later instead of at the start.
            assertTrue(String.valueOf(player().getCurrentPosition()), player().getCurrentPosition() >= 5000);
            host.close();

            // Unpaid: the dialog shows even with nothing stored, and OK leads to the subscription.
            InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
            preview = open(host, new Intent(), video);
            click(R.id.playbutton);
            assertTrue(host.screen(), host.tap("OK"));
            host.run(500);
            // For an unpaid user the same OK opens the subscription screen instead.
            assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
        } finally {
            PlayHistoryManager.getInstance().unregister();
        }
    }

    @Test
    public void theAdvancedPlayerIsUsedOnlyWhilePaid() throws Exception {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(paid());
        // The advanced player is chosen in settings; only the purchase changes between the two
        // halves.
        RenderSettings.getInstance().setPlayerType(RenderSettings.PlayerType.AdvancePlayer);
        preview = open(host, new Intent(), videoAudioPhoto());
        assertTrue(preview.getCurrentPage() instanceof IjkVideoFragment);
        host.close();

        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        preview = open(host, new Intent(), videoAudioPhoto());
        assertTrue(preview.getCurrentPage() instanceof VideoFragment);
    }

    @Test
    public void aLongPressOnAPageStartsDraggingItTowardsARenderer() {
        preview = open(host, new Intent(), videoAudioPhoto());
        View gestures = ((View) preview.getCurrentPage()).findViewById(R.id.gestureView);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, and 1500 ms then pass with no UP, so the gesture view sees
        // a held press.
        gestures.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.run(1500);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layoutDragDrap).getVisibility());
    }

    @Test
    public void unpaidPlayFromARemoteServerStopsAtSixtySeconds() {
        preview = open(host, new Intent().putExtra("KEY_PLAY_FROM_REMOTE", true), videoAudioPhoto());
        // Opening from a remote server while unpaid first shows the upgrade dialog, which Not now
        // dismisses.
        assertTrue(host.screen(), host.screen().contains("| Join VIP to play media from this server without limits.\n"));
        host.tap("Not now");
        click(R.id.playbutton);
        host.tap("Cancel");
        // 57000 ms of play is still under the limit, with no "Join VIP now" text shown; 3000 ms
        // more reaches 60000 ms and playback stops.
        host.run(57000);
        assertTrue(player().isPlaying());
        assertFalse(host.screen().contains("Join VIP now"));
        host.run(3000);
        assertFalse(player().isPlaying());
        // The limit's dialog offers Play to Remote instead; closing it ends the screen.
        assertTrue(host.screen(), host.screen().contains("| Play to Remote\n"));
        // Cancelling the latest dialog, the limit's one, finishes the preview screen.
        ShadowDialog.getLatestDialog().cancel();
        host.run(500);
        assertTrue(preview.isFinishing());
    }
}
