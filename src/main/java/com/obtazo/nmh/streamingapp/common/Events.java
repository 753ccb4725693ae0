/*
 * Defines the event payloads passed between components. EventBus dispatches events by their class,
 * which is how DrawerLayoutActivity.onEvent receives DeviceUpdateEvent. This is also why the empty
 * classes, VolumeChangedEvent and DeviceUpdateEvent, carry meaning through their type alone. The
 * media events carry the affected MediaNode plus flags or numbers set by their constructors.
 */
package com.obtazo.nmh.streamingapp.common;

import com.obtazo.nmh.streaminglib.ItemType;

public class Events {

    public static class VolumeChangedEvent {
    }

    public static class DeviceUpdateEvent{
    }

    public static class StartDragEvent{
        /**
         * The ImageItem default is always replaced by the constructor argument, since this is the
         * only constructor.
         */
        public ItemType mItemType = ItemType.ImageItem;
        public StartDragEvent(ItemType itemType){
            this.mItemType = itemType;
        }
    }

    public static class MediaFinishEvent{
        public MediaNode node;
        /**
         * No constructor sets this, so it starts as false and has to be assigned after
         * construction.
         */
        public boolean mIsNextItemStarting = false;
        public MediaFinishEvent(MediaNode node){
            this.node = node;
        }
    }

    public static class MediaPositionEvent{
        public MediaNode node;
        public int position;
        public boolean isFirstStart;

        public MediaPositionEvent(MediaNode node, int position) {
            this.node = node;
            this.position = position;
            isFirstStart = false;
        }

        public MediaPositionEvent(MediaNode node, int position, boolean isFirstStart) {
            // Delegates to the two-argument constructor, which sets isFirstStart to false, and
            // then overwrites the flag.
            this(node, position);
            this.isFirstStart = isFirstStart;
        }
    }

    public static class MediaErrorEvent{
        public MediaNode node;
        public boolean mIsFromRemoteDevice = false;
        private String mProtocolInfo;
        /**
         * Unknow is the field's initial value, but the only constructor always assigns the
         * errorType it receives.
         */
        public ErrorType mErrorType = ErrorType.Unknow;
        public MediaErrorEvent(MediaNode node, boolean isFromRemoteDevice, ErrorType errorType, String protocolInfo){
            this.node = node;
            mIsFromRemoteDevice = isFromRemoteDevice;
            mErrorType = errorType;
            mProtocolInfo = protocolInfo;
        }

        public String getProtocolInfo() {
            return mProtocolInfo;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("MediaErrorEvent info => ");
            builder.append(String.format("IsFromRemoteDevice: %b;", mIsFromRemoteDevice));
            builder.append(String.format("ErrorType: %s;", mErrorType.toString()));
            builder.append(String.format("ProtocolInfo: %s;", mProtocolInfo));
            // The media details are appended only when both the node and its mediaData are
            // present. For example, an event without a node prints just the remote flag, the error
            // type and the protocol info.
            if(node != null && node.mediaData != null) {
                builder.append(String.format("IsFromOTGStorage: %b;", node.mediaData.fromOTGStorage));
                builder.append(String.format("MediaUrl: %s;", node.mediaData.mediaUrl));
                builder.append(String.format("MimeType: %s;", node.mediaData.mimeType));
                builder.append(String.format("ItemType: %s;", node.mediaData.type));
            }
            return builder.toString();
        }
    }

    public static class MediaPauseEvent{
        public MediaNode node;
        public MediaPauseEvent(MediaNode node){
            this.node = node;
        }
    }

    public static class MediaStartEvent{
        public MediaNode node;
        public int duration;
        public boolean isFirstStart;
        public MediaStartEvent(MediaNode node, int duration){
            this.node = node;
            this.duration = duration;
            this.isFirstStart = false;
        }

        /**
         * Identical to the two-argument form except that isFirstStart comes from the caller
         * instead of defaulting to false.
         */
        public MediaStartEvent(MediaNode node, int duration, boolean isFirstStart){
            this.node = node;
            this.duration = duration;
            this.isFirstStart = isFirstStart;
        }
    }

    public static class FullScreenEvent{
        public MediaNode node;
        /**
         * Carries the caller's choice of whether the full-screen change should be delayed.
         */
        public boolean isDelay;
        public FullScreenEvent(MediaNode node, boolean isDelay){
            this.node = node;
            this.isDelay = isDelay;
        }
    }

    public static class SubscriptionChangedEvent{
        /**
         * The result is set once, in the constructor, and can only be read back through getResult.
         */
        private boolean mResult;
        public boolean getResult(){
            return mResult;
        }
        public SubscriptionChangedEvent(boolean result){
            mResult = result;
        }
    }

    public enum ErrorType{
        Unknow,
        Error_IO,
        Error_LimitationOfRender
    }
}
