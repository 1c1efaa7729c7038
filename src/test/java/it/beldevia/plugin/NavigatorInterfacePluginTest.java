/*
 * Robolectric tests that run the navigator plugin against a stub navigator app and check what it
 * sent, what JavaScript got back and which reply codes the handler logged; openRoute and handled
 * are also reused by CordovaHostExample.
 */
package it.beldevia.plugin;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHostActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.navigator.NavigatorApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigatorInterfacePluginTest {

    static final String ROUTE = "http://routes.example/route-12.bcr";

    /** Runs the plug-in as Cordova would: created, one route opened, then destroyed. */
    public static CordovaHostActivity openRoute(String url) throws Exception {
        CordovaHostActivity host = Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
        NavigatorInterfacePlugin plugin = host.plugin(NavigatorInterfacePlugin.class);
        // Idling the main looper runs whatever pluginInitialize posted before the route is sent,
        // and the later idles deliver the messages and replies of each step.
        shadowOf(Looper.getMainLooper()).idle();
        plugin.execute("openPTVNavigator", new JSONArray().put(url), new CallbackContext("navigator1", host));
        shadowOf(Looper.getMainLooper()).idle();
        plugin.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The message codes that the handler logged. */
    public static List<String> handled() {
        List<String> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NavigatorInterfacePlugin"))
            if (item.msg.startsWith("(Plugin) Message from the service: ")) codes.add(item.msg.substring(35));
        return codes;
    }

    @Test
    public void opensTheNavigatorWithTheRoute() throws Exception {
        NavigatorApp navigator = new NavigatorApp("com.ptvag.navigator");
        CordovaHostActivity host = openRoute(ROUTE);

        assertEquals("[OK null]", host.sent.toString());
        assertEquals("[0, 307 bcrUrl=" + ROUTE + " title=GoliaRoad Route, 601, 1]", navigator.received.toString());
        assertEquals(ROUTE, navigator.openedRoute);
        // The handler logs the same four codes, in the same order, that the navigator received.
        assertEquals("[0, 307, 601, 1]", handled().toString());
    }

    @Test
    public void noneOrSeveralNavigatorsBindNothing() throws Exception {
        openRoute(ROUTE);
        NavigatorApp first = new NavigatorApp("com.ptvag.navigator");
        NavigatorApp second = new NavigatorApp("com.ptvag.navigator.truck");
        // The first run has no navigator installed, the second has two; neither binds a service or
        // exchanges a message.
        openRoute(ROUTE);

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(first.received.isEmpty());
        assertTrue(second.received.isEmpty());
        assertTrue(handled().isEmpty());
    }
}
