/*
 * Each run sets up the stubs from system properties, drives the plugin and its screen as far as
 * the inputs allow, hands the result back to the host and prints what every side saw.
 */
package it.melvaria.tachograph.carddownloader;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;

import it.beldevia.plugin.NavigatorInterfacePluginTest;
import stubs.fleet.FleetServers;
import stubs.navigator.NavigatorApp;
import stubs.reader.DriverCard;
import stubs.reader.DriverCardReader;

import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.log;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.logged;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.open;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.result;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Cordova host for each plug-in and prints what happened. Run as
 * mvn -q test -Dtest=CordovaHostExample#cardDownload -Dextras='{...}' -Dcard='SURNAME;FIRST NAMES;CARD NUMBER'
 * or mvn -q test -Dtest=CordovaHostExample#navigator -Durl='route URL'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

    @Test
    public void cardDownload() throws Exception {
        FleetServers fleet = new FleetServers();
        // The -1 limit keeps empty fields, so a card with an empty first name still gives three
        // parts; any other count attaches no reader.
        String[] card = System.getProperty("card", "").split(";", -1);
        if (card.length == 3) new DriverCardReader(new DriverCard(card[0], card[1], card[2])).attach();

        CordovaHostActivity host = Robolectric.buildActivity(CordovaHostActivity.class).setup().get();
        cardDownloader plugin = host.plugin(cardDownloader.class);
        plugin.execute("start", new JSONArray().put(new JSONObject(System.getProperty("extras", "{}"))),
                new CallbackContext("cardDownloader1", host));
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;

        CardDownloaderActivity activity = open(intent);
        View start = activity.findViewById(R.id.button_start_download);
        // Start is pressed only when the screen shows it visible and enabled, so a run without a
        // detected reader skips the click.
        boolean pressed = start.getVisibility() == View.VISIBLE && start.isEnabled();
        if (pressed) start.performClick();
        // Splitting with -1 keeps an empty remote ID: a folder name followed by a newline and
        // nothing else gives two parts, the second empty, so subtitle[1] exists.
        String[] subtitle = ((TextView) activity.findViewById(R.id.text_view_subtitle)).getText().toString().split("\n", -1);
        // Waits only if a download was started and this was not a defaults-update run. It ends on
        // a missing reader, a result off 14 that is a failure, or a success with no remote ID or
        // with an upload log line, where "DDD sen" matches both the sent and the sending-error
        // line.
        if ((pressed || activity.getTitle().toString().endsWith("(Automatic)")) && !logged(activity, "Defaults updated."))
            waitFor(() -> logged(activity, "CARD READER NOT CONNECTED") || result(activity) != 14
                    && (result(activity) != 0 || subtitle[1].trim().isEmpty() || logged(activity, "DDD sen")));
        // Quitting closes a screen still open, so it has a result code to deliver to the plugin.
        if (!activity.isFinishing()) activity.findViewById(R.id.button_quit).performClick();
        shadowOf(host).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        System.out.println("Title:    " + activity.getTitle());
        System.out.println("Subtitle: " + String.join(" | ", subtitle));
        System.out.println("Log:");
        for (String line : log(activity)) System.out.println("  " + line);
        String fileName = shadowOf(activity).getResultIntent().getStringExtra("fileName");
        if (fileName != null && !fileName.isEmpty())
            System.out.println("File:     " + fileName + " (" + new File(fileName).length() + " bytes)");
        System.out.println("JavaScript callbacks:");
        for (String sent : host.sent) System.out.println("  " + sent);
        System.out.println("authorizations.php calls: " + fleet.authorizations);
        System.out.println("SendDDD uploads: " + fleet.uploads);
        fleet.stop();
    }

    @Test
    public void navigator() throws Exception {
        NavigatorApp navigator = new NavigatorApp("com.ptvag.navigator");
        // The stub navigator must exist before openRoute, so that the plugin has a service to
        // reach.
        CordovaHostActivity host = NavigatorInterfacePluginTest.openRoute(System.getProperty("url", ""));

        System.out.println("Navigator received: " + navigator.received + ", opened route: " + navigator.openedRoute);
        System.out.println("JavaScript callbacks: " + host.sent);
        System.out.println("Handler logged messages: " + NavigatorInterfacePluginTest.handled());
    }
}
