package misha.net;

/**
 * Callbacks run on the client's connection thread. onClientConnectFail is called instead of
 * onClientConnect, never as well as it.
 */
public interface ClientListener {

	/**
	 * CLIENT IS NOTIFIED HERE WHEN A MESSAGE IS RECIEVED FROM THE SERVER
	 * 
	 * @param msg
	 *            message the client recieved from a server
	 */
	public void onClientMessageRecieved(String msg);

	/**
	 * AN EVENT THAT RUNS THE CODE ONCE WHEN THE CLIENT IS DISCONNECTED FROM A
	 * SERVER
	 */
	public void onClientDisconnect();

	/**
	 * AN EVENT THAT RUNS THE CODE ONCE WHEN THE CLIENT CONNECTS TO A SERVER
	 */
	public void onClientConnect();

	/**
	 * AN EVENT THAT RUNS THE CODE ONCE WHEN THE CLIENT FAILS TO CONNECT TO A SERVER
	 */
	public void onClientConnectFail();
}
