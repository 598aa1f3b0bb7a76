/*
 * Checks that the Midi program turns controller moves into NumberValues for peers. The test starts
 * its own peer on the given broadcast address, feeds the stub controller through a pipe on
 * standard input, and runs Midi.main in a thread. It waits first for a connection, then for one
 * value.
 */
package eu32k.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import eu32k.common.net.BroadcastAddress;
import eu32k.common.net.PeerToPeerClient;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Runs on a test host with -Dbroadcast= its broadcast address (see .ci/run), with the controller of stubs/.
public class MidiTest {

	@Test
	public void controllerMovesGoToPeers() throws Exception {
		String broadcast = System.getProperty("broadcast");
		// When the property is missing, the test is skipped rather than failed.
		assumeNotNull(broadcast);
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		PeerToPeerClient peer = new PeerToPeerClient(new BroadcastAddress("test", InetAddress.getByName(broadcast)));
		peer.register(NumberValue.class);
		peer.addListener(new Listener() {
			public void connected(Connection connection) {
				received.add(connection);
			}

			public void received(Connection connection, Object object) {
				if (object instanceof NumberValue) {
					received.add(object);
				}
			}
		});
		peer.start();

		PipedOutputStream controller = new PipedOutputStream();
		// The stub controller reads System.in when its reader thread runs, so the pipe must be in
		// place before Midi.main starts.
		System.setIn(new PipedInputStream(controller));
		new Thread(new Runnable() {
			public void run() {
				try {
					Midi.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// The first queued item must be the Connection from connected, showing that Midi's peer
		// found this one within 20 seconds.
		assertEquals(true, received.poll(20, TimeUnit.SECONDS) instanceof Connection);
		// Status 192 is a MIDI program change and 176 a control change; here controller 7 has
		// value 100. The test expects the first NumberValue to carry address 7 and the value
		// 100/127, about 0.787.
		controller.write("192 5\n176 7 100\n".getBytes());
		controller.flush();
		NumberValue value = (NumberValue) received.poll(10, TimeUnit.SECONDS);
		assertEquals(7, value.address);
		// A delta of 0 demands exact float equality with 100 / 127f.
		assertEquals(100 / 127f, value.value, 0);
	}
}
