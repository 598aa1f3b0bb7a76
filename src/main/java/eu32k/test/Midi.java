/*
 * Bridges a MIDI controller to the peer network. It picks the interface whose broadcast address
 * matches the "broadcast" system property and starts a PeerToPeerClient on it. It then attaches a
 * receiver to the device with a specific name. Each three-byte MIDI message is turned into a
 * NumberValue and sent to every peer over TCP.
 */
package eu32k.test;

import eu32k.common.net.BroadcastAddress;
import eu32k.common.net.PeerToPeerClient;

import java.io.IOException;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

public class Midi {

	public static PeerToPeerClient server;

	public static void main(String[] args) throws InterruptedException,
			MidiUnavailableException, IOException {

		List<BroadcastAddress> addr=PeerToPeerClient.findBroadcastAddresses();

		for(final BroadcastAddress a:addr){

			// If several interfaces match, the last one wins.
			if(a.getAddress().getHostAddress().equals(System.getProperty("broadcast", "203.0.113.255"))){
				System.out.println(a);
				server= new PeerToPeerClient(a);
			}
		}
		if(server==null){
			System.err.println("no network interface has the broadcast address "+System.getProperty("broadcast", "203.0.113.255"));
			return;
		}

		server.register(NumberValue.class);
		server.start();

		final NumberValue numberValue=new NumberValue();


		MidiDevice.Info[]infos=MidiSystem.getMidiDeviceInfo();
		for(MidiDevice.Info info:infos){
			MidiDevice device = MidiSystem.getMidiDevice(info);
			device.close();
		}

		for(MidiDevice.Info info:infos){
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);

				
				// Only the device with this exact name is used; all others are skipped.
				if(info.getName().equals("EV-XS USB MIDI Controller")){
					if(device.getMaxReceivers()<0){
						continue;
					}
				}else{
					continue;
				}

				Transmitter trans = device.getTransmitter();

				Receiver rec = new Receiver() {

					@Override
					public void send(MidiMessage msg, long time) {
						byte[]data=msg.getMessage();
						// Only three-byte messages are forwarded; shorter or longer ones are
						// ignored.
						if(data.length!=3){
							return;
						}

						int addr=data[1];
						// Maps the 0–127 data byte to 0..1, e.g. 64 becomes about 0.504.
						float value=data[2]/127f;
						
						numberValue.address=addr;
						numberValue.value=value;
						// The same NumberValue instance is reused and overwritten for each
						// message.
						server.sendToAllTcp(numberValue);
					}

					@Override
					public void close() {
					}
				};

				trans.setReceiver(rec);
				device.open();

				
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Thread.sleep(10000);
	}

}
