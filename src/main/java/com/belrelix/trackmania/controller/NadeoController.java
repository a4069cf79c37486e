package com.belrelix.trackmania.controller;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Nadeo Controller for Trackmania Xr-MF compliant server
 */
public interface NadeoController extends TMOSNNadeoController {

        /**
         * Describe this controller
         * @return the description of the controller
         */
        @Override
	public String toString ();
                
        //
        // NEW CALLS
        //
        /**
         * Add the method to the multicall list
         * @param methodName    The name of the method
         * @param params        The parameters of the method
         * @return              The reference index
         * @throws NadeoCommException
         */
        public int addCall(String methodName, Vector params)  throws NadeoCommException;
    
        /**
         * Execute all the calls in a multi call request
         * @return List of return values in the same order as requests
         * @throws NadeoCommException
         */
        public Vector flushCalls()  throws NadeoCommException;
    
        /**
         * Process the callbacks in a polling way.
         * @param timeToWait    The time to wait for a callback
         * @throws NadeoCommException
         */
        public void processCallbacks(int timeToWait)  throws NadeoCommException;
    
        /**
         * Add a NadeoListener that listens to the notifications
         * @param listener
         * @throws NadeoCommException
         */
        public void addNadeoListener(NadeoListener listener)  throws NadeoCommException;
    
        /**
         * Remove the NadeoListener that listen to the notifications
         * @param listener
         * @throws NadeoCommException
         */
        public void removeNadeoListener(NadeoListener listener)  throws NadeoCommException;
    
        /**
         * get the NadeoListener that listen to the notifications
         * @throws NadeoCommException
         */
        public List<NadeoListener> getNadeoListeners()  throws NadeoCommException;
    
        //
        // SYSTEM
        //
        /**
         * List the methods
         * @return (without parameters)
         * @throws NadeoCommException
         */
    	public Vector system_listMethods() throws NadeoCommException;

        /**
         * Get the parameter of a given method
         * @param methodName        The methods name
         * @return                  a Vector of 1 Vector of n objects (Signatures list plus parameters)
         * @throws NadeoCommException
         */
    	public Vector system_methodSignature(String methodName) throws NadeoCommException;
        
        /**
         * get help for a given method
         * @param methodName        The methods name
         * @return                  The help string
         * @throws NadeoCommException
         */
        public String system_methodHelp(String methodName) throws NadeoCommException;
         
        /**
         * Equivalent to addCall as described for multicall
         * @param requests         The calls description
         * @return
         * @throws NadeoCommException
         */
        public Vector system_multicall(Hashtable[] requests)  throws NadeoCommException;

        //
        // SERVER TOOLS
        //
        /**
         * allows to open a new connection to server
         * @param username
         * @param password
         * @return
         * @throws NadeoCommException
         */
        public boolean authenticate(String username, String password) throws NadeoCommException;
    
        /**
         * allows to editthe password of a given username
         * @param username
         * @param newPassword
         * @return                  true 
         * @throws NadeoCommException
         */
        public boolean changeAuthPassword(String username, String newPassword)  throws NadeoCommException;
    
        /**
         * Trigger the different callbacks used by the server
         * 
         * @param f the activating boolean
         * @return
         * @throws NadeoCommException
         */
        public boolean enableCallbacks(boolean f)  throws NadeoCommException;
    
        //
        // Version
        //
        /**
         * getVerion
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getVersion()  throws NadeoCommException;

        //
        // Human interaction
        //
        /**
         * Activate a given voted command.
         * @param xmlCmd            The xml description of the vote command
         * @return
         * @throws NadeoCommException
         */
        public boolean callVote(String xmlCmd)  throws NadeoCommException;
    
        /**
         * Force the voting of the current vote
         * @return
         * @throws NadeoCommException
         */
        public boolean internalCallVote()  throws NadeoCommException;
    
        /**
         * Cancel the current vote
         * @return
         * @throws NadeoCommException
         */
        public boolean cancelVote()  throws NadeoCommException;
    
