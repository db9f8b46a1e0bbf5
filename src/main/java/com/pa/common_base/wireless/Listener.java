/*
 * Handshake outcome TcpClient posts on the main thread: connected, or a failed connect or read.
 */
package com.pa.common_base.wireless;

import com.pa.common_base.WirelessCameraInfo;

public interface Listener {

    interface CameraConnectedListener {
        void onCameraConnected(WirelessCameraInfo cameraInfo);

        void onPacketReadFailed();
    }
}
