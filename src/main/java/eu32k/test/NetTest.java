/*
 * Swing window that joins the peer network like the MIDI bridge does and shows the latest value
 * received for each of 64 addresses. Incoming NumberValue messages update the array, and the whole
 * text area is then redrawn on the event thread.
 */
package eu32k.test;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import eu32k.common.net.BroadcastAddress;
import eu32k.common.net.PeerToPeerClient;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class NetTest extends JFrame{

	private JTextArea area=new JTextArea(); 
	private float[] values=new float[64];
	
	public NetTest() {
		super("values");		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		setSize(800,600);
		setLocationRelativeTo(null);
		setVisible(true);
		PeerToPeerClient server=null;
		List<BroadcastAddress> addr=PeerToPeerClient.findBroadcastAddresses();
		// If several interfaces match, the last one wins, just as in the MIDI bridge.
		for(BroadcastAddress a:addr){
			if(a.getAddress().getHostAddress().equals(System.getProperty("broadcast", "203.0.113.255"))){
				System.out.println(a);
				server = new PeerToPeerClient(a);
			}
		}
		if(server==null){
			System.err.println("no network interface has the broadcast address "+System.getProperty("broadcast", "203.0.113.255"));
			dispose();
			return;
		}
		server.register(NumberValue.class);
		server.start();
		// Peers connect to this node's server side, so messages they send arrive through this
		// listener.
		server.addListener(new Listener() {

			public void received (Connection connection, Object object) {
			
			
			
			if (object instanceof NumberValue) {
				final NumberValue v=(NumberValue) object;
				
				// Addresses of 64 or more are ignored so they do not index past the array.
				if(v.address<values.length){
					values[v.address]=v.value;
				}
				
				// Swing components must be touched on the event thread. The text is rebuilt from
				// the whole array, one value per line.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						StringBuffer buff=new StringBuffer();
						for(float value:values){
							buff.append(value+"\n");
						}
						area.setText(buff.toString());						
					}
				});				
			}
		}
	});

}
	
	public static void main(String[] args) {
		new NetTest();
	}
}
