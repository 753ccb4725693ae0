package com.obtazo.uicommon.validation;

import android.content.Context;

/**
 * One rule an EditTextValidator checks; the message is shown on the field when the rule fails.
 */
public abstract class ValidationExecutor {
    protected Context mContext;
    protected String mErrorMessage;

    /**
     * A null message still fails the rule but shows no text, because setError(null) clears the
     * error.
     */
    public ValidationExecutor(Context context, String errorMessage) {
        mContext = context;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /** True when text passes the rule. text is never null. */
    public abstract boolean isValid(String text);
}
