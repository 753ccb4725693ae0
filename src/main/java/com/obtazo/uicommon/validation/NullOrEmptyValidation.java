package com.obtazo.uicommon.validation;

import android.content.Context;

/**
 * Fails for text that is empty or only white space.
 */
public class NullOrEmptyValidation extends ValidationExecutor {

    public NullOrEmptyValidation(Context context, String errorMessage) {
        super(context, errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        // trim() drops every character up to the space, so tabs or newlines alone also fail.
        return text != null && text.trim().length() > 0;
    }
}
