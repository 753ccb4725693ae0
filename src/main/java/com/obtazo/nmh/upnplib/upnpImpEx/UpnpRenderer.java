/*
 * Drives one UPnP media renderer through its AVTransport, RenderingControl and ConnectionManager
 * services, using the CyberGarage control-point classes behind the IRenderControl interface.
 * Public calls such as setItem, play, seek and setVolume do no network work themselves. Each
 * builds a Runnable that posts a SOAP action and queues it on a Handler bound to the control
 * point's looper, so actions run one at a time in the order they were posted. A successful Play
 * starts two one-second polling chains, GetTransportInfo and GetMediaInfo, which map the device's
 * answers onto renderState, position and the current URI and report them through the
 * RenderCallback. The item, position, state, cached volume and pending-poller fields are shared
 * between the caller's thread and the handler thread, and DIDL-Lite metadata for each item is
 * built here from the MediaItem, the chosen resource and the device's protocolInfo.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.SurfaceHolder;

import com.koushikdutta.async.DataPumpManager;
import com.obtazo.nmh.streamingapp.Utility.Utility;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;
import com.obtazo.nmh.streaminglib.Volume;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.StateVariable;

/**
 * Through IRenderControl this class is also written to and read from a Parcel, which carries only
 * the device UDN (see writeToParcel and CREATOR).
 */
public class UpnpRenderer implements IRenderControl {

    private static Logger Log4j = Logger.getLogger(UpnpRenderer.class);

    /**
     * Service IDs passed to Device.getService: RenderingControl serves volume and mute,
     * AVTransport serves URI, playback, seek and status queries, and ConnectionManager serves
     * GetProtocolInfo.
     */
    public static final String RenderingControl = "urn:upnp-org:serviceId:RenderingControl";
    public static final String AVTransport = "urn:upnp-org:serviceId:AVTransport";

    public static final String ConnectionManager = "urn:upnp-org:serviceId:ConnectionManager";

    /**
     * The device this renderer controls. It can be null, for example when CREATOR finds no device
     * for a UDN; the network runnables and the accessors check for null and then do nothing or
     * return an empty string.
     */
    private Device device;
    /**
     * Runs every queued action and poller one after another on the control point's looper. Because
     * this is its own Handler instance, removeCallbacksAndMessages(null) in reset clears only what
     * this renderer posted, not other work on the same looper.
     */
    private Handler handler;
    /**
     * Last state known to this renderer: setItem sets TRANSITIONING, the transport poller
     * overwrites it from the device, and failures and reset set STOPPED.
     */
    private RenderState renderState = RenderState.STOPPED;
    /**
     * The ConnectionManager Sink string, null until fetchPrototolInfo succeeds; both metadata
     * builders read it to choose the mp4 profile name.
     */
    private String protocolInfo;
    /**
     * Playback position in milliseconds. It is set by seek, refreshed by the GetPositionInfo
     * runnable and zeroed by reset; play and the transport poller compare it with the item
     * duration.
     */
    private long position = 0;
    /**
     * The item most recently passed to setItem. Runnables capture the item they were made for and
     * compare it with this field by reference, so results that arrive after the item has changed
     * are ignored.
     */
    private MediaItem item;
    /**
     * Listener for state, duration, position and next-item reports; it may be null, and each
     * report checks for that first.
     */
    private RenderCallback callback;
    // 标记是否自动轮训获取传输状态信息
    private AtomicBoolean isStartTimer = new AtomicBoolean(false);
    /**
     * Same as isStartTimer, but for the GetMediaInfo chain; startTimer sets both flags together
     * and stopTimer clears both together.
     */
    private AtomicBoolean isStartTimerForGetMediaInfo = new AtomicBoolean(false);
    /**
     * The transport poll currently posted, or null when none is pending. startTimer uses null to
     * avoid starting a second chain, and stopTimer uses the reference to remove the pending poll.
     */
    private Runnable transportRunnable;
    /**
     * The media-info poll currently posted, or null; it plays the same role for the GetMediaInfo
     * chain as transportRunnable does for the transport chain.
     */
    private Runnable getMediaInfoRunnable;

    /**
     * The handler shares the looper of the control point's upnpHandler, the same thread that
     * fetchPrototolInfo posts to, so this renderer's actions and that query are never run at the
     * same time.
     */
    public UpnpRenderer(Device device) {
        this.device = device;
        this.handler = new Handler(UpnpControlPoint.getInstance().upnpHandler.getLooper());
    }

    /**
     * The volume range and state are cached from the device. fetchVolume reads the range from the
     * Volume state variable and the level from GetVolume; fetchMute and successful SetVolume and
     * SetMute calls update the rest. getVolume returns only these cached values.
     */
    private int mMaxVolume = 100;// default max volume
    private int mMinVolume = 0;// default min volume
    private int mCurrentVolume = 0;// current volume
    private boolean mIsMute = false;// default non-mute
    /**
     * Counts transport polls since the last command or position change. Each poll, about one per
     * second, adds one; play, pause, stop, setNextItem, the reset subscriber and a changed
     * GetPositionInfo result set it back to zero.
     */
    private AtomicInteger mCostTimeForSinglePlay = new AtomicInteger(0);
    private int MAX_WAIT_TIME_BY_SECOND = 30;
    /**
     * The URI the device last reported through GetMediaInfo. Empty means none has been seen yet,
     * so the next reported URI is recorded without a nextItemPrepared callback; stopTimerAndReset
     * empties it again.
     */
    private String mCurrentPlayingURI = ""; // 当前正在播放的url

