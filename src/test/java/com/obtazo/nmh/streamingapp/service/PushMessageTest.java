/*
 * Feeds RemoteMessages straight into a created StreamingFirebaseMessagingService and inspects what
 * it posts through Host. Each message's "message" data is a JSON object with Title, Message,
 * IntentType and IntentData, plus optional extra fields. post() returns the newest notification's
 * tap, and push() unwraps that tap to the Intent it holds without sending it. The tests cover that
 * separate notifications keep their own text, that Host's push path replaces one notification with
 * the next, and that each IntentType leads to a browser, store, app, web or message screen.
 */
package com.obtazo.nmh.streamingapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.uicommon.activity.MessageActivity;
import com.obtazo.uicommon.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the registered service posts a notification whose tap opens what the type names. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Host host = new Host();
    private final StreamingFirebaseMessagingService service =
            Robolectric.buildService(StreamingFirebaseMessagingService.class).create().get();

    @After
    public void close() {
        host.close();
    }

    /** Delivers a message as Firebase would and returns its notification's tap. */
    private PendingIntent post(String message, String type, String data, String extra) {
        // The JSON is built by concatenation: extra is inserted after IntentData and before the
        // closing brace, so it must start with a comma, and message must not contain quotes.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("message",
                "{\"Title\":\"Hello\",\"Message\":\"" + message + "\",\"IntentType\":\"" + type + "\",\"IntentData\":\"" + data + "\"" + extra + "}").build());
        List<Notification> posted = host.notifications();
        // The newest notification is the last one in host.notifications().
        return posted.get(posted.size() - 1).contentIntent;
    }

    /** What tapping the message's notification starts. */
    private Intent push(String type, String data, String extra) {
        // getSavedIntent reads the Intent wrapped by the PendingIntent without starting anything.
        return shadowOf(post("News", type, data, extra)).getSavedIntent();
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        PendingIntent update = post("Update 2.5", "", "", "");
        PendingIntent survey = post("Survey", "", "", "");
        // Both posts stay as separate notifications, and the first one still carries its own title
        // and text.
        Notification notification = host.notifications().get(0);
        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());
        assertEquals("Update 2.5", shadowOf(notification).getContentText().toString());

        // Tapping the later notification first and then the earlier one shows that each opens its
        // own message, not the last one posted.
        survey.send();
        // send() only hands the start to the application; the started Intent is taken from its
        // shadow and launched through host.
        host.start(shadowOf(host.app).getNextStartedActivity()).run(100);
        assertEquals(MessageActivity.class, host.top().getClass());
        assertTrue(host.screen().contains("Survey"));
        update.send();
        host.start(shadowOf(host.app).getNextStartedActivity()).run(100);
        assertTrue(host.screen().contains("Update 2.5"));
    }

    @Test
    public void aMessageFromANewServiceInstanceOpensItself() throws Exception {
        for (String message : new String[] {"Casting got faster.", "Tell us what you think."}) {
            // Host's push sends only Title and Message, with no IntentType or IntentData.
            host.push("{\"Title\":\"T\",\"Message\":\"" + message + "\"}");
        }
        List<Notification> shown = host.notifications();
        // The two pushes leave a single notification, and its tap opens the later message.
        assertEquals(1, shown.size());
        shown.get(0).contentIntent.send();
        host.start(shadowOf(host.app).getNextStartedActivity()).run(100);
        assertTrue(host.screen().contains("Tell us what you think."));
    }

    @Test
    public void eachIntentTypeOpensWhatItNames() {
        Intent browser = push("1", "127.0.0.1/news", "");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/news", browser.getDataString());

        // Type "2" opens the store page of the package named in IntentData.
        assertEquals("market://details?id=com.example.other", push("2", "com.example.other", "").getDataString());

        // An installed app opens; one that is not installed opens its store page.
        assertEquals(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).getComponent(),
                push("3", host.app.getPackageName(), "").getComponent());
        assertEquals("market://details?id=com.example.missing", push("3", "com.example.missing", "").getDataString());

        // Type "4" opens WebActivity, with the address passed in the KEY_NOTIFICATION_URL extra.
        Intent web = push("4", "https://127.0.0.1/page", "");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://127.0.0.1/page", web.getStringExtra("KEY_NOTIFICATION_URL"));
        // Starting the saved intent checks that it really brings up a WebActivity.
        host.start(web).run(100);
        assertEquals(WebActivity.class, host.top().getClass());

        // The text in the phone's language wins over the plain one.
        Intent translated = push("9", "", ",\"Languages\":{\"EN\":{\"Title\":\"Hi\",\"Message\":\"Translated\",\"Url\":\"\"}}");
        // Type "9" opens MessageActivity with the text taken from the EN entry of Languages.
        assertEquals(MessageActivity.class.getName(), translated.getComponent().getClassName());
        assertEquals("Translated", translated.getStringExtra(MessageActivity.KEY_NOTIFICATION_MESSAGE));
    }
}
