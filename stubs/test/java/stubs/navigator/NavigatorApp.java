/*
 * Stand-in for the navigator app (another program): a messenger service that Robolectric's
 * package manager lists for the action com.ptvag.navigation.RIService, answering each message to
 * the client's replyTo with the same code.
 */
package stubs.navigator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class NavigatorApp extends Handler {

    public static final String ACTION = "com.ptvag.navigation.RIService";
    public static final String SERVICE = "com.ptvag.navigation.ri.RIService";

    /** Each message received, as "what" or "what key=value ...". */
    public final List<String> received = new ArrayList<>();
    public String route;
    public String openedRoute;

    /** Installs the app under packageName and lets a bind to its service reach this handler. */
    public NavigatorApp(String packageName) {
        super(Looper.getMainLooper());
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, SERVICE);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(packageName, SERVICE), component, new Messenger(this).getBinder());
    }

    @Override
    public void handleMessage(Message msg) {
        String data = msg.getData().isEmpty() ? "" : " bcrUrl=" + msg.getData().getString("bcrUrl")
                + " title=" + msg.getData().getString("title");
        received.add(msg.what + data);
        switch (msg.what) {
            case 307:
                route = msg.getData().getString("bcrUrl");
                break;
            case 601:
                openedRoute = route;
                break;
        }
        try {
            if (msg.replyTo != null) msg.replyTo.send(Message.obtain(null, msg.what));
        } catch (RemoteException e) {
            received.add("reply failed: " + e);
        }
    }
}
