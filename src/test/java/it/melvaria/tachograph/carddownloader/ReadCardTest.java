package it.melvaria.tachograph.carddownloader;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.reader.DriverCard;
import stubs.reader.DriverCardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadCardTest implements ProcessEventListener {

    private final List<String> lines = new ArrayList<>();
    /**
     * Stays -1 until finished is called after download has reset it.
     */
    private int status = -1;
    private String message;
    private DriverCardReader reader;
    private String folder = "Cards";

    @After
    public void unplug() {
        // reader is set only by download, so every test must call download before this runs.
        reader.detach();
    }

    /** Checks that the .ddd file holds each of the card's files whole, and a signature of each signed one. */
    static void assertHoldsCard(File ddd, DriverCard card) throws IOException {
        Set<Integer> found = new HashSet<>();
        int signatures = 0;
        // Each record is a big-endian 2-byte file id, a 1-byte type, a 2-byte length and then that
        // many bytes; a record cut short makes readFully throw EOFException.
        try (DataInputStream in = new DataInputStream(new FileInputStream(ddd))) {
            while (in.available() > 0) {
                int fid = in.readUnsignedShort();
                int type = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                // Type 0 holds a file's content. Any other type is taken as a signature and must
                // be 128 bytes long.
                if (type == 0) {
                    assertArrayEquals(Integer.toHexString(fid), card.files.get(fid), data);
                    found.add(fid);
                } else {
                    assertEquals(128, data.length);
                    signatures++;
                }
            }
        }
        // A file written twice counts once in the set, but every file of the card must appear, and
        // there must be exactly 11 signatures.
        assertEquals(card.files.keySet(), found);
        assertEquals(11, signatures);
    }

    private void download(DriverCardReader reader) {
        // Without this reset, a status left by an earlier download in the same test could satisfy
        // the next check.
        status = -1;
        this.reader = reader.attach();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ReadCard readCard = new ReadCard("token", new CardTerminal(manager, reader.device), folder, "", 0, "");
        readCard.registerListener(this);
        readCard.run();
    }

    /** Checks that the APDU trace holds these lines in this order. */
    private void assertTrace(String... expected) {
        int at = 0;
        for (String line : expected) {
            while (at < lines.size() && !lines.get(at).equals(line)) at++;
            // The search resumes after the last match, so other lines may fall between, but order
            // counts: expecting A then B in lines [B, A] fails on B.
            assertTrue("missing " + line, at++ < lines.size());
        }
    }

    @Test
    public void remainingLengthShortensTheLastReadAndOffsetOutsideEndsTheFile() {
        download(new DriverCardReader(new DriverCard("ROSSI", "MARIO", "I100000123456001")));

        // After the 10-byte reread the trace expects a one-byte read at 0x35D4 (13780), which lies
        // past the end and is answered 6B 00, then the signature asked with Le 0x80 (128).
        assertEquals(0, status);
        // Driver_Activity_Data: 13780 bytes, read 255 at a time, leaves 10 at 0x35CA.
        assertTrace("-> 00 A4 02 0C 02 05 04", "-> 00 B0 35 CA FF", "<- 6C 0A", "-> 00 B0 35 CA 0A",
                "-> 00 B0 35 D4 01", "<- 6B 00", "-> 00 2A 9E 9A 80");
    }

    @Test
    public void wrongLengthHalvesTheReadSize() throws IOException {
        DriverCard card = new DriverCard("ROSSI", "MARIO", "I100000123456001");
        // Card_Certificate is 194 (0xC2) bytes, which is over maxRead 100, so the first read gets
        // 67 00 and the next one asks for 0x61 (97).
        card.maxRead = 100;
        download(new DriverCardReader(card));

        assertEquals(0, status);
        assertTrace("-> 00 A4 02 0C 02 C1 00", "-> 00 B0 00 00 C2", "<- 67 00", "-> 00 B0 00 00 61",
                "-> 00 B0 00 61 31", "-> 00 B0 00 92 19");
        // On success the message is the path of the written file.
        assertHoldsCard(new File(message), card);
    }

    @Test
    public void readerOrCardFailureEndsWithAnError() throws IOException {
        DriverCard card = new DriverCard("ROSSI", "MARIO", "I100000123456001");
        DriverCardReader broken = new DriverCardReader(card);
        broken.broken = true;
        download(broken);
        assertEquals(ReadCard.RESULT_ERROR_DOWNLOAD, status);
        assertEquals("", message);
        // log with a throwable joins the text, a space and the throwable's message, so an empty
        // text gives this leading space.
        assertTrue(lines.toString(), lines.contains(" Card reader write failed"));

        // A file where the folder's parent should be: the folder cannot be made.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Blocked").createNewFile());
        folder = "Blocked/Cards";
        download(new DriverCardReader(card));
        assertEquals(ReadCard.RESULT_ERROR_DOWNLOAD, status);
        assertTrue(lines.toString(), lines.contains("Error making folder: " + Environment.getExternalStorageDirectory() + "/Blocked/Cards"));
        folder = "Cards";

        // This is the same card object as in the earlier cases. Only this download sets
        // pullAtFile, and Cards must then hold exactly one .failed file.
        card.pullAtFile = 0x0504;
        download(new DriverCardReader(card));
        assertEquals(ReadCard.RESULT_ERROR_DOWNLOAD, status);
        File[] failed = new File(Environment.getExternalStorageDirectory(), "Cards").listFiles((dir, name) -> name.endsWith(".failed"));
        assertEquals(1, failed.length);
    }

    @Override
    public void updated(int progress, int max) {
    }

    @Override
    public void finished(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public void cardStateChanged(boolean inserted) {
    }

    @Override
    public void log(byte level, String text) {
        lines.add(text);
    }

    @Override
    public void log(byte level, String text, Throwable throwable) {
        lines.add(text + " " + throwable.getMessage());
    }
}
