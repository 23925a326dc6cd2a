// Stand-in for the Play in-app billing helper class of the same name: a billing response code and
// its message.
package com.renrivo.renrivo.billing;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Keeps the message exactly as given; the helper's own class replaces an empty message with
     * the response code's description.
     */
    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
