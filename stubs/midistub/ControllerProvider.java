// Stand-in for the "EV-XS USB MIDI Controller", a device that no machine here has.
// Once open, each line of standard input (MIDI bytes in decimal, such as "176 7 100")
// goes as one ShortMessage to the receiver of its transmitter.
package midistub;

import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class ControllerProvider extends MidiDeviceProvider {

	private static final MidiDevice.Info info = new MidiDevice.Info("EV-XS USB MIDI Controller", "stand-in",
			"stand-in for the USB MIDI controller", "1") {
	};
	private static final Controller controller = new Controller();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { info };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		// Returns this one device for any info given, while MidiDeviceProvider throws
		// IllegalArgumentException for an info it does not supply.
		return controller;
	}

	private static class Controller implements MidiDevice, Transmitter, Runnable {

		private volatile Receiver receiver;
		private Thread reader;

		@Override
		public synchronized void open() {
			if (reader == null) {
				reader = new Thread(this, "stand-in MIDI controller");
				reader.start();
			}
		}

		@Override
		public void run() {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				try {
					String[] parts = in.nextLine().trim().split("\\s+");
					int[] data = new int[3];
					for (int i = 0; i < parts.length && i < 3; i++) {
						data[i] = Integer.parseInt(parts[i]);
					}
					if (receiver != null) {
						receiver.send(new ShortMessage(data[0], data[1], data[2]), -1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public Transmitter getTransmitter() {
			return this;
		}

		@Override
		public void setReceiver(Receiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public int getMaxReceivers() {
			return 0;
		}

		/**
		 * Empty here, so isOpen stays true and the reader keeps running, whereas a MidiDevice is
		 * closed after close.
		 */
		@Override
		public void close() {
		}

		@Override
		public Info getDeviceInfo() {
			return info;
		}

		@Override
		public Receiver getReceiver() {
			return receiver;
		}

		@Override
		public boolean isOpen() {
			return reader != null;
		}

		@Override
		public long getMicrosecondPosition() {
			return -1;
		}

		@Override
		public int getMaxTransmitters() {
			return 1;
		}

		@Override
		public List<Receiver> getReceivers() {
			return Collections.emptyList();
		}

		@Override
		public List<Transmitter> getTransmitters() {
			return Collections.singletonList((Transmitter) this);
		}
	}
}
