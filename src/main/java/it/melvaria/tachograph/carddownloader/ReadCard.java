/*
 * Downloads a tachograph driver card through a CardTerminal into a file on external storage and,
 * when remoteId is set, uploads it. run drives the session: it calls the REST server, waits for a
 * card, powers it on and reads each card file in a fixed order through downloadCardFile.
 * downloadCardFile selects a file, reads it in chunks with readBinary, and appends a data record
 * plus, for signed files, a signature record. All card traffic passes through sendAndReceive,
 * which traces each APDU to the listener. Progress, log lines and the final result code reach the
 * registered ProcessEventListener.
 */
package it.melvaria.tachograph.carddownloader;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ReadCard implements Runnable {
    /**
     * Two-byte file identifiers passed to selectFile; each is also written as the first field of
     * every record emitted for that file.
     */
    private static final short FILE_ICC = 0x02;
    private static final short FILE_IC = 0x05;
    private static final short FILE_APPLICATION_IDENTIFICATION = 0x0501;
    private static final short FILE_CARD_CERTIFICATE = (short) 0xC100;
    private static final short FILE_CA_CERTIFICATE = (short) 0xC108;
    private static final short FILE_IDENTIFICATION = 0x0520;
    private static final short FILE_CARD_DOWNLOAD = 0x050E;
    private static final short FILE_DRIVING_LICENCE_INFO = 0x0521;
    private static final short FILE_EVENTS_DATA = 0x0502;
    private static final short FILE_FAULTS_DATA = 0x0503;
    private static final short FILE_DRIVER_ACTIVITY_DATA = 0x0504;
    private static final short FILE_VEHICLES_USED = 0x0505;
    private static final short FILE_PLACES = 0x0506;
    private static final short FILE_CURRENT_USAGE = 0x0507;
    private static final short FILE_CONTROL_ACTIVITY_DATA = 0x0508;
    private static final short FILE_SPECIFIC_CONDITIONS = 0x0522;

    /**
     * Status words taken from the last two bytes of each card response; 6Cxx is matched on its
     * high byte only, because its low byte carries a length.
     */
    private static final short STATE_NORMAL_MODE = (short) 0x9000;
    private static final short STATE_WRONG_LENGTH = (short) 0x6700;
    private static final short STATE_WRONG_LENGTH_REMAIN = (short) 0x6C00;
    private static final short STATE_OFFSET_OUTSIDE = (short) 0x6B00;

    /**
     * Equals the sum of the per-file budgets that run adds to block_percentage (158 + 141 + 276 +
     * ... + 413 = 27087), so progress lands exactly on this maximum after the last file.
     */
    private static final int MAX_PERCENTAGE = 27087;

    private final String token;
    private final CardTerminal cardTerminal;
    /**
     * Value last reported to the listener; it grows by chunk sizes while a file is read, then
     * snaps to block_percentage, the cumulative budget of all files started so far.
     */
    private int percentage = 0;
    private int block_percentage = 0;
    private int read_count = 0;
    private File basePath;
    private String remoteId;
    private Integer companyId;
    private String key;
    private File cardFile;
    /**
     * Starts at RESULT_ERROR_READER and is raised by run as stages pass; RESULT_ERROR_NONE is set
     * only after the card file is stored and, if remoteId is set, sent; any exception caught in
     * run sets RESULT_ERROR_DOWNLOAD.
     */
    private int errorCode = RESULT_ERROR_READER;
    private ProcessEventListener processEventListener = null;
    private boolean isRunning = false;
    static final String DEFAULT_FOLDER = "Driver Cards";
    public final static int RESULT_ERROR_NONE = 0;
    public final static int RESULT_ERROR_READER = 10;
    public final static int RESULT_ERROR_CARD = 11;
    public final static int RESULT_ERROR_DOWNLOAD = 12;
    public final static int RESULT_ERROR_SEND = 13;
    public final static int RESULT_ERROR_CANCELED = 14;

    /**
     * basePath is resolved under the external storage directory; remoteId is trimmed here, and an
     * empty value later skips the upload step.
     */
    ReadCard(final String token,
             final CardTerminal cardTerminal,
             final String basePath,
             final String remoteId,
             final Integer companyId,
             final String key) {

        this.token = token;
        this.cardTerminal = cardTerminal;
        this.basePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + basePath);
        this.remoteId = remoteId.trim();
        this.companyId = companyId;
        this.key = key;
    }

    void registerListener(final ProcessEventListener processEventListener) {
        this.processEventListener = processEventListener;
    }

    private void progress(final int newPercentage) {
        percentage = newPercentage;

        if (processEventListener != null)
            processEventListener.updated(percentage, MAX_PERCENTAGE);
    }

    private void log(final byte level, final String s) {
        if (processEventListener != null)
            processEventListener.log(level, s);
    }

    private void log(final byte level, final String s, final Throwable throwable) {
        if (processEventListener != null)
            processEventListener.log(level, s, throwable);
    }

    /**
     * Appends a record to output: fid, a type byte 0, the data length (fid and length as
     * Util.int2toByte writes them), then the data. For signed files, a hash is requested after the
     * select, and a second record with type byte 1 holds the signature. Returns true only when the
     * file ended normally and, if signed, the signature was obtained. Any other outcome returns
     * false, sometimes after the data record was already written. An IOException from output
     * becomes a CardException.
     */
    private boolean downloadCardFile(final short fid, final int size, final OutputStream output, boolean signed) throws CardException {
        short result;
        int nextSize;
        boolean lengthError = false;
        boolean reducedSizeError = false;

        try {
            result = selectFile(fid);

            // If the hash command throws, result keeps the select's 9000, so reading continues
            // unhashed; if it returns another status, the loop never runs and false is returned.
            if (result == STATE_NORMAL_MODE && signed) {
                try {
                    result = performHashOfFile();
                } catch (CardException e) {
                    log(LogViewer.WARNING, "Unable to perform hash of file. Skipped.");
                }
            }

            // Data is buffered so its length can be written before it; the buffer size also serves
            // as the offset of the next read.
            ByteArrayOutputStream fileData = new ByteArrayOutputStream();
            nextSize = size;

            while (result == STATE_NORMAL_MODE) {

                read_count++;

                try {
                    // The size is cast to a byte, so 255 goes to the card as 0xFF.
                    result = readBinary((short) fileData.size(), (byte) nextSize, fileData);
                } catch (CardException e) {
                    log(LogViewer.WARNING, "Unable to read file. Skipped.");
                    return false;
                }

                // End of file is recognised either by an offset past the end (6B00) or by a length
                // error even at a size of 1.
                if (result == STATE_OFFSET_OUTSIDE || (result == STATE_WRONG_LENGTH && nextSize == 1)) {
                    output.write(Util.int2toByte(fid));
                    output.write(0);
                    output.write(Util.int2toByte(fileData.size()));
                    output.write(fileData.toByteArray());

                    if (!signed)
                        return true;

                    ByteArrayOutputStream digitalSignature = new ByteArrayOutputStream();
                    // The signature covers the hash computed on the card after the select; a
                    // non-9000 status here ends the loop and returns false.
                    if ((result = computeDigitalSignature(digitalSignature)) == STATE_NORMAL_MODE) {
                        output.write(Util.int2toByte(fid));
                        output.write(1);
                        output.write(Util.int2toByte(digitalSignature.size()));
                        output.write(digitalSignature.toByteArray());
                        return true;
                    }

                } else if (result == STATE_WRONG_LENGTH || lengthError) {
                    // once a length error occurred, keep halving the read size
                    if ((nextSize % 2) != 0)
                        nextSize += 1;

                    // Rounds up before halving: 255 becomes 128, then 64, 32, down to 1. Once
                    // lengthError is set, this branch runs after every later read that does not
                    // end the file, successful ones included. So the size keeps halving, and those
                    // reads add no progress.
                    nextSize /= 2;

                    lengthError = true;
                    result = STATE_NORMAL_MODE;

                } else if ((result & 0xFF00) == STATE_WRONG_LENGTH_REMAIN) {
                    // The low byte is the length the card can actually return; for example, 6C0A
                    // makes the next read ask for 10 bytes at the same offset.
                    nextSize = result & 0xFF;
                    reducedSizeError = true;
                    result = STATE_NORMAL_MODE;

                } else {

                    // A 9000 read advances progress by the requested size. After a 6Cxx retry,
                    // reading continues one byte at a time. Any other status also lands here and,
                    // not being 9000, ends the loop.
                    progress(percentage + nextSize);

                    if (reducedSizeError)
                        nextSize = 1;
                }

            }
        } catch (IOException e) {
            log(LogViewer.ERROR, ReadCard.class.getName(), e);
            throw new CardException();
        }

        return false;
    }

    /**
     * Replaces slash, backslash and NUL with underscores so card-holder fields can form a file
     * name.
     */
    private static String fileNamePart(final String s) {
        return s.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Response data before the trailing status word goes to output. A reply shorter than two bytes
     * gives 0, which matches no STATE constant and so counts as failure.
     */
    private short computeDigitalSignature(ByteArrayOutputStream output) throws CardException {
        byte[] bytes = sendAndReceive(new byte[]{0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x80});

        if (bytes.length > 2) {
            output.write(bytes, 0, bytes.length - 2);
        }

        return (bytes.length >= 2) ?
                Util.bytesToWord(bytes[bytes.length - 2], bytes[bytes.length - 1])
                : 0;
    }

    /**
     * Asks the card to hash the currently selected file; only the status word is returned, or 0
     * for a short reply.
     */
    private short performHashOfFile() throws CardException {
        byte[] bytes = sendAndReceive(new byte[]{(byte) 0x80, 0x2A, (byte) 0x90, 0x00});

        return (bytes.length >= 2) ?
                Util.bytesToWord(bytes[bytes.length - 2], bytes[bytes.length - 1])
                : 0;
    }

    /**
     * READ BINARY with the offset split into high and low bytes. Returned data is appended to
     * output, so repeated calls build up the file in order.
     */
    private short readBinary(final short offset, final byte length, ByteArrayOutputStream output) throws CardException {
        byte[] readBinary = new byte[5];
        readBinary[0] = (byte)0x00;
        readBinary[1] = (byte)0xB0;
        readBinary[2] = (byte)((offset >> 8) & 0xFF);
        readBinary[3] = (byte)(offset & 0xFF);
        readBinary[4] = length;

        byte[] bytes = sendAndReceive(readBinary);

        if (bytes.length > 2) {
            output.write(bytes, 0, bytes.length - 2);
        }

        return (bytes.length >= 2) ?
                Util.bytesToWord(bytes[bytes.length - 2], bytes[bytes.length - 1])
                : 0;
    }

    /**
     * Selects by file identifier without asking for response data; only an exact two-byte reply is
     * taken as a status word.
     */
    private short selectFile(final short fid) throws CardException {
        byte[] bytes = sendAndReceive(new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (fid >> 8), (byte) fid});

        return (bytes.length == 2) ? Util.bytesToWord(bytes[0], bytes[1]) : 0;
    }

    /**
     * Selects the card application by name; ICC and IC are read before this, and every file from
     * FILE_IDENTIFICATION onward only after it succeeds.
     */
    private short selectFileByName() throws CardException {
        byte[] bytes = sendAndReceive(new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F});
        return (bytes.length == 2) ? Util.bytesToWord(bytes[0], bytes[1]) : 0;
    }

    /**
     * The terminal's IOException is turned into a CardException without its cause.
     */
    private byte[] sendAndReceive(byte[] outBuffer) throws CardException {

        log(LogViewer.TRACE, "->" + Util.hexByteArray(outBuffer));
        byte[] response;

        try {
            response = cardTerminal.transmitApdu(outBuffer);
        } catch (IOException e) {
            throw new CardException();
        }

        log(LogViewer.TRACE, "<-" + Util.hexByteArray(response));

        return response;
    }

    @Override
    public void run() {
        File downloadFile = null;
        DataOutputStream downloadStream = null;
        long startTime;
        RESTClient restClient;
        String cardName = null;
        String cognome;
        String nome;
        String cardnumber;

        try {

            restClient = new RESTClient(token);
            restClient.callServer();
            errorCode = RESULT_ERROR_CARD;

            isRunning = true;
            cardTerminal.open();

            // Polls until a card is present or isRunning is cleared.
            while (isRunning && !cardTerminal.waitForCardPresent(1000)) {
                Thread.yield();
            }

            if (processEventListener != null)
                processEventListener.cardStateChanged(true);

            percentage = 0;
            block_percentage = 0;

            cardTerminal.powerOn();
            startTime = System.currentTimeMillis();
            // ICC and IC records are held in memory because the output file name depends on the
            // identification file, which is read later.
            ByteArrayOutputStream icc = new ByteArrayOutputStream();

            log(LogViewer.DEBUG, "Reading FILE_ICC...");
            block_percentage += 158;
            if (!downloadCardFile(FILE_ICC, 25, icc, false)) {
                log(LogViewer.WARNING, "Error reading FILE_ICC");
            }
            progress(block_percentage);
            errorCode = RESULT_ERROR_DOWNLOAD;

            log(LogViewer.DEBUG, "Reading FILE_IC...");
            block_percentage += 141;
            if (!downloadCardFile(FILE_IC, 8, icc, false)) {
                log(LogViewer.WARNING, "Error reading FILE_IC");
            }
            progress(block_percentage);

            // If this select fails, no file is created, downloadStream stays null, and the run
            // ends with RESULT_ERROR_DOWNLOAD and an empty path.
            if (selectFileByName() == STATE_NORMAL_MODE) {

                ByteArrayOutputStream fileIdentification = new ByteArrayOutputStream();

                log(LogViewer.DEBUG, "Reading FILE_IDENTIFICATION...");
                block_percentage += 276;
                if (!downloadCardFile(FILE_IDENTIFICATION, 143, fileIdentification, true)) {
                    log(LogViewer.WARNING, "Error reading FILE_IDENTIFICATION");
                    // The name fields below come from this file, so a failure aborts the whole
                    // download.
                    throw new Exception("Invalid Card identification");
                }

                progress(block_percentage);

                byte[] identification = fileIdentification.toByteArray();
                // The offsets include the five-byte record header (fid 2, type 1, length 2), so 6,
                // 70 and 106 are data offsets 1, 65 and 101. The fields are decoded with the
                // platform default charset.
                cardnumber = new String(identification, 6, 16);
                cognome = new String(identification, 70, 36);
                nome = new String(identification, 106, 36);

                // Gives a name of the form date_name_surname_cardnumber; only the card number is
                // left untrimmed.
                cardName = Util.epochToStringDate(System.currentTimeMillis() / 1000, "") + "_"
                        + fileNamePart(nome.trim()) + "_"
                        + fileNamePart(cognome.trim()) + "_"
                        + fileNamePart(cardnumber);

                if (!basePath.exists() && !basePath.mkdirs()) {
                    log(LogViewer.ERROR, "Error making folder: " + basePath.getPath());
                    errorCode = RESULT_ERROR_DOWNLOAD;
                } else {

                    // Written under .download, then renamed to .ddd after all reads, or to .failed
                    // in finally.
                    downloadFile = new File(basePath, cardName + ".download");
                    downloadStream = new DataOutputStream(new FileOutputStream(downloadFile));
                    downloadStream.write(icc.toByteArray());

                    log(LogViewer.INFO, "Reading card no " + cardnumber + " - " + nome.trim() + " " + cognome.trim());

                    log(LogViewer.DEBUG, "Reading FILE_APPLICATION_IDENTIFICATION...");
                    block_percentage += 143;
                    // A failed file only logs a warning; the download goes on, and the output
                    // simply lacks that file's records.
                    if (!downloadCardFile(FILE_APPLICATION_IDENTIFICATION, 10, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_APPLICATION_IDENTIFICATION");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_CARD_CERTIFICATE...");
                    block_percentage += 327;
                    if (!downloadCardFile(FILE_CARD_CERTIFICATE, 194, downloadStream, false)) {
                        log(LogViewer.WARNING, "Error reading FILE_CARD_CERTIFICATE");
                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_CA_CERTIFICATE...");
                    block_percentage += 327;
                    if (!downloadCardFile(FILE_CA_CERTIFICATE, 194, downloadStream, false)) {
                        log(LogViewer.WARNING, "Error reading FILE_CA_CERTIFICATE");
                    }
                    progress(block_percentage);

                    // The buffered identification records follow the CA certificate, so the file
                    // holds ICC, IC, application identification, both certificates,
                    // identification, then the rest.
                    downloadStream.write(fileIdentification.toByteArray());

                    log(LogViewer.DEBUG, "Reading FILE_CARD_DOWNLOAD...");
                    block_percentage += 137;
                    if (!downloadCardFile(FILE_CARD_DOWNLOAD, 4, downloadStream, false)) {
                        log(LogViewer.WARNING, "Error reading FILE_CARD_DOWNLOAD");
                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_DRIVING_LICENCE_INFO...");
                    block_percentage += 186;
                    if (!downloadCardFile(FILE_DRIVING_LICENCE_INFO, 53, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_DRIVING_LICENCE_INFO");
                    }

                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_EVENTS_DATA...");
                    block_percentage += 1861;
                    if (!downloadCardFile(FILE_EVENTS_DATA, 144, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_EVENTS_DATA");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_FAULTS_DATA...");
                    block_percentage += 1285;
                    if (!downloadCardFile(FILE_FAULTS_DATA, 144, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_FAULTS_DATA");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_DRIVER_ACTIVITY_DATA...");
                    block_percentage += 13913;
                    if (!downloadCardFile(FILE_DRIVER_ACTIVITY_DATA, 255, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_DRIVER_ACTIVITY_DATA");

                    }

                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_VEHICLES_USED...");
                    block_percentage += 6335;
                    if (!downloadCardFile(FILE_VEHICLES_USED, 255, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_VEHICLES_USED");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_PLACES...");
                    block_percentage += 1254;
                    if (!downloadCardFile(FILE_PLACES, 255, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_PLACES");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_CURRENT_USAGE...");
                    block_percentage += 152;
                    if (!downloadCardFile(FILE_CURRENT_USAGE, 19, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_CURRENT_USAGE");

                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_CONTROL_ACTIVITY_DATA...");
                    block_percentage += 179;
                    if (!downloadCardFile(FILE_CONTROL_ACTIVITY_DATA, 46, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_CONTROL_ACTIVITY_DATA");
                    }
                    progress(block_percentage);

                    log(LogViewer.DEBUG, "Reading FILE_SPECIFIC_CONDITIONS...");
                    block_percentage += 413;
                    if (!downloadCardFile(FILE_SPECIFIC_CONDITIONS, 140, downloadStream, true)) {
                        log(LogViewer.WARNING, "Error reading FILE_SPECIFIC_CONDITIONS");

                    }
                    progress(block_percentage);

                    log(LogViewer.INFO, cardName + ".download" + " DOWNLOADED (" + Math.round((System.currentTimeMillis() - startTime) / 1000) + "");

                    isRunning = false;
                }
            }

            if (downloadStream != null) {

                downloadStream.close();

                cardFile = new File(basePath, cardName + ".ddd");

                // The rename happens before the upload, so the sent bytes are read from the .ddd
                // file.
                if (!downloadFile.renameTo(cardFile))
                    throw new IOException("Unable to rename file with ddd extension");
                else
                    if (!remoteId.isEmpty()) {
                        errorCode = RESULT_ERROR_SEND;
                        GoliaWSClient goliaWSClient = new GoliaWSClient();
                        goliaWSClient.registerListener(processEventListener);
                        goliaWSClient.sendDDD(remoteId, cardName + ".ddd", companyId, key, Util.readAllFileBytes(cardFile));

                        restClient.clearParams();
                        restClient.addParam("action", "upload");
                        restClient.addParam("filename", cardName + ".ddd");
                        restClient.callServer();
                    }

                // Clearing downloadStream keeps finally from renaming the finished file. An
                // exception before this point leaves it set, so finally closes the stream and
                // tries the .failed rename.
                downloadStream = null;
                errorCode = RESULT_ERROR_NONE;
            }

        } catch (Exception e) {

            // Every exception, including one from the REST or upload calls, is reported as
            // RESULT_ERROR_DOWNLOAD.
            log(LogViewer.ERROR, "", e);
            errorCode = RESULT_ERROR_DOWNLOAD;
        } finally {
            try {
                if (downloadStream != null) {
                    downloadStream.close();

                    if (!downloadFile.renameTo(new File(basePath, cardName + ".failed")))
                        log(LogViewer.ERROR, "Unable to rename file with failed extension");
                }

                if (cardTerminal.isOpen())
                    cardTerminal.powerOff();

            } catch (IOException e) {
                // cleanup errors are ignored
            }
        }

        // Runs after cleanup; the path is cardFile's path when it was set, otherwise empty.
        if (processEventListener != null)
            processEventListener.finished(errorCode, (cardFile != null) ? cardFile.getPath() : "");

    }
}