    /**
     * Two renderers are equal when their device UDNs match ignoring case. A renderer with no
     * device has the id "" rather than null, so the null check returns false only when the device
     * reports no UDN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpnpRenderer that = (UpnpRenderer) o;
        if (this.getId() == null) {
            return false;
        }

        return this.getId().equalsIgnoreCase(that.getId());
    }

    @Override
    public String getProtocolInfo() {
        return protocolInfo;
    }

    @Override
    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }
    /**
     * The timer and field clean-up runs in the subscriber, so it happens only after
     * DataPumpManager's reset completes. If the item has changed since reset was called, only the
     * counter and position are cleared, so actions queued for the new item are kept.
     */
    protected void reset() {
        // Captured so the subscriber can tell, by reference, whether setItem has already replaced
        // item by the time DataPumpManager's reset completes.
        final MediaItem resetItem = item;
        DataPumpManager.getInstance().reset().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                mCostTimeForSinglePlay.set(0);
                position = 0;
                if (resetItem != item) {
                    return;
                }
                // Stopping the pollers also clears their Runnable fields, so the next successful
                // Play can start fresh chains instead of finding stale ones.
                stopTimer();
                // Removes every callback and message this handler holds, so actions still queued
                // for the unchanged item are discarded together with the pollers.
                handler.removeCallbacksAndMessages(null);
                renderState = RenderState.STOPPED;
            }
        });
    }

    @Override
    public void setItem(MediaItem item, PreviewOption option) {
        // reset is asynchronous. Its subscriber leaves the handler queue alone once item has
        // changed, so the set-URI runnable below is kept however late DataPumpManager's reset
        // completes.
        reset();

        // Renderers whose friendly name contains the literal checked here skip the Stop. For all
        // others, stop() clears the pollers and posts Stop ahead of SetAVTransportURI, so the
        // device stops the previous item before the new URI arrives. Both stop() and its Stop
        // action still see the previous item.
        if(!getName().contains("BRAVIA")){
            stop();
        }
        // Assigned after stop() and before the runnables are built, so the Stop is made for the
        // old item while the set-URI and every later result are checked against the new one.
        this.item = item;

        Pair<String, String> urlInfo = null;
        Pair<String, String> optionalUrlInfo = null;
        // YouTube items get both a primary URL, redirected through the phone, and a fallback, the
        // item's own URL. The fallback is used only when SetAVTransportURI fails with HTTP 500.
        if (item.type == ItemType.YouTubeItem){
            urlInfo = getYouTubeUrlInfo(item, option, true);
            optionalUrlInfo = getYouTubeUrlInfo(item, option, false);
        }
        else{
            // Other item types get no fallback, so optionalUri stays null and an HTTP 500 from the
            // device is handled like any other failure.
            urlInfo = getUrlInfo(item, option);
        }
        String uri = urlInfo.first, metaData = urlInfo.second;
        String optionalUri = null, optionalMetaData = null;
        if(optionalUrlInfo!=null){
            optionalUri = optionalUrlInfo.first;
            optionalMetaData = optionalUrlInfo.second;
        }
        // This only queues the work. The set-URI runnable later fetches volume and mute, sends
        // SetAVTransportURI and, on success, calls play(), which queues Play behind it.
        handler.post(createSetURI(item, uri, metaData, optionalUri, optionalMetaData));
        // Reported before the device has confirmed anything, using the item's own duration string.
        if (callback != null && item.duration != null) {
            callback.durationAvailable(CommonUtils.durationToLong(item.duration));
        }
        // TRANSITIONING is reported at once, before any network call has run, and the transport
        // poller replaces it later. While renderState holds it, the poller's default branch cannot
        // declare the item stopped.
        renderState = RenderState.TRANSITIONING;
        if (callback != null) {
            callback.stateUpdated(renderState, ResultState.Success);
        }
    }

    @Override
    public void setNextItem(MediaItem item, PreviewOption option) {
        // Only the counter changes here. The queued SetNextAVTransportURI does not touch item,
        // state or position, and getUrlInfo is used for every item type, including YouTubeItem.
        mCostTimeForSinglePlay.set(0);
        Pair<String, String> urlInfo = getUrlInfo(item, option);
        String uri = urlInfo.first, metaData = urlInfo.second;
        Log4j.debug("setNextItem " + uri);
        handler.post(createSetNextURI(item, uri, metaData));
    }

    @Override
    public void play() {
        // A timed item that sits within 2 s of its end restarts from zero. Example: a duration of
        // 3:00 gives 180000 ms; at position 178500 the gap is 1500, under 2000, so seek(0) queues
        // a Seek ahead of Play. Image items never seek here.
        if ((item.type == ItemType.AudioItem || item.type == ItemType.VideoItem || item.type == ItemType.YouTubeItem) &&
                Math.abs(position - CommonUtils.durationToLong(item.duration)) < 2 * 1000) {
            seek(0);
        }
        Log4j.debug("play:" + Utility.getDeviceInfo(this.device));
        mCostTimeForSinglePlay.set(0);
        // Play is queued after any Seek posted above, so the device starts from the new position.
        handler.post(createPlay(item));
    }

    @Override
    public void pause() {
        Log4j.debug("pause");
        mCostTimeForSinglePlay.set(0);
        handler.post(createPause(item));
    }

    @Override
    public void stop() {
        // The pollers stop at once, before the Stop action is even sent, so no poll reports a
        // state for the item being stopped; renderState itself is left unchanged.
        stopTimerAndReset();
        Log4j.debug("stop");
        mCostTimeForSinglePlay.set(0);
        handler.post(createStop(item));
    }

    /**
     * Besides stopping both pollers, this empties mCurrentPlayingURI, so the first URI seen after
     * the next Play is only recorded and is not reported as a new item.
     */
    public void stopTimerAndReset() {
        mCurrentPlayingURI = "";
        stopTimer();
    }

    @Override
    public void seek(long ms) {
        // The field keeps milliseconds; the local string declared next shadows it and holds the
        // Seek target text.
        position = ms;
        // The target is the duration text plus a milliseconds part, with an hours field added when
        // it is short. Example: if durationToString gives 05:30, the string is 05:30.000 (9
        // characters), under 10, so it becomes 00:05:30.000; a value that already has hours, such
        // as 01:05:30.000, stays as it is.
        String position = CommonUtils.durationToString(ms) + ".000";
        if (position.length() < 10) {
            position = "00:" + position;
        }
        Log4j.debug("seek " + position);
        // position now holds the requested time; it changes again only when a GetPositionInfo poll
        // returns a new value.
        handler.post(createSeek(item, position));
    }

    /**
     * {"DMR", "1.0", "av_loadURI", {
     * {"InstanceID", IN, ui4, NULL },
     * {"CurrentURI", IN, string, NULL },
     * {"CurrentURIMetaData", IN, string, NULL }
     * }}
     */
    private Runnable createSetURI(final MediaItem mi, final String uri, final String metaData, final String optionalUrl, final String optionalMetadata) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    // Volume and mute are read from the device before the new URI is set, so
                    // getVolume has current values once playback starts. Each fetch catches its
                    // own errors, and neither one stops the URI from being sent.
                    fetchVolume();
                    fetchMute();
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("SetAVTransportURI");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                // Instance 0 is the only AVTransport and RenderingControl instance
                                // that any action in this class addresses.
                                argumentList.getArgument("InstanceID").setValue("0");
                                argumentList.getArgument("CurrentURI").setValue(uri);
                                argumentList.getArgument("CurrentURIMetaData").setValue(metaData);
                                Log4j.debug("send SetAVTransportURI");
                                // Only a true result with HTTP 200 leads to play(). A true result
                                // with any other code falls through to the error report at the end
                                // of run.
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    Log4j.debug("receive SetAVTransportURI " + code);
                                    if (code == 200) {
                                        // play() runs on the handler thread here and queues Play,
                                        // and any Seek it needs, behind this runnable; the return
                                        // skips the error report.
                                        play();
                                        return;
                                    }
                                } else {
                                    int code = action.getStatus().getCode();
                                    Log4j.debug(" SetAVTransportURI failed with code : " + code + " error info: " + action.getStatus().getDescription());
                                    // A 403 ends the attempt at once with
                                    // Error_LimitationOfRender, whichever item is current at that
                                    // moment.
                                    if(code == 403) {
                                        // {System.Net.HttpStatusCode.Forbidden, new DeviceError("Limitation of Render")},
                                        renderState = RenderState.STOPPED;
                                        stopTimerAndReset();
                                        if (callback != null) {
                                            callback.stateUpdated(renderState, ResultState.Error_LimitationOfRender);
                                        }
                                        return;
                                    }else if(code == 500 && !TextUtils.isEmpty(optionalUrl)) {
                                        // 失败后，尝试备选url
                                        Action action2 = service.getAction("SetAVTransportURI");
                                        // The retry changes fields on the same Action's argument
                                        // list rather than on a new request. getAction is assumed
                                        // to return the same instance each time. If the retry
                                        // succeeds, Play is queued and the runnable returns.
                                        ArgumentList argumentList2 = action.getArgumentList();
                                        argumentList.getArgument("InstanceID").setValue("0");
                                        argumentList2.getArgument("CurrentURI").setValue(optionalUrl);
                                        argumentList2.getArgument("CurrentURIMetaData").setValue(optionalMetadata);
                                        // If the fallback request also fails, the result is
                                        // reported as Error_LimitationOfRender, the same as a 403.
                                        // A fallback request that goes through queues Play without
                                        // its status code being checked.
                                        if (!action2.postControlAction()) {
                                            // 备选url也失败
                                            renderState = RenderState.STOPPED;
                                            stopTimerAndReset();
                                            if (callback != null) {
                                                callback.stateUpdated(renderState, ResultState.Error_LimitationOfRender);
                                            }
                                            return;
                                        }
                                        play();
                                        return;
                                    } else {
                                        // When the reply is neither a 403 nor a 500 with a
                                        // fallback, the UPnP error code from the fault decides
                                        // whether a retry is made.
                                        int upnpErrorCode = action.getUPnpErrorCode();
                                        Log4j.debug(" SetAVTransportURI failed with upnpErrorCode : " + upnpErrorCode);
                                        // A 705 gets one retry per item. The flag on the item is
                                        // set first, then Stop and a fresh set-URI runnable are
                                        // queued; a second 705 for the same item falls through to
                                        // the error report.
                                        if (upnpErrorCode == 705 && !item.try4Code705) {
                                            // 先停止一次，再重新设置url
                                            item.try4Code705 = true;
                                            handler.post(createStop(item));
                                            handler.post(createSetURI(item, uri, metaData, optionalUrl, optionalMetadata));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception takes the same path as a refused request: it is logged and
                    // control falls through to the error report below.
                    Log4j.debug(" SetAVTransportURI failed with exception : " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The error is reported only when this runnable's item is still current; a failure
                // for an item that has since been replaced is dropped without a callback.
                if (mi == item) {
                    renderState = RenderState.STOPPED;
                    stopTimerAndReset();
                    if (callback != null) {
                        callback.stateUpdated(renderState, ResultState.Error);
                    }
                }
            }
        };
    }

    /**
     * Tells the device which URI to play after the current one. Whatever the outcome, the result
     * only reaches the log: no state change, callback or retry follows.
     */
    private Runnable createSetNextURI(final MediaItem mi, final String uri, final String metaData) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("SetNextAVTransportURI");
                            Log4j.debug("createSetNextURI action = " + (action != null ? "Not null" : "Null"));
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                argumentList.getArgument("NextURI").setValue(uri);
                                argumentList.getArgument("NextURIMetaData").setValue(metaData);
                                Log4j.debug("send SetNextAVTransportURI");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    Log4j.debug("receive SetNextAVTransportURI " + code);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * {"DMR", "1.0", "av_GetVolume", {
     * {"InstanceID", IN, ui4, NULL },
     * {"Channel", IN, string, allow{"Master"} },
     * {"CurrentVolume",    OUT , ui2, NULL },
     * }},
     */
    private void fetchVolume() {
        try {
            if (device != null) {
                Service service = device.getService(RenderingControl);
                if (service != null) {
                    StateVariable mVolume = service.getStateVariable("Volume");
                    if (mVolume != null) {
                        // The allowed-range bounds are parsed as integers, so bounds of "0" and
                        // "100" give mMinVolume 0 and mMaxVolume 100. A missing range or
                        // non-numeric bounds throw here, and the catch then skips GetVolume as
                        // well.
                        AllowedValueRange allowedValueRange = mVolume.getAllowedValueRange();
                        String maxVolume = allowedValueRange.getMaximum();
                        String minVolume = allowedValueRange.getMinimum();
                        mMaxVolume = Integer.parseInt(maxVolume);
                        mMinVolume = Integer.parseInt(minVolume);
                    }

                    // GetVolume is sent even when the Volume state variable is absent; in that
                    // case the default range of 0 to 100 is kept.
                    Action action = service.getAction("GetVolume");
                    if (action != null) {
                        ArgumentList argumentList = action.getArgumentList();
                        argumentList.getArgument("InstanceID").setValue("0");
                        argumentList.getArgument("Channel").setValue("Master");
                        if (action.postControlAction()) {
                            int code = action.getStatus().getCode();
                            if (code == 200) {
                                // Only a 200 updates the cache. Otherwise mCurrentVolume keeps its
                                // previous value, which is 0 until the first success.
                                int volume = action.getOutputArgumentList().getArgument("CurrentVolume").getIntegerValue();
                                mCurrentVolume = volume;
                                Log4j.debug("GetVolume mCurrentVolume = " + mCurrentVolume);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {"DMR", "1.0", "av_GetMute", {
     * {"InstanceID", IN, ui4, NULL },
     * {"Channel", IN, string, allow{"Master"} },
     * {"CurrentMute",    OUT , ui2, NULL },
     * }},
     */
    private void fetchMute() {
        try {
            if (device != null) {
                Service service = device.getService(RenderingControl);
                if (service != null) {
                    Action action = service.getAction("GetMute");
                    if (action != null) {
                        ArgumentList argumentList = action.getArgumentList();
                        argumentList.getArgument("InstanceID").setValue("0");
                        argumentList.getArgument("Channel").setValue("Master");
                        if (action.postControlAction()) {
                            int code = action.getStatus().getCode();
                            if (code == 200) {
                                int mute = action.getOutputArgumentList().getArgument("CurrentMute").getIntegerValue();
                                // Any nonzero CurrentMute counts as muted, so 1 gives true and 0
                                // gives false.
                                mIsMute = mute != 0;
                                Log4j.debug("createGetMute mIsMute = " + mIsMute);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {"DMR", "1.0", "av_SetMute", {
     * {"InstanceID", IN, ui4, NULL },
     * {"Channel", IN, string, allow{"Master"} },
     * {"DesiredMute",    IN , ui2, NULL },
     * }},
     */
    private Runnable createSetMute(final boolean isMute) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(RenderingControl);
                        if (service != null) {
                            Action action = service.getAction("SetMute");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                argumentList.getArgument("Channel").setValue("Master");
                                // The boolean is sent as 1 or 0. The cached flag changes only
                                // after the device accepts it with a 200, so getVolume shows the
                                // old value until this runnable has run.
                                argumentList.getArgument("DesiredMute").setValue(isMute ? "1" : "0");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    if (code == 200) {
                                        mIsMute = isMute;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * {"DMR", "1.0", "av_setVolume", {
     * {"InstanceID", IN, ui4, NULL },
     * {"Channel", IN, string, allow{"Master"} },
     * {"DesiredVolume",    IN , ui2, NULL },
     * }},
     */
    private Runnable createSetVolume(final int volume) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(RenderingControl);
                        if (service != null) {
                            Action action = service.getAction("SetVolume");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                argumentList.getArgument("Channel").setValue("Master");
                                // The level is sent as decimal text exactly as the caller gave it,
                                // so 35 is sent as "35"; the cache follows only on a 200.
                                argumentList.getArgument("DesiredVolume").setValue(volume + "");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    if (code == 200) {
                                        mCurrentVolume = volume;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    private Runnable createPlay(final MediaItem mi) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("Play");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                // Speed 1 asks for playback at the normal rate.
                                argumentList.getArgument("Speed").setValue("1");
                                Log4j.debug("send Play");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    Log4j.debug("receive Play " + code);
                                    // A 200 turns both pollers on. startTimer posts a chain only
                                    // when none is pending, so repeated successful Play calls do
                                    // not double the polling.
                                    if (code == 200) {
                                        startTimer(item);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On any failure, and only if the item is still current, the renderer goes to
                // STOPPED and stops polling. The callback receives STOPPED together with
                // ResultState.Success.
                if (mi == item) {
                    renderState = RenderState.STOPPED;
                    // 检测到播放STOP的时候，停止timer
                    stopTimerAndReset();
                    if (callback != null) {
                        callback.stateUpdated(renderState, ResultState.Success);
                    }
                }
            }
        };
    }

    /**
     * Sends Pause and discards the reply. renderState changes only when a later transport poll
     * sees PAUSED_PLAYBACK.
     */
    private Runnable createPause(final MediaItem mi) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("Pause");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                if (action.postControlAction()) {
                                    action.getStatus().getCode();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Runnable createSeek(final MediaItem mi, final String position) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("Seek");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                // REL_TIME is tried first. If that request fails, the same target
                                // is sent once more as ABS_TIME, and the result of that second
                                // request is not checked.
                                argumentList.getArgument("Unit").setValue("REL_TIME");
                                argumentList.getArgument("Target").setValue(position);
                                if (action.postControlAction()) {
                                    action.getStatus().getCode();
                                } else {
                                    argumentList.getArgument("InstanceID").setValue("0");
                                    argumentList.getArgument("Unit").setValue("ABS_TIME");
                                    argumentList.getArgument("Target").setValue(position);
                                    action.postControlAction();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends Stop and discards the reply; neither state nor the pollers change here, since callers
     * and later polls handle that.
     */
    private Runnable createStop(final MediaItem mi) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("Stop");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                if (action.postControlAction()) {
                                    action.getStatus().getCode();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Queued by the transport poller each time the device reports PLAYING, except for image items,
     * so it runs about once per second during playback.
     */
    private Runnable createPosition(final MediaItem mi) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("GetPositionInfo");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                Log4j.debug("send GetPositionInfo");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    // A non-200 reply, a failed request or a changed item leaves
                                    // position and the callback untouched.
                                    if (code != 200 || mi != item) {
                                        return;
                                    }
                                } else {
                                    return;
                                }

                                ArgumentList outputArgumentList = action.getOutputArgumentList();
                                Argument relTime = outputArgumentList.getArgument("RelTime");
                                Argument absTime = outputArgumentList.getArgument("AbsTime");

                                long duration = 0;
                                // RelTime is preferred over AbsTime; when the reply has neither,
                                // the position reads as 0.
                                if (relTime != null) {
                                    duration = CommonUtils.durationToLong(relTime.getValue());
                                } else if (absTime != null) {
                                    duration = CommonUtils.durationToLong(absTime.getValue());
                                } else {
                                    duration = 0;
                                }

                                Log4j.debug("receive GetPositionInfo " + duration);
                                // Negative values are not stored, so position keeps its previous
                                // value. Any change in position counts as progress and sets
                                // mCostTimeForSinglePlay back to zero.
                                if (duration >= 0) {
                                    if (position != duration) {
                                        mCostTimeForSinglePlay.set(0);
                                    }
                                    position = duration;
                                }

                                // positionChanged fires on every successful poll, even when the
                                // value is unchanged or was rejected above.
                                if (callback != null) {
                                    callback.positionChanged(position);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * One step of the transport poller. It asks the device for GetTransportInfo, maps and reports
     * the state and, while polling is still on, schedules the next step one second later.
     */
    private Runnable createTransport(final MediaItem mi) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    // Cleared first because this step is no longer pending. stopTimer then has
                    // nothing to remove, and the flag check at the end decides whether a new step
                    // is posted.
                    transportRunnable = null;
                    // Each step adds one, so at one step per second the counter roughly tracks the
                    // seconds since the last command or position change.
                    mCostTimeForSinglePlay.incrementAndGet();
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("GetTransportInfo");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                Log4j.debug("send GetTransportInfo");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    // Returning here skips the reschedule at the end, so a non-200
                                    // reply or a changed item ends this chain, and so does an
                                    // exception. A failed request, by contrast, reaches the
                                    // reschedule and polling goes on.
                                    if (code != 200 || mi != item) {
                                        return;
                                    }

                                    ArgumentList outputArgumentList = action.getOutputArgumentList();
                                    Argument state = outputArgumentList.getArgument("CurrentTransportState");
                                    Argument status = outputArgumentList.getArgument("CurrentTransportStatus");
                                    // Starts from the stored state, so a device value that none of
                                    // the cases match keeps that state unless the default branch
                                    // decides playback has ended.
                                    RenderState currentState = renderState;
                                    if (state != null) {
                                        Log4j.debug("receive GetTransportInfo: " + state.getValue() + "; currentState = " + currentState);
                                        switch (state.getValue()) {
                                            case "TRANSITIONING":
                                                currentState = RenderState.TRANSITIONING;
                                                break;
                                            case "PLAYING":
                                                currentState = RenderState.PLAYING;
                                                break;
                                            case "PAUSED_PLAYBACK":
                                            case "PAUSED_RECORDING": {
                                                currentState = RenderState.PAUSE;
                                            }
                                            break;
                                            // Any other device state counts as stopped only when
                                            // the stored state is not TRANSITIONING and playback
                                            // looks finished. Example: with a duration of 180000
                                            // ms and a position of 176000 the gap is 4000, under
                                            // 5000, so the result is STOPPED; at position 60000
                                            // with a known duration the stored state is kept.
                                            default: {
                                                // 针对total duration为0，或返回position为0时也判定为停止
                                                if (currentState != RenderState.TRANSITIONING &&
                                                        (Math.abs(position - CommonUtils.durationToLong(item.duration)) < 5 * 1000 ||
                                                                CommonUtils.durationToLong(item.duration) <= 0 || position <= 0)) {
                                                    Log4j.debug("receive GetTransportInfo currentState = " + currentState + " change to stopped");
                                                    currentState = RenderState.STOPPED;
                                                    stopTimer();
                                                }
                                            }
                                            break;
                                        }
                                        // Only PLAYING asks for a position. Image items stop both
                                        // pollers instead, and other types queue GetPositionInfo
                                        // behind this step.
                                        if (currentState == RenderState.PLAYING) {
                                            if (item.type == ItemType.ImageItem) {
                                                stopTimer();
                                            } else {
                                                handler.post(createPosition(mi));
                                            }
                                        }

                                        boolean hasError = false;
                                        // A CurrentTransportStatus of ERROR_OCCURRED marks the
                                        // report as an error whatever the state is.
                                        if (status != null && status.getValue().equals("ERROR_OCCURRED")) {
                                            hasError = true;
                                        }

                                        // A new state is stored, and if it is STOPPED or carries
                                        // an error, both pollers stop and the remembered URI is
                                        // cleared. The callback hears every successful poll,
                                        // changed or not, with Error or Success.
                                        if (!currentState.equals(renderState)) {
                                            renderState = currentState;
                                            if (renderState == RenderState.STOPPED) {
                                                stopTimerAndReset();
                                            }

                                            if (hasError) {
                                                // 播放失败的时候，停止timer
                                                stopTimerAndReset();
                                            }

                                            if (callback != null) {
                                                callback.stateUpdated(renderState, hasError ? ResultState.Error : ResultState.Success);
                                            }
                                        } else {
                                            if (hasError) {
                                                // 播放失败的时候，停止timer
                                                stopTimerAndReset();
                                            }

                                            if (callback != null) {
                                                callback.stateUpdated(currentState, hasError ? ResultState.Error : ResultState.Success);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached after a reply or a failed request. The next step is posted only
                        // while isStartTimer is set, and its Runnable is kept so that stopTimer
                        // can remove it; if the default branch or a STOPPED state cleared the flag
                        // above, the chain ends here.
                        if ( isStartTimer.get()) {
                            transportRunnable = createTransport(mi);
                            handler.postDelayed(transportRunnable, 1000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    // 获取当前播放路径，以便在上报render状态时，可以找到真正播放的item
    private Runnable createGetMediaInfo(final MediaItem mi) {
        // One step of the media-info poller. It runs about once per second beside the transport
        // poller and is switched on and off together with it.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    getMediaInfoRunnable = null;
                    if (device != null) {
                        Service service = device.getService(AVTransport);
                        if (service != null) {
                            Action action = service.getAction("GetMediaInfo");
                            if (action != null) {
                                ArgumentList argumentList = action.getArgumentList();
                                argumentList.getArgument("InstanceID").setValue("0");
                                Log4j.debug("send GetMediaInfo");
                                if (action.postControlAction()) {
                                    int code = action.getStatus().getCode();
                                    // As in the transport poller, an early return here skips the
                                    // reschedule and ends this chain until startTimer runs again.
                                    if (code != 200 || mi != item) {
                                        return;
                                    }

                                    ArgumentList outputArgumentList = action.getOutputArgumentList();
                                    Argument currentURI = outputArgumentList.getArgument("CurrentURI");
                                    Log4j.debug("createGetMediaInfo currentURI = [" + (currentURI == null ? "NULL" : currentURI.getValue()) + "]; mCurrentPlayingURI = [" + (mCurrentPlayingURI != null ? mCurrentPlayingURI : "NULL") + "]");

                                    if (currentURI != null) {
                                        String currentMediaUriStr = currentURI.getValue();
                                        // A URI different from the remembered one means the device
                                        // is now playing something else. Example: with a
                                        // remembered and b reported, nextItemPrepared(b) fires and
                                        // b is remembered; with nothing remembered and a reported,
                                        // a is only remembered.
                                        if (currentMediaUriStr != null && !currentMediaUriStr.equals(mCurrentPlayingURI)) {
                                            if (callback != null && !mCurrentPlayingURI.equals("")) {
                                                callback.nextItemPrepared(currentMediaUriStr);
                                            }
                                            mCurrentPlayingURI = currentMediaUriStr;
                                        }
                                    }
                                }
                            }
                        }

                       // Reschedules only while the flag is set, keeping the Runnable so that
                       // stopTimer can remove the pending step.
                       if (isStartTimerForGetMediaInfo.get()) {
                            getMediaInfoRunnable = createGetMediaInfo(mi);
                            handler.postDelayed(getMediaInfoRunnable, 1000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Turns both pollers on. Each chain is posted only if its Runnable field is null, so calling
     * this while a step is pending keeps the existing chain and just re-arms the flags.
     */
    private void startTimer(MediaItem mi) {
        Log4j.debug("startTimer");
        isStartTimer.set(true);
        isStartTimerForGetMediaInfo.set(true);
        if (transportRunnable == null) {
            transportRunnable = createTransport(mi);
            handler.post(transportRunnable);
        }
        if (getMediaInfoRunnable == null) {
            getMediaInfoRunnable = createGetMediaInfo(mi);
            handler.post(getMediaInfoRunnable);
        }
    }


    /**
     * Clears both flags first, so a step that is already running finishes without rescheduling,
     * and then removes any step still waiting in the queue.
     */
    private void stopTimer() {
        Log4j.debug("stopTimer");
        isStartTimer.set(false);
        isStartTimerForGetMediaInfo.set(false);
        if (transportRunnable != null) {
            handler.removeCallbacks(transportRunnable);
            transportRunnable = null;
        }
        if (getMediaInfoRunnable != null) {
            handler.removeCallbacks(getMediaInfoRunnable);
            getMediaInfoRunnable = null;
        }
    }

    /**
     * Reads the device's Sink protocol list asynchronously on the control point's handler, and
     * protocolInfo stays null until that succeeds. A missing or expired device is skipped at once.
     */
    public void fetchPrototolInfo() {
        if (device == null || device.isExpired())
            return;
        UpnpControlPoint.getInstance().upnpHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    final Service service = device.getService(ConnectionManager);
                    if (service == null) {
                        Log4j.warn("no service for ConnectionManager!!!");
                        return;
                    }
                    Action action = service.getAction("GetProtocolInfo");
                    if (action != null) {
                        if (action.postControlAction()) {
                            int code = action.getStatus().getCode();
                            Log4j.debug("fetchPrototolInfo " + code);
                            if (code == 200) {
                                // The Sink output argument is stored as it is, apart from the
                                // rewrite below; the local name item shadows the field of the same
                                // name.
                                Argument item = action.getOutputArgumentList().getArgument("Sink");
                                protocolInfo = item.getValue();
                                Log4j.debug("fetchPrototolInfo: " + protocolInfo);
                                if(getName().contains( "MediaHome Receiver")){
                                    protocolInfo = protocolInfo.replace("audio/L16", "*/*");
                                    protocolInfo += "video/vnd.apple.mpegURL,audio/vnd.apple.mpegURL";
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    //add file size info for playing local file
    private static long getFileSize(String filePath){
        //do not know length in advance. Set size to 0 for this case
        long fileSize = 0;
        // The size defaults to 0, and getUrlInfo leaves the size attribute out for 0.
        FileInputStream fis = null;
        try{
            if(filePath!=null){
                if(filePath.startsWith("file://")){
                    filePath = filePath.substring(7);
                }
            }
            File file = new File(filePath);
            if(file.exists()){
                fis = new FileInputStream(file);
                // available() on a freshly opened FileInputStream is taken as the size. A missing
                // file or any exception leaves the result at 0.
                fileSize=fis.available();
                fis.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Builds the URI and DIDL-Lite metadata for a YouTubeItem. With beforeConvert true the URI
     * comes from the media server's getRedirectHttpUrl; with false it is the item's own mediaUrl.
     * The title and class are fixed, and no field is XML-escaped.
     */
    private Pair<String, String> getYouTubeUrlInfo(MediaItem mi, PreviewOption option, boolean beforeConvert) {
        String mimeType = mi.mimeType;
        String mediaUrl = mi.mediaUrl;
        StringBuilder builder = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");

        if (beforeConvert)
            mediaUrl = UpnpControlPoint.getInstance().mediaServer.getRedirectHttpUrl(this, mi, option);
        builder.append(String.format("<item id=\"%s\" parentID=\"_UNKNOWN_PARENT\" refID=\"%s\" restricted=\"1\">", mi.id, mi.id));
        builder.append(String.format("<dc:title>%s</dc:title><upnp:class>%s</upnp:class>", "YouTube", "object.item.videoItem"));
        if (mi.type == ItemType.YouTubeItem){
            if (mimeType != null && mimeType.equalsIgnoreCase("video/mp4")) {
                String DLNA_ORG_PN = "*"; // DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520
                // The mp4 profile name is written out only when the Sink list is known and lists
                // neither a wildcard nor that profile for video/mp4; otherwise * is sent. Example:
                // a Sink list containing http-get:*:video/mp4:* keeps *, while one that lists only
                // other mp4 profiles gets the named profile.
                if (protocolInfo != null && !protocolInfo.contains("http-get:*:video/mp4:*") &&
                        !protocolInfo.contains("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520"))
                    DLNA_ORG_PN = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520";
                builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:%s;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                        mi.duration, mimeType, DLNA_ORG_PN, mediaUrl));
            } else {
                builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:*;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                        mi.duration, mimeType, mediaUrl));
            }
        }

        else{
            builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:*;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                    mi.duration, mimeType, mediaUrl));
        }
        builder.append("</item></DIDL-Lite>");
        return new Pair<>(mediaUrl, builder.toString());
    }

    /**
     * This returns the URI to send and its DIDL-Lite metadata. The title, album, artist and
     * genre are XML-escaped; other field values are inserted as they are.
     */
    private Pair<String, String> getUrlInfo(MediaItem mi, PreviewOption option) {
        String mimeType = mi.mimeType;
        String mediaUrl = mi.mediaUrl;
        StringBuilder builder = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");

        // When the option has changed and resIndex is in range, that resource's mediaUrl replaces
        // the item's own as the input to getHttpUrl below. A negative or out-of-range index keeps
        // the item's URL.
        int resIndex = option.resIndex;
        if (option.isOptionChanged() && mi.resources != null && resIndex >= 0 && resIndex < mi.resources.size())
            mediaUrl = mi.resources.get(resIndex).mediaUrl;

        String uri = UpnpControlPoint.getInstance().mediaServer.getHttpUrl(this, mi.serverId, mediaUrl, mi.orientation,option);
        boolean isConverted = false;
        String customXml = null;

        // When the option has not changed, an in-range resource overrides the server URL: its own
        // URL is sent as it is, together with its MIME type, converted flag and any ready-made res
        // XML.
        if (!option.isOptionChanged() && mi.resources != null && resIndex >= 0 && resIndex < mi.resources.size()) {
            uri = mi.resources.get(resIndex).mediaUrl;
            mimeType = mi.resources.get(resIndex).mimeType;
            isConverted = mi.resources.get(resIndex).isConverted;
            customXml = mi.resources.get(resIndex).xml;
        }

        // Every item that is not an audio or image item, including YouTubeItem, is labelled
        // videoItem. Only audio items get a thumbnail URL, which is also served through
        // getHttpUrl.
        String upnpClass = "object.item.videoItem";
        String thumbnailUri = null;
        if (mi.type == ItemType.AudioItem) {
            upnpClass = "object.item.audioItem";
            thumbnailUri = UpnpControlPoint.getInstance().mediaServer.getHttpUrl(this, mi.serverId, mi.thumbnailUrl,0,option);
        } else if (mi.type == ItemType.ImageItem)
            upnpClass = "object.item.imageItem";

        builder.append(String.format("<item id=\"%s\" parentID=\"_UNKNOWN_PARENT\" refID=\"%s\" restricted=\"1\">", mi.id, mi.id));
        // A null title is formatted by String.format as the text null.
        builder.append(String.format("<dc:title>%s</dc:title><upnp:class>%s</upnp:class>", mi.title == null ? null : TextUtils.htmlEncode(mi.title), upnpClass));
        if (mi.album != null)
            builder.append(String.format("<upnp:album>%s</upnp:album>", TextUtils.htmlEncode(mi.album)));
        if (mi.artist != null)
            builder.append(String.format("<upnp:artist>%s</upnp:artist><dc:creator>%s</dc:creator>", TextUtils.htmlEncode(mi.artist), TextUtils.htmlEncode(mi.artist)));
        if (mi.genre != null)
            builder.append(String.format("<upnp:genre>%s</upnp:genre>", TextUtils.htmlEncode(mi.genre)));
        if (mi.date != null)
            builder.append(String.format("<dc:date>%s</dc:date>", mi.date));
        if (thumbnailUri != null)
            builder.append(String.format("<upnp:albumArtURI dlna:profileID=\"JPEG_TN\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">%s</upnp:albumArtURI>", thumbnailUri));

        // Exactly one main res element is written, chosen in this order: the resource's custom
        // XML, an MP3 entry with an optional size, a converted entry with MPEG_TS_HD_NA, an mp4
        // video entry, or a generic entry with * as the profile.
        if (customXml != null)
            builder.append(customXml);
        else if (mi.type == ItemType.AudioItem && mimeType != null && mimeType.equalsIgnoreCase("audio/mpeg")) {
            // The size is read from the item's own mediaUrl path, not from uri. Example: a
            // 4000000-byte local file yields size="4000000" in the res element, while 0 leaves the
            // attribute out.
            long fileSize = getFileSize(mi.mediaUrl);
            String customSize = (fileSize==0)?"":"size=\"" + fileSize + "\"";
            builder.append(String.format("<res duration=\"%s\" %s protocolInfo=\"http-get:*:%s:DLNA_ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                    mi.duration, customSize, mimeType, uri));
        } else if (isConverted) {
            builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:DLNA_ORG_PN=MPEG_TS_HD_NA;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                    mi.duration, mimeType, uri));
        } else {
            if (mi.type == ItemType.VideoItem && mimeType != null && mimeType.equalsIgnoreCase("video/mp4")) {
                String DLNA_ORG_PN = "*"; // DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520
                if (protocolInfo != null && !protocolInfo.contains("http-get:*:video/mp4:*") &&
                        !protocolInfo.contains("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520"))
                    DLNA_ORG_PN = "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520";
                builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:%s;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                        mi.duration, mimeType, DLNA_ORG_PN, uri));
            } else {
                builder.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:*;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                        mi.duration, mimeType, uri));

            }
        }
        // Audio thumbnails also appear as a second res element of type image/jpeg, in addition to
        // the albumArtURI above.
        if (thumbnailUri != null)
            builder.append(String.format("<res dlna:profileID=\"JPEG_TN\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00D00000000000000000000000000000\" resolution=\"160x160\">%s</res>",
                    thumbnailUri));

        builder.append("</item></DIDL-Lite>");
        String metaData = builder.toString();
        return new Pair<>(uri, metaData);
    }

    @Override
    public long getPosition() {
        return position;
    }

    // 获取当前音量
    @Override
    public Volume getVolume() {
        Log4j.debug("getVolume, mMaxVolume = " + mMaxVolume + "; mMinVolume = " + mMinVolume
                + "; mCurrentVolume = " + mCurrentVolume + "; mIsMute = " + mIsMute);
        // No request is made here, so the values reflect the last fetch made during setItem or the
        // last successful SetVolume or SetMute.
        return new Volume(mMaxVolume, mMinVolume, mCurrentVolume, mIsMute);
    }


    // 设置音量
    @Override
    public void setVolume(int currentVolume) {
        Log4j.debug("setVolume, currentVolume = " + currentVolume);
        // Returns before the device is contacted; mCurrentVolume changes only once the queued
        // SetVolume has succeeded.
        handler.post(createSetVolume(currentVolume));
    }

    @Override
    public void setMute(boolean isMute) {
        Log4j.debug("setMute, isMute = " + isMute);
        // Returns at once; mIsMute follows only after the queued SetMute has been accepted with a
        // 200.
        handler.post(createSetMute(isMute));
    }

    @Override
    public void setHolder(SurfaceHolder holder) {

    }

    @Override
    public boolean isSonos() {
        // A case-insensitive substring test on the manufacturer string; it is false when there is
        // no device.
        return device != null && device.getManufacture().toLowerCase().contains("sonos");
    }

    @Override
    public String getManufacturer() {
        return device == null ? "" : device.getManufacture();
    }
    @Override
    public String getId() {
        return device == null ? "" : device.getUDN();
    }

    @Override
    public String getName() {
        return device == null ? "" : device.getFriendlyName();
    }

    @Override
    public String getModelName() {
        return device == null ? "" : device.getModelName();
    }

    @Override
    public String getModelNumber() {
        return device == null ? "" : device.getModelNumber();
    }

    /**
     * Returns the URL of the device's smallest icon, or an empty string when there is no device or
     * no icon.
     */
    @Override
    public String getIcon() {
        if (device != null) {
            Icon icon = device.getSmallestIcon();
            if (icon != null) {
                return icon.getURL();
            }
        }
        return "";
    }

    @Override
    public String getRemote() {
        return device == null ? "" : device.getRemoteAddress();
    }

    @Override
    public String getLocal() {
        if (device == null) return "";
        // An embedded device reports the interface address of its parent when that parent is a
        // root device; otherwise the device's own interface address is used.
        if (!device.isRootDevice()) {
            Device parentDevice = device.getParentDevice();
            if (parentDevice != null && parentDevice.isRootDevice()) {
                return parentDevice.getInterfaceAddress();
            }
        }
        return device.getInterfaceAddress();
    }

    @Override
    public boolean isReady() {
        // Ready means a device is present and the library does not consider it expired.
        return device != null && !device.isExpired();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the UDN is written, or an empty string when there is no device. Item, state,
        // callback and cached volume are not written.
        dest.writeString(getId());
    }

    public static final Parcelable.Creator<UpnpRenderer> CREATOR = new Parcelable.Creator<UpnpRenderer>() {
        @Override
        public UpnpRenderer createFromParcel(Parcel in) {
            // Builds a new renderer by looking the UDN up in the control point's device list. The
            // new instance starts STOPPED with the default volume values and no callback, and its
            // device is whatever getDevice returns, which the accessors handle when it is null.
            String device = in.readString();
            UpnpControlPoint cp = UpnpControlPoint.getInstance();
            Device mDevice = cp.controlPoint.getDevice(device);
            return new UpnpRenderer(mDevice);
        }

        @Override
        public UpnpRenderer[] newArray(int size) {
            return new UpnpRenderer[size];
        }
    };
}
