package com.valnomex.whitelabel.managers.inappbilling.util;

/**
 * Outcome of a billing operation: a response code and a message. 0 is success; codes from the
 * billing service are positive (1 user cancelled, 2 service unavailable, 7 already owned) and the
 * helper's own are negative (-1002 bad response, -1005 cancelled).
 */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * The message is stored as given and may be null.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 counts as success; every other code, positive from the service or negative from the
     * helper, is a failure.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
