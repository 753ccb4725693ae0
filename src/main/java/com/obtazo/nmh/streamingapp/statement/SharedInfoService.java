package com.obtazo.nmh.streamingapp.statement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores whether the user has accepted the agreement shown by ProtocolActivity.
 */
public class SharedInfoService {
    /**
     * The file name and key define where the agreement is stored; changing either makes the
     * agreement read as false again.
     */
    private static final String PREFS_NAME = "statement_shared_info";
    private static final String KEY_IS_AGREE = "KEY_IS_AGREE";

    private static SharedInfoService s_inst;

    private SharedPreferences mPreferences;

    private SharedInfoService() {
    }

    /**
     * The preferences are taken from the given context's application on every call, so the
     * instance always reads the running application's store.
     */
    public static synchronized SharedInfoService getInstance(Context context) {
        if (s_inst == null) {
            // One instance for the process; only its preferences handle is refreshed per call.
            s_inst = new SharedInfoService();
        }
        s_inst.mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return s_inst;
    }

    /**
     * False until the user has agreed.
     */
    public boolean getIsAgree() {
        // A missing key reads as not agreed.
        return mPreferences.getBoolean(KEY_IS_AGREE, false);
    }

    /**
     * Committed at once, so SplashActivity started right after sees the new value.
     */
    public void setIsAgree(boolean isAgree) {
        // commit writes to disk on the calling thread; its success result is not checked.
        mPreferences.edit().putBoolean(KEY_IS_AGREE, isAgree).commit();
    }
}
