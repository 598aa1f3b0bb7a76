/*
 * Announcement each peer serializes into its discovery broadcast, carrying a random ID, caller-set
 * type, and bound ports.
 */
package eu32k.common.net;

import java.io.Serializable;
import java.util.Random;

public class NetworkInfo implements Serializable{
	
	private static final long serialVersionUID = -8103901715544943714L;
	public long ID = new Random().nextLong();
	public int type;
	public int tcpPort;
	public int udpPort;
}
