package com.alleren.base.listeners;

import android.text.Editable;

/**
 * A text watcher whose three callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public abstract class TextWatcher implements android.text.TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
