package com.obtazo.ijkmediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * A video view over IjkMediaPlayer. Setting a source prepares a new player at once; start() before
 * the player is prepared is remembered and carried out when it is. The picture is drawn on a
 * surface inside this view, scaled to fit with the video's aspect ratio; the player keeps playing
 * while the view is hidden and shows its picture again once the surface is back.
 */
public class IjkVideoView extends FrameLayout {

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * mCurrentState is where the player is. mTargetState is what the caller asked for, carried out
     * once the player gets there.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private Uri mUri;
    private IMediaDataSource mMediaDataSource;
    private IMediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSeekWhenPrepared;
    /**
     * Main looper, so error reports posted here reach listeners on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        mSurfaceView = new SurfaceView(context);
        // The surface can come and go apart from the player; this callback attaches and detaches
        // it.
        mSurfaceView.getHolder().addCallback(mSHCallback);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Plays the media at uri, read by the player itself.
     */
    public void setVideoURI(Uri uri) {
        setSource(uri, null);
    }

    /**
     * Plays media whose bytes come from mediaDataSource; uri only names it. Without a data source
     * the player reads uri itself.
     */
    public void setDataSource(Uri uri, IMediaDataSource mediaDataSource) {
        setSource(uri, mediaDataSource);
    }

    private void setSource(Uri uri, IMediaDataSource mediaDataSource) {
        mUri = uri;
        mMediaDataSource = mediaDataSource;
        // A seek asked for on the previous source does not carry over.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        // Nothing to open until a uri or a data source is set.
        if (mUri == null && mMediaDataSource == null) {
            return;
        }
        // A new source never reuses the old player.
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mVideoWidth = 0;
            mVideoHeight = 0;
            if (mMediaDataSource != null) {
                mMediaPlayer.setDataSource(mMediaDataSource);
            } else {
                mMediaPlayer.setDataSource(getContext(), mUri);
            }
            // Without a surface yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            // Stays PREPARING until mPreparedListener runs. Until then start and seek are
            // deferred, and position and duration return their defaults.
            mCurrentState = STATE_PREPARING;
        } catch (Exception ex) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Reported from the message queue, so listeners set right after the source are told.
            final IMediaPlayer failed = mMediaPlayer;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(failed, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            setKeepScreenOn(true);
        }
        // Remembered even when not ready, so onPrepared starts playback.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Acts only on a playing player, but the target still changes, so a pending start is
        // cancelled.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            setKeepScreenOn(false);
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Seeks at once when prepared; before that the position is kept and sought once prepared.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Zero means no pending seek, so a seek to 0 before prepare is dropped and playback
            // begins where the player starts.
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * The position in ms, 0 before the player is prepared.
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The length in ms, -1 while it is not known.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getDuration();
        }
        return -1;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // A player still preparing has nothing to stop; it is only released.
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // Clears the target too, so a later source will not start on its own.
            mTargetState = STATE_IDLE;
        }
        setKeepScreenOn(false);
    }

    /**
     * Frees the player. With clearTargetState false, a start() asked for earlier still holds for
     * the next source.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset returns the player to idle before it is freed.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
        setKeepScreenOn(false);
    }

    /**
     * This view plays only in the foreground: a player still held is released.
     */
    public void stopBackgroundPlay() {
        release(true);
    }

    /**
     * Playback calls are allowed in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted, as child layout params can't change during this layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                fitSurface();
            }
        });
    }

    /**
     * Sizes the surface to the largest box of the video's aspect ratio inside this view; it fills
     * the view while the video size is unknown.
     */
    private void fitSurface() {
        int width = getWidth();
        int height = getHeight();
        int surfaceWidth = LayoutParams.MATCH_PARENT;
        int surfaceHeight = LayoutParams.MATCH_PARENT;
        if (width > 0 && height > 0 && mVideoWidth > 0 && mVideoHeight > 0) {
            // For a 1920x1200 view and a 1280x720 video: 1280*1200 = 1536000 > 1920*720 = 1382400,
            // so the video is relatively wider and the surface becomes 1920x1080, centred. Longs
            // keep these products from overflowing int.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                surfaceWidth = width;
                surfaceHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                surfaceHeight = height;
                surfaceWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        LayoutParams lp = (LayoutParams) mSurfaceView.getLayoutParams();
        // Set only on change, as setLayoutParams always requests a new layout.
        if (lp.width != surfaceWidth || lp.height != surfaceHeight) {
            mSurfaceView.setLayoutParams(new LayoutParams(surfaceWidth, surfaceHeight, Gravity.CENTER));
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Set before the caller's listener runs, so start() or seekTo() called from it act at
            // once.
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            fitSurface();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // The listener may have released the player.
            if (mMediaPlayer != mp) {
                return;
            }
            // Now that the state is prepared, seekTo performs the seek instead of storing it.
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // A start() asked for while preparing is carried out here.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // The target moves to completed, so no earlier start() request stays pending.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            setKeepScreenOn(false);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // The target becomes ERROR, so a start() asked for earlier is dropped.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            setKeepScreenOn(false);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            // Handled either way, so no completion follows the error.
            return true;
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            // The size can change during playback; the surface is refitted each time.
            mVideoWidth = width;
            mVideoHeight = height;
            fitSurface();
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Attaches a player that was created before the surface existed.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // The player stops drawing to the destroyed surface but keeps playing.
                mMediaPlayer.setDisplay(null);
            }
        }
    };
}
