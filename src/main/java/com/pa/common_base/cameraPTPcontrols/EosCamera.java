/*
 * A PtpCamera that passes only the connection, listener and notifier on, so PtpCamera's
 * constructor opens the session; callers tell it from NikonCamera by its class, as the tests do.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.app.Activity;

import com.pa.common_base.WirelessCameraInfo;

public class EosCamera extends PtpCamera {

    public EosCamera(Activity activity, PtpConnection connection, CameraListener listener, WorkerNotifier notifier) {
        super(connection, listener, notifier);
    }

    public EosCamera(Activity activity, WirelessCameraInfo info, PtpConnection connection, CameraListener listener,
            WorkerNotifier notifier) {
        super(connection, listener, notifier);
    }
}
