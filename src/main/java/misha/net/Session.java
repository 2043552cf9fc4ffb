package misha.net;

import misha.net.message.MessageType;

/**
 * This should be used only internally for the SessionServer class. Not intended for use in outside use.
 */
public class Session {

	public final String GAME_NAME;
	public final String SESSION_NAME;
	public final String PASSWORD;
	
	@SuppressWarnings("unused")
	private boolean locked;
	/**
	 * Kept compact: occupied slots are always the first numMembers entries, because add fills the
	 * first null slot and remove shifts later entries left.
	 */
	private final Server.ServerSideConnection[] members;
	private int numMembers;
	
	/**
	 * totalNumClients is the fixed capacity; the array never grows.
	 */
	public Session(int totalNumClients, String gameName, String sessionName, String password) {
		this.GAME_NAME = gameName;
		this.SESSION_NAME = sessionName;
		this.PASSWORD = password;
		System.out.println("Create session: " + GAME_NAME + " " + SESSION_NAME + " " + PASSWORD);
		this.locked = false;
		this.members = new Server.ServerSideConnection[totalNumClients];
		this.numMembers = 0;
	}
	
	/**
	 * Adds a client to this session.
	 * @param ssc
	 * @return success
	 */
	public boolean addMember(Server.ServerSideConnection ssc) {
		for(int i = 0; i < this.members.length; i++) {
			if(this.members[i] == null) {
				this.members[i] = ssc;
				this.numMembers++;
				// The session ID is the 0-based index of the slot this client was placed in.
				ssc.sendClientMessage(MessageType.SESSION_ID_ASSIGN, i + "", null);
				for(Server.ServerSideConnection member : this.getMembers()) {
					if(member != ssc) member.sendClientMessage(MessageType.SESSION_CONNECT, ssc.clientID + "", null);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes a Client from the session by ssc object
	 * @param ssc
	 * @return success
	 */
	public boolean removeMember(Server.ServerSideConnection ssc) {
		boolean removeSuccess = false;
		// After the match, each later entry moves one slot left. For example, removing B from [A,
		// B, C] gives [A, C, null].
		for(int i = 0; i < this.members.length; i++) {
			if(this.members[i] == ssc) {
				this.members[i] = null;
				this.numMembers--;
				removeSuccess = true;
			} else if(removeSuccess) {
				this.members[i - 1] = this.members[i];
				this.members[i] = null;
			}
		}
		// Only the remaining members are told; the removed client gets no message.
		if(removeSuccess) for(Server.ServerSideConnection member : this.getMembers()) member.sendClientMessage(MessageType.SESSION_DISCONNECT, ssc.clientID + "", null);
		return removeSuccess;
	}
	
	/**
	 * Get the maximum members of this session
	 * @return
	 */
	public int getMaxMembers() {
		return this.members.length;
	}
	
	/**
	 * Get the number of members in this session
	 * @return
	 */
	public int getNumMembers() {
		return this.numMembers;
	}
	
	/**
	 * Get all the members of this session
	 * @return ServerSideConnection[] of members
	 */
	public Server.ServerSideConnection[] getMembers() {
		// This returns a copy of the first numMembers slots, which relies on the array being
		// compact.
		Server.ServerSideConnection[] result = new Server.ServerSideConnection[this.numMembers];
		for (int i = 0; i < numMembers; i++) result[i] = this.members[i];
		return result;
	}

	/**
	 * Check if a client can join this session
	 * @param gameName
	 * @param sessionName
	 * @param password
	 * @return success
	 */
	public boolean canJoinSession(String gameName, String sessionName, String password) {
		// All three values must match exactly and are case-sensitive.
		if(this.GAME_NAME.equals(gameName) && this.SESSION_NAME.equals(sessionName) && this.PASSWORD.equals(password)) return true;
		return false;
	}
}
