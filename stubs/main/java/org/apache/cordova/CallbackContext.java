/*
 * Stand-in for the Cordova framework (host program): a JavaScript callback, finished by the first
 * result that does not keep it.
 */
package org.apache.cordova;

/**
 * Passes results to the web view until one without keep-callback ends it; unlike Cordova's, the
 * finished check is not synchronized.
 */
public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        if (finished) {
            LOG.w("CordovaPlugin", "Attempted to send a second callback for ID: " + callbackId);
            return;
        }
        finished = !pluginResult.getKeepCallback();
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
