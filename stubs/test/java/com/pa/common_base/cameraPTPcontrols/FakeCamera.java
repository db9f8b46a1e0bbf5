// Stand-in for a PTP camera on USB, a UsbDeviceConnection shadow: it answers OpenSession, GetDeviceInfo and
// CloseSession, and keeps what it was asked.
package com.pa.common_base.cameraPTPcontrols;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class FakeCamera {
    public static final int CLOSE_SESSION = 0x1003;
    public static volatile String model;
    public static final List<Integer> asked = new CopyOnWriteArrayList<>();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    public static byte[] answer(int code) {
        asked.add(code);
        if (code != 0x1001) {
            return null;
        }
        ByteBuffer info = PtpConnection.wrap(new byte[1024]);
        info.position(31); // versions, extension and functional mode, then five arrays: all 0
        for (String field : new String[]{"Maker", model, "1.0", "0001"}) {
            info.put((byte) (field.length() + 1)).put((field + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
        return Arrays.copyOf(info.array(), info.position());
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            ByteBuffer command = PtpConnection.wrap(buffer);
            byte[] data = answer(command.getShort(6));
            if (data != null) {
                replies.add(container(2, command.getShort(6), command.getInt(8), data));
            }
            replies.add(container(3, (short) 0x2001, command.getInt(8), new byte[0]));
            return length;
        }
        // With no queued reply this throws, where a real bulkTransfer returns a negative value on
        // failure.
        byte[] reply = replies.poll();
        System.arraycopy(reply, 0, buffer, 0, reply.length);
        return reply.length;
    }

    private static byte[] container(int type, short code, int transactionId, byte[] payload) {
        return PtpConnection.wrap(new byte[12 + payload.length]).putInt(12 + payload.length).putShort((short) type)
                .putShort(code).putInt(transactionId).put(payload).array();
    }
}
