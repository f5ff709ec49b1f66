/*
 * Holds the outcome of an authorization check: a yes/no flag, optional API access details and an
 * optional message, each of which can be changed through setters after construction.
 */
package com.renvalor.framework.entity;

import com.renvalor.common.entity.APIAccessData;

public class AuthData {
    private boolean isAuthorized;
    private APIAccessData apiAccessData;
    private String message;

    /**
     * Leaves the API access details and the message null; callers set them separately when they
     * need them.
     */
    public AuthData(boolean isAuthorized) {
        this.isAuthorized = isAuthorized;
    }

    public AuthData(boolean isAuthorized, APIAccessData apiAccessData) {
        this.isAuthorized = isAuthorized;
        this.apiAccessData = apiAccessData;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public APIAccessData getApiAccessData() {
        return apiAccessData;
    }

    public void setApiAccessData(APIAccessData apiAccessData) {
        this.apiAccessData = apiAccessData;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
