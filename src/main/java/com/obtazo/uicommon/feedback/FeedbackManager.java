/*
 * Single shared entry point that builds the intents for the feedback screens and keeps the user
 * name and email handed to ticket creation. Callers set the user details first and then call a
 * show method. Both list and creation screens get an "Android" tag added when it is missing.
 * Ticket creation is started for a result under REQUEST_CODE_CREATETICKET, so FeedbackActivity can
 * refresh once a ticket is made.
 */
package com.obtazo.uicommon.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.SharedData;

import java.util.ArrayList;

public class FeedbackManager {
    /**
     * FeedbackActivity reads this boolean from the creation result and refreshes its list when it
     * is true.
     */
    public static final String RESULT_KEY_TICKET_CREATED = "result_key_ticket_created";
    public static final int REQUEST_CODE_CREATETICKET = 100;
    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile FeedbackManager instance = null;

    /**
     * Empty by default; sent as the initial name and email extras each time ticket creation is
     * opened.
     */
    private String mUserName = "";
    private String mUserEmail = "";

    private FeedbackManager() {
        // Creating the shared instance also sets the translator subscription key on SharedData.
        SharedData.getInstance().setMsTranslatorSubscriptionKey("YOUR_MS_TRANSLATOR_SUBSCRIPTION_KEY");
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setUserEmail(String email) {
        mUserEmail = email;
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null)
                    instance = new FeedbackManager();
            }
        }
        return instance;
    }

    public void showFeedbackActivity(Context context, ArrayList<String> initialTags, Uri... initialAttachments) {
        showFeedbackActivity(context, null, initialTags, initialAttachments);
    }

    /**
     * A non-empty bundle is merged first, so the fixed extras put below overwrite any same-named
     * keys in it.
     */
    public void showFeedbackActivity(Context context, Bundle bundle, ArrayList<String> initialTags, Uri... initialAttachments) {
        if (context != null) {
            Intent intent = new Intent();
            if (bundle != null && !bundle.isEmpty()) {
                intent.putExtras(bundle);
            }
            if (initialTags == null) {
                initialTags = new ArrayList<>();
            }
            // The caller's list itself is changed when it lacks the tag.
            if (!initialTags.contains("Android")) {
                initialTags.add("Android");
            }

            // NEW_TASK lets the screen be started from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, FeedbackActivity.class);
            intent.putExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS, initialAttachments);
            intent.putStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS, initialTags);

            context.startActivity(intent);
        }
    }

    /**
     * Uses the same extra names as FeedbackActivity's constants, written as literals. The screen
     * is started for a result, so the calling activity's onActivityResult receives
     * REQUEST_CODE_CREATETICKET.
     */
    public void showTicketCreationActivity(Activity activity, Bundle bundle, ArrayList<String> initialTags, Uri... initialAttachments) {
        if (activity != null) {
            Intent intent = new Intent();
            if (bundle != null && !bundle.isEmpty()) {
                intent.putExtras(bundle);
            }
            if (initialTags == null) {
                initialTags = new ArrayList<>();
            }
            if (!initialTags.contains("Android")) {
                initialTags.add("Android");
            }

            intent.setClass(activity, CreateTicketActivity.class);
            intent.putExtra("initialUserName", mUserName);
            intent.putExtra("initialUserEmail", mUserEmail);
            intent.putExtra("initialAttachments", initialAttachments);
            intent.putStringArrayListExtra("initialTags", initialTags);

            activity.startActivityForResult(intent, REQUEST_CODE_CREATETICKET);
        }
    }

    public void showFeedbackDetailActivity(Context context, TicketEntity ticket) {
        Intent intent = new Intent(context, TicketDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ticket is passed as a JSON string under the "ticket" extra.
        intent.putExtra("ticket", new Gson().toJson(ticket));
        context.startActivity(intent);
    }
}
