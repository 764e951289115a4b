/*
 * Immutable outcome that BillingHelper passes to every listener. Every code other than RESPONSE_OK
 * counts as failure, user cancellation included, and toString gives the message and code together
 * for logging.
 */
package com.ralnora.systemglow.utils.billing;

/**
 * Outcome of a billing call: a response code (0 is success) and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
