/*
 * Binds to a navigation service found through the package manager and talks to it with Messenger
 * messages. register looks up services that answer the RIService action, and binds only when
 * exactly one package answers. onServiceConnected wraps the binder and sends code 0, setting the
 * reply messenger so the service's answers reach the handler. openPTVNavigator sends a route
 * bundle (code 307) and then code 601, but only while a service messenger is held. unregister
 * sends code 1 when connected and unbinds if bound, and onServiceDisconnected clears the messenger
 * so later sends are skipped.
 */
package it.beldevia.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

import org.apache.cordova.LOG;

public class PluginServiceConnection implements ServiceConnection {

    /**
     * Records whether bindService returned true, so unregister only unbinds a binding that was
     * made.
     */
    private boolean bound = false;
    private Messenger service;
    /**
     * Wraps the handler and is set as replyTo on each outgoing message so the service can answer
     * this client.
     */
    private Messenger incomingMessenger;
    /**
     * Holds the package name after register, then the flattened component name once connected, and
     * null when zero or several packages answer.
     */
    private String componentName;

    private final static String TAG = "NavigatorInterfacePlugin";

    public PluginServiceConnection(PluginIncomingHandler handler) {
        this.incomingMessenger = new Messenger(handler);
        this.service = null;
    }

    public Messenger getService() {
        return this.service;
    }

    public void register(Activity activity) {
        LOG.i(TAG, "(Plugin) Binding service to plugin service connection");
        String[] componentNames = getServiceApps(activity);

        // With no match or several matches no binding is tried; for example, two answering
        // packages give a length of 2 and the connection stays unbound.
        if (componentNames.length == 1) {
            componentName = componentNames[0];
            Intent i = new Intent();
            i.setClassName(componentName, "com.ptvag.navigation.ri.RIService");
            bound = activity.bindService(i, this, Context.BIND_AUTO_CREATE);
        } else {
            componentName = null;
        }
    }

    private String[] getServiceApps(Activity activity) {
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        Intent intent = new Intent("com.ptvag.navigation.RIService");
        int i = 0;
        List<ResolveInfo> list = pm.queryIntentServices(intent, 0);

        // Sized from the result list and filled in list order, with one package name per resolved
        // service.
        String[] result = new String[list.size()];
        for (ResolveInfo info : list) {
            result[i] = info.serviceInfo.applicationInfo.packageName;
            i++;
        }
        return result;
    }

    public void unregister(Activity activity) {
        LOG.i(TAG, "(Plugin) Unbinding service from plugin service connection");
        if (service != null) {
            // message code 1: unregister this client from the service
            Message msg = Message.obtain(null,
                    1);
            msg.replyTo = incomingMessenger;
            try {
                // A failed send is ignored so that unbinding below still goes ahead.
                service.send(msg);
            } catch (RemoteException e) {
            }
        }

        if (activity != null && bound) {
            activity.unbindService(this);
            bound = false;
        }
    }

    public void openPTVNavigator(String url) {

        if(service != null && incomingMessenger != null) {

            try {
                // message code 307: hand the route file over to the navigator
                Message msg = Message.obtain(null, 307, 0, 0);
                msg.replyTo = incomingMessenger;

                Bundle b = new Bundle();
                b.putString("bcrUrl", url);
                b.putString("bcrFileName", "");
                // This second put replaces the empty value, so the bundle carries "something.bcr"
                // as the file name.
                b.putString("bcrFileName", "something.bcr");
                b.putString("title", "GoliaRoad Route");
                b.putString("positiveBtnTxt", "OK");
                b.putString("negativeBtnTxt", "NO");
                msg.setData(b);

                service.send(msg);

                LOG.i(TAG, "(Plugin) Sent message to the service [url: " + url + "]");

                // message code 601: bring up the navigator
                Message msg2 = Message.obtain(null, 601, 0,
                        0);
                msg2.replyTo = incomingMessenger;
                service.send(msg2);
                LOG.i(TAG, "(Plugin) O P E N I N G - N A V I G A T O R");
            } catch (RemoteException e) {
                LOG.e(TAG, "(Plugin) Could not send message to the service [url: " + e.toString() + "]");
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LOG.i(TAG, "(Plugin) Service connected to plugin");
        this.service = new Messenger(service);
        componentName = className.flattenToString();

        try {
            // message code 0: register this client with the service
            Message msg = Message.obtain(null,0);
            msg.replyTo = incomingMessenger;
            this.service.send(msg);
        } catch (RemoteException e) {
            LOG.e(TAG, "(Plugin) Could not register plugin client to the service");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the messenger makes openPTVNavigator and unregister skip their sends until the
        // service connects again.
        this.service = null;
    }
}
