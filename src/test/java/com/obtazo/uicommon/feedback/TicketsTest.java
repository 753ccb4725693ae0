package com.obtazo.uicommon.feedback;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Support tickets against a local ticket service: list, paging, thread, notes, a new ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    private static final long GROUP = 2043001283548L;

    private final Host host = new Host();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        TicketMethods.sBaseUrl = server.url("/api/v2/").toString();
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        RenderSettings.getInstance().setVideoTutorial(false);
        FreshdeskHelper.getInstance().saveCachedData(host.app, new CachedData("ann@example.com", "Ann"));
    }

    @After
    public void close() throws IOException {
        host.close();
        server.shutdown();
    }

    /** Requests run on Rx io threads: lets the main looper run until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            host.run(100);
            Thread.sleep(20);
        }
        assertTrue(host.screen(), condition.getAsBoolean());
    }

    /** Lets half a second pass for requests that should not come. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            host.run(100);
            Thread.sleep(20);
        }
    }

    private void untilShown(String text) throws InterruptedException {
        until(() -> host.screen().contains(text));
    }

    private static String ticket(long id, String subject, long group, int status) {
        return "{\"id\":" + id + ",\"subject\":\"" + subject + "\",\"group_id\":" + group + ",\"status\":" + status
                + ",\"requester_id\":7,\"description\":\"<p>Description of " + subject + "</p>\"}";
    }

    private void enqueue(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    private void openFeedbackFromHome() throws InterruptedException {
        host.start(new Intent(host.app, MainActivity.class)).run(100);
        // Unpaid: the trial paywall opens over home; the menu is home's.
        ((MainActivity) host.history.get(0)).onMenuItemClick(new RoboMenuItem(com.obtazo.nmh.streamingapp.R.id.menu_main_feedback));
        until(() -> host.top() instanceof FeedbackActivity);
    }

    private TicketDetailActivity openThread() throws InterruptedException {
        enqueue(ticket(5, "Stutter", GROUP, 3));
        enqueue("[{\"id\":1,\"user_id\":99,\"private\":false,\"body\":\"<p>Please send the log</p>\"}]");
        host.start(new Intent(host.app, TicketDetailActivity.class)
                .putExtra(TicketDetailActivity.EXTRA_INITIAL_TICKET, ticket(5, "Stutter", GROUP, 3)));
        untilShown("Please send the log");
        return (TicketDetailActivity) host.top();
    }

    @Test
    public void feedbackFromHomeListsTheUsersTicketsOfTheSupportGroup() throws Exception {
        enqueue("[" + ticket(1, "No servers found", GROUP, 2) + "," + ticket(2, "Other product", 12, 2)
                + "," + ticket(3, "Old question", GROUP, 5) + "]");
        openFeedbackFromHome();
        untilShown("Old question");

        String screen = host.screen();
        assertTrue(screen.contains("No servers found\n  | Open"));
        assertTrue(screen.contains("Old question\n  | Closed"));
        assertFalse(screen.contains("Other product"));
        RecordedRequest request = server.takeRequest();
        assertEquals("ann@example.com", request.getRequestUrl().queryParameter("email"));
        assertEquals("2018-08-17", request.getRequestUrl().queryParameter("updated_since"));
    }

    @Test
    public void theListFollowsTheLinkHeaderToTheLastPage() throws Exception {
        StringBuilder firstPage = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            firstPage.append(i > 1 ? "," : "").append(ticket(i, "Question " + i, GROUP, 2));
        }
        server.enqueue(new MockResponse().setBody(firstPage + "]")
                .setHeader("link", "<" + server.url("/api/v2/tickets?email=ann%40example.com&page=2") + ">; rel=\"next\""));
        enqueue("[" + ticket(20, "Second page", GROUP, 4) + "]");
        openFeedbackFromHome();
        untilShown("Question 1");
        settle();
        assertEquals("a full page asks for no more before a scroll", 1, server.getRequestCount());

        RecyclerView list = host.top().findViewById(R.id.lstTicket);
        list.scrollBy(0, 10000);
        until(() -> server.getRequestCount() == 2);
        list.scrollBy(0, 10000);
        untilShown("Second page");
        list.scrollBy(0, 10000);
        settle();
        assertEquals(2, server.getRequestCount());
        server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("2", second.getRequestUrl().queryParameter("page"));
        assertEquals("ann@example.com", second.getRequestUrl().queryParameter("email"));
    }

    @Test
    public void aTicketOpensItsPublicThread() throws Exception {
        enqueue("[" + ticket(5, "Stutter", GROUP, 3) + "]");
        enqueue(ticket(5, "Stutter", GROUP, 3));
        enqueue("[{\"id\":1,\"user_id\":99,\"private\":false,\"body\":\"<p>Please send the log</p>\"},"
                + "{\"id\":2,\"user_id\":99,\"private\":true,\"body\":\"agents only\"}]");
        openFeedbackFromHome();
        untilShown("Stutter");
        // A touch on the subject lands on its row.
        ((View) host.top().findViewById(R.id.txtSubject).getParent().getParent()).performClick();
        untilShown("Please send the log");

        String screen = host.screen();
        assertTrue(screen, host.top() instanceof TicketDetailActivity);
        assertTrue(screen.contains("Description of Stutter"));
        assertFalse(screen.contains("agents only"));
        server.takeRequest();
        assertEquals("/api/v2/tickets/5", server.takeRequest().getPath());
        assertEquals("/api/v2/tickets/5/conversations", server.takeRequest().getPath());
    }

    @Test
    public void aNoteIsAddedToTheThread() throws Exception {
        TicketDetailActivity detail = openThread();
        enqueue("{\"id\":3,\"user_id\":7,\"private\":false,\"body\":\"It stutters on every video.\"}");
        EditText note = detail.findViewById(R.id.edit_content);
        note.setText("It stutters on every video.");
        assertTrue(host.tap("Send"));
        until(() -> note.getText().length() == 0);

        assertTrue(host.screen().contains("It stutters on every video."));
        server.takeRequest();
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST /api/v2/tickets/5/notes HTTP/1.1", post.getRequestLine());
        String body = post.getBody().readUtf8();
        assertTrue(body, body.contains("\"body\":\"It stutters on every video.\"") && body.contains("\"user_id\":7"));
    }

    @Test
    public void anEmptyOrShortNoteIsRefusedWithItsMessage() throws Exception {
        TicketDetailActivity detail = openThread();
        EditText note = detail.findViewById(R.id.edit_content);
        note.setText("  ");
        host.tap("Send");
        assertEquals(detail.getString(R.string.common_feedback_validate_message_error), String.valueOf(note.getError()));
        note.setText("Too short, 19 chars");
        host.tap("Send");
        assertEquals(detail.getString(R.string.common_feedback_validate_message_incorrect_characters_count), String.valueOf(note.getError()));
        settle();

        assertEquals(2, server.getRequestCount());
        note.setText("Twenty characters ok");
        enqueue("{\"id\":4,\"user_id\":7,\"private\":false,\"body\":\"Twenty characters ok\"}");
        host.tap("Send");
        assertNull(note.getError());
        until(() -> server.getRequestCount() == 3);
    }

    @Test
    public void aNewTicketIsSentWithTheAppsZippedLogAndTheListReloads() throws Exception {
        enqueue("[]");
        host.start(new Intent(host.app, MainActivity.class)).run(100);
        // The user closes the trial and no-trial paywalls and allows the storage permissions that
        // home then asks for: the app's log starts.
        assertTrue(host.tap("Close"));
        host.run(100);
        assertTrue(host.tap("Close"));
        host.run(100);
        ((MainActivity) host.top()).onMenuItemClick(new RoboMenuItem(com.obtazo.nmh.streamingapp.R.id.menu_main_feedback));
        until(() -> host.top() instanceof FeedbackActivity);
        SwipeRefreshLayout refresher = host.top().findViewById(R.id.swipeRefresher);
        until(() -> server.getRequestCount() == 1 && !refresher.isRefreshing());
        ((FeedbackActivity) host.top()).onOptionsItemSelected(new RoboMenuItem(R.id.action_create_feedback));
        until(() -> host.top() instanceof CreateTicketActivity);
        assertTrue(host.screen().contains("log.zip"));

        CreateTicketActivity create = (CreateTicketActivity) host.top();
        ((EditText) create.findViewById(R.id.editSubject)).setText("Casting fails");
        ((EditText) create.findViewById(R.id.editDescription)).setText("The renderer shows nothing at all.");
        enqueue(ticket(9, "Casting fails", GROUP, 2));
        enqueue("[" + ticket(9, "Casting fails", GROUP, 2) + "]");
        assertTrue(host.tap("Send"));
        untilShown("Casting fails\n  | Open");

        assertTrue(host.top() instanceof FeedbackActivity);
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        byte[] body = post.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("\r\n\r\nann@example.com\r\n"));
        // Unpaid: the tags are NSP, Pro and Android, no purchase type.
        assertEquals(3, text.split("name=\"tags\\[]\"", -1).length - 1);
        assertTrue(text.contains("filename=\"log.zip\""));
        int zipStart = text.indexOf("PK\u0003\u0004");
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, zipStart, body.length - zipStart));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("log.txt", entry.getName());
        String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("PackageName : com.obtazo.nmh.streamingapp") && log.contains("grantResults[0] = 0"));
    }

    @Test
    public void theListNeedsAnAddressAndReportsAFailedLoad() throws Exception {
        FreshdeskHelper.getInstance().saveCachedData(host.app, new CachedData("", ""));
        openFeedbackFromHome();
        settle();
        assertEquals(0, server.getRequestCount());
        host.close();

        FreshdeskHelper.getInstance().saveCachedData(host.app, new CachedData("ann@example.com", "Ann"));
        enqueue("<html>Down for maintenance</html>");
        openFeedbackFromHome();
        until(() -> host.app.getString(R.string.common_feedback_fetch_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.screen().contains("Your tickets"));
    }

    @Test
    public void aRefusedTicketKeepsTheFormOpen() throws Exception {
        host.start(new Intent(host.app, CreateTicketActivity.class)).run(100);
        CreateTicketActivity create = (CreateTicketActivity) host.top();
        EditText email = create.findViewById(R.id.editUserEmail);
        email.setText("ann@");
        ((EditText) create.findViewById(R.id.editSubject)).setText("Casting fails");
        ((EditText) create.findViewById(R.id.editDescription)).setText("The renderer shows nothing at all.");
        host.tap("Send");
        assertEquals(create.getString(R.string.uicommon_create_ticket_email_error), String.valueOf(email.getError()));

        email.setText("bob@example.com");
        server.enqueue(new MockResponse().setResponseCode(400));
        host.tap("Send");
        until(() -> create.getString(R.string.common_feedback_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getRequestCount());
        assertTrue(host.top() == create && !create.isFinishing());
        assertEquals("ann@example.com", FreshdeskHelper.getInstance().getCachedData(host.app).getEmailAddress());
    }
}
