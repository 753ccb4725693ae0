/*
 * Tests the festival offer across FestivalOfferManager, GlobalSettings and its screen. promotion
 * builds the config JSON with dates formatted "yyyy-MM-dd HH:mm:ss" at offsets from now, or uses a
 * start string it is given; canShow parses that JSON with Gson into the manager and asks
 * canShowFestivalOffer. One test serves the config and a 750x500 PNG from a MockWebServer, waits
 * for init to load them, then closes the trial paywall and checks the offer screen. The other test
 * checks the date window and the cases that hide the offer. close clears the info held by both
 * singletons so that the next test starts without an offer.
 */
package com.obtazo.nmh.streamingapp.festival;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.LaunchOfferingSubscriptionActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferInfo;
import com.obtazo.nmh.streamingapp.festival.httpservice.HttpServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The festival offer: its config from the server, its date window and its screen. */
@RunWith(RobolectricTestRunner.class)
public class FestivalOfferTest {

    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Host host = new Host();
    private final MockWebServer server = new MockWebServer();

    @After
    public void close() throws Exception {
        host.close();
        server.shutdown();
        FestivalOfferManager.getInstance().mFestivalOfferInfo = null;
        GlobalSettings.getInstance().setFestivalOfferInfo(null);
    }

    /**
     * For example, startOffset -DAY gives this time yesterday; savedPercentage "50%", width 750
     * and height 500 are fixed for every call.
     */
    private static String promotion(String background, long startOffset, long endOffset, String start) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both dates are offsets from the same now, so the window's length is exactly endOffset
        // minus startOffset.
        long now = System.currentTimeMillis();
        return "{\"promotion\":{\"enable\":true,\"backgroundUrl\":\"" + background + "\",\"startDate\":\""
                + (start != null ? start : format.format(new Date(now + startOffset))) + "\",\"endDate\":\""
                + format.format(new Date(now + endOffset)) + "\",\"savedPercentage\":\"50%\",\"width\":750,\"height\":500}}";
    }

    private static boolean canShow(String json) {
        FestivalOfferManager.getInstance().mFestivalOfferInfo = new Gson().fromJson(json, FestivalOfferInfo.class);
        return FestivalOfferManager.getInstance().canShowFestivalOffer();
    }

    @Test
    public void theOfferLoadsFromTheServerAndOpensWhenTheTrialPaywallCloses() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        BufferedImage image = new BufferedImage(750, 500, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Queued responses are served in order, config first and image second. The end is three
        // days and an hour out, so more than three full days remain while the test runs, matching
        // "Offer ends in 3 days".
        server.enqueue(new MockResponse().setBody(promotion(server.url("/bg.png").toString(), -DAY, 3 * DAY + 3600000, null)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // A static base URL, set before init so that the config request goes to this server.
        HttpServiceManager.sBaseUrl = server.url("/").toString();
        // Not the first launch: the no-trial paywall was already handed out.
        GlobalSettings.getInstance().getNoTrialLaunchOfferingIntent(host.app);

        FestivalOfferManager.getInstance().init();
        // Polls up to 100 times, sleeping 50 ms and idling the main looper for 50 ms on each pass,
        // and stops as soon as the offer can be shown.
        for (int i = 0; i < 100 && !FestivalOfferManager.getInstance().canShowFestivalOffer(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("/suite/mobile/nsp/android/google_play_config.json", server.takeRequest().getPath());
        assertEquals(750, GlobalSettings.getInstance().getFestivalOfferInfo().getPromotion().getWidth());

        host.start(new Intent(host.app, LaunchOfferingSubscriptionActivity.class)).run(300);
        host.top().findViewById(R.id.imgClosePage).performClick();
        host.run(300);
        // Closing the paywall leads to the festival offer screen.
        assertEquals(FestivalOfferActivity.class, host.top().getClass());
        String screen = host.screen();
        assertTrue(screen, screen.contains("Save 50% now"));
        assertTrue(screen, screen.contains("Offer ends in 3 days"));

        host.top().findViewById(R.id.imgClosePage).performClick();
        host.run(300);
        // Closing the offer leaves no screen on top.
        assertNull(host.top());
    }

    @Test
    public void theOfferShowsOnlyInsideItsDateWindow() {
        assertTrue(canShow(promotion("http://127.0.0.1/bg.png", -DAY, DAY, null)));
        // An end one day from now yields 0 days left.
        assertEquals(0, FestivalOfferManager.getInstance().getDaysLeft());
        // A start one day ahead, or an end one day past, falls outside the window.
        assertFalse(canShow(promotion("http://127.0.0.1/bg.png", DAY, 2 * DAY, null)));
        assertFalse(canShow(promotion("http://127.0.0.1/bg.png", -2 * DAY, -DAY, null)));
        // A date in another pattern, a missing image or a disabled offer hide it too.
        assertFalse(canShow(promotion("http://127.0.0.1/bg.png", 0, DAY, "2020-01-01")));
        // An empty backgroundUrl hides the offer.
        assertFalse(canShow(promotion("", -DAY, DAY, null)));
        // The only "true" in the JSON is enable, so this replace turns the offer off and nothing
        // else.
        assertFalse(canShow(promotion("http://127.0.0.1/bg.png", -DAY, DAY, null).replace("true", "false")));
    }
}
