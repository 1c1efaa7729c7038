/*
 * Robolectric tests of the download screen driven by a stub USB reader, plus helpers that the
 * other test classes import to open the screen, wait on its background work and read its result
 * code and log list.
 */
package it.melvaria.tachograph.carddownloader;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.reader.DriverCard;
import stubs.reader.DriverCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardDownloaderActivityTest {

    private DriverCardReader reader;

    @After
    public void unplug() {
        // Detaching after every test keeps one test's stub reader from being seen by the next;
        // tests that detach it themselves set the field to null.
        if (reader != null) reader.detach();
    }

    static CardDownloaderActivity open(Intent intent) {
        return Robolectric.buildActivity(CardDownloaderActivity.class, intent).setup().get();
    }

    /** Runs the main looper, as the screen would, until the condition holds and what came before it is shown. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is read before idling, so screen updates posted before it became true
            // are processed before returning; the 20 ms sleep lets the download thread advance
            // between checks, for up to 30 seconds.
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static int result(CardDownloaderActivity activity) {
        // Gives -1 when the result intent has no result extra; callers wait for the value to move
        // off 14 before checking it.
        return shadowOf(activity).getResultIntent().getIntExtra("result", -1);
    }

    static List<String> log(CardDownloaderActivity activity) {
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((ListView) activity.findViewById(R.id.log_view)).getAdapter();
        List<String> lines = new ArrayList<>();
        // Each adapter item's toString is one visible log line, in display order.
        for (int i = 0; i < adapter.getCount(); i++) lines.add(adapter.getItem(i).toString());
        return lines;
    }

    static boolean logged(CardDownloaderActivity activity, String text) {
        for (String line : log(activity)) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void screenShowsTitleAndSubtitle() {
        Intent intent = new Intent().putExtra("DownloadFolder", "Cards").putExtra("RemoteID", "truck-7");
        CardDownloaderActivity activity = open(intent);

        assertEquals("CardDownloader 1.8.0 (Manual)", activity.getTitle().toString());
        // The subtitle puts the download folder and the remote ID on separate lines.
        assertEquals("Cards\ntruck-7", ((TextView) activity.findViewById(R.id.text_view_subtitle)).getText().toString());
    }

    @Test
    public void startDownloadsTheCardIntoADddFile() throws Exception {
        reader = new DriverCardReader(new DriverCard("ROSSI", "MARIO", "I100000123456001")).attach();
        CardDownloaderActivity activity = open(new Intent().putExtra("DownloadFolder", "Cards"));

        activity.findViewById(R.id.button_start_download).performClick();
        waitFor(() -> result(activity) != 14);

        assertEquals(0, result(activity));
        File ddd = new File(shadowOf(activity).getResultIntent().getStringExtra("fileName"));
        // The file lands in a folder of the given name under external storage, its name ending
        // with first names, surname and card number.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Cards"), ddd.getParentFile());
        assertTrue(ddd.getName(), ddd.getName().endsWith("_MARIO_ROSSI_I100000123456001.ddd"));
        assertEquals(100, ((ArcProgress) activity.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(logged(activity, "Reading card no I100000123456001 - MARIO ROSSI"));
        assertTrue(logged(activity, "DOWNLOADED"));
        ReadCardTest.assertHoldsCard(ddd, reader.card);
    }

    @Test
    public void readerDetectionEnablesStart() throws Exception {
        CardDownloaderActivity activity = open(new Intent());
        View start = activity.findViewById(R.id.button_start_download);
        // Start stays disabled until a reader is detected, yet a click still runs and logs the
        // missing reader.
        assertFalse(start.isEnabled());
        start.performClick();
        waitFor(() -> logged(activity, "ERROR CARD READER NOT CONNECTED"));

        reader = new DriverCardReader(new DriverCard("ROSSI", "MARIO", "I100000123456001")).attach();
        waitFor(start::isEnabled);
        reader.detach();
        reader = null;
        waitFor(() -> !start.isEnabled());

        reader = new DriverCardReader(new DriverCard("ROSSI", "MARIO", "I100000123456001")).attach();
        // With AutoStart the download begins without a click and the screen finishes by itself,
        // its title switched to Automatic.
        CardDownloaderActivity automatic = open(new Intent().putExtra("AutoStart", "true"));
        waitFor(automatic::isFinishing);
        assertEquals("CardDownloader 1.8.0 (Automatic)", automatic.getTitle().toString());
        assertEquals(0, result(automatic));

        // Without USB permission, auto start waits for the user to grant it.
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).revokePermission(reader.device, activity.getPackageName());
        CardDownloaderActivity waiting = open(new Intent().putExtra("AutoStart", "true"));
        // The progress area stays hidden while permission is pending; marking the device as
        // granted and sending the permission broadcast lets the waiting screen run and finish.
        assertEquals(View.GONE, waiting.findViewById(R.id.progress_bar_container).getVisibility());
        shadowOf(manager).addOrUpdateUsbDevice(reader.device, true);
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, reader.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(waiting::isFinishing);
        assertEquals(0, result(waiting));
    }
}
