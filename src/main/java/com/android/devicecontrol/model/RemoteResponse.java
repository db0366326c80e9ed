/*
 * Answer to a remote action, serialized by Gson from its fields, so the field names, such as
 * statusCode and remoteActionId, are the JSON keys; optional fields left null are omitted from the
 * JSON.
 */
package com.android.devicecontrol.model;

/**
 * The answer to a remote action, sent to the management server.
 */
public class RemoteResponse {

    private final int statusCode;
    private final String remoteActionId;
    private String errorMessage;
    private String image;

    public RemoteResponse(int statusCode, String remoteActionId) {
        this.statusCode = statusCode;
        this.remoteActionId = remoteActionId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @param image Base64 PNG screenshot.
     */
    public void setImage(String image) {
        this.image = image;
    }
}
