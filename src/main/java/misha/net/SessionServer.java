package misha.net;

import java.util.LinkedList;

import misha.net.message.Message;
import misha.net.message.MessageType;

/**
 * This class does not register itself as a listener; main has to call addServerListener(server).
 */
public class SessionServer extends Server implements ServerListener{
	
	/**
	 * Empty sessions are dropped by purgeSessions.
	 */
	private LinkedList<Session> sessions = new LinkedList<>();

	public SessionServer(int port, int numConnections) {
		super(port, numConnections);
	}

	/**
	 * This is triggered when a client sends a message to the SessionServer
	 */
	@Override
	public void onServerMessageRecieved(Server s, ServerSideConnection ssc, String msg) {
		Message parsedMessage = Message.parse(msg);
		System.out.println("Client#" + ssc.clientID + " sent: " + msg);
		// Any other message type is ignored.
		if(parsedMessage.type == MessageType.MESSAGE) processMessage(ssc, parsedMessage);
		else if(parsedMessage.type == MessageType.QUERY_CONNECT_SESSION) processQueryConnectSession(ssc, parsedMessage);
		else if(parsedMessage.type == MessageType.QUERY_CREATE_SESSION) processQueryCreateSession(ssc, parsedMessage);
		else if(parsedMessage.type == MessageType.QUERY_JOINABLE_SESSIONS) processQueryJoinableSessions(ssc, parsedMessage);
		else if(parsedMessage.type == MessageType.SESSION_LEAVE) processSessionLeave(ssc, parsedMessage);
	}
	
	/**
	 * This is triggered when a client wants to leave the session they are currently connected to
	 * @param ssc
	 * @param msg
	 */
	private void processSessionLeave(ServerSideConnection ssc, Message msg) {
		// A client can be in at most one session (create and connect both check this), so the
		// first match is the only one.
		for(Session session : this.sessions) {
			for(ServerSideConnection member : session.getMembers()) {
				if(member == ssc) {
					session.removeMember(ssc);
					this.purgeSessions();
					this.sendSessionUpdate();
					return;
				}
			}
		}
	}
	
	/**
	 * This is triggered when a client sends a message while connected to a session
	 * @param ssc
	 * @param msg
	 */
	private void processMessage(ServerSideConnection ssc, Message msg) {
		for(Session session : this.sessions) {
			boolean correctSession = false;
			ServerSideConnection[] members = session.getMembers();
			// The first pass only looks for the sender. Setting i = -1 makes the loop restart at
			// index 0, so with members [A, B, C] and sender B, A and C each get a copy. If the
			// sender is in no session, nothing is sent.
			for(int i = 0; i < members.length; i++) {
				if(!correctSession) {
					if(members[i] == ssc) {
						correctSession = true;
						// restart from the first member to forward to everyone else
						i = -1;
					}
					continue;
				}
				if(members[i] != ssc) members[i].sendClientString(msg.toString());
			}
			if(correctSession) return;
		}
	}
	
	/**
	 * This is triggered when a client wants to join an existing session
	 * @param ssc
	 * @param msg
	 */
	private void processQueryConnectSession(ServerSideConnection ssc, Message msg) {
		// Expected format is "game session password" with single spaces, so any name containing a
		// space fails the count check.
		String[] sessionInfo = msg.message.split(" ");
		if(sessionInfo.length == 3) {
			boolean joinedSession = false, inOtherSession = false, foundSession = false;
			for(Session session : this.sessions) for(ServerSideConnection member : session.getMembers()) if(member == ssc) { inOtherSession = true; break; }
			System.out.println("WANTS TO JOIN: " + sessionInfo[0] + " " + sessionInfo[1] + " " + sessionInfo[2]);
			// Only the first session that matches is tried. If addMember fails because the session
			// is full, foundSession stays true and the client gets the "full" error. The update is
			// broadcast even when the join fails.
			if(!inOtherSession) for(Session session : this.sessions) if(session.canJoinSession(sessionInfo[0], sessionInfo[1], sessionInfo[2])) { foundSession = true; joinedSession = session.addMember(ssc); this.sendSessionUpdate(); break; } 
			if(!joinedSession) {
				if(inOtherSession) ssc.sendClientMessage(MessageType.SESSION_ERROR, "You are already connected to a different session!", msg.toString());
				 else if(foundSession) ssc.sendClientMessage(MessageType.SESSION_ERROR, "The session you are trying to join is already full!", msg.toString());
				 else ssc.sendClientMessage(MessageType.SESSION_ERROR, "Could not find the session you are trying to connect to!", msg.toString());
			}
		} else ssc.sendClientMessage(MessageType.SESSION_ERROR, "Not enough information provided to connect you to a session!", msg.toString());
	}
	
