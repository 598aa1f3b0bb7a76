/*
 * Checks that the NetTest window shows the values that peers send. The test reads the JTextArea at
 * index 0 of the content pane and sends NumberValues over TCP from its own peer. It polls until
 * the text shows one line per address, 0 to 63.
 */
package eu32k.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import eu32k.common.net.BroadcastAddress;
import eu32k.common.net.PeerToPeerClient;

import java.net.InetAddress;

import javax.swing.JTextArea;

import org.junit.Test;

// Runs on a test host with -Dbroadcast= its broadcast address (see .ci/run).
public class NetTestTest {

	private static void send(PeerToPeerClient peer, int address, float value) {
		NumberValue numberValue = new NumberValue();
		numberValue.address = address;
		numberValue.value = value;
		peer.sendToAllTcp(numberValue);
	}

	private static void awaitText(JTextArea area, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !area.getText().equals(text); i++) {
			Thread.sleep(100);
		}
		assertEquals(text, area.getText());
	}

	@Test
	public void windowShowsTheValuesThatPeersSend() throws Exception {
		String broadcast = System.getProperty("broadcast");
		assumeNotNull(broadcast);
		NetTest netTest = new NetTest();
		// The cast assumes the first content component is the text area; anything else throws
		// ClassCastException.
		JTextArea area = (JTextArea) netTest.getContentPane().getComponent(0);
		assertEquals("values", netTest.getTitle());

		PeerToPeerClient peer = new PeerToPeerClient(new BroadcastAddress("test", InetAddress.getByName(broadcast)));
		peer.register(NumberValue.class);
		peer.start();
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			// 64 lines: index 3 holds 0.5, index 63 holds 0.25, and all others 0.0.
			expected.append(i == 3 ? "0.5\n" : i == 63 ? "0.25\n" : "0.0\n");
		}
		for (int i = 0; i < 100 && !area.getText().equals(expected.toString()); i++) {
			// Sends again on each try, since the window's peer may not have connected yet.
			send(peer, 3, 0.5f);
			send(peer, 63, 0.25f);
			Thread.sleep(100);
		}
		assertEquals(expected.toString(), area.getText());

		// Address 64 is one past the last line, and the expected text below shows it changes
		// nothing.
		send(peer, 64, 1f);
		send(peer, 0, 0.75f);
		awaitText(area, "0.75" + expected.substring(3));
	}
}
