/*
 * Starts a camera from a USB device, a Wi-Fi camera's info or an already connected TcpClient,
 * reporting to the set CameraListener; shutdown and lazyShutdown end it.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.wireless.TcpClient;

public interface PtpService {
    void setCameraListener(Camera.CameraListener listener);

    void initialize(Activity activity, UsbDevice device);

    void initialize(Activity activity, WirelessCameraInfo info);

    void initialize(Activity activity, TcpClient tcpClient);

    void shutdown();

    void lazyShutdown();
}
