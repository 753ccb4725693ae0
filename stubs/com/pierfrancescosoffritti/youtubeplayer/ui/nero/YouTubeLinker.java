// Stand-in for the youtubeplayer fork's YouTubeLinker, which is not served here: the YouTube video
// id of a tutorial video, passed to TutorialActivity in an Intent.
package com.pierfrancescosoffritti.youtubeplayer.ui.nero;

import java.io.Serializable;

public class YouTubeLinker implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String videoId;

    /** The language plays no part in the stand-in's screen. */
    public YouTubeLinker(String language, String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
