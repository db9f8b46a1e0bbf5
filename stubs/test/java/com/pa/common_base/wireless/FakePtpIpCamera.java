// Stand-in for a PTP camera on Wi-Fi: a PTP/IP server on port 15740 that answers as FakeCamera, or hangs up.
package com.pa.common_base.wireless;

import static com.pa.common_base.wireless.TcpClient.packet;
import static com.pa.common_base.wireless.TcpClient.readPacket;
import static com.pa.common_base.wireless.TcpClient.send;

import com.pa.common_base.cameraPTPcontrols.FakeCamera;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class FakePtpIpCamera implements Closeable {
    private final ServerSocket server = new ServerSocket();

    public FakePtpIpCamera(boolean hangUp) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 15740));
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket command = server.accept()) {
                    readPacket(command); // Init_Command_Request
                    if (hangUp) {
                        return;
                    }
                    send(command, packet(2, 26).putInt(1).put(new byte[18]).putInt(0x10000)); // Ack: GUID, no name
                    try (Socket event = server.accept()) {
                        readPacket(event); // Init_Event_Request
                        send(event, packet(4, 0));
                        while (true) {
                            ByteBuffer request = readPacket(command); // Operation_Request
                            int transactionId = request.getInt(14);
                            byte[] data = FakeCamera.answer(request.getShort(12));
                            // Sends all data as one End_Data with no Start_Data before it, whereas
                            // a PTP/IP responder under the standard first announces the total
                            // length in a Start_Data packet.
                            if (data != null) { // all of it in End_Data
                                send(command, packet(12, 4 + data.length).putInt(transactionId).put(data));
                            }
                            send(command, packet(7, 6).putShort((short) 0x2001).putInt(transactionId)); // OK
                        }
                    }
                } catch (IOException e) {
                    // the client went away
                }
            }
        }).start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
