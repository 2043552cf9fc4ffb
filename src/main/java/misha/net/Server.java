package misha.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import misha.net.message.Message;
import misha.net.message.MessageType;

public class Server {
	
	/**
	 * Shared by every Server in the process and never decremented.
	 */
	private static int totalClients = 0;
	
	/**
	 * Counts accepted connections and is never decremented on disconnect. It also supplies client
	 * IDs, so the first client is 1, the second 2, and so on.
	 */
	public int numClients = 0;
	private ServerSocket server;
	/**
	 * Copy-on-write, so broadcasts iterate a snapshot while the accept thread appends. Connections
	 * are never removed, and closed ones stay in the list.
	 */
	private CopyOnWriteArrayList<ServerSideConnection> clients = new CopyOnWriteArrayList<>();
	/**
	 * Read from every client thread and from the accept thread.
	 */
	private ArrayList<ServerListener> subscribers;
	
	/**
	 * Creates a Server
	 * @param port 
	 * @param numConnections max clients to connect (-1 for unlimited)
	 */
	public Server(int port, int numConnections) {
		try {
			// Created before the socket is opened, so adding listeners still works if binding the
			// port fails.
			this.subscribers = new ArrayList<>();
			this.server = new ServerSocket(port);
			// Accepting starts right away, so clients accepted before a listener is added are
			// never reported to it.
			new Thread(() -> waitForConnections(numConnections)).start();
		} catch(Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Adds a ServerListener 
	 * @param sub
	 */
	public void addServerListener(ServerListener sub) {
		this.subscribers.add(sub);
	}
	
	/**
	 * Removes a ServerListener
	 * @param sub
	 */
	public void removeServerListener(ServerListener sub) {
		this.subscribers.remove(sub);
	}
	
	/**
	 * Notify the ServerListeners that a Message was received from a Client
	 * @param client
	 * @param msg
	 */
	private void onMessage(ServerSideConnection client, String msg) {
		for(ServerListener s : this.subscribers) {
			s.onServerMessageRecieved(this, client, msg);
		}
	}
	
	/**
	 * Notify the ServerListeners that the Server connected to a Client
	 * @param client
	 */
	private void onConnect(ServerSideConnection client) {
		for(ServerListener s : this.subscribers) {
			s.onNewClientConnect(this, client);
		}
	}
	
	/**
	 * Notify the ServerListeners that the Server disconnected to a Client
	 * @param client
	 */
	private void onDisconnect(ServerSideConnection client) {
		for(ServerListener s : this.subscribers) {
			s.onClientDisconnect(this, client);
		}
	}
	
	/**
	 * Get all the Clients that have connected
	 * @return ServerSideConnections array of this server's Clients
	 */
	public ServerSideConnection[] getClients() {
		// a trick to convert the list into an array of the
		// correct size and type
		return clients.toArray(new ServerSideConnection[clients.size()]);
	}
	
	/**
	 * This runs in a new Thread to continuously look for clients
	 * @param numConnections
	 */
	private void waitForConnections(int numConnections) {
		
		Socket socket = null;
		try {
			
			// A limit of -1 means no limit and 0 accepts nobody. With a limit of 3, the thread
			// exits after the third accept, even if earlier clients have already left.
			while (numConnections == -1 || numClients < numConnections) {
				socket = server.accept();

				numClients++;
				totalClients++;
				System.out.println("Client#" + numClients + " has connected to the server!");

				// creates an object of the innerclass
				// and passes the new socket into it
				ServerSideConnection ssc = new ServerSideConnection(socket, numClients);

				// adds the new connection to our arraylist of connections
				clients.add(ssc);

				// creates a seperate thread using the run method to
				// send/recieve data to/from client
				Thread thread = new Thread(ssc);

				// The read thread starts before onNewClientConnect, so a client's first messages
				// can reach listeners before the connect event does.
				thread.start();
				this.onConnect(ssc);
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Get the number of clients that have connected to this server
	 * @return numClients
	 */
	public int getNumClients() {
		return this.numClients;
	}
	
	/**
	 * Broadcasts a serialized Message to all connected CLients from the Server
	 * @param msg serialized Message
	 */
	public void sendClientsString(String msg) {
		// Connections that are already closed are skipped inside sendClientString.
		for(ServerSideConnection ssc : this.clients) {
			ssc.sendClientString(msg);
		}
	}
	
	/**
	 * Create and send a Message that is sent from the Server to all connected Clients
	 * @param type MessageType of this broadcast
	 * @param message content message for this broadcast
	 * @param reply optional serialized Message this is a reply to. If not a reply, use null.
	 */
	public void sendClientsMessage(MessageType type, String message, String reply) {
		for(ServerSideConnection ssc : this.clients) {
			// Each recipient gets its own freshly built Message, so timestamps can differ between
			// recipients.
			ssc.sendClientString(new Message(type, "SERVER", message, System.currentTimeMillis(), reply).toString());
		}
	}
	
	/**
	 * Get the total number of clients that have connected to any server on this application instance
	 * @return totalClients
	 */
	public static int getTotalClients() {
		return Server.totalClients;
	}

	/**
	 * This server side connection keeps track of information about the client
	 * on the server side
	 *
	 */
	protected class ServerSideConnection implements Runnable {
		private Socket socket;
		private DataInputStream dataIn;
		private DataOutputStream dataOut;
		/**
		 * Equals the accept order (numClients after the increment).
		 */
		public final int clientID; // this is created when someone joins to identify the client
		private boolean isConnected = true;

		/**
		 * Construct a ServerSideConnection from a Socket. Automatically sends an ID_ASSIGN MessageType to the new Client
		 */
		public ServerSideConnection(Socket s, int ID) {
			socket = s;
			clientID = ID;

			try {
				dataIn = new DataInputStream(socket.getInputStream());
				dataOut = new DataOutputStream(socket.getOutputStream());
				// Sent on the accept thread before the connection joins the client list, so the
				// new client gets its ID before any broadcast.
				this.sendClientMessage(MessageType.ID_ASSIGN, "" + clientID, null);
			} catch (Exception err) {
				isConnected = false;
				err.printStackTrace();
			}
		}

		public void run() {
			/*
			 * sits in a loop and reads input from the client until it disconnects,
			 * passing each message on to the ServerListeners
			 */
			while (isConnected) {
				String msg = this.readDataFromClient();
				// A failed read returns null, and empty strings are never passed on.
				if (isConnected && msg != null && msg.length() > 0) {
					Server.this.onMessage(this, msg);
				}
			}
		}
		
		/**
		 * Read data from the underlying Client
		 * @return serialized Message
		 */
		private String readDataFromClient() {
			String result = null;
			try {
				result = dataIn.readUTF();
			} catch (Exception ex) {
				isConnected = false;
				// Only EOF counts as a disconnect for listeners; other errors end the loop without
				// any callback.
				if (ex instanceof EOFException) {
					Server.this.onDisconnect(this);
				} else {
					System.out.println("There was an error while trying to get data from client #" + clientID);
					ex.printStackTrace();
				}
			}

			return result;
		}
		
		/**
		 * Sends a serialized Message directly to this Client
		 * @param data serialized Message
		 */
		public void sendClientString(String data) {
			if (!isConnected)
				return;

			try {
				System.out.println("Sending to Client#" + this.clientID + ": " + data);
				// writeUTF refuses strings longer than 65535 encoded bytes, which throws and marks
				// this connection closed.
				dataOut.writeUTF(data);
				dataOut.flush();
			} catch (Exception err) {
				isConnected = false;
				System.out.println("There was an error while trying to send data to Client#" + this.clientID);
				err.printStackTrace();
			}
		}
		
		/**
		 * Create and send a Message that is sent from the Server to this Clients
		 * @param type MessageType of this broadcast
		 * @param message content message for this broadcast
		 * @param reply optional serialized Message this is a reply to. If not a reply, use null.
		 */
		public void sendClientMessage(MessageType type, String message, String reply) {
			this.sendClientString(new Message(type, "SERVER", message, System.currentTimeMillis(), reply).toString());
		}
	}
	
	public static void main(String[] args) {
		// -1 means no limit on connections.
		Server server = new Server(25565, -1);
		server.addServerListener(new ServerListener() {
			
			@Override
			public void onServerMessageRecieved(Server s, ServerSideConnection ssc, String msg) {
				Message parsedMessage = Message.parse(msg);
				// Chat messages are echoed to every client, including the sender.
				if(parsedMessage.type == MessageType.MESSAGE) {
					s.sendClientsString(msg);
				}
			}
			
			@Override
			public void onNewClientConnect(Server s, ServerSideConnection ssc) {
				// The broadcast also reaches the new client itself.
				s.sendClientsMessage(MessageType.CONNECT, ssc.clientID + "", null);
			}
			
			@Override
			public void onClientDisconnect(Server s, ServerSideConnection ssc) {
				s.sendClientsMessage(MessageType.DISCONNECT, ssc.clientID + "", null);
			}
		});
		System.out.println("Server started!\nWaiting for clients to connect...");
	}
}
