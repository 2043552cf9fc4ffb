package misha.net.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {

	/**
	 * toString then parse gives the message back, with a reply that parses itself, as Message.main shows
	 */
	@Test
	public void roundTripKeepsEveryFieldAndTheReply() {
		// An empty reply comes back empty.
		Message reply = new Message(MessageType.MESSAGE, "CLIENT#1", "Hello world", 1700000000000L, "");
		// The reply holds a whole serialized message as text; it comes back as that same string
		// and parses on its own.
		Message parsed = Message.parse(new Message(MessageType.SERVER_MESSAGE, "SERVER", "This is a message", 1700000000001L, reply.toString()).toString());
		assertEquals(MessageType.SERVER_MESSAGE, parsed.type);
		assertEquals("SERVER", parsed.sender);
		assertEquals("This is a message", parsed.message);
		assertEquals(1700000000001L, parsed.timeStamp);
		assertEquals(reply.toString(), parsed.reply);
		Message parsedReply = Message.parse(parsed.reply);
		assertEquals(MessageType.MESSAGE, parsedReply.type);
		assertEquals("CLIENT#1", parsedReply.sender);
		assertEquals("Hello world", parsedReply.message);
		assertEquals(1700000000000L, parsedReply.timeStamp);
		assertEquals("", parsedReply.reply);
	}

	/**
	 * Quotes in the fields, a plain text reply and a reply that carries its own reply all come back whole
	 */
	@Test
	public void quotesAndRepliesOfEveryKindComeBackWhole() {
		// Quotes in the sender and message, and a reply that is plain text, must survive the
		// encoding.
		Message parsed = Message.parse(new Message(MessageType.REPLY, "A \"nick\"", "say \"hi\"", 1L, ">>>Do you love me?<<<").toString());
		assertEquals("A \"nick\"", parsed.sender);
		assertEquals("say \"hi\"", parsed.message);
		assertEquals(1L, parsed.timeStamp);
		assertEquals(">>>Do you love me?<<<", parsed.reply);
		String nested = new Message(MessageType.MESSAGE, "CLIENT#1", "hi", 2L, new Message(MessageType.MESSAGE, "CLIENT#2", "yo", 3L, null).toString()).toString();
		// A reply whose own message carries a further reply must come back as one unchanged
		// string.
		assertEquals(nested, Message.parse(new Message(MessageType.SESSION_ERROR, "SERVER", "no", 4L, nested).toString()).reply);
	}
}
