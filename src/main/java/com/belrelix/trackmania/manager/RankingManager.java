/*
 * Caches the current race ranking per Player, refreshed from the dedicated server in pages of 50
 * at most once every two seconds. Player objects come from PlayerManager2, except team entries,
 * which map to the static red and blue placeholders. A Ranking for each placeholder is seeded at
 * creation and after every reset. Callers read one ranking by Player through getRanking or
 * enumerate them all.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RankingManager {
	
	private long lastUpdate = 0;
	protected static RankingManager instance = null;
	protected Hashtable<Player, Ranking> rankings = null;
	public static Player red = new Player("Red", false);
	public static Player blue = new Player("Blue", false);
	
	protected RankingManager() {
		this.rankings = new Hashtable<Player, Ranking>();
	}
	
	/**
	 * Created lazily on the first call without locking; the two team rankings start with zero
	 * values and null checkpoints.
	 */
	public static RankingManager getInstance() {
		if(instance == null) {
			instance = new RankingManager();
			try {
				Ranking ranking = new Ranking(red, 0, 0, 0, null, 0, 0.0d);
				instance.addRanking(ranking);
				ranking = new Ranking(blue, 0, 0, 0, null, 0, 0.0d);
				instance.addRanking(ranking);
			} catch(Exception e) {
				
			}
		}
		return instance;
	}
	
	public void update(NadeoController nadeoController) {
		if(System.currentTimeMillis() - this.lastUpdate < 2000)
			return;
		// Clearing first means a failed fetch leaves only the red and blue placeholders, and the
		// lookup below can find no entry but those two, so each player gets a new Ranking.
		empty();		
		Vector rankingList = new Vector();
		try {			
			Vector page = null;
			int tries = 0;
			// Paging works as for the player list: the offset is the count fetched so far, a page
			// shorter than 50 ends the loop, and a fifth failure across all pages abandons the
			// refresh.
			while(page == null || page.size() == 50) {
				try {
					page = nadeoController.getCurrentRanking(50, rankingList.size());					
					rankingList.addAll(page);					
				} catch(Exception e) {
					if(tries++ > 3)
						throw e;
					Logger.getLogger(RankingManager.class.getName()).log(Level.WARNING,"Cannot pick up ranking list", e);					
					if(e.getCause() != null)
						Logger.getLogger(RankingManager.class.getName()).log(Level.WARNING, "Caused by", e.getCause());
					Thread.sleep(50);
				}
			}
		} catch (Exception e) {
			Logger.getLogger(RankingManager.class.getName()).log(Level.WARNING, "Cannot pick up ranking list", e);
			return;
		}
		Hashtable updatedRankings = new Hashtable();
		for(int i=0; i<rankingList.size(); i++) {
			Hashtable rankingInfos = (Hashtable)rankingList.elementAt(i);
			String login = (String)rankingInfos.get("Login");
			String nickname = (String)rankingInfos.get("NickName");
			int rank = (Integer)rankingInfos.get("Rank");
			int bestTime = (Integer)rankingInfos.get("BestTime");
			int score = (Integer)rankingInfos.get("Score");
			int nbLapsFinished = (Integer)rankingInfos.get("NbrLapsFinished");
			double ladderScore = (Double)rankingInfos.get("LadderScore");
			Vector bestCheckpoints = (Vector)rankingInfos.get("BestCheckpoints");
			Player player = null;
			// Any failure in this block, including a login PlayerManager2 does not know, drops
			// only this entry.
			try {
				// An empty login denotes a team entry, identified by its nickname
				if(login.length() == 0) {
					login = nickname;
					// Case is ignored, so 'Blue' and 'BLUE' both match; any other nickname with an
					// empty login is skipped with a warning.
					if (nickname.toLowerCase().equals("blue"))
						player = blue;
					else
						if (nickname.toLowerCase().equals("red"))
							player = red;
						else
							throw new Exception ("Login empty");
				}
				else
					player = PlayerManager2.getInstance().getPlayer(login);
				Ranking ranking = this.rankings.get(player);
				if(ranking == null) {
					 // bestCheckpoints is stored only when a Ranking is built; the setters below
					 // refresh the other fields.
					 ranking = new Ranking(player, rank, bestTime, score, bestCheckpoints, nbLapsFinished, ladderScore);
				}
				ranking.setRank(rank);
				ranking.setBestTime(bestTime);
				ranking.setScore(score);
				ranking.setNbrLapsFinished(nbLapsFinished);
				ranking.setLadderScore(ladderScore);
				updatedRankings.put(player, ranking);
			} catch(Exception e) {
				Logger.getLogger(RankingManager.class.getName()).log(Level.WARNING, "Ranking left out for " + login, e);
			}
					
		}
		this.rankings.clear();
		this.rankings = updatedRankings;
		this.lastUpdate = System.currentTimeMillis();
	}
	
	/**
	 * Throws rather than returning null for a player without a ranking.
	 */
	public Ranking getRanking(Player player) throws Exception {
		if(this.rankings.get(player) == null)
			throw new Exception("No ranking found with this player ("+player.getLogin()+")");
		return this.rankings.get(player);
	}
	
	public void addRanking(Ranking ranking) {
		this.rankings.put(ranking.getPlayer(), ranking);
	}
	
	public void removeRanking(Ranking ranking) {
		this.rankings.remove(ranking.getPlayer());
	}
	
	/**
	 * Enumerates the live table itself, not a copy.
	 */
	public Enumeration<Ranking> getRankings() {
		return this.rankings.elements();
	}
	
	/**
	 * Resets the table to the two zeroed team placeholders; lastUpdate is kept, so the two-second
	 * throttle still applies.
	 */
	public void empty() {
		this.rankings.clear();
		Ranking ranking = new Ranking(red, 0, 0, 0, null, 0, 0.0d);
		try {
			addRanking(ranking);
		} catch(Exception e) {}
		ranking = new Ranking(blue, 0, 0, 0, null, 0, 0.0d);
		try {
			addRanking(ranking);
		} catch(Exception e) {}
	}

}
