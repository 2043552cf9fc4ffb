/*
 * Checks that a Client whose connect attempt finds no listener reports it through
 * onClientConnectFail and ends up not connected.
 */
package misha.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import misha.net.message.MessageType;

public class ClientTest {

	@Test
	public void connectingWhereNothingListensFails() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and closing the socket at once leaves
		// that port with nothing listening on it.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		CountDownLatch failed = new CountDownLatch(1);
		Client client = new Client();
		client.addServerListener(new ClientListener() {
			public void onClientMessageRecieved(String msg) {}
			public void onClientDisconnect() {}
			public void onClientConnect() {}
			public void onClientConnectFail() {
				failed.countDown();
			}
		});
		client.connectToServer("localhost", port);
		// sending before the connection is made is dropped, as when not connected
		client.sendMessage(MessageType.MESSAGE, "too early", null);
		// The failure arrives through the listener callback, so the test waits up to five seconds
		// for the latch before checking the connection flag.
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertFalse(client.getIsConnected());
	}
}
