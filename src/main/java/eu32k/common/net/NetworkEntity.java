/*
 * Record of one discovered peer: its announcement, liveness, and outgoing connection.
 */
package eu32k.common.net;

import com.esotericsoftware.kryonet.Client;

public class NetworkEntity {
	
	public NetworkInfo info;
	public boolean active=true;
	public long lastSeen;
	public Client client;
	
}
