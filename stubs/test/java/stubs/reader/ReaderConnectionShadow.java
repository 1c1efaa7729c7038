/*
 * Stand-in for the USB card reader (a device): Robolectric's USB connection, whose bulk transfers
 * reach the attached DriverCardReader. Named in src/test/resources/robolectric.properties.
 */
package stubs.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * OUT transfers hand commands to the attached reader; IN transfers return its pending reply, or -1
 * at once, ignoring the timeout.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderConnectionShadow extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        DriverCardReader reader = DriverCardReader.attached;
        if (reader == null || reader.broken) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] answer = reader.answer();
        if (answer == null) return -1;
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, n);
        return n;
    }
}
