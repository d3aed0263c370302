/*
 * Keeps one process-wide reference to the Application object, captured in onCreate, and holds a
 * USB connection and its two bulk endpoints in plain get/set fields, so code without a Context can
 * reach them through getInstance.
 */
package com.zenlevex.monitor;

import android.app.Application;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Holds the token's connection and bulk endpoints, set by MonitorService and read by JniCallBack.
 */
public class MyApplication extends Application {

	/**
	 * Null until the framework calls onCreate, and getInstance returns it as it is.
	 */
	private static MyApplication instance;

	/**
	 * Each holder starts null and only its own setter changes it.
	 */
	private UsbDeviceConnection mConnection = null;
	private UsbEndpoint bulk_IN = null;
	private UsbEndpoint bulk_OUT = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public UsbDeviceConnection getUsbDeviceConnection() {
		return mConnection;
	}

	public void setUsbDeviceConnection(UsbDeviceConnection connection) {
		mConnection = connection;
	}

	public UsbEndpoint getInUsbEndpoint() {
		return bulk_IN;
	}

	public void setInUsbEndpoint(UsbEndpoint endpoint) {
		bulk_IN = endpoint;
	}

	public UsbEndpoint getOutUsbEndpoint() {
		return bulk_OUT;
	}

	public void setOutUsbEndpoint(UsbEndpoint endpoint) {
		bulk_OUT = endpoint;
	}
}
