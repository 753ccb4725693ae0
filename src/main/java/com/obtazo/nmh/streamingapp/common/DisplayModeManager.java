/*
 * Keeps one display mode, thumbnail or list, for each media root source type, and remembers it
 * across launches in the private DISPLAYMODE_PREFERENCE shared preferences. One eagerly created
 * instance builds an in-memory list of nodes from stored ordinals when it is constructed.
 * getDisplayMode answers by scanning that list. setDisplayMode changes the matching node and then
 * calls save, which writes the mode's ordinal under the key for that root type. Music and SMB
 * nodes are always built in list mode, and save has no key for them.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class DisplayModeManager {
    /**
     * Each mode is stored by its ordinal, so Thumbnail is 0 and List is 1. Reordering or inserting
     * constants would change what values already saved on a device mean.
     */
    public enum DisplayMode {
        DisplayMode_Thumbnail,
        DisplayMode_List
    }

    /**
     * Pairs one root source type with its current mode. The constructor adds one node for each
     * root type it handles.
     */
    public class DisplayNode {
        public MediaNode.MediaItemsRootSourceType rootSourceType;
        public DisplayMode mode;
    };

    /**
     * Created when the class loads. Because the constructor calls MainApplication.getInstance(),
     * the first use of this class must come after the application instance exists.
     */
    private static DisplayModeManager s_inst = new DisplayModeManager();

    /**
     * Filled only by the constructor, with nine nodes. Lookups scan it in order and stop at the
     * first node whose type matches.
     */
    private List<DisplayNode> mDisplayNodes;

    public static DisplayModeManager getInst() {
        return s_inst;
    }

    /**
     * The preference file name followed by one key per root type. Each key stores a DisplayMode
     * ordinal.
     */
    private final String DISPLAYMODE_PREFERENCE = "DISPLAYMODE_PREFERENCE";
    private final String LOCAL_PHOTO = "LOCAL_PHOTO";
    private final String LOCAL_VIDEO = "LOCAL_VIDEO";
    private final String LOCAL_MUSIC = "LOCAL_MUSIC";
    private final String MEDIA_PHOTO = "MEDIA_PHOTO";
    private final String MEDIA_VIDEO = "MEDIA_VIDEO";
    private final String MEDIA_PHOTO_VIDEO = "MEDIA_PHOTO_VIDEO";
    private final String MEDIA_MOVIE = "MEDIA_MOVIE";
    private final String MEDIA_TV = "MEDIA_TV";
    private final String MEDIA_MUSIC = "MEDIA_MUSIC";

    private DisplayModeManager() {
        mDisplayNodes = new ArrayList<DisplayNode>();

        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(DISPLAYMODE_PREFERENCE,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            DisplayNode localPhotoNode = new DisplayNode();
            // A missing key gives 0, which means Thumbnail. A stored 1 gives values()[1], which is
            // List. Any stored value outside 0 to 1 throws ArrayIndexOutOfBoundsException here,
            // while the singleton is being created.
            int localPhotoDM = sharedPreferences.getInt(LOCAL_PHOTO, 0);
            localPhotoNode.mode = DisplayMode.values()[localPhotoDM];
            localPhotoNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local;
            mDisplayNodes.add(localPhotoNode);

            DisplayNode localVideoNode = new DisplayNode();
            int localVideoDM = sharedPreferences.getInt(LOCAL_VIDEO, 0);
            localVideoNode.mode = DisplayMode.values()[localVideoDM];
            localVideoNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local;
            mDisplayNodes.add(localVideoNode);

            DisplayNode addrPhotoNode = new DisplayNode();
            int addrPhotoDM = sharedPreferences.getInt(MEDIA_PHOTO, 0);
            addrPhotoNode.mode = DisplayMode.values()[addrPhotoDM];
            addrPhotoNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
            mDisplayNodes.add(addrPhotoNode);

            DisplayNode addrVideoNode = new DisplayNode();
            int addrVideoDM = sharedPreferences.getInt(MEDIA_VIDEO, 0);
            addrVideoNode.mode = DisplayMode.values()[addrVideoDM];
            addrVideoNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
            mDisplayNodes.add(addrVideoNode);

            DisplayNode addrPhotoVideoNode = new DisplayNode();
            int addrPhotoVideoDM = sharedPreferences.getInt(MEDIA_PHOTO_VIDEO, 0);
            addrPhotoVideoNode.mode = DisplayMode.values()[addrPhotoVideoDM];
            addrPhotoVideoNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Video_MediaHome;
            mDisplayNodes.add(addrPhotoVideoNode);

            DisplayNode addrMovieNode = new DisplayNode();
            int addrMovieDM = sharedPreferences.getInt(MEDIA_MOVIE, 0);
            addrMovieNode.mode = DisplayMode.values()[addrMovieDM];
            addrMovieNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie;
            mDisplayNodes.add(addrMovieNode);

            DisplayNode addrTvNode = new DisplayNode();
            int addrTvDM = sharedPreferences.getInt(MEDIA_TV, 0);
            addrTvNode.mode = DisplayMode.values()[addrTvDM];
            addrTvNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV;
            mDisplayNodes.add(addrTvNode);

            // Music and SMB nodes always use the list mode; the stored value is read but ignored
            DisplayNode localMusicNode = new DisplayNode();
            // The returned value is discarded, so the mode below is List whatever is stored.
            sharedPreferences.getInt(LOCAL_MUSIC, 0);
			localMusicNode.mode = DisplayMode.DisplayMode_List;
            localMusicNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local;
            mDisplayNodes.add(localMusicNode);

            DisplayNode mediaMusicNode = new DisplayNode();
            sharedPreferences.getInt(MEDIA_MUSIC, 0);
			mediaMusicNode.mode = DisplayMode.DisplayMode_List;
            mediaMusicNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome;
            mDisplayNodes.add(mediaMusicNode);
			
			DisplayNode smbNode = new DisplayNode();
            sharedPreferences.getInt(MEDIA_MUSIC, 0);
			smbNode.mode = DisplayMode.DisplayMode_List;
            smbNode.rootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Smb;
            mDisplayNodes.add(smbNode);
        }
    }

    /**
     * Falls back to Thumbnail for any type without a node. If the preferences were null, the list
     * is empty and every type gets Thumbnail.
     */
    public DisplayMode getDisplayMode(MediaNode.MediaItemsRootSourceType rootType) {
        DisplayMode mode = DisplayMode.DisplayMode_Thumbnail;
        for (DisplayNode node : mDisplayNodes) {
            if (node.rootSourceType == rootType) {
                mode = node.mode;
                break;
            }
        }
        return mode;
    }

    /**
     * A type with no node is silently ignored, and nothing is saved. Otherwise the in-memory node
     * changes first, and then the value is persisted.
     */
    public void setDisplayMode(MediaNode.MediaItemsRootSourceType rootType, DisplayMode mode) {
        for (DisplayNode node : mDisplayNodes) {
            if (node.rootSourceType == rootType) {
                node.mode = mode;
                save(rootType, mode);
                break;
            }
        }
    }

    /**
     * Picks the key by comparing the root type against each branch in turn. Music and SMB types
     * match no branch, so an empty edit is committed. Their new mode then lasts only in memory
     * until the process restarts, when the constructor sets List again.
     */
    private void save(MediaNode.MediaItemsRootSourceType rootType, DisplayMode mode) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(DISPLAYMODE_PREFERENCE,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) {
            editor.putInt(MEDIA_MOVIE, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
            editor.putInt(MEDIA_TV, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local) {
            editor.putInt(LOCAL_PHOTO, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local) {
            editor.putInt(LOCAL_VIDEO, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome) {
            editor.putInt(MEDIA_PHOTO, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome) {
            editor.putInt(MEDIA_VIDEO, mode.ordinal());
        } else if (rootType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Video_MediaHome) {
            editor.putInt(MEDIA_PHOTO_VIDEO, mode.ordinal());
        }

        // commit writes synchronously before returning. Its boolean result is not checked.
        editor.commit();
    }
}
