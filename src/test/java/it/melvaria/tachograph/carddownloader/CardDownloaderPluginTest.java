/*
 * Robolectric tests of the cardDownloader Cordova plugin. Start turns a JSON object of extras into
 * string extras on an intent for CardDownloaderActivity and keeps its callback open. The
 * activity's result code comes back to JavaScript as a JSON outcome.
 */
package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaHostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.reader.DriverCard;
import stubs.reader.DriverCardReader;

import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.open;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.result;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardDownloaderPluginTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host and its own list
     * of sent callbacks.
     */
    private final CordovaHostActivity host = Robolectric.buildActivity(CordovaHostActivity.class).setup().get();

    private String last() {
        // The newest callback, as a status word followed by its payload.
        return host.sent.get(host.sent.size() - 1);
    }

    /** Starts a download from JavaScript and returns the intent that the host was asked to open. */
    private Intent start(cardDownloader plugin, JSONObject extras) throws Exception {
        plugin.execute("start", new JSONArray().put(extras), new CallbackContext("cardDownloader1", host));
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static String ko(String message) {
        // Builds the JSON the plugin sends for a failed outcome, with an empty file name.
        return "{\"result\":\"ko\",\"file\":\"\",\"message\":\"" + message + "\"}";
    }

    @Test
    public void startOpensTheScreenWithEachExtraAsAString() throws Exception {
        cardDownloader plugin = host.plugin(cardDownloader.class);
        Intent intent = start(plugin, new JSONObject().put("DownloadFolder", "Cards").put("EXTRA_TEXT", "hello").put("CompanyID", 7));

        // NO_RESULT with keep-callback leaves the JavaScript call pending until the activity
        // returns.
        assertEquals("[NO_RESULT null (kept)]", host.sent.toString());
        assertEquals(CardDownloaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cards", intent.getStringExtra("DownloadFolder"));
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The key EXTRA_TEXT is mapped to the platform's extra-text key, and the number 7 arrives
        // as the string "7".
        assertEquals("7", intent.getStringExtra("CompanyID"));

        plugin.execute("start", new JSONArray().put("Cards"), new CallbackContext("cardDownloader2", host));
        // An argument that is not a JSON object is refused with an error callback.
        assertEquals("ERROR Incorrect extras, array is not array object!", last());
    }

    @Test
    public void downloadOutcomeReachesJavaScript() throws Exception {
        DriverCardReader reader = new DriverCardReader(new DriverCard("ROSSI", "MARIO", "I100000123456001")).attach();
        cardDownloader plugin = host.plugin(cardDownloader.class);
        Intent intent = start(plugin, new JSONObject().put("DownloadFolder", "Cards"));
        CardDownloaderActivity activity = open(intent);
        activity.findViewById(R.id.button_start_download).performClick();
        waitFor(() -> result(activity) != 14);
        activity.findViewById(R.id.button_quit).performClick();
        reader.detach();

        // receiveResult plays the host delivering the finished activity's result to the plugin, as
        // Android would after the screen closes.
        shadowOf(host).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        String file = shadowOf(activity).getResultIntent().getStringExtra("fileName");
        assertEquals("OK {\"result\":\"ok\",\"file\":\"" + file + "\",\"message\":\"File scaricato\"}", last());
    }

    @Test
    public void eachResultCodeHasItsOutcome() throws Exception {
        cardDownloader plugin = host.plugin(cardDownloader.class);
        Intent intent = start(plugin, new JSONObject());
        CardDownloaderActivity quit = open(intent);
        quit.findViewById(R.id.button_quit).performClick();
        shadowOf(host).receiveResult(intent, shadowOf(quit).getResultCode(), shadowOf(quit).getResultIntent());
        // Quitting without a download reports a failed outcome through the success callback.
        assertEquals("OK " + ko("Download annullato"), last());

        int[] codes = {10, 11, 12, 13, 99};
        String[] messages = {"Errore lettore carte", "Errore carta", "Errore file", "Errore invio", "Errore 99"};
        for (int i = 0; i < codes.length; i++) {
            start(plugin, new JSONObject());
            // Each code is fed straight to onActivityResult after a fresh start; a code with no
            // message of its own, such as 99, is reported with its number.
            plugin.onActivityResult(cardDownloader.REQUEST_START_DOWNLOAD, Activity.RESULT_OK, new Intent().putExtra("result", codes[i]));
            assertEquals("OK " + ko(messages[i]), last());
        }
        start(plugin, new JSONObject());
        plugin.onActivityResult(cardDownloader.REQUEST_START_DOWNLOAD, Activity.RESULT_OK, null);
        // Missing result data or a cancelled activity goes through the error callback instead,
        // still with the failed outcome as payload.
        assertEquals("ERROR " + ko("Errore non specificato"), last());
        start(plugin, new JSONObject());
        plugin.onActivityResult(cardDownloader.REQUEST_START_DOWNLOAD, Activity.RESULT_CANCELED, new Intent());
        assertEquals("ERROR " + ko("Errore imprevisto"), last());
    }
}
