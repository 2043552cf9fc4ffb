/*
 * Exercises SessionServer's session protocol over real sockets: creating, listing, joining,
 * talking within, leaving and abandoning sessions, and the error reply for each bad request.
 * Requests are QUERY_ messages whose text holds space-separated arguments. A create takes a size,
 * a game, a room name and a password, a connect takes the game, the name and the password, and a
 * listing takes a game. A change to the session set sends every connected client a SESSION_UPDATE.
 * The tests therefore drain one update per client after each such step, which keeps every queue in
 * step for next.
 */
package misha.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import misha.net.message.Message;
import misha.net.message.MessageType;

public class SessionServerTest {

	/**
	 * Starts a SessionServer as SessionServer.main wires it, on its own port
	 */
	private static SessionServer start(int port) {
		SessionServer server = new SessionServer(port, -1);
		// SessionServer is itself a ServerListener, and the tests register it before any client
		// connects.
		server.addServerListener(server);
		return server;
	}

	@Test
	public void clientsCreateListJoinTalkInAndLeaveSessions() throws Exception {
		SessionServer server = start(25566);
		CountDownLatch disconnected = new CountDownLatch(1);
		// registered after the server itself, so it hears of a disconnect once the server has handled it
		server.addServerListener(new ServerListener() {
			public void onServerMessageRecieved(Server s, Server.ServerSideConnection ssc, String msg) {}
			public void onNewClientConnect(Server s, Server.ServerSideConnection ssc) {}
			public void onClientDisconnect(Server s, Server.ServerSideConnection ssc) {
				disconnected.countDown();
			}
		});
		QueuedClient creator = QueuedClient.connect(25566);
		QueuedClient joiner = QueuedClient.connect(25566);
		QueuedClient outsider = QueuedClient.connect(25566);
		QueuedClient[] all = { creator, joiner, outsider };

		// The arguments give size 2, game "game", room "room" and password "secret". The creator
		// is assigned 0, and the joiner later gets 1.
		creator.sendMessage(MessageType.QUERY_CREATE_SESSION, "2 game room secret", null);
		assertEquals("0", creator.next(MessageType.SESSION_ID_ASSIGN).message);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);

		outsider.sendMessage(MessageType.QUERY_JOINABLE_SESSIONS, "game", null);
		// The reply is the room name, one member, and the size of 2 given at creation.
		assertEquals("room 1 2", outsider.next(MessageType.REPLY).message);

		joiner.sendMessage(MessageType.QUERY_CONNECT_SESSION, "game room secret", null);
		assertEquals("1", joiner.next(MessageType.SESSION_ID_ASSIGN).message);
		// The existing member learns the joiner's client ID through SESSION_CONNECT before the
		// update broadcast arrives.
		assertEquals(joiner.getClientID() + "", creator.next(MessageType.SESSION_CONNECT).message);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);

		creator.sendMessage(MessageType.MESSAGE, "hi", null);
		// Inside a session, a MESSAGE goes to the session's other member instead of to every
		// client.
		assertEquals("hi", joiner.next(MessageType.MESSAGE).message);

		// the next thing the sender and the outsider receive is the leave's news, not the message
		joiner.sendMessage(MessageType.SESSION_LEAVE, "", null);
		// The remaining member is told which client left, and the session lives on with one
		// member.
		assertEquals(joiner.getClientID() + "", creator.next(MessageType.SESSION_DISCONNECT).message);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);

		// a plain socket creates a session, reads all it was sent, then closes as its last member
		try (Socket last = new Socket("localhost", 25566)) {
			DataInputStream in = new DataInputStream(last.getInputStream());
			// Discards the ID_ASSIGN frame.
			in.readUTF();
			// Without a Client to do it, the socket writes the request itself, as Message text
			// framed by writeUTF.
			new DataOutputStream(last.getOutputStream()).writeUTF(new Message(MessageType.QUERY_CREATE_SESSION, "CLIENT#4", "2 game other secret", System.currentTimeMillis(), null).toString());
			assertEquals(MessageType.SESSION_ID_ASSIGN, Message.parse(in.readUTF()).type);
			assertEquals(MessageType.SESSION_UPDATE, Message.parse(in.readUTF()).type);
		}
		// This drains the update caused by the raw socket's session creation.
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);
		// Waiting for the disconnect callback means the server has handled the raw socket's close
		// before the listing is queried.
		assertTrue(disconnected.await(5, TimeUnit.SECONDS));
		outsider.sendMessage(MessageType.QUERY_JOINABLE_SESSIONS, "game", null);
		// The abandoned session "other" is gone from the "game" listing, and no further
		// SESSION_UPDATE is queued ahead of this reply.
		assertEquals("room 1 2", outsider.next(MessageType.REPLY).message);
	}

	@Test
	public void badSessionRequestsGetTheirErrors() throws Exception {
		start(25567);
		QueuedClient first = QueuedClient.connect(25567);
		QueuedClient second = QueuedClient.connect(25567);
		QueuedClient third = QueuedClient.connect(25567);
		QueuedClient[] all = { first, second, third };

		// Each row holds a request type, its argument text and the expected SESSION_ERROR text. A
		// size of 1 and a non-numeric size are refused, a create with three arguments or a connect
		// with two is too short, and a well-formed connect to a session that does not exist yet is
		// refused.
		String[][] refused = {
			{ "QUERY_CREATE_SESSION", "1 game full secret", "The first argument when creating a session must be an Integer (above 1)!" },
			{ "QUERY_CREATE_SESSION", "two game full secret", "The first argument when creating a session must be an Integer (above 1)!" },
			{ "QUERY_CREATE_SESSION", "2 game full", "Not enough information provided to create a session!" },
			{ "QUERY_CONNECT_SESSION", "game full", "Not enough information provided to connect you to a session!" },
			{ "QUERY_CONNECT_SESSION", "game full secret", "Could not find the session you are trying to connect to!" },
		};
		for (String[] request : refused) {
			first.sendMessage(MessageType.valueOf(request[0]), request[1], null);
			assertEquals(request[2], first.next(MessageType.SESSION_ERROR).message);
		}

		// After this create and the following join, the session holds two members out of two.
		first.sendMessage(MessageType.QUERY_CREATE_SESSION, "2 game full secret", null);
		first.next(MessageType.SESSION_ID_ASSIGN);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);
		second.sendMessage(MessageType.QUERY_CONNECT_SESSION, "game full secret", null);
		second.next(MessageType.SESSION_ID_ASSIGN);
		first.next(MessageType.SESSION_CONNECT);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);
		// a refused join to a full session still sends everyone a SESSION_UPDATE first
		third.sendMessage(MessageType.QUERY_CONNECT_SESSION, "game full secret", null);
		for (QueuedClient client : all) client.next(MessageType.SESSION_UPDATE);
		assertEquals("The session you are trying to join is already full!", third.next(MessageType.SESSION_ERROR).message);
		// A client already in a session is refused both when joining any session, its own
		// included, and when creating a new one.
		first.sendMessage(MessageType.QUERY_CONNECT_SESSION, "game full secret", null);
		assertEquals("You are already connected to a different session!", first.next(MessageType.SESSION_ERROR).message);
		first.sendMessage(MessageType.QUERY_CREATE_SESSION, "2 game other secret", null);
		assertEquals("You are already connected to a different session!", first.next(MessageType.SESSION_ERROR).message);
	}
}
