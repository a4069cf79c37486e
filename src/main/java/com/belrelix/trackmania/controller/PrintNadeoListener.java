/*
 * Implements the NadeoListener events by printing a one-line trace of each to standard output,
 * adding the player login, challenge, status or counts where the event carries them. No handler
 * does anything beyond printing, and startOfCycle prints nothing.
 */
package com.belrelix.trackmania.controller;

import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;

import java.util.Vector;

public class PrintNadeoListener implements NadeoListener{
  
  
  
  public PrintNadeoListener(){
    System.out.println("Creation of PrintNadeoListener");
  }

  @Override
  public void playerConnect(Player player) {
    // player must be non-null because getLogin is called on it; the same holds for each handler
    // below that prints a login.
    System.out.println("playerConnect "+player.getLogin());
    
  }

  @Override
  public void playerDisconnect(Player player) {
    System.out.println("playerDisconnect "+player.getLogin());
  }

  @Override
  public void playerChat(Player player, String text, boolean isRegistredCmd) {
    // No separator follows the event name, so the login joins it directly; isRegistredCmd is not
    // printed.
    System.out.println("playerChat"+player.getLogin()+":"+text);
  }

  @Override
  public void playerServerMessageAnswer(Player player, int answer) {
    System.out.println("playerServerMessageAnswer");
  } 

  @Override
  public void serverStart() {
    System.out.println("serverStart");
  }

  @Override
  public void serverStop() {
    System.out.println("serverStop");
  }

  @Override
  public void beginRace(Challenge challenge) {
    // The output relies on Challenge's toString.
    System.out.println("beginRace "+challenge);
  }

  @Override
  public void endRace(Vector<Ranking> rankings, Challenge challenge) {
    // rankings are ignored; only the challenge is printed.
    System.out.println("endRace "+challenge);
  }

  @Override
  public void beginRound() {
    System.out.println("beginRound");
  }

  @Override
  public void statusChanged(int statusCode, String statusName) {
    System.out.println("statusChanged "+statusName+"("+statusCode+")");
  }

  @Override
  public void playerCheckpoint(Player player, int time, int score, int checkpointIndex) {
    System.out.println("playerCheckpoint "+player.getLogin());
  }

  @Override
  public void playerFinish(Player player, int timeOrScore) {
    System.out.println("playerFinish "+player.getLogin()+": "+timeOrScore);
  }

  @Override
  public void playerManialinkPageAnswer(Player player, int answer) {
    System.out.println("playerManialinkPageAnswer");
  }

  @Override
  public void echo(String sInternal, String sPublic) {
    System.out.println("echo");
  }

  @Override
  public void billUpdated(int billId, int state, String stateName, int transactionId) {
    System.out.println("billUpdated "+billId+":"+stateName);

  }

  @Override
  public void endRound() {
    System.out.println("endRound");
  }

  @Override
  public void challengeListModified(int curChallengeIndex,int nextChallengeIndex, boolean listModified) {
    System.out.println("challengeListModified cur:"+curChallengeIndex+" next:"+nextChallengeIndex+" modified:"+listModified);
  }

  @Override
  public void tunnelDataReceived(Player player, String base64Data) {
    // Prints only the length of the base64 text, not the data itself, so base64Data must be
    // non-null.
    System.out.println("DataReceived: "+player.getLogin()+" dataLen:"+base64Data.length());
  }

  @Override
  public void manualFlowControlTransition(String transition) {
    System.out.println("manualFlowControlTransition: "+transition);
  }

  @Override
  public void playerInfoChanged(Player player, int spectatorStatus,int flag) {
    // Shows the player's own isSpectator value next to the raw spectatorStatus and flag numbers.
    System.out.println("playerInfoChanged: "+player.getLogin()+ "-spec-"+player.isSpectator()+ "[specStatus="+spectatorStatus+",flag="+flag+"]");
  }

  /**
   * Left empty, so the start of a controller cycle produces no output.
   */
  @Override
  public void startOfCycle(NadeoController nadeoController) {
  }
}
