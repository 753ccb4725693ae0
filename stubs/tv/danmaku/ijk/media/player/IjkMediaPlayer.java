// Stand-in for the ijkplayer library (tv.danmaku.ijk), which is not served here: it has no native
// decoder and plays through android.media.MediaPlayer, so it plays what the platform plays.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * There are no native libraries behind this stand-in, so there is nothing to load. libLoader
     * is not used.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Native profiling has nothing to measure without native code: no effect.
     */
    public static void native_profileBegin(String libName) {
    }

    /**
     * Native profiling has nothing to measure without native code: no effect.
     */
    public static void native_profileEnd() {
    }

    public IjkMediaPlayer() {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    /**
     * The bytes are pulled from mediaDataSource as the platform player needs them.
     */
    @Override
    public void setDataSource(final IMediaDataSource mediaDataSource) {
        // android.media.MediaDataSource exists only from Android API level 23, so this call cannot
        // work on older devices, whereas ijkplayer reads such a source through its own native
        // code.
        mediaPlayer.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return mediaDataSource.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return mediaDataSource.getSize();
            }

            @Override
            public void close() throws IOException {
                mediaDataSource.close();
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mediaPlayer.start();
    }

    @Override
    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    @Override
    public void stop() throws IllegalStateException {
        mediaPlayer.stop();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        // The position is narrowed to int because the platform player's seekTo takes an int, while
        // ijkplayer passes the long on unchanged, so positions past Integer.MAX_VALUE milliseconds
        // (about 24.8 days) wrap here.
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener == null ? null : mp -> listener.onSeekComplete(this));
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mediaPlayer.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }
}
