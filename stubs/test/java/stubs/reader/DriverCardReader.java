/*
 * Stand-in for the USB card reader (a device): a CCID reader with one slot, listed by Robolectric's
 * UsbManager with permission, answering CCID messages and handing APDUs to the DriverCard in it.
 */
package stubs.reader;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Acts as a one-slot CCID reader. attach lists its device in Robolectric's UsbManager with
 * permission and broadcasts the attachment. receive decodes one command and stores a single reply,
 * which answer hands out once and then clears, so a reply that was never read is lost when the
 * next command arrives. XfrBlock passes the data to the card and then drops the card if it is
 * marked pulled.
 */
public class DriverCardReader {

    private static final byte ATR[] = {0x3B, (byte) 0xB2, 0x11, 0x00, 0x10, (byte) 0x80, 0x00, 0x01};

    /** The reader attached now, or null. */
    static DriverCardReader attached;

    public final UsbDevice device;
    /** The card in the slot, or null. */
    public DriverCard card;
    /** A broken reader fails every transfer. */
    public boolean broken;
    private boolean powered;
    private byte[] pending;

    public DriverCardReader(DriverCard card) {
        this.card = card;
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x90CC, 0, 0, 0,
                "Stand-in", "Smart card reader", "1.0", new UsbConfiguration[]{configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the reader in: listed by the UsbManager with permission, and announced by broadcast. */
    public DriverCardReader attach() {
        attached = this;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    public void detach() {
        attached = null;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * The slot byte is copied back unchecked, so any slot number gets an answer, unlike a real
     * one-slot CCID reader, which rejects a slot that does not exist.
     */
    synchronized void receive(byte[] message) {
        int length = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16;
        byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
        byte slot = message[5];
        byte sequence = message[6];
        switch (message[0]) {
            case 0x65: // GetSlotStatus
                pending = reply(0x81, slot, sequence, 0, 0, new byte[0]);
                break;
            case 0x62: // IccPowerOn
                if (card == null) {
                    pending = reply(0x80, slot, sequence, 0x40, 0xFE, new byte[0]);
                } else {
                    powered = true;
                    pending = reply(0x80, slot, sequence, 0, 0, ATR);
                }
                break;
            case 0x63: // IccPowerOff
                powered = false;
                pending = reply(0x81, slot, sequence, 0, 0, new byte[0]);
                break;
            case 0x6F: // XfrBlock
                if (card == null || !powered) pending = reply(0x80, slot, sequence, 0x40, 0xFE, new byte[0]);
                else pending = reply(0x80, slot, sequence, 0, 0, card.process(data));
                if (card != null && card.pulled) card = null;
                break;
            default: // command not supported
                pending = reply(0x81, slot, sequence, 0x40, 0x00, new byte[0]);
        }
    }

    synchronized byte[] answer() {
        byte[] answer = pending;
        pending = null;
        return answer;
    }

    private byte[] reply(int type, byte slot, byte sequence, int commandStatus, int error, byte[] data) {
        int iccStatus = card == null ? 2 : powered ? 0 : 1;
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[5] = slot;
        reply[6] = sequence;
        reply[7] = (byte) (commandStatus | iccStatus);
        reply[8] = (byte) error;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }
}
