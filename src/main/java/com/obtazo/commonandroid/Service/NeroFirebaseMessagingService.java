/*
 * Turns Firebase Cloud Messaging data messages into system notifications. onMessageReceived parses
 * the JSON under the "message" data key, prefers texts from a "Languages" block matching the
 * device language, and fills any gaps from top-level fields. sendNotification then maps the intent
 * type to an Intent through getIntent, downloads an optional large icon through getImage and
 * readStream, and posts the notification. Icon and fallback-title resource ids come from the
 * IFireBaseAppInfoBehavior methods, which answer 0 here and which a subclass can override. The
 * index field carries across calls and numbers both the pending intents and the notifications.
 */
package com.obtazo.commonandroid.Service;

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
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.MessageActivity;
import com.obtazo.uicommon.activity.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NeroFirebaseMessagingService extends FirebaseMessagingService implements IFireBaseAppInfoBehavior {

    /**
     * Data-map key whose value is the whole JSON payload; the other Key_ constants name fields
     * inside that JSON.
     */
    public static final String Key_FCM_Message      = "message";
    public static final String Key_Translation      = "Languages";
    public static final String Key_IntentType       = "IntentType";
    public static final String Key_IntentParameter  = "IntentData";

    public static final String Key_Title            = "Title";
    public static final String Key_Message          = "Message";
    public static final String Key_Url              = "Url";
    public static final String Key_LargeIcon        = "LargeIcon";

    /**
     * Values of the IntentType field; any other value, including an empty one, falls to the
     * MessageActivity branch of getIntent.
     */
    private static final String IntentType_OpenBrowse       = "1";
    private static final String IntentType_OpenPlayStore    = "2";
    private static final String IntentType_OpenOtherApp     = "3";
    private static final String IntentType_OpenWebView      = "4";

    private static final String TAG = "NeroFirebaseMsgService";

    @Override
    public int getSmallIconRes() {
        return 0;
    }

    @Override
    public int getLargeIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    /**
     * <pre>
     * The data entry "message" holds a JSON string, for example:
     *
     * {
     *     "Title": "...",
     *     "Message": "...",
     *     "IntentType": "1",
     *     "IntentData": "https://www.example/article.html",
     *     "LargeIcon": "https://www.example/image/banner_image.gif",
     *     "Languages": {
     *         "EN": {
     *             "Title": "...",
     *             "Message": "...",
     *             "Url": "https://www.example/article.html"
     *         }
     *     }
     * }
     *
     * </pre>
     */
    @Override
    public void onMessageReceived(
            RemoteMessage remoteMessage)
    {
        // A two-letter code such as "en", upper-cased below to look up "EN" in the Languages
        // object.
        String curLang  = this.getResources().getConfiguration().locale.getLanguage();

        JSONObject fcm_body = _get_fcm_content_as_json( remoteMessage );
        // A missing or unparsable payload produces no notification.
        if (fcm_body == null) return;

        String message = "", title = "", intentParam = "", largeIcon = "";

        // Translated values come first; the top-level fields below only fill in whatever is still
        // empty.
        if (fcm_body.has( Key_Translation )) {
            try {
                JSONObject translation = fcm_body.getJSONObject( Key_Translation );
                // getJSONObject throws when the language key is absent, so control goes to the
                // catch with all three values still empty.
                JSONObject body_by_lang = translation.getJSONObject( curLang.toUpperCase() );
                if (body_by_lang == null) {
                    message = ""; title = ""; intentParam = "";
                }
                else {
                    message          = body_by_lang.get(Key_Message).toString();
                    title            = body_by_lang.get(Key_Title).toString();
                    // A translation's Url takes the place of IntentData, so for types 1 and 4 it
                    // is the page that opens.
                    intentParam      = body_by_lang.get(Key_Url).toString();
                }
            } catch (Exception e) {
                // keep the translated values read so far
                intentParam = "";
            }
        }

        String intentType = "";

        try {
            // An absent IntentType stays "", which selects the message-screen intent.
            intentType = fcm_body.has(Key_IntentType)? fcm_body.getString( Key_IntentType ) : "";
            // getString throws when Message is absent, so title, intent parameter and icon are
            // then not read from the top level, though intentType is already set.
            if (message == null || message.equals("")) message = fcm_body.getString(Key_Message);
            if (title.equals("") && fcm_body.has(Key_Title)) title = fcm_body.getString(Key_Title);
            if (intentParam.equals("") && fcm_body.has( Key_IntentParameter )) intentParam = fcm_body.getString(Key_IntentParameter);
            // The icon URL is read from the JSON body when it has the key.
            if (fcm_body.has( Key_LargeIcon )) largeIcon = fcm_body.getString( Key_LargeIcon );
        } catch (Exception e) {
                //do nothing.
        }

        // Called even when every field is empty; sendNotification then falls back to getTitleRes
        // for the title.
        sendNotification( intentType, intentParam, title, message, largeIcon );
    }

    /**
     * Returns null when the data map lacks the key, its value is empty, or it is not a JSON
     * object.
     */
    private JSONObject _get_fcm_content_as_json(RemoteMessage remoteMessage)
    {
        String fcm_content = remoteMessage.getData().get(Key_FCM_Message);
        if (fcm_content == null || fcm_content.length() == 0) return null;

        JSONObject fcm_body = null;
        try {
            fcm_body = new JSONObject(fcm_content);
        } catch (Exception e) {
            fcm_body = null;
        }
        return fcm_body;
    }


    /**
     * Types 1 and 4 take a URL, type 2 a package id for the store page, type 3 a package id to
     * launch, and any other type shows title and message in MessageActivity.
     */
    private Intent getIntent(String intent_type, String intent_param, String title, String message)
    {
        if (IntentType_OpenBrowse.equalsIgnoreCase( intent_type  )) {
            if (!intent_param.startsWith("http://") && !intent_param.startsWith("https://")) {
                intent_param = "http://" + intent_param;
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(intent_param));
        } else if (IntentType_OpenPlayStore.equalsIgnoreCase( intent_type )) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+intent_param));

        } else if (IntentType_OpenOtherApp.equalsIgnoreCase( intent_type )) {
            Intent launchIntent = null;
            PackageManager manager = this.getPackageManager();
            try {
                // Returns null when the package is not installed or has no launcher activity.
                launchIntent = manager.getLaunchIntentForPackage(intent_param);
            } catch (Exception e) {
                launchIntent = null;
            }
            return launchIntent;
        } else if (IntentType_OpenWebView.equalsIgnoreCase( intent_type )) {
            if (!intent_param.startsWith("http://") && !intent_param.startsWith("https://")) {
                intent_param = "http://" + intent_param;
            }
            Intent web_intent = new Intent(this, WebActivity.class);
            web_intent.putExtra("KEY_NOTIFICATION_URL", intent_param);
            return web_intent;
        } else {
            Intent messageIntent = new Intent(this, MessageActivity.class);
            messageIntent.putExtra("KEY_NOTIFICATION_TITLE", title);
            messageIntent.putExtra("KEY_NOTIFICATION_MESSAGE", message);
            return messageIntent;
        }
    }

    /**
     * Counts notifications for this service instance; it starts at 0 and wraps at 10000.
     */
    private int index = 0;

    private void sendNotification(
            String intent_type,
            String intent_param,
            String title,
            String messageBody,
            String largeIcon)
    {
        Intent intent = this.getIntent( intent_type, intent_param, title, messageBody );
        // If the app to open is not installed, its Play Store page is opened instead, with the
        // same parameter as the package id.
        if (intent == null && IntentType_OpenOtherApp.equals(intent_type)) {
            intent = this.getIntent( IntentType_OpenPlayStore, intent_param, title, messageBody );
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification's index is its request code, so each keeps its own intent; a code
            // that comes back (a new service instance) goes with the same notification id, which
            // the new notification replaces, so its intent is updated. It can be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, index, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bitmap notifyImage = null;
            // The icon is downloaded on the calling thread; a failure or non-200 response leaves
            // notifyImage null.
            if (largeIcon != null && largeIcon.length() > 0) {
                try {
                    byte[] img = getImage(largeIcon);
                    if (img != null)  notifyImage = BitmapFactory.decodeByteArray(img, 0, img.length);
                } catch (Exception e) {
                    notifyImage = null;
                }
            }
            // Without a downloaded image, the large icon comes from getLargeIconRes.
            if (notifyImage== null) notifyImage = BitmapFactory.decodeResource( this.getApplicationContext().getResources(), this.getLargeIconRes() );
            // A null or empty title is replaced by the string from getTitleRes.
            String notifyTitle = title != null && title.length() > 0 ? title : getString( this.getTitleRes() );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String channelId = getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon( this.getSmallIconRes() )
                            .setLargeIcon( notifyImage )
                            .setContentTitle( notifyTitle )
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Without a notification manager nothing is posted and index does not advance.
            if (notificationManager == null) return;

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every notification; calling it again with an existing id does not reset
                // the user's settings for that channel.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel Nero message readable",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The request code above used the value before this increment and the notification id
            // uses the value after it: the first message gets request code 0 and id 1. After 9999
            // the value wraps to 0, and a reused id replaces the older notification.
            index = (index+1)%10000;
            notificationManager.notify(index, notificationBuilder.build());
        }
    }


    /**
     * Fetches the URL with GET and a 6-second read timeout, returning the body on HTTP 200 and
     * null on any other status. Connection and read errors propagate to the caller.
     */
    public static  byte[] getImage(String path) throws Exception
    {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(6 * 1000);

        if (conn.getResponseCode() == 200)
        {
            InputStream inStream = conn.getInputStream();
            byte[] data = readStream(inStream);
            inStream.close();
            return data;
        }
        return null;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until its end, closes the input stream
     * itself, and returns the collected bytes.
     */
    public static byte[] readStream(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int len = 0;

        // read returns -1 only at end of stream, and a chunk may be shorter than the buffer, so
        // only len bytes are written.
        while ((len = inStream.read(buffer)) != -1)
        {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }
}
