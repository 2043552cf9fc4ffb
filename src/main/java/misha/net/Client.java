package misha.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.util.ArrayList;

import misha.net.message.Message;
import misha.net.message.MessageType;

/**
 * Each connection runs on its own thread, so listeners are called from that thread, not from the
 * thread that called connectToServer.
 */
public class Client {
	
	private ClientSideConnection csc;

	private int clientID;
	private boolean isConnected = false;
	
	private ArrayList<ClientListener> subscribers = new ArrayList<>();
	
	/**
	 * Adds a ClientListener 
	 * @param subscriber
	 */
	public void addServerListener(ClientListener subscriber) {
		this.subscribers.add(subscriber);
	}
	
	/**
	 * Removes a ClientListener
	 * @param subscriber
	 */
	public void removeServerListener(ClientListener subscriber) {
		this.subscribers.remove(subscriber);
	}
	
	/**
	 * Sends a serialized Message over to the Server
	 * @param string serialized Message
	 */
	public void sendString(String string) {
		System.out.println("This client is sending: " + string);
		if(csc != null) csc.sendData(string);
	}
	
	/**
	 * Sends a Message over to the Server
	 * @param type
	 * @param msg
	 * @param reply
	 */
	public void sendMessage(MessageType type, String msg, String reply) {
		// The sender is tagged with this client's ID, which stays 0 until the server's ID_ASSIGN
		// message has been read.
		this.sendString(new Message(type, "CLIENT#" + this.clientID, msg, System.currentTimeMillis(), reply).toString());
	}
	
	/**
	 * Get this Client's ID
	 * @return clientID
	 */
	public int getClientID() {
		return this.clientID;
	}
	
	/**
	 * Get if this Client is connected to the server
	 * @return isConnected
	 */
	public boolean getIsConnected() {
		return this.isConnected;
	}
	
	/**
	 * Connects to the specified server address/port on a new Thread
	 * @param ip server address
	 * @param port server port
	 */
	public void connectToServer(String ip, int port) {
		new Thread(() -> {
			// The constructor blocks while connecting, and csc is only assigned after it returns,
			// so sendString calls made before then are dropped.
			this.csc = new ClientSideConnection(ip, port);
			csc.run();
		}).start();
	}
	
	/**
	 * Notify the ClientListeners that a Message was received by the Client
	 * @param msg
	 */
	private void messageSubscribers(String msg) {
		System.out.println("This client is received: " + msg);
		for(ClientListener s : subscribers) {
			s.onClientMessageRecieved(msg);
		}
	}
	
	/**
	 * Notify the ClientListeners that the Client disconnected from the server
	 */
	private void onDisconnect() {
		System.out.println("This client got disconnected from the server!");
		for(ClientListener s : subscribers) {
			s.onClientDisconnect();
		}
	}
	
	/**
	 * Notify the ClientListeners that the Client connected to the server
	 */
	private void onConnect() {
		System.out.println("This client was able to connect to the server!");
		for(ClientListener s : subscribers) {
			s.onClientConnect();
		}
	}
	
	/**
	 * Notify the ClientListeners that the Client was unable to connect to the server
	 */
	private void onConnectFail() {
		for(ClientListener s : subscribers) {
			s.onClientConnectFail();
		}
	}
	
	/**
	 * Handles the reading/sending of messages over the socket.
	 */
	private class ClientSideConnection implements Runnable {
		
		private Socket socket;
		private DataInputStream dataIn;
		private DataOutputStream dataOut;
		
		/**
		 * Create the ClientSideConnection
		 * @param ip
		 * @param port
		 */
		public ClientSideConnection(String ip, int port) {
			try {
				socket = new Socket(ip, port);
				// This is set before the streams are opened; if opening them throws, the catch
				// block resets it to false.
				isConnected = true;
				dataIn = new DataInputStream(socket.getInputStream());
				dataOut = new DataOutputStream(socket.getOutputStream());
				System.out.println("This client successfully connected to the server on " + ip + ":" + port);
			} catch(Exception err) {
				isConnected = false;
				System.out.println("There was an error with the socket.");
				err.printStackTrace();
				// This runs on the connection thread; run() then sees isConnected false and skips
				// both onConnect and the read loop.
				onConnectFail();
			}
		}
		
		/**
		 * Notifies the listeners of the connection, then reads Messages until disconnected
		 */
		public void run() {
			if(isConnected) onConnect();
			while(isConnected) revieveData();
		}
		
		/**
		 * Sends a serialized Message over to the Server
		 * @param data serialized Message
		 */
		public void sendData(String... data) {
			if(!isConnected) {
				return;
			}
			try
			{
				// Each string becomes one writeUTF frame with a 2-byte length prefix, so a string
				// longer than 65535 encoded bytes throws and marks the client disconnected.
				for(String s : data) dataOut.writeUTF(s);
			}
			catch(Exception err)
			{
				isConnected = false;
				err.printStackTrace();
			}
		}
		
		/**
		 * Reads the Message the came from the Server (blocking)
		 */
		public void revieveData() {
			if(!isConnected) {
				return;
			}
			
			String data = "";
				
			try{ data = dataIn.readUTF();
			// The ID is stored before listeners see the ID_ASSIGN text. Parse errors are swallowed
			// so that unparseable data still reaches the subscribers.
			try { Message msg = Message.parse(data); if(msg.type == MessageType.ID_ASSIGN) {clientID = Integer.parseInt(msg.message); System.out.println("This client was assigned the id " + clientID);} } catch(Exception e){}
			messageSubscribers(data); }
			catch(Exception err) {
				isConnected = false;
				// Only a clean close (EOF) notifies listeners; any other read error just ends the
				// loop.
				if(err instanceof EOFException) onDisconnect();
				else err.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		Client c = new Client();
		
		// The port matches the one the Server and SessionServer mains listen on.
		c.connectToServer(args.length > 0 ? args[0] : "game-server.example", 25565);
	}
}
