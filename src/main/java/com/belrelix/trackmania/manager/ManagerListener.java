package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoCommException;
import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.controller.NadeoListener;
import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.GameInfos;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener keeping the server, ranking and challenge managers up to date
 */

public class ManagerListener implements NadeoListener{
    
    /** The NadeoController */
    protected NadeoController controller = null;
    
    /**
     * Basic Constructor
     */
    public ManagerListener() {
        
    }
    
    /**
     * Event monitoring the player conections to the game
     * @param player The player who connects to the game
     */
    public void playerConnect(Player player) {
        // Update the ranking manager
        // TODO : doesn't do this every time a player connects ...
        // controller is set by the first startOfCycle; events before that are ignored here.
        if(controller!=null)
        {
            synchronized(controller) {
                RankingManager.getInstance().update(controller);
            }
        }
    }
    
    /**
     * Event monitoring the player disconections to the game
     * @param player The player who disconnect to the game
     */
    public void playerDisconnect(Player player) {
        
    }
    
    /**
     * Event monitoring the messages sent by players in the chat
     * @param player The player who sent the message
     * @param text The message's text
     * @param isRegistredCmd It is a registered command
     */
    public void playerChat(Player player, String text, boolean isRegistredCmd) {
        
    }
    
    /**
     * Event monitoring the player's answer to a server message
     */
    public void playerServerMessageAnswer(Player player, int index) {
        
    }
    
    /**
     * Event monitoring the serverStart
     */
    public void serverStart() {
        TMServerManager tmsManager = TMServerManager.getInstance();
        tmsManager.setStatus(true);
    }
    
    /**
     * Event monitoring the serverStop
     */
    public void serverStop() {
        TMServerManager tmsManager = TMServerManager.getInstance();
        tmsManager.setStatus(false);
        
        // Clean the caches
        ManialinkManager2.getInstance().empty();
        // All four caches are emptied so no players, rankings, challenges or pages from the
        // stopped session are served.
        PlayerManager2.getInstance().empty();
        RankingManager.getInstance().empty();
        ChallengeCache.getInstance().empty();
    }
    