        /**
         * Display a message from the server
         * @param msg       The message to display
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSend(String msg)  throws NadeoCommException;

        /**
         * @param msg
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSendServerMessage(String msg)  throws NadeoCommException;

        /**
         * @param msg
         * @param playerId
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSendServerMessageToId(String msg, int playerId)  throws NadeoCommException;
    
        /**
         * @param msg
         * @param login
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSendServerMessageToLogin(String msg, String login)  throws NadeoCommException;
    
        /**
         * @param msg
         * @param login
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSendToLogin(String msg, String login)  throws NadeoCommException;
    
        /**
         * @param msg
         * @param playerId
         * @return
         * @throws NadeoCommException
         */
        public boolean chatSendToId(String msg, int playerId)  throws NadeoCommException;
    
        /**
         * List the chat lines
         * @return
         * @throws NadeoCommException
         */
        public Vector getChatLines()  throws NadeoCommException;

        //
        // Kick / Ban
        //
        /**
         * will kick the given username from server
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean kick( String Login)  throws NadeoCommException ;

        /**
         * will kick the given username from server
         * @param Id
         * @return
         * @throws NadeoCommException
         */
        public boolean kickId( int Id)  throws NadeoCommException;

        /**
         * will ban the given username from server
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean ban( String Login)  throws NadeoCommException ;

        /**
         * will ban the given username from server
         * @param Id
         * @return
         * @throws NadeoCommException
         */
        public boolean banId( int Id)  throws NadeoCommException;

        /**
         * will un-ban the given username from server
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean unBan(String Login) throws NadeoCommException ;

        /**
         * will clean the ban list
         * @return
         * @throws NadeoCommException
         */
        public boolean cleanBanList()  throws NadeoCommException ;

        /**
         * Get the ban List
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        public Object getBanList(int Offset, int Length) throws NadeoCommException ;

        /**
         * Black list
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean blackList( String Login)  throws NadeoCommException ;
    
        /**
         * Un black list
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean unBlackList( String Login)  throws NadeoCommException;
    
        /**
         * clean list blacl
         * @return
         * @throws NadeoCommException
         */
        public boolean cleanBlackList()  throws NadeoCommException;

        /**
         * Get the black list
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        public Object getBlackList(int Offset, int Length) throws NadeoCommException ;

        /**
         * Add guest
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        //
        // Routine
        //
        public boolean addGuest(String Login) throws NadeoCommException ;

        /**
         * Remove guest
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public boolean removeGuest(String Login) throws NadeoCommException ;

        /**
         * clean list
         * @return
         * @throws NadeoCommException
         */
        public boolean cleanGuestList()  throws NadeoCommException;

        /**
         * Get guest list
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        public Vector getGuestList( int Offset, int Length)  throws NadeoCommException;

        /**
         * Generate the core dump from the server.
         * @return
         * @throws NadeoCommException
         */
        @Override
        public boolean generateCoreDump() throws NadeoCommException;

        /**
         * Set the server name
         * @param serverName
         * @return
         * @throws NadeoCommException
         */
        //
        // Network Config
        //
        public boolean setServerName(String serverName) throws NadeoCommException ;

        /**
         * get the server name
         * @return
         * @throws NadeoCommException
         */
        public String getServerName()  throws NadeoCommException;

        /**
         * Set comment
         * @param serverComment
         * @return
         * @throws NadeoCommException
         */
        public boolean setServerComment(String serverComment) throws NadeoCommException ;

        /**
         * Get comment
         * @return
         * @throws NadeoCommException
         */
        public String getServerComment()  throws NadeoCommException;

        /**
         * Set the password
         * @param password
         * @return
         * @throws NadeoCommException
         */
        public boolean setServerPassword(String password) throws NadeoCommException ;

        /**
         * Get password
         * @return
         * @throws NadeoCommException
         */
        public String getServerPassword()  throws NadeoCommException;

        /**
         * Password for spectator
         * @param password
         * @return
         * @throws NadeoCommException
         */
        public boolean setServerPasswordForSpectator(String password) throws NadeoCommException ;

