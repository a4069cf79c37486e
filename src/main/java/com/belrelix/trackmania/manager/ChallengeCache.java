package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoController;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache of the challenges
 */
public class ChallengeCache {
    
    /** The cache */
    protected Vector challenges;
    /** Instance of the Singleton */
    protected static ChallengeCache instance = new ChallengeCache();
    
    /**
     * Default constructor
     */
    protected ChallengeCache() {
        this.challenges = new Vector();
    }
    
    /**
     * Accessor to the single instance of the cache
     */
    public static ChallengeCache getInstance() {
        return instance;
    }
    
    /**
     * Update with actual information from the server
     * @param nadeoController the controller used to read the challenges
     */
    public synchronized void update(NadeoController nadeoController) {
        // Cleared before reading, so after a failure below the cache holds nothing, or only the
        // chunks read before the error, and never old and new lists mixed.
        empty();
        
        try {
            Hashtable gameInfos = nadeoController.getCurrentGameInfo(1);
            // Concatenating with "" lets either a numeric or a string value parse; a missing key
            // becomes "null", throws, and is logged by the catch below.
            int nbChallenges = Integer.parseInt(gameInfos.get("NbChallenge") + "");
            int i = 0;
            
            // Read the list by chunks of 100 challenges
            while(nbChallenges>100) {
                challenges.addAll(nadeoController.getChallengeList(100, i));
                nbChallenges -= 100;
                i += 100;
            }
            // Remainder after the whole chunks: 250 challenges reads (100,0), (100,100), then
            // (50,200). Exactly 100 is read here as one call at offset 0.
            if(nbChallenges>0) {
                challenges.addAll(nadeoController.getChallengeList(nbChallenges, i));
            }
        } catch(Exception exc) {
            Logger.getLogger(ManagerListener.class.getName()).log(Level.WARNING, null, exc);
        }
    }
    
    public synchronized Hashtable getChallengeAt(int i) {
        return (Hashtable)challenges.elementAt(i);
    }
    
    public int getNbChallenges() {
        return challenges.size();
    }
    
    public void empty() {
        challenges.removeAllElements();
    }
}
