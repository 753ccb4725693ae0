/*
 * Shows a title and a message from the two intent extras named by the public keys, so any caller
 * can open it with a notification's text.
 */
package com.obtazo.nmh.streamingapp;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MessageActivity extends AppCompatActivity {
    public static final String KEY_NOTIFICATION_TITLE = "KEY_NOTIFICATION_TITLE";
    public static final String KEY_NOTIFICATION_MESSAGE = "KEY_NOTIFICATION_MESSAGE";
    private TextView textTitle;
    private TextView textContent;
    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        // Called first because window features must be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        setContentView(R.layout.activity_message);
        textTitle = findViewById(R.id.textTitle);
        textContent = findViewById(R.id.textContent);
        // The empty defaults apply only when getIntent returns null. A missing extra yields null
        // from getStringExtra instead.
        String title = "";
        String content = "";
        if (getIntent() != null) {
            title = getIntent().getStringExtra(KEY_NOTIFICATION_TITLE);
            content = getIntent().getStringExtra(KEY_NOTIFICATION_MESSAGE);
        }
        textTitle.setText(title);
        textContent.setText(content);
    }
}
