package misha.net.message;

/**
 * A list of message types for the server to know what to do with the message<p>
 * For example; If the type is "CONNECT", then the server will assign an id to the client<br>
 * and pass that message to all other clients except the clients with the id 0 and the new client
 */
public enum MessageType {
	
	/**
	 * A message that the client recieves from the server
	 */
	SERVER_MESSAGE,
	
	/**
	 * A message that the client recieves from the server which contains his new unique ID
	 */
	ID_ASSIGN,
	
	/**
	 * A message that clients send to each other
	 */
	MESSAGE,
	
	/**
	 * A message that the client sends to the server to signify to all other clients that they have connected and for the server to assign an ID to them
	 */
	CONNECT,
	
	/**
	 * A message that the client sends to the server and the server sends to all other clients to signify that a client disconnected
	 */
	DISCONNECT,
	
	/**
	 * A message that clients sends to each other that is always in addition to a reply, such as the message "[me]Do you love me?[/me]", and when the reply is ">>>Do you love me?<<<"
	 */
	REPLY,
	
	/**
	 * A message that the client sends the server to check if it is still connected
	 */
	PING,
	
	/**
	 * A message that the server sends the client to verify that it is still connected
	 */
	PONG,
	
	/**
	 * A message that the client sends the host to update it's session with the new information
	 */
	SESSION_UPDATE,
	
	/**
	 * A message that the client sends to the server to inform it that it wants to connect to another session, the session being specified in the message variable of the message
	 */
	QUERY_CONNECT_SESSION,
	
	/**
	 * A message that the client sends to the server to inform it that it wants to connect to / create a new session
	 */
	QUERY_CREATE_SESSION,
	
	/**
	 * A message that the client sends to the server to inform it that it wants to see the joinable sessions
	 */
	QUERY_JOINABLE_SESSIONS,
	
	/**
	 * A message that the server sends to a client to assign them a new session id
	 */
	SESSION_ID_ASSIGN,
	
	/**
	 * A message that the server sends to a client to inform it that it has encountered an error
	 */
	SESSION_ERROR,
	
	/**
	 * A message that clients send to each other on a session to inform clients that they are leaving the session
	 */
	SESSION_LEAVE,
	
	/**
	 * A message the the client sends to the server to inform it that it wants to disconnect from the server
	 */
	SESSION_DISCONNECT,
	
	/**
	 * A message that the client uses to make a client from CONNECT to SESSION_CONNECT
	 */
	SESSION_CONNECT
	
	
	
}
