package com.briberia.mobile;

/**
 * Receives WSCommunicator's socket events. Errors arrive as a JSON object text with an "error"
 * key.
 */
public interface CommunicatorListener {
    void onOpen();

    void onMessage(String message);

    void onError(String error);
}
