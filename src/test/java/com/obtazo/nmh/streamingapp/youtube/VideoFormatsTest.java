/*
 * Tests VideoFormatsParser against a MockWebServer by pointing the static sPlayerUrl at it, and
 * tests how VideoFormats.getSuitable chooses among VideoFormat objects parsed by Gson. Responses
 * are queued in the order the parser's requests are expected.
 */
package com.obtazo.nmh.streamingapp.youtube;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Asking the player API for a video's formats, and picking the one to send. */
@RunWith(RobolectricTestRunner.class)
public class VideoFormatsTest {

    private static VideoFormat format(String json) {
        // Fields missing from the JSON, such as mimeType in noMime, keep Gson's defaults.
        return new Gson().fromJson(json, VideoFormat.class);
    }

    @Test
    public void theParserPostsTheVideoIdAndGivesTheFormatsArray() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            // The first request gets this response, which has a formats array; the second gets a
            // status with no streaming data.
            web.enqueue(new MockResponse().setBody("{\"streamingData\":{\"formats\":[{\"itag\":18}],\"adaptiveFormats\":[]}}"));
            web.enqueue(new MockResponse().setBody("{\"playabilityStatus\":{\"status\":\"LOGIN_REQUIRED\"}}"));
            // The parser's player address is static, so it stays set for any later test in the
            // same class loader.
            VideoFormatsParser.sPlayerUrl = web.url("/player").toString();

            // Only the formats array comes back, as JSON text; adaptiveFormats is dropped, and
            // "&t=5" does not become part of the id.
            assertEquals("[{\"itag\":18}]", VideoFormatsParser.parse("https://www.youtube.com/watch?v=abc&t=5"));
            RecordedRequest request = web.takeRequest();
            assertEquals("POST", request.getMethod());
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
            String body = request.getBody().readUtf8();
            // The request body carries the id both as videoId and inside a watch URL.
            assertTrue(body, body.contains("\"videoId\":\"abc\"") && body.contains("/watch?v=abc"));

            // No streaming data (e.g. a video that needs sign-in): nothing to play.
            assertNull(VideoFormatsParser.parse("https://www.youtube.com/watch?v=abc"));
            // Not a watch page, or a broken id: no request at all.
            assertNull(VideoFormatsParser.parse("https://www.youtube.com/feed"));
            // An id containing "=" counts as broken.
            assertNull(VideoFormatsParser.parse("https://www.youtube.com/watch?v=a=b"));
            // Two requests in all: the two rejected URLs never reached the server.
            assertEquals(2, web.getRequestCount());
        }
    }

    @Test
    public void theSuitableFormatIsTheNarrowestVideo() {
        VideoFormats formats = new VideoFormats();
        // With no formats set, there is nothing to choose.
        assertNull(formats.getSuitable());

        VideoFormat wide = format("{\"itag\":22,\"url\":\"http://x/22\",\"mimeType\":\"video/mp4\",\"width\":1280}");
        VideoFormat audio = format("{\"itag\":140,\"url\":\"http://x/140\",\"mimeType\":\"audio/mp4\",\"width\":0}");
        VideoFormat noMime = format("{\"itag\":5,\"url\":\"http://x/5\",\"width\":100}");
        // A MIME type with a codecs parameter still counts as video.
        VideoFormat narrow = format("{\"itag\":18,\"url\":\"http://x/18\",\"mimeType\":\"video/mp4; codecs=\\\"avc1.42001E, mp4a.40.2\\\"\","
                + "\"width\":640,\"approxDurationMs\":\"213000\",\"contentLength\":\"1234\"}");
        VideoFormat sameWidth = format("{\"itag\":43,\"url\":\"http://x/43\",\"mimeType\":\"video/webm\",\"width\":640}");
        // Between the two 640-wide videos, itag 18 is expected, and it is listed before 43.
        formats.setFormats(new ArrayList<>(Arrays.asList(wide, audio, noMime, narrow, sameWidth)));

        // The narrower format with no MIME type is passed over.
        assertEquals(18, formats.getSuitable().getItag());
    }
}
