/*
 * Pairs a display name with an InetAddress; toString gives the name and the dotted address, and
 * getAddress the address alone.
 */
package eu32k.common.net;

import java.net.InetAddress;

public class BroadcastAddress {

	private String name;
	private InetAddress address;

	public BroadcastAddress(String name, InetAddress address) {
		this.name = name;
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return name + " " + address.getHostAddress();
	}
}
