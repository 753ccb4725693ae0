package com.obtazo.uicommon.validation;

import android.content.Context;

/**
 * Fails unless the trimmed text has between minLength and maxLength characters, both included.
 */
public class CharacterLengthValidation extends ValidationExecutor {
    private final int mMaxLength;
    private final int mMinLength;

    /**
     * Note the argument order: maximum first, then minimum.
     */
    public CharacterLengthValidation(Context context, String errorMessage, int maxLength, int minLength) {
        super(context, errorMessage);
        mMaxLength = maxLength;
        mMinLength = minLength;
    }

    @Override
    public boolean isValid(String text) {
        // Null counts as length 0, so it passes only when minLength is 0 or less. Leading and
        // trailing spaces are not counted.
        int length = text == null ? 0 : text.trim().length();
        return length >= mMinLength && length <= mMaxLength;
    }
}
