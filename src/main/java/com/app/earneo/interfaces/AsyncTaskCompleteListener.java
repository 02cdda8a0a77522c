package com.app.earneo.interfaces;

/**
 * Receives the body of a finished request together with the request code it was started with.
 */
public interface AsyncTaskCompleteListener {
    /**
     * serviceCode lets one listener tell apart the several requests it started.
     */
    void onTaskCompleted(String response, int serviceCode);
}
