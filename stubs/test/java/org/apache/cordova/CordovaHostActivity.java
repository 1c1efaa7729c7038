/*
 * Stand-in for the Cordova host (host program): the activity that is the CordovaInterface and the
 * web view of its plug-ins, routes activity results back to the plug-in that asked, and keeps what
 * the plug-ins send to JavaScript.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CordovaHostActivity extends Activity implements CordovaInterface, CordovaWebView {

    /** What reached JavaScript, as "STATUS message (kept)". */
    public final List<String> sent = new ArrayList<>();
    private CordovaPlugin activityResultCallback;

    /** Creates the plug-in as Cordova does when it is first used. */
    public <T extends CordovaPlugin> T plugin(Class<T> type) throws ReflectiveOperationException {
        T plugin = type.getDeclaredConstructor().newInstance();
        plugin.privateInitialize(this, this);
        return plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        if (callback != null) callback.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        sent.add(PluginResult.Status.values()[cr.getStatus()] + " " + cr.getStrMessage()
                + (cr.getKeepCallback() ? " (kept)" : ""));
    }
}
