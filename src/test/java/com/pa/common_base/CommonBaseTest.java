package com.pa.common_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pa.common_base.cameraPTPcontrols.Camera;
import com.pa.common_base.cameraPTPcontrols.EosCamera;
import com.pa.common_base.cameraPTPcontrols.FakeCamera;
import com.pa.common_base.cameraPTPcontrols.NikonCamera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.PtpConnectionService;
import com.pa.common_base.util.UpgradeUtil;
import com.pa.common_base.wireless.CameraScanner;
import com.pa.common_base.wireless.FakePtpIpCamera;
import com.pa.common_base.wireless.Listener;
import com.pa.common_base.wireless.TcpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeCamera.class)
public class CommonBaseTest implements Camera.CameraListener, Listener.CameraConnectedListener {
    /**
     * Each test gets a new instance of the class, so these fields start fresh.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UsbManager usbManager = activity.getSystemService(UsbManager.class);
    private final PtpConnectionService service = new PtpConnectionService(activity);
    private final UpgradeUtil upgradeUtil = new UpgradeUtil();
    private volatile PtpCamera started;
    private volatile String event;

    {
        // FakeCamera's fields are static, so they are reset here for each instance.
        FakeCamera.asked.clear();
        FakeCamera.model = "Canon EOS 80D";
        service.setCameraListener(this);
    }

    public void onCameraStarted(Camera camera) {
        started = (PtpCamera) camera;
    }

    public void onNoCameraFound() {
        event = "no camera";
    }

    public void onError(String message) {
        event = message;
    }

    public void onCameraConnected(WirelessCameraInfo cameraInfo) {
        event = "connected";
    }

    public void onPacketReadFailed() {
        event = "read failed";
    }

    /**
     * Up to 500 rounds 10 ms apart, about 5 seconds, running main-looper tasks each round so
     * posted callbacks arrive; the last assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a PTP still-image interface (class 6, subclass 1, protocol 1) with bulk IN 0x81, a
     * second bulk endpoint whose address bit 7 sets its direction, and an interrupt endpoint, then
     * registers it with or without permission.
     */
    private UsbDevice attach(int vendorId, boolean permission, int secondEndpoint) {
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        ptp.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(secondEndpoint, 2, 512, 0),
                new UsbEndpoint(0x83, 3, 8, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{ptp});
        UsbDevice device = new UsbDevice.Builder("usb", vendorId, 1, 0, 0, 0, "", "", "1", new UsbConfiguration[]{
                configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            public String getSerial(String packageName) {
                return "";
            }
        });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Test
    public void canonWithFittingInterfaceStartsAtOnceAndLazyShutdownClosesItsSessionAfterFourSeconds()
            throws Exception {
        // With 0x82 both bulk endpoints are IN, so there is no OUT pipe and the error is expected
        // at once.
        service.initialize(activity, attach(1193, true, 0x82));
        assertEquals("No compatible camera found", event);

        service.initialize(activity, attach(1193, true, 0x02));
        // Waits because the session opens on the camera's worker thread; the name comes from
        // FakeCamera.model through GetDeviceInfo.
        waitFor(() -> started instanceof EosCamera && started.getState() == PtpCamera.State.Active);
        assertEquals("Canon EOS 80D", started.getDeviceName());

        service.lazyShutdown();
        // Advancing the main looper 3999 ms must not yet send CloseSession; one more millisecond
        // reaches 4000 and waitFor covers the worker sending it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertFalse(FakeCamera.asked.contains(FakeCamera.CLOSE_SESSION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> FakeCamera.asked.contains(FakeCamera.CLOSE_SESSION));
    }

    @Test
    public void attachedNikonIsLookedUpAndStartsOnceThePermissionIsGranted() throws Exception {
        // With nothing given and nothing attached, onNoCameraFound is expected.
        service.initialize(activity, (UsbDevice) null);
        assertEquals("no camera", event);

        // Attached without permission, so the lookup has to wait; granting it in the shadow
        // manager and broadcasting the result lets the service go on to start the camera.
        UsbDevice nikon = attach(1200, false, 0x02);
        service.initialize(activity, (UsbDevice) null);
        shadowOf(usbManager).addOrUpdateUsbDevice(nikon, true);
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, nikon).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> started instanceof NikonCamera);
    }

    @Test
    public void wifiCameraStartsAtTheInfosAddressAtTheAccessPointOrOverAHandedOverClient() throws Exception {
        // false makes the fake complete the handshake; the try closes its server socket at the
        // end.
        try (FakePtpIpCamera ignored = new FakePtpIpCamera(false)) {
            service.initialize(activity, new WirelessCameraInfo("127.0.0.1"));
            waitFor(() -> started instanceof EosCamera);
            assertEquals("Canon EOS 80D", started.getDeviceName());
            service.shutdown();
            waitFor(() -> FakeCamera.asked.contains(FakeCamera.CLOSE_SESSION));

            // A null info makes TcpClient dial CAMERA_ADDRESS, and a NikonCamera is expected on
            // this path.
            service.initialize(activity, (WirelessCameraInfo) null);
            waitFor(() -> started instanceof NikonCamera);
            service.shutdown();

            // The test shakes hands itself and hands the connected client over, expecting an
            // EosCamera on it.
            TcpClient client = new TcpClient(new WirelessCameraInfo("127.0.0.1"),
                    CameraScanner.getUIDStatic(activity), false, this);
            waitFor(() -> "connected".equals(event));
            service.initialize(activity, client);
            waitFor(() -> started instanceof EosCamera);
            service.shutdown();
        }
    }

    @Test
    public void cameraHangingUpReachesTheClientsOnPacketReadFailed() throws Exception {
        // true makes the fake close the socket after the request, so the client's readPacket hits
        // end of stream and posts onPacketReadFailed.
        try (FakePtpIpCamera ignored = new FakePtpIpCamera(true)) {
            new TcpClient(new WirelessCameraInfo("127.0.0.1"), CameraScanner.getUIDStatic(activity), false, this);
            waitFor(() -> "read failed".equals(event));
        }
    }

    private static String popup() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startCallsDoneAndGetIsPaidTellsWhetherFullUpgradeWasBought() throws Exception {
        boolean[] done = {false};
        // done is checked without waiting, so start must call the listener before returning;
        // getIsPaid is expected to give 1 with nothing bought and 2 once fullupgrade is owned.
        upgradeUtil.setOnInitListener(() -> done[0] = true);
        upgradeUtil.start(activity);
        assertTrue(done[0]);
        assertEquals(1, upgradeUtil.getIsPaid(activity));

        upgradeUtil.mService.recordPurchase("fullupgrade");
        assertEquals(2, upgradeUtil.getIsPaid(activity));
        upgradeUtil.kill(activity);
    }

    @Test
    public void purchaseLaunchesBuyIntentAndAGoodResultIsThankedUnlessAlreadyOwned() throws Exception {
        // The buy intent must be launched with REQUEST_CODE, and a RESULT_OK carrying
        // fullupgrade's purchase JSON should bring up the thank-you dialog.
        upgradeUtil.startPurchase(false, activity);
        assertEquals(UpgradeUtil.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"fullupgrade\"}");
        upgradeUtil.validate(UpgradeUtil.REQUEST_CODE, Activity.RESULT_OK, bought, activity);
        assertEquals(activity.getString(R.string.thank_you_for_your_purchase), popup());

        // Once lenses is owned, the billing service gives no buy intent and the already-owned
        // message is shown instead.
        upgradeUtil.mService.recordPurchase("lenses");
        upgradeUtil.startPurchaseWithSKU("lenses", activity);
        assertEquals(activity.getString(R.string.already), popup());
    }
}
