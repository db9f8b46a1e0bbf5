/*
 * Built like EosCamera: each constructor hands the connection, listener and notifier to PtpCamera,
 * which starts the session on its worker; the tests expect this type for a Nikon device.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.app.Activity;

import com.pa.common_base.WirelessCameraInfo;

public class NikonCamera extends PtpCamera {

    public NikonCamera(Activity activity, PtpConnection connection, CameraListener listener, WorkerNotifier notifier) {
        super(connection, listener, notifier);
    }

    public NikonCamera(Activity activity, WirelessCameraInfo info, PtpConnection connection, CameraListener listener,
            WorkerNotifier notifier) {
        super(connection, listener, notifier);
    }
}
