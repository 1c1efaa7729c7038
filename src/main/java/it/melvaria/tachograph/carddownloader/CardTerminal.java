/*
 * Drives a CCID smart-card reader over USB: open finds an interface with bulk in and out endpoints
 * and claims it, then each command is framed with a 10-byte CCID header, written to bulk-out and
 * answered on bulk-in. Calls go open, then waitForCardPresent or powerOn, then transmitApdu, then
 * powerOff, which also closes the connection; transfer throws for any command while no connection
 * is open. One sequence counter numbers every message on the reader.
 */
package it.melvaria.tachograph.carddownloader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

/**
 * A USB smart-card reader of the CCID class, spoken to over its bulk endpoints, with one slot.
 */
class CardTerminal
{
	private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
	private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
	private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
	private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;

	private static final int HEADER_LENGTH = 10;
	/**
	 * Header plus up to 258 data bytes, 268 in all, room for 256 answer bytes and a 2-byte status
	 * word.
	 */
	private static final int MAX_ANSWER_LENGTH = HEADER_LENGTH + 258;
	private static final int TIMEOUT = 5000;

	private static final int COMMAND_FAILED = 0x40;
	private static final int TIME_EXTENSION = 0x80;
	private static final int ICC_NOT_PRESENT = 0x02;

	private final UsbManager manager;
	private final UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint bulkIn;
	private UsbEndpoint bulkOut;
	private byte sequence = 0;

	CardTerminal(UsbManager manager, UsbDevice device)
	{
		this.manager = manager;
		this.device = device;
	}

	void open() throws IOException
	{
		for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++)
		{
			UsbInterface candidate = device.getInterface(i);
			// Reset for each candidate so endpoints of an interface lacking one direction are not
			// kept; the loop stops at the first interface that has both.
			bulkIn = null;
			bulkOut = null;
			for (int j = 0; j < candidate.getEndpointCount(); j++)
			{
				UsbEndpoint endpoint = candidate.getEndpoint(j);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = endpoint;
				else bulkOut = endpoint;
			}
			if (bulkIn != null && bulkOut != null) usbInterface = candidate;
		}
		if (usbInterface == null) throw new IOException("No bulk endpoints on " + device.getDeviceName());

		connection = manager.openDevice(device);
		if (connection == null) throw new IOException("Unable to open " + device.getDeviceName());
		// Forcing the claim detaches a kernel driver holding the interface; on failure the opened
		// connection is closed before throwing.
		if (!connection.claimInterface(usbInterface, true))
		{
			close();
			throw new IOException("Unable to claim the reader's interface");
		}
	}

	boolean isOpen()
	{
		return connection != null;
	}

	/**
	 * Asks the slot's status until a card is present or ms milliseconds have passed.
	 */
	boolean waitForCardPresent(int ms) throws IOException
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			byte[] answer = transfer(PC_TO_RDR_GET_SLOT_STATUS, new byte[0]);
			// Bits 0-1 of the status byte give the card state, and any value but not present
			// counts as a card; the deadline is checked only after a poll, so ms of 0 still asks
			// once.
			if ((answer[7] & 0x03) != ICC_NOT_PRESENT) return true;
			if (System.currentTimeMillis() >= end) return false;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Powers the card on and returns its ATR.
	 */
	byte[] powerOn() throws IOException
	{
		return data(transfer(PC_TO_RDR_ICC_POWER_ON, new byte[0]));
	}

	/**
	 * Returns the card's answer to the APDU, ending with its status word.
	 */
	byte[] transmitApdu(byte[] apdu) throws IOException
	{
		return data(transfer(PC_TO_RDR_XFR_BLOCK, apdu));
	}

	/**
	 * Powers the card off and closes the connection to the reader.
	 */
	void powerOff() throws IOException
	{
		try
		{
			transfer(PC_TO_RDR_ICC_POWER_OFF, new byte[0]);
		}
		finally
		{
			close();
		}
	}

	private void close()
	{
		connection.releaseInterface(usbInterface);
		connection.close();
		connection = null;
	}

	private byte[] transfer(byte messageType, byte[] data) throws IOException
	{
		if (connection == null) throw new IOException("Card reader not open");

		byte[] message = new byte[HEADER_LENGTH + data.length];
		message[0] = messageType;
		// Only the low two length bytes are filled in; the rest of the header, including the slot
		// number at byte 5, stays zero.
		message[1] = (byte) data.length;
		message[2] = (byte) (data.length >> 8);
		// Pre-increment gives the first message sequence 1; the byte wraps after 127 to -128.
		message[6] = ++sequence;
		System.arraycopy(data, 0, message, HEADER_LENGTH, data.length);
		if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length)
			throw new IOException("Card reader write failed");

		byte[] answer = new byte[MAX_ANSWER_LENGTH];
		int length;
		do
		{
			length = connection.bulkTransfer(bulkIn, answer, answer.length, TIMEOUT);
			if (length < HEADER_LENGTH) throw new IOException("Card reader read failed");
		}
		while ((answer[7] & 0xC0) == TIME_EXTENSION);

		if ((answer[7] & 0xC0) == COMMAND_FAILED)
			throw new IOException("Card reader error" + Util.hexByteArray(answer, HEADER_LENGTH));
		return Arrays.copyOf(answer, length);
	}

	private static byte[] data(byte[] answer)
	{
		// Length from header bytes 1 and 2: 0x12 and 0x00 give 18 data bytes, copied from offsets
		// 10 to 28.
		int length = (answer[1] & 0xFF) | (answer[2] & 0xFF) << 8;
		return Arrays.copyOfRange(answer, HEADER_LENGTH, HEADER_LENGTH + length);
	}
}
