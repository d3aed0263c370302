/*
 * Performs blocking USB bulk transfers, one at a time, because both transfer methods are static
 * and synchronized on the class. Each call fetches the current connection and endpoint from
 * MyApplication, so it uses whatever MonitorService last stored there. The vendor and product ids
 * set on connect are also kept here for the static getters.
 */
package com.zenlevex.monitor;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class JniCallBack {

	private static JniCallBack callBack = new JniCallBack();

	private static UsbDeviceConnection mConnection = null;

	private static UsbEndpoint bulk_IN = null;
	private static UsbEndpoint bulk_OUT = null;

	private static int idVendor = 0;
	private static int idProduct = 0;
	/**
	 * Timeout in milliseconds for each bulkTransfer, so a single transfer may block for up to 100
	 * seconds.
	 */
	private static final int TIMEOUT = 100000;

	public static JniCallBack getInstance() {
		return callBack;
	}

	/*
	 * @return:
	 * success ：return sent data length
	 */
	public static synchronized int sendData(byte[] sendApdu, int sendLen) {

		int len = -1;

		MyApplication myApp = MyApplication.getInstance();
		mConnection = myApp.getUsbDeviceConnection();
		bulk_OUT = myApp.getOutUsbEndpoint();

		len = mConnection.bulkTransfer(bulk_OUT, sendApdu, sendLen, TIMEOUT);

		if (len < 0) {
			return -1;
		}

		return len;
	}

	/*
	 * @return :
	 * success:return received data;
	 */
	public static synchronized byte[] receiveData(int recvlen) {
		byte[] HidPacket_recv = new byte[recvlen];

		MyApplication myApp = MyApplication.getInstance();
		mConnection = myApp.getUsbDeviceConnection();
		bulk_IN = myApp.getInUsbEndpoint();

		clearArray(HidPacket_recv);
		int len = mConnection.bulkTransfer(bulk_IN, HidPacket_recv,
				HidPacket_recv.length, TIMEOUT);
		if (len < 0) {

			return null;
		}

		// Trims the buffer to the bytes actually received: a recvlen of 64 with 10 bytes read
		// gives a 10-byte array.
		byte[] recv = new byte[len];
		System.arraycopy(HidPacket_recv, 0, recv, 0, len);

		return recv;

	}

	/**
	 * This instance setter writes a static field, so the value is shared and is read back through
	 * the static getters.
	 */
	public void setidVendor(int midVendor) {
		idVendor = midVendor;
	}

	public void setidProduct(int midProduct) {
		idProduct = midProduct;
	}

	public static int getidVendor() {
		return idVendor;
	}

	public static int getidProduct() {
		return idProduct;
	}

	public static void clearArray(byte[] arr) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = 0;
		}
	}

}
