package com.getcapacitor.plugin.privacyscreen;

/** Callback interface for disabling privacy screen. */
public interface DisableCallback {
    /** Called when privacy screen is disabled successfully. */
    void success();
}
