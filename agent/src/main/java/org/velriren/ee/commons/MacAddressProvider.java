package org.velriren.ee.commons;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Reads the hardware address of this machine, written as hexadecimal pairs joined by '-'.
 */
public final class MacAddressProvider {

	private MacAddressProvider() {
	}

	/**
	 * The address of the first interface that is not a loopback and has a hardware address, or
	 * null when there is none.
	 */
	public static String getMacAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements()) {
			NetworkInterface network = interfaces.nextElement();
			if (!network.isLoopback()) {
				String address = getMacAddress(network);
				if (address != null) {
					return address;
				}
			}
		}
		return null;
	}

	public static String getMacAddress(NetworkInterface network) throws SocketException {
		byte[] mac = network.getHardwareAddress();
		if (mac == null || mac.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String.format("%02X", mac[i])).append(i < mac.length - 1 ? "-" : "");
		}
		return sb.toString();
	}
}
