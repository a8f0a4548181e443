/*
 * Stand-in for the billing helper's IabResult (see IabHelper): a response code and its message.
 */
package com.brideno.core.inappbilling.util;

public class IabResult {

    private final int response;
    private final String message;

    /**
     * Keeps the message unchanged; the real class appends the response description.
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

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
