/*
 * Robolectric tests that drive MonitorService the way the system would: devices are added to or
 * removed from a shadow UsbManager, permission answers and detaches arrive as broadcasts, and
 * waitFor lets the service's polling catch up. setUp starts the service through
 * OTGPassToKen.initOTGToken and builds it from the recorded start intent. Tests then check state
 * that outlives a single test: the recorded permission requests, the OTGPassToKen connect flag,
 * the JniCallBack ids and the MyApplication endpoints. That is why setUp clears the requests and
 * teardown disconnects.
 */
package com.zenlevex.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The test plays the app and the system. Each test ends with the token disconnected and its service
 * destroyed, which ends its polling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MonitorServiceTest.ShadowAskedUsbManager.class)
public class MonitorServiceTest {

	/**
	 * Must match the action the service's receiver filters on. The first test checks that filter,
	 * and answerPermission broadcasts this action.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.FT_USB_2003_PERMISSION";

	/** Records the permission requests that the system would show to the user. */
	@Implements(UsbManager.class)
	public static class ShadowAskedUsbManager extends ShadowUsbManager {
		/**
		 * Static because Robolectric creates shadow instances itself. Copy-on-write because the
		 * service's polling adds entries while the test thread reads them in waitFor.
		 */
		static final List<UsbDevice> asked = new CopyOnWriteArrayList<>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			// Only records the request, so no dialog and no answer follow. Tests answer by hand
			// with answerPermission.
			asked.add(device);
		}
	}

	private Application app;
	private UsbManager usbManager;
	private Intent started;
	private ServiceController<MonitorService> controller;
	private MonitorService service;
	private UsbDevice token;

	@Before
	public void setUp() {
		// The static list outlives each test, so without this a request from an earlier test would
		// be counted again.
		ShadowAskedUsbManager.asked.clear();
		app = RuntimeEnvironment.getApplication();
		usbManager = app.getSystemService(UsbManager.class);
		token = device("/dev/bus/usb/001/002", 0x096e, 0x0807);
		OTGPassToKen.initOTGToken(app);
		// Robolectric only records the start intent, so the service is built from it here, and
		// create() runs its onCreate.
		started = shadowOf(app).getNextStartedService();
		controller = Robolectric.buildService(MonitorService.class, started).create();
		service = controller.get();
	}

	@After
	public void destroyService() {
		// Resets the static connect flag, ids and endpoints so the next test begins with no token.
		service.disconnectDevice();
		// The finalizeOTGToken test has already destroyed the controller and emptied the
		// receivers, so destroy is skipped then.
		if (!shadowOf(app).getRegisteredReceivers().isEmpty()) {
			controller.destroy();
		}
	}

	private static UsbDevice device(String name, int vendorId, int productId) {
		// One smart-card class interface with two 64-byte bulk endpoints. Address 0x81 has the IN
		// direction bit set and 0x02 is OUT, which aTokenWithPermissionIsConnected checks by
		// direction.
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CSCID, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new UsbInterface[] { intf });
		// The token is vendor 0x096e, product 0x0807. Other tests change one of the two ids to
		// make a device that is not the token.
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "token", "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	private static void waitFor(BooleanSupplier state) throws InterruptedException {
		// Up to 50 checks 100 ms apart, about 5 seconds. A state that never arrives then fails the
		// assertion instead of hanging the test.
		for (int i = 0; i < 50 && !state.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(state.getAsBoolean());
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Runs queued main-looper work so the receiver has handled the intent before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerPermission(boolean granted) {
		// The shadow's permission is updated before the broadcast, so what the service reads from
		// the manager agrees with the extra.
		shadowOf(usbManager).addOrUpdateUsbDevice(token, granted);
		broadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, token)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	private void connect() throws InterruptedException {
		shadowOf(usbManager).addOrUpdateUsbDevice(token, true);
		// Connecting is left to the service's polling, which finds the permitted device on its
		// own.
		waitFor(OTGPassToKen::getIsConnect);
	}

	@Test
	public void initOTGTokenStartsTheServiceThatRegistersTheUsbReceiver() {
		assertTrue(app instanceof MyApplication);
		assertEquals(app, MyApplication.getInstance());
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
				r -> r.getIntentFilter().hasAction(ACTION_USB_PERMISSION)
						&& r.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)));
	}

	@Test
	public void aTokenWithoutPermissionIsAskedForOnce() throws InterruptedException {
		shadowOf(usbManager).addOrUpdateUsbDevice(token, false);
		waitFor(() -> ShadowAskedUsbManager.asked.size() == 1);
		// A second scan after the first request must not ask again, so asked stays a one-element
		// list.
		service.findUSBToken();
		assertEquals(List.of(token), ShadowAskedUsbManager.asked);
		assertFalse(OTGPassToKen.getIsConnect());
	}

	@Test
	public void permissionGrantedConnectsAndRefusedDoesNotAskAgain() throws InterruptedException {
		shadowOf(usbManager).addOrUpdateUsbDevice(token, false);
		waitFor(() -> ShadowAskedUsbManager.asked.size() == 1);
		answerPermission(false);
		// After a refusal a scan still neither connects nor asks a second time.
		service.findUSBToken();
		assertFalse(OTGPassToKen.getIsConnect());
		assertEquals(1, ShadowAskedUsbManager.asked.size());

		answerPermission(true);
		// A grant connects during the broadcast itself, with no wait needed.
		assertTrue(OTGPassToKen.getIsConnect());
	}

	@Test
	public void aTokenWithPermissionIsConnected() throws InterruptedException {
		connect();
		MyApplication myApp = MyApplication.getInstance();
		assertNotNull(myApp.getUsbDeviceConnection());
		assertEquals(UsbConstants.USB_DIR_IN, myApp.getInUsbEndpoint().getDirection());
		assertEquals(UsbConstants.USB_DIR_OUT, myApp.getOutUsbEndpoint().getDirection());
		assertEquals(0x096e, JniCallBack.getidVendor());
		assertEquals(0x0807, JniCallBack.getidProduct());
		// A device that already has permission is opened without any request.
		assertTrue(ShadowAskedUsbManager.asked.isEmpty());
	}

	@Test
	public void devicesThatAreNotTheTokenAreLeftAlone() throws InterruptedException {
		// Wrong vendor with permission, then wrong product without: neither is opened, and neither
		// is asked about.
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x0807), true);
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x096e, 0x0001), false);
		service.findUSBToken();
		assertFalse(OTGPassToKen.getIsConnect());
		assertTrue(ShadowAskedUsbManager.asked.isEmpty());

		connect();
		assertEquals(0x096e, JniCallBack.getidVendor());
	}

	@Test
	public void sendDataWritesToTheToken() throws InterruptedException {
		connect();
		// The count returned follows the length argument, 3, not the array size, 4.
		assertEquals(3, JniCallBack.sendData(new byte[] { 1, 2, 3, 4 }, 3));
	}

	@Test
	public void receiveDataGivesJustTheBytesReceivedAndNullOnAFailedRead() throws InterruptedException {
		connect();
		// Nothing has been written yet, so the read fails and null comes back.
		assertNull(JniCallBack.receiveData(64));
		JniCallBack.sendData(new byte[] { 0x00, (byte) 0xA4, 0x04 }, 3);
		// A 64-byte read after a 3-byte write yields an array of exactly 3 bytes.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xA4, 0x04 }, JniCallBack.receiveData(64));
	}

	@Test
	public void removingTheTokenDisconnectsItAndTellsTheUser() throws InterruptedException {
		connect();
		// A detach for another device must leave the connection, endpoints and dialogs untouched.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device("/dev/bus/usb/001/003", 0x1234, 0x0001)));
		assertTrue(OTGPassToKen.getIsConnect());
		assertNotNull(MyApplication.getInstance().getInUsbEndpoint());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The device is removed from the manager before the detach, so the manager's list agrees
		// with the broadcast.
		shadowOf(usbManager).removeUsbDevice(token);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, token));
		MyApplication myApp = MyApplication.getInstance();
		assertFalse(OTGPassToKen.getIsConnect());
		assertNull(myApp.getInUsbEndpoint());
		assertNull(myApp.getOutUsbEndpoint());
		assertEquals(0, JniCallBack.getidVendor());
		assertEquals(0, JniCallBack.getidProduct());
		assertEquals("Key has been removed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Connecting again shows polling survives the removal.
		connect();
	}

	@Test
	public void aDetachBeforeAnyTokenIsIgnored() {
		// With no token connected a detach shows no dialog.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, token));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPermissionAnswerWithoutADeviceIsIgnored() throws InterruptedException {
		shadowOf(usbManager).addOrUpdateUsbDevice(token, false);
		waitFor(() -> ShadowAskedUsbManager.asked.size() == 1);
		shadowOf(usbManager).addOrUpdateUsbDevice(token, true);
		// The intent lacks EXTRA_DEVICE, so it must not connect even though the shadow now grants
		// permission.
		broadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertFalse(OTGPassToKen.getIsConnect());
	}

	@Test
	public void finalizeOTGTokenStopsTheServiceThatUnregistersItsReceiverAndStopsPolling()
			throws InterruptedException {
		OTGPassToKen.finalizeOTGToken();
		assertEquals(MonitorService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Stopping is only recorded, so the service is destroyed here by hand to run its teardown.
		controller.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		shadowOf(usbManager).addOrUpdateUsbDevice(token, false);
		// A device without permission appears and polling gets time to run; an empty list then
		// shows polling has ended.
		Thread.sleep(600);
		assertTrue(ShadowAskedUsbManager.asked.isEmpty());
	}

	@Test
	public void showDialogShowsAMessagesDialog() {
		// The no-argument form uses the title Messages and the removal message.
		service.showDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Messages", shadowOf(dialog).getTitle().toString());
		assertEquals("Key has been removed", shadowOf(dialog).getMessage().toString());

		service.showDialog("Token locked");
		assertEquals("Token locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
