/*
 * Stand-in for the USB token, a device that is not rebuilt here: a Robolectric shadow of the
 * token's UsbDeviceConnection. Bytes written to a bulk OUT endpoint are kept; a read on a bulk IN
 * endpoint answers with them, and with nothing kept it fails as a timed-out read does.
 */
package com.zenlevex.monitor.token;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowTokenConnection extends ShadowUsbDeviceConnection {

	private byte[] kept = new byte[0];

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			kept = Arrays.copyOf(kept, kept.length + length);
			System.arraycopy(buffer, 0, kept, kept.length - length, length);
			return length;
		}
		// The timeout is ignored: an empty read fails at once, without waiting.
		if (kept.length == 0) {
			return -1;
		}
		int len = Math.min(length, kept.length);
		System.arraycopy(kept, 0, buffer, 0, len);
		kept = Arrays.copyOfRange(kept, len, kept.length);
		return len;
	}
}
