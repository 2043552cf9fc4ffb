package misha.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import misha.net.message.Message;
import misha.net.message.MessageType;

/**
 * A Client that is its own ClientListener and queues every message it receives, for the tests to wait on
 */
class QueuedClient extends Client implements ClientListener {

	/**
	 * Callbacks arrive on another thread; a blocking queue lets the tests wait for each message in
	 * order.
	 */
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	QueuedClient() {
		addServerListener(this);
	}

	/**
	 * Connects a new QueuedClient to the server on localhost and waits for its ID_ASSIGN
	 */
	static QueuedClient connect(int port) throws InterruptedException {
		QueuedClient client = new QueuedClient();
		client.connectToServer("localhost", port);
		// A new client's first message is ID_ASSIGN, whose text must match the ID the client kept.
		String id = client.next(MessageType.ID_ASSIGN).message;
		assertEquals(id, client.getClientID() + "");
		return client;
	}

	/**
	 * Waits for the next message this client receives and checks its type
	 */
	Message next(MessageType type) throws InterruptedException {
		// Returns null after 5 seconds, so a missing message fails with its expected type rather
		// than hanging.
		String msg = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("no " + type + " arrived", msg);
		Message parsed = Message.parse(msg);
		assertEquals(type, parsed.type);
		return parsed;
	}

	@Override
	public void onClientMessageRecieved(String msg) {
		received.add(msg);
	}

	@Override
	public void onClientDisconnect() {}

	@Override
	public void onClientConnect() {}

	@Override
	public void onClientConnectFail() {}
}
