package com.zenlevex.monitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Polls for the token and holds the connection state. isInsert marks that a token has been seen,
 * so permission or connect is attempted once per insertion.
 */
@SuppressLint("InlinedApi")
public class MonitorService extends Service {

	private static final String TAG = "OTG";
	private static final String ACTION_USB_PERMISSION = "com.android.example.FT_USB_2003_PERMISSION";
	private static final int k2003ProductID = 0x0807;
	private static final int k2003ARProductID = 0x080a;
	private static final int kMyVendorID = 0x096e;
	private static final int kMyVendorID_HYP = 0x2ccf;

	private volatile boolean isInsert = false;
	private static volatile boolean isConnect = false;
	private volatile boolean polling = true;

	private static AlertDialog.Builder dialog;
	private static AlertDialog aDialog;

	UsbInterface intf = null;
	private static UsbManager mUsbManager;
	MyApplication myApp;
	JniCallBack callBack;
	private static int VendorId = 0x00;
	private static int ProductId = 0x00;
	private static PendingIntent mPermissionIntent;

	public void onCreate() {

		myApp = MyApplication.getInstance();
		callBack = JniCallBack.getInstance();
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);

		// Poll for an attached token every 200 ms until onDestroy ends it
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (polling) {

					findUSBToken();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();

	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent
					.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// A detach is only acted on after a token was seen. A detached token then resets
				// the state and tells the user; other devices are left alone.
				if (isInsert == true) {
					if (device != null
							&& (device.getVendorId() == kMyVendorID || device.getVendorId() == kMyVendorID_HYP)
							&& (device.getProductId() == k2003ARProductID
							|| device.getProductId() == k2003ProductID)) {

						disconnectDevice();
						showDialog();
					}
				}
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				// This lock is on the receiver object, so it does not serialize against the
				// polling thread.
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {
						if(null != device)
							connectDevice(device);
					}
				}
			}
		}
	};

	public int setDevice(UsbDevice device) {

		if (device == null) {
			return 1;
		} else {
			if (mUsbManager.hasPermission(device)) {
				Log.i(TAG, "hasPermission");
				UsbDeviceConnection connection = null;
				// Chooses the first smart-card class interface. If none matches, intf is left as
				// the last interface examined.
				for (int i = 0; i < device.getInterfaceCount(); i++) {

					intf = device.getInterface(i);
					Log.d(TAG, "intf.getInterfaceClass ===== " + intf.getInterfaceClass()); 
					if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {

						break;
					}
				}

				// Each bulk endpoint overwrites the earlier one of the same direction, so the last
				// IN and the last OUT are kept.
				for (int i = 0; i < intf.getEndpointCount(); i++) {
					if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

						if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
							Log.i(TAG, "bulk_IN");
							myApp.setInUsbEndpoint(intf.getEndpoint(i));

						} else {
							Log.i(TAG, "bulk_OUT");
							myApp.setOutUsbEndpoint(intf.getEndpoint(i));

						}
					}

				}
				Log.i(TAG, "End");
				connection = mUsbManager.openDevice(device);

				// The interface is claimed with force, which detaches any kernel driver. If the
				// claim fails, the stored connection is cleared and the opened one closed.
				if (connection != null && connection.claimInterface(intf, true)) {

					myApp.setUsbDeviceConnection(connection);
					Log.i(TAG, "Connection Device");

					return 0;
				} else {
					myApp.setUsbDeviceConnection(null);
					if (connection != null) {
						connection.releaseInterface(intf);
						connection.close();
					}
					return 1;
				}

			} else {
				Log.i(TAG, " not hasPermission");
				return 1;
			}

		}

	}

	public void findUSBToken() {

		UsbDevice device = null;
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();

			// Either product id counts only with one of the token's vendor ids.
			if ((device.getVendorId() == kMyVendorID || device.getVendorId() == kMyVendorID_HYP)
					&& (device.getProductId() == k2003ARProductID
					|| device.getProductId() == k2003ProductID)) {
				// Only the first sighting after a reset triggers work. Later polls skip the device
				// until disconnectDevice clears the flag.
				if (isInsert == false) {

					isInsert = true;

					if (!mUsbManager.hasPermission(device)) // 没有权限就申请
					{
						// The result arrives asynchronously at mUsbReceiver as
						// ACTION_USB_PERMISSION.
						mUsbManager.requestPermission(device, mPermissionIntent);
					} else {
						connectDevice(device);
					}

				}

			}
		}
	}

	public static boolean getIsConnect() {
		return isConnect;

	}

	/**
	 * State is updated only when setDevice returns 0. On failure, isInsert stays true, so polling
	 * will not retry until the device is detached.
	 */
	public void connectDevice(UsbDevice device) {

		if (setDevice(device) == 0) {

			VendorId = device.getVendorId();
			ProductId = device.getProductId();
			callBack.setidVendor(VendorId);
			callBack.setidProduct(ProductId);
			isConnect = true;

		}

	}

	/**
	 * Clears the endpoints and ids, and closes and clears the stored connection, which also
	 * releases its claimed interface.
	 */
	public void disconnectDevice() {

		if (myApp.getUsbDeviceConnection() != null) {
			myApp.getUsbDeviceConnection().close();
			myApp.setUsbDeviceConnection(null);
		}
		isInsert = false;
		isConnect = false;
		myApp.setInUsbEndpoint(null);
		myApp.setOutUsbEndpoint(null);
		callBack.setidVendor(0x00);
		callBack.setidProduct(0x00);

	}

	public void showDialog() {
		dialog = new AlertDialog.Builder(this).setTitle("Messages").setMessage(
				"Key has been removed");

		aDialog = dialog.create();
		// A system-alert window type lets the dialog show from a Service, which has no activity
		// window.
		aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		aDialog.show();
	}

	public void showDialog(String action) {
		dialog = new AlertDialog.Builder(this).setTitle("Messages").setMessage(
				action);
		aDialog = dialog.create();
		aDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		aDialog.show();
	}

	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		Log.i("service", "serivce is stop!!!!!!");
		polling = false;
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

}
