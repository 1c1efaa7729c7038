/*
 * Stand-in for the Cordova framework (host program): one result sent to a JavaScript callback.
 */
package org.apache.cordova;

public class PluginResult {

    /**
     * Three statuses only; Cordova's enum has more, so ERROR's ordinal differs.
     */
    public enum Status {
        NO_RESULT,
        OK,
        ERROR
    }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status.ordinal();
    }

    public String getStrMessage() {
        return message;
    }
}
