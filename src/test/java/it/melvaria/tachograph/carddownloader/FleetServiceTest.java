/*
 * Robolectric tests of what a finished download sends to the stub fleet servers: an authorization
 * call when the download is reported, an upload with its own authorization when a remote ID is
 * set, and a completed download even when the servers are down.
 */
package it.melvaria.tachograph.carddownloader;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.fleet.FleetServers;
import stubs.reader.DriverCard;
import stubs.reader.DriverCardReader;

import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.logged;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.open;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.result;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FleetServiceTest {

    // A long name with an accent: the file name's base64 in the upload report runs past 76
    // characters and holds a '+'.
    private final DriverCardReader reader = new DriverCardReader(
            new DriverCard("DELLA ROVERE SFORZA", "NICOLÒ ANDREA MARIA", "I100000123456001")).attach();
    private FleetServers fleet;

    @After
    public void stop() {
        reader.detach();
        fleet.stop();
    }

    private CardDownloaderActivity download(String remoteId) throws Exception {
        CardDownloaderActivity activity = open(new Intent().putExtra("RemoteID", remoteId)
                .putExtra("CompanyID", "42").putExtra("Key", "k3y"));
        activity.findViewById(R.id.button_start_download).performClick();
        // With a remote ID the wait also covers the upload, whose log line starts with "DDD sen"
        // whether it succeeds or fails.
        waitFor(() -> result(activity) != 14 && (remoteId.isEmpty() || logged(activity, "DDD sen")));
        return activity;
    }

    @Test
    public void sendsTheDownloadAndReportsTheUpload() throws Exception {
        fleet = new FleetServers();
        CardDownloaderActivity activity = download("truck-7");

        File ddd = new File(shadowOf(activity).getResultIntent().getStringExtra("fileName"));
        assertTrue(logged(activity, "INFO DDD sent successfully."));
        assertEquals(1, fleet.uploads.size());
        FleetServers.Upload upload = fleet.uploads.get(0);
        assertEquals("truck-7", upload.sender);
        assertEquals(ddd.getName(), upload.fileName);
        assertEquals("42", upload.company);
        assertEquals("k3y", upload.key);
        assertArrayEquals(Files.readAllBytes(ddd.toPath()), upload.content);
        // readAllFileBytes throws IOException for a file that does not exist.
        assertThrows(IOException.class, () -> Util.readAllFileBytes(new File(ddd.getParent(), "missing.ddd")));

        String mac = Util.getWifiMacAddress(activity);
        assertEquals(2, fleet.authorizations.size());
        assertEquals("token=" + mac + " {}", fleet.authorizations.get(0).toString());
        // The first call carries no parameters and the second names the upload and the file; both
        // send the Wi-Fi MAC address as token.
        assertEquals("token=" + mac + " {action=upload, filename=" + ddd.getName() + "}", fleet.authorizations.get(1).toString());
    }

    @Test
    public void withoutRemoteIdOnlyTheStartIsReported() throws Exception {
        fleet = new FleetServers();
        CardDownloaderActivity activity = download("");

        assertEquals(0, result(activity));
        assertTrue(fleet.uploads.isEmpty());
        // An empty remote ID skips the upload and its authorization, leaving the single report.
        assertEquals(1, fleet.authorizations.size());
    }

    @Test
    public void serversDownLeaveTheDownloadDone() throws Exception {
        fleet = new FleetServers();
        assertTrue(new RESTClient("02:00:00:00:00:00").callServer());
        fleet.stop();
        // callServer returns whether the servers answered: true while running, false once stopped.
        assertFalse(new RESTClient("02:00:00:00:00:00").callServer());

        CardDownloaderActivity activity = download("truck-7");
        assertTrue(logged(activity, "ERROR DDD sending error."));
        // A failed send is logged as an error, but the download keeps result 0.
        assertEquals(0, result(activity));
    }
}
