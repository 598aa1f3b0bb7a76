/*
 * Discovers peers on a LAN and opens a Kryonet connection to each one. It acts as a Kryonet server
 * and also holds one client per peer. start opens a multicast socket on startPort and binds the
 * server on the next free port pair. It then runs two loops: a receive thread that reads
 * announcements and connects to new peers, and a scheduled task that prunes stale peers and
 * broadcasts this node's own NetworkInfo. knownEntities is shared by these threads and the send
 * methods, and every access locks on the map.
 */
package eu32k.common.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PeerToPeerClient extends Server{

	/**
	 * Prefix that marks a datagram as a discovery announcement; packets without it are dropped.
	 */
	private static final byte[] magicBytes = "32k-net-broadcast".getBytes();

	private int startPort = 31337;
	private long broadcastInterval = 2000;
	private NetworkInfo info = new NetworkInfo();
	/**
	 * Peers keyed by their announced ID, so repeated announcements update one entry.
	 */
	private Map<Long,NetworkEntity> knownEntities = new HashMap<Long,NetworkEntity>();
	private MulticastSocket socket;

	private List<BroadcastAddress> broadcastAddresses=new ArrayList<BroadcastAddress>();
	private List<Class<?>> classesToRegister=new ArrayList<Class<?>>();

	public PeerToPeerClient(BroadcastAddress broadcastAddress){
		broadcastAddresses.add(broadcastAddress);
	}
	public PeerToPeerClient(List<BroadcastAddress> broadcastAddresses){
		this.broadcastAddresses=broadcastAddresses;
	}

	public PeerToPeerClient(BroadcastAddress broadcastAddress,int type) {
		broadcastAddresses.add(broadcastAddress);
		info.type=type;
	}
	public PeerToPeerClient(List<BroadcastAddress> broadcastAddresses,int type) {
		this.broadcastAddresses=broadcastAddresses;
		info.type=type;
	}

	public PeerToPeerClient(BroadcastAddress broadcastAddress, int startPort,
			long broadcastInterval,int type) {
		broadcastAddresses.add(broadcastAddress);
		this.startPort = startPort;
		this.broadcastInterval = broadcastInterval;
		info.type=type;
	}
	public PeerToPeerClient(List<BroadcastAddress> broadcastAddresses, int startPort,
			long broadcastInterval,int type) {
		this.broadcastAddresses=broadcastAddresses;
		this.startPort = startPort;
		this.broadcastInterval = broadcastInterval;
		info.type=type;
	}


	/**
	 * Call register for every message class before this, because clients created for new peers
	 * only get the classes registered so far.
	 */
	public void start(){
		try {
			socket = new MulticastSocket(startPort);
			// 0x10 is the IP type-of-service low-delay bit.
			socket.setTrafficClass(0x10);
			socket.setReuseAddress(true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		initKryonet();

		//receive thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks in socket.receive until a datagram arrives; exceptions are printed inside
				// receive, so the loop keeps running.
				while(true){
					receive();
				}
			}
		}).start();

		//send thread
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		// The first run happens immediately, so the node announces itself as soon as it starts.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				updateList();
				broadcast();
			}
		}, 0, this.broadcastInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Holds the map lock while sending, so receive and updateList cannot add or remove peers
	 * mid-iteration.
	 */
	public void sendToTypeTcp(int type,Object object){

		synchronized (knownEntities) {			
			for(NetworkEntity entity:knownEntities.values()){
				if(entity.info.type==type){
					entity.client.sendTCP(object);
				}
			}
		}


	}

	public void sendToAllTcp(Object object){
		synchronized (knownEntities) {
			for(NetworkEntity entity:knownEntities.values()){
				entity.client.sendTCP(object);
			}
		}
	}

	public void sendToTypeUdp(int type,Object object){
		synchronized (knownEntities) {			
			for(NetworkEntity entity:knownEntities.values()){
				if(entity.info.type==type){
					entity.client.sendUDP(object);
				}
			}
		}


	}

	public void sendToAllUdp(Object object){
		synchronized (knownEntities) {
			for(NetworkEntity entity:knownEntities.values()){
				entity.client.sendUDP(object);
			}
		}
	}

	/**
	 * Kryo assigns IDs in registration order, so every peer must register the same classes in the
	 * same order.
	 */
	public void register(Class<?> clazz) {
		classesToRegister.add(clazz);
		getKryo().register(clazz);
	}

	private void initKryonet(){
		// Starts the server's update thread before binding.
		super.start();
		// Tries consecutive TCP/UDP pairs, e.g. with startPort 31337: 31338/31339, then
		// 31340/31341, up to 31400/31401, which is 32 attempts. It stops at the first pair that
		// binds.
		for(int i=startPort+1;i<startPort+64;i+=2){
			try {
				info.tcpPort=i;
				info.udpPort=i+1;
				this.bind(info.tcpPort,info.udpPort);
			} catch (IOException e) {
				continue;
			}
			break;
		}
	}

	private void receive() {
		byte[] dataBuffer = new byte[512];
		DatagramPacket datagramPacket = new DatagramPacket(dataBuffer,
				dataBuffer.length);
		try {
			socket.receive(datagramPacket);

			if (datagramPacket.getData().length <= magicBytes.length) {
				return;
			}

			if (!Arrays.equals(Arrays.copyOfRange(datagramPacket.getData(), 0,
					magicBytes.length), magicBytes)) {
				return;
			}
			byte[] data = Arrays.copyOfRange(datagramPacket.getData(),
					magicBytes.length, datagramPacket.getData().length);

			NetworkInfo otherInfo = (NetworkInfo) Serializer
					.deserialize(data);

			// Broadcasts go to startPort, where this node also listens, so its own announcements
			// arrive here and are skipped.
			if(otherInfo.ID==info.ID){
				return;
			}

			boolean newEntityFound=false;
			// update Databas of known Entities
			synchronized (knownEntities) {
				NetworkEntity entity=knownEntities.get(otherInfo.ID);
				if(entity==null){
					entity=new NetworkEntity();
					entity.info=otherInfo;
					entity.client=new Client();
					for(Class<?> clazz:classesToRegister){
						entity.client.getKryo().register(clazz);
					}					
					entity.client.start();
					try {
						// Connects to the sender's IP with the ports it announced, waiting up to
						// 1000 ms.
						entity.client.connect(1000,datagramPacket.getAddress(),otherInfo.tcpPort,otherInfo.udpPort);
					} catch (IOException e) {
						// a stop that comes before the update thread runs is undone by it
						do {
							entity.client.stop();
							entity.client.getUpdateThread().join(250);
						} while (entity.client.getUpdateThread().isAlive());
						// The outer catch prints the failure. The peer is not stored, so its next
						// announcement retries the connection.
						throw e;
					}
					knownEntities.put(otherInfo.ID, entity);
					newEntityFound=true;
				}
				// Refreshing lastSeen on every announcement keeps the peer from being pruned.
				entity.active=true;
				entity.lastSeen=System.currentTimeMillis();
			}

			// Answers a new peer at once, so it learns of this node without waiting a full
			// interval.
			if(newEntityFound){
				broadcast();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void broadcast(){
		for(BroadcastAddress address:broadcastAddresses){
			try {
				byte[] infoArray = Serializer.serialize(info);
				byte[] combined = new byte[magicBytes.length + infoArray.length];

				System.arraycopy(magicBytes, 0, combined, 0, magicBytes.length);
				System.arraycopy(infoArray, 0, combined, magicBytes.length,
						infoArray.length);

				DatagramPacket datagramPacket = new DatagramPacket(combined,
						combined.length);
				datagramPacket.setAddress(address.getAddress());
				// Targets startPort, the discovery port all peers share, rather than their Kryonet
				// ports.
				datagramPacket.setPort(startPort);
				socket.send(datagramPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void updateList(){
		synchronized (knownEntities) {
			List<NetworkEntity> entitiesToRemove = new ArrayList<NetworkEntity>();
			for(NetworkEntity entity:knownEntities.values()){
				long timeDifference=System.currentTimeMillis()-entity.lastSeen;
				// A peer is dropped if silent for over five intervals (10000 ms with the default
				// 2000) or if its client has disconnected.
				if(timeDifference>broadcastInterval*5 || !entity.client.isConnected()){
					entitiesToRemove.add(entity);
				}
			}
			// Removal happens in a second loop because removing from the map while iterating its
			// values would throw ConcurrentModificationException.
			for(NetworkEntity entity:entitiesToRemove){
				entity.client.stop();
				knownEntities.remove(entity.info.ID);
			}
		}
	}
	
	/**
	 * Collects the broadcast address of every non-loopback interface. Addresses without one, such
	 * as IPv6, are skipped. On a SocketException it returns whatever was gathered so far.
	 */
	public static List<BroadcastAddress> findBroadcastAddresses() {
          List<BroadcastAddress> adresses=new ArrayList<BroadcastAddress>();
		Enumeration<NetworkInterface> interfaces;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback())
					continue;
				for (InterfaceAddress interfaceAddress : networkInterface
						.getInterfaceAddresses()) {
					InetAddress broadcast = interfaceAddress.getBroadcast();
					if (broadcast == null)
						continue;
					adresses.add(new BroadcastAddress(networkInterface.getDisplayName(), broadcast));
				}
			}
		} catch (SocketException s) {
			s.printStackTrace();
		}
		return adresses;
	}
}
