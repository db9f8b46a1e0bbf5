/*
 * A constructor-started thread opens the command socket on port 15740, sends Init_Command_Request
 * with the UID as GUID and the device model as name, and on an ack opens the event socket with the
 * ack's connection number; any IOException closes both sockets and reports onPacketReadFailed.
 * Afterwards mCommandConnection runs PtpConnection transactions as PTP/IP packets on the command
 * socket, so PTP code works on either transport.
 */
package com.pa.common_base.wireless;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.cameraPTPcontrols.PtpConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** PTP/IP client: shakes hands on its own thread, then tells its listener on the main thread. */
public class TcpClient {
    /**
     * Used when no info is given; the ptpip.camera.address system property overrides it.
     */
    static final String CAMERA_ADDRESS = System.getProperty("ptpip.camera.address", "192.168.1.1");

    public final WirelessCameraInfo info;
    /**
     * Uses the outer sockets, so transactions work only after onCameraConnected; its close shuts
     * both sockets.
     */
    public final PtpConnection mCommandConnection = new CommandConnection();
    private final Socket commandSocket = new Socket();
    private final Socket eventSocket = new Socket();

    public TcpClient(boolean option, String uid, Listener.CameraConnectedListener listener) {
        this(null, uid, option, listener);
    }

    public TcpClient(WirelessCameraInfo info, String uid, boolean option, Listener.CameraConnectedListener listener) {
        this.info = info;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                InetSocketAddress camera = new InetSocketAddress(info != null ? info.address : CAMERA_ADDRESS, 15740);
                commandSocket.connect(camera);
                UUID guid = UUID.fromString(uid);
                // UTF-16LE with a closing NUL: a 7-character model gives 16 bytes.
                byte[] name = (Build.MODEL + "\0").getBytes(StandardCharsets.UTF_16LE);
                // The 20 counts the 16-byte GUID and 4-byte version beside the name, so a 16-byte
                // name makes a 44-byte packet.
                send(commandSocket, packet(1, 20 + name.length).putLong(guid.getMostSignificantBits())
                        .putLong(guid.getLeastSignificantBits()).put(name).putInt(0x10000)); // Init_Command_Request
                ByteBuffer ack = readPacket(commandSocket); // Init_Command_Ack (2), or Init_Fail
                if (ack.getInt(4) != 2) {
                    throw new IOException("camera refused the connection");
                }
                eventSocket.connect(camera);
                // Type 3, Init_Event_Request, carries the connection number from offset 8 of the
                // ack.
                send(eventSocket, packet(3, 4).putInt(ack.getInt(8)));
                readPacket(eventSocket); // Init_Event_Ack
                main.post(() -> listener.onCameraConnected(info));
            } catch (IOException e) {
                mCommandConnection.close();
                main.post(listener::onPacketReadFailed);
            }
        }).start();
    }

    /**
     * Writes the 8-byte header, length then type, and leaves the buffer at the payload; packet(3,
     * 4) is 12 bytes in all.
     */
    static ByteBuffer packet(int type, int payloadLength) {
        return PtpConnection.wrap(new byte[8 + payloadLength]).putInt(8 + payloadLength).putInt(type);
    }

    static void send(Socket socket, ByteBuffer packet) throws IOException {
        socket.getOutputStream().write(packet.array());
    }

    static ByteBuffer readPacket(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // DataInputStream reads big-endian, so the little-endian length is reversed; bytes 0 to 3
        // stay zero, as callers read from offset 4 on, and a closed stream throws EOFException.
        byte[] packet = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(packet, 4, packet.length - 4);
        return PtpConnection.wrap(packet);
    }

    private class CommandConnection extends PtpConnection {

        @Override
        public synchronized ByteBuffer transaction(int code, int... params) throws IOException {
            // One param makes a 14-byte payload plus the 8-byte header.
            ByteBuffer request = packet(6, 10 + 4 * params.length) // Operation_Request, data phase 1: none out
                    .putInt(1).putShort((short) code).putInt(transactionId++);
            for (int param : params) {
                request.putInt(param);
            }
            send(commandSocket, request);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteBuffer packet;
            // Unlike the USB path, every Data and End_Data payload is appended, so a reply split
            // over several packets comes back whole; other types are skipped.
            while ((packet = readPacket(commandSocket)).getInt(4) != 7) { // until Operation_Response
                if (packet.getInt(4) == 10 || packet.getInt(4) == 12) { // Data, End_Data
                    data.write(packet.array(), 12, packet.capacity() - 12);
                }
            }
            checkResponse(code, packet.getShort(8));
            return wrap(data.toByteArray());
        }

        @Override
        public void close() {
            try {
                commandSocket.close();
                eventSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
