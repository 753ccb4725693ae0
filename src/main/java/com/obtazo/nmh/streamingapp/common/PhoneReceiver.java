package com.obtazo.nmh.streamingapp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives android.intent.action.PHONE_STATE and tells the listener whether the phone is ringing,
 * in a call or idle again, so playback can pause for calls. The broadcast reaches only apps that
 * hold READ_PHONE_STATE.
 */
public class PhoneReceiver extends BroadcastReceiver {

    /**
     * Broadcasts that arrive before a listener is set are dropped.
     */
    private DoTelePhonyWorkListener telePhonyWorkListener;

    public void setTelePhonyWorkListener(DoTelePhonyWorkListener listener) {
        this.telePhonyWorkListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions or a missing listener are ignored without error.
        if (telePhonyWorkListener == null || intent == null
                || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing or unknown state calls no listener method.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            telePhonyWorkListener.callStateRinging();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            telePhonyWorkListener.callStateOffHook();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            telePhonyWorkListener.callStateIdle();
        }
    }

    public interface DoTelePhonyWorkListener {
        void callStateRinging();

        void callStateOffHook();

        void callStateIdle();
    }
}
