/*
 * Controls a playback device: volume and mute, the current and next MediaItem with a
 * PreviewOption, play, pause, stop, seek and position, a surface holder, and a RenderCallback for
 * updates.
 */
package com.obtazo.nmh.streaminglib;

import android.view.SurfaceHolder;

public interface IRenderControl extends IDevice {

    Volume getVolume();

    String getManufacturer();

    String getProtocolInfo();

    void setVolume(int volume);

    void setMute(boolean isMute);

    void setItem(MediaItem mediaItem, PreviewOption option);

    void setNextItem(MediaItem mediaItem, PreviewOption option);

    void setCallback(RenderCallback cb);

    void play();

    void pause();

    void stop();

    long getPosition();

    void seek(long time);

    void setHolder(SurfaceHolder holder);

    boolean isSonos();
}
