/*
 * Runs one PTP session on a single worker thread: the constructor queues OpenSession and
 * GetDeviceInfo, takes the model name from the device info, sets Active and reports
 * onCameraStarted, or on failure stops hard and reports onError. Callbacks go through
 * WorkerNotifier and read the listener field only at delivery. shutdown queues CloseSession behind
 * pending work, while shutdownHard stops at once.
 */
package com.pa.common_base.cameraPTPcontrols;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public abstract class PtpCamera implements Camera {

    public enum State { Starting, Active, Stopped }

    private final PtpConnection connection;
    /**
     * One thread keeps transactions in queue order, which is what puts CloseSession after the
     * start task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile CameraListener listener;
    private volatile State state = State.Starting;
    private volatile String deviceName = "";
    public final int productId;

    PtpCamera(PtpConnection connection, CameraListener listener, WorkerNotifier notifier) {
        this.connection = connection;
        this.listener = listener;
        this.productId = connection.productId;
        worker.execute(() -> {
            try {
                // Parameter 1 is the session ID; a non-OK answer throws from transaction into the
                // catch.
                connection.transaction(0x1002, 1); // OpenSession
                deviceName = readModel(connection.transaction(0x1001)); // GetDeviceInfo
                state = State.Active;
                tell(notifier, l -> l.onCameraStarted(this));
            } catch (IOException | RuntimeException e) {
                // Catches RuntimeException too, so a truncated device info also ends in onError;
                // tell posts through the notifier, so it still works after shutdownNow.
                shutdownHard();
                tell(notifier, l -> l.onError(e.getMessage()));
            }
        });
    }

    private void tell(WorkerNotifier notifier, Consumer<CameraListener> call) {
        notifier.post(() -> {
            if (listener != null) {
                call.accept(listener);
            }
        });
    }

    private static String readModel(ByteBuffer info) {
        info.position(8); // versions and VendorExtensionID
        readString(info); // VendorExtensionDesc
        info.getShort(); // FunctionalMode
        for (int i = 0; i < 5; i++) { // arrays of codes
            // Each array is a 4-byte count plus 2 bytes per code, so 3 codes move the position 4 +
            // 6 = 10 bytes.
            int count = info.getInt();
            info.position(info.position() + 2 * count);
        }
        readString(info); // Manufacturer
        return readString(info);
    }

    private static String readString(ByteBuffer buffer) {
        // One count byte of UTF-16 units, closing NUL included; & 0xff reads counts above 127 as
        // positive, and "Canon EOS 80D" arrives as 14 units.
        char[] chars = new char[buffer.get() & 0xff];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = buffer.getChar();
        }
        return new String(chars).trim(); // without the closing 0
    }

    public State getState() {
        return state;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    public void shutdown() {
        if (!worker.isShutdown()) {
            worker.execute(() -> {
                try {
                    // CloseSession goes out only for an opened session; its IOException is ignored
                    // because shutdownHard closes the connection next anyway.
                    if (state == State.Active) {
                        connection.transaction(0x1003); // CloseSession
                    }
                } catch (IOException ignored) {
                }
                shutdownHard();
            });
        }
        worker.shutdown();
    }

    public void shutdownHard() {
        state = State.Stopped;
        worker.shutdownNow();
        connection.close();
    }
}
