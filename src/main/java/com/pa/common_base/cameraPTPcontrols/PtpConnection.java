/*
 * Sends one PTP operation per call over a USB bulk OUT/IN pair and waits for its response; every
 * container is little-endian with a 12-byte header of length, type, code and transaction ID.
 * TcpClient's inner class overrides transaction and close to carry the same calls over PTP/IP,
 * reusing checkResponse, wrap and transactionId.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** PTP over USB bulk transfers. */
public class PtpConnection {
    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    final int productId;
    /**
     * Starts at 0 and rises by one per command; protected so the PTP/IP subclass shares the
     * numbering.
     */
    protected int transactionId;

    public PtpConnection(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut, int vendorId,
                         int productId) {
        this.connection = connection;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.productId = productId;
    }

    protected PtpConnection() {
        this(null, null, null, 0, 0);
    }

    /** Returns the operation's data; a response other than OK throws. */
    public synchronized ByteBuffer transaction(int code, int... params) throws IOException {
        // Two params give a 12 + 8 = 20 byte command container of type 1.
        ByteBuffer command = wrap(new byte[12 + 4 * params.length]).putInt(12 + 4 * params.length)
                .putShort((short) 1).putShort((short) code).putInt(transactionId++);
        for (int param : params) {
            command.putInt(param);
        }
        connection.bulkTransfer(bulkOut, command.array(), command.capacity(), 5000);
        ByteBuffer data = wrap(new byte[0]);
        while (true) {
            // Any container that is not type 3 is data; its payload replaces the previous one, so
            // only the last before the response is returned, empty if none came.
            ByteBuffer container = wrap(new byte[16384]);
            if (connection.bulkTransfer(bulkIn, container.array(), 16384, 5000) < 12) {
                throw new IOException("PTP read failed");
            }
            if (container.getShort(4) == 3) { // the response, after the data if there is any
                checkResponse(code, container.getShort(6));
                return data;
            }
            // Payload is bytes 12 up to the header length, so a 40-byte container gives 28 bytes.
            data = wrap(Arrays.copyOfRange(container.array(), 12, container.getInt(0)));
        }
    }

    public void close() {
        connection.close();
    }

    protected static void checkResponse(int code, short response) throws IOException {
        if (response != 0x2001) {
            throw new IOException(String.format("PTP operation 0x%04x answered 0x%04x", code, response));
        }
    }

    public static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