	/**
	 * This is triggered whne ac lient wants to create a session
	 * @param ssc
	 * @param msg
	 */
	private void processQueryCreateSession(ServerSideConnection ssc, Message msg) {
		// Expected format is "maxMembers game session password".
		String[] sessionInfo = msg.message.split(" ");
		if(sessionInfo.length == 4) {
			try { 
				int maxMembers = Integer.parseInt(sessionInfo[0]);
				if(maxMembers < 2) throw new IllegalArgumentException();
			} catch(Exception ex) { ssc.sendClientMessage(MessageType.SESSION_ERROR, "The first argument when creating a session must be an Integer (above 1)!", msg.toString()); return; }
			for(Session session : this.sessions) for(ServerSideConnection member : session.getMembers()) if(member == ssc) { ssc.sendClientMessage(MessageType.SESSION_ERROR, "You are already connected to a different session!", msg.toString()); return; }
			// This parse cannot fail because the value was validated above.
			Session newSession = new Session(Integer.parseInt(sessionInfo[0]), sessionInfo[1], sessionInfo[2], sessionInfo[3]);
			// The creator takes slot 0.
			newSession.addMember(ssc);
			// Duplicate names are allowed; a join goes to the first match in list order.
			this.sessions.add(newSession);
			this.sendSessionUpdate();
		} else ssc.sendClientMessage(MessageType.SESSION_ERROR, "Not enough information provided to create a session!", msg.toString());
	}
	
	/**
	 * This is triggered whne a client wants to get a list of joinable sessions
	 * @param ssc
	 * @param msg
	 */
	private void processQueryJoinableSessions(ServerSideConnection ssc, Message msg) {
		String sessionsList = "";
		for(int i = 0; i < this.sessions.size(); i++) {
			Session session = this.sessions.get(i);
			// The reply is space-separated triples of name, current members and capacity, such as
			// "lobby 1 4 arena 2 2", or an empty string when nothing matches.
			if(session.GAME_NAME.equals(msg.message)) sessionsList += (sessionsList.isEmpty() ? "" : " ") + session.SESSION_NAME + " " + session.getNumMembers() + " " + session.getMaxMembers();
		}
		ssc.sendClientMessage(MessageType.REPLY, sessionsList, msg.toString());
	}

	@Override
	public void onNewClientConnect(Server s, ServerSideConnection ssc) {
		System.out.println("Client#" + ssc.clientID + " connected to this SessionServer!");
	}

	@Override
	public void onClientDisconnect(Server s, ServerSideConnection ssc) {
		System.out.println("Client#" + ssc.clientID + " has disconnected from this SessionServer!");
		boolean wasInASession = false;
		for(int i = 0; i < this.sessions.size(); i++) {
			boolean contained = false;
			for(ServerSideConnection member : this.sessions.get(i).getMembers()) if(member == ssc) {contained = wasInASession = true; break; }
			if(contained) {
				this.sessions.get(i).removeMember(ssc);
				System.out.println("Telling other session members about client disconnect...");
				for(ServerSideConnection m : this.sessions.get(i).getMembers()) m.sendClientMessage(MessageType.SESSION_DISCONNECT, ssc.clientID + "", null);
				this.purgeSessions();
				break;
			}
		}
		if(!wasInASession) System.out.println("The client who disconnected from this SessionServer was not in any sessions!");
	}
	
	/**
	 * Called by this SessionServer to send responses to its clients when changes occur in any of the sessions that should be known to all the clients
	 * (e.g. a session is created, deleted, void/joinable status changes)
	 */
	private void sendSessionUpdate() {
		
		// Every connection ever accepted gets this, including ones in no session; closed ones are
		// skipped inside sendClientString.
		for(ServerSideConnection client : super.getClients()) {
			client.sendClientMessage(MessageType.SESSION_UPDATE, "", null);
		}
	}
	
	/**
	 * Removes empty Sessions from the local session list
	 */
	private void purgeSessions() {
		for(int i = 0; i < this.sessions.size(); i++) {
			if(this.sessions.get(i).getMembers().length == 0) {
				this.sessions.remove(i);
				System.out.println("This disconnect has caused an empty Session! Removing session from sessions list!");
			}
		}
	}
	
	public static void main(String[] args) {
		SessionServer server = new SessionServer(25565, -1);
		// Without this, no session messages would be handled.
		server.addServerListener(server);
		System.out.println("Server started!\nWaiting for clients to connect...");
	}
}
