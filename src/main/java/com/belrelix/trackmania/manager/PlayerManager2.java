/*
 * Keeps a cache of connected players keyed by login, rebuilt from the dedicated server's player
 * list and throttled to one refresh every five seconds unless forced. update reuses existing
 * Player objects, so holders of one see its new values, and moves logins that vanished into a
 * small buffer of recently departed players marked offline. getPlayer looks in the live table
 * first and then in that buffer, so lookups for a player who just left still succeed. addPlayer
 * and removePlayer force a refresh when their login's state is not yet reflected.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.nadeo.Player;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlayerManager2 {
	
	/**
	 * Time of the last completed refresh in milliseconds; a failed fetch leaves it unchanged, so
	 * the next call tries again.
	 */
	private long lastUpdate = 0;
	protected static PlayerManager2 instance = new PlayerManager2();
	protected Hashtable<String, Player> players = null;
	/**
	 * Departed players by login; buffer holds their logins in leaving order, possibly more than
	 * once, and bounds this table's size.
	 */
	protected Hashtable<String, Player> bufferTable = null;
	protected Vector<String> buffer = null;
	
	protected PlayerManager2() {
		this.players = new Hashtable<String, Player>();
		this.bufferTable = new Hashtable<String, Player>();
		this.buffer = new Vector<String>();
	}
	
	public static PlayerManager2 getInstance() {		
		return instance;
	}
	
	public synchronized void update(NadeoController nadeoController, boolean forced) {
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, "Update Player Manager ("+forced+")");
		if(!forced && System.currentTimeMillis() - this.lastUpdate < 5000)
			return;
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, "Update Player Manager executing");
		Hashtable<String, Player> updatedPlayers = new Hashtable<String, Player>();
		Vector playerList = new Vector();		
		try {			
			Vector page = null;	
			int tries = 0;
			// Fetch the list in pages of 50 until a partial page is returned
			while(page == null || page.size() == 50) {
				try {
					// The offset is the count fetched so far, e.g. 0, 50, 100; when the last page
					// holds exactly 50 players, one more call is needed before the loop ends.
					page = nadeoController.getPlayerList(50, playerList.size(), 1);
					playerList.addAll(page);
				} catch (Exception e) {
					// tries is shared by all pages: failures one to four are logged and retried
					// after 50 ms, the fifth rethrows, and update returns without touching any
					// table.
					if(tries++ > 3)
						throw e;
					Logger.getLogger(PlayerManager2.class.getName()).log(Level.WARNING, "Cannot pick up player list", e);
					if(e.getCause() != null)
						Logger.getLogger(PlayerManager2.class.getName()).log(Level.WARNING, "Caused by", e.getCause());
					
					Thread.sleep(50);
				}
			}
		} catch (Exception e) {			
			Logger.getLogger(PlayerManager2.class.getName()).log(Level.SEVERE, "Cannot pick up player list", e);
			if(e.getCause() != null)
				Logger.getLogger(PlayerManager2.class.getName()).log(Level.SEVERE, "Caused by", e.getCause());			
			return;			
		}	
		
		for(int i=0; i<playerList.size(); i++) {
			Hashtable playerInfos = (Hashtable)playerList.elementAt(i);
			String login = (String)playerInfos.get("Login");
			String nickname = (String)playerInfos.get("NickName");
			int playerID = (Integer)playerInfos.get("PlayerId");
			int teamID = (Integer)playerInfos.get("TeamId");
			int spectatorStatus = (Integer)playerInfos.get("SpectatorStatus");
			int ladderRanking = (Integer)playerInfos.get("LadderRanking");
			int flags = (Integer)playerInfos.get("Flags");
			// Reusing the cached object keeps references held elsewhere, such as the keys of
			// RankingManager's table, pointing at the updated player.
			Player player = this.players.get(login);
			if(player == null) {
				player = new Player(login);				
			}
			player.setNickname(nickname);
			// Only the last decimal digit counts: 1 and 11 mark a spectator, 0 and 10 do not.
			player.setSpectator(spectatorStatus%10 == 1);
			player.setOnline(true);
			player.setID(playerID);
			player.setLadderRanking(ladderRanking);
			player.setTeamID(teamID);
			updatedPlayers.put(player.getLogin(), player);
		}
		
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"Updated Player List:");
		for(Iterator<String> it = updatedPlayers.keySet().iterator(); it.hasNext(); ) {
			String loginPlayer = it.next();
			Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, loginPlayer);						
		}
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"End Updated Player List");
		
		// Each login in the old table that the server no longer lists is queued, and its object,
		// now marked offline, is kept in bufferTable.
		for(Enumeration<String> e = this.players.keys(); e.hasMoreElements(); ) {
			String login = e.nextElement();
			if(updatedPlayers.get(login) == null) {
				Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"This player must have left: "+login);
				this.buffer.addElement(login);
				Player p = this.players.get(login);
				p.setOnline(false);
				this.bufferTable.put(login, p);
				Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"Adding "+login+" to the player buffer");
				
			}
		}
		
		// The oldest entries go first until at most 20 remain; a login that left again later
		// keeps its newer entry.
		while(this.buffer.size() > 20) {
			String login = this.buffer.elementAt(0);
			if(this.buffer.lastIndexOf(login) == 0)
				this.bufferTable.remove(login);
			this.buffer.removeElementAt(0);
		}
		
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"Updated Buffer List:");
		for(Iterator<String> it = this.bufferTable.keySet().iterator(); it.hasNext(); ) {
			String loginPlayer = it.next();
			Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, loginPlayer);						
		}
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST,"End Updated Buffer List");
		
		// The old table is cleared before the swap; getPlayers hands out copies, so no
		// enumeration runs over it.
		this.players.clear();
		this.players = updatedPlayers;
		this.lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Throws when the login is neither listed nor among the recently departed.
	 */
	public Player getPlayer(String login) throws Exception {
		Player player = this.players.get(login);
		if(player == null) {
			player = this.bufferTable.get(login);
			if(player == null)
				throw new Exception("No player found with this login ("+login+")");
		}
		return player;
	}
	
	public void updatePlayerInfo(String login, int spectatorStatus, int flag) throws Exception{
		Player player = getPlayer(login);
		player.setSpectator(spectatorStatus%10 == 1);		
	}
	
	/**
	 * Returns the cached player at once if present; otherwise runs a throttled refresh, then a
	 * forced one if the login is still missing. May return null when the server does not list the
	 * login either.
	 */
	public synchronized Player addPlayer(NadeoController nadeoController, String loginPlayer) throws Exception {
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, "Adding a player "+loginPlayer);
		if(this.players.get(loginPlayer) != null)
			return this.players.get(loginPlayer);
		update(nadeoController, false);
		if(this.players.get(loginPlayer) == null) {
			update(nadeoController, true);
		}
		return this.players.get(loginPlayer);
	}
	
	/**
	 * If the login is already gone, answers from the buffer and throws when it is absent there
	 * too. Otherwise it forces a refresh so the player moves to the buffer; if the server still
	 * lists the login, the live online object comes back.
	 */
	public synchronized Player removePlayer(NadeoController nadeoController, String loginPlayer) throws Exception {
		Logger.getLogger(PlayerManager2.class.getName()).log(Level.FINEST, "Removing a player "+loginPlayer);
		if(this.players.get(loginPlayer) == null)
			return getPlayer(loginPlayer);
		update(nadeoController, true);
		return getPlayer(loginPlayer);
	}
	
	public synchronized Enumeration<Player> getPlayers() {
		return new Vector<Player>(this.players.values()).elements();
	}
	
	/**
	 * Clears all three tables but keeps lastUpdate, so a non-forced update within five seconds
	 * still returns early.
	 */
	public void empty() {		
		this.players.clear();
		this.buffer.clear();
		this.bufferTable.clear();
	}

}
