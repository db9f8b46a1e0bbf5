/*
 * Cameras report through CameraListener: a started camera, no camera found, or an error message.
 */
package com.pa.common_base.cameraPTPcontrols;

public interface Camera {

    interface CameraListener {
        void onCameraStarted(Camera camera);

        void onNoCameraFound();

        void onError(String message);
    }
}
