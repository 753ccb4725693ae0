/*
 * Keeps one remembered media URL and playback position in SharedPreferences and offers to resume
 * from that position. The singleton receives EventBus events only after register(). For video or
 * audio nodes, and only when all features are allowed, the first-start event reads the saved
 * position for the node's URL into historyPosition, and each position event overwrites the saved
 * record. A finish event clears the record. showResumeDialog clears the stored record and, on
 * confirmation, seeks the page and the seek bar to historyPosition or triggers an upgrade.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.Utility.Utility;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.widget.PlayResumeDialog;

import de.greenrobot.event.EventBus;

import org.apache.log4j.Logger;

public class PlayHistoryManager
{
    private static final String PREFS_NAME = "remember_settings.perf";
    private static final String PREFS_KEY_PLAY_FILE = "played_file";
    private static final String PREFS_KEY_PLAY_POSITION = "played_position";
    private static PlayHistoryManager sInstance = null;
    /**
     * -1 means there is no saved position; it is set only on first-start events and is not reset
     * when the stored record is cleared.
     */
    private long historyPosition = -1L;
    private PlayHistory mPlayHistory = null;
    private Logger log4j = Logger.getLogger(PlayHistoryManager.class);

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static PlayHistoryManager getInstance()
    {
        if (sInstance == null)
        {
            synchronized (PlayHistoryManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new PlayHistoryManager();
                }
            }
        }
        return sInstance;
    }

    public void register()
    {
        EventBus.getDefault().register(this);
    }

    public void unregister()
    {
        EventBus.getDefault().unregister(this);
    }


    public void showResumeDialog(final Context context, final MediaPreviewActivity.PreviewPage seekControl, final PreviewBar previewBar) {
        if (seekControl == null)
        {
            log4j.info("showResumeDialog, seekControl == null");
            return;
        }

        // Skips the dialog when there is nothing to resume for a user with all features allowed;
        // users without them still see it, and confirming leads to the upgrade prompt.
        if( historyPosition == -1L && InAppBillingStateManager.getInstance().isAllFeaturesAllowed() ) {
            log4j.info("showResumeDialog, historyPosition == -1 && InAppBillingStateManager.getInstance().isAllFeaturesAllowed()");
            return;
        }

        // Clears the stored record before showing the dialog, so the same position is offered only
        // once; the click handler still uses the in-memory historyPosition.
        PlayHistoryManager.getInstance().setHistoryInfo( null);

        PlayResumeDialog dialog = new PlayResumeDialog();
        dialog.setOnDialogClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if( InAppBillingStateManager.getInstance().isAllFeaturesAllowed() ) {
                        seekControl.seek((int) historyPosition);
                        previewBar.updateSeekBarPosition((int) historyPosition);
                    }
                    else {
                        Utility.TriggerUpgrade( context );
                    }
                }
            }

        });
        // context must be a FragmentActivity, because it is cast to one to reach the support
        // fragment manager.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    /**
     * Compares the file case-insensitively with the one saved; a different file, or no saved
     * position, returns -1.
     */
    public long getHistoryInfo(String file)
    {
        long position = -1L;
        String playfile = "";
        SharedPreferences settings = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0);
        playfile = settings.getString(PREFS_KEY_PLAY_FILE, "");
        if (file.equalsIgnoreCase(playfile))
        {
            position = settings.getLong(PREFS_KEY_PLAY_POSITION, -1);
        }
        return position;
    }

    /**
     * Only one record exists, so each call overwrites both keys; apply() writes asynchronously.
     */
    private void setHistoryInfo(String file, long position )
    {
        Log.i("****************", position + "");
        SharedPreferences.Editor settings = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
        settings.putString(PREFS_KEY_PLAY_FILE, file );
        settings.putLong(PREFS_KEY_PLAY_POSITION, position);
        settings.apply();
    }

    /**
     * null clears the record by storing a position of -1.
     */
    public void setHistoryInfo( PlayHistory item)
    {
        if( item == null )
        {
            setHistoryInfo( "", -1L);
        }
        else
        {
            setHistoryInfo( item.getPath(), item.getPosition() );
        }
    }

    public void onEventMainThread(Events.MediaStartEvent aEvent)
    {
        if (aEvent.node.isVideoAudio())
        {
            if( !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() )
                return;

            if( aEvent.isFirstStart )
            {
                // Only the first start of a node loads the saved position, so later starts of the
                // same node keep the value read first.
                historyPosition = PlayHistoryManager.getInstance().getHistoryInfo(aEvent.node.getMediaUrl());
            }
        }
    }

    public void onEventMainThread(Events.MediaPositionEvent aEvent)
    {
        if (aEvent.node.isVideoAudio())
        {
            if( !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() )
                return;

            // Reuses one PlayHistory object; every position event rewrites the preferences.
            if (mPlayHistory == null)
            {
                mPlayHistory = new PlayHistory();
            }
            mPlayHistory.setPath(aEvent.node.getMediaUrl());
            mPlayHistory.setPosition(aEvent.position);
            PlayHistoryManager.getInstance().setHistoryInfo( mPlayHistory );
        }
    }

    public void onEventMainThread(Events.MediaFinishEvent aEvent)
    {
        if (aEvent.node.isVideoAudio())
        {
            // A finished video or audio item clears the saved record whatever the billing state.
            PlayHistoryManager.getInstance().setHistoryInfo(null);
        }
    }

    public interface ISeekControl
    {
        void seek(long position);
    }

    /**
     * Holds the path and position passed to setHistoryInfo; only these two values are persisted.
     */
    public static class PlayHistory
    {

        private String path;
        private long position;
        private boolean isFinished;

        public String getPath()
        {
            return path;
        }

        public void setPath(String aPath)
        {
            path = aPath;
        }

        public long getPosition()
        {
            return position;
        }

        public void setPosition(long aPosition)
        {
            position = aPosition;
        }

        public boolean isFinished()
        {
            return isFinished;
        }

        public void setFinished(boolean aIsFinished)
        {
            isFinished = aIsFinished;
        }
    }

}