    /**
     * Event monitoring the beginning of a race
     */
    public void beginRace(Challenge challenge) {
        
        // controller is set by the first startOfCycle; events before that are ignored here.
        if(controller!=null)
        {
            TMServerManager serverManager = TMServerManager.getInstance();
            serverManager.setCurrentChallenge(challenge);
            
            Hashtable infos = null, options = null;
            try {
                synchronized(controller) {
                    // Both reads happen under one lock hold, so no other user of this controller
                    // lock interleaves between them.
                    infos = controller.getCurrentGameInfo(1);
                    options = controller.getServerOptions(1);
                }
                // On failure these setters are skipped and the previous values stay; player and
                // ranking updates still run.
                serverManager.setInfos(infos);
                serverManager.setOptions(options);
            }catch(Exception ex) {
                Logger.getLogger(ManagerListener.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Update the player manager
            PlayerManager2.getInstance().update(controller, false);
            // Update the ranking manager
            synchronized(controller) {
                RankingManager.getInstance().update(controller);
            }
        }
    }
    
    /**
     * Event monitoring the end of a race
     */
    public void endRace(Vector<Ranking> rankings, Challenge challenge) {
        RankingManager manager = RankingManager.getInstance();
        for(Ranking ranking : rankings)
        {
            manager.addRanking(ranking);
        }
    }
    
    /**
     * Event monitoring the beginning of a round
     */
    public void beginRound() {
        
    }
    
    /**
     * Event monitoring the statuses changes in the server
     */
    public void statusChanged(int oldcode, String newmessage) {
        
    }
    
    
    /**
     * Event monitoring the checkpoints validated by players
     */
    public void playerCheckpoint(Player player, int time, int score, int index) {
        
       
    }
    
    /**
     * Event monitoring the players finishing the race
     */
    public void playerFinish(Player player, int time) {
        
        RankingManager rManager = RankingManager.getInstance();
        try {
            TMServerManager serverManager = TMServerManager.getInstance();
            GameInfos gameInfos = serverManager.getGameInfos();
            // A missing GameMode fails the unboxing and, like any failure here, falls back to a
            // full ranking refresh below.
            int gameMode = (Integer)gameInfos.getInfo("GameMode");
            
            Ranking ranking = rManager.getRanking(player);
            
            // Game mode 4 keeps the best score, the others the best time
            if(gameMode==4) {
                if(time>ranking.getScore()) {
                    ranking.setScore(time);
                }
            }else {
                // A best time of 0 or less means none is recorded yet. Best 0 and time 45000
                // stores 45000; best 45000 and time 0 keeps 45000.
                if(ranking.getBestTime()<=0 || (time>0 && time<ranking.getBestTime())) {
                    ranking.setBestTime(time);
                }
            }
            
            rManager.addRanking(ranking);
        }catch(Exception ex) {
            // The fallback reloads all rankings from the server instead of adjusting one, once
            // startOfCycle has set the controller.
            if(controller!=null)
            {
                synchronized(controller) {
                    rManager.update(controller);
                }
            }
        }
    }
    
    /**
     * Event monitoring the answers sent by players to a manialink page
     */
    public void playerManialinkPageAnswer(Player player, int index) {
        
    }
    
    /**
     * Event used to send texts to all players of the server
     */
    public void echo(String internal, String publicText)
    {
    }
    
    /**
     * Event monitoring the billUpdated
     */
    public void billUpdated(int billId, int state, String stateName, int transactionId){
        
    }
    
    /**
     * Monitors all the events
     * @param nadeoController The NadeoController of the connection thread
     */
    public void startOfCycle(NadeoController nadeoController) {
        // Only the first call that succeeds does any work, and it binds this listener to that
        // caller's controller for good; after a communication error the next call tries again.
        if(controller==null) {
            controller = nadeoController;
            try {
                
                TMServerManager serverManager = TMServerManager.getInstance();
                    
                Hashtable options = controller.getServerOptions(1);
                serverManager.setOptions(options);
          
                Hashtable infos = controller.getCurrentGameInfo(1);
                serverManager.setInfos(infos);
                
                ChallengeCache.getInstance().update(controller);
                
                Hashtable table = controller.getStatus();
                int status = (Integer) table.get("Code");
                // Any code other than 1 triggers polling every 500 ms, with no upper limit, until
                // the code is 4.
                if (status != 1) {
                    // Wait until the server is running
                    while (status != 4) {
                        try
                        {
                            Thread.sleep(500);
                        }catch(InterruptedException ie) {
                            // The thread is being stopped: initialisation ends here as a failure
                            Thread.currentThread().interrupt();
                            throw new NadeoCommException(0, "Interrupted while waiting for the server to run", ie);
                        }
                        table = controller.getStatus();
                        status = (Integer) table.get("Code");
                    }
                    
                    // Replays the start events so the managers are set up as if this listener had
                    // seen the server start.
                    serverStart();
                    // Notify a race has just started
                    Hashtable currentChallengeInfos = controller.getCurrentChallengeInfo();
                    // Only NadeoCommException is caught below; a wrong type in these fields throws
                    // a ClassCastException to the caller.
                    Challenge challenge = new Challenge(
                        (String)currentChallengeInfos.get("Name"), 
                        (String)currentChallengeInfos.get("FileName"), 
                        (String)currentChallengeInfos.get("Author"), 
                        (String)currentChallengeInfos.get("Environnement"), 
                        (String)currentChallengeInfos.get("Mood"), 
                        (Integer)currentChallengeInfos.get("BronzeTime"), 
                        (Integer)currentChallengeInfos.get("SilverTime"), 
                        (Integer)currentChallengeInfos.get("GoldTime"), 
                        (Integer)currentChallengeInfos.get("AuthorTime"), 
                        (Integer)currentChallengeInfos.get("CopperPrice"), 
                        (Boolean)currentChallengeInfos.get("LapRace")
                    );
                    
                    beginRace(challenge);
                    
                    // beginRound is replayed only for game modes 0 and 2.
                    int gameMode = (Integer)serverManager.getGameInfos().getInfo("GameMode");
                    if(gameMode==0 || gameMode==2) {
                        beginRound();
                    }
                }
            } catch(NadeoCommException ex) {
                Logger.getLogger(ManagerListener.class.getName()).log(Level.SEVERE, null, ex);
                controller = null;
            }
        }
    }
    
    /**
     * Listener between the end of a round and the end of a race
     */
    public void endRound() {
    }
    
    /** 
     * Monitor the modifications of the challenges list
     */
    public void challengeListModified(int curChallengeIndex, int nextChallengeIndex, boolean isListModified) {
        // The indices and flag are ignored; every change rereads the whole challenge list.
        ChallengeCache.getInstance().update(controller);
    }
    
    /**
     * Monitoring the raw data sent to the server via the socket
     * @param data
     */
    public void tunnelDataReceived(Player player, String data) {
        
    }
    
    /**
     * Monitoring the transition of the dedicated server state machine
     * @param newState
     */
    public void manualFlowControlTransition(String newState) {
    }
    
    /**
     * Monitors the information changes of players
     * @param changedPlayer
     * @param changedFields
     * @param flags
     */
    public void playerInfoChanged(Player changedPlayer, int changedFields, int flags) {
        
    }
    
}
