/*
 * Callback that LocalMediaSourceManager invokes when the media source changes.
 */
package com.obtazo.nmh.upnplib.localImp;

public interface LocalMediaSourceChangedListener {

    public void localMediaSourceChanged();

}
