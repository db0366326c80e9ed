/*
 * Install report posted by Repository.sendInstallFailure, which serializes its two fields as the
 * JSON keys errorCode and errorData.
 */
package com.wetek.services.newapiretrofit.models;

/**
 * An installation report sent to the management server.
 */
public class ErrorFailure {

    private int errorCode;
    private String errorData;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }
}
