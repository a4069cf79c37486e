package com.belrelix.trackmania.controller;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface for adding the new commands of TMU
 */

public interface TMUNadeoController extends TMFNadeoController{
     
    /**
      * Send a message to a specified player or to everybody
      * @param message The notice message
      * @param login The login of the player to receive the message
      * @return true if the operation is successful
      */
    public boolean sendNotice(String message, String login) throws NadeoCommException ;
    
    /**
      * Send a message to a specified player or to everybody
      * @param message The notice message
      * @param playerId The id of the player to receive the message
      * @param timeToLive Time to live of the message
      * @return true if the operation is successful
      */
    public boolean sendNoticeToId(int playerId, String message, int timeToLive) throws NadeoCommException ;
    
    /**
      * Send a message to a specified player or to everybody
      * @param message The notice message
      * @param login The login of the player to receive the message
      * @param userdata To send some data to the manialink application
      * @return true if the operation is successful
      */
    public boolean sendNoticeToLogin(String login, String message, String userdata) throws NadeoCommException ;
    
    /**
      * Send a manialink to all players
      * @param xml The complete manialink string in xml format
      * @param timeout The delay in second for waiting a feedback from the players
      * @param hideClick If true the manialink is hidden after a player has clicked
      * @return true if the operation is successful
      */
    public boolean sendDisplayManialinkPage(String xml, int timeout, boolean hideClick) throws NadeoCommException ;
    
     /**
      * Send a manialink to a player
      * @param xml The complete manialink string in xml format
      * @param playerId The player id
      * @param timeout The delay in second for waiting a feedback from the player
      * @param hideClick If true the manialink is hidden after a player has clicked
      * @return true if the operation is successful
      */
    public boolean sendDisplayManialinkPageToId(int playerId, String xml, int timeout, boolean hideClick) throws NadeoCommException ;
    
    /**
      * Send a manialink to a player
      * @param xml The complete manialink string in xml format
      * @param login The player's login who will display the manialink page
      * @param timeout The delay in second for waiting a feedback from the player
      * @param hideClick If true the manialink is hidden after a player has clicked
      * @return true if the operation is successful
      */
    public boolean sendDisplayManialinkPageToLogin(String login, String xml, int timeout, boolean hideClick) throws NadeoCommException ;
    
    /**
      * Hide the current manialink
      * @return true if the operation is successful
      */
    public boolean sendHideManialinkPage() throws NadeoCommException ;
    
     /**
      * Hide the current manialink
      * @param playerId The player id
      * @return true if the operation is successful
      */
    public boolean sendHideManialinkPageToId(int playerId) throws NadeoCommException ;
    
    /**
      * Hide the current manialink
      * @param login The player's login
      * @return true if the operation is successful
      */
    public boolean sendHideManialinkPageToLogin(String login) throws NadeoCommException ;
    
    /**
      * Retrieve the last manialink answers
      * @return A Vector of Hashtable where each row is composed of the following entries :
      *      "PlayerUid": A public uid of the player
      *      "Login": The player's login
      *      "NickName": The player's nick name
      *      "Answer": The answer returned by the manialink (usually an action name)
      */
    public Vector getManialinkPageAnswers() throws NadeoCommException ;
    
    /**
      * Generate a dump of the current state of the Virtual Machine
      * @return true if the operation is successful
      */
    public boolean generateCoreDump() throws NadeoCommException ;
    
    /**
      * Sends texts to all players of the server
      * @param internalText Text sent between players with the same Game Version and packmask.
      * @param publicText Text sent to all players on all different version.
      * @return true if the operation is successful
      */
    public boolean echo(String internalText, String publicText) throws NadeoCommException ;
    
    /**
      * Add a player to the black list (banned for current server session only, via his login)
      * @param login The login of the player
      * @return true if the operation is successful
      */
    public boolean ignore(String login) throws NadeoCommException ;
    
    /**
      * Add a player to the black list (banned for current server session only, via his account id)
      * @param playerId The id account of the player
      * @return true if the operation is successful
      */
    public boolean ignoreId(int playerId) throws NadeoCommException ;
    
    /**
      * Remove a player from the black list
      * @param login The login of the player
      * @return true if the operation is successful
      */
    public boolean unIgnore(String login) throws NadeoCommException ;
    
