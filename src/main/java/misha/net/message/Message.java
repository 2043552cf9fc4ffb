/*
 * Holds one chat message and converts it to and from a fixed JSON-like line. toString writes the
 * five fields in a set order with set separators, and parse reads them back by skipping those
 * separators' exact lengths. The reply's end is found from the last closing brace, so a whole
 * serialized Message can sit in the reply field and be parsed again.
 */
package misha.net.message;

/**
 * A class that represents a message that two {@code Client}s and a {@code Server} send to each other
 */
public class Message {

	
	public MessageType type;
	public String sender;
	public String message;
	public long timeStamp;
	public String reply;
	
	
	public Message(MessageType type, String sender, String message, long timeStamp, String reply){
		this.type = type;
		this.sender = sender;
		// Null message or reply become empty strings, so toString never writes "null" for them and
		// parse gives "" back.
		this.message = message == null ? "" : message;
		this.timeStamp = timeStamp;
		this.reply = reply == null ? "" : reply;
	}
	
	
	public static Message parse(String message){
		
		String[] strarr = getValues(message);
		// An unknown type name makes valueOf throw IllegalArgumentException, and a non-numeric
		// timestamp makes Long.valueOf throw NumberFormatException.
		MessageType type = MessageType.valueOf(strarr[0]);
		String sender = strarr[1];
		String msg = strarr[2];
		long timestamp = Long.valueOf(strarr[3]);
		String reply = strarr[4];
		
		return new Message(type, sender, msg, timestamp, reply);
		
	}
	
    private static String[] getValues(String msg) {
    	String[] strarr = new String[5];
    	// 10 is the length of the opening { "type":" written by toString, and the next quote ends
    	// the type name.
    	int typeIndex = msg.indexOf("\"", 10);
    	strarr[0] = msg.substring(10, typeIndex);
    	// 13, 14, 16 and 12 are the lengths of the separators toString writes before sender,
    	// message, timestamp and reply; for example, ", "sender":" is 13 characters.
    	int senderIndex = typeIndex + 13;
    	strarr[1] = msg.substring(senderIndex, msg.indexOf("\", \"message\":\"", senderIndex));
    	int messageIndex = senderIndex + strarr[1].length() + 14;
    	strarr[2] = msg.substring(messageIndex, msg.indexOf("\", \"timestamp\":\"", messageIndex));
    	int timestampIndex = messageIndex + strarr[2].length() + 16;
    	strarr[3] = msg.substring(timestampIndex, msg.indexOf("\"", timestampIndex));
    	int replyIndex = timestampIndex + strarr[3].length() + 12;
    	// With an empty reply the end equals the start, which gives "".
    	int replyEndIndex = msg.lastIndexOf("\" }");
    	strarr[4] = (replyEndIndex >= replyIndex) ? msg.substring(replyIndex, replyEndIndex) : "";
		return strarr;
	}


	@Override
	public String toString(){
		return "{ \"type\":\"" + type + "\", " +
				"\"sender\":\"" + sender + "\", " +
				"\"message\":\"" + message + "\", " +
				"\"timestamp\":\"" + timeStamp + "\", " +
				"\"reply\":\"" + reply + "\" }";
	}
	
	/**
	 * Round-trip check that parses a message whose reply is another serialized message, then
	 * parses that reply too.
	 */
	public static void main(String[] args){
		
		Message msg = new Message(MessageType.SERVER_MESSAGE, "SERVER", "This is a message", System.currentTimeMillis(), new Message(MessageType.MESSAGE, "Client#1", "Hello world me! This message is supposed to be specifically longggggggggg", System.currentTimeMillis(), "").toString());
		msg = Message.parse(msg.toString());
		System.out.println(msg);
		System.out.println(msg.type);
		System.out.println(msg.sender);
		System.out.println(msg.message);
		System.out.println(msg.timeStamp);
		System.out.println(msg.reply);
		System.out.println("--PARSING REPLY--");
		Message msgrply = Message.parse(msg.reply);
		System.out.println(msgrply);
		System.out.println(msgrply.type);
		System.out.println(msgrply.sender);
		System.out.println(msgrply.message);
		System.out.println(msgrply.timeStamp);
		System.out.println(msgrply.reply);
		
	}
	
	
	
}
