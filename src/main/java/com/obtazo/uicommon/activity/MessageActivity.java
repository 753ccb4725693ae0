/*
 * Full-screen activity without a title bar that fades in and shows a title and a message passed as
 * intent extras under the two public keys.
 */
package com.obtazo.uicommon.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.commonandroid.R;

public class MessageActivity extends AppCompatActivity {
	public final static String KEY_NOTIFICATION_TITLE = "KEY_NOTIFICATION_TITLE";
	public final static String KEY_NOTIFICATION_MESSAGE = "KEY_NOTIFICATION_MESSAGE";

	private TextView textTitle;
	private TextView textContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get rid of the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Fade transition
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

		// Content is set only after the no-title feature request above, because window features
		// must be requested before any content is added.
		setContentView(R.layout.activity_message);

		textTitle = (TextView) findViewById(R.id.textTitle);
		textContent = (TextView) findViewById(R.id.textContent);

		String title = "";
		String message = "";
		// The empty defaults stay only when there is no intent; with an intent, a missing extra
		// comes back as null.
		if (getIntent() != null) {
			title = getIntent().getStringExtra(KEY_NOTIFICATION_TITLE);
			message = getIntent().getStringExtra(KEY_NOTIFICATION_MESSAGE);
		}

		textTitle.setText(title);
		textContent.setText(message);
	}
}