        /**
         * Get password for spectator
         * @return
         * @throws NadeoCommException
         */
        public String getServerPasswordForSpectator()  throws NadeoCommException;

        /**
         * max number of players
         * @param max
         * @return
         * @throws NadeoCommException
         */
        public boolean setMaxPlayers(int max) throws NadeoCommException ;

        /**
         * Get max number of players
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getMaxPlayers()  throws NadeoCommException;

        /**
         * Set max spectators
         * @param max
         * @return
         * @throws NadeoCommException
         */
        public boolean setMaxSpectators(int max) throws NadeoCommException ;

        /**
         * Get max spectators
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getMaxSpectators()  throws NadeoCommException;

        /**
         * enable upload
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean enableP2PUpload(boolean f) throws NadeoCommException ;

        /**
         * Check upload
         * @return
         * @throws NadeoCommException
         */
        public boolean isP2PUpload()  throws NadeoCommException;

        /**
         * enable download
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean enableP2PDownload(boolean f) throws NadeoCommException ;

        /**
         * is download enabled
         * @return
         * @throws NadeoCommException
         */
        public boolean isP2PDownload()  throws NadeoCommException;

        /**
         * Allows Download of map
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean allowChallengeDownload(boolean f) throws NadeoCommException ;

        /**
         * Are download allowed ?
         * @return
         * @throws NadeoCommException
         */
        public boolean isChallengeDownloadAllowed()  throws NadeoCommException;

        /**
         * LADDER MODE
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setLadderMode(int f) throws NadeoCommException ;

        /**
         * Get ladder mode
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getLadderMode()  throws NadeoCommException;

        /**
         * VEHICLE NETWORK QUALITY 
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setVehicleNetQuality(int f) throws NadeoCommException ;

        /**
         * Get vehicles quality
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getVehicleNetQuality()  throws NadeoCommException;

        /**
         * CallVoteTimeOut
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setCallVoteTimeOut(int f) throws NadeoCommException ;

        /**
         * Get the time before call vote is time out
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getCallVoteTimeOut()  throws NadeoCommException;

        /**
         * Call vote ratio
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setCallVoteRatio(double f) throws NadeoCommException ;

        /**
         * Get call vote ratio
         * @return
         * @throws NadeoCommException
         */
        public double getCallVoteRatio()  throws NadeoCommException;
    
        /**
         * Set server options
         * @param xmlOptions
         * @return
         * @throws NadeoCommException
         */
        public boolean setServerOptions(Hashtable xmlOptions) throws NadeoCommException ;
    
        /**
         * Get options
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getServerOptions()  throws NadeoCommException;

        /**
         * Load black list
         * @param f
         * @return
         * @throws NadeoCommException
         */
        //
        // I/O
        //
        public boolean loadBlackList(String f)  throws NadeoCommException;
    
        /**
         * save black list
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean saveBlackList(String f)  throws NadeoCommException;
    
        /**
         * load guest list
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean loadGuestList(String f)  throws NadeoCommException;
    
        /**
         * save guest list
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean saveGuestList(String f)  throws NadeoCommException;
    
        /**
         * @return
         * @throws NadeoCommException
         */
        public String getLastConnectionErrorMessage()  throws NadeoCommException;

        /**
         * @return
         * @throws NadeoCommException
         */
        public boolean challengeRestart()  throws NadeoCommException;

        /**
         * @return
         * @throws NadeoCommException
         */
        public boolean nextChallenge() throws NadeoCommException ;

        /**
         * @return
         * @throws NadeoCommException
         */
        public boolean stopServer()  throws NadeoCommException;

        /**
         * @return
         * @throws NadeoCommException
         */
        public boolean forceEndRound()  throws NadeoCommException;

        //
        // TrackMania Specific
        //
        /**
         * Set Game infos
         * @param xmlInfos
         * @return
         * @throws NadeoCommException
         */
        public boolean setGameInfos(Hashtable xmlInfos)  throws NadeoCommException;
    
