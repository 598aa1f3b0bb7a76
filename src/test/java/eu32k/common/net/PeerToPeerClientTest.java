/*
 * Tests PeerToPeerClient by starting several peers in one process on the loopback broadcast
 * address. Each Peer queues the address field of every NumberValue it receives. awaitReached sends
 * repeatedly until each receiver has something, then drains the queues, so the assertions that
 * follow see only their own messages. The tests cover sending to all and by type, rebinding after
 * close, dropping bad UDP announcements, and the list of broadcast addresses.
 */
package eu32k.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import eu32k.test.NumberValue;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Peers in this JVM on loopback only; each test has a start port of its own.
public class PeerToPeerClientTest {

	private static class Peer extends Listener {
		PeerToPeerClient client;
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		Peer(int startPort, int type) throws Exception {
			client = new PeerToPeerClient(new BroadcastAddress("lo", InetAddress.getByName("127.255.255.255")),
					startPort, 200, type);
			client.register(NumberValue.class);
			client.addListener(this);
			client.start();
		}

		public void received(Connection connection, Object object) {
			if (object instanceof NumberValue) {
				// Only the int address field is queued, so assertEquals(1, b.next(...)) compares
				// the boxed Integer with the number given to value().
				received.add(((NumberValue) object).address);
			}
		}

		Object next(long millis) throws InterruptedException {
			// poll gives null on timeout, which the assertNull checks rely on; next(0) returns at
			// once.
			return received.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	private static NumberValue value(int address) {
		NumberValue value = new NumberValue();
		value.address = address;
		return value;
	}

	/** Sends over TCP to all until each of the receivers has one, then empties their queues. */
	private static void awaitReached(Peer sender, Peer... receivers) throws InterruptedException {
		for (Peer receiver : receivers) {
			// Up to 100 tries 100 ms apart, about 10 seconds per receiver, sending until that
			// receiver has something queued.
			for (int i = 0; i < 100 && receiver.received.isEmpty(); i++) {
				sender.client.sendToAllTcp(value(0));
				Thread.sleep(100);
			}
			assertNotNull("peer not reached", receiver.next(0));
		}
		// The pause lets copies of value(0) still in flight arrive before the clear, so a later
		// next() does not pick up a stray 0.
		Thread.sleep(300);
		for (Peer receiver : receivers) {
			receiver.received.clear();
		}
	}

	@Test
	public void peersFindEachOtherAndSendToAll() throws Exception {
		Peer a = new Peer(30000, 1);
		Peer b = new Peer(30000, 1);
		awaitReached(a, b);
		a.client.sendToAllTcp(value(1));
		assertEquals(1, b.next(5000));
		a.client.sendToAllUdp(value(2));
		assertEquals(2, b.next(5000));
		// sendToAll must not loop back to the sender.
		assertNull("a peer reached itself", a.next(500));
	}

	@Test
	public void sendToTypeReachesThatTypeOnly() throws Exception {
		Peer a = new Peer(30100, 1);
		Peer b = new Peer(30100, 2);
		Peer c = new Peer(30100, 1);
		awaitReached(a, b, c);
		a.client.sendToTypeTcp(2, value(1));
		assertEquals(1, b.next(5000));
		a.client.sendToTypeUdp(2, value(2));
		assertEquals(2, b.next(5000));
		// c has type 1, like the sender, so a message for type 2 must not reach it.
		assertNull(c.next(500));
	}

	@Test
	public void closedPeerIsDroppedAndFoundAgain() throws Exception {
		Peer a = new Peer(30200, 1);
		Peer b = new Peer(30200, 1);
		awaitReached(a, b);
		b.client.close();
		Thread.sleep(1000);
		// Binds b again on new ports; the second awaitReached checks that a connects to b once
		// more.
		b.client.bind(30203, 30204);
		awaitReached(a, b);
	}

	/** Serializable, but not an announcement. */
	static class Foreign implements Serializable {
		/**
		 * Set only if the deserializer builds a Foreign and runs its readObject.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	private static void announce(String magic, Object object) throws Exception {
		byte[] announcement = Serializer.serialize(object);
		// 17 is the length of "32k-net-broadcast"; the serialized object follows those bytes.
		byte[] data = new byte[17 + announcement.length];
		System.arraycopy(magic.getBytes(), 0, data, 0, 17);
		System.arraycopy(announcement, 0, data, 17, announcement.length);
		DatagramSocket socket = new DatagramSocket();
		// 30300 is the start port that peers a and b use in badAnnouncementsAreDropped.
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 30300));
		socket.close();
	}

	private static NetworkInfo info(int tcpPort) {
		NetworkInfo info = new NetworkInfo();
		info.tcpPort = tcpPort;
		// The UDP port is the TCP port plus one, matching the decoy's bind(30390, 30391).
		info.udpPort = tcpPort + 1;
		return info;
	}

	private static int clientThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counts live threads named Client, so a client left running after a failed connect
			// raises the count.
			if (thread.getName().equals("Client")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void badAnnouncementsAreDropped() throws Exception {
		final BlockingQueue<Connection> decoyConnections = new LinkedBlockingQueue<Connection>();
		Server decoy = new Server();
		decoy.start();
		decoy.bind(30390, 30391);
		decoy.addListener(new Listener() {
			public void connected(Connection connection) {
				decoyConnections.add(connection);
			}
		});
		Peer a = new Peer(30300, 1);
		Peer b = new Peer(30300, 1);
		awaitReached(a, b);
		int clientThreads = clientThreads();

		// The last letter is uppercase, so the magic does not match; the announcement points at
		// the decoy, which would queue a connection if it were taken.
		announce("32k-net-broadcasT", info(30390));
		// Correct magic, but the body is a Foreign.
		announce("32k-net-broadcast", new Foreign());
		// A valid announcement whose connect must fail; the thread count check covers this case.
		announce("32k-net-broadcast", info(30392)); // nothing listens there
		Thread.sleep(1500);
		assertNull("an announcement without the magic bytes was taken", decoyConnections.poll(0, TimeUnit.MILLISECONDS));
		assertFalse("a class other than NetworkInfo was read", Foreign.read);
		assertEquals("a failed connect left its client thread", clientThreads, clientThreads());
	}

	@Test
	public void broadcastAddressesHaveNoLoopback() {
		for (BroadcastAddress address : PeerToPeerClient.findBroadcastAddresses()) {
			assertFalse(address.toString(), address.getAddress().isLoopbackAddress());
		}
	}
}
