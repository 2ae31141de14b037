package com.getcapacitor.plugin.privacyscreen;

/** Callback interface for enabling privacy screen. */
public interface EnableCallback {
    /** Called when privacy screen is enabled successfully. */
    void success();
}
