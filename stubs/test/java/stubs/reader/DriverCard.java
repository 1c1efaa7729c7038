/*
 * Stand-in for a tachograph driver card (a device): its files, sized as the card format gives, and
 * its answers to SELECT, READ BINARY, PERFORM HASH OF FILE and COMPUTE DIGITAL SIGNATURE.
 */
package stubs.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DriverCard {

    private static final byte[] TACHOGRAPH_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    private static final int MF = 0x3F00;
    private static final int DF_TACHOGRAPH = 0x0500;

    /** File id to its content; ids under 0x0100 lie in the MF, the others in the tachograph DF. */
    public final Map<Integer, byte[]> files = new HashMap<>();
    /** A READ BINARY asking more than this is answered 6700. */
    public int maxRead = 255;
    /** The card is pulled out when this file is selected. */
    public int pullAtFile = -1;
    boolean pulled;

    private int currentDf = MF;
    private byte[] selected;
    private byte[] hash;

    public DriverCard(String surname, String firstNames, String cardNumber) {
        files.put(0x0002, filled(0x0002, 25));                // EF ICC
        files.put(0x0005, filled(0x0005, 8));                 // EF IC
        files.put(0x0501, new byte[]{1, 0, 2, 12, 24, 0x35, (byte) 0xD0, 0, (byte) 200, 112}); // Application_Identification
        files.put(0xC100, filled(0xC100, 194));               // Card_Certificate
        files.put(0xC108, filled(0xC108, 194));               // CA_Certificate
        byte[] identification = filled(0x0520, 143);          // Identification
        put(identification, 1, cardNumber, 16);
        identification[65] = 1;                               // code page of the holder's surname
        put(identification, 66, surname, 35);
        identification[101] = 1;                              // code page of the first names
        put(identification, 102, firstNames, 35);
        files.put(0x0520, identification);
        files.put(0x050E, filled(0x050E, 4));                 // Card_Download
        files.put(0x0521, filled(0x0521, 53));                // Driving_Licence_Info
        files.put(0x0502, filled(0x0502, 6 * 12 * 24));       // Events_Data
        files.put(0x0503, filled(0x0503, 2 * 24 * 24));       // Faults_Data
        files.put(0x0504, filled(0x0504, 4 + 13776));         // Driver_Activity_Data
        files.put(0x0505, filled(0x0505, 2 + 200 * 31));      // Vehicles_Used
        files.put(0x0506, filled(0x0506, 1 + 112 * 10));      // Places
        files.put(0x0507, filled(0x0507, 19));                // Current_Usage
        files.put(0x0508, filled(0x0508, 46));                // Control_Activity_Data
        files.put(0x0522, filled(0x0522, 56 * 5));            // Specific_Conditions
    }

    /**
     * The contents are a counting pattern, byte i being (fid + i) & 0xFF, not the data a real card
     * holds. Only the identification's number and names are set as text.
     */
    private static byte[] filled(int fid, int size) {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) content[i] = (byte) (fid + i);
        return content;
    }

    private static void put(byte[] file, int offset, String text, int size) {
        Arrays.fill(file, offset, offset + size, (byte) ' ');
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, file, offset, Math.min(size, bytes.length));
    }

    /** The answer to one APDU, ending with its status word. */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4) return sw(0x6700);
        int command = (apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF);
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (command) {
            case 0x00A4:
                if (p1 == 0x04 && Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), TACHOGRAPH_AID)) {
                    currentDf = DF_TACHOGRAPH;
                    selected = null;
                    return sw(0x9000);
                }
                if (p1 != 0x02 || apdu.length != 7) return sw(0x6A86);
                int fid = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
                if (fid == pullAtFile) pulled = true;
                if (!files.containsKey(fid) || (fid < 0x0100 ? MF : DF_TACHOGRAPH) != currentDf) return sw(0x6A82);
                selected = files.get(fid);
                hash = null;
                return sw(0x9000);
            case 0x00B0:
                if (selected == null) return sw(0x6986);
                int offset = p1 << 8 | p2;
                int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                if (le == 0) le = 256;
                if (offset >= selected.length) return sw(0x6B00);
                if (le > maxRead) return sw(0x6700);
                if (le > selected.length - offset) return sw(0x6C00 | (selected.length - offset));
                return withSw(Arrays.copyOfRange(selected, offset, offset + le), 0x9000);
            case 0x802A:
                if (p1 != 0x90 || p2 != 0x00 || selected == null) return sw(0x6A86);
                hash = digest(selected);
                return sw(0x9000);
            case 0x002A:
                if (p1 != 0x9E || p2 != 0x9A) return sw(0x6A86);
                if (hash == null) return sw(0x6985);
                // A real card signs the hash with its RSA key. This stub instead builds 128 bytes
                // from SHA-1 of the hash with a counter byte appended: six whole 20-byte digests,
                // then 8 bytes of a seventh.
                ByteArrayOutputStream signature = new ByteArrayOutputStream();
                for (byte i = 0; signature.size() < 128; i++) {
                    byte[] block = Arrays.copyOf(hash, hash.length + 1);
                    block[hash.length] = i;
                    signature.write(digest(block), 0, Math.min(20, 128 - signature.size()));
                }
                return withSw(signature.toByteArray(), 0x9000);
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) (sw >> 8);
        answer[data.length + 1] = (byte) sw;
        return answer;
    }
}
