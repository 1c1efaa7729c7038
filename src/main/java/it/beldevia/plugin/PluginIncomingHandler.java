package it.beldevia.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.cordova.LOG;

/**
 * Receives, on the main looper, the messages that the navigator service sends back.
 */
public class PluginIncomingHandler extends Handler {

    private final static String TAG = "NavigatorInterfacePlugin";

    public PluginIncomingHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        LOG.i(TAG, "(Plugin) Message from the service: " + msg.what);
    }
}
