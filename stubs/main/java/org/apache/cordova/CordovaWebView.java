/*
 * Stand-in for the Cordova framework (host program): the web view that carries plug-in results to
 * JavaScript, with only the member that CallbackContext uses.
 */
package org.apache.cordova;

public interface CordovaWebView {

    void sendPluginResult(PluginResult cr, String callbackId);
}
