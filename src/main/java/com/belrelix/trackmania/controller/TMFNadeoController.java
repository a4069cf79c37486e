package com.belrelix.trackmania.controller;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Server calls for the TMF server. Methods returning Hashtable hand back the server's XML-RPC
 * struct as a map, and those returning Vector hand back an XML-RPC array. The keys come from the
 * server, not from this interface. Every call is declared to throw NadeoCommException.
 */
public interface TMFNadeoController {
  
  //*****************************************************************************
  //                         UTILITIES METHODS
  //*****************************************************************************  
  
  public boolean chatEnableManualRouting(boolean enable) throws NadeoCommException;
  
  /**
   * Forwards one chat message to a single login, shown as if sent by fromLogin.
   */
  public boolean chatForwardToLogin(String login // The target login to forward the msg to
      ,String fromLogin // The login of the player sending the msg (shown onscreen)
      ,String text // The msg text (prefixed by $<$> colours are allowed)
  ) throws NadeoCommException;
  
  /**
   * The byte array is sent as-is; the receiver gets it as base64 through tunnelDataReceived.
   */
  public boolean tunnelSendDataToLogin(String login // Login of target recipient
      ,byte[] Data // The data to transfer (64kB max)
  ) throws NadeoCommException;

  //*****************************************************************************
  //                         REPLAYS AUTOSAVE
  //*****************************************************************************

  public boolean autoSaveReplays(boolean enable // True enables autosave, false disables
  ) throws NadeoCommException;
  
  /**
   * Covers validation replays only; autoSaveReplays is the separate switch for ordinary replays.
   */
  public boolean autoSaveValidationReplays(boolean enable // True enables autosave, false disables
  ) throws NadeoCommException;
  
  /**
   * Reads back the switch set by autoSaveReplays.
   */
  public boolean isAutoSaveReplaysEnabled() throws NadeoCommException;
  
  /**
   * Reads back the switch set by autoSaveValidationReplays.
   */
  public boolean isAutoSaveValidationReplaysEnabled() throws NadeoCommException;
  
  /**
   * Saves the replay of the race in progress.
   */
  public boolean saveCurrentReplay(String filename // name of the replay to save the replay to (You can specify a full relative path here, the replay will still be saved in the generic path, usually a new sub-folder “Replays” holding all your replays or the one at the specified path). The “.gbx” file extension will automatically be appended. name may only contain letters, digits, underscores “_” or minus “-”.
  ) throws NadeoCommException;
  
  /**
   * Saves the best ghosts, either the server's overall best or one player's, depending on login.
   */
  public boolean saveBestGhostsReplay(String login // An empty login saves the servers best race, maybe you want to save the replay of a certain player
      ,String filename // name of the replay to save the replay to (You can specify a full relative path here, the replay will still be saved in the generic path, usually a new sub-folder “Replays” holding all your replays or the one at the specified path). The “.gbx” file extension will automatically be appended. name may only contain letters, digits, underscores “_” or minus “-”.
      ) throws NadeoCommException;
  
  //*****************************************************************************
  //                         RESTRICT SERVER PACK MASK
  //*****************************************************************************
  
  public boolean setServerPackMask(String packMask // Maskstring defining the valid packmask, note it doesn't have to be completely specified, 4 should be enough to differ between Stadium, Canyon, Desert and Lagoon.
  ) throws NadeoCommException;
  
  /**
   * Returns the mask string last set with setServerPackMask.
   */
  public String getServerPackMask() throws NadeoCommException; 
  
  //*****************************************************************************
  //                        SET REFEREE PASSWORD
  //*****************************************************************************
  
  public boolean setRefereePassword(String refPassword // Password for referee
  ) throws NadeoCommException;
  
  /**
   * Reads back the referee password as a plain String.
   */
  public String getRefereePassword() throws NadeoCommException;
  
  //*****************************************************************************
  //                        Referee Params
  //*****************************************************************************

  public boolean setRefereeParams(int validationMode // controls validation replay requirements for records (0: Laps, 1: TMAll, 2: TMAuthor, RoyalAll, 4: RoyalAuthor);
      ,int autoSaveMode // controls validation replay saving (0:Off, 1:Record, 3:Top 6 Finish);
  ) throws NadeoCommException;
  
  /**
   * Returns the two referee settings as a struct map, not as two ints.
   */
  public Hashtable getRefereeParams() throws NadeoCommException;

  //*****************************************************************************
  //                        SET WARM UP
  //*****************************************************************************
  
  public boolean setWarmUp(boolean p1 // On or Off
  ) throws NadeoCommException;

  /**
   * Returns a plain boolean, while most other getters here return a Hashtable.
   */
  public boolean getWarmUp() throws NadeoCommException;
  
  //*****************************************************************************
  //                      SET ALL ENABLE WARM UP
  //*****************************************************************************
  
  public boolean setAllEnableWarmUp(boolean p1 // On or Off
  ) throws NadeoCommException;
  
