// Stand-in for the youtubeplayer fork's TutorialActivity, which is not served here: a simple
// screen that names the tutorial video it was given (extra "key_linker"); no player is embedded.
package com.pierfrancescosoffritti.youtubeplayer.ui.nero;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class TutorialActivity extends Activity {
    public static final String KEY_LINKER = "key_linker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YouTubeLinker linker = null;
        if (getIntent() != null && getIntent().getSerializableExtra(KEY_LINKER) instanceof YouTubeLinker) {
            linker = (YouTubeLinker) getIntent().getSerializableExtra(KEY_LINKER);
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(linker != null
                ? "Tutorial video: https://www.youtube.com/watch?v=" + linker.getVideoId()
                : "Tutorial video");
        setContentView(text);
    }
}
