/*
 * Shows toasts through a process-wide singleton that posts every request as a Message to one
 * Handler, so callers on any thread get the toast shown on the thread that ran init. Each show
 * method packs its text, string resource id or layout id, plus gravity and duration, into a
 * Bundle. The Handler callback reads the message's what code to pick how the toast is built. init
 * must run before any show call, because mHandler and mContext are only set there.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {


    /**
     * Bundle keys shared by the senders and the Handler callback; KEY_CONTENT holds a String for
     * text toasts but an int resource id for resource toasts.
     */
    private static final String KEY_DURATION = "key_duration";
    private static final String KEY_CONTENT = "key_content";
    private static final String KEY_LAYOUT = "key_layout";
    private static final String KEY_GRAVITY = "key_gravity";
    /**
     * Message what codes; the callback treats any code other than 1 or 2 as a custom-layout toast.
     */
    private static int WHAT_TYPE_STRING = 1;
    private static int WHAT_TYPE_RES = 2;
    private static int WHAT_TYPE_CUSTOM = 3;

    private Context mContext;

    private Handler mHandler;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static ToastUtil sInstance;

    public static ToastUtil getInstance(){

        if(sInstance == null){
            synchronized (ToastUtil.class){
                if(sInstance == null){
                    sInstance = new ToastUtil();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context){
        mContext = context;

        // Handler(Callback) binds to the Looper of the calling thread, so init needs a thread with
        // a Looper, normally the main thread, and every toast is then created there.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                Bundle data = msg.getData();
                // Bundle.getInt returns 0 for a missing key, so a message without a duration gets
                // 0, which equals Toast.LENGTH_SHORT.
                int duration = data.getInt(KEY_DURATION);

                if(msg.what == WHAT_TYPE_STRING){
                    String content = data.getString(KEY_CONTENT);
                    Toast.makeText(mContext, content, duration).show();

                } else if(msg.what == WHAT_TYPE_RES){
                    int res = data.getInt(KEY_CONTENT);
                    // The resource id is resolved to text here, on the handler thread, using the
                    // context given to init.
                    Toast.makeText(mContext, mContext.getString(res), duration).show();

                }else{
                    int layout = data.getInt(KEY_LAYOUT);
                    int gravity = data.getInt(KEY_GRAVITY);

                    View mLay = LayoutInflater.from(mContext).inflate(
                            layout, null);
                    //需要自己写设置文字的方法
                    Toast toast = new Toast(mContext);
                    toast.setView(mLay);
                    // The inflated layout is placed at the given gravity with zero x and y
                    // offsets.
                    toast.setGravity(gravity, 0, 0);
                    toast.setDuration(duration);
                    toast.show();
                }

                // Returning true marks the message handled, so the Handler's own handleMessage is
                // not called.
                return true;
            }
        });

    }

    public void showShortToast(String content){

        Message message = mHandler.obtainMessage(WHAT_TYPE_STRING);
        Bundle data = new Bundle();
        data.putString(KEY_CONTENT,content);
        data.putInt(KEY_DURATION,Toast.LENGTH_SHORT);
        message.setData(data);

        mHandler.sendMessage(message);
    }
    public void showLongToast(String content){

        Message message = mHandler.obtainMessage(WHAT_TYPE_STRING);
        Bundle data = new Bundle();
        data.putString(KEY_CONTENT,content);
        data.putInt(KEY_DURATION,Toast.LENGTH_LONG);
        message.setData(data);

        mHandler.sendMessage(message);
    }

    public void showShortToast(int content){

        Message message = mHandler.obtainMessage(WHAT_TYPE_RES);
        Bundle data = new Bundle();
        data.putInt(KEY_CONTENT,content);
        data.putInt(KEY_DURATION,Toast.LENGTH_SHORT);
        message.setData(data);

        mHandler.sendMessage(message);
    }

    public void showLongToast(int content){

        Message message = mHandler.obtainMessage(WHAT_TYPE_RES);
        Bundle data = new Bundle();
        data.putInt(KEY_CONTENT,content);
        data.putInt(KEY_DURATION,Toast.LENGTH_LONG);
        message.setData(data);

        mHandler.sendMessage(message);
    }

    public void showCustomShortToast(int layout,int gravity){

        Message message = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle data = new Bundle();
        data.putInt(KEY_LAYOUT,layout);
        data.putInt(KEY_GRAVITY,gravity);
        data.putInt(KEY_DURATION,Toast.LENGTH_SHORT);
        message.setData(data);

        mHandler.sendMessage(message);
    }

    public void showCustomLongToast(int layout,int gravity){

        Message message = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle data = new Bundle();
        data.putInt(KEY_LAYOUT,layout);
        data.putInt(KEY_GRAVITY,gravity);
        data.putInt(KEY_DURATION,Toast.LENGTH_LONG);
        message.setData(data);

        mHandler.sendMessage(message);
    }


}
