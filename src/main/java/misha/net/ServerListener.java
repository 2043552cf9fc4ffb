package misha.net;

/**
 * Connect callbacks run on the accept thread; message and disconnect callbacks run on that
 * client's own thread.
 */
public interface ServerListener {

	/**
	 * @param s
	 *            the server the message was recieved on
	 * @param ssc
	 *            the client the message was recieved from
	 * @param msg
	 *            the message that was sent from the client to this server
	 */
	public void onServerMessageRecieved(Server s, Server.ServerSideConnection ssc, String msg);

	/**
	 * @param s
	 *            the server recieving the new client
	 * @param ssc
	 *            the new client
	 */
	public void onNewClientConnect(Server s, Server.ServerSideConnection ssc);

	/**
	 * @param s
	 *            the server that the client disconnected from
	 * @param ssc
	 *            the client who disconnected
	 */
	public void onClientDisconnect(Server s, Server.ServerSideConnection ssc);
}
