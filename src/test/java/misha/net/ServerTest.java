/*
 * Drives the broadcast server started by Server.main, and a Server capped at one connection, with
 * QueuedClient instances and a raw socket. QueuedClient.connect consumes each client's ID_ASSIGN,
 * and next then takes strictly the following queued message and checks its type, so every
 * assertion has to follow the exact order in which the server sends. Each test uses its own fixed
 * port, and neither test stops the server it starts.
 */
package misha.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import misha.net.message.Message;
import misha.net.message.MessageType;

public class ServerTest {

	/**
	 * The broadcast server as Server.main starts it, on port 25565
	 */
	@Test
	public void broadcastServerRelaysConnectsMessagesAndDisconnects() throws Exception {
		Server.main(new String[0]);
		QueuedClient first = QueuedClient.connect(25565);
		// A new client's first message after its ID is a CONNECT carrying its own ID, so joins are
		// broadcast to the joiner too.
		assertEquals(first.getClientID() + "", first.next(MessageType.CONNECT).message);
		QueuedClient second = QueuedClient.connect(25565);
		assertEquals(second.getClientID() + "", second.next(MessageType.CONNECT).message);
		// The earlier client hears of the second join next, with no other message queued in
		// between.
		assertEquals(second.getClientID() + "", first.next(MessageType.CONNECT).message);
		assertNotEquals(first.getClientID(), second.getClientID());

		// The relayed MESSAGE reaches both clients, the sender included, with the sender field set
		// to CLIENT# and the sender's ID.
		first.sendMessage(MessageType.MESSAGE, "hello", null);
		for (QueuedClient client : new QueuedClient[] { first, second }) {
			Message msg = client.next(MessageType.MESSAGE);
			assertEquals("CLIENT#" + first.getClientID(), msg.sender);
			assertEquals("hello", msg.message);
		}

		// a plain socket reads all it was sent before it closes, so that the server reads the end of its stream
		String thirdID;
		try (Socket third = new Socket("localhost", 25565)) {
			DataInputStream in = new DataInputStream(third.getInputStream());
			// The first frame carries the assigned ID, and the second is the CONNECT broadcast for
			// that same ID.
			thirdID = Message.parse(in.readUTF()).message;
			assertEquals(thirdID, Message.parse(in.readUTF()).message);
		}
		// Both earlier clients see the third client's join and then its leave, in that order.
		for (QueuedClient client : new QueuedClient[] { first, second }) {
			assertEquals(thirdID, client.next(MessageType.CONNECT).message);
			assertEquals(thirdID, client.next(MessageType.DISCONNECT).message);
		}
	}

	@Test
	public void serverStopsAcceptingAtItsConnectionCap() throws Exception {
		// With a cap of one, the server takes the next client but not the one after it.
		new Server(25570, 1);
		QueuedClient.connect(25570);
		QueuedClient second = new QueuedClient();
		second.connectToServer("localhost", 25570);
		// One second with nothing queued shows that the second client never got its ID_ASSIGN.
		assertNull(second.received.poll(1, TimeUnit.SECONDS));
	}
}
