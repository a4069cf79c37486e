/*
 * Adds to the TMUNadeoController contract the calls that show and hide a server message, either
 * for every player, for one player chosen by numeric id or for one login, plus a call that reads
 * back message results. The show and hide calls return a boolean, and communication failures are
 * reported as NadeoCommException.
 */
package com.belrelix.trackmania.controller;

import java.util.Vector;

public interface TMNNadeoController extends TMUNadeoController{
  
  //*****************************************************************************
  //                             DISPLAY SERVER MESSAGE
  //*****************************************************************************
  
  public boolean sendDisplayServerMessage(String msg, String colorCodes,String Url, int areaId) throws NadeoCommException;
  
  /**
   * Same as sendDisplayServerMessage, but aimed only at the player with this id.
   */
  public boolean sendDisplayServerMessageToId(int id,String msg, String colorCodes,String Url, int areaId) throws NadeoCommException;
  
  /**
   * Same as sendDisplayServerMessage, but aimed only at the player with this login.
   */
  public boolean sendDisplayServerMessageToLogin(String login,String msg, String colorCodes,String Url, int areaId) throws NadeoCommException;
  
  //*****************************************************************************
  //                             HIDE SERVER MESSAGE
  //*****************************************************************************
  
  public boolean sendHideServerMessage() throws NadeoCommException;
  
  /**
   * Hides the message for one player chosen by id, the counterpart of
   * sendDisplayServerMessageToId.
   */
  public boolean sendHideServerMessageToId(int id) throws NadeoCommException; 
  
  /**
   * Hides the message for the player with this login, the counterpart of
   * sendDisplayServerMessageToLogin.
   */
  public boolean sendHideServerMessageToLogin(String login) throws NadeoCommException;
  
  //*****************************************************************************
  //                             SERVER MESSAGE RESULTS
  //*****************************************************************************
 
  public Vector getServerMessageResults() throws NadeoCommException;
  
}
