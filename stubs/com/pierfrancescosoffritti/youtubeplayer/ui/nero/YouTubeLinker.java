// Stand-in for the youtubeplayer fork's YouTubeLinker, which is not served here: the language and
// YouTube video id of a tutorial video, passed to TutorialActivity in an Intent.
package com.pierfrancescosoffritti.youtubeplayer.ui.nero;

import java.io.Serializable;

public class YouTubeLinker implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String language;
    private final String videoId;

    public YouTubeLinker(String language, String videoId) {
        this.language = language;
        this.videoId = videoId;
    }

    public String getLanguage() {
        return language;
    }

    public String getVideoId() {
        return videoId;
    }
}
