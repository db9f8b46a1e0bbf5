/*
 * Connects the app to a PTP camera over USB or over a TCP link, and builds a PtpCamera that
 * reports to the stored Camera.CameraListener. Each initialize overload first cancels any pending
 * delayed shutdown. It then either reuses an active camera by reporting it started, or hard-stops
 * the old one before connecting again. On the USB path, a device lacking permission goes through a
 * broadcast permission request whose receiver calls connect once granted; connect then searches
 * interfaces for a bulk endpoint pair and picks the camera class by vendor id. On the wireless
 * path, a TcpClient calls back onCameraConnected, which builds the camera on the client's command
 * connection.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.wireless.CameraScanner;
import com.pa.common_base.wireless.Listener;
import com.pa.common_base.wireless.TcpClient;

import java.util.HashMap;
import java.util.Map;

public class PtpConnectionService implements PtpService, Listener.CameraConnectedListener {
    private final String TAG = PtpConnectionService.class.getSimpleName();

    private Activity activity;
    private PtpCamera camera;
    private Camera.CameraListener listener;
    /**
     * The same action string is used for the PendingIntent and for the receiver's filter, which is
     * how the permission result broadcast finds its way back here.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final UsbManager usbManager;
    /**
     * Holds the wireless link; onCameraConnected builds the camera from its mCommandConnection.
     */
    TcpClient client;

    public PtpConnectionService(Activity activity) {
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void setCameraListener(Camera.CameraListener listener) {
        // Also passes the listener to a camera that already exists, so that camera is not left
        // holding the previous listener.
        this.listener = listener;
        if (camera != null) {
            camera.setListener(listener);
        }
    }

    /**
     * Registered only while a permission request is pending. It unregisters itself on the first
     * matching broadcast before reading the result. A denial ends the flow with no listener
     * callback.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                unregisterPermissionReceiver(context);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // connect receives the activity field, not the context handed to
                        // onReceive.
                        connect(activity, device);
                    }
                }
            }
        }
    };

    @Override
    public void initialize(Activity activity, UsbDevice device) {
        // Without this, a lazyShutdown posted before this call would stop the camera 4000 ms
        // later, even though a new session has just been requested.
        handler.removeCallbacks(shutdownRunnable);

        // Only a camera in the Active state is reused; any other state is torn down with
        // shutdownHard so that a fresh one can be built.
        if (camera != null) {
            if (camera.getState() == PtpCamera.State.Active) {
                if (listener != null) {
                    listener.onCameraStarted(camera);
                }
                return;
            }
            camera.shutdownHard();
        }

        // a specific device was given, ask for permission first
        if (device != null && !usbManager.hasPermission(device)) {
            registerPermissionReceiver(activity);
            // The intent carries only the action; when broadcasting the answer, the system adds
            // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which the receiver reads.
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, pi);

            // a specific device was given and permission is already granted
        } else if (device != null && usbManager.hasPermission(device)) {
            connect(activity, device);

        } else {
            // look up a compatible camera
            device = lookupCompatibleDevice(usbManager);
            // A device found by lookup always goes through requestPermission, even if permission
            // is already held; the receiver then performs the connect.
            if (device != null) {
                registerPermissionReceiver(activity);
                PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, pi);

            } else {
                listener.onNoCameraFound();
            }
        }
    }

    @Override
    public void initialize(Activity activity, WirelessCameraInfo info) {
        handler.removeCallbacks(shutdownRunnable);

        if (camera != null) {
            if (camera.getState() == PtpCamera.State.Active) {
                if (listener != null) {
                    listener.onCameraStarted(camera);
                }
                return;
            }
            camera.shutdownHard();
        }
        // Any non-active camera has already been hard-stopped above, so connect only has to start
        // a new TcpClient.
        connect(activity, info);
    }

    @Override
    public void initialize(Activity activity, TcpClient tcpClient) {
        handler.removeCallbacks(shutdownRunnable);

        if (camera != null) {
            if (camera.getState() == PtpCamera.State.Active) {
                if (listener != null) {
                    listener.onCameraStarted(camera);
                }
                return;
            }
            camera.shutdownHard();
        }

        // The caller's client is adopted as is, and the camera is built from it synchronously.
        connect(activity, tcpClient);
    }

    @Override
    public void shutdown() {
        if (camera != null) {
            camera.shutdown();
            // Clearing the field makes the next initialize build a new camera instead of reusing
            // this one.
            camera = null;
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this service, so the delayed
     * shutdown runs on that thread.
     */
    final private Handler handler = new Handler();

    Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            shutdown();
        }
    };

    @Override
    public void lazyShutdown() {
        // Any initialize call within the 4000 ms window removes this runnable, so a quick
        // reconnect keeps the existing camera.
        handler.postDelayed(shutdownRunnable, 4000);
    }

    private void registerPermissionReceiver(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(permissionReceiver, filter);
    }

    private void unregisterPermissionReceiver(Context context) {
        try {
            // Throws IllegalArgumentException when the receiver is not registered; the empty catch
            // makes a repeated unregister harmless.
            context.unregisterReceiver(permissionReceiver);

        } catch (Exception e) {
        }
    }

    private UsbDevice lookupCompatibleDevice(UsbManager usbManager) {
        // Returns the first match in HashMap iteration order, which is undefined, so the pick
        // among several matching devices is arbitrary; returns null when none match.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();

            // Canon or Nikon vendor id
            if (device.getVendorId() == 1193 || device.getVendorId() == 1200) {
                return device;
            }
        }
        return null;
    }

    private void connect(Activity activity, UsbDevice device) {
        if (camera != null) {
            // Clearing the field lets the checks below tell whether this call built a camera.
            camera = null;
        }

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);

            // must be 3 endpoints
            if (iface.getEndpointCount() != 3) {
                continue;
            }

            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;

            int epCount = iface.getEndpointCount();
            // Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the
            // last one found wins.
            for (int j = 0; j < epCount; j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);

                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;

                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        bulkOut = endpoint;
                    }
                }
            }

            // An interface without both an IN and an OUT bulk endpoint cannot carry the
            // connection, so the next interface is tried.
            if ((bulkIn == null) || (bulkOut == null)) {
                continue;
            }

            UsbDeviceConnection connection = null;
            try {
                connection = usbManager.openDevice(device);

                if (connection != null) {
                    PtpConnection c = new PtpConnection(connection, bulkIn, bulkOut, device.getVendorId(),
                            device.getProductId());

                    // Vendor 1193 yields EosCamera and vendor 1200 yields NikonCamera; any other
                    // vendor leaves camera null.
                    if (device.getVendorId() == 1193) {
                        camera = new EosCamera(this.activity, c, listener, new WorkerNotifier(activity));

                    } else if (device.getVendorId() == 1200) {
                        camera = new NikonCamera(this.activity, c, listener, new WorkerNotifier(activity));
                    }
                }

            } catch (Exception e) {
                Crashlytics.log("Camera open failed: " + e);
            }
            // Releases a device that was opened when no camera came of it, for example because of
            // another vendor id or a constructor exception.
            if (camera == null && connection != null) {
                connection.close();
            }

            if (camera != null) {
                Crashlytics.log("Product ID: " + camera.productId);

                Crashlytics.log(
                        "Model Name: " + (camera.getDeviceName().equals("") ? "Hmm, no name found" : camera.getDeviceName()));

                // Stops at the first interface that yields a camera.
                return;
            }
        }

        // Reached when no interface produced a camera.
        if (listener != null) {
            listener.onError("No compatible camera found");
        }
    }

    private void connect(Activity activity, WirelessCameraInfo info) {
        if (camera != null) {
            camera.shutdown();
            camera = null;
        }
        // A null info selects the TcpClient constructor that takes no camera info. Either way,
        // this service is passed as the callback target.
        if (info == null) {
            client = new TcpClient(false, CameraScanner.getUIDStatic(activity), this);
        } else {
            client = new TcpClient(info, CameraScanner.getUIDStatic(activity), false, this);
        }
    }

    private void connect(Activity activity, TcpClient tcpClient) {
        if (camera != null) {
            camera.shutdown();
            camera = null;
        }
        client = tcpClient;
        // Invokes the callback directly with the client's info instead of waiting for the client
        // to report a connection.
        onCameraConnected(tcpClient.info);
    }


    @Override
    public void onCameraConnected(WirelessCameraInfo cameraInfo) {
        // Non-null info builds an EosCamera, and null info builds a NikonCamera. Both use
        // client.mCommandConnection, so client must already be set.
        if (cameraInfo != null) {
            camera = new EosCamera(activity, cameraInfo, client.mCommandConnection, listener, new WorkerNotifier(activity));
        } else {
            camera = new NikonCamera(activity, null, client.mCommandConnection, listener, new WorkerNotifier(activity));
        }
    }

    @Override
    public void onPacketReadFailed() {

    }
}
