/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications.
 * onMessageReceived parses a JSON string from the data payload, prefers the language block that
 * matches the device language, and falls back to top-level fields for anything still empty. It
 * then hands the values to sendNotification. sendNotification asks getIntent for the tap target by
 * numeric type, can download a large icon through getImage and readStream, and posts the
 * notification. The instance counter index supplies both the pending intent request code and the
 * notification id.
 */
package com.obtazo.nmh.streamingapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtazo.nmh.streamingapp.MessageActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.uicommon.activity.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class NspFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "NspFirebaseMsgService";
    private static Logger Log4j = Logger.getLogger(NspFirebaseMessagingService.class);

    /**
     * Key in the FCM data map whose value is the JSON text that every other key below is read
     * from.
     */
    public static final String Key_FCM_Message = "message";

    public static final String Key_IntentType = "IntentType";
    public static final String Key_IntentParameter = "IntentData";
    public static final String Key_Translation = "Languages";
    public static final String Key_Message = "Message";
    public static final String Key_Title = "Title";
    public static final String Key_Url = "Url";
    public static final String Key_LargeIcon = "LargeIcon";

    /**
     * Intent types arrive as strings and are compared against these; any other value, including an
     * empty or missing type, opens MessageActivity.
     */
    private static final String IntentType_OpenBrowse = "1";
    private static final String IntentType_OpenPlayStore = "2";
    private static final String IntentType_OpenOtherApp = "3";
    private static final String IntentType_OpenWebView = "4";

    /**
     * Last notification id used; it starts at 0 for each service instance, so the first
     * notification gets id 1.
     */
    private int index = 0;

    public NspFirebaseMessagingService() {
    }

    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Language code such as "en"; it is upper-cased below to pick a block from Languages, e.g.
        // Languages.EN.
        String currentLanguageCode = getResources().getConfiguration().locale.getLanguage();
        String intentType = "";
        String intentParameter = "";
        String message = "";
        String title = "";
        String remoteImageUrl = "";

        // Null when the payload has no message key, an empty value or invalid JSON; the message is
        // then dropped and no notification is shown.
        JSONObject jsonMessage = _get_fcm_content_as_json(remoteMessage);
        if (jsonMessage == null) {
            return;
        }

        if (jsonMessage.has(Key_Translation)) {
            JSONObject objContent = null;
            try {
                objContent = jsonMessage.getJSONObject(Key_Translation).getJSONObject(currentLanguageCode.toUpperCase());
                if (objContent != null) {
                    message = objContent.get(Key_Message).toString();

                    // Title is read before Url in the same try, so a missing Title also leaves
                    // intentParameter empty, and the top-level IntentData is used instead.
                    try {
                        title = objContent.get(Key_Title).toString();
                        intentParameter = objContent.get(Key_Url).toString();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception exp) {
                // A missing language block or a missing Message field clears the message, so the
                // top-level Message is used below.
                message = "";
            }
        }

        // One try covers all fallbacks: if the top-level Message is needed but absent, getString
        // throws and Title, IntentData and LargeIcon are all skipped, though IntentType is already
        // set.
        try {
            if (jsonMessage.has(Key_IntentType)) {
                intentType = jsonMessage.getString(Key_IntentType);
            }
            if (message == null || message.equals("")) {
                message = jsonMessage.getString(Key_Message);
            }
            if (title.equals("") && jsonMessage.has(Key_Title)) {
                title = jsonMessage.getString(Key_Title);
            }
            if (intentParameter.equals("") && jsonMessage.has(Key_IntentParameter)) {
                intentParameter = jsonMessage.getString(Key_IntentParameter);
            }
            if (jsonMessage.has(Key_LargeIcon)) {
                remoteImageUrl = jsonMessage.getString(Key_LargeIcon);
            }
        } catch (Exception ex) {
        }

        Log4j.debug("onMessageReceived intentType = " + intentType + "; intentParameter = " + intentParameter + "; title = " + title + "; message = " + message + "; current language = " + currentLanguageCode);

        // The notification is still sent when every field stayed empty.
        sendNotification(intentType, intentParameter, title, message, remoteImageUrl);
    }
    // [END receive_message]

    private JSONObject _get_fcm_content_as_json(RemoteMessage remoteMessage) {
        String dataMessage = remoteMessage.getData().get(Key_FCM_Message);
        JSONObject jsonObject = null;
        if (dataMessage != null && dataMessage.length() != 0) {
            try {
                jsonObject = new JSONObject(dataMessage);
            } catch (Exception ex) {
            }
        }
        return jsonObject;
    }

    /**
     * Returns null only for type 3 when no launchable app has that package name; sendNotification
     * then falls back to the Play Store.
     */
    private Intent getIntent(String intentType, String intentParameter, String title, String message) {
        Intent intent;

        if (IntentType_OpenBrowse.equalsIgnoreCase(intentType)) {
            String url = intentParameter;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (IntentType_OpenPlayStore.equalsIgnoreCase(intentType)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intentParameter));
        } else if (IntentType_OpenOtherApp.equalsIgnoreCase(intentType)) {
            PackageManager manager = getPackageManager();
            try {
                intent = manager.getLaunchIntentForPackage(intentParameter);
            } catch (Exception ex) {
                intent = null;
            }
        } else if (IntentType_OpenWebView.equalsIgnoreCase(intentType)) {
            String url = intentParameter;
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            intent = new Intent(this, WebActivity.class);
            intent.putExtra("KEY_NOTIFICATION_URL", url);
        } else {
            intent = new Intent(this, MessageActivity.class);
            intent.putExtra("KEY_NOTIFICATION_TITLE", title);
            intent.putExtra("KEY_NOTIFICATION_MESSAGE", message);
        }

        return intent;
    }

    /**
     * Create and show a simple notification containing the received FCM RemoteMessage.
     *
     * @param intentType      is the type of activity do you want to open
     * @param intentParameter is parameter for intent.
     *                        For IntentType_OpenBrowse intentParameter is web address
     *                        For IntentType_OpenPlayStore intentParameter is package name
     *                        For IntentType_OpenOtherApp intentParameter is package name
     */
    private void sendNotification(String intentType, String intentParameter, String title, String message, String remoteImageUrl) {
        Intent intent = getIntent(intentType, intentParameter, title, message);
        // An app that is not installed gives a null launch intent, so the same package name is
        // opened as a Play Store listing instead.
        if (intent == null && IntentType_OpenOtherApp.equals(intentType)) {
            intent = getIntent(IntentType_OpenPlayStore, intentParameter, title, message);
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code matches the notification id below. FLAG_ONE_SHOT lets each pending
            // intent fire only once; a request code that comes back (a new service instance) gets
            // the new extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (index + 1) % 10000, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Bitmap icon = null;

            // The download runs synchronously here; any exception, a non-200 response or bytes
            // that cannot be decoded leave icon null.
            if (remoteImageUrl != null && remoteImageUrl.length() > 0) {
                try {
                    byte[] image = getImage(remoteImageUrl);
                    icon = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                } catch (Exception ex) {
                }
            }

            // Falls back to the bundled app icon, so the large icon is never null.
            if (icon == null) {
                icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.app_icon);
            }

            // An empty title shows the app name instead.
            String displayTitle = (title == null || title.length() <= 0) ? getString(R.string.app_name) : title;

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Auto-cancel removes the notification when it is tapped; the default notification
            // sound is set explicitly.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.notification_stream)
                    .setLargeIcon(icon)
                    .setContentTitle(displayTitle)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; the channel is created before each notify, so
            // the builder's channel id is registered the first time a message arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }

            // Ids run from 1 to 9999 and then wrap to 0, e.g. 9999 becomes 0; a reused id replaces
            // any earlier notification still shown with that id.
            index = (index + 1) % 10000;
            notificationManager.notify(index, notificationBuilder.build());
        }
    }

    /**
     * Fetches the bytes at address with a GET and a 6000 ms read timeout; it returns null for any
     * status other than 200 and throws on bad URLs or network errors.
     */
    public static byte[] getImage(String address) throws Exception {
        byte[] data = null;
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setReadTimeout(6000);

        InputStream inputStream = null;
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            inputStream = connection.getInputStream();
            data = readStream(inputStream);
        }

        if (inputStream != null) {
            inputStream.close();
        }


        return data;
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream, then closes both streams, so the
     * input stream is closed here as well as in getImage.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }

        outputStream.close();
        inputStream.close();

        return outputStream.toByteArray();
    }
}
