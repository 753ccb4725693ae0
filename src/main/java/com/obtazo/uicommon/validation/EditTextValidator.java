package com.obtazo.uicommon.validation;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks an EditText against its rules in the order they were added. The first rule that fails
 * puts its message on the field as the error and focuses it.
 */
public class EditTextValidator {
    private final Context mContext;
    private final EditText mEditText;
    private final List<ValidationExecutor> mExecutors = new ArrayList<>();

    public EditTextValidator(Context context, EditText editText) {
        mContext = context;
        mEditText = editText;
    }

    /**
     * Null rules are skipped. Returns this so calls can be chained.
     */
    public EditTextValidator addExecutor(ValidationExecutor executor) {
        if (executor != null) {
            mExecutors.add(executor);
        }
        return this;
    }

    public boolean validate() {
        // Rules are promised non-null text, so missing text is checked as empty.
        String text = mEditText.getText() == null ? "" : mEditText.getText().toString();
        for (ValidationExecutor executor : mExecutors) {
            if (!executor.isValid(text)) {
                mEditText.setError(executor.getErrorMessage());
                // Only the first failing field in a form takes focus if the caller stops at the
                // first false.
                mEditText.requestFocus();
                return false;
            }
        }
        // Clears an error left by an earlier failed run. With no rules, this always passes.
        mEditText.setError(null);
        return true;
    }
}
