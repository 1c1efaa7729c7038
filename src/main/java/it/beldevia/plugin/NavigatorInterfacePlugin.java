/*
 * Cordova plugin that, once initialized, registers a PluginServiceConnection whose replies go to a
 * PluginIncomingHandler. For the one action it handles, it forwards the route string to that
 * connection and answers JavaScript with a bare success, then unregisters from the same activity
 * on destroy.
 */
package it.beldevia.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that links to the navigator app's service and hands it a route to open.
 */
public class NavigatorInterfacePlugin extends CordovaPlugin {

    private PluginServiceConnection connection;

    @Override
    protected void pluginInitialize() {
        connection = new PluginServiceConnection(new PluginIncomingHandler());
        connection.register(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openPTVNavigator")) {
            connection.openPTVNavigator(args.getString(0));
            callbackContext.success();
            return true;
        }
        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }

    @Override
    public void onDestroy() {
        connection.unregister(cordova.getActivity());
    }
}