        /**
         * Get current info
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getCurrentGameInfo()  throws NadeoCommException;
    
        /**
         * Get next game info
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getNextGameInfo()  throws NadeoCommException;
    
        /**
         * Get game info
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getGameInfos()  throws NadeoCommException;
    
        /**
         * Set chat time
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setChatTime(int tm)  throws NadeoCommException;
    
        /**
         * Get chat time
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getChatTime()  throws NadeoCommException;

        /**
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setFinishTimeout(int tm)  throws NadeoCommException;
    
        /**
         * Get finish time out
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getFinishTimeout()  throws NadeoCommException;
    
        /**
         * Set game mode
         * @param mode
         * @return
         * @throws NadeoCommException
         */
        public boolean setGameMode(int mode)  throws NadeoCommException;
    
        /**
         * Get game mode
         * @return
         * @throws NadeoCommException
         */
        public int getGameMode()  throws NadeoCommException;
    
        /**
         * Set time attack limit
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setTimeAttackLimit(int tm)  throws NadeoCommException;
    
        /**
         * Get limit
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getTimeAttackLimit()  throws NadeoCommException;
    
        /**
         * Set start period
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setTimeAttackSynchStartPeriod(int tm)  throws NadeoCommException;
    
        /**
         * Get the start period
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getTimeAttackSynchStartPeriod()  throws NadeoCommException;
    
        /**
         * Set time limit
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setLapsTimeLimit(int tm)  throws NadeoCommException;
    
        /**
         * Get laps time limit
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getLapsTimeLimit()  throws NadeoCommException;

        /**
         * @param tm
         * @return
         * @throws NadeoCommException
         */
        public boolean setNbLaps(int tm)  throws NadeoCommException;
    
        /**
         * Get nb laps
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getNbLaps()  throws NadeoCommException;
    
        /**
         * Set round points limit
         * @param ptslimit
         * @return
         * @throws NadeoCommException
         */
        public boolean setRoundPointsLimit(int ptslimit)  throws NadeoCommException;
    
        /**
         * Get round points limit
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getRoundPointsLimit()  throws NadeoCommException;

        /**
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setUseNewRulesRound(int f)  throws NadeoCommException;
    
        /**
         * Use new rules
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getUseNewRulesRound()  throws NadeoCommException;
    
        /**
         * Set team points limit
         * @param ptslimit
         * @return
         * @throws NadeoCommException
         */
        public boolean setTeamPointsLimit(int ptslimit)  throws NadeoCommException;
    
        /**
         * Get team points limit
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getTeamPointsLimit()  throws NadeoCommException;
    
        /**
         * Set max points for team
         * @param maxpts
         * @return
         * @throws NadeoCommException
         */
        public boolean setMaxPointsTeam(int maxpts)  throws NadeoCommException;
    
        /**
         * Get max points
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getMaxPointsTeam()  throws NadeoCommException;
    
        /**
         * Set use new rules
         * @param f
         * @return
         * @throws NadeoCommException
         */
        public boolean setUseNewRulesTeam(int f)  throws NadeoCommException;
    
        /**
         * get use new rules
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getUseNewRulesTeam()  throws NadeoCommException;

        /**
         * get the current challenge index in the list
         * @return
         * @throws NadeoCommException
         */
        public int getCurrentChallengeIndex()  throws NadeoCommException;

        /**
         * Get the current challenge info
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getCurrentChallengeInfo()  throws NadeoCommException;

        /**
         * Get info
         * @param fileName
         * @return 
         * @throws NadeoCommException
         */
        public Hashtable getChallengeInfo(String fileName)  throws NadeoCommException;
    
        /**
         * get a list of challenges
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        public Vector getChallengeList(int Offset, int Length)  throws NadeoCommException;
    
        /**
         * add a challenge
         * @param file
         * @return
         * @throws NadeoCommException
         */
        public boolean addChallenge(String file)  throws NadeoCommException;

        /**
         * add a challenge list
         * @param newList
         * @return
         * @throws NadeoCommException
         */
        public int addChallengeList(Vector newList)  throws NadeoCommException;
    
        /**
         * Remove a challenge
         * @param file
         * @return
         * @throws NadeoCommException
         */
        public boolean removeChallenge(String file)  throws NadeoCommException;
    