  /**
   * Unlike getWarmUp, this returns a struct map instead of a boolean.
   */
  public Hashtable getAllEnableWarmUp() throws NadeoCommException; 
  
  //*****************************************************************************
  //                            ROUND CUSTOM POINT
  //*****************************************************************************
  
  public boolean setRoundCustomPoints(Vector p1 // list of new Points
  ) throws NadeoCommException;
  
  //*****************************************************************************
  //                                 SET CUP POINT LIMIT
  //*****************************************************************************
  
  public boolean setCupPointsLimit(int p1 // new Point Limit for a Match
  ) throws NadeoCommException;
  
  /**
   * Returns the limit wrapped in a struct map, not as a bare int.
   */
  public Hashtable getCupPointsLimit() throws NadeoCommException ;
    
  //*****************************************************************************
  //                               SET CUP ROUNDS PER CHALLENGE
  //*****************************************************************************
  
  public boolean setCupRoundsPerChallenge(int p1 // Number of rounds per Challenge
  ) throws NadeoCommException;
  
  /**
   * Like getCupPointsLimit, the value comes back inside a map.
   */
  public Hashtable getCupRoundsPerChallenge() throws NadeoCommException ;
  
  
  //*****************************************************************************
  //                               SET CUP RENABLE WARMUP
  //*****************************************************************************
  
  public boolean setCupEnableWarmUp(boolean p1      // bool Enable

  ) throws NadeoCommException;
  
  /**
   * Mirrors setCupEnableWarmUp, but the result comes back as a map.
   */
  public Hashtable getCupEnableWarmUp() throws NadeoCommException ;
  
  //*****************************************************************************
  //                               SET FORCED MODS
  //*****************************************************************************

  public boolean setForcedMods(boolean p1    // Override current setting
      ,Vector p2  // Structure containing the forced mods list.
  ) throws NadeoCommException;
  
  /**
   * Returns the override flag together with the mods list.
   */
  public Hashtable getForcedMods() throws NadeoCommException ;
  
  //*****************************************************************************
  //                               SET FORCED MUSIC
  //*****************************************************************************
  
  public boolean setForcedMusic(boolean p1 // Override current setting
      ,String p2 // Url of the music file
  ) throws NadeoCommException;
  
  /**
   * Returns the override flag together with the music URL.
   */
  public Hashtable getForcedMusic() throws NadeoCommException ;
  
  //*****************************************************************************
  //                                SET FORCED SKINS
  //*****************************************************************************
  
  public boolean setForcedSkins(Vector p1 // Structure containing the forced skins list.
  ) throws NadeoCommException;
  
  /**
   * Returns the list directly as a Vector, not inside a struct.
   */
  public Vector getForcedSkins() throws NadeoCommException ;
  
  //*****************************************************************************
  //                               SET DISABLE RESPAWN
  //*****************************************************************************
  
  public boolean setDisableRespawn(boolean p1 // true / false
  ) throws NadeoCommException;
  
  /**
   * Returns the setting as a struct map.
   */
  public Hashtable getDisableRespawn() throws NadeoCommException;
  
  //*****************************************************************************
  //                               MANUAL FLOW CONTROL ENABLE
  //*****************************************************************************

  public boolean manualFlowControlEnable(boolean p1 // Enable
  ) throws NadeoCommException;
  
  //*****************************************************************************
  //                               MANUAL FLOW CONTROL PROCEED
  //*****************************************************************************

  public boolean manualFlowControlProceed() throws NadeoCommException;
  
  //*****************************************************************************
  //                               GET PLAYER LIST
  //*****************************************************************************
  
  public Vector getPlayerList(int p1 //  Maximum length of the returned list
      ,int p2 // Starting offset for continuing a partial list
      ,int p3 // Control the information returned 0: Player UID 1:Name 2:TrackManiaNumber 3:LadderRanking 4:Flags
  ) throws NadeoCommException;
  
  //*****************************************************************************
  //                               GET SERVER OPTIONS
  //*****************************************************************************
  
  public Hashtable getServerOptions(int p1 //Control the mode 0: Name only 1:Full options
  ) throws NadeoCommException;
  
  /**
   * Mode 1 returns a larger map than mode 0. The returned keys depend on the mode.
   */
  public Hashtable getCurrentGameInfo(int p1 // Mode 0: Name Only 1:Full GameInfos.
  ) throws NadeoCommException;
  
  
  //*****************************************************************************
  //                               Get playerInfo
  //*****************************************************************************
  
  public Hashtable getPlayerInfo(String p1  // Player login or number(player select by number when login is numeric)
      ,int p2 // Mode 0: basic infos  1: basic and detailed of current Challenge
  ) throws NadeoCommException;
  
  //*****************************************************************************
  //                               UNKNOW
  //*****************************************************************************
  
  public boolean isRelayServer() throws NadeoCommException;
  
}