    /**
      * Remove a player from the black list
      * @param playerId The id account of the player
      * @return true if the operation is successful
      */
    public boolean unIgnoreId(int playerId) throws NadeoCommException ;

    /**
      * Remove all players from the black list
      * @return true if the operation is successful
      */
    public boolean cleanIgnoreList() throws NadeoCommException ;

    /**
      * Get the blacklist
      * @param length The number of players to retrieve
      * @param offset The starting one
      * @return the list of ignored players
      */
    public Vector getIgnoreList(int length, int offset) throws NadeoCommException ;

    /**
      * (Hidden Feature) Force the number of laps for the current challenge, takes effect next round.
      * Note: Calling the method setLapsNbLaps overrides any value forced using ForceLaps.
      * @param rounds The number of forced laps
      * @return true if the operation is successful
      */
    public boolean setRoundForcedLaps(int rounds) throws NadeoCommException ;
    
    /**
      * Get forced laps info
      * @return a Hashtable with the following info:
      *      CurrentValue : Current number of forced lap (Any non positive value means that the dedicated uses the default lap numbers)
      *      NextValue : Next number of forced lap (-1 means that the dedicated uses the default lap numbers)
      */
    public Hashtable getRoundForcedLaps() throws NadeoCommException ;

    /**
      * Get detailed information on a player
      * @param login The Login of the wanted player
      * @return Return specific properties:
      *      WinningPayout : Pending amount (if any) for this player
      *      BuddyNotifications : Have buddies notification enabled for this player?
      *      OptimizedAnimations : Have optimized animations enabled for this player?
      *      LadderStats : Ladder information for this player
      *      PlayerIdCode : The playerid code for this player (max. 36 Bytes).
      *      TeamName : The Team name the player joined (if any)
      *      IsSpectator : Is the player a spectator?
      *      IsInOfficialMode : Does this player play without advantages? (noOfficialPenality)
      */
    public Hashtable getDetailedPlayerInfo(String login) throws NadeoCommException ;

    /**
      * Force a player to change its team.
      * Valid team ids are 0 for BLUE and 1 for RED.
      * Works only in Team game modes.
      * @param login The player
      * @param team The team id
      * @return true if the operation is successful
      */
    public boolean forcePlayerTeam(String login, int team) throws NadeoCommException ;

    /**
      * Makes a player a spectator, in choice mode.
      * This should only be applied to player not in spectator mode.
      * @param login The player login
      * @param spectator The spectator mode
      * @return true if the operation is successful
      */
    public boolean forceSpectator(String login, int spectator) throws NadeoCommException ;

    /**
      * Add some amount from the server account
      * @param login the player login
      * @param coppers Amount
      * @param reason Reason of the payment
      * @return A bill id
      */
    public int pay(String login, int coppers, String reason) throws NadeoCommException ;

    /**
      * Asks for some amount from the client
      * @param login The player login
      * @param coppers Amount
      * @param message Reason of the requested payment
      * @param toLogin The account which will be credited
      * @return A bill id
      */
    public int sendBill(String login, int coppers, String message, String toLogin) throws NadeoCommException ;

    /**
      * Get the state of the bill
      * @param billId The bill id
      * @return
      *  Legend:
      *      1: Bill not yet paid
      *      2: Bill paid
      *      3: That was an error
      *      4: The bill has been refused by the user
      *      5: Payment in progress (payment just created)
      *      6: The bill has been refused by the server
      */
    public Hashtable getBillState(int billId) throws NadeoCommException ;

    /**
      * Get the server account amount
      * @return the amount
      */
    public int getServerCoppers() throws NadeoCommException ;

    /**
      * @return general information on the system:
      *     ServerBuild : Server Build Number
      *     ControllerApiVersion : Controller Api Version
      *     ApiVersion : API Version
      *     Title : Title Pack Name
      *     TitleVersion : Title Pack Minor Version
      *     OSName : Operating System Name
      *     OSVersion : Operating System Version
      *     OSBuild : Operating System Build Info
      *     CPUInfo : CPU Info
      *     Memory : Memory Size
      */
    public Hashtable getSystemInfo() throws NadeoCommException ;
}