        /**
         * Remove a challenge list
         * @param newList
         * @return
         * @throws NadeoCommException
         */
        public int removeChallengeList(Vector newList)  throws NadeoCommException;

        /**
         * insert a challenge after the current
         * @param newChallenge
         * @return
         * @throws NadeoCommException
         */
        public boolean insertChallenge(String newChallenge)  throws NadeoCommException;

        /**
         * insert a challenge list after the current
         * @param newList
         * @return
         * @throws NadeoCommException
         */
        public int insertChallengeList(Vector newList)  throws NadeoCommException;

        /**
         * make the challenge the next in the list
         * @param newChallenge
         * @return
         * @throws NadeoCommException
         */
        public boolean chooseNextChallenge(String newChallenge)  throws NadeoCommException;

        /**
         * make the challenge the next in the list
         * @param newChallenge
         * @return
         * @throws NadeoCommException
         */
        public int chooseNextChallengeList(String newChallenge)  throws NadeoCommException;
    
        /**
         * Load a matchSettings file
         * @param matchFileName     the match settings file name
         * @return                  num loaded challenges
         * @throws NadeoCommException
         */
    public int loadMatchSettings ( String matchFileName)  throws NadeoCommException;
    
        /**
     * Append to playlist a matchSettings file
         * @param matchFileName     the match settings file name
         * @return                  num loaded challenges
         * @throws NadeoCommException
         */
    public int appendPlaylistFromMatchSettings ( String matchFileName)  throws NadeoCommException;
    
        /**
     * Save  a matchSettings file
         * @param matchFileName     the match settings file name
         * @return                  num saved challenges
         * @throws NadeoCommException
         */
    public int saveMatchSettings ( String matchFileName)  throws NadeoCommException;

        /**
     * Insert to playlist a matchSettings file
         * @param matchFileName     the match settings file name
         * @return                  num loaded challenges
         * @throws NadeoCommException
         */
    public int insertPlaylistFromMatchSettings ( String matchFileName)  throws NadeoCommException;

        /**
         * get list of players
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        //
        // Stats
        //
        public Vector getPlayerList(int Offset, int Length)  throws NadeoCommException;

        /**
         * Get list of player info
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getPlayerInfo( String Login)  throws NadeoCommException;

        /**
         * Set a score to the players
         * @param scores
         * @return
         * @throws NadeoCommException
         */
        public boolean forceScores(Vector scores)  throws NadeoCommException;

        /**
         * Get current ranking
         * @param Offset
         * @param Length
         * @return
         * @throws NadeoCommException
         */
        public Vector getCurrentRanking(int Offset, int Length)  throws NadeoCommException;
    
        /**
         * Get network stats
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getNetworkStats()  throws NadeoCommException;
    
        /**
         * Get a replay
         * @param Login
         * @return
         * @throws NadeoCommException
         */
        public byte[] getValidationReplay( String Login)  throws NadeoCommException;
    
        //
        // Server State
        //
        /**
         * start the server on lan
         * @return
         * @throws NadeoCommException
         */
        public boolean startServerLan()  throws NadeoCommException;

        /**
         * start the server on internet
         * @param xmlOptions
         * @return
         * @throws NadeoCommException
         */
        public boolean startServerInternet(Hashtable xmlOptions)  throws NadeoCommException;

        /**
         * get status
         * @return
         * @throws NadeoCommException
         */
        public Hashtable getStatus()  throws NadeoCommException;
    
        /**
         * quit the game
         * @return
         * @throws NadeoCommException
         */
        public boolean quitGame()  throws NadeoCommException;

        //
        // EXTRA Stuff
        //
        /**
         * game data directory
         * @return
         * @throws NadeoCommException
         */
        public String gameDataDirectory()  throws NadeoCommException;

        /**
         * Tracks directory
         * @return
         * @throws NadeoCommException
         */
        public String getTracksDirectory()  throws NadeoCommException;

        /**
         * Skins directory
         * @return
         * @throws NadeoCommException
         */
        public String getSkinsDirectory()  throws NadeoCommException;

}
