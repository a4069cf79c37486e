package com.belrelix.trackmania.controller;

import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;

import java.util.Vector;

public interface NadeoListener {


  /**
   * Method names the server uses for its callbacks. Each queued callback from NadeoXmlRpcClient is
   * a pair of method name and params, so these strings have to match the server's names exactly.
   */
  public static final String METHOD_PLAYERCONNECT="TrackMania.PlayerConnect";				
  public static final String METHOD_PLAYERDISCONNECT="TrackMania.PlayerDisconnect";			
  public static final String METHOD_PLAYERCHAT="TrackMania.PlayerChat";						
  public static final String METHOD_PLAYERSERVERMESSAGEANSWER="TrackMania.PlayerServerMessageAnswer";		
  public static final String	METHOD_SERVERSTART="TrackMania.ServerStart";					
  public static final String	METHOD_SERVERSTOP="TrackMania.ServerStop";				
  public static final String	METHOD_BEGINRACE="TrackMania.BeginRace";						
  public static final String	METHOD_ENDRACE="TrackMania.EndRace";						
  public static final String	METHOD_BEGINROUND="TrackMania.BeginRound";
  public static final String	METHOD_ENDROUND="TrackMania.EndRound";
  public static final String	METHOD_STATUSCHANGED="TrackMania.StatusChanged";							
  public static final String	METHOD_PLAYERCHECKPOINT="TrackMania.PlayerCheckpoint";					
  public static final String	METHOD_PLAYERFINISH="TrackMania.PlayerFinish";						
  public static final String	METHOD_PLAYERMANIALINKPAGEANSWER="TrackMania.PlayerManialinkPageAnswer";	
  public static final String	METHOD_ECHO="TrackMania.Echo";								
  public static final String	METHOD_BILLUPDATED="TrackMania.BillUpdated";					
  public static final String	METHOD_CHALLENGELISTMODIFIED="TrackMania.ChallengeListModified";
  public static final String 	METHOD_TUNNELDATARECEIVED="TrackMania.TunnelDataReceived";
  public static final String	METHOD_PLAYERINFOCHANGED="TrackMania.PlayerInfoChanged";
  public static final String	METHOD_MANUALFLOWCONTROLTRANSITION="TrackMania.ManualFlowControlTransition";
  
  
  /**
   * Se produisant à la connexion d'un joueur
   *
   * @param player the player
   */
  public void playerConnect( Player player );
  
  /**
	 * Se produisant à la déconnexion d'un joueur
	 *
	 * @param player the player
	 */
  public void playerDisconnect( Player player );
  
  /**
	 * se produisant à la reception d'un message "/" ou d'un texte poussé dans le tchat 
	 * les commandes ne sont pas passées dans le chat normal... du moins tant que l'on ne leur à pas
	 * 'répondu' en passant le mode chat en manuel.
	 *
	 * @param player the player
	 * @param text the text
	 * @param isRegistredCmd the is registred cmd
	 */
  public void playerChat( Player player, String text,boolean isRegistredCmd );
  
  /**
	 * se produisant à la touche d'un bouton associé à une mesage spécial envoyé au joueur
	 *
	 * @param player the player
	 * @param answer the answer
	 */
  public void playerServerMessageAnswer( Player player, int answer );
  
  /**
   * Takes no arguments: nothing from the server is passed with this event.
   */
  public void serverStart();
  
  /**
   * Takes no arguments, like serverStart.
   */
  public void serverStop();
  
  /**
	 * Se produisant à la création d'une nouvelle partie (depuis le load d'un nouveau challenge)
	 *
	 * @param challenge the challenge
	 */
  public void beginRace( Challenge challenge );
  
  /**
	 * Se produisant à la fin d'une partie
	 *
	 * @param rankings the rankings
	 * @param challenge the challenge
	 */
  public void endRace( Vector<Ranking> rankings, Challenge challenge );
  
  /**
	 * Se produisant au début d'un nouveau tour
	 */
  public void beginRound();
  
  /**
   * The counterpart of beginRound. Like beginRound, it carries no data.
   */
  public void endRound();
  
  /**
	 * se produisant à chque fois que la status du serveur pour une action quelconque
	 *
	 * @param statusCode the status code
	 * @param statusName the status name
	 */
  public void statusChanged( int statusCode, String statusName );

  /**
   * Se produisant au passage d'un checkpoint
   *
   * @param player the player
   * @param time the time
   * @param score the score
   * @param checkpointIndex the checkpoint index
   */
  public void playerCheckpoint( Player player, int time, int score, int checkpointIndex );
  
  /**
	 * se produisant tout simplement à l'arrivée. La signification du paramètre dépend du mode de jeu
	 *
	 * @param player the player
	 * @param timeOrScore the time or score
	 */
  public void playerFinish( Player player, int timeOrScore );
  
  
  /**
   * answer is the value bound to the element the player clicked on a manialink page.
   */
  public void playerManialinkPageAnswer( Player player, int answer );
  
  /**
	 * Se produisant au summon de la fonction Echo en XML-RPC
	 *
	 * @param sInternal the s internal
	 * @param sPublic the s public
	 */
  public void echo( String sInternal, String sPublic );
  
  
  /**
   * billId identifies the bill. state and stateName give the same status as a number and as a
   * name. transactionId links the bill to its transaction.
   */
  public void billUpdated( int billId, int state, String stateName, int transactionId );
  
  /**
   * The two indexes are positions in the server's challenge list. listModified tells whether the
   * list itself changed or only the current or next index moved.
   */
  public void challengeListModified( int curChallengeIndex, int nextChallengeIndex, boolean listModified );
  
  /**
   * The payload arrives base64-encoded. Implementations must decode it themselves.
   */
  public void tunnelDataReceived(Player player, String base64Data);
  
  /**
   * transition names the flow step the server is waiting on while manual flow control is enabled.
   */
  public void manualFlowControlTransition(String transition);
  
  /**
   * spectatorStatus and flag are passed as raw ints, without decoding.
   */
  public void playerInfoChanged(Player player, int spectatorStatus, int flag);
  
  /**
   * Unlike the other events, this one has no matching METHOD_ constant and receives the controller
   * itself, so a listener can issue calls back to the server.
   */
  public void startOfCycle(NadeoController nadeoController);

}
